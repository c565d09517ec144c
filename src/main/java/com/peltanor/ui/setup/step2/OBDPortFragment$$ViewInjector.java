/*
 * Binds OBDPortFragment's views after inflation. inject stores the required footer view in
 * buttonFooterLeft and wires the install-problems view's click to sendEmailToSupport.
 */
package com.peltanor.ui.setup.step2;

import android.view.View;

import butterknife.ButterKnife;

import com.peltanor.R;

public class OBDPortFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final OBDPortFragment target, Object source) {
    target.buttonFooterLeft = finder.findRequiredView(source, R.id.setup_footer_left, "field 'mButtonFooterLeft'");
    View view;
    // findRequiredView fails with the given description when the id is absent from the inflated
    // layout.
    view = finder.findRequiredView(source, R.id.setup_install_problems, "method 'sendEmailToSupport'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.sendEmailToSupport();
        }
      });
  }

  /**
   * Only the field is nulled; the click listener stays on its view.
   */
  public static void reset(OBDPortFragment target) {
    target.buttonFooterLeft = null;
  }
}
