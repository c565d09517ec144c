/*
 * Hosts the MIL clear flow in a single container, starting with the reminder screen.
 * MalfunctionManager is paused for as long as the activity lives and is unpaused in onDestroy. On
 * destroy, the outcome is logged from the static milCleared flag, which fragments such as the
 * failure screen set.
 */
package com.peltanor.ui.mil.clear;

import android.os.Bundle;

import com.peltanor.R;
import com.peltanor.data.managers.MalfunctionManager;
import com.peltanor.ui.activity.AutomaticActivity;
import com.peltanor.util.ALog;

public class ClearMILActivity extends AutomaticActivity {

    /**
     * Static, so it outlives the activity and keeps its last value until a fragment changes it.
     */
    public static Boolean milCleared = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clearmil);
        overridePendingTransition(R.anim.slide_in_up, R.anim.scale_down);
        MalfunctionManager.getInstance().setPaused(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new ClearMILReminderFragment())
                    .commit();
        }

    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_up, R.anim.scale_down);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MalfunctionManager.getInstance().setPaused(false);
        if (milCleared) {
            ALog.logInfo("MIL Cleared Successfully!");
        } else {
            ALog.logInfo("Error: MIL Clear failed");
        }
    }

}
