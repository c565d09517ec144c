/*
 * Binds a row's item_text view into ProblemsViewHolder.itemText, and reset clears it again; the
 * holder's constructor triggers the binding through ButterKnife.inject.
 */
package com.peltanor.ui.profile;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;

public class ProblemsAdapter$ProblemsViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ProblemsAdapter.ProblemsViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.item_text, "field 'itemText'");
    target.itemText = (TextView) view;
  }

  public static void reset(ProblemsAdapter.ProblemsViewHolder target) {
    target.itemText = null;
  }
}
