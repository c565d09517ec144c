/*
 * Connects three click targets of the save step to the fragment: the next button goes to the score
 * step, the left footer text goes back to the congrats step, and the volume container plays a
 * sound. Only listeners are set, so reset has nothing to clear.
 */
package com.peltanor.ui.insurance;

import android.view.View;

import butterknife.ButterKnife;

import com.peltanor.R;

public class ProgramCompleteSaveFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.insurance.ProgramCompleteSaveFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, 2131624200, "method 'next'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View view) {
          target.showScoreScreen();
        }
      });
    view = finder.findRequiredView(source, R.id.discount_complete_txt_footer_left, "method 'previous'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View view) {
          target.showCongratsScreen();
        }
      });
    view = finder.findRequiredView(source, R.id.insurance_complete_save_volume_container, "method 'playSound'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View view) {
          target.playSound();
        }
      });
  }

  public static void reset(com.peltanor.ui.insurance.ProgramCompleteSaveFragment target) {
  }
}
