/*
 * Fetches a GCM registration token and posts it to the backend when the sentTokenToServer
 * preference is false; the instance ID listener clears that flag on refresh. Runs only while a
 * user is logged in. The fetch and send happen inside a block locked on the service-name string
 * literal. Whether the fetch succeeds or fails, a registrationComplete local broadcast follows.
 */
package com.peltanor.service.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.peltanor.data.UserInfo;
import com.peltanor.net.ApiFieldsInternal;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.RequestsInternal;
import com.peltanor.util.Log;
import com.google.android.gms.iid.InstanceID;

public class AutGcmRegistrationIntentService extends IntentService
{
	private static final String defaultScopes[] = new String[]
	{
			"global"
	};
	
	public AutGcmRegistrationIntentService()
	{
		super("RegIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (UserInfo.getInstance().isLoggedIn())
		{
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			try
			{
				InstanceID instanceID;
				String token;
				String projectNumber = "YOUR_GCM_SENDER_ID";
				synchronized("RegIntentService")
				{
					// If using Staging environment, use different project sender ID
					if (AutomaticClientInternal.client().getEnvironment().equals(ApiFieldsInternal.Env.STAGING))
					{
						projectNumber = "YOUR_STAGING_GCM_SENDER_ID";
					}
					instanceID = InstanceID.getInstance(this);
					
					token = instanceID.getToken(projectNumber, "GCM", null);
					Log.info("RegIntentService", "GCM Registration Token received");
					
					
					// Nothing in this class sets the flag to true; it is only read here, and reset
					// to false on failure.
					boolean sentTokenToServer = sharedPreferences.getBoolean("sentTokenToServer", false);
					if (!sentTokenToServer)
					{
						sendTokenToServer(token);
						
					}
				}
			}
			catch (Exception e)
			{
				Log.debugWithTrace("RegIntentService", "Failed to complete token refresh", e);
				// Any failure while getting or sending the token resets the flag, so the next run
				// tries to post again.
				sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
			}
			
			// Sent outside the try, so local listeners hear of completion after both success and
			// failure.
			Intent registrationComplete = new Intent("registrationComplete");
			LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
		}
	}
	
	private void sendTokenToServer(String token)
	{
		AutomaticClientInternal.client().postGCMToken(new RequestsInternal.GCMToken(token));
	}
}
