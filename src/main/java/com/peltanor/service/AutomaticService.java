/*
 * Runs as a long-lived Android service that, once a user is logged in, starts the drive-detection
 * state machine, keeps a recurring wakeup alarm or job armed, and serves bound SDK clients over a
 * Messenger. Client messages arrive in IncomingHandler, which checks tokens, records each client's
 * id in the shared static clientScopes map, and replies through sendMessageToClient, which filters
 * each outgoing event by the scopes approved for that client. onStartCommand is the other entry
 * point: activity-recognition results and control intents are dispatched there to the state
 * machine, foreground mode, notifications and the crash alert. The state machine listener writes
 * the static driveState string, which getDriveState maps to the coarse DriveState reported to
 * clients.
 */
package com.peltanor.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.peltanor.AutomaticApplication;
import com.peltanor.cache.TripCache;
import com.peltanor.data.AutomaticDetectedActivity;
import com.peltanor.data.GlobalPrefsManager;
import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.UserInfo;
import com.peltanor.data.managers.CrashAlertManager;
import com.peltanor.data.managers.LocationTraceManager;
import com.peltanor.data.managers.LogManager;
import com.peltanor.data.managers.MalfunctionManager;
import com.peltanor.data.managers.NotificationManager;
import com.peltanor.data.managers.TripManager;
import com.peltanor.data.managers.VehicleManager;
import com.peltanor.data.managers.cron.CronManager;
import com.peltanor.eventbus.EventBus;
import com.peltanor.eventbus.Events;
import com.peltanor.exceptions.AutomaticException;
import com.peltanor.exceptions.CrashAlertException;
import com.peltanor.guava.collect.MutableMap;
import com.peltanor.hardware.HardwareEvents;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.net.ServiceRequest;
import com.peltanor.net.events.Auth;
import com.peltanor.net.events.BaseEvent;
import com.peltanor.net.events.ConnectedAdapterInfo;
import com.peltanor.net.events.Disconnect;
import com.peltanor.net.events.Handshake;
import com.peltanor.net.events.Logout;
import com.peltanor.net.events.State;
import com.peltanor.net.events.Unauthorized;
import com.peltanor.net.servicebinding.DriveState;
import com.peltanor.net.servicebinding.ServiceEvents;
import com.peltanor.platform.Event;
import com.peltanor.provider.PlayServicesProvider;
import com.peltanor.provider.ProviderEvents;
import com.peltanor.provider.WifiProvider;
import com.peltanor.provider.bluetooth.BluetoothProvider;
import com.peltanor.states.AndroidStateMachine;
import com.peltanor.states.DriveStateMachine;
import com.peltanor.ui.UIEvents;
import com.peltanor.ui.crashalert.CrashAlertMapActivity;
import com.peltanor.ui.debug.DebugActivity;
import com.peltanor.ui.launch.LaunchActivity;
import com.peltanor.util.ALog;
import com.peltanor.util.AsyncRunnable;
import com.peltanor.util.Log;
import com.peltanor.util.Utils;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.zaldetia.states.StateMachine;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The AutomaticService is a Foreground Service bound to the lifecycle of this app.  It's intended to be always running in the background until the
 * user has explicitly logged out, in which the service will stop itself.
 * <p/>
 * When the user is logged in, this service can be elevated to a Foreground Service and a Status Bar Notification is
 * displayed to the user.  When logged out, this service is stopped and the notification is removed.
 * <p/>
 * Upon creation, it starts the Main "state machine", which controls the flow between discrete steps of detecting a drive.
 */
public class AutomaticService extends Service {

    public static String alarmTag = "Alarm";
    /**
     * Set by launchCrashAlert only when crash alerts are enabled; the RESTART_CRASH_ALERT intent
     * reopens the map screen only while this is non-null.
     */
    public static CrashAlertManager crashAlertManager;
    //Current state of the drive state machine, e.g. drive, sleep, bluetooth
    public static String driveState = "unknown";
    /**
     * Maps each bound client's Messenger to the client id it authenticated or handshook with. The
     * keys are the set of clients broadcastEvent reaches, and the value is what hasRequiredScopes
     * hands to BindUtils.getScopes. It is static so the static send methods can read it.
     */
    private static final ConcurrentHashMap<Messenger, String> clientScopes = new ConcurrentHashMap<Messenger, String>();
    /**
     * Clients whose send threw RemoteException. They leave clientScopes only when broadcastEvent
     * drains this list, so a client that fails during a direct reply stays registered until the
     * next broadcast.
     */
    private static final List<Messenger> pendingRemovals = Collections.synchronizedList(new ArrayList<Messenger>());
    public static ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    /**
     * Built once in setupWakeupIntent; scheduleAlarm and cancelAlarm must use this same
     * PendingIntent so AlarmManager.cancel matches the alarm that was set.
     */
    Intent wakeupIntent;
    PendingIntent wakeupPendingIntent;
    AndroidStateMachine<String> stateMachine;
    /**
     * Makes startForeground run only on an off-to-on change.
     */
    private boolean foregroundActive;
    /**
     * Delay before the next wakeup, 5 minutes = 300000 ms; used as the job's minimum latency on
     * Lollipop and later, or as the offset from now for the alarm on older releases.
     */
    private long alarmIntervalMs = TimeUnit.MINUTES.toMillis(5);
    /**
     * 10 minutes = 600000 ms. A stay longer than this is only noticed when the next transition
     * finally fires, not while the machine is still stuck.
     */
    private long stuckStateTimeoutMs = TimeUnit.MINUTES.toMillis(10);
    private Bus eventBus = EventBus.getSharedBus();
    private EventBusHandler eventBusHandler = new EventBusHandler();
    /**
     * Starts at construction time, so the first transition's time_in_last_state is measured from
     * service creation.
     */
    private long lastStateChangeMillis = System.currentTimeMillis();
    /**
     * Single binder shared by every client; replies are addressed to each message's replyTo. The
     * handler is created without a looper argument, so it runs on the thread that builds the
     * service.
     */
    final Messenger messenger = new Messenger(new IncomingHandler());
    /**
     * Counts consecutive 401 responses from token validation in handleAuthRequest; reset on
     * success or when it reaches maxUnauthorizedRetries.
     */
    private int unauthorizedRetries = 0;
    private int maxUnauthorizedRetries = 8;

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before the login check, so the wakeup alarm or job is armed even for a logged-out
        // user.
        setupWakeupIntent();

        // Logged-in-only setup: crash-report and analytics identifiers, singleton creation,
        // optional SIM check, config fetch, upgrade handling, then the state machine.
        Boolean isLoggedIn = UserInfo.getInstance().isLoggedIn();
        if (isLoggedIn) {
            UserInfo ui = UserInfo.getInstance();
            AutomaticApplication.getAnalyticsTracker().set("&uid", String.valueOf(ui.userId));
            Crashlytics.setUserIdentifier(ui.userName);
            Crashlytics.setUserName(ui.userName);
            Crashlytics.setInt("versionCode", Utils.getVersionCode());
            Crashlytics.setString("versionName", Utils.getVersionName());
            Crashlytics.setString("sha", "ac0b468");
            Crashlytics.setString("userName", UserInfo.getInstance().userName);
            // These getInstance calls only force creation of the singletons.
            LogManager.getInstance();
            LinkInfoManager.getInstance();
            if (UserInfo.getInstance().simCheck) {
                // Only when the user's simCheck flag is set; the disable_sim_check intent clears
                // it.
                checkSimCard();
            }
            AutomaticClientInternal.client().getConfigurations();
            BluetoothProvider.getInstance();
            // Runs before startStateMachine, so the trip cache is cleared and reopened before
            // drive detection starts.
            checkAppUpgrade();
            startStateMachine();

            /*
            Inform any SDK clients when the service starts up late in life.
             */
            if (!AutomaticApplication.debugLoggingEnabled) {
                // Skipped while debugLoggingEnabled, the same gate sendEventToClient and the logIn
                // and deviceConnected handlers apply.
                ALog.logInfo("Sending Service Message broadcast: ACTION_PING");
                sendBroadcast(BindUtils.createPingIntent());
            }
        }

        ALog.logMap(MutableMap.of("automatic_service", ("onCreate(), isLoggedIn = " + isLoggedIn)));

        ALog.logMap(MutableMap.of("app_version", Utils.getVersionCode()));

        // Wi-Fi scan scheduling and the singletons below happen whether or not a user is logged
        // in.
        WifiProvider.getInstance().scheduleInitialScan(true);
        VehicleManager.getInstance();       //To instantiate the singleton.
        MalfunctionManager.getInstance();   //To instantiate the singleton.
        GlobalPrefsManager.getInstance();   //To instantiate the singleton.
        TripManager.getInstance();          //To instantiate the singleton.
        LocationTraceManager.getInstance(); //To instantiate the singleton.
    }

    /**
     * Every request other than auth must carry JSON in the FIELD_DATA bundle key with a non-empty
     * token. A null parse result or a missing token fails; an invalid token is also removed
     * through BindUtils.removeToken so later requests with it fail too. The caller has already
     * checked that msg.obj is a Bundle.
     */
    private boolean isRequestAuthorized(final Message msg) {
        Bundle data = (Bundle) msg.obj;
        String jsonRequest = data.getString("com.peltanor.sdk.FIELD_DATA");
        ServiceRequest.BaseRequest r = Utils.getGson().fromJson(jsonRequest, ServiceRequest.BaseRequest.class);
        if (r == null) {
            return false;
        }
        String token = r.token;
        if (token == null || token.isEmpty()) {
            return false;
        }
        if (!BindUtils.isTokenValid(token)) {
            BindUtils.removeToken(token);
            return false;
        }
        return true;
    }


    /**
     * The reply is sent before the client's entry is removed, so hasRequiredScopes can still find
     * the client's id if the Disconnect event needs a scope.
     */
    private void handleClientDisconnect(Message m) {
        sendMessageToClient(m.replyTo, 5, new Disconnect(true));
        clientScopes.remove(m.replyTo);
        ALog.logInfo("Client disconnected! (hashCode: " + m.replyTo.hashCode() + ")");
    }


    /**
     * Replies with command 2 in every outcome except when no user is logged in, where the request
     * is dropped with no reply. Parsing and the login check run on the calling thread; token
     * validation and the later replies happen inside the AsyncRunnable body.
     */
    private void handleAuthRequest(Message m) {
        Bundle data = (Bundle) m.obj;
        final Messenger replyTo = m.replyTo;
        final ServiceRequest.Auth auth = Utils.getGson()
                .fromJson(data.getString("com.peltanor.sdk.FIELD_DATA"), ServiceRequest.Auth.class);


        if (auth == null || auth.oAuthResponse == null) {
            sendMessageToClient(replyTo, 2, new Auth(false,
                    "Couldn't parse auth request!  Can't authenticate!"));
            return;
        }

        if (!UserInfo.getInstance().isLoggedIn()) {
            ALog.logInfo("Service auth asked for a token, but we weren't logged in!  Stopping request.");
            return;
        }

        new AsyncRunnable() {
            @Override
            public void run() {
                String authToken = auth.oAuthResponse.access_token;

                AutomaticClientInternal.UserAuthResponse userAuthResponse = AutomaticClientInternal.client().validateToken(authToken);
                // Three outcomes: no user returned (401 counts toward the retry limit; any other
                // status is reported to the client), a username matching the logged-in user
                // ignoring case (token saved and client registered), or a different user
                // (rejected).
                if (userAuthResponse.user == null) {
                    if (userAuthResponse.statusCode == 401) {
                        // Example: after seven earlier 401s this one makes 8, which meets the
                        // limit of 8, so the counter goes back to 0 and this client gets no "401"
                        // reply and so no prompt to refresh; the next 401 starts counting from 1.
                        unauthorizedRetries += 1;
                        if (unauthorizedRetries >= maxUnauthorizedRetries) {
                            ALog.logInfo("Max 401 retry count reached.  Stopping auth requests until we get another token request.");
                            unauthorizedRetries = 0;
                        } else {
                            sendMessageToClient(replyTo, 2, new Auth(
                                    false, "401"));
                            ALog.logInfo("Warning: Service Binding Token expired!  Sending refresh request...");
                        }
                    } else {
                        sendMessageToClient(replyTo, 2, new Auth(
                                false, String.valueOf(userAuthResponse.statusCode)));
                        ALog.logInfo("SDK Error: Couldn't parse user! Not authorizing!");
                        Crashlytics.logException(new AutomaticException("SDK Error: Couldn't parse user! Not authorizing!"));
                    }
                } else if (UserInfo.getInstance().userName.equalsIgnoreCase(userAuthResponse.user.username)) {
                    unauthorizedRetries = 0;
                    BindUtils.saveToken(auth.clientId, auth.oAuthResponse);
                    // The client is registered before the reply is sent, so the Auth reply can
                    // pass the scope check if it needs this client's scopes.
                    clientScopes.put(replyTo, auth.clientId);
                    // A successful reply carries the current coarse drive state.
                    sendMessageToClient(replyTo, 2, new Auth(getDriveState()));
                    ALog.logInfo("Client successfully authenticated.  (hashCode: " + replyTo.hashCode() + ")");
                } else {
                    sendMessageToClient(replyTo, 2, new Auth(false,
                            "User Mismatch: The user logged in to core Automatic app must be the same account as the user trying to bind to the service."));
                }
            }
        };
    }

    /**
     * Serializes the event with Gson into the FIELD_DATA bundle key and sends it with commandId as
     * Message.what. An event the client lacks scopes for is dropped with only a log line. A
     * RemoteException does not reach the caller; the client is queued in pendingRemovals instead.
     */
    private static void sendMessageToClient(Messenger client, int commandId,
            BaseEvent message) {
        if (!hasRequiredScopes(client, message)) {
            ALog.logInfo("Error: Client " + client.hashCode() + " does not have the required scope for this operation.  Cancelling.");
            return;
        }
        Bundle b = new Bundle();
        b.putString("com.peltanor.sdk.FIELD_DATA", Utils.getGson().toJson(message));

        try {
            Message m = Message.obtain(null, commandId, b);
            client.send(m);
            ALog.logInfo("Sent Service Message to client " + client.hashCode() + ": " + message.toString());
        } catch (RemoteException e) { //Remote client has gone away / crashed.
            pendingRemovals.add(client);
        }

    }

    /**
     * Uses the event's own CMD as the command id. Null events or commands are dropped, and nothing
     * is sent while debugLoggingEnabled; the auth and disconnect replies call sendMessageToClient
     * directly and so bypass that gate.
     */
    private static void sendEventToClient(Messenger client, BaseEvent baseEvent) {
        if (baseEvent == null || baseEvent.CMD == null) {
            ALog.logInfo("Error: Command or message cannot be null!  Not sending message.");
            Log.debug("ServiceBinding", "Error: Command or message cannot be null!  Not sending message.");
        } else {
            if (AutomaticApplication.debugLoggingEnabled) {
                ALog.logInfo("Warning: Not sending broadcast message because the user is in Setup.");
            } else {
                sendMessageToClient(client, baseEvent.CMD, baseEvent);
            }
        }
    }

    /**
     * A null requiredScopes array denies; one equal to SCOPE_NONE allows without looking up the
     * client. Otherwise the client's id in clientScopes selects its approved scopes, and each
     * required scope must match an approved entry equal to "scope:" plus the scope, ignoring case.
     * Example: required {"location"} passes with approved ["SCOPE:LOCATION"] but fails with
     * ["location"]. A non-null, empty array that isn't SCOPE_NONE passes whenever the client has
     * at least one approved scope.
     */
    private static boolean hasRequiredScopes(Messenger client, BaseEvent message) {
        if (message.requiredScopes == null) {
            ALog.logInfo("Error: Required scope cannot be null");
            return false;
        }
        if (Arrays.equals(message.requiredScopes, ServiceEvents.SCOPE_NONE)) {
            return true;
        }

        List<String> approvedScopes = BindUtils.getScopes(clientScopes.get(client));

        if (approvedScopes == null || approvedScopes.size() == 0) {
            ALog.logInfo("Error: No scopes were approved!  Nothing will be sent!");
            return false;
        }

        for (String scope : message.requiredScopes) {
            boolean found = false;
            for (String approvedScope : approvedScopes) {
                if (approvedScope.equalsIgnoreCase("scope:" + scope)) {
                    found = true;
                }
            }
            if (!found) {
                ALog.logInfo("Error: Didn't find scope: " + scope + " in approvedScopes: " + ArrayUtils.toString(approvedScopes) +
                        " (requires: " + ArrayUtils.toString(message.requiredScopes) + ")");
                return false;
            }
        }
        return true;
    }


    /**
     * Sends to each client currently in clientScopes; the keySet is a live view of the map.
     * Locking on clientScopes serializes concurrent broadcasts, but put and remove elsewhere don't
     * take this lock.
     */
    public static void broadcastEvent(BaseEvent baseEvent) {
        Set<Messenger> clientMessengers = clientScopes.keySet();
        synchronized (clientScopes) {
            for (Messenger m : clientMessengers) {
                sendEventToClient(m, baseEvent);
            }
            if (pendingRemovals.size() > 0) {
                // Iterating a synchronizedList must hold its lock; the dead clients are removed
                // only after every client has been sent to.
                synchronized (pendingRemovals) {
                    for (Messenger m : pendingRemovals) {
                        clientScopes.remove(m);
                    }
                    pendingRemovals.clear();
                }
            }
        }
    }

    /**
     * Maps state id strings to the coarse DriveState. Any id not listed, including the initial
     * "unknown", stays UNKNOWN. Example: "deep_sleep" gives DISCONNECTED and "ignition.wait" gives
     * IGNITION_WAIT.
     */
    private DriveState getDriveState() {
        DriveState state = DriveState.UNKNOWN;

        if (driveState.equals("drive")) {
            state = DriveState.CURRENTLY_DRIVING;
        } else if (driveState.equals("sleep") || driveState.equals("bluetooth") ||
                driveState.equals("bad.btooth") || driveState.equals("deep_sleep")
                || driveState.equals("accel") || driveState.equals("wifi")) {
            state = DriveState.DISCONNECTED;
        } else if (driveState.equals("ignition.wait")) {
            state = DriveState.IGNITION_WAIT;
        } else if (driveState.equals("end_drive")) {
            state = DriveState.END_DRIVE;
        }
        return state;
    }

    /**
     * Empty string when no link has been connected.
     */
    private String getLinkMacAddress() {
        return LinkInfoManager.lastConnectedLinkInfo != null ? LinkInfoManager.lastConnectedLinkInfo.macAddress : "";
    }


    private void setupWakeupIntent() {
        wakeupIntent = new Intent(this, ServiceWakeupReceiver.class);
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with request code 15 for this
        // intent and replaces it, so the field always holds the live one.
        wakeupPendingIntent = PendingIntent.getBroadcast(this, 15, wakeupIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        scheduleAlarm();
    }

    /**
     * Synchronized, and covers three cases: logged in with no machine builds one, logged in with a
     * machine resumes it, and logged out does nothing. Both the service and eventBusHandler are
     * registered on the bus only here, so launchCrashAlert and the EventBusHandler subscribers
     * receive events only while a machine exists. The listener is added before registerDefinition
     * and start so the first transition is observed. The preference records that the machine is
     * running.
     */
    private synchronized void startStateMachine() {
        if (UserInfo.getInstance().isLoggedIn() && stateMachine == null) {
            PlayServicesProvider.getInstance().toggleLocationUpdates(true);
            CronManager.runAll();
            stateMachine = new AndroidStateMachine<String>(true);
            stateMachine.setContext(this);
            eventBus.register(eventBusHandler);
            eventBus.register(this);
            //Listens for all drive state changes.
            stateMachine.addListener(new StateMachine.StateMachineListener<String>() {
                @Override
                public void stateChanged(String originId, String destinationId, Event<?> firingEvent) {
                    // Null ids and event names become the text "null" for logging only.
                    String oldId = originId != null ? originId : "null";
                    String newId = destinationId != null ? destinationId : "null";
                    String myFiringEvent = firingEvent != null ? firingEvent.name() != null ? firingEvent.name() : "null" : "null";
                    // Example: last change at 1000000 ms and this one at 1700000 ms gives 700000
                    // ms, above 600000, so the stuck-state error is logged.
                    long timeInLastState = System.currentTimeMillis() - lastStateChangeMillis;
                    if (LogManager.getInstance().isLoggingEnabled()) {
                        LogManager.getInstance().logEvent(MutableMap.of("transition", MutableMap.of("to", newId, "from", oldId, "event", myFiringEvent, "time_in_last_state", timeInLastState)));
                    }
                    if (timeInLastState > stuckStateTimeoutMs) {
                        LogManager.getInstance().logMessage("Error: Stuck in last state for " + timeInLastState + " ms");
                    }
                    lastStateChangeMillis = System.currentTimeMillis();
                    // The static field is what getDriveState and getDriveStateName read; it is
                    // updated after logging.
                    driveState = destinationId;
                }
            });
            stateMachine.registerDefinition(DriveStateMachine.class);
            stateMachine.start();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("settings_key_statemachine", true).apply();
            //Just to make sure the notification is set
            setForegroundMode(UserInfo.getInstance().startForeground);
        } else if (UserInfo.getInstance().isLoggedIn() && stateMachine != null) {
            stateMachine.resume();
        }

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void scheduleAlarm() {
        // Cancelling first leaves at most one pending wakeup.
        cancelAlarm();
        ALog.logVerbose("AutomaticService", "Scheduling alarm / job");
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Lollipop and later schedule only the job with id 15 on AJobService; older releases use
        // the alarm. From KitKat a plain set may be delivered late, so setExact is used there.
        // Each FLAG_SERVICE_WAKEUP re-arms this, which makes a repeating cycle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(new JobInfo.Builder(15, new ComponentName(this, AJobService.class)).setMinimumLatency(alarmIntervalMs).build());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmIntervalMs + System.currentTimeMillis(), wakeupPendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmIntervalMs + System.currentTimeMillis(), wakeupPendingIntent);
        }
    }

    private void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(wakeupPendingIntent);
        // Cancels both the alarm and job 15, whichever was used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ((JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(15);
    }

    /**
     * Does nothing without a machine. Otherwise it drops transitions, clears the field so the next
     * startStateMachine builds a fresh machine, undoes both bus registrations made in
     * startStateMachine, stops cron jobs and clears the running flag.
     */
    private void stopStateMachine() {
        if (stateMachine != null) {
            stateMachine.deleteAllTransitions();
            stateMachine = null;
            eventBus.unregister(eventBusHandler);
            eventBus.unregister(this);
            CronManager.stopAll();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("settings_key_statemachine", false).apply();
        }
    }

    public void pauseStateMachine() {
        if (stateMachine != null) {
            stateMachine.pause();
            DebugActivity.logMessage("State machine is now paused.");
        }
    }

    public void resumeStateMachine() {
        // Only a paused machine is resumed, unlike startStateMachine, which calls resume on any
        // existing machine.
        if (stateMachine != null && stateMachine.isPaused()) {
            stateMachine.resume();
            DebugActivity.logMessage("State machine is now resumed.");
        }
    }

    public static String getDriveStateName() {
        return driveState;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        LogManager.getInstance().logEvent(MutableMap.of("automatic_service", "onDestroy()"));
        DebugActivity.logMessage("**** SERVICE ONDESTROY() ****");
        // The pending alarm and job are cancelled before teardown; the running flag is written
        // false again even if no machine existed.
        cancelAlarm();
        stopStateMachine();
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("settings_key_statemachine", false).apply();
        PlayServicesProvider.getInstance().toggleLocationUpdates(false);
        BluetoothProvider.getInstance().stopAcceptThread();
    }

    /**
     * Subscribed on the service itself, so it fires only while registered by startStateMachine.
     * The wake lock is taken first; with crash alerts enabled it is kept while the
     * CrashAlertManager and map screen run, otherwise it is released at once.
     */
    @Subscribe
    public void launchCrashAlert(HardwareEvents.CrashDetectedEvent e) {

        CrashAlertManager.acquireWakeLock(this);
        LogManager.getInstance().logMessage("******!!!!!!CRASH DETECTED!!!!!*******");
        if (UserInfo.getInstance().easEnabled) {
            ALog.logInfo("Crash Detected! (Eas Enabled, proceeding with countdown)");
            Crashlytics.logException(new CrashAlertException("Crash Detected! (Eas Enabled, proceeding with countdown)"));
            crashAlertManager = new CrashAlertManager(e);
            launchCrashAlertMap();
        } else {
            LogManager.getInstance().logMessage("******!!!!!!CRASH DETECTED!!!!!*******");
            CrashAlertManager.releaseWakeLock();
            ALog.logInfo("Crash Detected! (Eas NOT Enabled, so ignored.)");
            Crashlytics.logException(new CrashAlertException("Crash Detected! (Eas NOT Enabled, so ignored.)"));
        }
    }

    private void launchCrashAlertMap() {
        Intent i = new Intent(this, CrashAlertMapActivity.class);
        // NEW_TASK is needed to start an activity from a service; with CLEAR_TASK any existing
        // task for the activity is cleared first.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_FROM_BACKGROUND);
        startActivity(i);
    }

    /**
     * The post is queued on the main looper, so subscribers run there whatever thread detected the
     * activity.
     */
    private void postToMainThread(final Object event) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getSharedBus().post(event);
            }
        });
    }

    /**
     * Registered and unregistered with the service in startStateMachine and stopStateMachine.
     */
    private class EventBusHandler {
        @Subscribe
        public void logOut(Events.LogoutCompleteEvent e) {
            // Order matters: Logout is broadcast before clientScopes is cleared, otherwise no
            // client would receive it; stopping the service then runs onDestroy.
            Intent loginIntent = new Intent(getApplicationContext(), LaunchActivity.class);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(loginIntent);
            broadcastEvent(new Logout());
            clientScopes.clear();
            BluetoothProvider.getInstance().enableBluetooth(false);
            PlayServicesProvider.getInstance().toggleLocationUpdates(false);
            AutomaticApplication.getAppContext().stopService(new Intent(AutomaticApplication.getAppContext(), AutomaticService.class));
            NotificationManager.cancelNotification(31337);

        }

        @Subscribe
        public void logIn(UIEvents.AuthSuccess e) {
            // Resumes only a paused machine.
            resumeStateMachine();
            if (!AutomaticApplication.debugLoggingEnabled) {
                ALog.logInfo("Sending Service Message broadcast: ACTION_PING");
                sendBroadcast(BindUtils.createPingIntent());
            }
        }

        @Subscribe
        public void deviceConnected(HardwareEvents.DeviceConnectedEvent deviceConnectedEvent) {
            if (!AutomaticApplication.debugLoggingEnabled) {
                ALog.logInfo("Sending Service Message broadcast: ACTION_PING");
                sendBroadcast(BindUtils.createPingIntent());
            }
        }

        @Subscribe
        public void onDeviceDisconnectedEvent(HardwareEvents.DeviceDisconnectedEvent deviceDisconnectedEvent) {
            if (driveState.equalsIgnoreCase("drive")) {
                ALog.logDebug("Error: Disconnected from BT while in Drive Mode.");
            }
        }


    }

    //Handler for messages from bound clients
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Non-Bundle or empty payloads are dropped. Command 1 (auth) needs no token; every
            // other command must pass isRequestAuthorized, and a failing client is unregistered
            // and sent Unauthorized.
            if (msg == null || msg.obj == null || !(msg.obj instanceof Bundle)) {
                ALog.logInfo("Error: Got message from a bound client, but it had a null payload.");
                return;
            }
            ALog.logInfo("Inbound Service message from client " + msg.replyTo.hashCode() + ": " + BindUtils.messageTypeName(msg.what));
            if (msg.what == 1) {
                handleAuthRequest(msg);
            } else {
                if (!isRequestAuthorized(msg)) {
                    clientScopes.remove(msg.replyTo); //Client will require re-auth
                    sendEventToClient(msg.replyTo, new Unauthorized());
                } else {
                    switch (msg.what) {
                        case 3:
                            Bundle data = (Bundle) msg.obj;
                            String jsonRequest = data.getString("com.peltanor.sdk.FIELD_DATA");
                            // The handshake re-registers the client under its id; a payload that
                            // parses to null gets a failed Handshake and the client is not
                            // recorded.
                            ServiceRequest.Handshake hs = Utils.getGson().fromJson(jsonRequest, ServiceRequest.Handshake.class);
                            // This local driveState shadows the static field.
                            DriveState driveState = getDriveState();
                            if (hs == null) {
                                sendEventToClient(msg.replyTo, new Handshake(false, driveState));
                                return;
                            }
                            clientScopes.put(msg.replyTo, hs.clientId);
                            sendEventToClient(msg.replyTo, new Handshake(true, driveState));
                            break;

                        case 5:
                            handleClientDisconnect(msg);
                            break;

                        case 12:
                            sendEventToClient(msg.replyTo, new State(getDriveState()));
                            break;


                        case 13:
                            DriveState state = getDriveState();
                            // Connected only for CURRENTLY_DRIVING, IGNITION_WAIT and END_DRIVE;
                            // the MAC is the last connected link's, or empty.
                            if (state == DriveState.UNKNOWN || state == DriveState.DISCONNECTED) {
                                sendEventToClient(msg.replyTo, new ConnectedAdapterInfo(false, ""));
                            } else {
                                sendEventToClient(msg.replyTo, new ConnectedAdapterInfo(true, getLinkMacAddress()));
                            }

                            break;
                        default:
                            // Unknown commands fall to the base Handler, whose default handling
                            // does nothing.
                            super.handleMessage(msg);
                            break;
                    }
                }
            }

        }
    }


    private void checkBluetoothState() {
        // Runs only for a logged-in user outside debug logging. Bluetooth off shows a warning on
        // the service notification; Bluetooth on with the manage-Bluetooth preference set makes
        // sure the accept thread is running.
        if (UserInfo.getInstance().isLoggedIn() && !AutomaticApplication.debugLoggingEnabled) {
            if (!BluetoothProvider.getInstance().isBluetoothEnabled()) {
                NotificationManager.updateServiceNotificationAlert("Warning: Bluetooth is off.  Trips will not be captured.");
            } else if (UserInfo.getInstance().letAutomaticManageBluetooth) {
                BluetoothProvider.getInstance().ensureAcceptThread(false);
            }
        }
    }

    // Posts the event when confident enough; logs every activity except STILL.
    private void handleDetectedActivity(int threshold, int minimumConfidence, DetectedActivity detectedActivity,
            Event event) {
        // The threshold argument carries the activity's confidence. Example: IN_VEHICLE at 20
        // against 15 posts the event and sets activityType; at 10 nothing is posted, but the
        // activity is still logged because it isn't STILL.
        if (threshold >= minimumConfidence) {
            postToMainThread(event);
            PlayServicesProvider.activityType = detectedActivity.getType();
        }
        if (detectedActivity.getType() != DetectedActivity.STILL) {
            LogManager.getInstance().logEvent(MutableMap.of("activity_detected", detectedActivity.toString(), "confidence", detectedActivity.getConfidence()));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent, which is ignored. handleWakeupIntent sees
        // every non-null intent, then only one branch runs, with activity results checked before
        // any extras.
        if (intent != null) {
            ServiceWakeupReceiver.handleWakeupIntent(intent);
            //Background activity detection update
            if (ActivityRecognitionResult.hasResult(intent)) {
                ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                AutomaticDetectedActivity detectedActivity = new AutomaticDetectedActivity(result.getMostProbableActivity());
                int confidence = detectedActivity.getConfidence();
                int type = detectedActivity.getType();
                // Minimum confidence per type: IN_VEHICLE 15 posts BluetoothForceConnectionEvent,
                // ON_BICYCLE and ON_FOOT 25 post UserNotMovingEvent, STILL at 50 or more posts
                // UserNotMovingEvent, and STILL below 50 or UNKNOWN posts SignificantMovementEvent
                // at any confidence of 1 or more. Example: STILL at 40 posts
                // SignificantMovementEvent.
                switch (type) {
                    case DetectedActivity.IN_VEHICLE:
                        handleDetectedActivity(confidence, 15, detectedActivity,
                                new ProviderEvents.BluetoothForceConnectionEvent());
                        break;

                    case DetectedActivity.ON_BICYCLE:
                        handleDetectedActivity(confidence, 25, detectedActivity,
                                new ProviderEvents.UserNotMovingEvent(detectedActivity));
                        break;

                    case DetectedActivity.ON_FOOT:
                        handleDetectedActivity(confidence, 25, detectedActivity,
                                new ProviderEvents.UserNotMovingEvent(detectedActivity));

                        break;
                    case DetectedActivity.STILL:
                        if (detectedActivity.getConfidence() >= 50) {
                            handleDetectedActivity(confidence, 50, detectedActivity,
                                    new ProviderEvents.UserNotMovingEvent(detectedActivity));
                        } else if (detectedActivity.getConfidence() < 50) {
                            handleDetectedActivity(confidence, 1, detectedActivity,
                                    new ProviderEvents.SignificantMovementEvent(detectedActivity));
                        }

                        break;

                    case DetectedActivity.UNKNOWN:
                        handleDetectedActivity(confidence, 1, detectedActivity,
                                new ProviderEvents.SignificantMovementEvent(detectedActivity));
                        break;

                    default:
                        break;
                }
                // Recorded for every result, including types not handled above and results below
                // their threshold.
                PlayServicesProvider.activityType = type;

                /*
                Control of state machine.
                 */
            } else if (intent.hasExtra("com.peltanor.service.START_STATE_MACHINE")) {
                // An extra that is present but false does nothing.
                if (intent.getBooleanExtra("com.peltanor.service.START_STATE_MACHINE", false)) {
                    startStateMachine();
                }
            } else if (intent.hasExtra("com.peltanor.service.PAUSE_STATE_MACHINE")) {
                pauseStateMachine();
            } else if (intent.hasExtra("com.peltanor.service.EVENT_TIMEOUT")) {
                // The timeout is handed to the machine with the state id from the intent; without
                // a machine one is started and that timeout is discarded.
                if (stateMachine != null) {
                    try {
                        stateMachine.onTimeout(intent.getStringExtra("com.peltanor.service.STATE_ON_TIMEOUT"));
                    } catch (Exception e) {
                        ALog.logDebugWithDetail("Error on timeout", e.getMessage());
                    }
                } else {
                    //We need to ensure the state machine is started
                    startStateMachine();
                }
            } else if (intent.hasExtra("com.peltanor.service.FLAG_SERVICE_WAKEUP")) {
                ALog.logVerbose("AutomaticService", "Got FLAG_WAKEUP");
                // Re-arms the next wakeup before checking Bluetooth.
                scheduleAlarm();
                checkBluetoothState();
            } else if (intent.hasExtra("com.peltanor.service.SET_FOREGROUND")) {
                setForegroundMode(intent.getBooleanExtra("com.peltanor.service.SET_FOREGROUND", true));
            } else if (intent.hasExtra("com.peltanor.service.MISS_CALL_NOTIFICATION")) {
                // Resets the missed-call count, opens the call log in a new task and clears that
                // notification.
                TripManager.getInstance().resetMissedCalls();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(CallLog.Calls.CONTENT_URI);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                NotificationManager.cancelNotification(31339);
            } else if (intent.hasExtra("com.peltanor.service.DISMISS_CALL_NOTIFICATION")) {
                TripManager.getInstance().resetMissedCalls();
                NotificationManager.cancelNotification(31339);
            } else if (intent.hasExtra("com.peltanor.service.START_BT_SCAN")) {
                // Posts a synthetic UNKNOWN activity at confidence 100 as significant movement,
                // only while logged in with a running machine; it goes straight to the bus, not
                // through postToMainThread.
                if (UserInfo.getInstance().isLoggedIn() && stateMachine != null) {
                    eventBus.post(new ProviderEvents.SignificantMovementEvent(new AutomaticDetectedActivity(DetectedActivity.UNKNOWN, 100)));
                }
            } else if (intent.hasExtra("com.peltanor.RESTART_CRASH_ALERT")) {
                // Only relaunches an alert created in this process.
                if (crashAlertManager != null) {
                    launchCrashAlertMap();
                }
            } else if (intent.hasExtra("com.peltanor.service.RESUME_STATE_MACHINE")) {
                resumeStateMachine();
            } else if (intent.hasExtra("disable_sim_check")) {
                // Persists the cleared flag locally and on the server, then dismisses the SIM
                // notification.
                UserInfo.getInstance().simCheck = false;
                UserInfo.getInstance().saveToPreferences();
                UserInfo.getInstance().pushToServer();
                NotificationManager.cancelNotification(42813);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }


    /**
     * Turning on calls startForeground only on the first call while off, though the crash-report
     * flag is set each time. Turning off always stops foreground and cancels the notification,
     * even if it was never started.
     */
    private void setForegroundMode(boolean on) {
        if (on) {
            if (!foregroundActive) {
                //Sets a "priority" on the service, consistent in memory management.
                startForeground(31337, NotificationManager.getCachedNotification(31337));
                foregroundActive = true;
            }
            Crashlytics.setBool("startForeground", true);
        } else {
            foregroundActive = false;
            stopForeground(true); //Remove from "priority" application memory management
            NotificationManager.cancelNotification(31337);
        }
    }


    private void checkAppUpgrade() {
        // The default of -1 makes a first run count as an upgrade. Example: stored 5004 and
        // current 5010 clears and reopens the trip cache, deletes the log files because 5005 is
        // crossed, and prunes duplicates; stored 5005 to 5010 keeps the logs. The new version is
        // saved before the cleanup runs, so the cleanup does not repeat on the next start.
        Integer lastKnownVersion = Utils.getDefaultPrefs().getInt("com.peltanor.service.LAST_KNOWN_APP_VERSION", -1);
        Integer currentVersion = Utils.getVersionCode();
        if (currentVersion > lastKnownVersion) {
            Utils.getDefaultPrefs().edit().putInt("com.peltanor.service.LAST_KNOWN_APP_VERSION", currentVersion).apply();
            TripCache.clearExternalCache(this);
            try {
                TripCache.getInstance(this).reopen();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (lastKnownVersion < 5005 && currentVersion >= 5005) {
                LogManager.deleteLogFiles();
            }

            ALog.logInfo("APP UPGRADE DETECTED! (from: " + lastKnownVersion + " to: " + currentVersion + ")");

            pruneDuplicateLinkInfos();
        }
    }

    /**
     * Among links that share a MAC address, only those whose hardwareDeviceId is shorter than 24
     * characters are removed, first locally and then on the server. Longer ids are kept. The
     * callbacks only log, and local removal does not wait for the server.
     */
    private void pruneDuplicateLinkInfos() {
        ArrayList<ResponsesInternal.LinkInfo> dupes = LinkInfoManager.getInstance().getLinksWithDuplicateMac();
        if (dupes.size() > 0) {
            ALog.logInfo("Found " + dupes.size() + " LinkInfos with the same MAC address but different device_ids.  Pruning...");
            for (ResponsesInternal.LinkInfo link : dupes) {
                if (link.hardwareDeviceId.length() < 24) {
                    ALog.logInfo("Link with deviceId  " + link.hardwareDeviceId + " had < 24 chars, deleting it!");
                    LinkInfoManager.getInstance().removeLinkInfo(link);
                    AutomaticClientInternal.client().deleteLinkInfo(link.hardwareDeviceId, new retrofit.Callback() {
                        @Override
                        public void success(Object o, Response response) {
                            handleDeleteSuccess((String) o, response);
                        }

                        public void handleDeleteSuccess(String deviceId, Response response) {
                            ALog.logInfo("Success! deleted bad LinkInfo");
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            ALog.logInfo("Error: couldn't delete bad LinkInfo");
                        }
                    });
                }
            }
        } else {
            ALog.logInfo("Checking for duplicate LinkInfos... none found");
        }
    }


    /**
     * Runs only with crash alerts enabled and a ready SIM. The latest id is stored under
     * SIMSerial. The validate flag is set true only when a stored id and a new id both exist and
     * differ, ignoring case; a first-ever read or a null id sets it false.
     */
    private void checkSimCard() {
        if (!UserInfo.getInstance().easEnabled) {
            return;
        }
        /*
        Detect changed sim
         */
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
            ALog.logInfo("Warning: SIM state wasn't ready.");
            return;
        }
        String newSimSerial = readSimSerial(telephonyManager);
        String oldSimSerial = Utils.getDefaultPrefs().getString("SIMSerial", null);
        if (newSimSerial != null) {
            Utils.getDefaultPrefs().edit().putString("SIMSerial", newSimSerial).apply();
        } else {
            ALog.logInfo("Warning: Null SIM detected");
        }
        if (oldSimSerial != null && newSimSerial != null) {
            if (!oldSimSerial.equalsIgnoreCase(newSimSerial)) {
                Utils.getDefaultPrefs().edit().putBoolean("validate_phone_on_next_launch", true).apply();
                NotificationManager.showSimChangeNotification();
            } else {
                Utils.getDefaultPrefs().edit().putBoolean("validate_phone_on_next_launch", false).apply();
            }
        } else {
            Utils.getDefaultPrefs().edit().putBoolean("validate_phone_on_next_launch", false).apply();
        }
    }

    /**
     * Falls back to the line number when the serial is null; can still return null.
     */
    private String readSimSerial(TelephonyManager manager) {
        String id = manager.getSimSerialNumber();
        if (id == null) {
            id = manager.getLine1Number();
        }
        return id;
    }


}
