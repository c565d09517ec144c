/*
 * Shows a dialog listing one contact's phone numbers, each labelled with its type, and reports the
 * tapped number to the hosting activity. newInstance puts the name and both arrays in the
 * arguments bundle, and onCreateDialog reads them back, so a recreated fragment rebuilds the same
 * list. The host is cast to ContactDialogListener on attach.
 */
package com.peltanor.ui.crashalert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ContactDialogFragment extends DialogFragment {

    public interface ContactDialogListener {
        public void onContactSelected(String name, String number);
    }

    private String[]    contactNumbers;
    private String[]    contactTypes;
    private String      contactName;

    ContactDialogListener listener;

    public static DialogFragment newInstance(String name, String[] numbers, String[] types ) {
        DialogFragment fragment = new ContactDialogFragment();
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putStringArray("numbers", numbers);
        args.putStringArray("types", types);
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ContactDialogListener) activity;
        } catch( ClassCastException e ) {
            // Fails attachment at once when the host cannot receive the selection.
            throw new ClassCastException(activity.toString() + " must implement ContactDialogListener");
        }
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        contactName = args.getString("name");
        contactNumbers = args.getStringArray("numbers");
        contactTypes = args.getStringArray("types");

        // Each row pairs a number with the type at the same index, e.g. a number with type
        // "Mobile" becomes "number (Mobile)". The types array must be at least as long as numbers.
        String[] displayNumbers = new String[ contactNumbers.length ];
        for(int i=0; i<contactNumbers.length; i++) {
            displayNumbers[i] = contactNumbers[i] + " (" + contactTypes[i] + ")";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT );
        builder.setTitle(contactName)
                .setItems(displayNumbers, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which follows the same order as displayNumbers, so the raw number is
                        // reported without its type suffix.
                        listener.onContactSelected( contactName, contactNumbers[which]);
                    }
                });

        return builder.create();
    }


}
