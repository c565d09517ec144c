/*
 * Binds InsightsFragment's list, car icon and pull-to-refresh layout out of an inflated view
 * through ButterKnife's finder, which fails when a required view is absent. reset nulls the same
 * three fields so the fragment holds no views after its view is destroyed.
 */
package com.peltanor.ui.insights;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.peltanor.R;

public class InsightsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.insights.InsightsFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, 16908298, "field 'mListView'");
    target.listView = (ListView) view;
    view = finder.findRequiredView(source, R.id.car_icon, "field 'mCarIcon'");
    // The casts assume the layout's view types; a different widget under that id throws
    // ClassCastException here.
    target.carIcon = (com.peltanor.ui.views.CarView) view;
    view = finder.findRequiredView(source, R.id.swipe_refresh_layout, "field 'mSwipeRefreshLayout'");
    target.swipeRefreshLayout = (com.peltanor.ui.insights.InsightsPullToRefresh) view;
  }
  public static void reset(com.peltanor.ui.insights.InsightsFragment target) {
    target.listView = null;
    target.carIcon = null;
    target.swipeRefreshLayout = null;
  }
}
