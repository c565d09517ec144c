/*
 * Binds the page fragment's image and text views from its inflated layout; reset sets both fields
 * back to null.
 */
package com.peltanor.ui.crashalert;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;

public class HowItWorksHolderFragment$HowItWorksFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, com.peltanor.ui.crashalert.HowItWorksHolderFragment.HowItWorksFragment target, Object source) {
    // Both lookups are required, so a layout without either id fails during binding rather than at
    // first use.
    target.howItWorksImage = (ImageView) finder.findRequiredView(source, R.id.how_it_works_image_view, "field 'mHowItWorksImage'");
    target.howItWorksText = (TextView) finder.findRequiredView(source, R.id.how_it_works_view, "field 'mHowItWorksText'");
  }

  public static void reset(com.peltanor.ui.crashalert.HowItWorksHolderFragment.HowItWorksFragment target) {
    target.howItWorksImage = null;
    target.howItWorksText = null;
  }
}
