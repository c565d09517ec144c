/*
 * Binds the four views of SpeedFeedbackGraphFragment by id: a Space used as a height spacer, the
 * graph container, the threshold SeekBar and the SpeedFeedbackGraphView. Each lookup fails if its
 * view is missing. reset sets all four fields back to null.
 */
package com.peltanor.ui.profile;

import butterknife.ButterKnife;

public class SpeedFeedbackGraphFragment$$ViewInjector
{
    public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.profile.SpeedFeedbackGraphFragment target, Object source)
    {
        target.viewContainer = (android.widget.Space) finder.findRequiredView(
                source, 2131624504, "field 'mViewContainer'");
        target.graphContainer = (android.widget.LinearLayout) finder.findRequiredView(
                source, 2131624306, "field 'graphContainer'");
        target.seekBar = (android.widget.SeekBar) finder.findRequiredView(
                source, 2131624255, "field 'mSeekBar'");
        target.graphView = (com.peltanor.ui.views.SpeedFeedbackGraphView) finder.findRequiredView(
                source, 2131624601, "field 'mGraphView'");
    }

    public static void reset(com.peltanor.ui.profile.SpeedFeedbackGraphFragment target)
    {
        target.viewContainer = null;
        target.graphContainer = null;
        target.seekBar = null;
        target.graphView = null;
    }
}
