/*
 * Asks for confirmation before SIM checking is turned off, keeping a reference to the switch that
 * opened the dialog. Disable unchecks the switch, clears UserInfo's simCheck flag, saves it to
 * preferences and pushes it to the server. Cancel sets the switch back to checked. The switch
 * arrives through a constructor argument rather than fragment arguments, which is the lint case
 * the ValidFragment suppression covers.
 */
package com.peltanor.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;

import com.peltanor.data.UserInfo;

@SuppressLint("ValidFragment")
public class SIMCheckDisableWarning extends DialogFragment
{
	private SwitchCompat simCheckSwitch;

	public SIMCheckDisableWarning(SwitchCompat switchRef)
	{
		simCheckSwitch = switchRef;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Use the Builder class for convenient dialog construction
		AlertDialog dialog =  new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
		.setTitle("Really disable?")
		.setMessage("If you change phone numbers without manually updating your number, or emergency services may not be able to contact you in the event of an collision.")
		.setPositiveButton("Disable", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
			    //change user blob
				simCheckSwitch.setChecked(false);

				UserInfo.getInstance().simCheck = false;
				UserInfo.getInstance().saveToPreferences();
				UserInfo.getInstance().pushToServer();

				dialog.dismiss();
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Restores the checked state so the switch again matches the unchanged simCheck
				// value.
				simCheckSwitch.setChecked(true);
				dialog.dismiss();
			}
		})
		.create();

		return dialog;
	}
}
