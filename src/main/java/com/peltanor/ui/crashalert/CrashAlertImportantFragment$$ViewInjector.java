/*
 * Wires clicks on the continue_with_setup view to onContinueClicked. No fields are stored, so
 * reset has nothing to clear.
 */
package com.peltanor.ui.crashalert;

import android.view.View;

import butterknife.ButterKnife;

import com.peltanor.R;

public class CrashAlertImportantFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final CrashAlertImportantFragment target, Object source) {
    View view;
    // A required lookup, so the layout must contain this id.
    view = finder.findRequiredView(source, R.id.continue_with_setup, "method 'continueWithSetup'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onContinueClicked();
        }
      });
  }

  public static void reset(CrashAlertImportantFragment target) {
  }
}
