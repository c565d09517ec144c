/*
 * Wires the info fragment's two buttons. Each view is looked up as required in the inflated root
 * and gets a click listener that calls back into the fragment: one calls finishActivity, the other
 * enableDoNotDisturb.
 */
package com.peltanor.ui.setup.dnd;

import android.view.View;

import butterknife.ButterKnife;

public class DoNotDisturbInfoFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.setup.dnd.DoNotDisturbInfoFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, 2131624198, "method 'done'");
    ((android.view.View) view).setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.finishActivity();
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
  public static void reset(com.peltanor.ui.setup.dnd.DoNotDisturbInfoFragment target) {
  }
}
