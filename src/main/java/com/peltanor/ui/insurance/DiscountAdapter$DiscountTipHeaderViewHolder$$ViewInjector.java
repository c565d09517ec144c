/*
 * Fills a DiscountTipHeaderViewHolder from a row view: it finds the two text views and the caret
 * image by id and stores them on the holder, and reset clears all three. Because findRequiredView
 * is used, a row layout missing any of these ids fails at inject time rather than later, when the
 * adapter binds text.
 */
package com.peltanor.ui.insurance;

import android.view.View;

import butterknife.ButterKnife;

import com.peltanor.R;

public class DiscountAdapter$DiscountTipHeaderViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.insurance.DiscountAdapter.DiscountTipHeaderViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.discount_tip_header_text1, "field 'mDiscountTipHeaderText1'");
    target.discountTipHeaderText1 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.discount_tip_header_caret, "field 'mDiscountTipHeaderCaret'");
    target.discountTipHeaderCaret = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.discount_tip_header_text2, "field 'mDiscountTipHeaderText2'");
    target.discountTipHeaderText2 = (android.widget.TextView) view;
  }

  public static void reset(com.peltanor.ui.insurance.DiscountAdapter.DiscountTipHeaderViewHolder target) {
    target.discountTipHeaderText1 = null;
    target.discountTipHeaderCaret = null;
    target.discountTipHeaderText2 = null;
  }
}
