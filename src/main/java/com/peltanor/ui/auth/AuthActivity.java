/*
 * Hosts the sign-in screen. onCreate hides the action bar, puts a TourFragment into the id_tour
 * container and checks that Google Play services is present, logging the result as an event. When
 * the check fails, the platform's error dialog is shown through ErrorDialogFragment with request
 * code 9000. onActivityResult matches that code to log whether the user finished the install. Two
 * options menu items open debug dialogs: one switches the API environment and the other stores a
 * VIN auto read flag. Each resume cancels a notification and takes the app service out of the
 * foreground.
 */
package com.peltanor.ui.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peltanor.AutomaticApplication;
import com.peltanor.R;
import com.peltanor.data.managers.LogManager;
import com.peltanor.data.managers.NotificationManager;
import com.peltanor.guava.collect.MutableMap;
import com.peltanor.net.ApiFieldsInternal;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.ui.activity.AutomaticActionBarActivity;
import com.peltanor.util.ALog;
import com.peltanor.util.Log;
import com.peltanor.util.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;

/**
 * Screen for authentication and signup; shows the tour.
 */
public class AuthActivity extends AutomaticActionBarActivity {
    private static HashMap<String, String> paramMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // support window feature request (9)
        supportRequestWindowFeature(9);
        // This call comes after the window feature request because features must be requested
        // before any content is installed. setContentView below is bound by the same order.
        super.onCreate(savedInstanceState);

        Log.debug("AuthActivity", "source intent is " + getIntent());

        // The bar is hidden at start, but the up setting still controls how android.R.id.home
        // reaches onOptionsItemSelected.
        ActionBar bar = getSupportActionBar();
        bar.hide();
        bar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_auth);
        // replace removes any fragment already in the container, so a recreated activity gets one
        // fresh TourFragment rather than a second one stacked over the restored one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.id_tour, new TourFragment()).commit();

        // The boolean result is ignored here. At startup the only effects are the logged event and
        // the dialog, if one is shown.
        checkGooglePlayServices();

    }

    @Override
    protected void onResume() {
        // super runs first, so the base class's resume work (crash reporting flag, uptime log, app
        // activation) happens before this screen cancels the notification.
        super.onResume();
        // Hide the notification
        NotificationManager.cancelNotification(31337);
        // Hide foreground
        AutomaticApplication.setServiceForeground(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Only the home item sets result to true. Ids 0 and 1 match the items added in
        // onCreateOptionsMenu; they open their dialogs but still return false. Unknown ids also
        // return false.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            case 0:
                showEnvironmentDialog();
                break;
            case 1:
                showVinAutoReadDialog();
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The second argument is the item id switched on in onOptionsItemSelected. The third is
        // the sort order, which puts Select Environment above the VIN item.
        menu.add(0, 0, 0, "Select Environment");
        menu.add(0, 1, 1, "Disable Vin auto read");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ALog.logVerbose("AuthActivity", "onActivityResult, resultCode = " + resultCode + " request code = " + requestCode);
        // 9000 is the request code given to getErrorDialog in checkGooglePlayServices, so this
        // case receives the result of the platform's resolution flow. Results for other request
        // codes are ignored.
        switch (requestCode) {
            case 9000:
                // Only RESULT_OK counts as installed. Any other code, including a cancel, logs
                // user_aborted_install and shows a toast.
                if (resultCode == RESULT_OK) {
                    LogManager.getInstance().logEvent(MutableMap.<String, Object>of("google_play_services", MutableMap.<String, Object>of("status", "user_installed")));
                } else {
                    LogManager.getInstance().logEvent(MutableMap.<String,Object>of("google_play_services", MutableMap.<String, Object>of("status", "user_aborted_install")));
                    Toast.makeText(this, "Couldn't install Google Play Services, trying again.", Toast.LENGTH_SHORT).show();
                }
        }
    }

    /**
     * Returns true only when the availability check reports SUCCESS. Any other status logs
     * unavailable_on_device and returns false, whether or not a dialog could be built.
     */
    public boolean checkGooglePlayServices() {
        boolean result = true;
        int googlePlayServicesAvailability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (googlePlayServicesAvailability == ConnectionResult.SUCCESS) {
            ALog.logVerbose("AuthActivity", "Google Play services is available!");
            LogManager.getInstance().logEvent(MutableMap.<String, Object>of("google_play_services", MutableMap.<String, Object>of("status", "available_on_device")));
        } else {
            // getErrorDialog can return null. In that case nothing is shown and only the event is
            // logged.
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(googlePlayServicesAvailability, this, 9000);
            LogManager.getInstance().logEvent(MutableMap.<String, Object>of("google_play_services", MutableMap.<String, Object>of("status", "unavailable_on_device")));
            if (errorDialog != null) {
                ErrorDialogFragment errorFragment = new ErrorDialogFragment();
                errorFragment.setDialog(errorDialog);
                // ErrorDialogFragment extends android.app.DialogFragment, so it needs the
                // framework fragment manager rather than the support manager used for the tour.
                errorFragment.show(getFragmentManager(), "Location Updates");
            }
            result = false;
        }
        return result;
    }

    /**
     * Wraps a dialog that is already built so a fragment manager shows and dismisses it. Call
     * setDialog before show, because onCreateDialog returns the stored instance, which is null if
     * setDialog was never called.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        private Dialog dialog = null;

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return dialog;

        }

    }

    /**
     * Builds a vertical form in code, with a hint label and two endpoint fields. Prod and Stage
     * ignore the fields, while Custom reads both of them when it is clicked.
     */
    private void showEnvironmentDialog(){
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);


        TextView tv = new TextView(this);
        tv.setText("Enter custom server endpoint e.g. http://server.name.com");
        final EditText apiHostEditText = new EditText(this);
        apiHostEditText.setHint("Api V3 Endpoint");
        final EditText newtonHostEditText = new EditText(this);
        newtonHostEditText.setHint("Newton Endpoint");
        layout.addView(tv);
        layout.addView(apiHostEditText);
        layout.addView(newtonHostEditText);

        // The message adds the version name and code from Utils to a fixed build string.
        new AlertDialog.Builder(this)
                .setTitle("Select Environment")
                .setMessage("If you need to switch again, you must logout & login.\n\n"
                        + " (Build is: "+Utils.getVersionName() + "," + Utils.getVersionCode() +",ac0b468)")
                .setView(layout)
                .setNegativeButton("Prod", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Prod and Stage pass null for both hosts. Only the CUSTOM case supplies
                        // hosts.
                        AutomaticClientInternal.client().setEnvironment(ApiFieldsInternal.Env.PRODUCTION, null, null);
                        Toast.makeText(AuthActivity.this, "Environment is now Production", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                })
                .setNeutralButton("Stage", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AutomaticClientInternal.client().setEnvironment(ApiFieldsInternal.Env.STAGING, null, null);
                        Toast.makeText(AuthActivity.this, "Environment is now Staging", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Custom", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read when the button is clicked, so whatever is in the
                        // fields at that moment is used.
                        String host = apiHostEditText.getText().toString();
                        String newton = newtonHostEditText.getText().toString();
                        if (TextUtils.isGraphic(host) && TextUtils.isGraphic(newton)) {
                            AutomaticClientInternal.client().setEnvironment(ApiFieldsInternal.Env.CUSTOM, host, newton);
                            Toast.makeText(AuthActivity.this, "Environment is now set to custom ", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        } else {
                            // AlertDialog buttons close the dialog after their listener returns,
                            // so after this toast the form is gone and the menu item must be
                            // chosen again.
                            Toast.makeText(AuthActivity.this, "Can't be blank!", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .show();
    }

    /**
     * Saves debug_disable_vin_auto_read in the default shared preferences: Yes writes true and No
     * writes false. Closing the dialog without pressing either button leaves the stored value as
     * it was.
     */
    private void showVinAutoReadDialog(){
        new AlertDialog.Builder(this)
                .setTitle("Disable Vin Auto Read in Setup?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // apply writes in the background. The new value is visible in memory at
                        // once but may reach disk later.
                        Utils.getDefaultPrefs().edit().putBoolean("debug_disable_vin_auto_read", true).apply();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Utils.getDefaultPrefs().edit().putBoolean("debug_disable_vin_auto_read", false).apply();
                    }
                })
                .show();
    }
}
