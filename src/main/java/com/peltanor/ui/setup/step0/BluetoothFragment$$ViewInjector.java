/*
 * Binds the Bluetooth setup fragment's switch, progress bar and two footer labels from the
 * inflated root. It also attaches click listeners that send one button to goBack and the other to
 * enableBluetooth. Every lookup is required, so a layout missing any of these views fails when
 * binding rather than later.
 */
package com.peltanor.ui.setup.step0;

import android.view.View;

import butterknife.ButterKnife;

public class BluetoothFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.setup.step0.BluetoothFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, 2131624550, "field 'mSwitch'");
    target.bluetoothSwitch = (android.support.v7.widget.SwitchCompat) view;
    view = finder.findRequiredView(source, 2131624547, "field 'mProgressBar'");
    target.progressBar = (android.widget.ProgressBar) view;
    view = finder.findRequiredView(source, 2131624546, "field 'mSetupFooterLeftTextView'");
    target.setupFooterLeftTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, 2131624458, "field 'mSetupFooterRightTextView'");
    target.setupFooterRightTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, 2131624198, "method 'goBackToGetStartedFragment'");
    ((android.view.View) view).setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.goBack();
        }
      });
    view = finder.findRequiredView(source, 2131624200, "method 'enableBluetooth'");
    ((android.view.View) view).setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.enableBluetooth();
        }
      });
  }
  /**
   * Nulls all four view fields so the fragment keeps no views after its view is destroyed;
   * onDestroyView reaches this through ButterKnife.reset.
   */
  public static void reset(com.peltanor.ui.setup.step0.BluetoothFragment target) {
    target.bluetoothSwitch = null;
    target.progressBar = null;
    target.setupFooterLeftTextView = null;
    target.setupFooterRightTextView = null;
  }
}
