/*
 * Fills NameAndEmailViewHolder's container, name and email fields from the profile top-bar layout,
 * and reset nulls the same three fields so the holder no longer references the views.
 */
package com.peltanor.ui.profile;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;

public class ProfileAdapter$NameAndEmailViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ProfileAdapter.NameAndEmailViewHolder target, Object source) {
    View view;
    // container stays a plain View, so any view type with this id is accepted; name and email must
    // be TextViews or the casts throw.
    view = finder.findRequiredView(source, R.id.profile_top_bar_container, "field 'container'");
    target.container = view;
    view = finder.findRequiredView(source, R.id.profile_top_bar_name, "field 'name'");
    target.name = (TextView) view;
    view = finder.findRequiredView(source, R.id.profile_top_bar_email, "field 'email'");
    target.email = (TextView) view;
  }

  public static void reset(ProfileAdapter.NameAndEmailViewHolder target) {
    target.container = null;
    target.name = null;
    target.email = null;
  }
}
