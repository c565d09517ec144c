/*
 * Shows a confirm dialog for a phone number and opens the dialer with it when the positive button
 * is pressed. On first creation the number comes from the arguments under "number"; after
 * recreation it comes from saved state. onSaveInstanceState writes it back under the same key, so
 * both paths read it the same way.
 */
package com.peltanor.ui.mil.mechanics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.telephony.PhoneNumberUtils;

import com.peltanor.R;

public class MechanicsCallDialogFragment extends DialogFragment {

    String phoneNumber;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            phoneNumber = savedInstanceState.getString("number");
        } else {
            phoneNumber = getArguments().getString("number");
        }
        // The message shows the formatted number, while the dial intent below uses the raw string.
        return new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                .setMessage(PhoneNumberUtils.formatNumber(phoneNumber))
                .setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // ACTION_DIAL opens the dialer with the number filled in from the "tel:"
                        // URI; the user still places the call.
                        startActivity(
                                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dismiss();
                    }
                }).create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("number", phoneNumber);
    }

}
