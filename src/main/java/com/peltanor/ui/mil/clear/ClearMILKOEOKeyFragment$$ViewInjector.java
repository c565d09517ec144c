/*
 * Connects ClearMILKOEOKeyFragment's layout to the fragment: inject keeps the progress bar and
 * footer text on it and attaches clicks that call showBtnDirections, dismiss and resetMIL. The
 * three clickable views are not stored, so reset nulls only the two fields.
 */
package com.peltanor.ui.mil.clear;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

public class ClearMILKOEOKeyFragment$$ViewInjector {
  /**
   * findRequiredView makes inject fail if any of these views is missing, with the quoted text
   * naming the field or method.
   */
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.mil.clear.ClearMILKOEOKeyFragment target, Object source) {
    target.progress = (ProgressBar) finder.findRequiredView(source, android.R.id.progress, "field 'mProgress'");
    target.footerTextView = (TextView) finder.findRequiredView(source, 2131624224, "field 'mFooterTextView'");
    View view;
    view = finder.findRequiredView(source, 2131624452, "method 'showBtnDirections'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(
        View v)
      {
        target.showBtnDirections();
      }
    });
    view = finder.findRequiredView(source, 2131624198, "method 'dismiss'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(
        View v)
      {
        target.dismiss();
      }
    });
    view = finder.findRequiredView(source, 2131624200, "method 'resetMIL'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(
        View v)
      {
        target.resetMIL();
      }
    });
  }
  public static void reset(com.peltanor.ui.mil.clear.ClearMILKOEOKeyFragment target) {
    target.progress = null;
    target.footerTextView = null;
  }
}
