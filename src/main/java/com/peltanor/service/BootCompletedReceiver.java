/*
 * Starts AutomaticService for every broadcast it receives, without checking the intent's action.
 */
package com.peltanor.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		context.startService(new Intent(context, AutomaticService.class));
	}
}
