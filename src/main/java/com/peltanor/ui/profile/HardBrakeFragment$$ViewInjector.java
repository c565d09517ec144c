/*
 * Binds the hard-brake screen's spacer and switch to the fragment's fields and wires the switch
 * and the sample-sound button to the fragment's handlers; reset clears the two fields.
 */
package com.peltanor.ui.profile;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Space;

import butterknife.ButterKnife;

import com.peltanor.R;

public class HardBrakeFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.profile.HardBrakeFragment target, Object source) {
    target.viewContainer = (Space) finder.findRequiredView(source, R.id.brake_view_container, "field 'viewContainer'");
    View view;
    view = (View) finder.findRequiredView(source, R.id.brake_switch, "field 'mBrakeSwitch' and method 'switchAudio'");
    target.brakeSwitch = (SwitchCompat) view;
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(android.widget.CompoundButton button, boolean checked) {
          // The checked argument is not used; saveBrakeSetting gets only the switch and reads the
          // checked state from it.
          target.saveBrakeSetting((SwitchCompat) button);
        }
      });
    // Looked up within source only to attach a click listener; no field holds it, so reset does
    // not touch it.
    view = (View) finder.findRequiredView(source, R.id.play_sample_sound, "method 'playSound'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(android.view.View v) {
          target.onPlaySoundClicked(v);
        }
      });
  }

  public static void reset(com.peltanor.ui.profile.HardBrakeFragment target) {
    target.viewContainer = null;
    target.brakeSwitch = null;
  }
}
