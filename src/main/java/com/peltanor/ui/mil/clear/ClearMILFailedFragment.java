/*
 * Failure screen of the MIL clear flow. Showing it logs a fail_reported time event, reports a
 * non-fatal MILClearFailedException to Crashlytics and sets ClearMILActivity.milCleared to false,
 * so the activity logs a failure when destroyed. Its buttons either close the activity or go back
 * to the reminder screen.
 */
package com.peltanor.ui.mil.clear;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.data.managers.LogManager;
import com.peltanor.exceptions.MILClearFailedException;
import com.peltanor.guava.collect.MutableMap;
import com.crashlytics.android.Crashlytics;

public class ClearMILFailedFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_clearmil_failed, container, false);
        ButterKnife.inject(this, v);
        LogManager.getInstance().logEvent(MutableMap.of("ui", MutableMap.of("mil_reset", MutableMap.of("fail_reported", System.currentTimeMillis()))));
        Crashlytics.logException(new MILClearFailedException("Showed failure dialog."));
        ClearMILActivity.milCleared = false;
        return v;
    }

    @Override
    public void onDestroyView() {
        ButterKnife.reset(this);
        super.onDestroyView();
    }


    public void dismiss() {
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.scale_down);
    }

    public void tryAgain() {
        // Trying again replaces this screen in the same container with a fresh reminder fragment,
        // restarting the flow from its first step.
        getFragmentManager().beginTransaction().setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_scale_down)
                .replace(R.id.container, new ClearMILReminderFragment())
                .commit();
    }
}
