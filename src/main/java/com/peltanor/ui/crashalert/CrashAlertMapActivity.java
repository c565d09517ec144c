/*
 * Hosts the crash-alert map screen and brings it back while the alert's state machine is running.
 * onCreate closes at once if AutomaticService has no crash alert manager. Otherwise it wakes the
 * phone, records the launch time and adds CrashAlertMapFragment once. onStop asks the manager to
 * relaunch this activity unless the screen is locked, the activity is finishing, or the last
 * launch was within five seconds. Back presses go first to a registered CrashAlertPressedListener.
 */
package com.peltanor.ui.crashalert;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;

import com.peltanor.R;
import com.peltanor.data.managers.CrashAlertManager;
import com.peltanor.service.AutomaticService;
import com.peltanor.util.ALog;

import java.util.concurrent.TimeUnit;

public class CrashAlertMapActivity extends Activity {

    private CrashAlertPressedListener pressedListener;

    @Override
    @TargetApi(19)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The map fragment pairs itself with this shared manager, so without it the activity
        // finishes before setting any layout.
        if(AutomaticService.crashAlertManager == null) {
            finish();
        } else {

            setContentView(R.layout.activity_crash_alert_map);

            CrashAlertManager.forcePhoneWakeup(this);
            // shouldRelaunch reads this to block a relaunch within five seconds of a launch.
            CrashAlertManager.activityLastLaunchTime = System.currentTimeMillis();
            FragmentManager fm = getFragmentManager();

            // On recreation the fragment manager restores the existing fragment, so adding it
            // again would stack a second map fragment.
            if (savedInstanceState == null) {
                Fragment mapFragment = new CrashAlertMapFragment();
                fm.beginTransaction().add(R.id.crash_alert_map_layout_holder, mapFragment).commit();
            }
        }

    }

    @Override
    public void onResume() {
        CrashAlertManager.dismissKeyGuard(this);

        super.onResume();
    }

    @Override
    public void onStop(){
        super.onStop();
        if(shouldRelaunch())
            AutomaticService.crashAlertManager.relaunchCrashAlertActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CrashAlertManager.releaseWakeLock();
        CrashAlertManager.reenableKeyGuard();
    }

    private boolean shouldRelaunch(){
        boolean out = false;

        if(AutomaticService.crashAlertManager != null && AutomaticService.crashAlertManager.stateMachineIsActive()){

            long now = System.currentTimeMillis();
            // Example: launched at 10,000 ms and stopped at 13,000 ms gives 3,000 ms, which is not
            // above the 5,000 ms limit, so there is no relaunch.
            long timeSinceLastLaunch = now - CrashAlertManager.activityLastLaunchTime;


            if(!isKeyguardLocked() && !isFinishing() && timeSinceLastLaunch > TimeUnit.SECONDS.toMillis(5)) {
                out = true;
            }
        }

        return out;
    }

    private boolean isKeyguardLocked(){
        boolean out = false;

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        boolean isLocked = keyguardManager.inKeyguardRestrictedInputMode();

        if(isLocked){
            out = true;
            ALog.logInfo("Error: Crash Alert couldn't get past the lock screen--we're starting anyway, but the user may not know it's active!");
        }

        return out;
    }

    public void setPressedListener(CrashAlertPressedListener crashAlertPressedListener) {
        pressedListener = crashAlertPressedListener;
    }

    public void clearPressedListener(CrashAlertPressedListener crashAlertPressedListener) {
        // Clears only when the caller is the current listener, so an old fragment's onPause cannot
        // remove a newer registration.
        if (pressedListener == crashAlertPressedListener) {
            pressedListener = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The listener gets the back press first
        if (pressedListener == null || !pressedListener.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    public interface CrashAlertPressedListener {
        /**
         * Return true when the press is consumed; false lets the activity run its default back
         * handling.
         */
        boolean handleBackPressed();
    }
}
