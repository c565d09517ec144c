/*
 * Runs the phone side of a crash alert, from a detected crash to either contacting emergency
 * services or a user cancellation. The constructor records the crash time and data, clears
 * do-not-disturb and forces a trip upload. init then connects to fused location services and
 * starts an AndroidStateMachine whose stateChanged callback drives each step: a 45-second
 * countdown, creating an incident on the server, cancelling it, aborting and notifying. A paired
 * CrashAlertMapFragment, when present, shows state, countdown and dialogs. shutDown drops the
 * machine and location client and moves to InsightsActivity.
 */
package com.peltanor.data.managers;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;

import com.peltanor.AutomaticApplication;
import com.peltanor.R;
import com.peltanor.crashalert.CrashAlertEvents;
import com.peltanor.crashalert.CrashAlertStateMachine;
import com.peltanor.data.UserInfo;
import com.peltanor.data.Vehicle;
import com.peltanor.hardware.HardwareEvents;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.RequestsInternal;
import com.peltanor.net.ResponsesPublic;
import com.peltanor.platform.Event;
import com.peltanor.provider.PlayServicesProvider;
import com.peltanor.service.AutomaticService;
import com.peltanor.states.AndroidStateMachine;
import com.peltanor.ui.crashalert.CrashAlertMapFragment;
import com.peltanor.ui.insights.InsightsActivity;
import com.peltanor.util.ALog;
import com.peltanor.util.RetryCallback;
import com.peltanor.util.TimeUtils;
import com.peltanor.util.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.zaldetia.states.StateMachine;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CrashAlertManager implements GoogleApiClient.ConnectionCallbacks,
                                                GoogleApiClient.OnConnectionFailedListener,
                                                LocationListener,
                                                StateMachine.StateMachineListener<String> {
    private static final int NOTIFICATION_ID = 1;
    /**
     * Static and shared by all instances. acquireWakeLock sets it and releaseWakeLock releases it.
     */
    private static PowerManager.WakeLock wakeLock;
    private static KeyguardManager.KeyguardLock keyguardLock;
    public static long activityLastLaunchTime;
    /**
     * Crash time in milliseconds, set in the constructor. It becomes the incident timestamp and
     * the cut-off that onLocationChanged uses to accept only later fixes.
     */
    public static Number sCrashTimeStamp;
    /**
     * When set, it is sent as the accel data in the cancellation update. When null,
     * addEmptyAccelData supplies a single zero reading instead.
     */
    private static RequestsInternal.EmergencyUpdate.EmergencyUpdateAccel[] mAccel;

    CrashAlertMapFragment mCrashAlertMapFragment;
    Timer mCancellationTimer;
    /**
     * Seconds left in the cancellation countdown. The initialized state resets it to 45, and each
     * timer tick lowers it by one.
     */
    long mSecondsRemaining;
    private AndroidStateMachine<String> mCrashAlertStateMachine;
    private byte[] mCrashData;
    private GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;


    public CrashAlertManager(HardwareEvents.CrashDetectedEvent crashDetectedEvent) {

        // A missing or empty payload is logged, but the alert still proceeds.
        if(crashDetectedEvent.data() == null || crashDetectedEvent.data().length == 0) {
            ALog.logInfo("Warning: No crash data found in event body.  Starting anyway.");
        }

        // Do-not-disturb is cleared in both TripManager and UserInfo, the same pair that
        // createEmergency's success handler clears again.
        TripManager.getInstance().setDoNotDisturb(false);
        UserInfo.getInstance().dndEnabled = false;
        TripManager.getInstance().forceUploadNow();
        mCrashData = crashDetectedEvent.data();
        sCrashTimeStamp = TimeUtils.nowMillis();
    }

    /**
     * Links the fragment both ways: this manager sends UI updates to it, and the fragment gets a
     * reference back to this manager.
     */
    public void pairWithFragment(CrashAlertMapFragment fragment){
        mCrashAlertMapFragment = fragment;
        mCrashAlertMapFragment.setCrashAlertManager(this);
    }
    
    /**
     * The location connection is started before the state machine, so fixes can already be
     * arriving while the machine moves on from initialized.
     */
    public void init(){
        setUpLocationServices();
        startStateMachine();
    }

    public void shutDown(){
        // Detaches this manager from AutomaticService before the machine is torn down.
        AutomaticService.crashAlertManager = null;

        if(stateMachineIsActive()){
            ALog.logInfo("Crash alert end state: " + mCrashAlertStateMachine.state());
        }

        mCrashAlertStateMachine.removeListener(this);
        mCrashAlertStateMachine.deleteAllTransitions();
        mCrashAlertStateMachine = null;
        if(mGoogleApiClient!=null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        // When the fragment still has an activity, InsightsActivity is started and the alert
        // activity is finished.
        if(mCrashAlertMapFragment!=null && mCrashAlertMapFragment.getActivity()!=null) {
            mCrashAlertMapFragment.getActivity().startActivity(new Intent(mCrashAlertMapFragment.getActivity(), InsightsActivity.class));
            mCrashAlertMapFragment.getActivity().finish();
        }
    }

    /**
     * Each transition is logged and pushed to the fragment, and then the new state's name selects
     * the work below. Several branches feed the next event straight back into the machine.
     */
    @Override
    public void stateChanged(String oldState, final String newState, final Event<?> event) {
        LogManager.getInstance().logEvent(Utils.buildEventParams(oldState, newState, event));

        if(mCrashAlertMapFragment != null) {
            mCrashAlertMapFragment.updateStateUi(newState);
        }


        // Resets the countdown to 45 and stops any old timer. It also removes a stored incident
        // id, so that a cancel in this alert goes down the no-incident path in user_cancelled.
        if (newState.equals("initialized")) {
            mSecondsRemaining = 45;
            if(mCancellationTimer != null) mCancellationTimer.cancel();
            mCancellationTimer = null;

            Utils.removeDefaultPref("eas_incident_id");

            // Only the machine's own start event advances to CrashDetectedEvent. Entering
            // initialized through any other event stays put.
            if (event instanceof StateMachine.StateMachineStart) {
               mCrashAlertStateMachine.handleEvent(new CrashAlertEvents.CrashDetectedEvent(TimeUtils.nowMillis()));
            }
        } else if (newState.equals("determining_location")) {
            // A last known location is shown right away while fresh fixes are still awaited.
            Location lastLocation = LocationTraceManager.getInstance().getLastLocation();
            if(lastLocation != null && mCrashAlertMapFragment != null){
                mCrashAlertMapFragment.onLocationFound(lastLocation);
            }

            mCancellationTimer = new Timer();

            // Runs on the timer thread every second, starting immediately. The tick at 0 s leaves
            // 44, the tick at 44 s leaves 0, and the tick at 45 s stops the alarm and timer and
            // posts CancellationPeriodExpiredEvent.
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    if(mSecondsRemaining == 0) {
                        if(mCancellationTimer != null) mCancellationTimer.cancel();
                        if(mCrashAlertMapFragment != null){
                            mCrashAlertMapFragment.stopAlarmSound();
                        }
                        mCancellationTimer = null;
                        mCrashAlertStateMachine.handleEvent(new CrashAlertEvents.CancellationPeriodExpiredEvent(TimeUtils.nowMillis()));
                    } else {
                        mSecondsRemaining = mSecondsRemaining-1;
                        if(mCrashAlertMapFragment != null && mCrashAlertMapFragment.getActivity() != null){
                            // Countdown display updates are posted to the UI thread, and the
                            // fragment is checked again there because the runnable runs later.
                            mCrashAlertMapFragment.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(mCrashAlertMapFragment != null){ mCrashAlertMapFragment.updateCountdown(mSecondsRemaining); }
                                }
                            });
                        }
                    }
                }
            };

            mCancellationTimer.schedule(timerTask, 0, TimeUnit.SECONDS.toMillis(1)); //every 1s
        }

        else if (newState.equals("ideal_location_found")) {
            // no action needed for this state
        } else if (newState.equals("creating_incident_on_server")) {
            // Builds the incident request from the trace's emergency locations, the crash time,
            // and the vehicle and user details.
            RequestsInternal.Emergency emergency = new RequestsInternal.Emergency();
            emergency.locations = LocationTraceManager.getInstance().getEmergencyLocations();
            emergency.timestamp = sCrashTimeStamp;

            // The connected VIN is the fallback; a current vehicle overrides it and also supplies
            // make and model.
            emergency.vin = UserInfo.getInstance().currentlyConnectedVIN;
            UserInfo userInfo = UserInfo.getInstance();
            Vehicle curVehicle = userInfo.getCurrentVehicle();
            if(curVehicle!=null) {
                emergency.vin = curVehicle.vin;
                emergency.make = curVehicle.make;
                emergency.model = curVehicle.model;
            }
            emergency.userId = userInfo.userId + "";
            emergency.fullName = userInfo.firstName + " " + userInfo.lastName;
            emergency.phone = userInfo.phoneNumber;
            emergency.easEnabled = Utils.booleanToNumber(userInfo.easEnabled);

        	this.createEmergency(emergency);
        } 

        else if (newState.equals("user_cancelled")) {

            // Stops the alarm and location updates. It then either cancels the server incident,
            // when createEmergency stored one, or, when none exists, reports cancellation success
            // locally and shuts down.
            if(mCrashAlertMapFragment != null) mCrashAlertMapFragment.stopAlarmSound();

        	JSONObject jsonobj = new JSONObject();

        	if(mGoogleApiClient != null && mGoogleApiClient.isConnected()){
                   LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient,this);
        	}

        	// Reads 0 when createEmergency has not stored an id or when initialized or
        	// cancellation_succeeded removed it, and 0 is taken to mean no incident.
        	int eas_incident_id = PreferenceManager.getDefaultSharedPreferences(AutomaticApplication.getAppContext()).getInt("eas_incident_id", 0);

        	if(eas_incident_id != 0){
              if(mCrashAlertMapFragment != null) mCrashAlertMapFragment.stopAlarmSound();
              if(mCancellationTimer != null) mCancellationTimer.cancel();
              mCancellationTimer = null;
	        	RequestsInternal.EmergencyUpdate emergencyUpdate = new RequestsInternal.EmergencyUpdate();
	        	
	            if(mAccel == null){
	            	emergencyUpdate = addEmptyAccelData(emergencyUpdate);
	            } else {
	            	emergencyUpdate.accel = mAccel;
	            }
	            
	        	emergencyUpdate.incident_id = eas_incident_id;
	        	// The update carries the incident id, an accel array and event type ACC.
	        	// updateEmergency's callbacks then move the machine to success or failure.
	        	emergencyUpdate.eventType = "ACC";
	        	updateEmergency(emergencyUpdate);
        	}
        	else{
                   if(mCrashAlertMapFragment != null) mCrashAlertMapFragment.stopAlarmSound();
                   if(mCancellationTimer != null) mCancellationTimer.cancel();
                   mCancellationTimer = null;
              // The event is sent only while the machine exists, and shutDown follows straight
              // after.
              if(stateMachineIsActive()) mCrashAlertStateMachine.handleEvent(new CrashAlertEvents.CancellationRequestSucceededEvent(TimeUtils.nowMillis()));
        		shutDown();
        	}


        } else if (newState.equals("checking_location_trace")) {
            // Any stored location counts as accurate and recent. With none, the alert aborts and a
            // fatal log is written.
            if (LocationTraceManager.getInstance().getLocations().size() > 0) {
            	mCrashAlertStateMachine.handleEvent(new CrashAlertEvents.AccurateAndRecentLocationFoundEvent(sCrashTimeStamp.longValue()));
            } else {
            	mCrashAlertStateMachine.handleEvent(new CrashAlertEvents.AbortedDueToLackOfLocation(sCrashTimeStamp.longValue()));
                ALog.logFatal("Fatal: Couldn't get an accurate location fix!");
            }
        } else if (newState.equals("aborted")) {
            // Stops location updates and feeds AbortedDueToTechnicalDifficultiesEvent. A fragment
            // attached to an activity then sounds the alarm and asks the user to stop it.
            if(mGoogleApiClient!=null && mGoogleApiClient.isConnected()){
                       LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
            mCrashAlertStateMachine.handleEvent(new CrashAlertEvents.AbortedDueToTechnicalDifficultiesEvent(TimeUtils.nowMillis()));
            if(mCrashAlertMapFragment!=null && mCrashAlertMapFragment.getActivity() != null) {
                mCrashAlertMapFragment.playAlarm(true);
                mCrashAlertMapFragment.showStopAlarmDialog();
            }
        }

        else if (newState.equals("contacting_emergency_services")) {
            // With no fragment, or a resumed one, only the countdown timer is stopped. Otherwise a
            // local notification tells the user, and the timer is left running.
            if(mCrashAlertMapFragment == null || mCrashAlertMapFragment.isResumed()) {
                if(mCancellationTimer != null) mCancellationTimer.cancel();
                mCancellationTimer = null;
            } else {
                fireLocalNotification(R.string.notification_contacting_emergency_services);
            }
        } else if (newState.equals("emergency_services_cannot_be_contacted")) {
            // Shows the dialog and marker change in the app when the fragment is resumed with an
            // activity, and notifies otherwise. Either way it logs and aborts.
            if(mCrashAlertMapFragment == null || mCrashAlertMapFragment.isResumed()) {
            	if(mCrashAlertMapFragment!=null && mCrashAlertMapFragment.getActivity() != null) {
                    mCrashAlertMapFragment.showNoServicesDialog();
                    mCrashAlertMapFragment.updateMarkerIcon(true);
                }
            } else {
                fireLocalNotification(R.string.notification_emergency_services_unavailable);
            }
            ALog.logFatal("Couldn't contact emergency services!");
            mCrashAlertStateMachine.handleEvent(new CrashAlertEvents.AbortedDueToTechnicalDifficultiesEvent(TimeUtils.nowMillis()));
        } else if (newState.equals("cancellation_succeeded")) {
            // Removes the stored incident id so that a later alert starts without one, then shuts
            // down.
            if(mCrashAlertMapFragment != null) mCrashAlertMapFragment.stopAlarmSound();
        	Utils.removeDefaultPref("eas_incident_id");
        	shutDown();
        } else if (newState.equals("cancellation_failed")) {
            if(mCrashAlertMapFragment != null) mCrashAlertMapFragment.showCancellationFailedDialog();
        }
    }


    /**
     * Forces another trip upload, then posts the incident through RetryCallback with the long
     * backoff. On success the incident id is stored in default preferences for a later cancel,
     * do-not-disturb is cleared, and IncidentCreationRequestSucceededEvent is sent. On failure the
     * failure event is sent. Either event is dropped if the machine has been shut down meanwhile.
     */
    public void createEmergency(RequestsInternal.Emergency params) {
    	TripManager.getInstance().forceUploadNow();
        AutomaticClientInternal.client().apiV3().createEmergency(params,
        		new RetryCallback<ResponsesPublic.EmergencyCreate>(
						"createEmergency",
						params,
						RequestsInternal.Emergency.class,
						RetryCallback.longBackoff,
						new Callback<ResponsesPublic.EmergencyCreate>() {
					@Override
					public void success(ResponsesPublic.EmergencyCreate emergencyCreate, Response response) {
						PreferenceManager.getDefaultSharedPreferences(AutomaticApplication.getAppContext()).edit().putInt("eas_incident_id", emergencyCreate.incidentId.intValue()).apply();
						TripManager.getInstance().setDoNotDisturb(false);
						UserInfo.getInstance().dndEnabled = false;
						if (stateMachineIsActive()) mCrashAlertStateMachine.handleEvent(new CrashAlertEvents.IncidentCreationRequestSucceededEvent(TimeUtils.nowMillis()));
					}

					@Override
					public void failure(RetrofitError retrofitError) {
						if (stateMachineIsActive()) {
							mCrashAlertStateMachine.handleEvent(new CrashAlertEvents.IncidentCreationRequestFailedEvent(TimeUtils.nowMillis()));
							ALog.logFatal("Fatal: Failed to create incident!");
						}
					}
				}));
    }
    
    /**
     * Sends the cancellation update with the same retry policy. Success reports
     * CancellationRequestSucceededEvent, logs and shuts down. Failure reports
     * CancellationRequestFailedEvent and logs the server's reason when a response exists.
     */
    public void updateEmergency(RequestsInternal.EmergencyUpdate emergencyUpdate) {
        AutomaticClientInternal.client().apiV3().updateEmergency(emergencyUpdate, new RetryCallback<String>(
				"updateEmergency",
				emergencyUpdate,
				RequestsInternal.EmergencyUpdate.class,
				RetryCallback.longBackoff,
				new Callback<String>() {
			@Override
			public void success(String s, Response response) {
				if(stateMachineIsActive()) mCrashAlertStateMachine.handleEvent(new CrashAlertEvents.CancellationRequestSucceededEvent(TimeUtils.nowMillis()));
				LogManager.getInstance().logMessage("Success: USER CANCELLED 911 CALL");
				shutDown();
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				if(stateMachineIsActive()) mCrashAlertStateMachine.handleEvent(new CrashAlertEvents.CancellationRequestFailedEvent(TimeUtils.nowMillis()));
				ALog.logFatal("FAILURE TO CANCEL 911 CALL");
				if(retrofitError!=null && retrofitError.getResponse()!=null) {
					LogManager.getInstance().logMessage(retrofitError.getResponse().getReason());
				}
			}
		}));
    }


    private void startStateMachine() {
        // The null check means repeated init calls don't build a second machine. The listener is
        // added before start so the first transition reaches stateChanged.
        if (mCrashAlertStateMachine == null) {
            mCrashAlertStateMachine = new AndroidStateMachine<>(true);
            mCrashAlertStateMachine.setContext(this);
            mCrashAlertStateMachine.registerDefinition(CrashAlertStateMachine.CrashAlertStateMachineDefinition.class);
            mCrashAlertStateMachine.addListener(this);
            mCrashAlertStateMachine.start();
        }
    }

    public String getState() {
        return mCrashAlertStateMachine != null ? mCrashAlertStateMachine.state() : null;
    }

    public AndroidStateMachine<String> getStateMachine(){
        return mCrashAlertStateMachine;
    }
    
    /**
     * False before start, after shutDown, and while the machine reports no state. Callbacks check
     * it before sending events.
     */
    public boolean stateMachineIsActive(){
        return mCrashAlertStateMachine != null && mCrashAlertStateMachine.state() != null;
       }

    public String getTitleWithSecondsRemaining(){
    	// Formats the countdown as two digits: 7 seconds gives " in 00:07", and 0 gives "...".
    	String timeRemaining = mSecondsRemaining > 0 ? " in 00:" + String.format("%02d", mSecondsRemaining) : "...";
    	return AutomaticApplication.getAppContext().getString(R.string.confirm_crash_title) + timeRemaining;
    }

    public void relaunchCrashAlertActivity() {
        // Asks AutomaticService, through a boolean extra, to restart the crash alert screen.
        AutomaticApplication.getAppContext().startService(new Intent(AutomaticApplication.getAppContext(), AutomaticService.class).putExtra("com.peltanor.RESTART_CRASH_ALERT", true));
    }

    public void setUpLocationServices() {
    	
        // Only the first call builds the request and the client; later calls do nothing.
        if (mLocationRequest == null && mGoogleApiClient == null) {     	        	

	    	mLocationRequest = LocationRequest.create();
	        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	        // Asks for high-accuracy fixes every 3 s, accepted as often as every 1 s.
	        mLocationRequest.setInterval(3000L);
	        mLocationRequest.setFastestInterval(1000L);

	        mGoogleApiClient = new GoogleApiClient.Builder(AutomaticApplication.getAppContext())
	                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
	            .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
	                .addApi(LocationServices.API)
	                .build();
	        mGoogleApiClient.connect();
        }
    }

    /**
     * Posts under the fixed NOTIFICATION_ID, so each new notification replaces the previous one.
     * Tapping it opens InsightsActivity through a TaskStackBuilder stack, and FLAG_CANCEL_CURRENT
     * replaces any earlier pending intent.
     */
    public static void fireLocalNotification(int alertId) {
        Context context = AutomaticApplication.getAppContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                                                         .setSmallIcon(R.drawable.abc_btn_check_to_on_mtrl_000)
                                                         .setContentTitle(context.getString(R.string.app_name))
                                                         .setContentText(context.getString(alertId));

        Intent resultIntent = new Intent(context, InsightsActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private RequestsInternal.EmergencyUpdate addEmptyAccelData(RequestsInternal.EmergencyUpdate emg) {
    	// Builds a single reading of 0, 0, 0 stamped with the current time, used when no accel
    	// data is held.
    	RequestsInternal.EmergencyUpdate.EmergencyUpdateAccel $accels[] = new RequestsInternal.EmergencyUpdate.EmergencyUpdateAccel[1];
    	RequestsInternal.EmergencyUpdate.EmergencyUpdateAccel $accel = new RequestsInternal.EmergencyUpdate.EmergencyUpdateAccel();
		$accel.x = 0;
		$accel.y = 0;
		$accel.z = 0;
		$accel.ts = System.currentTimeMillis();
		$accels[0] = $accel;
		emg.accel = $accels;
		return emg;
    }

	@Override
	public void onConnected(Bundle arg0) {
        // Location updates start only once the client has connected.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, PlayServicesProvider.fineLocationRequest, this);
	}

	@Override
	public void onConnectionSuspended(int arg0) {
	}

	@Override
	public void onLocationChanged(Location location) {
		// A fix is kept only if it reports accuracy under 300 m and was taken after the crash
		// time. The first such fix is added to the trace and removes the updates, so one accepted
		// fix ends the search.
		if(location.hasAccuracy() && location.getAccuracy() < 300 && location.getTime() > this.sCrashTimeStamp.longValue()) {
			LocationTraceManager.getInstance().addLocation(location);
	        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
	        if(mCrashAlertMapFragment != null) mCrashAlertMapFragment.onLocationFound(location);
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only resolvable failures are acted on, and only when an activity exists to host the
        // resolution. Other failures are ignored.
        if (connectionResult.hasResolution()) {
            try {
                if (mCrashAlertMapFragment != null && mCrashAlertMapFragment.getActivity() != null) {
                    // Start an Activity that tries to resolve the error
                    connectionResult.startResolutionForResult(mCrashAlertMapFragment.getActivity(), 9000);
                }
            } catch (IntentSender.SendIntentException e) {
                // Log the error
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns the screen on and keeps it fully on until releaseWakeLock. ON_AFTER_RELEASE keeps it
     * lit briefly after release.
     */
    public static void acquireWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(
                                                   PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "CAWAkelock");
        wakeLock.acquire();
    }


    /**
     * The lock is kept, so each resume disables the same one and reenableKeyGuard puts the lock
     * screen back once the alert screen is gone.
     */
    public static void dismissKeyGuard(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardLock == null) {
            keyguardLock = keyguardManager.newKeyguardLock("CAKeyLock");
        }
        keyguardLock.disableKeyguard();
    }

    /**
     * Does nothing when no lock exists. Nulling the field makes the next dismissKeyGuard create a
     * new lock.
     */
    public static void reenableKeyGuard() {
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
            keyguardLock = null;
        }
    }

    public static void forcePhoneWakeup(Activity activity){
        // These flags let the activity show over the lock screen, dismiss it, turn the screen on
        // and keep it on. Navigation is hidden on API 19 and later and dimmed to low profile below
        // that.
        if (activity.getWindow() != null) {
            activity.getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            final View decorView = activity.getWindow().getDecorView();
            if (decorView != null) {
                decorView.setSystemUiVisibility(android.os.Build.VERSION.SDK_INT >= 19 ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }
    }
       public static void releaseWakeLock() {
           // Releases only a lock that is still held, so a second call, or a call before
           // acquiring, does nothing.
           if (wakeLock != null && wakeLock.isHeld()) {
               wakeLock.release();
        }
    }

}
