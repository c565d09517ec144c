/*
 * Binds the fuel warning fragment's switch, seek bar and top padding view from the inflated
 * layout, and fails if any of them is missing. Reset clears the same three fields, so the fragment
 * holds no views once its view is gone.
 */
package com.peltanor.ui.mil;

import android.support.v7.widget.SwitchCompat;
import android.widget.SeekBar;

import butterknife.ButterKnife;

public class FuelWarningSettingsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.mil.FuelWarningSettingsFragment target, Object source) {
    target.lowFuelWarningSwitch = (SwitchCompat) finder.findRequiredView(source, 2131624253, "field 'mLowFuelWarningSwitch'");
    target.seekBar = (SeekBar) finder.findRequiredView(source, 2131624255, "field 'mSeekBar'");
    target.topPadding = finder.findRequiredView(source, 2131624252, "field 'mTopPadding'");
  }

  public static void reset(com.peltanor.ui.mil.FuelWarningSettingsFragment target) {
    target.lowFuelWarningSwitch = null;
    target.seekBar = null;
    target.topPadding = null;
  }
}
