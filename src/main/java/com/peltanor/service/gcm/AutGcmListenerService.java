/*
 * Logs the message extra of each incoming GCM push and does nothing else; a push without that
 * extra logs null.
 */
package com.peltanor.service.gcm;

import android.os.Bundle;

import com.peltanor.util.ALog;
import com.google.android.gms.gcm.GcmListenerService;

public class AutGcmListenerService extends GcmListenerService
{
	@Override
	public void onMessageReceived(String from, Bundle data)
	{
		String message = data.getString("message");
		ALog.logInfo("Got GCM push: " + message);
	}
}
