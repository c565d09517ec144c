/*
 * Wires the start page of the crash-alert setup. The how-it-works button and the cancel layout are
 * stored on the target, and each of the three views gets a click listener that forwards to the
 * target's howItWorks, cancelSetup or continueWithSetup. reset clears only the two stored fields.
 */
package com.peltanor.ui.crashalert;

import butterknife.ButterKnife;

public class CrashAlertSetupFragment$CrashAlertSetupStartFragment$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.crashalert.CrashAlertSetupFragment.CrashAlertSetupStartFragment target, Object source)
  {
    android.view.View view;
    view = finder.findRequiredView(source, 2131624222, "field 'mHowItWorks' and method 'howItWorks'");
    target.howItWorksButton = (android.widget.Button) view;
    // The target parameter is final so the anonymous listeners can call it; the clicked view p0 is
    // ignored.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
            android.view.View p0
        )
        {
          target.howItWorks();
        }
      });
    view = finder.findRequiredView(source, 2131624198, "field 'mCancelSetup' and method 'cancelSetup'");
    target.cancelSetupLayout = (android.widget.LinearLayout) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
            android.view.View p0
        )
        {
          target.cancelSetup();
        }
      });
    // The continue view gets a listener but no field, so reset has nothing to clear for it.
    view = finder.findRequiredView(source, 2131624200, "method 'continueWithSetup'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
            android.view.View p0
        )
        {
          target.continueWithSetup();
        }
      });
  }

  public static void reset(com.peltanor.ui.crashalert.CrashAlertSetupFragment.CrashAlertSetupStartFragment target)
  {
    target.howItWorksButton = null;
    target.cancelSetupLayout = null;
  }
}
