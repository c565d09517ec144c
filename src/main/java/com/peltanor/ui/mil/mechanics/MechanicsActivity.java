/*
 * Hosts MechanicsFragment as the activity's whole content view. The fragment is added only on
 * first creation. After the activity is recreated, the fragment manager restores the existing
 * fragment, so no second copy is stacked.
 */
package com.peltanor.ui.mil.mechanics;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.peltanor.ui.activity.AutomaticActivity;

public class MechanicsActivity extends AutomaticActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, new MechanicsFragment());
            transaction.commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
