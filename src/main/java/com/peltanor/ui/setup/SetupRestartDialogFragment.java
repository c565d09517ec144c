/*
 * Asks whether to restart setup. Confirming removes this dialog, requests Bluetooth state false
 * from BluetoothProvider, finishes the current activity and starts a new SetupActivity with a
 * slide-back transition. Declining only removes the dialog.
 */
package com.peltanor.ui.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.peltanor.R;
import com.peltanor.provider.bluetooth.BluetoothProvider;

public class SetupRestartDialogFragment extends DialogFragment {
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
        .setMessage(R.string.setup_issue_restart_title)
        .setPositiveButton(R.string.setup_issue_restart_positive_text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Taken before the removal so the same activity reference is used for finish, the
                // new intent and the transition.
                Activity activity = getActivity();
                // commitAllowingStateLoss lets the removal go ahead even after the activity's
                // state has been saved.
                getFragmentManager().beginTransaction().remove(SetupRestartDialogFragment.this).commitAllowingStateLoss();
                
                BluetoothProvider.getInstance().requestBluetoothState(false);
                
                // Finishing the old activity runs its onDestroy, which logs an unfinished setup
                // and clears the re-run preference before the new SetupActivity starts.
                activity.finish();
                startActivity(new Intent(activity, SetupActivity.class));
                activity.overridePendingTransition(R.anim.anim_slide_in_from_left, R.anim.anim_slide_out_to_right);
            }
        })
        .setNegativeButton(R.string.setup_issue_restart_negative_text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining only removes the dialog; setup stays where it was.
                getFragmentManager().beginTransaction().remove(SetupRestartDialogFragment.this).commitAllowingStateLoss();
            }
        })
        .create();
        
        return dialog;
    }
}
