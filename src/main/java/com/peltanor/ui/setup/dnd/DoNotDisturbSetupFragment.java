/*
 * Setup-flow version of the do-not-disturb screen, inflating the same layout as the info fragment.
 * Skipping and enabling both end by moving on to crash alert setup.
 */
package com.peltanor.ui.setup.dnd;

import com.peltanor.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.peltanor.data.UserInfo;
import com.peltanor.data.managers.TripManager;
import com.peltanor.ui.crashalert.CrashAlertSetupActivity;

public class DoNotDisturbSetupFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_do_not_disturb, container, false);
        ButterKnife.inject(this, rootView);
        return rootView;
    }

    /**
     * Starts crash alert setup before finishing the host, so the next screen is already queued
     * when this activity closes.
     */
    public void continueWithCrashAlert() {
        Intent intent = new Intent(getActivity(), CrashAlertSetupActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Same persistence sequence as the info fragment, but it continues to crash alert setup
     * instead of just closing.
     */
    public void enableDoNotDisturb() {
        UserInfo.getInstance().dndEnabled = true;
        UserInfo.getInstance().saveToPreferences();
        UserInfo.getInstance().pushToServer();
        TripManager.getInstance().setDoNotDisturb(true);
        continueWithCrashAlert();
    }
}
