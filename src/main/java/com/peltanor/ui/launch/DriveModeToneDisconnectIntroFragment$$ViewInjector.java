/*
 * Binds two required views in the given source to the disconnect-tone fragment: one click plays
 * its sound and the other dismisses it. The reset method has nothing to undo because no views are
 * held.
 */
package com.peltanor.ui.launch;

import android.view.View;

import butterknife.ButterKnife;

public class DriveModeToneDisconnectIntroFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final DriveModeToneDisconnectIntroFragment target, Object source) {
    View view;
    // findRequiredView throws if the view is absent, and the label names the bound method.
    view = finder.findRequiredView(source, 2131624239, "method 'playSound'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View clicked) {
        target.playSound();
      }
    });
    view = finder.findRequiredView(source, 2131624198, "method 'dismiss'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View clicked) {
        target.dismiss();
      }
    });
  }

  public static void reset(DriveModeToneDisconnectIntroFragment target) {
  }
}
