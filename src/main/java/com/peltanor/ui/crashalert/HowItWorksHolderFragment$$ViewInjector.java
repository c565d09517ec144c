/*
 * Binds the holder fragment's view pager and its two bottom buttons from an inflated view, then
 * routes clicks on the left button to flipBack and on the right button to continueSetup. The reset
 * method clears the same three fields.
 */
package com.peltanor.ui.crashalert;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.peltanor.R;

public class HowItWorksHolderFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.crashalert.HowItWorksHolderFragment target, Object source) {
    // A missing id fails here, and the quoted text names the field in the resulting error.
    target.viewPager = (ViewPager) finder.findRequiredView(source, R.id.page_view_pager, "field 'mViewpager'");
    View view;
    // The local view is reused for each button because each needs both a LinearLayout field and a
    // click listener.
    view = finder.findRequiredView(source, R.id.bottom_left_button, "field 'mBtnFlipBack' and method 'flipback'");
    target.flipBackButton = (LinearLayout) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.flipBack();
        }
      });
    view = finder.findRequiredView(source, R.id.bottom_right_button, "field 'mBtnContinue' and method 'continueSetup'");
    target.continueButton = (LinearLayout) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.continueSetup();
        }
      });
  }

  public static void reset(com.peltanor.ui.crashalert.HowItWorksHolderFragment target) {
    target.viewPager = null;
    target.flipBackButton = null;
    target.continueButton = null;
  }
}
