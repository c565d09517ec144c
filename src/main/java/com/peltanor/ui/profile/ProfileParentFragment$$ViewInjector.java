/*
 * Binds and clears ProfileParentFragment's view reference: inject looks up the required Space by
 * id in the given source and stores it in mTopMargin, and reset sets it back to null.
 */
package com.peltanor.ui.profile;

import butterknife.ButterKnife;

public class ProfileParentFragment$$ViewInjector
{
    public static void inject(ButterKnife.Finder finder, final com.peltanor.ui.profile.ProfileParentFragment target, Object source)
    {
        target.mTopMargin = (android.widget.Space) finder.findRequiredView(
                source, 2131624533, "field 'mTopMargin'");
    }

    public static void reset(com.peltanor.ui.profile.ProfileParentFragment target)
    {
        target.mTopMargin = null;
    }
}
