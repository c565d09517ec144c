/*
 * Binds the hard-acceleration screen's spacer and switch to the fragment's fields and wires the
 * switch and the sample-sound button to the fragment's handlers; reset clears the two fields
 * again.
 */
package com.peltanor.ui.profile;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Space;

import butterknife.ButterKnife;

import com.peltanor.R;

public class HardAccelFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.profile.HardAccelFragment target, Object source) {
    target.viewContainer = (Space) finder.findRequiredView(source, R.id.view_container, "field 'viewContainer'");
    View view;
    view = (View) finder.findRequiredView(source, R.id.accel_switch, "field 'mHardAccelSwitch' and method 'swtichAudio'");
    target.hardAccelSwitch = (SwitchCompat) view;
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(android.widget.CompoundButton button, boolean checked) {
          // The checked flag is not passed on; saveAccelSetting reads the state from the switch
          // itself.
          target.saveAccelSetting((SwitchCompat) button);
        }
      });
    // This button is looked up only to attach its listener and is kept in no field, so reset has
    // nothing to clear for it.
    view = (View) finder.findRequiredView(source, R.id.play_sample_sound, "method 'playSound'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(android.view.View v) {
          target.onPlaySoundClicked(v);
        }
      });
  }

  public static void reset(com.peltanor.ui.profile.HardAccelFragment target) {
    target.viewContainer = null;
    target.hardAccelSwitch = null;
  }
}
