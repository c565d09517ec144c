/*
 * Binds the score step's right footer text to textFooterRight and attaches two click listeners:
 * the next button ends the activity, and the left footer text returns to the save step. reset
 * clears only textFooterRight, the sole view field.
 */
package com.peltanor.ui.insurance;

import android.view.View;

import butterknife.ButterKnife;

import com.peltanor.R;

public class ProgramCompleteScoreFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.insurance.ProgramCompleteScoreFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, 2131624458, "field 'mTextFooterRight'");
    target.textFooterRight = (android.widget.TextView) view;
    // The save step's injector uses the same next id; each injector only looks inside its own
    // fragment's view.
    view = finder.findRequiredView(source, 2131624200, "method 'next'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View view) {
          target.finishActivity();
        }
      });
    view = finder.findRequiredView(source, R.id.discount_complete_txt_footer_left, "method 'previous'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View view) {
          target.showSaveScreen();
        }
      });
  }

  public static void reset(com.peltanor.ui.insurance.ProgramCompleteScoreFragment target) {
    target.textFooterRight = null;
  }
}
