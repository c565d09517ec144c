package com.peltanor.ui.insurance;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.ui.activity.AutomaticActivity;

/**
 * Hosts the completion flow in fragment_holder: congrats, then save, then score. Each step
 * replaces the previous fragment.
 */
public class ProgramCompleteActivity extends AutomaticActivity {

    private static String TAG = "ProgramCompleteActivity";

    FragmentManager fragmentManager;
    InsuranceCongratsFragment congratsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_complete);
        ButterKnife.inject(this);

        fragmentManager = getSupportFragmentManager();
        // The replace runs only on first creation; after recreation the restored step is kept.
        if (savedInstanceState == null) {
            congratsFragment = new InsuranceCongratsFragment();

            // set content view as the first Fragment
            fragmentManager.beginTransaction().replace(R.id.fragment_holder, congratsFragment).commit();
        }
    }
}
