/*
 * Confirms a shop address and opens a maps directions URL from the user's location to that
 * address. On first creation the location and address come from the arguments the adapter set;
 * after recreation they come from saved state. Both use the keys "location" and "address", which
 * onSaveInstanceState writes. The negative button only dismisses the dialog.
 */
package com.peltanor.ui.mil.mechanics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.peltanor.R;

public class MechanicsDirectionsDialogFragment extends DialogFragment {

    String address;
    Location location;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The location is read back as the Parcelable stored under "location", by the adapter
            // or by onSaveInstanceState.
            location = (Location) savedInstanceState.get("location");
            address = savedInstanceState.getString("address");
        } else {
            location = (Location) getArguments().get("location");
            address = getArguments().getString("address");
        }
        return new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                .setMessage(address)
                .setPositiveButton(R.string.directions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // saddr is built from latitude and longitude, and daddr is the
                            // URL-encoded address, so "12 Main St" becomes "12+Main+St".
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                    "http://maps.google.com/?f=d&saddr=" + location.getLatitude()
                                            + "," + location.getLongitude() + "&daddr=" + URLEncoder
                                            .encode(address, "UTF-8")));
                            startActivity(intent);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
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
        outState.putParcelable("location", location);
        outState.putString("address", address);
    }

}
