/*
 * Wires two required views in the given source to this fragment: one click runs playSound and the
 * other runs dismiss. The reset method clears nothing because no view references are stored.
 */
package com.peltanor.ui.launch;

import android.view.View;

import butterknife.ButterKnife;

public class DriveModeToneConnectIntroFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final DriveModeToneConnectIntroFragment target, Object source) {
    View view;
    // findRequiredView throws when the view is missing, and the quoted text names the bound method
    // in that error.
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

  public static void reset(DriveModeToneConnectIntroFragment target) {
  }
}
