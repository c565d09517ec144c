/*
 * Binds the activity's list view to its discountList field when ButterKnife injects the activity,
 * and clears that field on reset. findRequiredView fails loudly if the layout lacks the list id.
 */
package com.peltanor.ui.insurance;

import android.view.View;

import butterknife.ButterKnife;

import com.peltanor.R;

public class DiscountActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.insurance.DiscountActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.discount_list, "field 'discountList'");
    target.discountList = (android.widget.ListView) view;
  }

  public static void reset(com.peltanor.ui.insurance.DiscountActivity target) {
    target.discountList = null;
  }
}
