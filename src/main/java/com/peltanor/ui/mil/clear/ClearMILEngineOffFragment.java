/*
 * Screen in the MIL clear flow that waits for the ignition to be off. Tapping the footer button
 * asks the current hardware device to check ignition and swaps the button text for a progress bar.
 * A DeviceIgnitionOffEvent from the shared bus then replaces this screen with
 * ClearMILKOEOParentFragment. The fragment is registered on the bus only while its view exists.
 */
package com.peltanor.ui.mil.clear;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.data.managers.LogManager;
import com.peltanor.eventbus.EventBus;
import com.peltanor.guava.collect.MutableMap;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.hardware.HardwareEvents;
import com.squareup.otto.Subscribe;

public class ClearMILEngineOffFragment extends Fragment {
    View footerRightButton;
    ProgressBar progressBar;
    TextView footerRightTextView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_clearmil_ignition, container, false);
        ButterKnife.inject(this, v);
        EventBus.getSharedBus().register(this);
        // Logs a nested map, ui to mil_reset to ignition_off, holding the current time in
        // milliseconds.
        LogManager.getInstance().logEvent(MutableMap.of("ui", MutableMap.of("mil_reset", MutableMap.of("ignition_off", System.currentTimeMillis()))));
        return v;
    }


    @Override
    public void onDestroyView() {
        ButterKnife.reset(this);
        EventBus.getSharedBus().unregister(this);
        super.onDestroyView();
    }

    public void dismiss() {
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.scale_down);
    }


    public void checkIgnition() {
        AutomaticDevice automaticDevice = (AutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get();
        // With no current device nothing is asked, but the footer still switches to the progress
        // state below.
        if (automaticDevice != null) {
            automaticDevice.checkIgnition(true);
        }
        footerRightTextView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        footerRightButton.setEnabled(false);
    }

    @Subscribe
    public void goToKOEOFragment(final HardwareEvents.DeviceIgnitionOffEvent deviceIgnitionOffEvent) {
        // Events that arrive while the fragment is not resumed are dropped, since committing a
        // transaction after state is saved throws.
        if (isResumed()) {
            getFragmentManager().beginTransaction().setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_scale_down)
                    .replace(R.id.container, new ClearMILKOEOParentFragment())
                    .commit();
        }
    }


}
