/*
 * Binds the six row views of MechanicsAdapter.ViewHolder by id and casts each one to its widget
 * type. Note that item_number feeds itemKey and btn_directions feeds address. reset sets all six
 * fields to null. ButterKnife.inject in the ViewHolder constructor leads here once for each newly
 * inflated row.
 */
package com.peltanor.ui.mil.mechanics;

import butterknife.ButterKnife;

import com.peltanor.R;

public class MechanicsAdapter$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.mil.mechanics.MechanicsAdapter.ViewHolder target, Object source) {
    target.itemKey = (android.widget.TextView) finder.findRequiredView(source, R.id.item_number, "field 'itemKey'");
    target.title = (android.widget.TextView) finder.findRequiredView(source, R.id.title, "field 'title'");
    target.yelpStars = (android.widget.ImageView) finder.findRequiredView(source, R.id.yelp_stars, "field 'yelpStars'");
    target.reviews = (android.widget.TextView) finder.findRequiredView(source, R.id.reviews, "field 'reviews'");
    target.address = (android.widget.Button) finder.findRequiredView(source, R.id.btn_directions, "field 'address'");
    target.phone = (android.widget.Button) finder.findRequiredView(source, R.id.btn_phone, "field 'phone'");
  }

  public static void reset(com.peltanor.ui.mil.mechanics.MechanicsAdapter.ViewHolder target) {
    target.itemKey = null;
    target.title = null;
    target.yelpStars = null;
    target.reviews = null;
    target.address = null;
    target.phone = null;
  }
}
