/*
 * Binds the category row's TextView into CategoryViewHolder and nulls it again in reset; a missing
 * id fails in findRequiredView, and a non-TextView view throws ClassCastException.
 */
package com.peltanor.ui.profile;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;

public class ProfileAdapter$CategoryViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ProfileAdapter.CategoryViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.profile_category_text, "field 'profileCategory'");
    target.profileCategory = (TextView) view;
  }

  public static void reset(ProfileAdapter.CategoryViewHolder target) {
    target.profileCategory = null;
  }
}
