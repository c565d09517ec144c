/*
 * Looks up each required view in the source by resource id, casts it and stores it in the matching
 * field of a ProblemDetailFragment, then wires the time and date containers to open their pickers.
 * reset nulls the same twelve fields. inject must run before the fragment reads any of these
 * fields, which ProblemDetailFragment.onCreateView does through ButterKnife.inject.
 */
package com.peltanor.ui.profile;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;

public class ProblemDetailFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ProblemDetailFragment target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the id is absent, so each of these
    // views must exist in the layout being bound.
    view = finder.findRequiredView(source, R.id.problem, "field 'problem'");
    target.problemText = (TextView) view;
    view = finder.findRequiredView(source, R.id.required_detail, "field 'requiredDetail'");
    target.requiredDetailText = (TextView) view;
    view = finder.findRequiredView(source, R.id.trip_label, "field 'tripLabel'");
    target.tripLabel = (TextView) view;
    view = finder.findRequiredView(source, R.id.trip_data, "field 'tripData'");
    target.tripData = (TextView) view;
    view = finder.findRequiredView(source, R.id.container_trip, "field 'containerTrip'");
    target.containerTrip = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.time_label, "field 'timeLabel'");
    target.timeLabel = (TextView) view;
    view = finder.findRequiredView(source, R.id.time_data, "field 'timeData'");
    target.timeData = (TextView) view;
    view = finder.findRequiredView(source, R.id.container_time, "field 'containerTime' and method 'selectTime'");
    target.containerTime = (LinearLayout) view;
    // A tap anywhere on the time container opens the time picker; the listener calls through the
    // final target captured by inject.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View clicked
        ) {
          target.showTimePicker();
        }
      }
    );
    view = finder.findRequiredView(source, R.id.date_label, "field 'dateLabel'");
    target.dateLabel = (TextView) view;
    view = finder.findRequiredView(source, R.id.date_data, "field 'dateData'");
    target.dateData = (TextView) view;
    view = finder.findRequiredView(source, R.id.container_date, "field 'containerDate' and method 'selectDate'");
    target.containerDate = (LinearLayout) view;
    // A tap on the date container opens the date picker the same way.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View clicked
        ) {
          target.showDatePicker();
        }
      }
    );
    view = finder.findRequiredView(source, R.id.additional_comments_text, "field 'additionalCommentsText'");
    // The additional_comments_text view goes into the field named additionalComments, which submit
    // reads as the report's comment text.
    target.additionalComments = (EditText) view;
  }

  /**
   * Clears every field that inject set, including both clickable containers; the listeners stay
   * attached to those views.
   */
  public static void reset(ProblemDetailFragment target) {
    target.problemText = null;
    target.requiredDetailText = null;
    target.tripLabel = null;
    target.tripData = null;
    target.containerTrip = null;
    target.timeLabel = null;
    target.timeData = null;
    target.containerTime = null;
    target.dateLabel = null;
    target.dateData = null;
    target.containerDate = null;
    target.additionalComments = null;
  }
}
