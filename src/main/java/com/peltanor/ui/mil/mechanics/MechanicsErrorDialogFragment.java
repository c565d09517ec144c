/*
 * Shows an error message with retry and cancel actions for the mechanics screen. The message
 * resource defaults to the location error. A non-zero messageRes from saved state or arguments
 * overrides that default. Retry asks the target fragment to request the location again. Cancel
 * closes the dialog and then backs out of the activity.
 */
package com.peltanor.ui.mil.mechanics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.peltanor.R;

public class MechanicsErrorDialogFragment extends DialogFragment {

    /**
     * Holds the default message, kept unless saved state or arguments supply a non-zero id.
     */
    int messageRes = R.string.msg_error_mechanics_location;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // getInt returns 0 when the key is absent, so 0 means the default message is kept.
            if (savedInstanceState.getInt("messageRes") != 0) {
                messageRes = savedInstanceState.getInt("messageRes");
            }
        } else {
            if (getArguments() != null && getArguments().getInt("messageRes") != 0) {
                messageRes = getArguments().getInt("messageRes");
            }
        }
        return new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                .setMessage(messageRes)
                .setPositiveButton(R.string.action_retry, new DialogInterface.OnClickListener() {
                    // The target fragment must be set and must be a MechanicsFragment, or this
                    // cast throws.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MechanicsFragment) getTargetFragment()).requestLocation();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                        // After the dialog closes, onBackPressed moves away from the screen that
                        // failed.
                        getActivity().onBackPressed();
                    }
                }).create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always saves the current id, so a recreated dialog shows the same message.
        outState.putInt("messageRes", messageRes);
    }
}
