/*
 * Shows a non-dismissable dialog for a setup failure and routes the user onward from it. The
 * failure comes in through arguments as either a setup state string, an ERROR_STATE name, or both,
 * plus an optional device id. onCreate reads these, and onCreateDialog turns them into a title, a
 * message and button labels, logs a SetupError, and builds the dialog. The positive button goes to
 * the next setup fragment, reuses stored keys for a duplicate device, or opens a store page and
 * finishes. The negative button contacts support; the neutral button opens a help page.
 */
package com.peltanor.ui.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.peltanor.R;
import com.peltanor.data.LinkInfoManager;
import com.peltanor.eventbus.EventBus;
import com.peltanor.exceptions.SetupError;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.provider.bluetooth.BluetoothProvider;
import com.peltanor.ui.setup.step1.SecurityPINFragment;
import com.peltanor.ui.setup.step2.LinkConnectingTile;
import com.peltanor.ui.setup.step2.PlugInParentFragment;
import com.peltanor.ui.setup.step3.StartIgnitionParentFragment;
import com.peltanor.util.ALog;
import com.peltanor.util.SupportUtils;
import com.crashlytics.android.Crashlytics;

public class SetupErrorDialogFragment extends DialogFragment {

    /**
     * Default destination for both the positive and negative buttons; only the positive button
     * changes it, for some states.
     */
    private Fragment nextFragment;
    private int titleResId;
    private int messageResId;
    private String state;
    private ERROR_STATE errorState;
    private String deviceId;
    private String duplicateDeviceId;

    /**
     * The unknown-error title and message remain only when neither a state nor an error state is
     * supplied.
     */
    public SetupErrorDialogFragment() {
        nextFragment = new PlugInParentFragment();
        titleResId = R.string.error_unknown_title;
        messageResId = R.string.error_unknown_message;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// getArguments() is dereferenced, so this fragment must be created with arguments, as
    	// SetupParentFragment does.
    	this.state = getArguments().getString("state");
    	if (getArguments().getString("errorState") != null) {
    	    // valueOf throws if the stored string is not the exact name of an ERROR_STATE
    	    // constant.
    	    this.errorState = ERROR_STATE.valueOf(getArguments().getString("errorState"));
    	}
    	this.deviceId = getArguments().getString("deviceId");
    }

    /**
     * Maps a setup state string to a title; the message is the connection-issue message for every
     * state. Any state not listed, such as "duplicate", gets the generic setup title. The caller
     * must pass a non-null state.
     */
    public void applyStateString(String state) {
        this.state = state;

        // Pick the title based on the setup state
        setCancelable(false);
        if (state.equals("plugin.state.undiscovered")) {
            titleResId = R.string.error_no_bluetooth_title;
        } else if (state.equals("plugin.state.connected")) {
            titleResId = R.string.error_plugin_connected_title;
        } else if (state.equals("plugin.state.pin.invalid")) {
            titleResId = R.string.error_security_pin_code_invalid_title;
        } else if (state.equals("plugin.state.encryption.received")) {
            titleResId = R.string.error_bluetooth_write_failure_title;
        } else if (state.equals("ignition.state.start.disconnected")) {
            titleResId = R.string.error_bluetooth_start_disconnected_title;
        } else if (state.equals("ignition.state.start.connected")) {
            titleResId = R.string.error_bluetooth_start_connected_title;
        } else if (state.equals("ignition.state.configuring.vehicle")) {
            titleResId = R.string.error_bluetooth_vehicle_configuration_title;
        } else if (state.equals("ignition.state.ignition.detected")) {
            titleResId = R.string.error_ignition_lost_title;
        } else if (state.equals("ignition.state.capabilities.read")) {
            titleResId = R.string.error_bluetooth_obd_title;
        } else if (state.equals("ignition.state.registering.vehicle")) {
            titleResId = R.string.error_bluetooth_s3_title;
        } else {
            titleResId = R.string.error_setup_generic_title;
        }

        messageResId = R.string.error_connection_issue_message;
    }
    
    /**
     * Sets a title and message for each of the eleven ERROR_STATE values. The two duplicate cases
     * make the fragment cancelable again, and PIN_DUPLICATE also sets state to "duplicate", which
     * later chooses the button labels and the positive-button branch.
     */
    public void applyErrorState(ERROR_STATE errorState) {

        setCancelable(false);
        switch (errorState) {
            case NO_INTERNET:
                titleResId = R.string.error_no_internet_connection_title;
                messageResId = R.string.error_no_internet_connection_message;
                break;

            case MAC_LOOKUP_FAILED:
                titleResId = R.string.error_bluetooth_mac_lookup_fail_message_title;
                messageResId = R.string.error_bluetooth_mac_lookup_fail_message_body;
                break;

            case PIN_DUPLICATE:
                state = "duplicate";
                titleResId = R.string.error_duplicate_pin_title;
                messageResId = R.string.error_duplicate_pin_msg;
                setCancelable(true);
                break;

            case VIN_DUPLICATE:
                titleResId = R.string.error_duplicate_vin_title;
                messageResId = R.string.error_duplicate_vin_msg;
                setCancelable(true);
                break;

            case PIN_TIMEOUT:
                titleResId = R.string.error_security_pin_code_timeout_title;
                messageResId = R.string.error_connection_issue_message;
                break;

            case VIN_TIMEOUT:
                titleResId = R.string.error_timeout_title;
                messageResId = R.string.error_connection_issue_message;
                break;

            case CONNECT_FAILED:
                titleResId = R.string.error_bluetooth_connect_failed_title;
                messageResId = R.string.error_bluetooth_connect_failure_msg;
                break;

            case INTERNAL_SERVER_ERROR:
                titleResId = R.string.error_server_issue_title;
                messageResId = R.string.error_server_issue_message;
                break;

            case LINK_NOT_FOUND_ON_SERVER:
                titleResId = R.string.error_hardware_not_available_title;
                messageResId = R.string.error_hardware_not_available_message;
                break;

            case GENERATION_NOT_SUPPORTED:
                titleResId = R.string.error_gen_notsupport_msg_title;
                messageResId = R.string.error_gen_notsupport_msg_body;
                break;

            case APP_UPDATE_REQUIRED:
                titleResId = R.string.error_app_update_required_title;
                messageResId = R.string.error_app_update_required_message;
                break;

        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Values from a saved bundle override those read from the arguments, but only when the
        // bundle holds a "state" key.
        if (savedInstanceState != null && savedInstanceState.containsKey("state")) {
            state = savedInstanceState.getString("state");
            if (savedInstanceState.getString("errorState") != null) {
                errorState = ERROR_STATE.valueOf(savedInstanceState.getString("errorState"));
            }
            this.deviceId = savedInstanceState.getString("deviceId");
        }
        String positiveText = getString(R.string.error_issue_positive_text);
        String negativeText = getString(R.string.setup_issue_negative_text);

        if (this.deviceId != null) {
            // A null deviceId leaves duplicateDeviceId unchanged, so an earlier id is kept.
            this.duplicateDeviceId = this.deviceId;
        }

        // The state string is applied first and the error state second, so when both are present
        // the error state's title and message win.
        if (state != null) {
            applyStateString(state);
        }

        if (errorState != null) {
            applyErrorState(errorState); //title and message
            if (errorState.equals(ERROR_STATE.GENERATION_NOT_SUPPORTED)) {
                positiveText = "Install";
            } else if (errorState.equals(ERROR_STATE.APP_UPDATE_REQUIRED)) {
                positiveText = "Update";
            }
        }

        // Checked after applyErrorState because PIN_DUPLICATE sets state to "duplicate" there.
        // Example: showErrorDialogFor(PIN_DUPLICATE, id) has no state argument, yet it ends up
        // with the duplicate action labels here.
        if (state != null && state.equals("duplicate")) {
            positiveText = getString(R.string.error_duplicate_pin_action);
            negativeText = getString(R.string.error_duplicate_cancel_action);
        }

        // The resolved title text becomes the SetupError message, so each logged error shows which
        // title the user saw.
        String mixPanelStateString = getResources().getString(titleResId);

        // Logged as a non-fatal exception every time the dialog is built, including when it is
        // rebuilt.
        Crashlytics.logException(new SetupError(mixPanelStateString));

        Dialog dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setTitle(titleResId)
                .setMessage(messageResId).setCancelable(false).setPositiveButton(positiveText, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();

                        Fragment targetFragment = nextFragment;

                        // When state is null, the target stays the default plug-in screen.
                        if (state == null) {
                            targetFragment = nextFragment;
                        } else if (state.equals("duplicate")) {
                            if (duplicateDeviceId == null) {
                                ALog.logFatal("Fatal error: got a Duplicate response, but dupeDeviceID was null");
                                return;
                            } else {
                                ResponsesInternal.LinkInfo linkInfo = LinkInfoManager.getInstance().getLinkInfoByDeviceId(
                                        duplicateDeviceId);
                                ResponsesInternal.HardwareResponse hardwareResponse = new ResponsesInternal.HardwareResponse();

                                if (linkInfo != null) {
                                    hardwareResponse.encryption_key = linkInfo.encryptionKey;
                                    hardwareResponse.wrapped_key = linkInfo.wrappedKey;
                                    ALog.logInfo("Found stored keys for the duplicate device.");
                                    EventBus.getSharedBus().post(new LinkConnectingTile.PinVerifiedEvent(hardwareResponse));
                                    return;
                                } else {
                                    ALog.logFatal(
                                            "Fatal error: got a Duplicate response, but couldn't find the dupe in " +
                                                    "LinkInfo.");
                                    return;
                                }
                            }
                        } else if (state.equals("plugin.state.pin.invalid")) {
                            // An invalid PIN goes back to the PIN screen; all Bluetooth
                            // connections are dropped first so the new attempt starts without an
                            // open connection.
                            targetFragment = new SecurityPINFragment();
                            BluetoothProvider.getInstance().forceDisconnectAll();
                        } else if (state.equals("ignition.state.registering.vehicle")) {
                            targetFragment = new StartIgnitionParentFragment();
                        }

                        // These two error states open a store page and finish the activity,
                        // returning before the fragment swap below; a failed store launch still
                        // finishes.
                        if (errorState != null) {
                            if (errorState.equals(ERROR_STATE.GENERATION_NOT_SUPPORTED)) {

                                Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                        "market://details?id=com.peltanor.mustang"));
                                try {
                                    startActivity(goToMarket);
                                } catch (ActivityNotFoundException e) {
                                    // No app can open the store link; finish anyway.
                                }
                                getActivity().finish();
                                return;
                            } else if (errorState.equals(ERROR_STATE.APP_UPDATE_REQUIRED)) {

                                Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                        "market://details?id=com.peltanor"));
                                try {
                                    startActivity(goToMarket);
                                } catch (ActivityNotFoundException e) {
                                    // No app can open the store link; finish anyway.
                                }
                                getActivity().finish();
                                return;
                            }
                        }

                        // Replaces the setup content with the chosen target, for example
                        // SecurityPINFragment after an invalid PIN or StartIgnitionParentFragment
                        // after a failure while registering the vehicle.
                        getFragmentManager().beginTransaction().setCustomAnimations(R.anim.setup_fade_in,
                                R.anim.anim_setup_out_to_right, R.anim.setup_slide_down_out, R.anim.setup_slide_up_out).replace(
                                R.id.setup_content_container, targetFragment).commit();

                    }
                }).setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                        // Opens support, then still moves setup on to the default plug-in screen.
                        SupportUtils.contactSupport(getActivity());

                        Fragment targetFragment = nextFragment;

                        getFragmentManager().beginTransaction().setCustomAnimations(R.anim.setup_fade_in,
                                R.anim.anim_setup_out_to_right, R.anim.setup_slide_down_out, R.anim.setup_slide_up_out).replace(
                                R.id.setup_content_container, targetFragment).commit();
                    }


                }).setNeutralButton("Help", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // A failure to open the help page is ignored.
                        try {
                            Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/setup"));
                            startActivity(helpIntent);
                        } catch (ActivityNotFoundException e) {
                            // No app can open the help link; ignore.
                        }
                    }
                }).create();
        return dialog;
    }

    /**
     * Values travel between fragments as their name() strings and are read back with valueOf, so
     * renaming a constant changes what is stored in the arguments.
     */
    public enum ERROR_STATE {
        NO_INTERNET, INTERNAL_SERVER_ERROR, PIN_DUPLICATE, VIN_DUPLICATE, PIN_TIMEOUT, VIN_TIMEOUT, MAC_LOOKUP_FAILED, CONNECT_FAILED, LINK_NOT_FOUND_ON_SERVER, GENERATION_NOT_SUPPORTED, APP_UPDATE_REQUIRED,
    }
}
