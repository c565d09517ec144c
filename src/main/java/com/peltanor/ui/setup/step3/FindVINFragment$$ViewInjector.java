/*
 * Binds the find-VIN layout's two footer labels into a FindVINFragment and makes the left and
 * right footer containers call emailSupport and switchToManualInput. reset clears only the two
 * label fields, because the containers are never stored.
 */
package com.peltanor.ui.setup.step3;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;

public class FindVINFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final FindVINFragment target, Object source) {
    target.leftText = (TextView) finder.findRequiredView(source, R.id.setup_footer_left_text_view, "field 'mSetupFooterLeftTextView'");
    target.rightText = (TextView) finder.findRequiredView(source, R.id.setup_footer_right_text_view, "field 'mSetupFooterRightTextView'");
    View view;
    // One local variable is reused for both containers. Each listener calls the final target, so
    // reassigning view does not affect the listener already set.
    view = finder.findRequiredView(source, R.id.footer_left_container, "method 'sendEmailToSupport'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(
        View p0
      ) {
        target.emailSupport();
      }
    });
    view = finder.findRequiredView(source, R.id.footer_right_container, "method 'activateManualEntry'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(
        View p0
      ) {
        target.switchToManualInput();
      }
    });
  }

  public static void reset(FindVINFragment target) {
    target.leftText = null;
    target.rightText = null;
  }
}
