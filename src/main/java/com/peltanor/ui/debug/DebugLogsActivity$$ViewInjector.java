/*
 * Binds and unbinds DebugLogsActivity's webView. inject looks up the required R.id.webView view in
 * the source, and reset sets the field back to null.
 */
package com.peltanor.ui.debug;

import android.webkit.WebView;

import butterknife.ButterKnife;

import com.peltanor.R;

public class DebugLogsActivity$$ViewInjector
{
	public static void inject(ButterKnife.Finder finder, final DebugLogsActivity target, Object source)
	{
		target.webView = (WebView) finder.findRequiredView(source, R.id.webView, "field 'webView'");
	}

	public static void reset(DebugLogsActivity target)
	{
		target.webView = null;
	}
}
