/*
 * Shows a confirmation dialog that names an existing link. The caller sets the message argument
 * and the positive-button listener through setOptions before the dialog is created. The positive
 * button runs the supplied listener, while the negative button dismisses the dialog and finishes
 * the host activity.
 */
package com.peltanor.ui.setup.step2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.peltanor.R;

public class ExistingLinkDialogFragment extends DialogFragment {

    DialogInterface.OnClickListener positiveListener;
    String linkName;

    /**
     * Both values are kept in plain fields rather than in the arguments bundle, so onCreateDialog
     * uses whatever was set on this instance.
     */
    public void setOptions(DialogInterface.OnClickListener listener, String linkName) {
        positiveListener = listener;
        this.linkName = linkName;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity(), 3)
                .setTitle(R.string.setup_linked_exists_dialog_title)
                .setMessage(getString(R.string.setup_linked_exists_dialog_message, linkName))
                .setPositiveButton(R.string.dialog_setup_restart_button_text, positiveListener)
                .setNegativeButton(R.string.cancel, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling leaves setup entirely: the host activity finishes right after
                        // the dialog closes.
                        dismiss();
                        getActivity().finish();
                    }
                })
                .create();
    }
}
