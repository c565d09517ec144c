/*
 * Fills a DiscountTipViewHolder from an inflated tip row. It looks up the container, the two icons
 * and the four text views by id and casts each to the type of the holder's field; reset clears all
 * seven fields.
 */
package com.peltanor.ui.insurance;

import android.view.View;

import butterknife.ButterKnife;

import com.peltanor.R;

public class DiscountAdapter$DiscountTipViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.insurance.DiscountAdapter.DiscountTipViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.discount_top, "field 'discountTop'");
    target.discountTop = (android.widget.LinearLayout) view;
    view = finder.findRequiredView(source, R.id.tip_icon, "field 'tipIcon'");
    target.tipIcon = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.tip_text1, "field 'text1'");
    target.text1 = (android.widget.TextView) view;
    // text2 is looked up by the appcompat library's text2 id, not by an id from this app's R
    // class, so the tip row layout must use that id for its second text.
    view = finder.findRequiredView(source, android.support.v7.appcompat.R.id.text2, "field 'text2'");
    target.text2 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.tip_text3, "field 'text3'");
    target.text3 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.tip_icon_bulb, "field 'tipIconBulb'");
    target.tipIconBulb = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.tip_text4, "field 'text4'");
    target.text4 = (android.widget.TextView) view;
  }

  public static void reset(com.peltanor.ui.insurance.DiscountAdapter.DiscountTipViewHolder target) {
    target.discountTop = null;
    target.tipIcon = null;
    target.text1 = null;
    target.text2 = null;
    target.text3 = null;
    target.tipIconBulb = null;
    target.text4 = null;
  }
}
