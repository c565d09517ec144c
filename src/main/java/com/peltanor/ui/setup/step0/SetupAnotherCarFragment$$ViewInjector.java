/*
 * Binds the set-up-another-car fragment's two footer labels from the inflated root. It attaches
 * click listeners that send the left button to goBack and the right button to moveToGetStarted.
 * Each lookup is required, so both layout variants must contain these views.
 */
package com.peltanor.ui.setup.step0;

import android.view.View;

import butterknife.ButterKnife;

public class SetupAnotherCarFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.setup.step0.SetupAnotherCarFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, 2131624546, "field 'mSetupFooterLeftTextView'");
    target.setupFooterLeftTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, 2131624458, "field 'mSetupFooterRightTextView'");
    target.setupFooterRightTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, 2131624198, "method 'goBack'");
    ((android.view.View) view).setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.goBack();
        }
      });
    view = finder.findRequiredView(source, 2131624200, "method 'moveToGetStarted'");
    ((android.view.View) view).setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.moveToGetStarted();
        }
      });
  }
  /**
   * Nulls both footer label fields so no views are held after onDestroyView.
   */
  public static void reset(com.peltanor.ui.setup.step0.SetupAnotherCarFragment target) {
    target.setupFooterLeftTextView = null;
    target.setupFooterRightTextView = null;
  }
}
