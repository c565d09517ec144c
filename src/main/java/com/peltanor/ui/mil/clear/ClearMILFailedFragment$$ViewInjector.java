/*
 * Wires two views of the failure screen to the fragment's dismiss and tryAgain methods without
 * storing either view, so reset has nothing to clear.
 */
package com.peltanor.ui.mil.clear;

import android.view.View;

import butterknife.ButterKnife;

public class ClearMILFailedFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.mil.clear.ClearMILFailedFragment target, Object source) {
    View view;
    // Each view is required, so a layout without it fails here.
    view = (View) finder.findRequiredView(source, 2131624198, "method 'dismiss'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.dismiss();
        }
      });
    view = (View) finder.findRequiredView(source, 2131624200, "method 'tryAgain'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.tryAgain();
        }
      });
  }

  public static void reset(com.peltanor.ui.mil.clear.ClearMILFailedFragment target) {
  }
}
