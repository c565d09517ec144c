/*
 * Fills a TripNodeViewHolder's five view fields from its row view by id, and clears them again in
 * reset. Any id that cannot be found makes findRequiredView fail.
 */
package com.peltanor.ui.insights;

import android.support.v7.appcompat.R;
import android.widget.TextView;

import butterknife.ButterKnife;

public class FullScreenTripActivity$TripNodeViewHolder$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, FullScreenTripActivity.TripNodeViewHolder holder, Object source)
  {
    // The time view's id comes from the appcompat library's R class, unlike the numeric ids used
    // for the other four views.
    holder.timeText = ((TextView)finder.findRequiredView(source, R.id.time, "field 'time'"));
    holder.topConnector = finder.findRequiredView(source, 2131624388, "field 'top'");
    holder.bottomConnector = finder.findRequiredView(source, 2131624389, "field 'bottom'");
    holder.labelText = ((TextView)finder.findRequiredView(source, 2131624390, "field 'label'"));
    holder.addressText = ((TextView)finder.findRequiredView(source, 2131624391, "field 'address'"));
  }

  public static void reset(FullScreenTripActivity.TripNodeViewHolder holder)
  {
    holder.timeText = null;
    holder.topConnector = null;
    holder.bottomConnector = null;
    holder.labelText = null;
    holder.addressText = null;
  }
}
