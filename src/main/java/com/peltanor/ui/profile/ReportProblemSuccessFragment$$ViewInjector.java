/*
 * Binds and clears ReportProblemSuccessFragment's feedback text view: inject finds it by id and
 * fails if it is absent, and reset sets the field to null.
 */
package com.peltanor.ui.profile;

import butterknife.ButterKnife;

public class ReportProblemSuccessFragment$$ViewInjector
{
    public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.profile.ReportProblemSuccessFragment target, Object source)
    {
        target.feedbackText = (android.widget.TextView) finder.findRequiredView(
                source, 2131624502, "field 'feedbackText'");
    }

    public static void reset(com.peltanor.ui.profile.ReportProblemSuccessFragment target)
    {
        target.feedbackText = null;
    }
}
