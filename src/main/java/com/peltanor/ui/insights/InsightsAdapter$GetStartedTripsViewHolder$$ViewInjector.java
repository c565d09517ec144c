/*
 * Fills the seven view fields of a GetStartedTripsViewHolder from a get-started card view, and
 * reset clears them. Each lookup goes through findRequiredView, so the card layout must contain
 * every listed id. The quoted strings name the field that the finder reports when an id is absent.
 */
package com.peltanor.ui.insights;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;

public class InsightsAdapter$GetStartedTripsViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final InsightsAdapter.GetStartedTripsViewHolder target, Object source) {
    View view;
    // roadImg, triangle and tripContent are the same ids the trip card uses, so the adapter can
    // highlight or dim both row kinds in the same way.
    view = finder.findRequiredView(source, R.id.roadImg, "field 'roadImg'");
    target.roadImage = view;
    view = finder.findRequiredView(source, R.id.triangle, "field 'tripTriangle'");
    target.tripTriangle = view;
    view = finder.findRequiredView(source, R.id.tripContent, "field 'tripContent'");
    target.tripContent = view;
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = (TextView) view;
    // The adapter shows this button, and attaches a click listener, only on some of the cards.
    view = finder.findRequiredView(source, R.id.soundButton, "field 'soundButton'");
    target.soundButton = (Button) view;
    view = finder.findRequiredView(source, R.id.primaryText, "field 'text1'");
    target.primaryText = (TextView) view;
    view = finder.findRequiredView(source, R.id.secondaryText, "field 'text2'");
    target.secondaryText = (TextView) view;
  }

  public static void reset(InsightsAdapter.GetStartedTripsViewHolder target) {
    target.roadImage = null;
    target.tripTriangle = null;
    target.tripContent = null;
    target.title = null;
    target.soundButton = null;
    target.primaryText = null;
    target.secondaryText = null;
  }
}
