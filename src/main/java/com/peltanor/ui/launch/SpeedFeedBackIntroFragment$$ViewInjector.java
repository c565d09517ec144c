/*
 * Binds two required views in the given source to the speed feedback intro fragment. One click
 * dismisses the page and the other goes to speed feedback settings. The reset method has nothing
 * to clear.
 */
package com.peltanor.ui.launch;

import android.view.View;

import butterknife.ButterKnife;

public class SpeedFeedBackIntroFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SpeedFeedBackIntroFragment target, Object source) {
    View view;
    // findRequiredView throws if the view is absent, naming the bound method.
    view = finder.findRequiredView(source, 2131624198, "method 'dismiss'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View clicked) {
        target.dismiss();
      }
    });
    view = finder.findRequiredView(source, 2131624200, "method 'launchSpeedFeedbackSettings'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View clicked) {
        target.launchSpeedFeedbackSettings();
      }
    });
  }

  public static void reset(SpeedFeedBackIntroFragment target) {
  }
}
