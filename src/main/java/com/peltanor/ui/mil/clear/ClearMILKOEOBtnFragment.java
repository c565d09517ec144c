/*
 * Shows a MIL-reset step inside ClearMILKOEOParentFragment. The right footer button sends the
 * reset command to the connected device, and once the device answers, through either listener,
 * R.id.container in the parent's fragment manager gets a ClearMILIgnitionFragment with its
 * start-engine image turned on. The directions view asks the parent to show its front side, and
 * the left button closes the activity.
 */
package com.peltanor.ui.mil.clear;

import com.peltanor.R;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.data.managers.LogManager;
import com.peltanor.guava.collect.MutableMap;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.ui.auth.SpaceFragment;
import com.peltanor.util.SilentFuture;
import com.peltanor.util.SilentFutureListener;

import java.util.concurrent.Future;

public class ClearMILKOEOBtnFragment extends Fragment {

    View buttonFooterLeft;
    ProgressBar progress;
    TextView footerTextView;

    public ClearMILKOEOBtnFragment() {
        // Required empty public constructor
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_clearmil_koeo_btn, container, false);
        ButterKnife.inject(this, view);
        return view;
    }

    @Override public void onDestroyView() {
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    /**
     * The cast requires the parent to be ClearMILKOEOParentFragment; any other host fails with
     * ClassCastException on click.
     */
    public void showBtnDirections() {
        ((ClearMILKOEOParentFragment) getParentFragment()).showFront();
    }

    /**
     * Null-checked because the field is set only between inject and reset; calls outside that
     * window are ignored.
     */
    public void setButtonFooterLeftEnabled(boolean enabled) {
        if (buttonFooterLeft != null) {
            buttonFooterLeft.setEnabled(enabled);
        }
    }

    public void dismiss() {
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.anim_activity_in, R.anim.anim_activity_out);
    }

    /**
     * The progress bar replaces the footer text at once; with no current device nothing else
     * happens, so the progress bar stays visible until the user leaves.
     */
    public void resetMIL() {
        footerTextView.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        AutomaticDevice device = AndroidHardwareDevice.currentDeviceRef().get();
        if (device != null) {
            device.resetMIL()
                    .addListener(new SilentFutureListener() {
                        @Override
                        public void completed(Future future) {
                            handleResetSuccess((SilentFuture) future);
                        }

                        // Moves on and logs success; the Boolean result of the reset is not
                        // inspected.
                        public void handleResetSuccess(SilentFuture<Boolean> resetFuture) {
                            returnToIgnitionFragment();
                            LogManager.getInstance().logEvent(MutableMap.of("ui",MutableMap.of(
                                    "mil_reset",
                                    MutableMap.of("success", System.currentTimeMillis()))));
                        }
                    })
                    .addCompletionListener(new SilentFutureListener() {
                        @Override
                        public void completed(Future future) {
                            handleResetFailure((SilentFuture) future);
                        }

                        // Logs a fail entry but still moves on, so the ignition step runs in both
                        // outcomes and decides from its MIL read whether the reset worked.
                        public void handleResetFailure(SilentFuture<Boolean> resetFuture) {
                            LogManager.getInstance().logEvent(MutableMap.of("ui",
                                    MutableMap.of("mil_reset",
                                            MutableMap.of("fail", System.currentTimeMillis()))));
                            returnToIgnitionFragment();
                        }
                    });
        }
    }

    public void returnToIgnitionFragment() {
        // The move is skipped when the fragment is not resumed, for example once the user has left
        // the screen before the device answered.
        if (isResumed()) {
            // Make sure the page is blank
            getParentFragment()
                    .getChildFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(0, R.anim.anim_setup_out_to_left)
                    .replace(R.id.koeo_btn_blank_container, new SpaceFragment())
                    .commit();
            // true makes the next screen show the start-engine image; the key path passes false.
            ClearMILIgnitionFragment ignitionFragment = new ClearMILIgnitionFragment();
            ignitionFragment.setStartEngineImageShown(true);
            getParentFragment().getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.anim_setup_in_from_right, R.anim.anim_setup_out_to_left)
                    .replace(R.id.container, ignitionFragment)
                    .commit();
        }
    }
}
