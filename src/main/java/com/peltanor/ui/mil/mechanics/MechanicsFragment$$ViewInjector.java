/*
 * Binds the two views a MechanicsFragment needs from its inflated layout. inject looks up each
 * required view by id and casts it into the fragment's listView and mapView fields, and reset sets
 * both fields back to null.
 */
package com.peltanor.ui.mil.mechanics;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.google.android.gms.maps.MapView;

public class MechanicsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.mil.mechanics.MechanicsFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, 2131624435, "field 'mListView'");
    target.listView = (ListView) view;
    view = finder.findRequiredView(source, 2131624434, "field 'mMapView'");
    target.mapView = (MapView) view;
  }

  /**
   * After reset, the fragment's null checks on mapView skip any further MapView calls.
   */
  public static void reset(com.peltanor.ui.mil.mechanics.MechanicsFragment target) {
    target.listView = null;
    target.mapView = null;
  }
}
