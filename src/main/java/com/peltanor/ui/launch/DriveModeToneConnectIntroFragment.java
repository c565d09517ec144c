/*
 * Shows the drive-mode connect-tone page inside NewFeatureIntroActivity. Creating the view marks
 * this intro as displayed, saves that to preferences and pushes it to the server, then keeps the
 * host activity. The play and dismiss click handlers both use that host.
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
import com.peltanor.util.Utils;

public class DriveModeToneConnectIntroFragment extends Fragment {

    NewFeatureIntroActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tone_connect_intro, container, false);
        // Binding here attaches the play and dismiss click handlers to the freshly inflated view.
        ButterKnife.inject(this, view);

        final UserInfo userInfo = UserInfo.getInstance();
        userInfo.featureIntroductions.hasDisplayedDriveModeTone = true;
        userInfo.saveToPreferences();
        userInfo.pushToServer();
        // The cast throws if any other activity hosts this fragment.
        activity = (NewFeatureIntroActivity)getActivity();

        return view;
    }

    public void playSound(){
        Utils.playSound(activity, R.raw.tone_connect);
    }

    @Override
    public void onDestroyView() {
        // Releases the bindings made in onCreateView before the view is torn down.
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    public void dismiss(){
        // Because this page is the current one, the host shows the disconnect-tone page next.
        activity.showNextFragment();
    }
}
