/*
 * Shows a notice screen during crash alert setup whose continue button advances the hosting setup
 * activity to its next step.
 */
package com.peltanor.ui.crashalert;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.peltanor.R;

public class CrashAlertImportantFragment extends Fragment {

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_crash_alert_important_setup, container, false );
        ButterKnife.inject( this, v );

        return v;
    }


    public void onContinueClicked() {
        // The cast requires the fragment to be hosted by CrashAlertSetupActivity.
        final CrashAlertSetupActivity parent = (CrashAlertSetupActivity) getActivity();
        parent.advanceSetupStep();
    }
}
