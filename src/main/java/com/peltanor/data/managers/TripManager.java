/*
 * Carries a drive from drive-state events on the shared event bus through log upload to trip
 * processing, and keeps one drive cell state that the bus and the service notification both show.
 * A drive end schedules a delayed upload. LogUploadCallback then sends batches one by one,
 * retrying with growing delays, and once no logs remain it waits and posts a network-only trip
 * request. onTripResponse either finishes or re-requests trips until the returned data covers the
 * upload, and finishProcessing stores the outcome in uploadStatus and posts
 * TripManagerFinishedEvent. The same singleton also silences and answers calls while driving,
 * raises low-fuel warnings, builds a parking-map notification from the last trip and the parked
 * location, and downloads firmware.
 */
package com.peltanor.data.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;

import com.peltanor.AutomaticApplication;
import com.peltanor.R;
import com.peltanor.account.AutomaticAccountService;
import com.peltanor.cache.Token;
import com.peltanor.cache.WeekIndex;
import com.peltanor.data.UserInfo;
import com.peltanor.data.Vehicle;
import com.peltanor.data.logging.TripToken;
import com.peltanor.data.logging.UploadBatch;
import com.peltanor.eventbus.EventBus;
import com.peltanor.eventbus.Events;
import com.peltanor.exceptions.FilesystemException;
import com.peltanor.exceptions.FirmwareDownloadException;
import com.peltanor.guava.collect.MutableMap;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.hardware.DeviceFeatures;
import com.peltanor.hardware.HardwareEvents;
import com.peltanor.hardware.protocol.firmwareupdate.FirmwareUpdateType;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.RequestsInternal;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.net.events.State;
import com.peltanor.net.servicebinding.DriveState;
import com.peltanor.service.AutomaticService;
import com.peltanor.states.DriveStateMachineEvents;
import com.peltanor.ui.debug.DebugActivity;
import com.peltanor.ui.insights.DriveCellState;
import com.peltanor.ui.rate.RateManager;
import com.peltanor.util.ALog;
import com.peltanor.util.AsyncRunnable;
import com.peltanor.util.LocationUtils;
import com.peltanor.util.Log;
import com.peltanor.util.MapUtils;
import com.peltanor.util.TimeUtils;
import com.peltanor.util.Utils;
import com.peltanor.util.debug.events.TripManagerFinishedEvent;
import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.impl.cookie.DateUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * - Tracks the drive state and uploads the logged trip data, then waits for the processed trips to arrive as expected.
 * - Also handles Do Not Disturb, parked location notifications and firmware downloads.
 */
public class TripManager {

	/**
	 * Delay between a drive ending and its upload starting, passed to scheduleUpload by endDrive;
	 * 10000 ms.
	 */
	private static final long    tripEndDelayMs    = TimeUnit.SECONDS.toMillis(10);
	/**
	 * Wait after the last batch uploads before processRunnable requests trips; 30000 ms.
	 */
	private static final long    processingDelayMs = TimeUnit.SECONDS.toMillis(30);
	public static final  String  TAG               = TripManager.class.getSimpleName();

	/**
	 * Written as upload_reason into the log metadata by addUploadMetadata; endDrive sets
	 * TRIP_ENDED and cronUpload sets CRON.
	 */
	public enum UploadReason {TRIP_ENDED, CRON, CHUNKING, CRASH_ALERT, NONE}
	/**
	 * Wait in ms before each trip re-request. onTripResponse increments tripRetryCount before
	 * indexing, so the first retry posts index 1 (20000 ms) and the twelfth posts index 12 (120000
	 * ms).
	 */
	private static final int[] tripRetryDelays   = {10000, 20000, 30000, 35000, 40000, 45000, 50000, 55000, 60000, 60000, 120000, 120000, 120000};
	/**
	 * Wait in ms before each upload retry. failure increments uploadRetryCount before indexing, so
	 * the first retry waits 8000 ms and the thirteenth 120000 ms.
	 */
	private static final int[] uploadRetryDelays = {5000, 8000, 10000, 12000, 15000, 20000, 25000, 30000, 40000, 50000, 60000, 120000, 120000, 120000};

	/**
	 * 13 with the table above: once uploadRetryCount reaches it, the next upload failure ends the
	 * cycle as FINISHED_FAILED_UPLOAD.
	 */
	private static int     maxUploadRetries = uploadRetryDelays.length - 1;
	/**
	 * 12: after twelve scheduled trip retries, the next response that does not cover the data ends
	 * as FINISHED_FAILED_PROCESSING.
	 */
	private static int     maxTripRetries   = tripRetryDelays.length - 1;
	/**
	 * Bound to the main looper, so retries and the processing wait posted from network callbacks
	 * run on the UI thread.
	 */
	static         Handler mainHandler      = new Handler(Looper.getMainLooper());
	/**
	 * Holds an UploadStatus value (WORKING 0, RETRYING 2) while a cycle runs, or a FinishedStatus
	 * value once it ends. The two sets of numbers do not overlap, so startUpload, canUpload and
	 * retryFailedUpload can tell them apart.
	 */
	public int uploadStatus = FinishedStatus.NOT_FINISHED;
	private UploadReason uploadReason = UploadReason.NONE;
    /**
     * Changed only through setDriveCellState, so every change is posted on the bus and shown in
     * the notification.
     */
    private DriveCellState cellState = DriveCellState.NONE;
	/**
	 * Set from DriveStartedEvent. onTripResponse compares it with the times the server reports to
	 * decide whether to retry.
	 */
	private long lastTripStartTime = 0;
	/**
	 * Indexes into tripRetryDelays and uploadRetryDelays. endDrive, finishProcessing and reset set
	 * them back to zero, so each cycle starts with the short delays.
	 */
	private int tripRetryCount   = 0;
	private int uploadRetryCount = 0;
	/**
	 * Created lazily by registerNetworkReceiver and reused by later registrations.
	 */
	private NetworkConnectivityBroadcastReceiver networkReceiver;

    // Number of missed calls per caller while Do Not Disturb is on
    private HashMap<String, Integer> missedCallCounts        = new HashMap<String, Integer>();

    // Do not Disturb mode while driving, silences phone
    private AutomaticPhoneListener   phoneListener           = new AutomaticPhoneListener();
    /**
     * The application context, so listeners and receivers registered here are not tied to an
     * activity.
     */
    private Context                  context                 = AutomaticApplication.getAppContext();
    /**
     * True while the phone listener is registered and the ringer is silenced. It stops a second
     * enable and makes disableDoNotDisturb do nothing when already off.
     */
    private boolean                  doNotDisturb;
    /**
     * The ringer mode saved before silencing. disableDoNotDisturb puts it back only if the phone
     * is still silent.
     */
    private int                      previousRingerMode;
    /**
     * End time of the newest trip that produced a parking notification. It is persisted under
     * last_trip_end_time, so older trip responses are still ignored after a restart.
     */
    private long lastTripEndTime;
    /**
     * Limits the level-1 low-fuel notification to once per drive. It is cleared at drive start and
     * whenever fuel is back above the threshold.
     */
    private boolean                  lowFuelWarningShown;

    /** @return the TripManager singleton object */
	public static TripManager getInstance() {
		return Singleton.INSTANCE;
	}

	/**
	 * Posted on mainHandler by onTripResponse. It asks again with a fresh week token and a start
	 * time of 0.
	 */
	private Runnable tripRetryRunnable = new Runnable() {
        @Override
        public void run() {
            requestTrips(null, true, 0L);
        }
    };
	/**
	 * Uses the looper of whichever thread first builds the singleton. It carries the one delayed
	 * upload, so scheduleUpload and startDriving can replace or cancel it.
	 */
	private Handler  handler           = new Handler();
	/**
	 * Re-posts to the main looper, so uploadTripsNow and the upload state it changes always run on
	 * the UI thread, whatever looper handler uses.
	 */
	private Runnable uploadRunnable    = new Runnable() {
		@Override
		public void run() {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					uploadTripsNow();
				}
			});
		}
	};

    private TripManager() {
        // From construction on, the singleton gets drive, hardware and trip events, and new
        // subscribers get the current cell state from driveCellState.
        EventBus.getSharedBus().register(this);
        // Restores the persisted counters, so the missed-call notification comes back after a
        // restart when the stored count is above zero.
        lastTripEndTime = Utils.getDefaultPrefs().getLong("last_trip_end_time", 0);
        missedCallCount = Utils.getDefaultPrefs().getInt("miss_call_count", 0);
        showMissedCallNotification();
    }

    /**
     * Load the drive cell state strings and return the singleton.
     * @return Singleton TripManager instance for this app.
     */
    public static TripManager initialize(Context context) {
        // The strings load before Singleton is touched, so on a first call they are ready before
        // the instance is built.
        DriveCellState.loadStrings(context.getResources());
        return Singleton.INSTANCE;
    }

	/**
	 * Perform startup tasks when a drive starts
	 */
	@Subscribe
	public void startDriving(DriveStateMachineEvents.DriveStartedEvent event) {

		if (event.vehicleVin() != null) { DriveCellState.currentVin = event.vehicleVin(); }

		// Remove any pending upload task while driving
		handler.removeCallbacks(uploadRunnable);
        AutomaticService.broadcastEvent(new State(DriveState.CURRENTLY_DRIVING));
		// DRIVING must be set before configDoNotDisturb below, because
		// enableDoNotDisturbWhileDriving acts only in the DRIVING state.
		setDriveCellState(DriveCellState.DRIVING);
		lastTripStartTime = event.data(); //this is needed to figure out the latest Logs.
		// A new default trip token keyed to this drive's start time.
		TripToken.defaultToken = new TripToken(lastTripStartTime);
        AutomaticApplication.setServiceForeground(true);

		//
		// Perform actions related to DND & getting trip info
		//
        if (!AutomaticApplication.debugLoggingEnabled) { configDoNotDisturb(); }
        // Refreshes the current vehicle's weekly stats at the start of each drive.
        updateVehicleWeekIndex();
        // Lets the level-1 low-fuel warning show once during this drive.
        lowFuelWarningShown = false;

		//Hook to see if the GPS is enabled.  If not, display a notification
        if (!LocationUtils.isGpsEnabled()) {
			//Check to see if this device has GPS to begin with.  If not don't show notifications of bad behavior.
			AutomaticDevice device = AndroidHardwareDevice.currentDeviceRef().get();
			if (device != null && !device.deviceFeatures().contains(DeviceFeatures.GPS)) {
				NotificationManager.showBadLocationNotification();
			}
		}

       // Real-time updates start either way: after the fetched configuration is applied on
       // success, or with the settings already in UserInfo on failure.
       AutomaticClientInternal.client().getConfigurations(new Callback<ResponsesInternal.Configurations>() {
            @Override
            public void success(ResponsesInternal.Configurations configurations, Response response) {
                onConfigurationsReceived(configurations, response);
            }

            public void onConfigurationsReceived(ResponsesInternal.Configurations configurations, Response response) {
                UserInfo.getInstance().applyConfigurations(configurations);
                startRealTimeUpdates();
            }

            @Override
            public void failure(RetrofitError error) { startRealTimeUpdates(); }
        });
	}

	/**
	 * Keep the current VIN and the drive cell state in sync with incoming drive data
	 */
	@Subscribe
	public void driveReadEvent(HardwareEvents.DriveDataReadEvent event) {

		if (event.vehicleVin() != null) { DriveCellState.currentVin = event.vehicleVin(); }

		// If no state is shown yet but the service reports driving, show driving
		if (cellState == DriveCellState.NONE && AutomaticService.getDriveStateName().equals("drive"))
            { setDriveCellState(DriveCellState.DRIVING); }
	}

    /** Update the vehicle's readings from the drive data */
    @Subscribe
    public void updateDriveReadings(HardwareEvents.DriveDataReadEvent event) {
        // Shares DriveDataReadEvent with driveReadEvent, and the bus delivers it to both. Readings
        // for a VIN that VehicleManager does not know are dropped.
        Vehicle v = VehicleManager.getInstance().getVehicle(event.vehicleVin());
        if (v != null && event.data() != null) {
            v.updateFuelLevel(event.data());
        }
    }

	/** Show low fuel warning if the low fuel alert is enabled and fuel level is less than user set threshold */
	@Subscribe
	public void postLowFuelWarning(Events.FuelLevelUpdatedEvent event) {

		// vehicle.vin is read before any check, so each FuelLevelUpdatedEvent must carry a
		// vehicle.
		Vehicle vehicle = event.data();
		UserInfo.VehicleInfo info = UserInfo.getInstance().getVehicleInfo(vehicle.vin);

		if (vehicle.supportsFuelLevel() && info != null) {

			// Level 1 notifies only once per drive through lowFuelWarningShown. Level 2 notifies
			// on every fuel update. Any other result cancels the notification and re-arms level 1.
			switch (getLowFuelLevel(vehicle, info)) {
				case 1:
					if (!lowFuelWarningShown) {
						NotificationManager.showLowFuelNotification(1);
						lowFuelWarningShown = true;
						ALog.logMap(MutableMap.of("low_fuel_level_1_warning",
								MutableMap.of("fuelPercent", vehicle.fuelPercent, "vin", vehicle.vin)));
					}
					break;
				case 2:
					NotificationManager.showLowFuelNotification(2);
					lowFuelWarningShown = true;
					ALog.logMap(MutableMap.of("low_fuel_level_2_warning",
                            MutableMap.of("fuelPercent", vehicle.fuelPercent, "vin", vehicle.vin)));
					break;
				default:
					NotificationManager.cancelLowFuelNotification();
					lowFuelWarningShown = false;
					break;
			}
		}
	}

	/**
	 * Set the tracker to show a "Locating..." style message and disable DND mode if was set
	 */
	@Subscribe
	public void startLocating(DriveStateMachineEvents.LocatingStartedEvent event) {
		if (event.vehicleVin() != null) { DriveCellState.currentVin = event.vehicleVin(); }
        // Moving from DRIVING to LOCATING turns Do Not Disturb off and restores the ringer.
        setDriveCellState(DriveCellState.LOCATING);
        disableDoNotDisturb();
	}

	/**
	 * When we stop locating, it means we are processing
	 */
	@Subscribe
	public void doneLocating(DriveStateMachineEvents.LocatingEndedEvent event) {
		if (event.vehicleVin() != null) { DriveCellState.currentVin = event.vehicleVin(); }
		setDriveCellState(DriveCellState.PROCESSING);
	}

	/**
	 * Trigger a scheduled upload of driving session Logs
	 */
	@Subscribe
	public void endDrive(DriveStateMachineEvents.DriveEndedEvent event) {

		setDriveCellState(DriveCellState.PROCESSING);
		if (event.vehicleVin() != null) { DriveCellState.currentVin = event.vehicleVin(); }
		// Ends the periodic real-time location events for this drive.
		stopRealTimeUpdates();

		// Fresh counters and the TRIP_ENDED reason for the upload scheduled below. A second drive
		// end within 10 s replaces the pending upload rather than adding another.
		uploadRetryCount = 0;
		tripRetryCount = 0;
		uploadReason = UploadReason.TRIP_ENDED;

		scheduleUpload(tripEndDelayMs);
	}

	/** Broadcast the disconnected state when the device disconnects */
	@Subscribe
	public void onDeviceDisconnectedEvent(HardwareEvents.DeviceDisconnectedEvent event) {
        AutomaticService.broadcastEvent(new State(DriveState.DISCONNECTED));
    }

	/**
	 * Produce the current DriveCellState for new subscribers.
	 * @return the latest produced DriveCellState Object
	 */
	@Produce
	public DriveCellState driveCellState() { return cellState; }

	/**
	 * Change the current DriveCellState & post the event.  Also update the background notification accordingly.
	 */
	private void setDriveCellState(final DriveCellState driveCellState) {
		// Only a real change is posted, so repeated calls with the same state send no events. NONE
		// is posted but leaves the notification text as it was. An empty state string falls back
		// to the processing label.
		if (cellState != driveCellState) {
			this.cellState = driveCellState;
			EventBus.getSharedBus().post(this.cellState);
			if (cellState != DriveCellState.NONE) { // Keep the notification text in sync with the current trip tracker state
				String s = cellState.toString();
				NotificationManager.updateServiceNotification((TextUtils.isEmpty(s)) ? context.getString(R.string.last_trip_summary_processing_label) : s);
			}
		}
	}

	/** @return the most recently emitted CellState */
	public DriveCellState getDriveCellState() {
		return cellState;
	}

	/**
	 * Schedule an upload after the given delay, replacing any pending one
	 */
	public void scheduleUpload(long delayMs) {
		// Removing first keeps at most one upload pending, and each call restarts the delay.
		handler.removeCallbacks(uploadRunnable);
		handler.postDelayed(uploadRunnable, delayMs);
	}

	/**
	 * Upload the logs and process the trips afterwards, unless an upload is already in progress.
	 */
	public void uploadTripsNow() {
		startUpload(true);
	}

	/**
	 * Primary workflow process from logging from the car locally to packaging over-the-air then processing and caching
	 * @param processTripsIfNoLogs true if the trips should be requested for processing once the upload is done
	 */
	public void startUpload(boolean processTripsIfNoLogs) {
		// Blocks overlapping cycles. The status stays WORKING until finishProcessing or the
		// empty-batch path replaces it, and stays RETRYING while a retry is pending.
		if (uploadStatus == UploadStatus.WORKING || uploadStatus == UploadStatus.RETRYING) {
			ALog.logInfo("TripManager: Can't package trips--already processing (Status: " + statusName(uploadStatus) + ")");
            return;
        }

		uploadStatus = UploadStatus.WORKING;
		// The upload reason and the log summary are logged as events before the first batch is
		// taken.
		addUploadMetadata();
		LogManager.getInstance().getUploadPending();

		uploadBatch(processTripsIfNoLogs);
	}

	/**
	 * Trigger an immediate 'forced' upload, then retry based on parameters
	 */
	public void forceUploadNow() {
		forceUpload(false);
	}

	/**
	 * Unlike startUpload, this skips the in-progress check and does not set WORKING.
	 */
	public void forceUpload(boolean processTripsIfNoLogs) {
		ALog.logInfo("TripManager: ForceUpload(), refresh when done = " + processTripsIfNoLogs);
		LogManager.getInstance().getUploadPending();
		uploadBatch(processTripsIfNoLogs);
	}

	private void uploadBatch(Boolean refreshTripsWhenDone) {

		// Each call sends one batch, and LogUploadCallback calls back here for the next until none
		// remain. A null pair means nothing to send: the status returns to NOT_FINISHED and, if
		// asked, trips are requested directly. With no vehicle that request fails and the cycle
		// ends as FINISHED_FAILED_PROCESSING.
		Pair<RequestsInternal.UploadData, UploadBatch> uploadBatchPair = LogManager.getInstance().getNextUploadBatch();
		if (uploadBatchPair != null) {
			AutomaticClientInternal.client().apiV3()
					.userUpload(uploadBatchPair.first, new LogUploadCallback(uploadBatchPair.second, refreshTripsWhenDone));
		} else {
			ALog.logInfo("TripManager: getUploadBatch() returned null");
			uploadStatus = FinishedStatus.NOT_FINISHED;
			if (refreshTripsWhenDone && !requestTrips(null, true, 0L)) {
				finishProcessing(FinishedStatus.FINISHED_FAILED_PROCESSING);
			}
		}
	}

	/**
	 * Scheduled attempt to upload the trips.
	 */
	public void cronUpload() {
		// Skipped while a cycle runs, while logged out, and while driving or locating.
		if (canUpload()) {
			ALog.logInfo("TripManager: [CRON] Attempting to upload trips");
			LogManager.getInstance().purgeLogsIfLarge();
			uploadReason = UploadReason.CRON;
			uploadTripsNow();
		} else {
			ALog.logInfo("TripManager: [CRON] Not uploading trips because already processing");
		}
	}

	/** Whether to trigger an upload based on current state / driving vs. stopped */
	public boolean canUpload() {
		return (uploadStatus != UploadStatus.WORKING && uploadStatus != UploadStatus.RETRYING &&
				UserInfo.getInstance().isLoggedIn() &&
				cellState != DriveCellState.DRIVING &&
				cellState != DriveCellState.LOCATING);
	}

	/**
	 * Event Bus: handle the processed trips, retrying while the latest trip does not cover the uploaded data yet
	 */
	@Subscribe
	public void onTripResponse(Events.Trip.Response.Network response) {

		//
		// Trip Processing Retry Logic
		//

		if (response.token.isExpired()) {
			// lastRawDataSeen starts at response.startMillis and below is raised to the newest
			// trip's end. lastNewTripStartTime is response.endMillis.
			long lastRawDataSeen = response.startMillis;
			long lastNewTripStartTime = response.endMillis;
			ResponsesInternal.Trips.Trip[] trips = response.token.getTrips().trips;
			if (lastTripStartTime == 0) { lastTripStartTime = lastNewTripStartTime; } //this means this the first time this trip is being processed.  Save this as the lastTripStartTime.
			if (trips != null && trips.length > 0) {
				lastRawDataSeen = Math.max(lastRawDataSeen,
						Utils.toMillis(trips[0].endEpochTime));
				ResponsesInternal.Trips.Trip mostRecentTrip = trips[0];


				ALog.logInfo("TripManager: lastRawDataSeen = " + TimeUtils.formatDateDefault(lastRawDataSeen) + ", lastTripStartTime = " + TimeUtils.formatDateDefault(lastTripStartTime) +
						", lastNewTripStartTime = " + TimeUtils.formatDateDefault(lastNewTripStartTime) + ", lastTripEndTime = " + TimeUtils.formatDateDefault(Utils.toMillis(trips[0].endEpochTime)));

				// Example: startMillis 1000, endMillis 900, newest trip end 1200 give
				// lastRawDataSeen 1200. Since 900 < 1200, a lastTripStartTime of 1500 leads to a
				// retry (1200 <= 1500), while 1100 falls to the last branch and the trips are
				// accepted.
				if (lastNewTripStartTime >= lastRawDataSeen) {

					finishTripProcessing(response, mostRecentTrip);

				} else if (lastRawDataSeen <= lastTripStartTime) {
                    // Retries repost tripRetryRunnable through mainHandler and set RETRYING, so
                    // startUpload and canUpload hold off until the retry resolves.
                    if (tripRetryCount < maxTripRetries) {
						ALog.logInfo("TripManager: Couldn't process Logs in " + tripRetryCount + " tries; trying again in " + tripRetryDelays[tripRetryCount] + " ms");
						uploadStatus = UploadStatus.RETRYING;
						tripRetryCount++;
						mainHandler.postDelayed(tripRetryRunnable, tripRetryDelays[tripRetryCount]);
					}
					else {
						finishProcessing(FinishedStatus.FINISHED_FAILED_PROCESSING);
					}

				} else {
					//this case is when the latest logged trip is greater than the last trip start time.
					finishTripProcessing(response, mostRecentTrip);
				}
			} else {
				ALog.logInfo("TripManager: event.weekToken.getTrips() was null");
				// With no trips the cycle still finishes successfully, and lastTrip keeps its
				// earlier value.
				finishTripProcessing(response, null);
			}
		} else {
			// A token that has not expired finishes successfully without comparing times or
			// touching the parked notification.
			finishProcessing(FinishedStatus.FINISHED_SUCCESSFULLY);
		}
	}

	private void finishTripProcessing(Events.Trip.Response.Network response, ResponsesInternal.Trips.Trip latestTrip) {
		AutomaticClientInternal.client().getConfigurations();
		ALog.logVerbose(TAG, DriveCellState.currentVin + ":" + response.token.car.vin + ", lastTrip = " + latestTrip);

		if (latestTrip != null) {
			// A null trip keeps the previous lastTrip for the parked-location check.
			this.lastTrip = latestTrip;
		}
		// Marks the trip half of the pair that checkParkedNotification waits for;
		// onParkedLocationResponse supplies the other half.
		tripReady = true;
		checkParkedNotification();
		finishProcessing(FinishedStatus.FINISHED_SUCCESSFULLY);
	}

	private ResponsesInternal.Trips.Trip lastTrip;

    /**
     * @return true if the request could be made successfully, false otherwise
     */
	public boolean requestTrips(Token tokenRequest, boolean forceUpdateTrips, long lastTripStartTime) {
        Vehicle vehicle;
        // Uses the connected device's vehicle first, and the user's current vehicle when no device
        // is connected.
        AutomaticDevice device = AndroidHardwareDevice.currentDeviceRef().get();

        if (device != null) {
            vehicle = VehicleManager.getInstance().getVehicle(device.vehicleVin());
        } else {
            vehicle = UserInfo.getInstance().getCurrentVehicle();
        }

        if (vehicle != null) {

            // A passed token is used as is, and forceUpdateTrips only sets enabled on it. Without
            // one, a week token for now is created and forceUpdateTrips has no effect.
            Token token = tokenRequest;

            // Only add a weeklyToken if a valid one isn't already passed in
            if (token == null) {
                token = WeekIndex.createWeekToken(vehicle, TimeUtils.nowMillis());
            } else if (forceUpdateTrips) {
                token.enabled = true;
            }

			// Both branches post the same network-only request. The active-insurance branch first
			// calls token.contains with Token.referenceTime.
			if(InsuranceManager.getInstance().isCurrentVehicleActive()){
				token.contains(TimeUtils.fromMillis(Token.referenceTime));
				EventBus.getSharedBus().post(new Events.Trip.Request.NetworkOnly(token, lastTripStartTime, true));

			} else {
				EventBus.getSharedBus().post(new Events.Trip.Request.NetworkOnly(token, lastTripStartTime, true));
			}
            ALog.logInfo("Posted Events.Trip.Request.NetworkOnly() with lastTripStartTime = " + lastTripStartTime);
			// Clearing both flags makes checkParkedNotification wait for responses to this
			// request, not earlier ones.
			tripReady = false;
			parkedLocationReady = false;

        } else {
            ALog.logInfo("Current car was null!  Not checking for trips.");
            return false;
        }

		return true;
	}

	/**
	 * Retry from the upload if the last upload or processing failed
	 */
	public void retryFailedUpload() {
		// Restarts only when the tracker is idle or processing and the last cycle failed. A
		// success or a running cycle is left alone.
		if ((cellState == DriveCellState.NONE || cellState == DriveCellState.PROCESSING) &&
				(uploadStatus == FinishedStatus.FINISHED_FAILED_UPLOAD || uploadStatus == FinishedStatus.FINISHED_FAILED_PROCESSING)) {
			ALog.logInfo("TripManager: Detected upload / processing failure--Retrying starting from upload.");
			uploadTripsNow();
		}
	}

	/**
	 * Ends a cycle. It stores the outcome in uploadStatus, which lets startUpload run again,
	 * resets both retry counters, and posts TripManagerFinishedEvent as the last step.
	 */
	private void finishProcessing (int finishedState) {
		uploadStatus = finishedState;
		String status = "Unknown";
		if (finishedState == FinishedStatus.FINISHED_FAILED_PROCESSING)         { status = "PROCESSING FAILED"; }
		else if (finishedState == FinishedStatus.FINISHED_FAILED_UPLOAD)        { status = "UPLOAD FAILED"; }
		else if (finishedState == FinishedStatus.FINISHED_SUCCESSFULLY) {
			status = "SUCCESS";
			// Only a successful finish may prompt for a rating.
			RateManager rateManager = new RateManager();
			rateManager.maybePromptForRating();
		}

		ALog.logInfo("TripManager: Finished, status = " + status);
		tripRetryCount = 0;
		uploadRetryCount = 0;
		// While driving, DRIVING is kept. Otherwise the tracker returns to NONE, and a PROCESSING
		// tracker first writes the processing label, which remains because NONE does not change
		// the notification.
		if (cellState != DriveCellState.DRIVING) {
			if (cellState == DriveCellState.PROCESSING) { showProcessingNotification(); }
			setDriveCellState(DriveCellState.NONE);
		}

		// If the upload or processing failed while offline, retry once the network is back
		if ((uploadStatus == FinishedStatus.FINISHED_FAILED_UPLOAD ||
                uploadStatus == FinishedStatus.FINISHED_FAILED_PROCESSING) &&
				!Utils.isNetworkConnected()) {
			registerNetworkReceiver();
		}

		EventBus.getSharedBus().post(new TripManagerFinishedEvent(finishedState));
	}

	/** Reset the upload state, the retry counters and the default trip token, and turn off Do Not Disturb. */
	public void reset() {
		uploadStatus = FinishedStatus.NOT_FINISHED;
		tripRetryCount = 0;
		uploadRetryCount = 0;

        TripToken.defaultToken = null;
        setDriveCellState(DriveCellState.NONE);
        disableDoNotDisturb();
	}

	private void addUploadMetadata() {
		ALog.logInfo("TripManager: Attempting to upload trips");
		LogManager.getInstance().logEvent(MutableMap.of("upload_reason", uploadReason.name()));
		LogManager.getInstance().logEvent(MutableMap.of("uploaded_filesizes", LogManager.getInstance().getLogSummary()));
	}

    /**
     * Registered for call-state changes only while Do Not Disturb is on. Each ringing call is
     * counted, ended, answered by text message and added to the missed-call notification.
     */
    class AutomaticPhoneListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch(state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    // recordMissedCall returns true in every case, so every ringing call takes
                    // this path.
                    if (recordMissedCall(incomingNumber)) {
                        endCall();
                        sendSms(incomingNumber, "Hi! I'm currently driving but will get back to you later.");
                        showMissedCallNotification();
                    }
                    break;
                default:
            }
        }

        private void sendSms(String number, String msg) {
            ALog.logInfo(TAG + " sending sms to: " + number + ", " + msg);
            // A withheld or empty number gets no reply.
            if (number != null && !number.isEmpty()) {
                SmsManager mSmsMessager = SmsManager.getDefault();
                mSmsMessager.sendTextMessage(number, null, msg, null, null);
            }
        }

        // Ends the ringing call through the hidden ITelephony interface
        private void endCall() {
            ALog.logInfo(TAG + " ending a call");
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            try {
                // Looks up getITelephony on the runtime TelephonyManager class, then endCall on
                // the object it returns. Any failure, such as a missing method or denied access,
                // is logged, and the call is not ended.
                Class c = Class.forName(tm.getClass().getName());
                Method m = c.getDeclaredMethod("getITelephony");
                m.setAccessible(true);
                Object telephonyService = m.invoke(tm);
                Class c2 = Class.forName(telephonyService.getClass().getName());
                Method m2 = c2.getDeclaredMethod("endCall");
                m2.setAccessible(true);
                m2.invoke(telephonyService);
            } catch (Exception e) {
                Crashlytics.logException(e);
                ALog.logError(TAG, e.toString());
            }
        }
    }

	/**
	 * Handles the reply for one batch and drives the rest of the cycle: the next batch, the
	 * delayed trip request, or a retry of the upload through refreshRunnable.
	 */
	private class LogUploadCallback implements Callback {

		private boolean refreshWhenDone = true;
		/**
		 * A retry goes back through uploadBatch, which asks LogManager for the next batch.
		 */
		private Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                uploadBatch(refreshWhenDone);
            }
        };
		/**
		 * Runs after processingDelayMs. If the request cannot be made because no vehicle is found,
		 * the cycle ends as FINISHED_FAILED_PROCESSING.
		 */
		private Runnable		processRunnable = new Runnable() {
            @Override
            public void run() {
                ALog.logInfo("Processing trip runnable is running.");
                if (!requestTrips(null, true, 0L)) {
                    finishProcessing(FinishedStatus.FINISHED_FAILED_PROCESSING);
                }
            }
        };

		private UploadBatch batch;

        public LogUploadCallback(UploadBatch batch1, boolean refresh) {
			refreshWhenDone = refresh;
            batch = batch1;
        }

        public void onUploadSuccess(String serverMsg, Response response) {

            ALog.logInfo("TripManager: Got success string from server: " + serverMsg + ", with response object: " + response);
            DebugActivity.logMessage("Batch has " + batch.chunkParts.size() + " chunkParts left");

            // A chunk that cannot be deleted is reported, and the loop goes on with the rest.
            for (File file : batch.chunkParts) {
                try {
                    FileUtils.forceDelete(file);
                    ALog.logInfo("Successfully deleted: " + file.getName());
                }
                catch (IOException ex) {
                    ALog.logInfo("Fatal error: Could not delete log file :  " + ex.getMessage());
                    Crashlytics.logException(new FilesystemException("Fatal: Can't delete chunk from filesystem!"));
                    Crashlytics.logException(ex);
                    ex.printStackTrace();
                }
            }

			// More chunks in this batch reset the retry count, since the last upload worked, and
			// the next one is sent at once.
			if (batch.hasFiles()) {
				uploadRetryCount = 0;
				ALog.logInfo("TripManager: Found " + batch.getFileCount() + " more chunkParts in log dir, uploading again!");
				uploadBatch(refreshWhenDone);
			}
			else {
				try { FileUtils.forceDelete(batch.file); } //Deleting batch file
				catch (IOException e) {
					e.printStackTrace();
					ALog.logInfo("Fatal error: Could not delete chunk file directory! " + e.getMessage());
					Crashlytics.logException(new FilesystemException("Fatal error: Could not delete chunk file directory!"));
				}

				// With this batch done, any other logs in the directory are still sent before
				// processing starts.
				if (!LogManager.getInstance().hasNoLogFiles()) {
					ALog.logInfo("TripManager: Additional chunks or batches found in the logs dir!  Triggering immediate upload!");
					uploadBatch(refreshWhenDone);
				}
				else {
					ALog.logInfo("No chunks left for batch " + batch.file.getName() + ", so we're done!");
					EventBus.getSharedBus().post(new Events.UploadCompleteEvent(serverMsg));

					// uploadStatus stays WORKING through the wait, so a new cycle cannot start
					// before trips are requested.
					if (refreshWhenDone) {
						ALog.logInfo("TripManager: Waiting to process...");
						mainHandler.postDelayed(processRunnable, processingDelayMs);
					}
					else { finishProcessing(FinishedStatus.FINISHED_SUCCESSFULLY); }
				}
			}
        }

		@Override
		public void success(Object message, Response response) {
			// The body is cast to String, so this callback expects a string from the server.
			onUploadSuccess((String)message, response);
		}

		@Override
        public void failure(RetrofitError retrofitError) {
			// Retry...
            if (retrofitError.getCause() instanceof UnknownHostException || uploadRetryCount >= maxUploadRetries) {
                // Reached when the host cannot be resolved or the retries are used up. No further
                // retry is scheduled, and finishProcessing waits for connectivity if the device is
                // offline.
                finishProcessing(FinishedStatus.FINISHED_FAILED_UPLOAD);
            } else {
                // The count rises before indexing, so it always matches the attempt number in
                // uploadRetryDelays.
                uploadRetryCount++;
                ALog.logInfo("TripManager: Couldn't upload Logs in " + uploadRetryCount + " tries; trying again in " + uploadRetryDelays[uploadRetryCount] + " ms");
                uploadStatus = UploadStatus.RETRYING;
                mainHandler.postDelayed(refreshRunnable, uploadRetryDelays[uploadRetryCount]);
            }
		}
	}

	/**
	 * Turn on Do Not Disturb if the user enabled it in the configuration.
	 */
	private void configDoNotDisturb() {
        ALog.logInfo(TAG + " configDoNotDisturb() is called.  mDoNotDisturb=" + doNotDisturb);
        // Follows the user's setting. Turning it on still requires the DRIVING state.
        if (UserInfo.getInstance().dndEnabled) { enableDoNotDisturbWhileDriving(); }
        else { disableDoNotDisturb(); }
    }

    private void enableDoNotDisturb() {
        ALog.logInfo(TAG + " doNotDisturb() is called");

        TelephonyManager mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Order: register the listener, save the ringer mode and silence the phone, then clear the
        // per-caller counts for this drive.
        mTelephonyMgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        previousRingerMode = audioManager.getRingerMode();
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

        missedCallCounts.clear();
    }

    private void disableDoNotDisturb() {
        ALog.logInfo(TAG + " turnOffDoNotDisturb() is called. mDoNotDisturb=" + doNotDisturb);
        // Acts only after an enable from this class, so the ringer is never touched by a disable
        // without an earlier enable.
        if (doNotDisturb) {
            TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            mTelephonyMgr.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // If the user changed the ringer during the drive, that choice is kept rather than
            // overwritten.
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                audioManager.setRingerMode(previousRingerMode);
            }
            doNotDisturb = false;
        }
    }

    private void enableDoNotDisturbWhileDriving() {
        ALog.logInfo(TAG + " turnOnDoNotDisturb() is called.  mDoNotDisturb=" + doNotDisturb + " mDriveCellState=" + cellState);
        if (cellState == DriveCellState.DRIVING && !doNotDisturb) {
            enableDoNotDisturb();
            doNotDisturb = true;
        }
    }

    /** Turn Do Not Disturb on (only while driving) or off */
    public void setDoNotDisturb(boolean enabled) {
        if (enabled) {
            enableDoNotDisturbWhileDriving();
        }
        else { disableDoNotDisturb(); }
    }
    /** Re-apply the configured Do Not Disturb setting if currently driving */
    public void refreshDoNotDisturb() {
        // Only during a drive, so a settings change takes effect at once without silencing the
        // phone while parked.
        if (cellState == DriveCellState.DRIVING) { configDoNotDisturb(); }
    }

    private int missedCallCount;

    /**
     * Clears the persisted total behind the notification, not the per-caller map.
     */
    public void resetMissedCalls() {
        missedCallCount = 0;
        Utils.getDefaultPrefs().edit().putInt("miss_call_count", missedCallCount).apply();
    }

    /**
     * Counts twice: a persisted total used by the notification, and a per-number count in
     * missedCallCounts. A null number is counted under the null key, which HashMap allows.
     */
    private boolean recordMissedCall(String incomingNumber) {

        missedCallCount++;
        Utils.getDefaultPrefs().edit().putInt("miss_call_count", missedCallCount).apply();

        if (missedCallCounts.containsKey(incomingNumber)) {
            int count = missedCallCounts.get(incomingNumber);
            missedCallCounts.put(incomingNumber, count + 1);
        }
        else {
            missedCallCounts.put(incomingNumber, 1);
        }

        return true;
    }

    private void showMissedCallNotification() {
        if (missedCallCount > 0) {
            NotificationManager.showMissedCallNotification(missedCallCount);
        }
    }

    /**
     * Set by finishTripProcessing and onParkedLocationResponse, and cleared by requestTrips and
     * after each check. The notification needs both to be set.
     */
    private boolean tripReady, parkedLocationReady;
    private Events.ParkedLocation.Response parkedLocation;


    @Subscribe
    public void onParkedLocationResponse(Events.ParkedLocation.Response.Network response) {
        this.parkedLocation = response;
        parkedLocationReady = true;
        checkParkedNotification();
    }

    static void log(String msg) {
        Log.debug("TripManager", msg);
    }

    // Posts the parked notification once both the last trip and the parked location have arrived
    private void checkParkedNotification() {
        log("checkAndPostParkedNotification " + tripReady + " " + parkedLocationReady);
        // Goes on only when the trip and the parked location have the same VIN, compared ignoring
        // case. Only an exact millisecond match between the parked time and the trip end updates
        // the parking notification; otherwise the time gap and distance are logged. Without a
        // matching pair, the processing label is restored if the tracker is still processing.
        if (tripReady && parkedLocationReady) {
            if (lastTrip != null && lastTrip.vin != null && parkedLocation != null && lastTrip.vin
                    .equalsIgnoreCase(parkedLocation.vin)) {
                if (parkedLocation.parkedLocation.timeMs == Utils.toMillis(lastTrip.endEpochTime)) {
                    updateParkingNotification(Utils.toMillis(lastTrip.endEpochTime), lastTrip.endLocationName,
                            parkedLocation.parkedLocation.lat, parkedLocation.parkedLocation.lon, lastTrip.vin);
                } else {
                    float distance = MapUtils.distanceMeters(parkedLocation.parkedLocation.lat, parkedLocation.parkedLocation.lon,
                            lastTrip.endLocationLat, lastTrip.endLocationLon);
                    String msg = "TripManager::checkAndPostParkedNotification mismatch between parked location and last trip. tripEndTime:"
                            + Utils.toMillis(lastTrip.endEpochTime) + " , parkedLocationTime:" +
                            parkedLocation.parkedLocation.timeMs + " distance:" + distance;
                    ALog.logInfo(msg);
                }
            } else {
                if (cellState == DriveCellState.PROCESSING) {
                    showProcessingNotification();
                }
            }
            // Clearing both means a later single response cannot trigger another check alone.
            tripReady = false;
            parkedLocationReady = false;

        }
    }


    private void updateParkingNotification(long tripEndTime, String address, double lat, double lon, String vin) {

        log("updateParkingNotification 1 " + lastTripEndTime + " " + tripEndTime);
        //check timestamps
        if (lastTripEndTime < tripEndTime) {
            // Only a strictly newer trip fetches a map. The new end time is saved first, so
            // postParkingNotification, which accepts equal times, accepts this trip when the map
            // arrives.
            String msg = "updateParkingNotification. new trip end time is greater than that of last trip. delta = " + (tripEndTime -
                    lastTripEndTime) + " calling google static map api.";
            ALog.logInfo(TAG + ": " + msg);
            lastTripEndTime = tripEndTime;
            Utils.getDefaultPrefs().edit().putLong("last_trip_end_time", lastTripEndTime).apply();
            new GoogleStaticMapTask(tripEndTime, address, lat, lon, vin).execute();
        }

        // Notify the account service if the trip ended within the last half hour
        if (lastTripEndTime <= tripEndTime && (Math.abs(System.currentTimeMillis() - tripEndTime) < 1800000L)) {
            // Runs after the block above, so for a newer trip lastTripEndTime already equals
            // tripEndTime. The check is absolute, so an end time up to 1800000 ms on either side
            // of now passes.
            AutomaticAccountService.notifyAppsTripEnded(lastTripEndTime, address, AutomaticApplication.getAppContext());
        }
    }

    public void postParkingNotification(long tripEndTime, String address, Bitmap bitmap, String vin, String latLng) {

        log("updateParkingNotification 2 " + lastTripEndTime + " " + tripEndTime);
        //check timestamps
        if (lastTripEndTime <= tripEndTime) {
            // Equal times pass here because updateParkingNotification stored this end time before
            // starting the map task.
            String msg = "updateParkingNotification. new trip end time is greater than that of last trip. delta = " + (tripEndTime -
                    lastTripEndTime);
            ALog.logInfo(TAG + ": " + msg);
            lastTripEndTime = tripEndTime;
            Vehicle vehicle = VehicleManager.getInstance().getVehicle(vin);
            // Without a known vehicle nothing is shown, though lastTripEndTime in memory has
            // already moved forward.
            if (vehicle != null) {
                NotificationManager.updateServiceNotificationWithParkingLocation(address, bitmap, vehicle.getLabel(), latLng);
                Utils.getDefaultPrefs().edit().putLong("last_trip_end_time", lastTripEndTime).apply();
            }
        } else {
            String msg = "updateParkingNotification. new trip end time is smaller than that of last trip. delta = " + (lastTripEndTime -
                    tripEndTime);
            ALog.logInfo(TAG + ": " + msg);
        }
    }

    /**
     * Fetches the static map in doInBackground off the UI thread and passes it to
     * postParkingNotification in onPostExecute on the UI thread. The bitmap is null if the request
     * or decoding fails.
     */
    class GoogleStaticMapTask extends AsyncTask<Void, Void, Bitmap> {
        long    tripEndTime;
        String address;
        String latLng;
        String url;
        String vin;

        GoogleStaticMapTask(long someTripEndTime, String parsedAddress, double lat, double lon, String v) {
            tripEndTime = someTripEndTime;
            address = parsedAddress;
            latLng = lat + "," + lon;
            vin = v;
            // The base endpoint can be overridden through the default preferences.
            url = Utils.getDefaultPrefs().getString("com.peltanor.AutomaticClient.endpoint.staticmap", "http://maps.googleapis.com/maps/api/staticmap") + "?";
            // Centring 0.0002 degrees south of the spot puts the pin a little above the middle of
            // the image. Size 400x200 at scale 2 asks for an image of twice those pixel
            // dimensions.
            url += "center=" + (lat - 0.0002) + "," + lon;
            url += "&markers=icon:http://cdn.example/android-app-assets/img/insights_ic_parking_pin_64.png%7C" + lat + "," + lon;
            url += "&size=400x200&scale=2&zoom=16&sensor=true";
            url += "&key=YOUR_GOOGLE_MAPS_API_KEY";
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;

            try {
                URL urlData = new URL(url);
                urlConnection = (HttpURLConnection) urlData.openConnection();
                urlConnection.connect();
                // An error status makes getInputStream throw. The catch logs it, and a null bitmap
                // is returned.
                ALog.logVerbose(TAG, "Response from Google Static Map apiV3: " + urlConnection.getResponseCode());
                inputStream = urlConnection.getInputStream();
                bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (Exception e) {
                ALog.logError(TAG, e.toString());
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        ALog.logError(TAG, e.toString());
                    }
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showMap(bitmap);
        }

        protected void showMap(Bitmap bitmap) {
            TripManager.this.postParkingNotification(tripEndTime, address, bitmap, vin, latLng);
        }
    }

	private void showProcessingNotification() {
		NotificationManager.updateServiceNotification(context.getString(R.string.last_trip_summary_processing_label));
	}

	@Subscribe
	public void handleUploadComplete(Events.UploadCompleteEvent event) {
		// Firmware is checked only after an upload that left no log files.
		AndroidHardwareDevice.checkFirmwareUpdates();
	}

	/**
	 * Downloads a firmware file with a conditional GET, so the local copy is replaced only when
	 * the server returns a newer file.
	 */
	public static void downloadFirmware(final File outputFile, final File sharedDirectory, final URL url, final FirmwareUpdateType updateTypeDev, final Runnable onSuccess) {

		new AsyncRunnable() {

			@Override
			public void run() {

				HttpURLConnection connection = null;

				try {
					Log.debug(TAG, "Inside tryDownloadFileFromURL().run()" + updateTypeDev + " " + outputFile.getPath());
					connection = (HttpURLConnection) url.openConnection();
					if (connection != null) {
						String dateFmt = "EEE, d MMM yyyy HH:mm:ss 'GMT'";
						// The local file's timestamp becomes If-Modified-Since. A missing file has
						// timestamp 0, so any server copy counts as newer and is downloaded.
						String ifModifiedSinceText = DateUtils.formatDate(new Date(outputFile.lastModified()), dateFmt);
						connection.setRequestProperty("If-Modified-Since", ifModifiedSinceText);
						ALog.logInfo("TripManager: tryDownloadFileFromUrl::Trying to download file: " + url.toString() + " ifModifiedSince: "
								+ ifModifiedSinceText + " FirmwareUpdateType: " + updateTypeDev);
						connection.connect();

						// On 200 the body overwrites outputFile. Its timestamp is then set from
						// the server's Last-Modified for the next request, and the shared
						// directory for this update type is deleted.
						if (connection.getResponseCode() == 200) {
							Log.debug(TAG, "200 from tryDownloadFileFromURL().url.openConnection()");
							FileOutputStream fos = new FileOutputStream(outputFile);
							InputStream in = null;
							try {
								in = connection.getInputStream();
								IOUtils.copy(in, fos);
							} finally {
								IOUtils.closeQuietly(in);
								fos.close();
							}

							if (connection.getLastModified() > 0) {
								outputFile.setLastModified(connection.getLastModified());
							}

							File newSharedFirmwareDir = new File(sharedDirectory, updateTypeDev.name().toLowerCase());
							if (newSharedFirmwareDir.exists()) {
								FileUtils.deleteDirectory(newSharedFirmwareDir);
							}

							ALog.logInfo("TripManager: tryDownloadFileFromUrl::Response code 200, outputFile: " + outputFile.toString());
						}
						else if (connection.getResponseCode() >= 400) {
							String msg = "TripManager: Error: Couldn't download firmware, http returned: " + connection.getResponseCode();
							ALog.logInfo(msg);
							Crashlytics.logException(new FirmwareDownloadException(msg));
						}
						else { ALog.logInfo("TripManager: tryDownloadFileFromUrl::http returned: " + connection.getResponseCode()); }
					}

					// Runs after any response that threw no exception, including 304 and 4xx. An
					// exception skips it.
					onSuccess.run();
				}
				catch (Exception ex) {
					ALog.logInfoWithDetail("TripManager: Error: IOException in firmware download", ex.getMessage());
					ex.printStackTrace();
				}
				finally { if (connection != null) { connection.disconnect(); } }
			}
		};
	}

	/**
	 * In-progress values for uploadStatus; statusName gives their names.
	 */
	public class UploadStatus {
		public static final int RETRYING    = 2;
		public static final int WORKING    = 0;
	}

	/**
	 * Outcome values for uploadStatus. NOT_FINISHED is also the starting value and marks a cycle
	 * that found nothing to upload.
	 */
	public class FinishedStatus {
		public static final int FINISHED_SUCCESSFULLY     = 1;
		public static final int FINISHED_FAILED_PROCESSING = -2;
		public static final int FINISHED_FAILED_UPLOAD     = -1;
		public static final int NOT_FINISHED               = -99;
	}

	// return 0 no low fuel warning
	//        1 low fuel warning
	//        2 empty
	private static int getLowFuelLevel(Vehicle vehicle, UserInfo.VehicleInfo info) {

		// At 0.05 or below the tank counts as empty, whatever the alert settings. Otherwise level
		// 1 needs the alert on and fuel at or below its level. Example: 0.12 with the alert at
		// 0.15 gives 1, with the alert off it gives 0, and 0.04 gives 2.
		if (vehicle.fuelPercent.floatValue() <= 0.05F) { return 2;  }
        return info.lowFuelAlertOn && vehicle.fuelPercent.floatValue() <= info.lowFuelAlertLevel.floatValue() ? 1 : 0;
	}

	public static boolean isLowFuel(Vehicle vehicle, UserInfo.VehicleInfo info) {
		return getLowFuelLevel(vehicle, info) > 0;
	}

	/** Refresh the current vehicle's data for the current week. */
	private void updateVehicleWeekIndex() {
		Vehicle v = UserInfo.getInstance().getCurrentVehicle();
		if (v != null) { v.fetchWeeklyStats(WeekIndex.getWeekToken(v), context); }
	}

	/** Retry the upload once the network is connected again */
	private void registerNetworkReceiver() {
		ALog.logInfo("TripManager: retryUploadDataOnNetworkAvailable is called");
		if (networkReceiver == null) { networkReceiver = new NetworkConnectivityBroadcastReceiver(); }
		// Each call registers again. The receiver unregisters itself on the first broadcast that
		// finds the network connected.
		context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** Retries a failed upload when the network connects, then unregisters itself */
	class NetworkConnectivityBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without a connection are ignored, so the receiver stays registered until
			// one arrives.
			if (Utils.isNetworkConnected()) {
				ALog.logInfo("TripManager::NetworkConnectivityBroadcastReceiver::onReceive network is connected!");
				retryFailedUpload();
				TripManager.this.context.unregisterReceiver(networkReceiver);
			}
		}
	}

	/**
	 * Timer for the real time location updates
	 */
	private Timer realTimeTimer;

    /** Post real time location upload events periodically if the account requests it */
	private void startRealTimeUpdates() {
		if (UserInfo.getInstance().realTimeLocationUpdateEnabled) {

			ALog.logInfo("Start reporting real time location update");
            // The first event fires after 1000 ms, then every realTimeLocationUpdateFrequency
            // seconds (30 gives 30000 ms). The events are posted from the timer's own thread.
            realTimeTimer = new Timer();
			realTimeTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					EventBus.getSharedBus().post(new Events.RealTimeLocationUploadEvent());
				}
			}, 1000, UserInfo.getInstance().realTimeLocationUpdateFrequency * 1000L);
		}
		else {
            ALog.logInfo("Not going to report real time location update");
        }
	}

	private void stopRealTimeUpdates() {
		if (realTimeTimer != null) {
			// Cancelling and clearing the field means a second stop does nothing.
			realTimeTimer.cancel();
			realTimeTimer = null;
		}
	}

	/** Generate the status name based on the status codes */
	private String statusName(int status) {

		// Codes outside the listed ones, NOT_FINISHED included, get this default name.
		String name = "default (-99)";

		switch (status) {
			case -2: name = "PROCESSING_FAILED"; break;
			case -1: name = "UPLOAD_FAILED"; break;
			case  0: name = "WORKING"; break;
			case  1: name = "SUCCESS"; break;
			case  2: name = "RETRYING"; break;
			default: break;
		}

		return name;
	}

	/** Private managed singleton */
	private static class Singleton {
		/**
		 * Built when Singleton is first accessed. Class initialization runs once even with
		 * concurrent callers, so getInstance and initialize share one instance.
		 */
		static final TripManager INSTANCE = new TripManager();
	}
}
