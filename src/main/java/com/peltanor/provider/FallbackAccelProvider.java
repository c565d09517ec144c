/*
 * Judges from a short burst of accelerometer readings whether the device is moving. setEnabled
 * registers a sensor listener and schedules a one-shot timer. For the next 3 seconds
 * onSensorChanged appends x, y, z readings to samples. The timer thread then stops the sensor, and
 * analyzeSamples compares the 10th- and 90th-percentile readings by magnitude and posts a moving
 * or still event. The collecting flag and the provider's monitor keep the listener from appending
 * while the list is copied and cleared. If analysis leaves movementDetected false, a
 * bad-accelerometer event follows.
 */
package com.peltanor.provider;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.peltanor.AutomaticApplication;
import com.peltanor.data.AutomaticDetectedActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class FallbackAccelProvider extends AbstractProvider
{
	private static final FallbackAccelProvider instance = new FallbackAccelProvider();
	private static final long sampleDurationMillis = TimeUnit.SECONDS.toMillis( 3 );

	private SensorListener sensorListener;
	private Timer timer;
	/**
	 * Shared by two threads: the sensor callback appends here and the timer thread analyses and
	 * clears it. Both lock this provider instance.
	 */
	private ArrayList<float[]> samples = new ArrayList<float[]>();

	private volatile boolean collecting;

	private float squaredDiff( float a, float b )
	{
		return ( a - b ) * ( a - b );
	}

	/**
	 * Euclidean length of the first one to three components. Null or empty gives 0, and components
	 * past the third are ignored. Example: {3, 4, 12} gives 13.
	 */
	private double magnitude( float[] vector )
	{
		double result = 0;
		if( vector == null )
			return result;
		if( vector.length == 1 )
			result = Math.sqrt( vector[0] * vector[0] );
		else if( vector.length == 2 )
			result = Math.sqrt( vector[0] * vector[0] + vector[1] * vector[1] );
		else if( vector.length >= 3 )
			result = Math.sqrt( vector[0] * vector[0] + vector[1] * vector[1] + vector[2] * vector[2] );
		return result;
	}

	/* SET = true if we post an event about movement that applications can respond to */
	private boolean movementDetected;
	/**
	 * Works on a copy and empties the shared list, so the next window starts fresh. With fewer
	 * than 3 readings, or a chosen reading with fewer than three axes, movementDetected is set
	 * false and nothing is posted.
	 */
	synchronized private void analyzeSamples( ArrayList<float[]> theSamples )
	{
		@SuppressWarnings( "unchecked" )
		ArrayList<float[]> samples = (ArrayList<float[]>)theSamples.clone();
		if( samples.size() < 3 )
		{
			movementDetected = false;
			theSamples.clear();
			return;
		}
		
		theSamples.clear();

		Comparator<float[]> comparator = new Comparator<float[]>()
		{
			@Override
			public int compare( float[] a, float[] b )
			{
				return compareMagnitudes( a, b );
			}

			// Gives -1 when a's magnitude is smaller than b's, so the sort puts readings in
			// ascending magnitude.
			public int compareMagnitudes( float[] rhs, float[] lhs )
			{
				double lhsMagnitude = magnitude( lhs );
				double rhsMagnitude = magnitude( rhs );
				double comparison = rhsMagnitude - lhsMagnitude;
				if( comparison < 0.0 )
					return -1;
				else if( comparison > 0.0 )
					return 1;
				return 0;
			}
		};
		
		Collections.sort( samples, comparator );
		
		// Indices into the sorted copy. Example: 20 readings give indices 2 and 18, and 3 readings
		// give 0 and 2.
		int percentile10th = (int)( 0.1 * samples.size() );
		int percentile90th = (int)( 0.9 * samples.size() );

		if( percentile10th == percentile90th ) { 
			return;
		}

		float[] min = samples.get( percentile10th );
		float[] max = samples.get( percentile90th );
		
		if( min == null || min.length < 3 || max == null || max.length < 3 ) {
			movementDetected = false;
			return;
		}
		
		// Squared per-axis differences between the low and high readings. Their root is the
		// straight-line distance between those two vectors.
		float deltaXsquared = squaredDiff( min[0], max[0] );
		float deltaYsquared = squaredDiff( min[1], max[1] );
		float deltaZsquared = squaredDiff( min[2], max[2] );
		
		float diffSquared = deltaXsquared + deltaYsquared + deltaZsquared;
		
		float diff = (float)Math.sqrt( diffSquared );
		
		// 0.2 splits moving from still. Both outcomes mark the data as usable. Example: diff 0.35
		// posts SignificantMovementEvent carrying 35 and 0.35, and diff 0.1 posts
		// UserNotMovingEvent carrying 10 and 0.1.
		if( diff >= 0.2 ) {
			postEvent( new ProviderEvents.SignificantMovementEvent( new AutomaticDetectedActivity( 1500,
					Math.round( diff * 100 ), diff ) ) );
			movementDetected = true;
		}
		else if( diff < 0.2 ) {
			postEvent( new ProviderEvents.UserNotMovingEvent( new AutomaticDetectedActivity( 1500,
					Math.round( diff * 100 ), diff ) ) );
			movementDetected = true;
		}
	}

	/**
	 * Every call cancels any pending analysis timer. Disabling unregisters the listener and
	 * returns. Enabling registers for the accelerometer at UI rate, clears movementDetected and
	 * schedules one analysis 3 seconds later.
	 */
	public void setEnabled( boolean enable )
	{
		enabled = enable;
		final SensorManager sensorManager = (SensorManager)AutomaticApplication.getAppContext().getSystemService(
				Context.SENSOR_SERVICE );
		if( timer != null )
			timer.cancel();
		if( !enable )
		{
			if( sensorListener != null )
				sensorManager.unregisterListener( sensorListener );
			return;
		}
		Sensor sensor = sensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER );
		// Reuses the existing listener object so that later unregister calls remove the same
		// registration.
		sensorListener = sensorListener != null ? sensorListener : new SensorListener();
		sensorManager.registerListener( sensorListener, sensor, SensorManager.SENSOR_DELAY_UI );
		movementDetected = false;
		final Timer sampleTimer = new Timer();
		timer = sampleTimer;
		sampleTimer.schedule( new TimerTask()
		{
			@Override
			public void run()
			{
				// Set before unregistering, so readings still arriving are not appended while
				// analysis copies and clears the list.
				collecting = true;
				sensorManager.unregisterListener( sensorListener );
				analyzeSamples( samples );
				collecting = false;
				// The timer runs this task once, and cancelling ends its thread.
				sampleTimer.cancel();
				// movementDetected is only false here when analysis returned early, so this
				// reports that the window produced no usable readings.
				if( !movementDetected ) 
					postEvent( new ProviderEvents.BadAccelerometerEvent( "No Data" ) );
			}
		}, sampleDurationMillis );
	}

	public static FallbackAccelProvider getInstance()
	{
		return instance;
	}

	private class SensorListener implements SensorEventListener
	{
		public void onAccuracyChanged( Sensor sensor, int accuracy )
		{
			
		}

		public void onSensorChanged( SensorEvent event )
		{
			synchronized( FallbackAccelProvider.this )
			{
				// Only the first three values of each reading are kept.
				if( !collecting ) {
					samples.add( new float[] { event.values[0], event.values[1], event.values[2] } );
				}
			}
		}
	}
}
