/*
 * Binds the engine-off fragment's views. The footer right button is both stored and wired to
 * checkIgnition, the progress bar and footer text are stored, and a further view only calls
 * dismiss on click. The target parameter is final so that the click listeners can call it.
 */
package com.peltanor.ui.mil.clear;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

public class ClearMILEngineOffFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.mil.clear.ClearMILEngineOffFragment target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, 2131624200, "field 'mFooterRightBtn' and method 'checkIgnition'");
    target.footerRightButton = (View) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.checkIgnition();
        }
      });
    target.progressBar = (ProgressBar) finder.findRequiredView(source, 2131624442, "field 'mProgress'");
    target.footerRightTextView = (TextView) finder.findRequiredView(source, 2131624224, "field 'mFooterRightTextView'");
    view = (View) finder.findRequiredView(source, 2131624198, "method 'dismiss'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.dismiss();
        }
      });
  }

  /**
   * Only the three stored fields are cleared; the click listeners stay on their views.
   */
  public static void reset(com.peltanor.ui.mil.clear.ClearMILEngineOffFragment target) {
    target.footerRightButton = null;
    target.progressBar = null;
    target.footerRightTextView = null;
  }
}
