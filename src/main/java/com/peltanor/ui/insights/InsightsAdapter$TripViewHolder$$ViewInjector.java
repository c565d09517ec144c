/*
 * Binds the twenty view fields of a trip card into a TripViewHolder in a single pass, and reset
 * clears them again. Each view is cast to its field's type, so a layout that puts a different
 * widget class under one of these ids fails at that cast. The adapter later shows and hides the
 * warning slots, spacers and brief-stop section through these references, so every id must exist
 * even when its view starts hidden.
 */
package com.peltanor.ui.insights;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;

public class InsightsAdapter$TripViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final InsightsAdapter.TripViewHolder target, Object source) {
    View view;
    // The root is found under the platform content id and must be a LinearLayout.
    view = finder.findRequiredView(source, android.R.id.content, "field 'root'");
    target.rootLayout = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.roadImg, "field 'roadImg'");
    target.roadImage = view;
    view = finder.findRequiredView(source, R.id.triangle, "field 'tripTriangle'");
    target.tripTriangle = view;
    view = finder.findRequiredView(source, R.id.tripContent, "field 'tripContent'");
    target.tripContent = view;
    view = finder.findRequiredView(source, R.id.distance, "field 'distance'");
    target.distanceText = (TextView) view;
    view = finder.findRequiredView(source, R.id.cost, "field 'cost'");
    target.costText = (TextView) view;
    view = finder.findRequiredView(source, R.id.briefStopDivider, "field 'briefStopDivider'");
    target.briefStopDivider = view;
    // briefStops is the container that the adapter empties and refills with stop labels on each
    // bind of a merged trip.
    view = finder.findRequiredView(source, R.id.briefStops, "field 'briefStops'");
    target.briefStopsLayout = (LinearLayout) view;
    // Each warning is a pair of views: an icon TextView whose background drawable level the
    // adapter switches between 0 and 1, and a label TextView beside it.
    view = finder.findRequiredView(source, R.id.warnBrakesIcon, "field 'warnBrakesIcon'");
    target.brakesIcon = (TextView) view;
    view = finder.findRequiredView(source, R.id.warnBrakesText, "field 'warnBrakesText'");
    target.brakesText = (TextView) view;
    view = finder.findRequiredView(source, R.id.warnSpeedIcon, "field 'warnSpeedIcon'");
    target.speedIcon = (TextView) view;
    view = finder.findRequiredView(source, R.id.warnSpeedText, "field 'warnSpeedText'");
    target.speedText = (TextView) view;
    view = finder.findRequiredView(source, R.id.warnAccelIcon, "field 'warnAccelIcon'");
    target.accelIcon = (TextView) view;
    view = finder.findRequiredView(source, R.id.warnAccelText, "field 'warnAccelText'");
    target.accelText = (TextView) view;
    view = finder.findRequiredView(source, R.id.warnLateNightIcon, "field 'warnLateNightIcon'");
    target.lateNightIcon = (TextView) view;
    view = finder.findRequiredView(source, R.id.warnLateNightText, "field 'warnLateNightText'");
    target.lateNightText = (TextView) view;
    // warningTwo and warningFour, each with its spacer, are toggled as opposite pairs depending on
    // whether the current vehicle has an active insurance program.
    view = finder.findRequiredView(source, R.id.warningTwo, "field 'warningTwo'");
    target.warningTwo = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.warningFour, "field 'warningFour'");
    target.warningFour = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.space2_3, "field 'space2_3'");
    target.spaceTwoThree = (Space) view;
    view = finder.findRequiredView(source, R.id.space3_4, "field 'space3_4'");
    target.spaceThreeFour = (Space) view;
  }

  /**
   * After reset the holder keeps no views, so it must be injected again before getView can bind
   * it.
   */
  public static void reset(InsightsAdapter.TripViewHolder target) {
    target.rootLayout = null;
    target.roadImage = null;
    target.tripTriangle = null;
    target.tripContent = null;
    target.distanceText = null;
    target.costText = null;
    target.briefStopDivider = null;
    target.briefStopsLayout = null;
    target.brakesIcon = null;
    target.brakesText = null;
    target.speedIcon = null;
    target.speedText = null;
    target.accelIcon = null;
    target.accelText = null;
    target.lateNightIcon = null;
    target.lateNightText = null;
    target.warningTwo = null;
    target.warningFour = null;
    target.spaceTwoThree = null;
    target.spaceThreeFour = null;
  }
}
