/*
 * Binds the views of a drive-status row to the fields of a DriveStateViewholder, and clears them
 * again. inject looks up each required view by id in source through the ButterKnife finder and
 * casts it where the field has a narrower type. reset nulls the same five fields inject set, so
 * the holder no longer holds any views.
 */
package com.peltanor.ui.insights;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;

public class InsightsAdapter$DriveStateViewholder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final InsightsAdapter.DriveStateViewholder target, Object source) {
    View view;
    // contentView is found under the platform content id, not an app id, so the drive-cell layout
    // must put that id on its root view.
    view = finder.findRequiredView(source, android.R.id.content, "field 'content'");
    target.contentView = view;
    view = finder.findRequiredView(source, R.id.roadImg, "field 'roadImg'");
    target.roadImage = view;
    view = finder.findRequiredView(source, R.id.roadArrow, "field 'roadArrow'");
    target.roadArrow = (ImageView) view;
    view = finder.findRequiredView(source, R.id.spinner, "field 'spinner'");
    target.spinner = (ProgressBar) view;
    view = finder.findRequiredView(source, android.R.id.text1, "field 'text'");
    target.statusText = (TextView) view;
  }

  public static void reset(InsightsAdapter.DriveStateViewholder target) {
    target.contentView = null;
    target.roadImage = null;
    target.roadArrow = null;
    target.spinner = null;
    target.statusText = null;
  }
}
