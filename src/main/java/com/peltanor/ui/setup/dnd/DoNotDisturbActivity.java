/*
 * Shows the do-not-disturb setup screen. On every creation it marks the user as already prompted
 * and saves that to preferences and to the server. It then picks which fragment fills the setup
 * container.
 */
package com.peltanor.ui.setup.dnd;

import com.peltanor.R;
import android.os.Bundle;

import com.peltanor.data.UserInfo;
import com.peltanor.ui.activity.AutomaticActivity;

public class DoNotDisturbActivity extends AutomaticActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash_alert_setup);
        overridePendingTransition(R.anim.anim_activity_in, R.anim.anim_activity_out);
        UserInfo.getInstance().dndPrompted = true;
        UserInfo.getInstance().saveToPreferences();
        UserInfo.getInstance().pushToServer();
        // A fragment is added only on a fresh launch, because after recreation the fragment
        // manager restores the existing one. With no extras the setup fragment is shown. Extras
        // without a true launch_from_settings add nothing.
        if (savedInstanceState == null && getIntent().getExtras() == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.setup_fragment_container, new DoNotDisturbSetupFragment())
                    .commit();
        } else if (savedInstanceState == null && getIntent().getBooleanExtra("launch_from_settings", false)) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.setup_fragment_container, new DoNotDisturbInfoFragment())
                    .commit();
        }
    }
}
