/*
 * Displays a chosen log file as HTML-escaped text in a WebView, wrapped in a page that loads a
 * stylesheet and a highlighting script from the app's assets. onCreate binds the view, enables
 * JavaScript so that script can run, and shows the debug log. Menu items switch among the debug,
 * drive, location and event logs, start an upload, or clear drive data on the current device.
 */
package com.peltanor.ui.debug;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.data.managers.LogManager;
import com.peltanor.data.managers.TripManager;
import com.peltanor.hardware.AbstractAutomaticDevice;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.Timer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;

public class DebugLogsActivity extends Activity
{
	/**
	 * Left non-private so the generated injector can assign it during ButterKnife.inject.
	 */
	WebView webView;

	/**
	 * Set at construction to the debug log's file, then replaced by each showLogFile call.
	 */
	private File logFile = LogManager.getInstance().getLogs().debugLog.getFile();

	/**
	 * Cancelled in onDestroy so its background thread ends.
	 */
	Timer refreshTimer = new Timer();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_debug_logs);
		ButterKnife.inject(this);

		final WebSettings webSettings = webView.getSettings();
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setJavaScriptEnabled(true);

		showLogFile(logFile);

		finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		refreshTimer.cancel();
	}

	/**
	 * The relative css and js paths resolve against the android_asset base URL passed in
	 * showLogFile. The open pre/code block is closed by htmlTail.
	 */
	final String htmlHead = "<html>\n" +
			"<head>\n" +
			"<link rel=\"stylesheet\" href=\"css/default.css\">\n" +
			"<script src=\"js/highlight.pack.js\"></script>\n" +
			"<script>hljs.initHighlightingOnLoad();</script>\n" +
			"</head>\n" +
			"\n" +
			"<body>\n" +
			"<pre><code>";
	final String htmlTail = "</code></pre>\n" +
			"</body>\n" +
			"\n" +
			"</html>";

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The titles double as identifiers: onOptionsItemSelected compares against these exact
		// strings.
		menu.add("Debugs");
		menu.add("Drives");
		menu.add("Locations");
		menu.add("Events");
		menu.add("Clear All Log Data");
		menu.add("Force-Upload Data");
		menu.add("Clear Drive Data On Link");

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every branch, including those that set no title, runs only when an action bar exists.
		// The method returns true in all cases.
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			if (item.getTitle().equals("Debugs"))
			{
				showLogFile(LogManager.getInstance().getLogs().debugLog.getFile());
				actionBar.setTitle("Debug Logs");
			}
			else if (item.getTitle().equals("Drives"))
			{
				showLogFile(LogManager.getInstance().getLogs().driveLog.getFile());
				actionBar.setTitle("Drive Logs");
			}
			else if (item.getTitle().equals("Locations"))
			{
				showLogFile(LogManager.getInstance().getLogs().locationLog.getFile());
				actionBar.setTitle("Location Logs");
			}
			else if (item.getTitle().equals("Events"))
			{
				showLogFile(LogManager.getInstance().getLogs().eventLog.getFile());
				actionBar.setTitle("Event Logs");
			}
			else if (item.getTitle().equals("Force-Upload Data"))
			{
				TripManager.getInstance().cronUpload();
			}
			else if (item.getTitle().equals("Clear Drive Data On Link"))
			{
				// The current device reference can hold null, so it is checked before the cast
				// that reaches clearDriveData.
				if (AndroidHardwareDevice.currentDeviceRef().get() != null)
					((AbstractAutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get()).clearDriveData();
			}
		}
		return true;
	}

	/**
	 * Reads the whole file into a string and escapes it with escapeHtml4 so log text shows
	 * literally rather than as markup. It then wraps the text in htmlHead and htmlTail. When the
	 * read fails, the exception is only printed and the WebView keeps its previous content.
	 */
	private void showLogFile(File file)
	{
		logFile = file;

		new JsonParser();
		new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

		try
		{
			webView.loadDataWithBaseURL("file:///android_asset/",
			                            htmlHead + StringEscapeUtils.escapeHtml4(FileUtils.readFileToString(file)) + htmlTail,
			                            "text/html", "utf-8", null);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
