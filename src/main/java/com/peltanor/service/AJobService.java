/*
 * Runs when the system job scheduler starts this job and only sends an explicit broadcast to
 * ServiceWakeupReceiver, which does the actual wakeup work.
 */
package com.peltanor.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

@TargetApi(21)
public class AJobService extends JobService
{
	Intent broadcastIntent;
	@Override
	public boolean onStartJob(JobParameters jobParameters)
	{
		broadcastIntent = new Intent(this, ServiceWakeupReceiver.class);
		sendBroadcast(broadcastIntent);
		
		// Returning false tells the scheduler the job already finished, so nothing stays running.
		return false;
	}
	
	@Override
	public boolean onStopJob(JobParameters params)
	{
		return false;
	}
}
