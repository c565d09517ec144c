package com.peltanor.ui.setup.dnd;

import android.os.Bundle;

import com.peltanor.data.UserInfo;
import com.peltanor.ui.activity.AutomaticActivity;

/**
 * Hosts the do-not-disturb screens. The launch intent decides which fragment is shown.
 */
public class DoNotDisturbActivity extends AutomaticActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2130903080);
        overridePendingTransition(2130968606, 2130968610);
        // The prompt is marked as shown before any fragment is chosen, so leaving at once still
        // counts.
        UserInfo.getInstance().dndPrompted = true;
        UserInfo.getInstance().saveToPreferences();
        UserInfo.getInstance().pushToServer();
        // No extras starts the setup flow. Extras without a true "launch_from_settings" add no
        // fragment.
        if (savedInstanceState == null && getIntent().getExtras() == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(2131624132, new DoNotDisturbSetupFragment())
                    .commit();
        } else if (savedInstanceState == null && getIntent().getBooleanExtra("launch_from_settings", false)) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(2131624132, new DoNotDisturbInfoFragment())
                    .commit();
        }
    }
}
