/*
 * Binds the audio settings screen's views into an AudioSettingsFragment and connects its rows to
 * that fragment. ButterKnife's Finder looks each view up by id inside source. inject fills five
 * fields, then gives four views a click listener that passes the clicked view to onSettingClick,
 * which chooses the action from the view's id. reset only nulls the five fields; the click
 * listeners stay on the views.
 */
package com.peltanor.ui.profile;

import android.view.View;
import android.widget.Space;
import android.widget.TextView;

import butterknife.ButterKnife;

public class AudioSettingsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final AudioSettingsFragment target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the id is not found in source. So
    // inject must run after the layout holding these ids has been inflated.
    view = finder.findRequiredView(source, 2131624504, "field 'viewContainer'");
    target.viewContainer = (Space) view;
    view = finder.findRequiredView(source, 2131624506, "field 'mBrakeTextView'");
    target.brakeText = (TextView) view;
    view = finder.findRequiredView(source, 2131624508, "field 'mSpeedTextView'");
    target.speedText = (TextView) view;
    view = finder.findRequiredView(source, 2131624510, "field 'mAccelTextView'");
    target.accelText = (TextView) view;
    view = finder.findRequiredView(source, 2131624512, "field 'mConnectionToneTextView'");
    target.connectionToneText = (TextView) view;
    view = finder.findRequiredView(source, 2131624505, "method 'enterSettings'");
    // The four listeners are identical. onSettingClick tells the rows apart through p0.getId(),
    // not through which listener fired.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onSettingClick(p0);
        }
      });
    view = finder.findRequiredView(source, 2131624507, "method 'enterSettings'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onSettingClick(p0);
        }
      });
    view = finder.findRequiredView(source, 2131624509, "method 'enterSettings'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onSettingClick(p0);
        }
      });
    view = finder.findRequiredView(source, 2131624511, "method 'enterSettings'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onSettingClick(p0);
        }
      });
  }

  public static void reset(AudioSettingsFragment target) {
    target.viewContainer = null;
    target.brakeText = null;
    target.speedText = null;
    target.accelText = null;
    target.connectionToneText = null;
  }
}
