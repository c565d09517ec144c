/*
 * Runs the Crash Alert setup wizard in one container, and every fragment it adds is tagged
 * "current_fragment". With no intent extras it starts at CrashAlertSetupFragment, and
 * advanceSetupStep moves on to VerifyPhoneFragment, EmergencyContactFragment and
 * CrashAlertImportantFragment, then finishes. An "action" extra of 0 or 1 opens only the phone or
 * contact step instead. onDestroy logs whether onSetupFinished was reached.
 */
package com.peltanor.ui.crashalert;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.peltanor.R;
import com.peltanor.data.UserInfo;
import com.peltanor.ui.activity.AutomaticActionBarActivity;
import com.peltanor.util.ALog;

public class CrashAlertSetupActivity extends AutomaticActionBarActivity {

    /**
     * Static, so it is shared by every instance; onCreate resets it so each run starts out
     * incomplete.
     */
    private static Boolean setupComplete = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash_alert_setup);

        getSupportActionBar().hide();

        ALog.logInfo("Beginning Crash Alert Setup");
        setupComplete = false;

        overridePendingTransition(R.anim.anim_activity_in, R.anim.anim_activity_out);

        // No extras starts the full flow. The prompt is marked as shown, saved locally and pushed
        // to the server before the first step is added. Restored fragments are kept as they are.
        if (savedInstanceState == null && getIntent().getExtras() == null) {

            UserInfo.getInstance().easPrompted = true;
            UserInfo.getInstance().promptEasOnNextLaunch = false;
            UserInfo.getInstance().saveToPreferences();
            UserInfo.getInstance().pushToServer();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container_layout, new CrashAlertSetupFragment(), "current_fragment")
                    .commitAllowingStateLoss();
        }
        else if (savedInstanceState == null) {
            // -1 when the extra is absent; only 0 and 1 add a fragment, and any other value leaves
            // the container empty.
            int actionNeeded = getIntent().getIntExtra("action", -1);
            if(actionNeeded == 0){
                //Verify phone
                getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container_layout, VerifyPhoneFragment.newInstance(false), "current_fragment")
                    .commitAllowingStateLoss();
            }
            else if(actionNeeded == 1){
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container_layout, EmergencyContactFragment.newInstance(false), "current_fragment")
                        .commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onBackPressed(){
        Fragment frag = getSupportFragmentManager().findFragmentByTag("current_fragment");
        // Back is ignored on later steps, so the back key cannot leave the wizard partway through;
        // on the first step it goes to the default handling.
        if(frag instanceof CrashAlertSetupFragment) {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if(!setupComplete){
            ALog.logInfo("Warning: Crash Alert Setup Incomplete!");
        }
        else{
            ALog.logInfo("Crash Alert Setup Complete!");
        }

    }


    public void closeSetup(){
        finish();
    }


    public void onSetupFinished(Fragment frag) {
        setupComplete = true;
        finish();
    }

    public void advanceSetupStep(){
        Fragment currFragment = getSupportFragmentManager().findFragmentByTag("current_fragment");
        Fragment newFragment = null;

        if(currFragment instanceof CrashAlertSetupFragment){
            newFragment = VerifyPhoneFragment.newInstance(true);
        }
        else if(currFragment instanceof VerifyPhoneFragment){
            newFragment = EmergencyContactFragment.newInstance(true);
        }
        else if(currFragment instanceof EmergencyContactFragment){
            newFragment = new CrashAlertImportantFragment();
        }
        else if(currFragment instanceof CrashAlertImportantFragment){
            // The last step finishes the activity instead of replacing the fragment, so
            // newFragment stays null and no transaction follows.
            onSetupFinished(currFragment);
        }

        if(newFragment != null){
            replaceFragment(newFragment);
        }
    }

    public void replaceFragment(Fragment frag){
        // Hides the tagged fragment, then replaces the container's contents with frag under the
        // same tag, so findFragmentByTag returns the newest step. commitAllowingStateLoss lets
        // this run even after state has been saved, but the change is lost if the activity is
        // restored.
        getSupportFragmentManager().beginTransaction()
                .hide(getSupportFragmentManager().findFragmentByTag("current_fragment"))
                .replace(R.id.fragment_container_layout, frag, "current_fragment")
                .commitAllowingStateLoss();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }

}
