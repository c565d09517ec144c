/*
 * Shows the low fuel warning intro page. Creating its view marks the intro as displayed, saves and
 * pushes user info, and keeps the host activity so that dismiss can advance the sequence.
 */
package com.peltanor.ui.launch;

import com.peltanor.R;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.peltanor.data.UserInfo;

public class LowFuelWarningIntroFragment extends Fragment {

    NewFeatureIntroActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_low_fuel_intro, container, false);
        ButterKnife.inject(this, view);

        final UserInfo userInfo = UserInfo.getInstance();
        // The flag is recorded on view creation, before the user dismisses the page.
        userInfo.featureIntroductions.hasDisplayedLowFuelWarning = true;
        userInfo.saveToPreferences();
        userInfo.pushToServer();
        // The cast fails unless NewFeatureIntroActivity is the host.
        activity = (NewFeatureIntroActivity)getActivity();

        return view;
    }

    @Override
    public void onDestroyView() {
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    public void dismiss(){
        // The host moves to the drive-mode tone page if that intro applies, or else to speed
        // feedback or finish.
        activity.showNextFragment();
    }
}
