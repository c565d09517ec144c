/*
 * Shows the key variant of the MIL-reset step inside ClearMILKOEOParentFragment. The right footer
 * button sends the reset command, and after either device listener R.id.container in the parent's
 * fragment manager gets a ClearMILIgnitionFragment without the start-engine image. The directions
 * view asks the parent to show its back side, and the left button closes the activity.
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

public class ClearMILKOEOKeyFragment extends Fragment {

    ProgressBar progress;
    TextView footerTextView;

    public ClearMILKOEOKeyFragment() {
        // Required empty public constructor
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_clearmil_koeo_key, container, false);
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
        ((ClearMILKOEOParentFragment) getParentFragment()).showBack();
    }

    public void dismiss() {
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.anim_activity_in, R.anim.anim_activity_out);
    }

    /*
     . Shows the progress bar in place of the footer text and sends the reset command to the device.
     . Whether the reset succeeds or fails, moves on to the ignition step.
     */
    public void resetMIL() {
        footerTextView.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        // With no current device the listeners are never added, so the progress bar stays visible
        // and no navigation happens.
        AutomaticDevice device = AndroidHardwareDevice.currentDeviceRef().get();
        if (device != null) {
            device.resetMIL()
                    .addListener(new SilentFutureListener() {
                        @Override
                        public void completed(Future future) {
                            handleResetSuccess((SilentFuture) future);
                        }

                        // The Boolean result of the reset is not inspected; the ignition step that
                        // follows checks the MIL itself.
                        public void handleResetSuccess(SilentFuture<Boolean> resetFuture) {
                            LogManager.getInstance().logEvent(MutableMap.of("ui",MutableMap.of(
                                    "mil_reset",
                                    MutableMap.of("success", System.currentTimeMillis()))));
                            returnToIgnitionFragment();
                        }
                    })
                    .addCompletionListener(new SilentFutureListener() {
                        @Override
                        public void completed(Future future) {
                            handleResetFailure((SilentFuture) future);
                        }

                        // A failed reset is logged but still leads on, so the next screen's MIL
                        // read decides whether the light was cleared.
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
                    .replace(R.id.koeo_key_blank_container, new SpaceFragment())
                    .commit();
            ClearMILIgnitionFragment ignitionFragment = new ClearMILIgnitionFragment();
            // false keeps the layout's own image on the next screen, unlike the button path, which
            // passes true.
            ignitionFragment.setStartEngineImageShown(false);
            getParentFragment().getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.anim_setup_in_from_right, R.anim.anim_setup_out_to_left)
                    .replace(R.id.container, ignitionFragment)
                    .commit();
        }
    }
}
