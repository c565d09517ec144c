/*
 * Wraps a GoogleApiClient for fused location and activity recognition and turns fixes into app
 * events. The constructor connects right away, and onConnected then requests location updates with
 * the current locationRequest and, if enabled, activity updates. setLocationMode swaps between
 * five request presets through applyLocationRequest, which applies a request now, connects with
 * it, or stores it for onConnected. Each fix is posted as a LocationChangedEvent and, when a
 * vehicle VIN can be found, broadcast and handed to callback listeners. In mock mode, drive-data
 * events from the bus step through a mock route instead of real fixes.
 */
package com.peltanor.provider;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.peltanor.AutomaticApplication;
import com.peltanor.data.AutomaticLocation;
import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.managers.LogManager;
import com.peltanor.eventbus.EventBus;
import com.peltanor.guava.collect.MutableMap;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.hardware.HardwareEvents;
import com.peltanor.mock.MockLocationList;
import com.peltanor.mock.MockLocations;
import com.peltanor.service.AutomaticService;
import com.peltanor.ui.debug.DebugActivity;
import com.peltanor.util.ALog;
import com.peltanor.util.Log;
import com.peltanor.util.debug.events.MockRunCompletedEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PlayServicesProvider extends AbstractProvider implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener
{
  /**
   * Receives raw fixes from onLocationChanged, but only fixes that have a VIN and are less than 10
   * minutes old with accuracy under 200 m.
   */
  public interface LocationCallbackListener
  {
    void onLocation( Location location );
  }

  /* run controls */
  private static final long activityIntervalMillis = TimeUnit.SECONDS.toMillis( 10 );
  /**
   * While true, setLocationMode and stopLocationUpdates do nothing, and drive-data events drive
   * the location.
   */
  public static boolean mockMode = false;

  private static final long fastIntervalMillis = TimeUnit.SECONDS.toMillis( 5 );
  private static final long fastFastestIntervalMillis = TimeUnit.SECONDS.toMillis( 2 );

  private static final long balancedIntervalMillis = TimeUnit.SECONDS.toMillis( 50 );
  private static final long balancedFastestIntervalMillis = TimeUnit.SECONDS.toMillis( 50 );

  private static final long coarseIntervalMillis = TimeUnit.MINUTES.toMillis( 2 );
  private static final long coarseFastestIntervalMillis = TimeUnit.MINUTES.toMillis( 1 );

  private static final long passiveIntervalMillis = TimeUnit.MINUTES.toMillis( 30 );
  private static final long passiveFastestIntervalMillis = TimeUnit.MINUTES.toMillis( 30 );

  private static final long rapidIntervalMillis = TimeUnit.SECONDS.toMillis( 5 );
  private static final long rapidFastestIntervalMillis = TimeUnit.SECONDS.toMillis( 4 );

  private static PlayServicesProvider instance = null;

  /**
   * Reset to -1 whenever activity updates are enabled or location updates are turned off.
   */
  public static int activityType = -1;

  /**
   * Copied from preferences in the constructor only.
   */
  public static boolean playServicesFunky = false;

  /**
   * Age limit for getLastKnownLocation; isRecent uses the 10-minute cachedLocationMaxAgeMillis
   * instead.
   */
  public static final long lastKnownMaxAgeMillis = TimeUnit.SECONDS.toMillis(10);


  /**
   * Mode 0: high accuracy every 5 s, at most every 2 s, with no displacement filter.
   */
  public static final LocationRequest fineLocationRequest = LocationRequest.create()
       .setPriority( LocationRequest.PRIORITY_HIGH_ACCURACY )
       .setInterval( fastIntervalMillis )
       .setFastestInterval( fastFastestIntervalMillis )
       .setSmallestDisplacement( 0.0F );

  /**
   * Mode 1: high accuracy every 50 s, and only after 10 m of movement.
   */
  public static final LocationRequest balancedLocationRequest = LocationRequest.create()
      .setPriority( LocationRequest.PRIORITY_HIGH_ACCURACY )
      .setInterval( balancedIntervalMillis )
      .setFastestInterval( balancedFastestIntervalMillis )
      .setSmallestDisplacement( 10.0F );

  /**
   * Mode 2: balanced power every 2 min, at most every 1 min, with a 20 m filter.
   */
  public static final LocationRequest coarseLocationRequest = LocationRequest.create()
      .setPriority( LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY )
      .setInterval( coarseIntervalMillis )
      .setFastestInterval( coarseFastestIntervalMillis )
      .setSmallestDisplacement( 20.0F );

  /**
   * Mode 3 and the starting request: no-power updates every 30 min with a 50 m filter.
   */
  public static final LocationRequest passiveLocationRequest = LocationRequest.create()
      .setPriority( LocationRequest.PRIORITY_NO_POWER )
      .setInterval( passiveIntervalMillis )
      .setFastestInterval( passiveFastestIntervalMillis )
      .setSmallestDisplacement( 50.0F );

  /**
   * Mode 4, used for mock trips: high accuracy every 5 s, at most every 4 s.
   */
  public static final LocationRequest rapidLocationRequest = LocationRequest.create()
      .setPriority( LocationRequest.PRIORITY_HIGH_ACCURACY )
      .setInterval( rapidIntervalMillis )
      .setFastestInterval( rapidFastestIntervalMillis )
      .setSmallestDisplacement( 0.0F );
  
  private static SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AutomaticApplication.getAppContext());

  private GoogleApiClient apiClient;
  private PendingIntent activityPendingIntent;
  private static Context appContext;
  private MockLocationList mockLocations = MockLocations.aroundTheBlockRoute;
  /**
   * Holds the request in use, or the one onConnected will apply. Identity comparisons in
   * setLocationMode rely on it pointing to one of the preset objects.
   */
  private LocationRequest locationRequest = passiveLocationRequest; // can change with setLocationMode

  private final List<LocationCallbackListener> locationListeners = Collections
      .synchronizedList( new ArrayList<LocationCallbackListener>() );

  private final int listenerCapacity = 200;
  private final long cachedLocationMaxAgeMillis = TimeUnit.MINUTES.toMillis( 10 );

  /**
   * Builds the client with the location and activity-recognition APIs and this object as
   * connection callback. It also builds the PendingIntent that delivers activity updates to
   * AutomaticService. connect() is asynchronous, and onConnected or onConnectionFailed reports the
   * result.
   */
  public PlayServicesProvider()
  {
    apiClient = new GoogleApiClient.Builder( AutomaticApplication.getAppContext() )
        .addConnectionCallbacks( (GoogleApiClient.ConnectionCallbacks)this )
        .addOnConnectionFailedListener( (GoogleApiClient.OnConnectionFailedListener)this )
        .addApi( LocationServices.API )
        .addApi( ActivityRecognition.API )
        .build();

    appContext = AutomaticApplication.getAppContext();
    Intent intent = new Intent( appContext, AutomaticService.class );

    activityPendingIntent = PendingIntent.getService( appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
    playServicesFunky = isPlayServicesFunky();
    apiClient.connect();
  }

  /**
   * Disabling removes activity updates only while connected. Enabling resets activityType and
   * rebuilds the PendingIntent. If not connected, or if LinkInfoManager reports all links
   * reverse-connect, it calls connect and leaves the activity request to onConnected; otherwise it
   * requests activity updates at once.
   */
  public void setEnabled( boolean enabled )
  {
	if( !enabled ) {
		if( apiClient.isConnected() ) {
			ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates( apiClient, activityPendingIntent );
			activityPendingIntent.cancel();
		}
	} else {
		activityType = -1;

	    Intent intent = new Intent( appContext, AutomaticService.class );
	    activityPendingIntent = PendingIntent.getService( appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );

		if( !apiClient.isConnected() || LinkInfoManager.allLinksReverseConnect() ) {
			apiClient.connect();
		} else {
			ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates( apiClient, activityIntervalMillis, activityPendingIntent );
		}
	} 

    // Stored last; onConnected reads it to decide whether to request activity updates.
    super.enabled = enabled;
  }

  /**
   * Lazily creates the single instance on first call, which also starts the connection.
   */
  public static PlayServicesProvider getInstance()
  {
    if( instance == null )
    {
      instance = new PlayServicesProvider();
    }
    return instance;
  }
  
  /**
   * Stops only location updates; activity updates and the connection stay.
   */
  public void stopLocationUpdates() {
	if( apiClient.isConnected() && !mockMode ) {
		LocationServices.FusedLocationApi.removeLocationUpdates( apiClient, this );
	}
  }

  /* Control the power/accuracy of requests we're making for location */
  public void setLocationMode( int mode )
  {
    if( mockMode ) {
    	ALog.logVerbose( "PlayServicesProvider", "Not changing activity settings b/c we're in mock mode" );
    	return;
    }

    // Maps 0 fine, 1 balanced, 2 coarse, 3 passive, 4 rapid. Asking for the request already in
    // use, or for any other number, changes nothing.
    if( mode == 0 && locationRequest != fineLocationRequest )
    {
      applyLocationRequest( fineLocationRequest );
    }
    else if( mode == 1 && locationRequest != balancedLocationRequest )
    {
      applyLocationRequest( balancedLocationRequest );
    }
    else if( mode == 2 && locationRequest != coarseLocationRequest )
    {
      applyLocationRequest( coarseLocationRequest );
    }
    else if( mode == 3 && locationRequest != passiveLocationRequest )
    {
      applyLocationRequest( passiveLocationRequest );
    }
    else if( mode == 4 && locationRequest != rapidLocationRequest )
    {
      applyLocationRequest( rapidLocationRequest );
    }
  }

  /**
   * Three cases. When connected, the request is stored, sent to the fused API and logged. When
   * idle, setLocationUpdates stores it and connects. While a connection is in progress, it is only
   * stored, and onConnected applies it.
   */
  private void applyLocationRequest( LocationRequest request )
  {
    if( apiClient.isConnected() )
    {
      locationRequest = request;
      LocationServices.FusedLocationApi.requestLocationUpdates( apiClient, locationRequest, this );
      ALog.logMap(
          MutableMap.of( "location_power_settings",
              MutableMap.of( 
                  "priority", locationRequest.getPriority(), 
                  "interval", locationRequest.getInterval(),
                  "fastest_interval", locationRequest.getFastestInterval(),
                  "smallest_displacement", locationRequest.getSmallestDisplacement() ) ) );
    }
    else if( !apiClient.isConnecting() )
    {
      setLocationUpdates( true, request );
    }
    else
    {
      locationRequest = request;
    }
  }

  /**
   * Returns null unless apiClient.isConnected() is true and a location is available.
   */
  public AutomaticLocation getLastLocation()
  {
    if( apiClient.isConnected() )
    {
      Location location = LocationServices.FusedLocationApi.getLastLocation( apiClient );
      if( location != null )
      {
        // Tagged with the priority of the current request, which may not be the request that
        // produced this fix.
        return new AutomaticLocation( location, locationRequest.getPriority() );
      }
    }
    return null;
  }

  @Override
  public void onLocationChanged( Location location )
  {
    // Posted for every fix, before the device and VIN checks below.
    super.postEvent( new ProviderEvents.LocationChangedEvent( new AutomaticLocation( location, locationRequest
        .getPriority() ) ) );
    Log.warning( "PlayServicesProvider", "Got location with acc: " + location.getAccuracy() );
    
    AutomaticDevice device = AndroidHardwareDevice.currentDeviceRef().get();
	if( device == null ) {
		ALog.logInfo( "Warning: Not reporting location because device was disconnected." );
	    return;
	}
	
	// Prefers the last link's associated vehicle. The device's own VIN is used only when there is
	// no link info or the link has no vehicle.
	String vin = null;
	if( LinkInfoManager.lastConnectedLinkInfo == null || LinkInfoManager.lastConnectedLinkInfo.associatedVehicle == null ) {
		if( device != null && device.vehicleVin() != null ) {
			vin = device.vehicleVin();
		}
	}
	if( vin == null && LinkInfoManager.lastConnectedLinkInfo != null && LinkInfoManager.lastConnectedLinkInfo.associatedVehicle != null ) {
			vin = LinkInfoManager.lastConnectedLinkInfo.associatedVehicle;
	}
		
	if( vin != null ) {
		AutomaticService.broadcastEvent( new com.peltanor.net.events.Location( vin, location.getLatitude(), location.getLongitude() ) );
		
		// Listeners get only fixes under 10 minutes old with accuracy under 200 m. The lock
		// matches the list's own monitor, so iteration cannot overlap add or clear.
		if( isRecent( location ) ) 
		{
			synchronized( locationListeners )
			{
		  		for( LocationCallbackListener listener : locationListeners ) {
		  			listener.onLocation( location );
		  		}
		  	}
		}
	} else {
		ALog.logInfo( "Warning: Not reporting location because last connected device was null" );
	}
  }
  
  /**
   * Receives bus events only while registered by startMockTrip. Each drive-data batch advances the
   * mock route to the timestamp in its first record's "ts" entry, sets that as the mock fix and
   * feeds it through onLocationChanged. Once the route runs out, it ends the trip.
   */
  @Subscribe
  public void mockLocationDriveEventTimestampSync( HardwareEvents.DriveDataReadEvent driveEvent )
  {
	  if( mockMode ) {
		if( mockLocations.hasNextLocation() ) {
			if( driveEvent != null && driveEvent.data() != null && driveEvent.data().size() > 0 && driveEvent.data().get( 0 ).get( "ts" ) != null ) {
				Long timestamp = (Long)driveEvent.data().get( 0 ).get( "ts" );
				// Batches stamped more than 30 days before now are logged and skipped, and the
				// route does not advance.
				if( timestamp < System.currentTimeMillis() - TimeUnit.DAYS.toMillis( 30 ) ) {
					ALog.logInfoWithDetail( "MOCK_LOCATION", "Error: Drive data was with timestamp over 30 days old!  Trip will not process!" );
				} else {
					Location location = mockLocations.nextLocation( timestamp );
					LocationServices.FusedLocationApi.setMockLocation( apiClient, location );
					onLocationChanged( location );
				}
			} else {
				ALog.logError( "MOCK LOCATION", "Didn't find timestamp in DriveData" );
			}
		} else {
			// mockMode is cleared before setLocationMode(3), because that call is ignored while
			// mock mode is on; this restores the passive request.
			EventBus.getSharedBus().unregister( this );
			LocationServices.FusedLocationApi.setMockMode( apiClient, false );
			mockMode = false;
			setLocationMode( 3 );
			DebugActivity.logMessage( "Mock run completed" );
			EventBus.getSharedBus().post( new MockRunCompletedEvent() );
		}
	}
  }

  /**
   * Reconnects with the current request or shuts down, as setLocationUpdates does.
   */
  public void toggleLocationUpdates( boolean onOff )
  {
    setLocationUpdates( onOff, locationRequest );
  }

  /***
   * Starts location updates, or stops location and activity updates and disconnects
   */
  public void setLocationUpdates( boolean onOff, LocationRequest request )
  {
    // If already connected, the given request is not stored or applied here.
    if( onOff ) {
      if( !apiClient.isConnected() )
      {
        locationRequest = request;
        apiClient.connect();
      }
    }
    else
    {
      // Turning off removes location and activity updates, cancels the PendingIntent and
      // disconnects. Nothing is done if the client is not connected.
      activityType = -1;

      if( apiClient.isConnected() )
      {
        LocationServices.FusedLocationApi.removeLocationUpdates( apiClient, this );
        ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates( apiClient, activityPendingIntent );
        activityPendingIntent.cancel();
        apiClient.disconnect();
      }
    }
  }

  @Override
  public void onConnected( Bundle bundle )
  {
    ALog.logInfoTag( "PlayServicesProvider", "Google play services connected! " + apiClient );
    if( apiClient.isConnected() )
    {
      // Applies whatever request setLocationMode, applyLocationRequest or addLocationListener
      // stored while disconnected.
      LocationServices.FusedLocationApi.requestLocationUpdates( apiClient, locationRequest, this );
      // setEnabled( true ) before the connection leaves the activity request to this point.
      if( enabled ) {
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates( apiClient, activityIntervalMillis, activityPendingIntent );
      }
      LogManager.getInstance().logEvent(
          MutableMap.of( "google_play_services", MutableMap.of( "status", "google_api_client_connected" ) ) );
    }
  }

  @Override
  public void onConnectionSuspended( int cause )
  {
    // Only logs; nothing here reconnects after a suspension or failure.
    LogManager.getInstance().logEvent(
        MutableMap.of( "google_play_services",
            MutableMap.of( "status", "disconnected", "cause", cause ) ) );

    ALog.logError( "PlayServicesProvider", "Google play services disconnected" );
  }

  @Override
  public void onConnectionFailed( ConnectionResult result )
  {
    LogManager.getInstance().logEvent(
        MutableMap.of( "google_play_services", MutableMap.of( "status", "connection_failed" ) ) );
    
    ALog.logError( "PlayServicesProvider", "Google play services connection failed" );

  }

  public void clearLocationListeners()
  {
    // Uses the same lock as the iteration in onLocationChanged.
    synchronized ( locationListeners )
    {
      locationListeners.clear();
    }
  }

  public void addLocationListener( LocationCallbackListener locationListener )
  {
	  // While connected, each add requests fine updates but leaves locationRequest unchanged; else
	  // fine becomes the request that onConnected makes. The same listener can be added twice.
	  if( apiClient.isConnected() ) {
		  LocationServices.FusedLocationApi.requestLocationUpdates( apiClient, PlayServicesProvider.fineLocationRequest, this );
	  } else {
		  setLocationUpdates( true, PlayServicesProvider.fineLocationRequest );
	  }
	  locationListeners.add( locationListener );
  }

  /**
   * The order matters: the rapid request is applied before mockMode is set, because
   * setLocationMode ignores calls once mock mode is on. The first mock fix is stamped with the
   * current time. The method always returns true.
   */
  public boolean startMockTrip( MockLocationList locations )
  {
	LocationServices.FusedLocationApi.setMockMode( apiClient, true );
	DebugActivity.logMessage( "BEGIN MOCK TRIP" );
	EventBus.getSharedBus().register( this );
	setLocationMode( 4 );

	this.mockLocations = locations;
	mockMode = true;
	LocationServices.FusedLocationApi.setMockLocation( apiClient, mockLocations.nextLocation( System.currentTimeMillis() ) );

	return true;
  }
  
  public Boolean isPlayServicesFunky() {
    return prefs.getBoolean( "PLAY_SERVICES_IS_FUNKY", false );
  }

  /**
   * Only writes the preference. The static playServicesFunky copy was read in the constructor and
   * is not updated here.
   */
  public void setPlayServicesFunky( Boolean playServicesFunky ) {
    prefs.edit().putBoolean( "PLAY_SERVICES_IS_FUNKY", playServicesFunky ).apply();
  }

  /**
   * Checks GPS, then network, then passive last-known fixes, and returns the first one fresh
   * within 10 s with accuracy under 200 m, or null. Example: a 30-s-old GPS fix is skipped, and a
   * 3-s-old network fix with 50 m accuracy is returned.
   */
  public Location getLastKnownLocation() {
    Location loc = null;
    LocationManager locationManager = (LocationManager)AutomaticApplication.getAppContext().getSystemService( Context.LOCATION_SERVICE );
    loc = locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
    if(!isFreshLocation(loc, lastKnownMaxAgeMillis)) {
      loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      if(!isFreshLocation(loc, lastKnownMaxAgeMillis)) {
        loc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if(!isFreshLocation(loc, lastKnownMaxAgeMillis)) {
          loc = null;
        }
      }
    }
    return loc;
  }

  public boolean isRecent( Location location ) {
    return isFreshLocation(location, cachedLocationMaxAgeMillis);
  }

  /**
   * All bounds are strict. A timestamp of 0, a fix exactly maxAgeMillis old, or accuracy of
   * exactly 200 m all fail.
   */
  public boolean isFreshLocation( Location location, long maxAgeMillis ) {
    return location != null 
        && location.getTime() > 0
        && location.getTime() > System.currentTimeMillis() - maxAgeMillis 
        && location.getAccuracy() < 200;
  }
}
