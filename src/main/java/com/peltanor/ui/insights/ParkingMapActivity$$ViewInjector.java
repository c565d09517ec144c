/*
 * Binds ParkingMapActivity's map-type switch, car-name text and map container through
 * ButterKnife's finder, failing on any missing view, and routes the drive button's clicks to
 * startNavigation. reset nulls the three fields after the activity is done with them.
 */
package com.peltanor.ui.insights;

import android.view.View;

import butterknife.ButterKnife;

import com.peltanor.R;

public class ParkingMapActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.insights.ParkingMapActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.current_switch, "field 'mMapSwitch'");
    target.mapSwitch = (android.support.v7.widget.SwitchCompat) view;
    view = finder.findRequiredView(source, R.id.car_name_maptype, "field 'mCarNameTextView'");
    target.carNameView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.parking_map, "field 'mParkingMap'");
    target.parkingMapContainer = (android.widget.LinearLayout) view;
    // The drive button is not stored; only its click listener references it, passing the clicked
    // view to target.startNavigation.
    view = finder.findRequiredView(source, R.id.drive_map_button, "method 'startNavigation'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View clicked
        ) {
          target.startNavigation(clicked);
        }
      });
  }
  /**
   * The button's click listener is left in place; only the stored fields are cleared.
   */
  public static void reset(com.peltanor.ui.insights.ParkingMapActivity target) {
    target.mapSwitch = null;
    target.carNameView = null;
    target.parkingMapContainer = null;
  }
}
