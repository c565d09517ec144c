/*
 * Binds the six views of one road node into a NodeViewHolder: the road segments above and below,
 * the node label, and the time, date and location texts. reset clears them. The adapter also
 * builds this holder over each half of a double-node layout, so each half must carry all of these
 * ids.
 */
package com.peltanor.ui.insights;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;

public class InsightsAdapter$NodeViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final InsightsAdapter.NodeViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.topRoadImg, "field 'topRoadImg'");
    target.topRoadImage = view;
    view = finder.findRequiredView(source, R.id.roadNodeText, "field 'roadNodeText'");
    target.roadNodeText = (TextView) view;
    view = finder.findRequiredView(source, R.id.btmRoadImg, "field 'btmRoadImg'");
    target.bottomRoadImage = view;
    // The time text is looked up with the appcompat library's time id rather than an app id, so
    // the node layout must use that id.
    view = finder.findRequiredView(source, android.support.v7.appcompat.R.id.time, "field 'time'");
    target.timeText = (TextView) view;
    view = finder.findRequiredView(source, R.id.date, "field 'date'");
    target.dateText = (TextView) view;
    view = finder.findRequiredView(source, R.id.location, "field 'location'");
    target.locationText = (TextView) view;
  }

  public static void reset(InsightsAdapter.NodeViewHolder target) {
    target.topRoadImage = null;
    target.roadNodeText = null;
    target.bottomRoadImage = null;
    target.timeText = null;
    target.dateText = null;
    target.locationText = null;
  }
}
