/*
 * Binds the fuel-grade picker's views, found by resource id under the given source, onto the
 * fragment's package-private fields and attaches listeners that forward events to the fragment.
 * inject must run before the fragment touches any of these fields, and reset nulls them all again
 * so the fragment drops its references when its view is torn down. The three tile layouts share
 * one click handler, which tells them apart by view id, while the diesel checkbox reports through
 * a separate checked-change handler.
 */
package com.peltanor.ui.profile;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;

public class FuelGradePickerFragment$$ViewInjector {
  /**
   * Every lookup is a required one, so a layout missing any of these ids fails here rather than
   * leaving a null field to fail later; the quoted text only describes the binding in that
   * failure.
   */
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.profile.FuelGradePickerFragment target, Object source) {
    target.topmostView = (View) finder.findRequiredView(source, R.id.top_most_view, "field 'topmostView'");
    View view;
    view = (View) finder.findRequiredView(source, R.id.fuel_grade_87_select, "field 'mFuelGrade87Layout' and method 'onFuelGradePickerClicked'");
    target.fuelGrade87Layout = view;
    // Each tile passes the clicked view itself, so onFuelGradePickerClicked must switch on
    // v.getId() to learn which grade was chosen.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(android.view.View v) {
          target.onFuelGradePickerClicked(v);
        }
      });
    view = (View) finder.findRequiredView(source, R.id.fuel_grade_89_select, "field 'mFuelGrade89Layout' and method 'onFuelGradePickerClicked'");
    target.fuelGrade89Layout = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(android.view.View v) {
          target.onFuelGradePickerClicked(v);
        }
      });
    view = (View) finder.findRequiredView(source, R.id.fuel_grade_91_select, "field 'mFuelGrade91Layout' and method 'onFuelGradePickerClicked'");
    target.fuelGrade91Layout = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(android.view.View v) {
          target.onFuelGradePickerClicked(v);
        }
      });
    target.fuelGrade87Number = (TextView) finder.findRequiredView(source, R.id.fuel_grade_87_number, "field 'mFuelGrade87Number'");
    target.fuelGrade89Number = (TextView) finder.findRequiredView(source, R.id.fuel_grade_89_number, "field 'mFuelGrade89Number'");
    target.fuelGrade91Number = (TextView) finder.findRequiredView(source, R.id.fuel_grade_91_number, "field 'mFuelGrade91Number'");
    target.fuelGrade87Label = (TextView) finder.findRequiredView(source, R.id.fuel_grade_87_label, "field 'mFuelGrade87Label'");
    target.fuelGrade89Label = (TextView) finder.findRequiredView(source, R.id.fuel_grade_89_label, "field 'mFuelGrade89Label'");
    target.fuelGrade91Label = (TextView) finder.findRequiredView(source, R.id.fuel_grade_91_label, "field 'mFuelGrade91Label'");
    view = (View) finder.findRequiredView(source, R.id.fuel_grade_diesel_checkbox, "field 'mFuelGradeDiesel' and method 'onFuelDieselCheckedChanged'");
    target.fuelGradeDieselCheckBox = (CheckBox) view;
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        // This fires on every change of checked state, including changes made in code through
        // setChecked, not only on user taps.
        @Override public void onCheckedChanged(android.widget.CompoundButton button, boolean checked) {
          target.onFuelDieselCheckedChanged(button, checked);
        }
      });
  }

  /**
   * Clears every field that inject assigned; after this any access to them from the fragment
   * throws NullPointerException until inject runs again.
   */
  public static void reset(com.peltanor.ui.profile.FuelGradePickerFragment target) {
    target.topmostView = null;
    target.fuelGrade87Layout = null;
    target.fuelGrade89Layout = null;
    target.fuelGrade91Layout = null;
    target.fuelGrade87Number = null;
    target.fuelGrade89Number = null;
    target.fuelGrade91Number = null;
    target.fuelGrade87Label = null;
    target.fuelGrade89Label = null;
    target.fuelGrade91Label = null;
    target.fuelGradeDieselCheckBox = null;
  }
}
