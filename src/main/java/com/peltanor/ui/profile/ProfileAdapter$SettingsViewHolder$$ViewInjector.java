/*
 * Looks up the six views of the generic profile row and stores them in SettingsViewHolder, and
 * reset nulls every field that inject set. ProfileAdapter needs all six to be present, because it
 * sets the visibility of each one on every bind.
 */
package com.peltanor.ui.profile;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;

public class ProfileAdapter$SettingsViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ProfileAdapter.SettingsViewHolder target, Object source) {
    View view;
    // findRequiredView reports the quoted field name when the id is missing from the row layout,
    // so a layout that lacks any of these ids fails here rather than later in getView.
    view = finder.findRequiredView(source, R.id.profile_generic_row_container, "field 'rowContainer'");
    target.rowContainer = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.profile_generic_row_text, "field 'itemText'");
    target.itemText = (TextView) view;
    view = finder.findRequiredView(source, R.id.profile_generic_row_text_2, "field 'itemText2'");
    target.itemText2 = (TextView) view;
    view = finder.findRequiredView(source, R.id.profile_generic_row_toggle, "field 'itemToggle'");
    target.itemToggle = (SwitchCompat) view;
    view = finder.findRequiredView(source, R.id.profile_generic_row_bottom_margin, "field 'bottomMargin'");
    target.bottomMargin = (Space) view;
    view = finder.findRequiredView(source, R.id.profile_generic_row_bottom_margin_2, "field 'bottomMargin2'");
    target.bottomMargin2 = (Space) view;
  }

  public static void reset(ProfileAdapter.SettingsViewHolder target) {
    target.rowContainer = null;
    target.itemText = null;
    target.itemText2 = null;
    target.itemToggle = null;
    target.bottomMargin = null;
    target.bottomMargin2 = null;
  }
}
