/*
 * Wires the congratulations fragment: it stores the subtitle, footer, body text, percent text and
 * logo views in the fragment's fields, and makes a click on the footer call showSaveScreen. reset
 * clears the five view fields, while the click listener stays on the footer view itself.
 */
package com.peltanor.ui.insurance;

import android.view.View;

import butterknife.ButterKnife;

import com.peltanor.R;

public class InsuranceCongratsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.insurance.InsuranceCongratsFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.sub_title_discount_complete, "field 'mSubtitle'");
    target.subtitle = (android.widget.TextView) view;
    view = finder.findRequiredView(source, 2131624486, "field 'mFooter' and method 'next'");
    target.footer = (android.widget.TextView) view;
    // The listener captures target, so a footer click advances the fragment it was injected into,
    // moving it on to the save step.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View view) {
          target.showSaveScreen();
        }
      });
    view = finder.findRequiredView(source, R.id.discount_complete_bottom, "field 'mBottom'");
    target.bottom = (com.peltanor.ui.views.HTMLTextView) view;
    view = finder.findRequiredView(source, R.id.discount_complete_percent, "field 'mDiscountPercent'");
    target.discountPercent = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.discount_complete_logo, "field 'mLogo'");
    target.logo = (android.widget.ImageView) view;
  }

  public static void reset(com.peltanor.ui.insurance.InsuranceCongratsFragment target) {
    target.subtitle = null;
    target.footer = null;
    target.bottom = null;
    target.discountPercent = null;
    target.logo = null;
  }
}
