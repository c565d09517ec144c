/*
 * Shows the drive-mode disconnect-tone page. Unlike the other intro pages, creating the view
 * records nothing in user info. It only binds clicks and keeps the host activity, which plays the
 * tone and advances the sequence.
 */
package com.peltanor.ui.launch;

import com.peltanor.R;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.peltanor.util.Utils;

public class DriveModeToneDisconnectIntroFragment extends Fragment {

    NewFeatureIntroActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tone_disconnect_intro, container, false);
        ButterKnife.inject(this, view);

        // The cast fails unless NewFeatureIntroActivity hosts this page.
        activity = (NewFeatureIntroActivity)getActivity();

        return view;
    }

    public void playSound(){
        Utils.playSound(activity, R.raw.tone_disconnect);
    }

    @Override
    public void onDestroyView() {
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    public void dismiss(){
        // From this page the host moves to speed feedback if that intro applies, or else finishes.
        activity.showNextFragment();
    }
}
