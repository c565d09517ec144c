/*
 * Connects the ignition screen's layout to ClearMILIgnitionFragment. inject finds each required
 * view in the source through the ButterKnife finder, stores it on the fragment's fields, and
 * routes the left and right footer buttons to dismiss and checkForConnectedDevice. reset sets the
 * same eight fields back to null, so the fragment keeps no views after its view is torn down.
 */
package com.peltanor.ui.mil.clear;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

public class ClearMILIgnitionFragment$$ViewInjector {
  /**
   * The quoted text names the field or method in the error that findRequiredView raises when a
   * view is absent, so a layout missing any of these views fails here at inject time.
   */
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.mil.clear.ClearMILIgnitionFragment target, Object source) {
    target.divider = finder.findRequiredView(source, 2131624448, "field 'mDivider'");
    target.footerTextView = (TextView) finder.findRequiredView(source, 2131624447, "field 'mFooterTextView'");
    target.milClearingProgressBar = (ProgressBar) finder.findRequiredView(source, 2131624446, "field 'mMilClearingProgressBar'");
    View view;
    // One lookup serves both the field and the click handler, and the listener calls into the
    // final target when clicked.
    view = finder.findRequiredView(source, 2131624198, "field 'mBtnFooterLeft' and method 'dismiss'");
    target.btnFooterLeft = view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(
        View v)
      {
        target.dismiss();
      }
    });
    view = finder.findRequiredView(source, 2131624200, "field 'mBtnFooterRight' and method 'checkForConnectedDevice'");
    target.btnFooterRight = view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(
        View v)
      {
        target.checkForConnectedDevice();
      }
    });
    target.startEngineImageView = (ImageView) finder.findRequiredView(source, 2131624445, "field 'mStartEngineImageView'");
    target.progressBar = (ProgressBar) finder.findRequiredView(source, android.R.id.progress, "field 'mProgressBar'");
    target.footerRightTextView = (TextView) finder.findRequiredView(source, 2131624224, "field 'mFooterRightTextView'");
  }
  public static void reset(com.peltanor.ui.mil.clear.ClearMILIgnitionFragment target) {
    target.divider = null;
    target.footerTextView = null;
    target.milClearingProgressBar = null;
    target.btnFooterLeft = null;
    target.btnFooterRight = null;
    target.startEngineImageView = null;
    target.progressBar = null;
    target.footerRightTextView = null;
  }
}
