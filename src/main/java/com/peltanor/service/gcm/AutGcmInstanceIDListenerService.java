/*
 * When the instance ID token is refreshed, this clears the sentTokenToServer flag and starts the
 * registration service, so the new token is fetched and posted again.
 */
package com.peltanor.service.gcm;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceIDListenerService;

public class AutGcmInstanceIDListenerService extends InstanceIDListenerService
{
	@Override
	public void onTokenRefresh()
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("sentTokenToServer", false).apply();
		Intent intent = new Intent(this, AutGcmRegistrationIntentService.class);
		startService(intent);
	}
}
