/*
 * Gives action-bar activities ListActivity-style helpers by finding the android.R.id.list view
 * once and reusing it when an adapter is set.
 */
package com.peltanor.ui.activity;

import android.support.v7.app.ActionBarActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

public abstract class ActionBarListActivity extends ActionBarActivity {
    private ListView listView;

    /**
     * This is a lazy lookup, so call it only after setContentView. Before that findViewById
     * returns null, the null is not kept, and the lookup runs again on the next call.
     */
    protected ListView getListView() {
        if (listView == null) {
            listView = (ListView) findViewById(android.R.id.list);
        }
        return listView;
    }

    protected void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }
}
