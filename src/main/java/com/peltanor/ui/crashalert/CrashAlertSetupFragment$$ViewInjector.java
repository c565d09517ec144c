/*
 * Fills CrashAlertSetupFragment's front and back FrameLayout fields from a view source through
 * ButterKnife's Finder, and reset sets both back to null.
 */
package com.peltanor.ui.crashalert;

import butterknife.ButterKnife;

public class CrashAlertSetupFragment$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.crashalert.CrashAlertSetupFragment target, Object source)
  {
    android.view.View view;
    // findRequiredView fails instead of returning null when the id is missing, and the quoted text
    // names the field in that error.
    view = finder.findRequiredView(source, 2131624220, "field 'mContainerFront'");
    target.containerFront = (android.widget.FrameLayout) view;
    view = finder.findRequiredView(source, 2131624221, "field 'mContainerBack'");
    target.containerBack = (android.widget.FrameLayout) view;
  }

  public static void reset(com.peltanor.ui.crashalert.CrashAlertSetupFragment target)
  {
    target.containerFront = null;
    target.containerBack = null;
  }
}
