/*
 * Binds FullScreenTripActivity's view fields to views found in source by numeric id, and wires two
 * click handlers, all through ButterKnife's Finder. inject must run once the views exist, because
 * findRequiredView fails on any id it cannot find and puts the quoted text into its error message.
 * reset sets the same 21 fields back to null.
 */
package com.peltanor.ui.insights;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.android.gms.maps.MapView;

public class FullScreenTripActivity$$ViewInjector
{
  /**
   * Each cast throws ClassCastException if the view with that id has another type. The uncast
   * lookups keep a plain View. The activity parameter is final so the anonymous listeners below
   * can capture it.
   */
  public static void inject(ButterKnife.Finder finder, final FullScreenTripActivity activity, Object source)
  {
    activity.fullScreenTripView = ((LinearLayout)finder.findRequiredView(source, 2131624074, "field 'mFullScreenTripView'"));
    activity.tripRouteNotFound = finder.findRequiredView(source, 2131624075, "field 'mTripRouteNotFound'");
    activity.routeNotFoundUrl = ((TextView)finder.findRequiredView(source, 2131624079, "field 'mRouteNotFoundUrl'"));
    activity.mapView = ((MapView)finder.findRequiredView(source, 2131624067, "field 'mMapView'"));
    activity.tripRouteContainer = finder.findRequiredView(source, 2131624093, "field 'mTripRouteContainer'");
    activity.tripRoute = ((LinearLayout)finder.findRequiredView(source, 2131624094, "field 'mTripRoute'"));
    activity.driveWarnings = ((LinearLayout)finder.findRequiredView(source, 2131624080, "field 'mDriveWarnings'"));
    activity.tripStats = ((LinearLayout)finder.findRequiredView(source, 2131624087, "field 'mTripStats'"));
    activity.warnBrakesIcon = ((TextView)finder.findRequiredView(source, 2131624081, "field 'mWarnBrakesIcon'"));
    activity.warnBrakesText = ((TextView)finder.findRequiredView(source, 2131624082, "field 'mWarnBrakesText'"));
    activity.warnSpeedIcon = ((TextView)finder.findRequiredView(source, 2131624083, "field 'mWarnSpeedIcon'"));
    activity.warnSpeedText = ((TextView)finder.findRequiredView(source, 2131624084, "field 'mWarnSpeedText'"));
    activity.warnAccelIcon = ((TextView)finder.findRequiredView(source, 2131624085, "field 'mWarnAccelIcon'"));
    activity.warnAccelText = ((TextView)finder.findRequiredView(source, 2131624086, "field 'mWarnAccelText'"));
    activity.durationMinutes = ((TextView)finder.findRequiredView(source, 2131624088, "field 'mDurationMin'"));
    activity.distanceText = ((TextView)finder.findRequiredView(source, 2131624090, "field 'mDistance'"));
    activity.mpgText = ((TextView)finder.findRequiredView(source, 2131624091, "field 'mMpg'"));
    activity.fuelCostText = ((TextView)finder.findRequiredView(source, 2131624092, "field 'mFuelCost'"));
    activity.tripDateText = ((TextView)finder.findRequiredView(source, 2131624095, "field 'mTripDate'"));
    activity.tripTaggingContainer = finder.findRequiredView(source, 2131624096, "field 'mTripTaggingContainer'");
    // One lookup serves both the tripTagBusiness field and its click listener, which forwards to
    // toggleBusinessTag.
    View tagBusinessView = finder.findRequiredView(source, 2131624097, "field 'mTripTagBusiness' and method 'onTripTagBusiness'");
    activity.tripTagBusiness = ((TextView)tagBusinessView);
    tagBusinessView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        activity.toggleBusinessTag();
      }
    });
    // This view gets only a listener that calls showTaggingInfo and no field, so reset has nothing
    // to clear for it.
    finder.findRequiredView(source, 2131624098, "method 'onTripTaggingInfo'").setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        activity.showTaggingInfo();
      }
    });
  }

  /**
   * After reset, code reading these fields sees null, while the views themselves keep the click
   * listeners set in inject, which still refer to the activity.
   */
  public static void reset(FullScreenTripActivity activity)
  {
    activity.fullScreenTripView = null;
    activity.tripRouteNotFound = null;
    activity.routeNotFoundUrl = null;
    activity.mapView = null;
    activity.tripRouteContainer = null;
    activity.tripRoute = null;
    activity.driveWarnings = null;
    activity.tripStats = null;
    activity.warnBrakesIcon = null;
    activity.warnBrakesText = null;
    activity.warnSpeedIcon = null;
    activity.warnSpeedText = null;
    activity.warnAccelIcon = null;
    activity.warnAccelText = null;
    activity.durationMinutes = null;
    activity.distanceText = null;
    activity.mpgText = null;
    activity.fuelCostText = null;
    activity.tripDateText = null;
    activity.tripTaggingContainer = null;
    activity.tripTagBusiness = null;
  }
}
