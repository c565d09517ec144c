/*
 * Hosts a VehicleColorPickerFragment in a holder layout with a custom opening transition. It
 * passes the bundle from the car_color intent extra to the fragment as its arguments.
 */
package com.peltanor.ui.profile;

import android.os.Bundle;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.ui.activity.AutomaticActivity;

public class VehicleColorPickerActivity extends AutomaticActivity {

    private VehicleColorPickerFragment colorPickerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_activity_in, R.anim.anim_exit_color_picker_open);
        setContentView(R.layout.activity_fragment_holder);
        ButterKnife.inject(this);
        // Skipped after recreation, because the fragment manager restores the earlier picker and
        // adding another would stack a second one.
        if (savedInstanceState == null) {
            showColorPicker();
        }
    }

    private void showColorPicker() {
        colorPickerFragment = new VehicleColorPickerFragment();
        Bundle args = getIntent().getBundleExtra("car_color");
        colorPickerFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.colorPickerPlaceholder, colorPickerFragment).commit();
    }
}
