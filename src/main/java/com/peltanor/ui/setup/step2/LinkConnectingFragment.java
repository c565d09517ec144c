/*
 * Shows a connecting screen during setup: five dots animated by a 90 ms timer while a parent
 * fragment reports connection states through setUIState. Each known state string picks a status
 * message, and the linked state stops the animation, shows a check mark and, half a second later
 * on a main-thread handler, asks the server whether the device needs a forced firmware update. The
 * server's answer leads to a FirmwareUpdateFragment, the ignition step, or an error dialog on the
 * parent. Views are bound in onCreateView and released in onDestroyView, which also cancels the
 * timer and any pending handler callbacks.
 */
package com.peltanor.ui.setup.step2;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.exceptions.AutomaticNetworkException;
import com.peltanor.hardware.AbstractAutomaticDevice;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.hardware.DeviceFeatures;
import com.peltanor.hardware.protocol.firmwareupdate.FirmwareUpdateType;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.ui.setup.SetupChildFragment;
import com.peltanor.ui.setup.SetupErrorDialogFragment;
import com.peltanor.ui.setup.step3.StartIgnitionParentFragment;
import com.peltanor.ui.views.HTMLTextView;
import com.peltanor.util.ALog;
import com.peltanor.util.Log;
import com.crashlytics.android.Crashlytics;

import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * plugInParent must be set through setPlugInParent before the linked state or a restart request
 * arrives, since both dereference it without a null check.
 */
public class LinkConnectingFragment extends SetupChildFragment {

    ImageView dot1;
    ImageView dot2;
    ImageView dot3;
    ImageView dot4;

    ImageView dot5;

    ImageView checkImageView;

    ImageView phoneImageView;

    HTMLTextView connectingDetails;

    TextView footerLeftTextView;

    /**
     * Fires every 90 ms from onCreateView until onDestroyView or the linked state cancels it.
     */
    private Timer timer;
    private Handler handler;

    /**
     * Starting at 4 keeps every animationStep - k non-negative, so % 12 never yields a negative
     * level; the first tick raises it to 5, giving dot levels 5, 4, 3, 2, 1.
     */
    private int animationStep = 4;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_link_connecting, container, false);
        ButterKnife.inject(this, v);

        footerLeftTextView.setText(R.string.setup_step_5_checklist);
        footerLeftTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_link_setup_start_open_setup_checklist, 0, 0, 0);
        setPhoneModelImage(Build.MODEL);

        timer = new Timer();
        // The task runs on the timer's background thread, so it only bumps the counter and hands
        // the view update to the UI thread through runOnUiThread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                animationStep++;
                getActivity().runOnUiThread(dotUpdater);
            }
        }, 0, 90);

        // Bound to the main looper so delayed work touches views on the UI thread, and it is kept
        // as a field so onDestroyView can drop anything still queued.
        handler = new Handler(Looper.getMainLooper());

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateProgressState(true);
    }

    @Override
    public void onDestroyView() {
        // Views are released before the timer stops, so dotUpdater's dot1 null check guards
        // against a tick that is already queued.
        ButterKnife.reset(this);
        timer.cancel();
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    // Advances the five progress dots by one animation step
    private Runnable dotUpdater = new Runnable() {
        @Override
        public void run() {
            if (dot1 != null) {
                dot1.setImageLevel(animationStep % 12);
                dot2.setImageLevel((animationStep - 1) % 12);
                dot3.setImageLevel((animationStep - 2) % 12);
                dot4.setImageLevel((animationStep - 3) % 12);
                dot5.setImageLevel((animationStep - 4) % 12);
            }
        }
    };

    /**
     * The checks are case-sensitive substring matches tried in order, so the first match wins; a
     * model matching none leaves whatever image the layout sets.
     */
    public void setPhoneModelImage(String model) {
        if (model.contains("Nexus")) {
            phoneImageView.setImageResource(R.drawable.ic_nexus);
        } else if (model.contains("SAMSUNG")) {
            phoneImageView.setImageResource(R.drawable.ic_s5);
        } else if (model.contains("Droid")) {
            phoneImageView.setImageResource(R.drawable.ic_droid);
        } else if (model.contains("HTC")) {
            phoneImageView.setImageResource(R.drawable.ic_htc);
        }
    }

    PlugInParentFragment plugInParent;

    /**
     * Unrecognised states are logged and shown with the same text as the undiscovered state, so
     * the screen never keeps a stale message; every branch also refreshes the progress state.
     */
    public void setUIState(String state) {
        if (state.equals("plugin.state.undiscovered")) {
            connectingDetails.setHTMLText(getString(R.string.setup_manual_checking_link_connection));
            updateProgressState(true);
        } else if (state.equals("plugin.state.discovered")) {
            connectingDetails.setHTMLText(getString(R.string.setup_manual_connecting_to_link_wifi));
            updateProgressState(true);
        } else if (state.equals("plugin.state.connected")) {
            connectingDetails.setText(R.string.setup_manual_forming_connection_link);
            updateProgressState(true);
        } else if (state.equals("plugin.state.encryption.received")) {
            connectingDetails.setText(R.string.setup_manual_authenticating_link);
            updateProgressState(true);
        } else if (state.equals("plugin.state.pin.verified")) {
            connectingDetails.setText(R.string.setup_manual_almost_there);
            updateProgressState(true);
        } else if (state.equals("plugin.state.linked")) {
            // Cancelling the timer freezes the dots, which are then hidden in favour of the check
            // mark; a cancelled Timer cannot be rescheduled, so this fragment instance does not
            // restart the animation.
            timer.cancel();
            connectingDetails.setHTMLText(getString(R.string.setup_linking_plugged_in));
            connectingDetails.setTextColor(getResources().getColor(R.color.DarkGreen));
            dot1.setVisibility(View.INVISIBLE);
            dot2.setVisibility(View.INVISIBLE);
            dot3.setVisibility(View.INVISIBLE);
            dot4.setVisibility(View.INVISIBLE);
            dot5.setVisibility(View.INVISIBLE);
            checkImageView.setVisibility(View.VISIBLE);

            updateProgressState(true);

            // Posting through the handler rather than calling directly lets onDestroyView cancel
            // the firmware check if the view goes away within the 500 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateProgressState(true);
                    checkFirmwareUpdate();
                }
            }, 500);
        } else if (state.equals("plugin.state.paired")) {
            connectingDetails.setHTMLText(getString(R.string.setup_manual_connecting_to_link_wifi));
            updateProgressState(true);

        } else {
            ALog.logInfo("LinkConnectingFragment::setUIState - NOT HANDLED! " + state.toString());
            connectingDetails.setHTMLText(getString(R.string.setup_manual_checking_link_connection));
            updateProgressState(true);
        }
    }

    public void setPlugInParent(PlugInParentFragment plugInParent) {
        this.plugInParent = plugInParent;
    }

    @Override
    public void showRestartDialog() {
        plugInParent.reset();
    }

    /**
     * Only devices that report the FORCE_UPGRADE feature and are not a Link 1 query the server;
     * every other device goes straight to the ignition step.
     */
    private void checkFirmwareUpdate() {
        final AbstractAutomaticDevice device = (AbstractAutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get();
        if (device.deviceFeatures().contains(DeviceFeatures.FORCE_UPGRADE) && !device.isLink1()) {
            AutomaticClientInternal.client().getDeviceInfo(device.deviceId(),
                    new Callback<ResponsesInternal.DeviceList.AutomaticDevice>() {
                        @Override
                        public void success(ResponsesInternal.DeviceList.AutomaticDevice getReq, Response response) {
                            handleDeviceInfo(getReq, response);
                        }

                        public void handleDeviceInfo(ResponsesInternal.DeviceList.AutomaticDevice getReq, Response response) {
                            String recommendedVersion = getReq.getAutomaticFirmwareMinVersion();
                            int recommendedVersionInt = FirmwareUpdateType.parseVersion(recommendedVersion);
                            // A parsed minimum version of 0 is treated as the server having no
                            // firmware for this device, which is reported as a server error.
                            if (recommendedVersionInt == 0) {
                                Toast.makeText(getActivity(), "No firmware found for this Link!", Toast.LENGTH_LONG).show();
                                plugInParent.showErrorDialogFor(SetupErrorDialogFragment.ERROR_STATE.INTERNAL_SERVER_ERROR);
                                String error = "Error: Couldn't get min firmware version for device:" + getReq.id;
                                ALog.logInfo(error);
                                Crashlytics.logException(new AutomaticNetworkException(error));
                            } else if (!getReq.meetsMinimumAppVersion(ResponsesInternal.FWType.AUT)) {
                                plugInParent.showErrorDialogFor(SetupErrorDialogFragment.ERROR_STATE.APP_UPDATE_REQUIRED);
                                device.disconnect();
                            }
                            else {
                                Fragment nextScreen;
                                // The update is required only when the server's minimum version
                                // parses to a larger integer than the device's current firmware;
                                // equal or newer firmware skips to ignition.
                                if (recommendedVersionInt > FirmwareUpdateType.parseVersion(device.firmwareVersion())) {
                                    Log.debug("LinkConnectingFragment", "Need to update version to: " + recommendedVersion + " (from " + device.firmwareVersion() + ")");
                                    String filename = getReq.getAutomaticFirmwareUrl();
                                    nextScreen = new FirmwareUpdateFragment();
                                    // Without a firmware URL the minimum-version string is used
                                    // instead; if that is null too, the error is shown and the
                                    // method returns before any screen change.
                                    if (filename == null) {
                                        filename = getReq.getAutomaticFirmwareMinVersion();
                                        if (filename == null) {
                                            Toast.makeText(getActivity(), "No firmware found for this Link!", Toast.LENGTH_LONG).show();
                                            plugInParent.showErrorDialogFor(SetupErrorDialogFragment.ERROR_STATE.INTERNAL_SERVER_ERROR);
                                            String error = "Error: Couldn't get any firmware (!!!) version for device:" + getReq.id;
                                            ALog.logInfo(error);
                                            Crashlytics.logException(new AutomaticNetworkException(error));
                                            return;
                                        }
                                    }
                                    ((FirmwareUpdateFragment)nextScreen).setDeviceAddress(filename);
                                    // The same string is handed both to the next screen and to the
                                    // device-level update call.
                                    AndroidHardwareDevice.updateFirmware(filename);
                                } else {
                                    nextScreen = new StartIgnitionParentFragment();
                                }
                                showFragment(nextScreen);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            ALog.logInfo("LinkConnectingFragment::getDeviceFirmware failed: " + error.toString());
                            Crashlytics.logException(new AutomaticNetworkException("Couldn't get device info for device:" + device.deviceId()));
                            // A cause of UnknownHostException means the host name could not be
                            // resolved, so it is reported as no internet; any other failure counts
                            // as a server error.
                            if (error.getCause() instanceof UnknownHostException) {
                                plugInParent.showErrorDialogFor(SetupErrorDialogFragment.ERROR_STATE.NO_INTERNET);
                            } else {
                                plugInParent.showErrorDialogFor(SetupErrorDialogFragment.ERROR_STATE.INTERNAL_SERVER_ERROR);
                            }
                        }
                    });
        } else {
            showFragment(new StartIgnitionParentFragment());
        }
    }

    void showFragment(Fragment fragment) {
        // Skipping when not resumed keeps a late network reply or delayed callback from committing
        // a transaction after state is saved, which would throw; the transition is dropped, not
        // deferred.
        if (!isResumed()) {
            return;
        }
        // The replacement happens in the parent's fragment manager, so the whole setup content
        // area changes, with separate enter, exit and back-stack pop animations.
        getParentFragment().getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.fragment_slide_in_right, R.anim.fragment_slide_out_left,
                        R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_right)
                .replace(R.id.setup_content_container, fragment)
                .commit();
    }
}
