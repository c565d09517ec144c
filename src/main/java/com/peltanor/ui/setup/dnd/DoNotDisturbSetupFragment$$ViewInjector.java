/*
 * Wires the setup-flow do-not-disturb fragment's two buttons. Each view is looked up as required
 * in the inflated root and gets a click listener: one continues to crash alert setup, the other
 * enables do-not-disturb.
 */
package com.peltanor.ui.setup.dnd;

import android.view.View;

import butterknife.ButterKnife;

public class DoNotDisturbSetupFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.setup.dnd.DoNotDisturbSetupFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, 2131624198, "method 'continueWithCrashAlert'");
    ((android.view.View) view).setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.continueWithCrashAlert();
        }
      });
    view = finder.findRequiredView(source, 2131624200, "method 'enableDoNotDisturb'");
    ((android.view.View) view).setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.enableDoNotDisturb();
        }
      });
  }
  /**
   * Nothing to clear, since no view fields are stored on the fragment.
   */
  public static void reset(com.peltanor.ui.setup.dnd.DoNotDisturbSetupFragment target) {
  }
}
