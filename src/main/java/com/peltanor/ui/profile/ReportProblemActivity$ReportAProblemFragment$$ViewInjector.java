/*
 * Binds the two views of ReportProblemActivity.ReportAProblemFragment. inject finds the list under
 * the platform list id and the feedback text under its own id, and fails if either is absent.
 * reset clears both fields.
 */
package com.peltanor.ui.profile;

import butterknife.ButterKnife;

public class ReportProblemActivity$ReportAProblemFragment$$ViewInjector
{
    public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.profile.ReportProblemActivity.ReportAProblemFragment target, Object source)
    {
        target.problemList = (android.widget.ListView) finder.findRequiredView(
                source, android.R.id.list, "field 'problemList'");
        target.feedbackText = (android.widget.TextView) finder.findRequiredView(
                source, 2131624502, "field 'feedbackText'");
    }

    public static void reset(com.peltanor.ui.profile.ReportProblemActivity.ReportAProblemFragment target)
    {
        target.problemList = null;
        target.feedbackText = null;
    }
}
