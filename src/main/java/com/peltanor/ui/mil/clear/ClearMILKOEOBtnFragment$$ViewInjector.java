/*
 * Connects ClearMILKOEOBtnFragment's layout to the fragment: inject stores the left footer button,
 * progress bar and footer text on it, and routes clicks to dismiss, showBtnDirections and
 * resetMIL. The directions view and right button are looked up only to attach listeners, so reset
 * nulls just the three stored fields.
 */
package com.peltanor.ui.mil.clear;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

public class ClearMILKOEOBtnFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.mil.clear.ClearMILKOEOBtnFragment target, Object source) {
    View view;
    // findRequiredView makes inject fail if any of these views is missing, with the quoted text
    // naming the field or method.
    view = finder.findRequiredView(source, 2131624198, "field 'mButtonFooterLeft' and method 'dismiss'");
    target.buttonFooterLeft = view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(
        View v)
      {
        target.dismiss();
      }
    });
    target.progress = (ProgressBar) finder.findRequiredView(source, android.R.id.progress, "field 'mProgress'");
    target.footerTextView = (TextView) finder.findRequiredView(source, 2131624224, "field 'mFooterTextView'");
    view = finder.findRequiredView(source, 2131624451, "method 'showBtnDirections'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(
        View v)
      {
        target.showBtnDirections();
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
  public static void reset(com.peltanor.ui.mil.clear.ClearMILKOEOBtnFragment target) {
    target.buttonFooterLeft = null;
    target.progress = null;
    target.footerTextView = null;
  }
}
