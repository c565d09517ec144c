/*
 * Binds the connection tone screen's Space and switch into a ConnectionToneFragment and passes
 * each checked change of the switch to onToneSwitchChanged. Two play buttons are routed to
 * onToneButtonClick, which picks the sound from the clicked view's id. reset nulls the two fields
 * but leaves the listeners on the views.
 */
package com.peltanor.ui.profile;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Space;

import butterknife.ButterKnife;

public class ConnectionToneFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ConnectionToneFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, 2131624513, "field 'viewContainer'");
    target.viewContainer = (Space) view;
    // findRequiredView fails with the quoted description if the id is missing, so the switch and
    // both buttons must be in the inflated layout.
    view = finder.findRequiredView(source, 2131624515, "field 'mConnectionToneSwitch' and method 'swtichAudio'");
    target.connectionToneSwitch = (SwitchCompat) view;
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(
          CompoundButton p0,
          boolean p1
        ) {
          // The new checked value p1 is not passed on. The handler reads it back from the switch,
          // which already holds the new state when the listener fires.
          target.onToneSwitchChanged((SwitchCompat) p0);
        }
      });
    view = finder.findRequiredView(source, 2131624516, "method 'playSound'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onToneButtonClick(p0);
        }
      });
    view = finder.findRequiredView(source, 2131624517, "method 'playSound'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onToneButtonClick(p0);
        }
      });
  }

  public static void reset(ConnectionToneFragment target) {
    target.viewContainer = null;
    target.connectionToneSwitch = null;
  }
}
