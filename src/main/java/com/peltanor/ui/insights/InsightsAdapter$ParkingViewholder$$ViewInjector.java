/*
 * Binds the map view and root view of the parked-car row into a ParkingViewholder, and nulls both
 * on reset. The root is found under the platform content id.
 */
package com.peltanor.ui.insights;

import android.view.View;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.google.android.gms.maps.MapView;

public class InsightsAdapter$ParkingViewholder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final InsightsAdapter.ParkingViewholder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.mapView, "field 'mapView'");
    target.mapView = (MapView) view;
    view = finder.findRequiredView(source, android.R.id.content, "field 'root'");
    target.rootView = view;
  }

  public static void reset(InsightsAdapter.ParkingViewholder target) {
    target.mapView = null;
    target.rootView = null;
  }
}
