/*
 * Sets up the crash alert intro screen and places CrashAlertIntroFragment in its container.
 */
package com.peltanor.ui.crashalert;

import android.os.Bundle;

import com.peltanor.R;
import com.peltanor.ui.activity.AutomaticActivity;

/**
 * Activity to show crash alert tutorial.
 */
public class CrashAlertIntroActivity extends AutomaticActivity {

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_crash_alert_intro );

        overridePendingTransition(R.anim.bottom_in, R.anim.bottom_out);
        // Runs only on first creation; after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a duplicate.
        if ( savedInstanceState == null ) {
            getSupportFragmentManager().beginTransaction()
                    .add( R.id.activity_fragment_container_frame_layout, new CrashAlertIntroFragment() )
                    .commit();
        }
    }
}
