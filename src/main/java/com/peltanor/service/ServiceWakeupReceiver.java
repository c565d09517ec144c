package com.peltanor.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.peltanor.util.ALog;

/**
 * Routes wakeup broadcasts into AutomaticService: power connection, alarm timeouts, and plain
 * wakeups.
 */
public class ServiceWakeupReceiver extends WakefulBroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent != null)
		{
			ALog.logVerbose("ServiceWakeupReceiver", "Inside ServiceWakeupReceiver from: " + intent.getAction());
			
			// restart scan only when we're plugged to power.
			if (intent.getAction() != null && intent.getAction().equals("android.intent.action.ACTION_POWER_CONNECTED"))
			{
				// The scan request goes through plain startService, so no wake lock is held for
				// it.
				Intent btRestart = new Intent(context, AutomaticService.class);
				btRestart.putExtra("com.peltanor.service.START_BT_SCAN", true);
				context.startService(btRestart);
			}
			else
			{
				Intent automaticService = new Intent(context, AutomaticService.class);
				if (intent.hasExtra("com.peltanor.service.EVENT_TIMEOUT"))
				{
					automaticService.putExtra("com.peltanor.service.EVENT_TIMEOUT", true);
					automaticService.putExtra("com.peltanor.service.STATE_ON_TIMEOUT", intent.getStringExtra("com.peltanor.service.STATE_ON_TIMEOUT"));
					automaticService.setAction("com.peltanor.data.EVENT_TIMEOUT" + System.currentTimeMillis()); // make the calling intent unique by action
				}
				else
				{
					automaticService.putExtra("com.peltanor.service.FLAG_SERVICE_WAKEUP", true);
				}
				// startWakefulService holds a wake lock until the service releases it, so the
				// device cannot sleep before the wakeup is handled.
				startWakefulService(context, automaticService);
			}
		}
	}

	/**
	 * Called by AutomaticService for every intent it starts with: releases the wake lock that
	 * startWakefulService took for it, if it was started that way. The extras are handled by the
	 * service itself.
	 */
	public static void handleWakeupIntent(Intent intent)
	{
		completeWakefulIntent(intent);
	}
}
