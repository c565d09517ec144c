/*
 * Binds CrashAlertMapFragment's cancel button, progress layout, progress bar, title and HTML
 * message views, and routes cancel-button clicks to onCancelPressed. reset nulls every field that
 * inject set, so the fragment holds no references to a discarded view hierarchy.
 */
package com.peltanor.ui.crashalert;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.ui.views.HTMLTextView;

public class CrashAlertMapFragment$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final CrashAlertMapFragment target, Object source) {
    View view;
    // The description names both a field and a method because this one view is stored on the
    // target and also gets the click handler.
    view = finder.findRequiredView(source, 2131624203, "field 'mBtnCancelCrashAlert' and method 'cancelCrashAlert'");
    target.cancelButton = (Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View v
        )
        {
          target.onCancelPressed();
        }
      }
    );
    target.progressLayout = finder.findRequiredView(source, 2131624204, "field 'mProgressLayout'");
    target.progressBar = (ProgressBar) finder.findRequiredView(source, 2131624064, "field 'mProgressBar'");
    target.titleView = (TextView) finder.findRequiredView(source, 2131624206, "field 'mTextView1'");
    target.messageView = (HTMLTextView) finder.findRequiredView(source, 2131624207, "field 'mTextView2'");
  }
  public static void reset(CrashAlertMapFragment target) {
    target.cancelButton = null;
    target.progressLayout = null;
    target.progressBar = null;
    target.titleView = null;
    target.messageView = null;
  }
}
