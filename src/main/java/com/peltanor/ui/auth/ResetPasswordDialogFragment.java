/*
 * Shows a non-cancelable confirmation after a password reset request, with the optional "email"
 * argument choosing the variant. With an email, it shows the thank-you text and the label_okaysure
 * button, and the button replaces the container with a LogInFragment prefilled with that address.
 * Without one, it shows the click-the-link text, and the button only dismisses the dialog.
 */
package com.peltanor.ui.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.peltanor.R;

public class ResetPasswordDialogFragment extends DialogFragment {

    private String email;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        if(args != null) {
            email = args.getString("email");
        }

        setCancelable(false);

        return new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                .setMessage(email != null ? R.string.forgotpass_thankyou_text : R.string.forgotpass_clickthelink)
                .setPositiveButton(email != null ? R.string.label_okaysure : R.string.label_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ResetPasswordDialogFragment.this.dismiss();
                                if(email != null) {
                                    LogInFragment logInFragment = new LogInFragment();
                                    logInFragment.setPrefilledEmail(email);

                                    // Unlike forgotPassword, this replacement is not added to the
                                    // back stack.
                                    getFragmentManager().beginTransaction().replace(R.id.fragment_container, logInFragment).commit();
                                }
                            }
                        }
                ).create();
    }
}
