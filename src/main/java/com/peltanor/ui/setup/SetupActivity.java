/*
 * Hosts the device setup flow and picks its first screen. onCreate registers on the shared event
 * bus and checks login. If the user is logged out it shows a blocking dialog that goes back to the
 * launch screen; otherwise it starts the state machine. It then shows either a mock insurance
 * screen or the normal setup start. onDestroy undoes the logging and bus setup, posts a wake
 * event, logs whether setup finished, and clears the re-run-setup preference. Fragments can take
 * over the back button through a single registered listener.
 */
package com.peltanor.ui.setup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.peltanor.AutomaticApplication;
import com.peltanor.R;
import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.managers.LogManager;
import com.peltanor.data.managers.TripManager;
import com.peltanor.data.managers.VehicleManager;
import com.peltanor.eventbus.EventBus;
import com.peltanor.eventbus.Events;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.ui.activity.AutomaticActivity;
import com.peltanor.ui.launch.LaunchActivity;
import com.peltanor.ui.setup.step0.GetStartedFragment;
import com.peltanor.ui.setup.step0.SetupAnotherCarFragment;
import com.peltanor.ui.setup.step3.InsuranceSetupFragment;
import com.peltanor.util.ALog;
import com.peltanor.util.Utils;
import com.squareup.otto.Subscribe;

public class SetupActivity extends AutomaticActivity
{
    /**
     * Holds at most one listener; setting a new one replaces the old one.
     */
    private SetupBackPressedListener backPressedListener;
	
	public interface SetupBackPressedListener
	{
		/**
		 *
		 * @return If the listener handled the back button, it should return true.  If false, the back button is handled
		 * by the Activity, presumably by exiting the Activity.
		 */
		boolean onBackPressed();
	}

	/**
	 * Static, so its value lasts for the whole process across activity instances; onDestroy reads
	 * it to log how setup ended.
	 */
	public static Boolean setupCompleted = false;

    @Override
	public void onCreate(Bundle state) {

        super.onCreate(state);

		// Registration is needed for onLogOut to receive events, and it is undone in onDestroy.
		EventBus.getSharedBus().register(this);

		AutomaticApplication.debugLoggingEnabled = true;

		// When logged out, a non-cancelable dialog is shown whose only button clears the task and
		// starts LaunchActivity, so setup cannot go on without a login.
		if (!AutomaticClientInternal.client().isLoggedIn()) {
			AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			errorDialogBuilder.setMessage(R.string.setup_logged_out_error);
			errorDialogBuilder.setCancelable(false);
			errorDialogBuilder.setPositiveButton(R.string.setup_logged_out_edit_positive_text, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent logoutIntent = new Intent(SetupActivity.this, LaunchActivity.class)
			                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(logoutIntent);
				}
			});
			errorDialogBuilder.show();
		} else {
			AutomaticApplication.startStateMachineDefault();
		}
		
		// The layout is set in both branches, so a logged-out user sees the error dialog over the
		// setup screen.
		setContentView(R.layout.setup_activity);
		overridePendingTransition(R.anim.setup_slide_up, R.anim.anim_activity_out);
	
		LogManager.getInstance().setLoggingEnabled(true);

		// When this extra is present, insurance_content is inflated into the first child of the
		// content view and only the insurance fragment is shown, skipping the normal setup
		// screens.
		if (getIntent().hasExtra("com.peltanor.insurance.MOCK_INSURANCE_SETUP")) {
			InsuranceSetupFragment fragment = new InsuranceSetupFragment();
			ViewGroup contentContainer = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
			getLayoutInflater().inflate(R.layout.insurance_content, contentContainer, true);
			getSupportFragmentManager().beginTransaction().replace(R.id.insurance_fragment_container, fragment).commit();
		} else {
			SetupAnotherCarFragment introFragment = new SetupAnotherCarFragment();

			// The alternate layout is used only when the replace_adapter extra is true; a missing
			// extra leaves the default layout.
			if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("replace_adapter")) {
				introFragment.enableAlternateLayout();
			}

			// Setup link info is reset before the vehicle and key counts below are read.
			LinkInfoManager.getInstance().resetSetupLinkInfo();

			// Start from the beginning when there are no vehicles or no stored encryption keys
			Fragment parentFragment = (VehicleManager.getInstance().getVehicles().size() == 0) || (LinkInfoManager.getInstance().countEncryptionKeys() == 0) ?
				new GetStartedFragment() :
				introFragment;

			// add, not replace, because this is the first fragment placed in the container.
			getSupportFragmentManager().beginTransaction().add(R.id.setup_fragment_container, parentFragment).commit();

			// Start flags and start time are reset only on the normal setup path, not on the mock
			// insurance path.
			AutomaticApplication.startFlags = 0;
			AutomaticApplication.lastStartTime = System.currentTimeMillis();
		}
	}
	
	@Override
    protected void onDestroy() {
	    super.onDestroy();
	    
	    // Unregistering stops logout events from reaching an activity that has been destroyed.
	    EventBus.getSharedBus().unregister(this);
	    AutomaticApplication.debugLoggingEnabled = false;
	    // Posted on every destroy, whether or not setup finished.
	    EventBus.getSharedBus().post(new Events.WakeEvent());

	    if (!setupCompleted) {
	        ALog.logInfo("Warning: User quit Setup without finishing!");
	    } else {
	        ALog.logInfo("Setup completed successfully!");
	    }

	    TripManager.getInstance().refreshDoNotDisturb();

	    // Cleared on every destroy, even when setup was quit before finishing.
	    Utils.getDefaultPrefs().edit().putBoolean("com.peltanor.reRunSetup", false).apply();
	    
	}

	@Override
	public void onResume() {
		super.onResume();
		// Turned back on here because onDestroy of another SetupActivity instance, for example the
		// one replaced by a restart, sets the shared flag to false.
		AutomaticApplication.debugLoggingEnabled = true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Lets the registered listener handle the back button first.
	 */
	@Override
	public void onBackPressed() {
		// With no listener, or when the listener returns false, the default back handling runs and
		// usually closes the activity.
		if (backPressedListener == null || !backPressedListener.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Subscribe
	public void onLogOut(Events.LogoutCompleteEvent event) {
		// Closes setup as soon as logout completes.
		finish();
	}

	public void setBackPressedListener(SetupBackPressedListener b) {
		backPressedListener = b;
	}
	
	public void clearBackPressedListener(SetupBackPressedListener listener) {
		// Clears only when the caller still owns the slot, so a fragment that is leaving cannot
		// remove a listener a newer fragment has set.
		if (backPressedListener == listener) {
			backPressedListener = null;
		}
	}
}
