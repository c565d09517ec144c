/*
 * Hosts LPlusMissingFragment in the activity's container and, once destroyed, calls
 * setShowLicensePlusNag(false) on UserInfo.
 */
package com.peltanor.ui.profile;

import android.content.Intent;
import android.os.Bundle;

import com.peltanor.R;
import com.peltanor.data.UserInfo;
import com.peltanor.ui.activity.AutomaticActivity;

public class LplusMissingActivity extends AutomaticActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_holder);

        Intent intent = getIntent();
        // A missing intent and a missing extra both give false, so the fragment keeps its layout's
        // own texts.
        boolean isNewMemberSetup = intent != null
                ? intent.getBooleanExtra("new_usaa_member_setup", false)
                : false;
        // The flag is set before the fragment is attached, so it is in place when the fragment's
        // onCreateView reads it.
        LPlusMissingFragment lPlusMissingFragment = new LPlusMissingFragment();
        lPlusMissingFragment.setNewMemberSetup(isNewMemberSetup);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.activity_container, lPlusMissingFragment)
                .commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs however the screen closes, whether a button finished it or the user left some other
        // way.
        UserInfo.getInstance().setShowLicensePlusNag(false);
    }

}
