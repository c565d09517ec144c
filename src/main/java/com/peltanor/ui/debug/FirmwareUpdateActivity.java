/*
 * Shows firmware update progress. While the activity exists it listens on the hardware device bus,
 * and each FirmwareUpdateEvent rewrites the status line, progress bar and percentage text from the
 * event's type, version and progress fraction. The registration made in onCreate is undone in
 * onDestroy before the superclass call.
 */
package com.peltanor.ui.debug;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peltanor.R;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.hardware.protocol.firmwareupdate.FirmwareUpdateManager;
import com.squareup.otto.Subscribe;

import org.apache.commons.lang3.text.WordUtils;

public class FirmwareUpdateActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.firmware_download_progress);
		AndroidHardwareDevice.bus.register(this);
	}

	@Override
	protected void onDestroy()
	{
		AndroidHardwareDevice.bus.unregister(this);
		super.onDestroy();
	}

	@Subscribe
	public void onEvent(FirmwareUpdateManager.FirmwareUpdateEvent e)
	{
		TextView tv = (TextView)findViewById(R.id.update_status);
		// The enum name is lowercased and then capitalized by word, so a name like MAIN_APP shows
		// as "Main_app".
		tv.setText("        Updating to " + WordUtils.capitalize(e.data().getType().name().toLowerCase()) + " " + e.data().getVersion());
		tv.setTypeface(null, Typeface.BOLD_ITALIC);

		ProgressBar p = (ProgressBar)findViewById(R.id.progressBar);
		// A fraction of 0.4567 becomes 45.67, which is truncated to 45 for the bar and shown as
		// "45.67 %".
		float progress = e.data().getProgress() * 100;
		p.setProgress((int)progress);

		tv = (TextView)findViewById(R.id.progress_text);
		tv.setText(String.format("%3.2f", progress) + " %");
	}
}
