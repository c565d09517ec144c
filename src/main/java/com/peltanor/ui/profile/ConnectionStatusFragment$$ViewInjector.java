/*
 * Binds seven views of the connection status screen into a ConnectionStatusFragment's fields by
 * id, through ButterKnife's Finder, and nulls the same fields in reset. No listeners are set here;
 * the fragment attaches its own in onCreateView and updateStatusViews.
 */
package com.peltanor.ui.profile;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.ui.views.HTMLTextView;
import com.facebook.android.R;

public class ConnectionStatusFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ConnectionStatusFragment target, Object source) {
    View view;
    // Each findRequiredView fails with its quoted description if the id is not in source, so all
    // seven views must exist in the inflated layout.
    view = finder.findRequiredView(source, 2131624235, "field 'mTopPadding'");
    target.topPadding = (Space) view;
    view = finder.findRequiredView(source, 2131624236, "field 'mConnectionStatus'");
    target.connectionStatus = (TextView) view;
    view = finder.findRequiredView(source, 2131624238, "field 'mDescription'");
    target.descriptionText = (HTMLTextView) view;
    view = finder.findRequiredView(source, 2131624237, "field 'mNewPhoneWarningText'");
    target.newPhoneWarningText = (HTMLTextView) view;
    view = finder.findRequiredView(source, R.id.button, "field 'mButton'");
    target.retryButton = (Button) view;
    view = finder.findRequiredView(source, 2131624064, "field 'mProgressBar'");
    target.progressBar = (ProgressBar) view;
    view = finder.findRequiredView(source, 2131624129, "field 'mSwitch'");
    target.bluetoothSwitch = (SwitchCompat) view;
  }

  public static void reset(ConnectionStatusFragment target) {
    target.topPadding = null;
    target.connectionStatus = null;
    target.descriptionText = null;
    target.newPhoneWarningText = null;
    target.retryButton = null;
    target.progressBar = null;
    target.bluetoothSwitch = null;
  }
}
