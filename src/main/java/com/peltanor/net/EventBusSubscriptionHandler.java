/*
 * Reacts to application event-bus messages in two ways: it reads trips, scores and parked
 * locations from the trip cache or the network, and it turns drive, ignition, hard-driving,
 * trouble-code and location events into user-event uploads and local broadcasts. Three handlers
 * share the CacheAndNetwork request and three share the NetworkOnly request. A cache miss posts
 * NetworkOnly, which reaches all three network handlers, so pending flags drop repeats while calls
 * are in flight and logout clears them. Events needing coordinates use a fresh stored point, or
 * wait ten seconds on the main-thread handler for one.
 */
package com.peltanor.net;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.peltanor.AutomaticApplication;
import com.peltanor.cache.CacheCallback;
import com.peltanor.cache.Token;
import com.peltanor.cache.TripCache;
import com.peltanor.cache.WeekIndex;
import com.peltanor.cache.WeekToken;
import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.TroubleCodesDao;
import com.peltanor.data.UserInfo;
import com.peltanor.data.Vehicle;
import com.peltanor.data.managers.InsuranceManager;
import com.peltanor.data.managers.LocationTraceManager;
import com.peltanor.data.managers.LogManager;
import com.peltanor.data.managers.MalfunctionManager;
import com.peltanor.data.managers.VehicleManager;
import com.peltanor.eventbus.EventBus;
import com.peltanor.eventbus.Events;
import com.peltanor.exceptions.AutomaticPlatformException;
import com.peltanor.exceptions.PlatformEventException;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.hardware.DeviceFeatures;
import com.peltanor.hardware.HardwareEvents;
import com.peltanor.hardware.protocol.firmwareupdate.FirmwareUpdateType;
import com.peltanor.net.events.HardEvent;
import com.peltanor.net.events.IgnitionEvent;
import com.peltanor.net.events.MILEvent;
import com.peltanor.net.events.TripEnded;
import com.peltanor.provider.PlayServicesProvider;
import com.peltanor.service.AutomaticService;
import com.peltanor.states.DriveStateMachineEvents;
import com.peltanor.util.ALog;
import com.peltanor.util.RetryCallback;
import com.peltanor.util.TimeUtils;
import com.peltanor.util.Utils;
import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Subscribes to several application-wide events and carries out the action required to fulfill the
 * request.
 */
public class EventBusSubscriptionHandler {
    /**
     * Shared trip cache instance; every read or write is guarded by isCacheClosed(), which also
     * treats a null reference as closed.
     */
    private TripCache mCache;
    private Context mContext;
    private static String TAG = "EventBusSubscriptionHandler";
    /**
     * Set true once a trips call is dispatched and false in either callback; while true,
     * NetworkOnly requests without forceRefresh skip the trips fetch.
     */
    private boolean networkRequestTripsPending;
    /**
     * Same role for the scores call; unlike trips, the skip is silent.
     */
    private boolean networkRequestScoresPending;
    /**
     * Stays true from dispatch until success, a 404, a logged-out failure or logout, so it also
     * covers the one-minute retry loop; while true, every parked-location network request is
     * dropped, forced or not.
     */
    private boolean networkRequestParkedLocationPending;
    /**
     * Bound to the main looper, so delayed location posts and parked-location retries run on the
     * main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Token passed to postAtTime for parked-location retries so onLogoutComplete can remove
     * exactly those callbacks; the delayed location runnables are posted without it.
     */
    private static String RETRY_RUNNABLE = "retry_runnable";
    /**
     * Wait of 10,000 ms given to the device GPS and the phone provider to produce a fresh point
     * before a user event or location upload is sent.
     */
    private static final long LOCATION_FINDING_TIMEOUT = TimeUnit.SECONDS.toMillis(10);

    /**
     * Registers this handler on the shared event bus.
     *
     * @param context  The application context.
     * @param ateV3Api Api client; not used.
     */
    public EventBusSubscriptionHandler(final Context context, final AutomaticApiV3 ateV3Api) {
        // The cache reference is set before registering on the bus, so no handler reached after
        // registration sees a null mCache.
        this.mContext = context;
        this.mCache = TripCache.getInstance(mContext);
        EventBus.getSharedBus().register(this);
    }

    /**
     * Handles a cache-and-network trip request. When the current vehicle is in an active insurance
     * program, the cached list is ignored and a NetworkOnly request for the same token is posted.
     * Otherwise, a non-empty cached list is stored on the token and posted as a Cache response,
     * and an empty or missing one falls through to a NetworkOnly request. With the cache closed,
     * nothing is posted.
     */
    @Subscribe
    public void getTripsFromCache(final Events.Trip.Request.CacheAndNetwork cacheAndNetworkRequest) {
        final Token          token      = cacheAndNetworkRequest.token;
        final CacheCallback  callback   = new CacheCallback<ResponsesInternal.Trips>() {
            @Override
            public void call(ResponsesInternal.Trips trips) {
                // The insurance check runs inside the callback, when the cache answers, not when
                // the request arrived.
                if (InsuranceManager.getInstance().isCurrentVehicleActive()) {
                    EventBus.getSharedBus()
                            .post(new Events.Trip.Request.NetworkOnly(token, 0));
                } else if (trips != null &&
                        trips.trips != null &&
                        trips.trips.length != 0) {
                    token.setTrips(trips);
                    EventBus.getSharedBus()
                            .post(new Events.Trip.Response.Cache(token));
                } else {
                    EventBus.getSharedBus()
                            .post(new Events.Trip.Request.NetworkOnly(token, 0));
                }
            }
        };
        if (!isCacheClosed()) {
            // The lookup is by token key and may answer later; the token is captured as final so
            // the reply carries the same token that was requested.
            mCache.getTrips(token.getKey(), callback);
        } else {
            ALog.logWtf(TAG, "Trying to access cache while it's closed");
        }

        return;
    }

    /**
     * Starts a week-index lookup for the event's car. A week token is built for the instant seven
     * days after now, and the newest trip before that token's start is requested.
     */
    @Subscribe
    public void getLatestTripForCar(final Events.WeekIndexLatestTripRequest event) {
        // Example: now = 1,000,000,000 ms gives 1,000,000,000 + 604,800,000 = 1,604,800,000 ms.
        long nowPlusOneWeek = TimeUtils.nowMillis() + TimeUnit.DAYS.toMillis(7);
        WeekToken week = WeekIndex.createWeekToken(event.car, nowPlusOneWeek);
        getPrevTripFromNetwork(week);
    }

    /**
     * Fetches the single newest trip that starts before the week token's start. When it belongs to
     * the current vehicle, its start time is recorded as the week's neighbor in WeekIndex and
     * WeekIndexResponse is posted. Called from getLatestTripForCar and after each non-insurance
     * week fetch in proceedGetTripsNetwork.
     */
    public void getPrevTripFromNetwork(final WeekToken week) {

        RequestsInternal.Trips tripsRequest = new RequestsInternal.Trips();
        // Fixed lower bound of the search window; with limit 1 the request returns only the latest
        // trip between this bound and the week start.
        tripsRequest.start_time = 949392000000L;
        tripsRequest.end_time = week.getStartMillis();
        // Without a car on the token, the VIN filter is the empty string.
        tripsRequest.vin = week.hasCar() ? week.car.vin : "";
        tripsRequest.limit = 1;

        Callback<ResponsesInternal.Trips> callback = new Callback<ResponsesInternal.Trips>() {
            @Override
            public void success(ResponsesInternal.Trips trips, Response response) {
                // Nothing is saved or posted when there is no current vehicle, the result is
                // empty, or the returned trip's VIN differs from the current vehicle's, for
                // example a trip of another car on the account; the week index then stays
                // unchanged.
                if (UserInfo.getInstance().getCurrentVehicle() != null &&
                        trips != null &&
                        trips.trips != null &&
                        trips.trips.length > 0) {
                    String vin = UserInfo.getInstance().getCurrentVehicle().vin;
                    if (trips.trips.length > 0 &&
                            trips.trips[0].vin != null &&
                            trips.trips[0].vin.equals(vin)) {
                        WeekIndex.saveNeighborTimes(week, Utils.toMillis(trips.trips[0].startEpochTime));
                        EventBus.getSharedBus().post(new Events.WeekIndexResponse(week));
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Failures are only logged; no response event is posted, so WeekIndexResponse
                // listeners hear nothing for this week.
                ALog.logInfo("Error:  Failed to retrieve trips over network");
            }
        };

        AutomaticClientInternal.client().apiV3().getTrips(
                tripsRequest,
                new RetryCallback<>("getTrips", tripsRequest, RequestsInternal.Trips.class, callback)
        );
        return;
    }

    /**
     * Fetches a page of trips for the token's time window and VIN. Insurance-active vehicles use
     * the partner endpoint, following the next link from the token's metadata when more pages
     * remain; other vehicles use the v3 trips call with up to 100 results. Successful pages are
     * cached and announced by proceedGetTripsNetwork; failures post a Network response carrying
     * only the token.
     */
    @Subscribe
    public void getTripsFromNetwork(final Events.Trip.Request.NetworkOnly networkOnlyRequest) {
        // forceRefresh bypasses the duplicate guard, so a forced request can overlap one already
        // in flight.
        if (networkRequestTripsPending && !networkOnlyRequest.forceRefresh) {
            ALog.logInfo("Warning: getTrips network request was already pending; ignoring duplicate request");
            return;
        }

        final Token token = networkOnlyRequest.token;

        final RequestsInternal.Trips tripsRequest = new RequestsInternal.Trips();
        tripsRequest.start_time = token.getStartMillis();
        tripsRequest.end_time = token.getEndMillis();
        tripsRequest.vin = token.hasCar() ? token.car.vin : "";
        tripsRequest.limit = 100;


        // For an enabled token, the cached entry under its key is deleted before fetching; an
        // IOException from removal is printed and the fetch continues.
        if (token.enabled) {
            try {
                TripCache.getInstance(AutomaticApplication.getAppContext()).remove(token.getKey());
            } catch (IOException e) {
                e.printStackTrace();

            }
        }

        Callback<ResponsesInternal.Trips> callback = new Callback<ResponsesInternal.Trips>() {
            @Override
            public void success(final ResponsesInternal.Trips trips, Response response) {
                networkRequestTripsPending = false;
                ALog.logInfo(response.getStatus() + " from getTrips!");
                // A first page, or any page for an enabled token, replaces the token's trips; a
                // later page is appended to what is cached under the key.
                if (trips.isFirstPage() || token.enabled) {
                    token.setTrips(trips);
                    proceedGetTripsNetwork(token, trips);
                } else {
                    if (!isCacheClosed()) {
                        mCache.getTrips(token.getKey(), new CacheCallback<ResponsesInternal.Trips>() {
                            @Override
                            public void call(ResponsesInternal.Trips result) {
                                // The cached list replaces the token's current trips before
                                // appending, so the merged list is the cache contents followed by
                                // the new page; with nothing cached or no trips object on the
                                // token, only the append happens.
                                if (result != null && token.trips != null) {
                                    token.trips.trips = result.trips;
                                }
                                token.appendTrips(trips);
                                proceedGetTripsNetwork(token, trips);
                            }
                        });
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Clearing the flag on failure lets the next request try again; the Network
                // response posted here carries only the token.
                networkRequestTripsPending = false;
                if (error != null) {
                    error.printStackTrace();
                }
                EventBus.getSharedBus().post(new Events.Trip.Response.Network(token));
            }
        };

        if (InsuranceManager.getInstance().isCurrentVehicleActive()) {
            // Paging depends on the previous response stored in token.trips; the URL in
            // _metadata.next is fetched as given.
            if (token.trips != null && token.trips._metadata != null && token.hasMorePages()) {
                AutomaticClientInternal.client().apiDynamicGet(token.trips._metadata.next, callback);
            } else {
                // First-page call: the active program's id is sent as the partner id and only the
                // VIN filter is passed, so the token's start and end times are not sent on this
                // path.
                String partnerId = String.valueOf(InsuranceManager.getInstance().getProgramInfo().programId);
                AutomaticClientInternal.client().apiNewtonMobile().getTrips(partnerId, null, null, null, tripsRequest.vin, callback);

            }
        } else {
            AutomaticClientInternal.client().apiV3().getTrips(tripsRequest, new RetryCallback<>("getTrips", tripsRequest, RequestsInternal.Trips.class, callback));
        }
        // The flag is raised after dispatch, so the v3 and partner paths share the same guard.
        networkRequestTripsPending = true;
    }

    /**
     * Finishes a successful trip page in four steps. It caches the token's full trip list, not
     * only the latest page. It records the first returned trip's start as the car's latest in
     * WeekIndex. It chains a previous-trip lookup for non-insurance week tokens, and then posts
     * the Network response.
     */
    private void proceedGetTripsNetwork(final Token token, final ResponsesInternal.Trips trips) {
        ALog.logInfo("proceedGetTripsNetwork()");
        mCache.putTrips(token.getKey(), token.getTrips());

        if (trips.trips != null && trips.trips.length > 0) {
            // The first trip of the page is what gets stored as latest, so this value follows the
            // server's ordering.
            WeekIndex.setLatest(token.car.vin, Utils.toMillis(trips.trips[0].startEpochTime));
        }

        if (!InsuranceManager.getInstance().isCurrentVehicleActive() && token instanceof WeekToken) {
            getPrevTripFromNetwork((WeekToken)token);
        }

        // Stays 0 for an empty page; for example, a window with no trips posts
        // latestCachedTripMillis = 0.
        long latestCachedTripMillis = 0;
        if (trips.trips != null && trips.trips.length > 0) {
            latestCachedTripMillis = Utils.toMillis(trips.trips[0].startEpochTime);
        }

        EventBus.getSharedBus().post(new Events.Trip.Response.Network(token, trips.lastRawDataSeen, latestCachedTripMillis));
    }

    /**
     * Fetches driving scores around the token and posts the vehicle score of the most recent
     * qualifying period. Skipped for insurance-active vehicles, and while a score call is pending
     * unless forced.
     */
    @Subscribe
    public void getScoreFromNetwork(final Events.Trip.Request.NetworkOnly networkOnlyRequest) {
        if (networkRequestScoresPending && !networkOnlyRequest.forceRefresh) {
            return;
        }

        if (InsuranceManager.getInstance().isCurrentVehicleActive()) {
            return;
        }

        final Token token = networkOnlyRequest.token;

        final RequestsInternal.Scores request = new RequestsInternal.Scores();
        // The window runs from the token's previous-day bound to its next-day bound; end_time also
        // caps the period selection below.
        request.start_time = token.getPreviousDayMillis();
        request.end_time = token.getNextDayMillis();

        AutomaticClientInternal.client().apiV3().
                getScores(request, new RetryCallback<>("getScores", request, RequestsInternal.Scores.class, new Callback<ResponsesInternal.Scores>() {
                    @Override
                    public void success(final ResponsesInternal.Scores scores, Response r) {
                        networkRequestScoresPending = false;
                        try {
                            ResponsesInternal.Scores.Score.VehicleScore vs = null;
                            if (scores.scores != null && scores.scores.length > 0) {
                                if (!isCacheClosed()) {
                                    ResponsesInternal.Scores.Score latestScore = scores.scores[0];
                                    // Keeps the score with the greatest start time below end_time,
                                    // starting from scores[0]. With start times 100, 300 and 500
                                    // and end_time 400, 300 replaces 100 and 500 is rejected, so
                                    // 300 wins. scores[0] stays chosen when no later entry
                                    // qualifies, whatever its own start time.
                                    for (ResponsesInternal.Scores.Score score : scores.scores) {
                                        if (score.startTime.longValue() > latestScore.startTime.longValue() &&
                                                score.startTime.longValue() < request.end_time.longValue()) {
                                            latestScore = score;
                                        }
                                    }
                                    // Only the chosen period's vehicle scores are handed to the
                                    // cache together with the token.
                                    vs = mCache.putScores(token, latestScore.vehicleScores);
                                    // Note: vs is the saved value returned from the cache
                                } else {
                                    // If the cache is not available, fall back to
                                    // manually filtering out the token's relevant score from
                                    // the many scores returned from the network call.
                                    for (ResponsesInternal.Scores.Score.VehicleScore cur : scores.scores[0].vehicleScores) {
                                        // VIN match ignores case; only scores[0] is searched on
                                        // this path, so the latest-period selection above does not
                                        // apply.
                                        if (cur.vin != null &&
                                                token.car != null &&
                                                cur.vin.equalsIgnoreCase(token.car.vin)) {
                                            vs = cur;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (vs != null) {
                                EventBus.getSharedBus().post(new Events.Score.Response.Network(vs));
                            }
                        } catch (IllegalArgumentException e) {
                            Crashlytics.logException(e);
                            ALog.logInfo("Fatal: Bad VIN in user_scores");
                        }

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The flag is cleared so the next request can try again; no event is
                        // posted on failure.
                        networkRequestScoresPending = false;
                        ALog.logInfo("Error:  Failed to get score");
                    }
                }));

        networkRequestScoresPending = true;
    }

    /**
     * Answers a cache-and-network request with the cached score for the token, or posts a
     * NetworkOnly request for the token when nothing is cached. Does nothing for insurance-active
     * vehicles.
     */
    @Subscribe
    public void getScoreFromCache(final Events.Trip.Request.CacheAndNetwork cacheAndNetworkRequest) {
        if (InsuranceManager.getInstance().isCurrentVehicleActive()) {
            return;
        }
        final Token token = cacheAndNetworkRequest.token;
        if (!isCacheClosed()) {
            CacheCallback<ResponsesInternal.Scores.Score.VehicleScore> callback =
                    new CacheCallback<ResponsesInternal.Scores.Score.VehicleScore>() {
                        @Override
                        public void call(ResponsesInternal.Scores.Score.VehicleScore vs) {
                            if (vs != null) {
                                EventBus.getSharedBus().post(new Events.Score.Response.Cache(vs));
                            } else {
                                // This NetworkOnly request also reaches the trip and
                                // parked-location network handlers, which depend on their own
                                // guards to avoid repeat calls.
                                EventBus.getSharedBus().post(new Events.Trip.Request.NetworkOnly(token, 0));
                            }
                        }
                    };
            mCache.getScore(token, callback);
        } else {
            ALog.logWtf(TAG, "Trying to access cache while it's closed.");
        }
        return;
    }

    /**
     * Network side of the parked location. It proceeds only when no parked-location call is
     * pending and the token reports isExpired(); otherwise it logs and returns.
     */
    @Subscribe
    public void getParkedLocationFromNetwork(final Events.Trip.Request.NetworkOnly networkOnlyRequest) {
        if (networkRequestParkedLocationPending) {
            ALog.logInfo("Error: Couldn't get parked location from network! Request was already pending.");
            return;
        }
        if (!networkOnlyRequest.token.isExpired()) {
            ALog.logInfo("Error: Couldn't get parked location from network! Token is not latest, " + networkOnlyRequest.token.toString());
            return;
        }

        // token.car is dereferenced here, so the token must carry a car; an empty VIN is replaced
        // inside fetchParkedLocationFromNetwork.
        fetchParkedLocationFromNetwork(networkOnlyRequest.token.car.vin);
    }

    /**
     * Requests the parked location for a VIN, then caches and posts it on success. On failure it
     * re-posts itself to the main handler one minute later, tagged with RETRY_RUNNABLE, until it
     * succeeds, the user is logged out, or the server answers 404.
     */
    private void fetchParkedLocationFromNetwork(final String vin) {
        final RequestsInternal.ParkedLocation request = new RequestsInternal.ParkedLocation();
        if (vin != null && !vin.isEmpty()) {
            request.vin = vin;
        } else {
            // A null or empty VIN falls back to the current vehicle, which must exist at this
            // point.
            request.vin = UserInfo.getInstance().getCurrentVehicle().vin;
        }
        networkRequestParkedLocationPending = true;

        AutomaticClientInternal.client().apiV3()
                .getParkedLocation(request, new Callback<ResponsesPublic.ParkedLocation>() {
                    @Override
                    public void success(ResponsesPublic.ParkedLocation parkedLocation, Response response) {
                        networkRequestParkedLocationPending = false;
                        if (!isCacheClosed()) {
                            mCache.putParkedLocation(request.vin, parkedLocation);
                        }
                        // The response event is posted even when the cache is closed and nothing
                        // was stored.
                        EventBus.getSharedBus().post(new Events.ParkedLocation.Response.Network(request.vin, parkedLocation));

                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // r is 0 when there is no HTTP response, for example a connection failure,
                        // so such errors fall through to a retry.
                        int r = (retrofitError != null && retrofitError.getResponse() != null)
                                ? retrofitError.getResponse().getStatus() : 0;
                        ALog.logInfo(String.format(
                                "Failed to get parked location for car: %s. Error code: %d", request.vin, r));

                        if (!UserInfo.getInstance().isLoggedIn() || r == 404) {
                            // Don't schedule the same request again
                            networkRequestParkedLocationPending = false;
                            return;
                        }

                        // The retry reuses request.vin, the VIN resolved on the first attempt, and
                        // leaves the pending flag set; uptimeMillis pauses in deep sleep, so the
                        // minute counts awake time.
                        mHandler.postAtTime(new Runnable() {
                            @Override
                            public void run() {
                                fetchParkedLocationFromNetwork(request.vin); // Reschedule request
                            }
                        }, RETRY_RUNNABLE, SystemClock.uptimeMillis() + TimeUnit.MINUTES.toMillis(1));
                    }
                });
    }

    /**
     * Cache side of the parked location, only for tokens that report isExpired(). It looks up the
     * cached location for the token's car VIN, or the current vehicle's when that is empty, and
     * posts it; on a miss it posts a NetworkOnly request.
     */
    @Subscribe
    public void getParkedLocationFromCache(final Events.Trip.Request.CacheAndNetwork cacheAndNetworkRequest) {

        final Token token = cacheAndNetworkRequest.token;

        if (cacheAndNetworkRequest.token.isExpired()) {
            // Final so the cache callback posts the same VIN that was looked up.
            final String vin;
            if (cacheAndNetworkRequest.token.car.vin != null && !cacheAndNetworkRequest.token.car.vin.isEmpty()) {
                vin = cacheAndNetworkRequest.token.car.vin;
            } else {
                vin = UserInfo.getInstance().getCurrentVehicle().vin;
            }
            if (!isCacheClosed()) {
                CacheCallback<ResponsesPublic.ParkedLocation> callback =
                        new CacheCallback<ResponsesPublic.ParkedLocation>() {
                            @Override
                            public void call(ResponsesPublic.ParkedLocation parkedLocation) {
                                if (parkedLocation != null) {
                                    EventBus.getSharedBus().post(new Events.ParkedLocation.Response.Cache(vin, parkedLocation));
                                } else {
                                    EventBus.getSharedBus().post(new Events.Trip.Request.NetworkOnly(token, 0));
                                }
                            }
                        };
                mCache.getParkedLocation(vin, callback);
            } else {
                ALog.logWtf(TAG, "Trying to access cache while it's closed.");
            }
        }
    }

    /**
     * Checks TripCache's static closed state as well as this instance's reference.
     */
    public boolean isCacheClosed() {
        return mCache == null ||
                TripCache.isCacheClosed();
    }

    /**
     * Drive start and drive end both build the shared properties and send an ignition user event
     * with a location; drive end also broadcasts TripEnded before that.
     */
    @Subscribe
    public void onDriveStartedEvent(final DriveStateMachineEvents.DriveStartedEvent event) {
        RequestsInternal.EventProperties commonEventProperties = getCommonEventProperties(event);
        getLocationAndPostUserEvent(commonEventProperties, "ignition:on");
    }

    @Subscribe
    public void onDriveEndedEvent(final DriveStateMachineEvents.DriveEndedEvent event) {
        RequestsInternal.EventProperties commonEventProperties = getCommonEventProperties(event);

        // The timestamp is the wall clock at handling time, not a time carried by the event.
        TripEnded evt = new TripEnded(event.vehicleVin(), System.currentTimeMillis());
        AutomaticService.broadcastEvent(evt);

        getLocationAndPostUserEvent(commonEventProperties, "ignition:off");
    }

    /**
     * Turns firmware ignition events into an IgnitionEvent broadcast and, unless the current
     * device reports isLink3(), a real-time log entry. Silent checks are dropped before either
     * happens.
     */
    @Subscribe
    public void handleIgnitionUserEvents(final HardwareEvents.IgnitionEvent event) {
        if (event != null && event.isSilent()) {
            ALog.logInfo("Warning: Not reacting to silent ignition check");
            return;
        }

        // Default id when VehicleManager has no vehicle for the event's VIN.
        String v_id = "unknown";
        Vehicle v = VehicleManager.getInstance().getVehicle(event.vehicleVin());
        if (v != null) {
            v_id = v.id;
        }

        final String eventName;
        IgnitionEvent evt;
        // Any ignition event that is not a DeviceIgnitionOnEvent is treated as off.
        if (event instanceof HardwareEvents.DeviceIgnitionOnEvent) {
            evt = new IgnitionEvent(v_id, true);
            eventName = "firmware_ignition:on";
        } else {
            evt = new IgnitionEvent(v_id, false);
            eventName = "firmware_ignition:off";
        }

        AutomaticDevice device =
                (AutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get();
        if (device == null || !device.isLink3()) {
            RequestsInternal.EventProperties commonEventProperties = getCommonEventProperties(event);
            // The event's VIN and data override the values getCommonEventProperties chose;
            // created_at comes from event.data().
            commonEventProperties.vehicle.vin   = event.vehicleVin();
            commonEventProperties.created_at    = event.data();

            Map<String, Object> logMap = commonEventProperties.toMap();
            logMap.put("type", eventName);
            logMap.put("ticks", event.ticks()); // Add two more bits of info
            LogManager.getInstance().logRealTimeEvent(logMap);
        }

        // The broadcast happens whatever the device type.
        AutomaticService.broadcastEvent(evt);
    }

    /**
     * Maps hard brake, hard acceleration and speeding events to user events with a location and a
     * HardEvent broadcast. Events missing data, a timestamp or a VIN are ignored.
     */
    @Subscribe
    public void handleDriveUserEvents(final HardwareEvents.DriveEvent event) {
        if (event == null || event.data() == null || event.data().ts() == null
                || event.vehicleVin() == null) {
            return;
        }

        HardEvent evt = null;
        String eventName = "";

        RequestsInternal.EventProperties commonEventProperties = getCommonEventProperties(event);
        commonEventProperties.vehicle.vin = event.vehicleVin();
        // The event's own timestamp replaces the handling time set by getCommonEventProperties.
        commonEventProperties.created_at = event.data().ts();
        if (event instanceof HardwareEvents.HardBrakeEvent) {
            // These properties wrap the common ones and add the g-force reading; the same value
            // goes into the broadcast.
            RequestsInternal.HardBrakeOrAccelEventProperties properties = new RequestsInternal.HardBrakeOrAccelEventProperties(commonEventProperties);
            properties.g_force = ((HardwareEvents.HardBrakeEvent) event).data().gForce();
            evt = new HardEvent("hard_brake", event.vehicleVin(), ((HardwareEvents.HardBrakeEvent) event).data().gForce());
            eventName = "notification:hard_brake";
            getLocationAndPostUserEvent(properties, eventName);
        } else if (event instanceof HardwareEvents.HardAccelerationEvent) {
            RequestsInternal.HardBrakeOrAccelEventProperties properties = new RequestsInternal.HardBrakeOrAccelEventProperties(commonEventProperties);
            properties.g_force = ((HardwareEvents.HardAccelerationEvent) event).data().gForce();
            evt = new HardEvent("hard_accel", event.vehicleVin(), ((HardwareEvents.HardAccelerationEvent) event).data().gForce());
            eventName = "notification:hard_accel";
            getLocationAndPostUserEvent(properties, eventName);
        } else if (event instanceof HardwareEvents.SpeedingEvent) {
            int speed = event.data().speedingVelocity();
            RequestsInternal.SpeedingEventProperties properties = new RequestsInternal.SpeedingEventProperties(commonEventProperties);
            properties.speed_mph = speed;
            // speed_mph receives the raw speedingVelocity integer, boxed for the broadcast.
            evt = new HardEvent("speeding", event.vehicleVin(), Integer.valueOf(speed));
            eventName = "notification:speeding";
            getLocationAndPostUserEvent(properties, eventName);
        }

        AutomaticService.broadcastEvent(evt);
    }

    /**
     * Reports trouble-code updates by building DTC properties from the event's code list and
     * taking the VIN of the first code when present. If that vehicle's fuelUpdated flag is set, it
     * sends mil:on with the codes; otherwise it sends mil:off with the user-cleared flag. Nothing
     * is sent or broadcast when no VIN is known.
     */
    @Subscribe
    public void handleMilUserEvents(final Events.DtcInfoUpdatedFromServerEvent event) {
        RequestsInternal.EventProperties commonEventProperties = getCommonEventProperties(event);
        commonEventProperties.vehicle.vin = event.vehicleVin();
        commonEventProperties.created_at = System.currentTimeMillis();

        // The event data is cast through a raw List and treated as TroubleCodeData entries.
        List<TroubleCodesDao.TroubleCodeData> allUnknownCodes = (List) event.data();
        RequestsInternal.MilEventProperties properties = new RequestsInternal.MilEventProperties(commonEventProperties);
        for (TroubleCodesDao.TroubleCodeData startedCode : allUnknownCodes) {
            RequestsInternal.MilEventProperties.Dtcs dtcs = new RequestsInternal.MilEventProperties.Dtcs();
            dtcs.code = startedCode.code();
            dtcs.description = startedCode.problem();
            dtcs.start = startedCode.startDate();
            dtcs.end = startedCode.endDate();
            properties.dtcs.add(dtcs);
        }

        // The first code's VIN, when that code is non-null, overrides the event's VIN, so for
        // codes from several cars the first one decides.
        if (allUnknownCodes != null && allUnknownCodes.size() > 0) {
            TroubleCodesDao.TroubleCodeData firstCode = allUnknownCodes.get(0);
            if (firstCode != null) {
                properties.vehicle.vin = firstCode.vin();
            }
        }
        if (properties.vehicle.vin != null) {
            Vehicle v = VehicleManager.getInstance().getVehicle(properties.vehicle.vin);
            // An unknown vehicle counts as fuelUpdated false and leads to mil:off.
            boolean fuelUpdated = v != null &&
                    v.fuelUpdated;

            MILEvent evt;
            if (fuelUpdated) {
                List<MILEvent.DTC> events = new ArrayList<>();
                // A second pass over the same list builds broadcast DTCs that include the solution
                // text, which the request properties do not carry.
                for (TroubleCodesDao.TroubleCodeData startedCode : (List<TroubleCodesDao.TroubleCodeData>) (List) event.data()) {
                    MILEvent.DTC dtc = new MILEvent.DTC(
                        startedCode.code(),
                        startedCode.problem(),
                        startedCode.solution(),
                        startedCode.startDate());
                    events.add(dtc);
                }
                evt = new MILEvent(
                        event.vehicleVin(),
                        true, events, System.currentTimeMillis());
                getLocationAndPostUserEvent(properties, "mil:on");
            } else {
                RequestsInternal.MilOffEventProperties milOffEventProps = new RequestsInternal.MilOffEventProperties(properties);
                // Wraps the properties and adds userCleared from MalfunctionManager's reported
                // flag.
                milOffEventProps.userCleared = MalfunctionManager.getInstance().getMilReported();
                evt = new MILEvent(
                        event.vehicleVin(),
                        false,
                        System.currentTimeMillis());
                getLocationAndPostUserEvent(milOffEventProps, "mil:off");
            }

            AutomaticService.broadcastEvent(evt);

        }
    }

    /**
     * Uploads real-time locations for a connected device. It asks the device GPS for a reading
     * when supported and sets the location mode to 0. Ten seconds later it sets mode 3 in the
     * sleep drive state or 1 otherwise, then collects the newest link and phone points and posts
     * them as location:updated.
     */
    @Subscribe
    public void handleLocationUpdateUserEvent(final Events.RealTimeLocationUploadEvent event) {

        final AutomaticDevice device =
                (AutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get();

        if (device == null || !device.isConnected()) {
            return;
        }

        // A GPS reading is requested only from devices that list the GPS feature and have firmware
        // newer than 1.0.0 by parsed version.
        if (device.deviceFeatures().contains(DeviceFeatures.GPS) &&
                FirmwareUpdateType.parseVersion(device.firmwareVersion()) > FirmwareUpdateType.parseVersion("1.0.0")) {
            device.readGpsData();
        }
        PlayServicesProvider.getInstance().setLocationMode(0);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AutomaticService.driveState.equalsIgnoreCase("sleep")) {
                    PlayServicesProvider.getInstance().setLocationMode(3);
                } else {
                    PlayServicesProvider.getInstance().setLocationMode(1);
                }

                LinkedList<Location> locations = new LinkedList<>();
                LocationTraceManager traceManager = LocationTraceManager.getInstance();
                if (device.deviceFeatures().contains(DeviceFeatures.GPS) &&
                        FirmwareUpdateType.parseVersion(device.firmwareVersion()) > FirmwareUpdateType.parseVersion("1.0.0")) {
                    // The link point is considered only under the same feature and firmware test,
                    // so other devices send at most the phone point.
                    Location linkLocation = traceManager.getLocation("link");
                    if (linkLocation != null) {
                        locations.add(linkLocation);
                    }
                }

                Location phoneLocation = traceManager.getLocation("phone");
                if (phoneLocation != null) {
                    locations.add(phoneLocation);
                }

                // Array sized to the points found, 0, 1 or 2 entries, with the link point first
                // when both exist.
                RequestsInternal.RealTimeLocationProperties.Location[] locationsForRequest = new RequestsInternal.RealTimeLocationProperties.Location[locations.size()];
                int j = 0;
                for (Location location : locations) {
                    RequestsInternal.RealTimeLocationProperties.Location l = new RequestsInternal.RealTimeLocationProperties.Location();
                    l.source = location.getProvider();
                    // Any provider other than link, such as gps or network, is labeled phone.
                    if (!"link".equalsIgnoreCase(l.source)) {
                        l.source = "phone";
                    }
                    l.lat = location.getLatitude();
                    l.lon = location.getLongitude();
                    l.ts = location.getTime();
                    l.hacc = location.getAccuracy();

                    locationsForRequest[j] = l;
                    j++;
                }

                // VIN order: the captured device's VIN, then the last connected link's associated
                // vehicle, then the VIN of whatever device is current after the wait, which may
                // have changed.
                String vin = device.vehicleVin();
                if (vin == null || vin.length() == 0) {
                    if (LinkInfoManager.lastConnectedLinkInfo != null) {
                        vin = LinkInfoManager.lastConnectedLinkInfo.associatedVehicle;
                    } else {
                        AutomaticDevice automaticDevice = (AutomaticDevice) AndroidHardwareDevice
                                .currentDeviceRef().get();
                        if (automaticDevice != null && automaticDevice.vehicleVin() != null) {
                            vin = automaticDevice.vehicleVin();
                        }
                    }
                }

                RequestsInternal.RealTimeLocationProperties realTimeLocationProperties = new RequestsInternal.RealTimeLocationProperties(vin,
                        System.currentTimeMillis(),
                        TimeZone.getDefault().getID(),
                        locationsForRequest);
                // Upload and log happen only when the device does not report isLink3(); the mode
                // change above happens either way.
                if (device == null || !device.isLink3()) {
                    // Unlike getLocationAndPostUserEvent, this call has no RetryCallback, so a
                    // failure is only handled by userEventCallbackHandler.
                    AutomaticClientInternal.client().apiV3()
                            .userEvent("location:updated",
                                    realTimeLocationProperties,
                                    userEventCallbackHandler);

                    Map<String, Object> logMap = realTimeLocationProperties.toMap();
                    logMap.put("type", "location:updated");
                    LogManager.getInstance().logRealTimeEvent(logMap);
                }
            }
        }, LOCATION_FINDING_TIMEOUT);
    }

    /**
     * Builds the properties shared by all user events: VIN, created_at set to now, and the default
     * time zone id. VIN precedence is the device's non-empty VIN, then the last connected link's
     * associated vehicle, then whatever the device reports; the event's VIN overrides all of them
     * when non-null.
     */
    private RequestsInternal.EventProperties getCommonEventProperties(final HardwareEvents.VehicleEvent event) {
        RequestsInternal.EventProperties commonEventProperties = new RequestsInternal.EventProperties();
        AutomaticDevice              device   =
                (AutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get();
        if (device != null) {
            final String deviceVin = device.vehicleVin();
            if (deviceVin != null && deviceVin.length() > 0) {
                commonEventProperties.vehicle.vin = device.vehicleVin();
            } else if (LinkInfoManager.lastConnectedLinkInfo != null) {
                commonEventProperties.vehicle.vin = LinkInfoManager.lastConnectedLinkInfo.associatedVehicle;
            } else if (device != null && device.vehicleVin() != null) {
                commonEventProperties.vehicle.vin = device.vehicleVin();
            }
        } else {
            if (LinkInfoManager.lastConnectedLinkInfo != null) {
                commonEventProperties.vehicle.vin = LinkInfoManager.lastConnectedLinkInfo.associatedVehicle;
            } else if (device != null && device.vehicleVin() != null) {
                commonEventProperties.vehicle.vin = device.vehicleVin();
            }
        }
        if (event != null && event.vehicleVin() != null) {
            commonEventProperties.vehicle.vin = event.vehicleVin();
        }

        // A missing VIN is reported as non-fatal unless debug logging is on; the properties are
        // returned anyway and callers still send them.
        if ((commonEventProperties.vehicle.vin == null || commonEventProperties.vehicle.vin.isEmpty())
                && !AutomaticApplication.debugLoggingEnabled) {
            Crashlytics.setString("event_name", event.name());
            Crashlytics.logException(new AutomaticPlatformException("No VIN available! Could not dispatch event!"));
            ALog.logInfo("Error: No VIN available!  Couldn't dispatch event: " + event.name());
        }

        // Callers that have an event timestamp overwrite created_at afterwards.
        commonEventProperties.created_at = System.currentTimeMillis();
        commonEventProperties.timeZone = TimeZone.getDefault().getID();
        return commonEventProperties;
    }

    /**
     * Attaches a location and sends a user event with retry plus a real-time log entry. With a
     * fresh trace point it sends at once. Otherwise it triggers a GPS read, sets location mode 0,
     * waits ten seconds, uses getFreshLocation's fallbacks, and sends with or without a location.
     */
    private void getLocationAndPostUserEvent(final RequestsInternal.EventProperties eventProperties,
                                             final String eventName) {
        Location location = getFreshLocationFromLocationTraceManager();
        // The device captured here is used again after the delay; when it reports isLink3(),
        // nothing is sent or logged on either path.
        final AutomaticDevice device = (AutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get();
        if (location != null) {
            eventProperties.location = new RequestsInternal.EventProperties.Location(
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getAccuracy()
            );
            if (device == null || !device.isLink3()) {
                AutomaticClientInternal.client().apiV3()
                        .userEvent(eventName, eventProperties,
                                new RetryCallback("userEvent",
                                        eventName,
                                        eventProperties,
                                        RequestsInternal.EventProperties.class,
                                        userEventCallbackHandler));
                Map<String, Object> logMap = eventProperties.toMap();
                logMap.put("type", eventName);
                LogManager.getInstance().logRealTimeEvent(logMap);
                ALog.logInfo("getLocationAndPostUserEvent:: posted user event with fresh location point.");
            }
        } else {
            // Request location point
            if (device != null &&
                    device.deviceFeatures().contains(DeviceFeatures.GPS) &&
                    FirmwareUpdateType.parseVersion(device.firmwareVersion()) > FirmwareUpdateType.parseVersion("1.0.0")) {
                device.readGpsData();
            }
            PlayServicesProvider.getInstance().setLocationMode(0);
            // The runnable mutates eventProperties ten seconds later, so callers must not reuse
            // that object after this call.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Location location1 = getFreshLocation();

                    if (location1 != null) {
                        eventProperties.location = new RequestsInternal.EventProperties.Location(
                                location1.getLatitude(),
                                location1.getLongitude(),
                                location1.getAccuracy()
                        );
                    }

                    // Mode 3 is set unless the drive state is end_drive, in which case the mode
                    // stays at 0.
                    String driveState = AutomaticService.getDriveStateName();
                    if (!driveState.equals("end_drive")) {
                        LogManager.getInstance().logMessage("Not in end drive, so resetting location to zero");
                        PlayServicesProvider.getInstance().setLocationMode(3);
                    }

                    if (device == null || !device.isLink3()) {
                        AutomaticClientInternal.client().apiV3()
                                .userEvent(eventName, eventProperties,
                                        new RetryCallback("userEvent", eventName, eventProperties, RequestsInternal.EventProperties.class,
                                                userEventCallbackHandler));
                        Map<String, Object> logMap = eventProperties.toMap();
                        logMap.put("type", eventName);
                        LogManager.getInstance().logRealTimeEvent(logMap);

                        ALog.logInfo("getLocationAndPostUserEvent:: posted user event after 10 secs " +
                                ((location1 == null) ? "without" : "with") + " location point");
                    }
                }
            }, LOCATION_FINDING_TIMEOUT);
        }
    }

    /**
     * Returns the trace manager's last point if fresh, else the Play services last location if
     * fresh, else the last known location whatever its age, which can be null. Both freshness
     * checks use lastKnownMaxAgeMillis.
     */
    private Location getFreshLocation() {
        Location location = LocationTraceManager.getInstance().getLastLocation();
        if (location == null ||
                !PlayServicesProvider.getInstance().isFreshLocation(
                        location, PlayServicesProvider.lastKnownMaxAgeMillis)) {


            location = PlayServicesProvider.getInstance().getLastLocation();

            if (PlayServicesProvider.getInstance().isFreshLocation(location, PlayServicesProvider.lastKnownMaxAgeMillis)) {
                return location;
            }

            // Stale fallback: it is logged with its coordinates and time, and returned however old
            // it is.
            location = PlayServicesProvider.getInstance().getLastKnownLocation();
            if (location != null) {
                ALog.logInfo("Warning: locationTraceManager.getMostRecentLocation() returned null, using fallback point " +
                        location.getLatitude() + ", " + location.getLongitude() +
                        " with acc: " + location.getAccuracy() + " at time: " +
                        TimeUtils.formatDateDefault(Long.valueOf(location.getTime())));
            }

        }
        return location;
    }

    /**
     * Strict variant: returns the trace manager's point only when fresh by lastKnownMaxAgeMillis,
     * otherwise null, which sends getLocationAndPostUserEvent down the delayed path.
     */
    private Location getFreshLocationFromLocationTraceManager() {
        Location location = LocationTraceManager.getInstance().getLastLocation();
        if (location == null ||
                !PlayServicesProvider.getInstance().isFreshLocation(
                        location, PlayServicesProvider.lastKnownMaxAgeMillis)) {
            return null;
        }
        return location;

    }

    /**
     * On logout, cancels pending parked-location retries and clears all three pending flags, so
     * requests after the next login are not dropped. Delayed location runnables were posted
     * without the token and still run.
     */
    @Subscribe
    public void onLogoutComplete(final Events.LogoutCompleteEvent event) {
        ALog.logInfo("EventBusSubscriptionHandler::onLogoutComplete, removing all RETRY_RUNNABLEs");
        mHandler.removeCallbacksAndMessages(RETRY_RUNNABLE);
        networkRequestTripsPending = false;
        networkRequestScoresPending = false;
        networkRequestParkedLocationPending = false;
    }

    /**
     * Shared callback for user-event uploads, created once as a static field. Failures with an
     * HTTP response are logged and sent to Crashlytics as non-fatal; failures without a response
     * produce nothing.
     */
    private static Callback<String> userEventCallbackHandler = new Callback<String>() {
        @Override
        public void success(String agent, Response response) {
            ALog.logInfo("Successfully posted user event: " + response.getStatus() + " from " + response.getUrl() + " : " + agent);
        }

        @Override
        public void failure(RetrofitError error) {
            if (error != null && error.getResponse() != null) {
                String nonFatalMessage = error.getResponse().getStatus() + " from  " + error.getResponse().getUrl();
                ALog.logInfo(nonFatalMessage);
                Crashlytics.logException(new PlatformEventException(nonFatalMessage));
            }
        }
    };
}
