/*
 * Binds the click handlers on CrashAlertIntroFragment's layout: one view calls dismissIntro and
 * the other calls openLearnMore. ButterKnife's findRequiredView fails with the quoted description
 * if either view is missing from source.
 */
package com.peltanor.ui.crashalert;

import android.view.View;

import butterknife.ButterKnife;

public class CrashAlertIntroFragment$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final CrashAlertIntroFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, 2131624198, "method 'dismiss'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View v
        )
        {
          target.dismissIntro();
        }
      }
    );
    view = finder.findRequiredView(source, 2131624200, "method 'learnMore'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View v
        )
        {
          target.openLearnMore();
        }
      }
    );
  }
  /**
   * Empty because inject stores no view references on the target, so there is nothing to clear.
   */
  public static void reset(CrashAlertIntroFragment target) {
  }
}
