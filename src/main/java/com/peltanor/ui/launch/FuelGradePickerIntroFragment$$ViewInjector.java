/*
 * Binds one required view in the given source so that clicking it calls dismiss on the fuel grade
 * intro fragment. The reset method is empty because no view fields are kept.
 */
package com.peltanor.ui.launch;

import android.view.View;

import butterknife.ButterKnife;

public class FuelGradePickerIntroFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final FuelGradePickerIntroFragment target, Object source) {
    View view;
    // findRequiredView throws if the layout lacks this view.
    view = finder.findRequiredView(source, 2131624198, "method 'dismiss'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View clicked) {
        target.dismiss();
      }
    });
  }

  public static void reset(FuelGradePickerIntroFragment target) {
  }
}
