/*
 * Binds the get-started fragment's two footer labels from the inflated root. It attaches click
 * listeners that send the left button to logOutOrGoBack and the right button to
 * goToBluetoothFragment. Both views are looked up as required, so a layout lacking either fails
 * when binding.
 */
package com.peltanor.ui.setup.step0;

import android.view.View;

import butterknife.ButterKnife;

public class GetStartedFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.setup.step0.GetStartedFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, 2131624546, "field 'mSetupFooterLeftTextView'");
    target.setupFooterLeftTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, 2131624458, "field 'mSetupFooterRightTextView'");
    target.setupFooterRightTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, 2131624198, "method 'logOutOrGoBack'");
    ((android.view.View) view).setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.logOutOrGoBack();
        }
      });
    view = finder.findRequiredView(source, 2131624200, "method 'goToBluetoothFragment'");
    ((android.view.View) view).setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.goToBluetoothFragment();
        }
      });
  }
  /**
   * Nulls both footer label fields so the fragment keeps no views after onDestroyView.
   */
  public static void reset(com.peltanor.ui.setup.step0.GetStartedFragment target) {
    target.setupFooterLeftTextView = null;
    target.setupFooterRightTextView = null;
  }
}
