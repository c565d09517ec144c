/*
 * Copies the two required views into the debug activity's status text and log list fields, failing
 * when either is absent; reset nulls both so the activity holds no views.
 */
package com.peltanor.ui.debug;

import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class DebugActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, DebugActivity target, Object source) {
        target.driveStateView = ((TextView) finder.findRequiredView(source, 2131624065, "field 'textView'"));
        target.logListView = ((ListView) finder.findRequiredView(source, 2131624063, "field 'listView'"));
    }

    public static void reset(DebugActivity target) {
        target.driveStateView = null;
        target.logListView = null;
    }
}
