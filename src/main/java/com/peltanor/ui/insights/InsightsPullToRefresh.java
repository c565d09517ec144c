/*
 * Lets the owner gate the pull-to-refresh gesture: canChildScrollUp reports true until
 * setScrolled(true) is called, so refresh starts only once InsightsFragment says the list is at
 * offset 0.
 */
package com.peltanor.ui.insights;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class InsightsPullToRefresh extends SwipeRefreshLayout {

	private boolean scrolled;
	
	public InsightsPullToRefresh(Context context) {
		super(context);
	}

	public InsightsPullToRefresh(Context context, AttributeSet atts) {
		super(context, atts);
	}
	
	/**
	 * A null Boolean throws on unboxing.
	 */
	public void setScrolled(Boolean scrolled) {
		this.scrolled = scrolled;
	}
	
	@Override
	public boolean canChildScrollUp() {
		return !scrolled;
	}
}
