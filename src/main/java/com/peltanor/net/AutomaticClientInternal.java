/*
 * Singleton network client that builds Retrofit adapters for several API families and handles
 * OAuth for them. V3 calls send Basic auth, while Newton, Newton mobile and same-host dynamic
 * calls send a bearer token through an OkHttp client carrying the OAuth interceptor. This class is
 * also that interceptor's OAuthHandler: it supplies, refreshes and stores tokens, and a failed
 * refresh posts a logout event that its own subscriber handles by wiping local data. Login and
 * account creation pass server responses through postAuthHook into UserInfo, VehicleManager and
 * preferences. Base URLs are read from preferences that setEnvironment writes, so buildApis must
 * run again after they change.
 */
package com.peltanor.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.peltanor.AutomaticApplication;
import com.peltanor.BuildConfig;
import com.peltanor.account.AutomaticAccountService;
import com.peltanor.cache.TripCache;
import com.peltanor.cache.WeekIndex;
import com.peltanor.data.GlobalPrefsManager;
import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.UserInfo;
import com.peltanor.data.Vehicle;
import com.peltanor.data.managers.InsuranceManager;
import com.peltanor.data.managers.NotificationManager;
import com.peltanor.data.managers.TripManager;
import com.peltanor.data.managers.VehicleManager;
import com.peltanor.eventbus.EventBus;
import com.peltanor.eventbus.Events;
import com.peltanor.exceptions.AccountException;
import com.peltanor.exceptions.AutomaticNetworkException;
import com.peltanor.net.responses.Tags;
import com.peltanor.net.responses.User;
import com.peltanor.util.ALog;
import com.peltanor.util.Log;
import com.peltanor.util.RetryCallback;
import com.peltanor.util.Utils;
import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonParseException;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.otto.Subscribe;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Client;
import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.client.UrlConnectionClient;

/**
 *  This class exposes APIs that we can use internally only.
 */

public class AutomaticClientInternal implements LogInterface, OAuthHandler {

    /**
     * Holds -1 until the constructor replaces it with Utils.getVersionCode().
     */
    public static Number            APP_VERSIONCODE = -1;
    public static final String      PLATFORM = "android";
    public static final String      TAG = "AutomaticClient";

    /**
     * Each staging/production pair is one environment choice; setEnvironment copies one set into
     * preferences, and getEndpoint falls back to the production constant when a key is missing.
     */
    public static final String OAUTH_ENDPOINT_STAGING = "https://accounts.vendor-staging.example";
    public static final String OAUTH_ENDPOINT_PRODUCTION = "https://accounts.vendor.example";

    public static final String REST_ENDPOINT_STAGING = "https://api.vendor-staging.example";
    public static final String REST_ENDPOINT_PRODUCTION = "https://api.vendor.example";
    public static final String API_V3_STAGING = "https://java-api.vendor-staging.example/v3";
    public static final String API_V3_PRODUCTION = "https://java-api.vendor.example/v3";

    public static final String NEWTON_STAGING = "https://api.vendor-staging.example";
    public static final String NEWTON_PRODUCTION = "https://api.vendor.example";
    public static final String NEWTON_MOBILE_STAGING = "https://mobile.vendor-staging.example/v1";
    public static final String NEWTON_MOBILE_PRODUCTION = "https://mobile.vendor.example/v1";

    /**
     * Built on first use by buildUserAgentObject and then reused for every User-Agent header.
     */
    private JSONObject mUserAgentObject;

    /**
     * Null until setEnvironment, getEnvironment or a defaulting branch of getEndpoint assigns it.
     */
    private ApiFieldsInternal.Env env;

    /**
     * The first call initializes the Singleton enum, which constructs the client with the
     * application context; JVM class initialization runs that construction once.
     */
    public static AutomaticClientInternal client() {
        return Singleton.CLIENT.client;
    }

    private enum Singleton {
        CLIENT(new AutomaticClientInternal(AutomaticApplication.getAppContext()));
        private final AutomaticClientInternal client;
        Singleton(AutomaticClientInternal c) { client = c; }
    }

    /**
     * Static so that the static getCachedCars can read it; it stays null until the constructor has
     * run, so client() must be called first.
     */
    private static SharedPreferences mSharedPreferences;
    /**
     * Created once by the first buildApis call and reused by later rebuilds; getHttpClient adds it
     * to the OAuth OkHttp client.
     */
    private OAuthRequestInterceptor mRequestInterceptor;
    private AutomaticApiV3 mApiV3;
    private AutomaticApiNewtonInternal mApiNewtonInternal;
    private AutomaticApiNewtonMobile mApiNewtonMobile;
    private AutomaticTokenValidator mApiTokenValidator;
    private ProgressDialog mProgressDialog;
    /**
     * Receives the V3 adapter from the constructor's buildApis call.
     */
    private EventBusSubscriptionHandler eventBusSubscriptionHandler;

    /**
     * Instance field initializers, including the header interceptors, dynamic endpoints and
     * mLogLevel declared further down, run before this body, so buildApis can already use them.
     */
    public AutomaticClientInternal(Context context) {

        // buildApis reads endpoints through Utils.getDefaultPrefs, not through mSharedPreferences,
        // so it can run before that field is set.
        buildApis();

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        APP_VERSIONCODE = Utils.getVersionCode();

        // Placed after buildApis because it needs the mApiV3 that buildApis creates.
        eventBusSubscriptionHandler = new EventBusSubscriptionHandler(context, mApiV3);

        // Registration lets the @Subscribe logOut method receive LogoutAttemptEvent, including the
        // one that onRefreshFailed posts.
        EventBus.getSharedBus().register(this);
    }

    /**
     * Produces JSON shaped as
     * {"os":{"name":"Android","version":...},"app":{"name":<package>,"version":<code>}}. If a put
     * throws JSONException, the partly filled object stays cached and is returned on every later
     * call.
     */
    private JSONObject buildUserAgentObject() {

        if (mUserAgentObject == null) {
            mUserAgentObject = new JSONObject();
            try {
                JSONObject os = new JSONObject();
                os.put("name", "Android");
                os.put("version", Utils.getOsVersion());
                mUserAgentObject.put("os", os);

                JSONObject app = new JSONObject();
                app.put("name", AutomaticApplication.getAppContext().getPackageName());
                app.put("version", Utils.getVersionCode());
                mUserAgentObject.put("app", app);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        return mUserAgentObject;
    }

    @Override
    public void logDebug(String msg) {
        // Debug messages are written at info level.
        ALog.logInfo(msg);
    }

    @Override
    public void logException(String msg) {
        // Each error is written to the log and also reported to Crashlytics, wrapped in
        // AutomaticNetworkException.
        ALog.logInfo("Error: " + msg);
        Crashlytics.logException(new AutomaticNetworkException(msg));
    }

    /**
     * Result of validateToken. A successful call gives (user, -1, null), an HTTP error gives
     * (null, its status, the error), and a failure with no HTTP response gives (null, -1, null).
     */
    public static class UserAuthResponse {
        public User user;
        public int statusCode;
        public RetrofitError retrofitError;

        public UserAuthResponse(User u, int s, RetrofitError re) {
            user = u;
            statusCode = s;
            retrofitError = re;
        }
    }

    /**
     * Non-null only while validateToken is running; tokenValidator reads it to build the
     * Authorization header.
     */
    private String mSdkToken;

    /**
     * Headers for mApiTokenValidator. The bearer header is added only when UserInfo reports a
     * logged-in user, and it carries the token passed to validateToken, not the stored access
     * token.
     */
    private RequestInterceptor tokenValidator = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
            request.addHeader("Accept", "application/json");
            request.addHeader("User-Agent", buildUserAgentObject().toString());
            if (isLoggedIn()) {
                request.addHeader("Authorization", "bearer " + mSdkToken);
            }
        }
    };

    /**
     * Synchronized so that a second call cannot replace mSdkToken between setting it and the
     * blocking request. The finally block clears it on every path. Exceptions other than
     * RetrofitError still propagate after that cleanup.
     */
    public synchronized UserAuthResponse validateToken(String sdkToken) {

        mSdkToken = sdkToken;

        User user = null;
        int status = -1;
        RetrofitError error = null;

        try {
            // Blocking request, which must not run on the main thread.
            user = mApiTokenValidator.getUserSync();
        } catch (RetrofitError e) {
            // Only errors that carry an HTTP response are reported back
            if (e != null && e.getResponse() != null) {
                error = e;
                status = e.getResponse().getStatus();
            }
        } finally {
            mSdkToken = null;
        }

        return new UserAuthResponse(user, status, error);
    }

    @Override
    public synchronized ResponsesPublic.OAuthResponse getToken() {
        // Tokens live in UserInfo, so this and setToken share that one store.
        return UserInfo.getInstance().getOAuthResponse();
    }

    /**
     * Returns false only when the refresh request fails with HTTP 401. Other Retrofit errors,
     * including ones with no response, return true. A null or incomplete oldToken logs, skips the
     * request and ends in the null-token branch, also returning true. The request sends the
     * refresh token currently held by UserInfo; oldToken only gates the call and feeds the log
     * line.
     */
    @Override
    public synchronized boolean refreshToken(ResponsesPublic.OAuthResponse oldToken) {
        boolean canRetry = true;
        ResponsesPublic.OAuthResponse newToken = null;
        try {
            if (oldToken == null || oldToken.access_token == null || oldToken.refresh_token == null) {
                ALog.logInfo("Fatal Error: Old token was null when trying to refresh!");
                Crashlytics.logException(new AutomaticNetworkException("Fatal Error: Old token was null when trying to refresh!"));
            } else {
                // The log line shows only the first four characters of each token.
                ALog.logInfo("Attempting to refresh token (" + oldToken.access_token.substring(0, 4) + "...) with refresh_token: " + oldToken.refresh_token.substring(0, 4) + "...");
                newToken = mAutomaticClientPublic.refreshTokenSync(UserInfo.getInstance().getOAuthResponse().refresh_token);
            }
        } catch (RetrofitError error) {
            if (error != null && error.getResponse() != null) {
                ALog.logInfo("OAuth refresh error.  HTTP " + error.getResponse().getStatus());
                if (error.getResponse().getStatus() == 401) {
                    ALog.logInfo("Fatal Error: OAuth Token refresh request FAILED with 401.  This should never happen!") ;
                    return false;
                }
            }
            ALog.logInfo("Received OAuth refresh error but it was not a 401, so proceeding anyway.");
            return true;
        }
        if (newToken != null) {
            ALog.logInfo("OAuth token was not null.");
            // setToken stores the new token and makes sure the device account exists.
            setToken(newToken);
        } else {
            Crashlytics.logException(new AutomaticNetworkException("OAuth token returned null; will try to refresh later."));
            ALog.logInfo("Token returned null from the server");
        }
        return canRetry;
    }

    @Override
    public void setToken(ResponsesPublic.OAuthResponse newToken) {

        // The token is stored before account checks, so it is kept even when the account work
        // fails.
        UserInfo.getInstance().setOAuthResponse(newToken);

        try {
            // If this throws, all accounts are deleted and creation is tried once more in the
            // deletion callback. A second AccountException is only logged and reported.
            AutomaticAccountService.ensureAccountExists();
        } catch (AccountException e) {
            AutomaticAccountService.deleteAccounts(true, new AutomaticAccountService.AccountDeletionCallback() {
                @Override
                public void deleted(boolean accountDeleted) {
                    try {
                        AutomaticAccountService.ensureAccountExists();
                    } catch (AccountException e) {
                        ALog.logInfo("Accounts Failure: Failed to delete account(s)");
                        Crashlytics.logException(new AutomaticNetworkException("Accounts Failure: Failed to delete account(s)"));
                    }
                }
            });
        }
    }

    /**
     * Created lazily by getHttpClient(false) and shared by the V3, external-dynamic and
     * token-validator adapters across rebuilds.
     */
    private OkClient noInterceptorClient;

    /**
     * Created lazily by getHttpClient(true) and shared by the Newton, Newton mobile and same-host
     * dynamic adapters.
     */
    private OkClient oAuthInterceptorClient;

    @Override
    public String getClientId() {
        return "YOUR_CLIENT_ID";
    }

    /**
     * Order matters: a trip upload is forced and the logged-out notification shown before the
     * logout event starts clearing data through logOut.
     */
    @Override
    public void onRefreshFailed() {
        Crashlytics.logException(new AutomaticNetworkException("OAuth Fatal Error: Refresh Token Failed!  No choice but to log the user out!"));
        TripManager.getInstance().forceUploadNow();//also attempt an upload
        NotificationManager.showLoggedOutNotification();
        EventBus.getSharedBus().post(new Events.LogoutAttemptEvent());
    }

    /**
     * Clears the week index, then runs the private logOut that wipes the rest of the stored state.
     */
    @Subscribe
    public void logOut(Events.LogoutAttemptEvent event) {
        WeekIndex.clear();
        logOut();
    }

    /**
     * Rebuilds every adapter and the public client from the current getEndpoint values. The
     * OkClients are cached, so a rebuild reuses the same OkHttp instances and interceptors.
     * Callers that kept an old adapter reference still use the old endpoints.
     */
    public void buildApis() {
        if (mRequestInterceptor == null) {
            mRequestInterceptor = new OAuthRequestInterceptor(this, this);
        }
        // V3 uses Basic auth headers and the client that has the test-rig interceptor but no OAuth
        // interceptor.
        mApiV3 = new RestAdapter.Builder()
            .setEndpoint(getEndpoint(ApiFieldsInternal.ApiType.V3))
            .setConverter(new AutomaticConverter(
                Utils.getGson(),
                ApiFieldsInternal.ApiType.V3)
                )
            .setRequestInterceptor(apiV3Headers)
            .setClient(getHttpClient(false))
            .setLogLevel(mLogLevel)
            .build()
            .create(AutomaticApiV3.class);
        // Newton gets bearer headers from apiNewtonHeaders and is sent through the
        // OAuth-intercepted client.
        mApiNewtonInternal = new RestAdapter.Builder()
            .setEndpoint(getEndpoint(ApiFieldsInternal.ApiType.NEWTON))
            .setConverter(new AutomaticConverter(
                Utils.getGson(),
                ApiFieldsInternal.ApiType.NEWTON)
                )
            .setRequestInterceptor(apiNewtonHeaders)
            .setClient(getHttpClient(true))
            .setLogLevel(mLogLevel)
            .build()
            .create(AutomaticApiNewtonInternal.class);
        mApiNewtonMobile = new RestAdapter.Builder()
            .setEndpoint(getEndpoint(ApiFieldsInternal.ApiType.NEWTON_MOBILE))
            .setConverter(new AutomaticConverter(
                Utils.getGson(),
                ApiFieldsInternal.ApiType.NEWTON_MOBILE)
                )
            .setRequestInterceptor(apiNewtonHeaders)
            .setClient(getHttpClient(true))
            .setLogLevel(mLogLevel)
            .build()
            .create(AutomaticApiNewtonMobile.class);
        // Its base URL comes from endpointDynamic, which starts null and is set by apiDynamicGet
        // before each request.
        mApiDynamic = new RestAdapter.Builder()
            .setEndpoint(endpointDynamic)
            .setConverter(new AutomaticConverter(
                Utils.getGson(),
                ApiFieldsInternal.ApiType.DYNAMIC)
                )
            .setRequestInterceptor(apiNewtonHeaders)
            .setClient(getHttpClient(true))
            .setLogLevel(mLogLevel)
            .build()
            .create(AutomaticApiDynamic.class);
        // For hosts outside the API. It sends only Accept and User-Agent and uses the client
        // without the OAuth interceptor.
        mApiDynamicExternal = new RestAdapter.Builder()
            .setEndpoint(endpointDynamicExternal)
            .setConverter(new AutomaticConverter(
                Utils.getGson(),
                ApiFieldsInternal.ApiType.DYNAMIC)
                )
            .setRequestInterceptor(apiExternalHeaders)
            .setClient(getHttpClient(false))
            .setLogLevel(mLogLevel)
            .build()
            .create(AutomaticApiDynamic.class);
        // Uses the Newton endpoint with the tokenValidator headers, so it sends the token passed
        // to validateToken instead of the stored access token.
        mApiTokenValidator = new RestAdapter.Builder()
            .setEndpoint(getEndpoint(ApiFieldsInternal.ApiType.NEWTON))
            .setConverter(new AutomaticConverter(
                Utils.getGson(),
                ApiFieldsInternal.ApiType.NEWTON)
                )
            .setRequestInterceptor(tokenValidator)
            .setClient(getHttpClient(false))
            .setLogLevel(mLogLevel)
            .build()
            .create(AutomaticTokenValidator.class);
        // The public client takes the Newton and OAuth endpoints from the same settings as the
        // others (getEndpoint, written by setEnvironment).
        mAutomaticClientPublic = new AutomaticClientPublic(
            this,
            getEndpoint(ApiFieldsInternal.ApiType.NEWTON),
            getEndpoint(ApiFieldsInternal.ApiType.OAUTH),
            this,
            RestAdapter.LogLevel.NONE,
            mRequestInterceptor
            );
        // Only when the multidexEnabled build flag is true does the public client also report
        // responses to mHttpErrorListener, which reposts them on the event bus.
        if(BuildConfig.multidexEnabled)
            mAutomaticClientPublic.addTestRigResponseListener(mHttpErrorListener);
    }

    private RequestInterceptor apiV3Headers = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
            request.addHeader("Accept", "application/json");
            if (isLoggedIn()) {
                // The Basic credential string comes from UserInfo, which postAuthHook fills
                // through setAuthCredentials.
                String basicAuth = UserInfo.getInstance().getApiAuthString();
                request.addHeader("Authorization", "Basic " + basicAuth);
            }
        }
    };

    private RequestInterceptor apiExternalHeaders = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
            request.addHeader("Accept", "application/json");
            request.addHeader("User-Agent", buildUserAgentObject().toString());
        }
    };

    private RequestInterceptor apiNewtonHeaders = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
            request.addHeader("Accept", "application/json");
            request.addHeader("User-Agent", buildUserAgentObject().toString());
            if (isLoggedIn()) {
                // The access token is read from UserInfo on each request, so a token stored by
                // setToken applies to the next call without a rebuild.
                request.addHeader("Authorization", "bearer " + UserInfo.getInstance().getAccessToken());
            }
        }
    };

    /**
     * The request object is posted on the bus before the call. On success the auth object is
     * posted and cb.success runs even when auth.success is false; only a successful auth runs
     * postAuthHook. On failure the error is posted, then passed to cb.
     */
    public void logIn(final RequestsInternal.Login loginRequest, final Callback<ResponsesInternal.Auth> cb) {
        EventBus.getSharedBus().post(loginRequest);
        mApiV3.logIn(loginRequest, new Callback<ResponsesInternal.Auth>() {
            @Override
            public void success(ResponsesInternal.Auth auth, Response response) {
                if (auth.success) {
                    // The username from the request is copied into auth, and postAuthHook uses it
                    // to set the user name and Crashlytics identifier.
                    auth.username = loginRequest.username;
                    postAuthHook(auth, auth.username, loginRequest.password);
                }
                EventBus.getSharedBus().post(auth);
                cb.success(auth, response);
            }

            @Override
            public void failure(RetrofitError error) {
                EventBus.getSharedBus().post(error);
                cb.failure(error);
            }
        });
    }

    /**
     * The request's names and username are copied into auth before postAuthHook. When the server
     * answers with auth.success false, cb.failure receives null, so callers must allow a null
     * error.
     */
    public void createAccount(final RequestsInternal.NewAccount newAccountRequest, final Callback<ResponsesInternal.Auth> cb) {
        mApiV3.createAccount(newAccountRequest, new Callback<ResponsesInternal.Auth>() {
            @Override
            public void success(ResponsesInternal.Auth auth, Response response) {
                if (auth.success) {
                    auth.firstName = newAccountRequest.first_name;
                    auth.lastName = newAccountRequest.last_name;
                    auth.username = newAccountRequest.username;
                    postAuthHook(auth, newAccountRequest.username, newAccountRequest.password);
                    cb.success(auth, response);
                } else {
                    cb.failure(null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                cb.failure(error);
            }
        });
    }

    /**
     * Only non-empty values overwrite UserInfo fields. userId is taken from auth when a username
     * is present and again whenever it is positive. Session credentials are stored only when
     * sessionKey is non-empty.
     */
    private void postAuthHook(ResponsesInternal.Auth auth, String username, String password) {
        UserInfo userInfo = UserInfo.getInstance();
        if (!TextUtils.isEmpty(auth.firstName)) {
            userInfo.firstName = auth.firstName;
        }
        if (!TextUtils.isEmpty(auth.lastName)) {
            userInfo.lastName = auth.lastName;
        }
        if (!TextUtils.isEmpty(username)) {
            userInfo.userName = username;
            userInfo.userId = auth.userId;
            Crashlytics.setUserIdentifier(username);
        }
        if (!TextUtils.isEmpty(auth.sessionKey)) {
            UserInfo.getInstance().setAuthCredentials(auth.userId, auth.sessionKey);
        }
        if (auth.userId > 0) {
            userInfo.userId = auth.userId;
        }

        //Store the car info from the user login
        if (auth.carInfos != null && auth.carInfos.length > 0) {
            for (ResponsesInternal.Cars.Car car : auth.carInfos) {
                VehicleManager.getInstance().storeCar(car);
            }
            if (auth.carInfos != null && auth.carInfos.length > 0) {
                // Picks the vehicle matching latestVin and falls back to the first stored vehicle.
                // For example, with cars A and B and a latestVin equal to B's VIN, B becomes
                // current; if latestVin is null or unknown, the first vehicle from getVehicles is
                // used.
                if (auth.latestVin != null) {
                    Vehicle vehicle = VehicleManager.getInstance().getVehicle(auth.latestVin);
                    if (vehicle != null) {
                        userInfo.setCurrentVehicle(vehicle);
                    } else {
                        userInfo.setCurrentVehicle(VehicleManager.getInstance().getVehicles().iterator().next());
                    }
                } else {
                    userInfo.setCurrentVehicle(VehicleManager.getInstance().getVehicles().iterator().next());
                }
            }
            // The raw car array is saved as JSON under "cars" in the default preferences, which is
            // what getCachedCars reads back.
            mSharedPreferences.edit().putString("cars", Utils.getGson().toJson(auth.carInfos)).apply();
        }
        // UserInfo is saved on every call, even when no cars were returned.
        userInfo.saveToPreferences();
    }

    /**
     * Stores every server car, then sets a current vehicle only when none is set yet.
     */
    public void refreshCars() {
        mApiV3.getCars(new Callback<ResponsesInternal.Cars>() {
            @Override
            public void success(ResponsesInternal.Cars cars, Response response) {
                for (ResponsesInternal.Cars.Car car : cars.cars) {
                    VehicleManager.getInstance().storeCar(car);
                }
                // The vehicle with the greatest lastTripEndTime above zero is chosen. For example,
                // times 0, 500 and 300 pick the 500 vehicle; if all are 0, none is chosen.
                List<Vehicle> carList = VehicleManager.getInstance().getVehicles();
                long latestTime = 0;
                Vehicle latestVehicle = null;
                for (Vehicle vehicle : carList) {
                    if (vehicle.lastTripEndTime > latestTime) {
                        latestVehicle = vehicle;
                        latestTime = vehicle.lastTripEndTime;
                    }
                }
                if (latestVehicle != null && UserInfo.getInstance().getCurrentVehicle() == null) {
                    UserInfo.getInstance().setCurrentVehicle(latestVehicle);
                }
                //Check to see if local car info differs from server response
                //and remove local cars which are not present in the server response
                List<ResponsesInternal.Cars.Car> carsToRemove = new ArrayList<>();
                // Removal runs only when the server returns fewer cars than are stored locally.
                // Local vehicles whose VIN matches no server VIN, ignoring case, are looked up in
                // carsByVin and removed.
                if (carList.size() > 0 && cars.cars.length < carList.size()) {
                    ALog.logDebug("Error: Server said we have " + cars.cars.length + " cars, but our local copy says we have " + carList.size() + "!  Deleting local car(s) to match server list!");
                    for (Vehicle vehicle : carList) {
                        boolean carFound = false;
                        for (ResponsesInternal.Cars.Car serverCar : cars.cars) {
                            if (vehicle.vin != null && vehicle.vin.equalsIgnoreCase(serverCar.vin)) {
                                carFound = true;
                            }
                        }
                        if (!carFound) {
                            carsToRemove.add(VehicleManager.carsByVin.get(vehicle.vin));
                        }
                    }
                    for (ResponsesInternal.Cars.Car car : carsToRemove) {
                        ALog.logInfo("Warning: Removing " + car.toString());
                        VehicleManager.getInstance().removeCar(null, car);
                    }
                }
                //Only send cache updated if we didn't just remove any stored cars!
                if (carsToRemove.isEmpty()) {
                    EventBus.getSharedBus().post(new Events.CarCacheUpdated(carList));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ALog.logInfo("Error:  Failed to retrieve cars over network");
            }
        });
    }

    /**
     * The VIN is lowercased before the request, so a null VIN throws before any network call. On
     * success a Vehicle built from the response is cached, and the lowercase VIN is set on the
     * response before the callback.
     */
    public void registerCar(RequestsInternal.RegisterCar registerCar, final Callback<ResponsesInternal.RegisterCar> cb) {
        final String vin = registerCar.vin.toLowerCase();
        apiV3().registerCar(registerCar, new Callback<ResponsesInternal.RegisterCar>() {
            @Override
            public void success(ResponsesInternal.RegisterCar registeredCar, Response response) {
                registeredCar.vin = vin;
                //Now we actually add the car that we got back from the server to our local cache...
                Vehicle car = new Vehicle(vin);
                car.vin = vin;
                car.displayName = registeredCar.displayName;
                car.make = registeredCar.make;
                car.model = registeredCar.model;
                car.year = registeredCar.year;
                car.fuelTankCapacity = registeredCar.fuelTankCapacity;
                car.fuelEconomyCity = registeredCar.fuelEconomyCity;
                VehicleManager.getInstance().storeCar(car);
                cb.success(registeredCar, response);
            }

            @Override
            public void failure(RetrofitError error) {
                cb.failure(error);
            }
        });
    }

    /**
     * Clears tokens and preferences first, then cars, per-device directories, link info, named
     * preference files, the database and the trip cache. Account deletion comes last.
     * LogoutCompleteEvent is posted only if no vehicles and no link infos remain when deletion
     * reports back.
     */
    private void logOut() {
        UserInfo.getInstance().clearOAuthResponse();
        UserInfo.getInstance().clearPreferences();
        mSharedPreferences.edit().clear().apply();
        VehicleManager.getInstance().clearCars();
        for (String deviceId : LinkInfoManager.getDeviceIds()) {

            try {
                // getDir creates the directory if it is missing before forceDelete removes it. A
                // failure for one device is logged and the loop goes on to the next.
                FileUtils.forceDelete(AutomaticApplication.getAppContext().getDir(deviceId, 0));
            } catch (IOException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
        LinkInfoManager.getInstance().clearLinkInfos();
        Context context = AutomaticApplication.getAppContext();
        context.getSharedPreferences("mil", Context.MODE_PRIVATE).edit().clear().apply();
        context.getSharedPreferences("week index", Context.MODE_PRIVATE).edit().clear().apply();
        context.getSharedPreferences("TOKEN_STORE", Context.MODE_PRIVATE).edit().clear().apply();
        File db = context.getDatabasePath("automatic.db");
        // The boolean result of the file delete is not checked. The trip cache is then reopened,
        // and an IOException or NullPointerException from that is only logged.
        db.delete();
        try {
            TripCache.getInstance(AutomaticApplication.getAppContext()).reopen();
            ALog.logInfoTag(TAG, "Trip Cache Cleared!");
        } catch (IOException e) {
            ALog.logError(TAG, "Error Deleting Cache");
        } catch (NullPointerException e) {
            ALog.logError(TAG, "Error Deleting Cache");
        }
        AutomaticAccountService.deleteAccounts(false, new AutomaticAccountService.AccountDeletionCallback() {
            @Override
            public void deleted(boolean accountDeleted) {
                if (VehicleManager.getInstance().getVehicles().size() == 0 && LinkInfoManager.getInstance().getAllLinkInfos().size() == 0) {
                    EventBus.getSharedBus().post(new Events.LogoutCompleteEvent());
                }
            }
        });
    }

    public void pullGlobalPrefs() {
        // Wrapped in a RetryCallback named "getGlobalPrefs". Success replaces the global prefs,
        // and failure is only logged.
        mApiV3.getGlobalPrefs(new RetryCallback<ResponsesInternal.GlobalPrefs>("getGlobalPrefs", new Callback<ResponsesInternal.GlobalPrefs>() {
            @Override
            public void success(ResponsesInternal.GlobalPrefs globalPrefs, Response response) {
                GlobalPrefsManager.setGlobalPrefs(globalPrefs);
            }

            @Override
            public void failure(RetrofitError error) {
                ALog.logInfo("Failed to retrieve global prefs");
            }
        }));
    }

    public static List<Vehicle> getCachedCars() {
        // A missing key gives "[]", so the method returns an empty list. The array is copied into
        // an ArrayList so callers can change it.
        Vehicle[] cars = Utils.getGson().fromJson(mSharedPreferences.getString("cars", "[]"), Vehicle[].class);
        List<Vehicle> carList = new ArrayList<>(Arrays.asList(cars));
        //bring locally cached cars up to date:
        for (ResponsesInternal.Cars.Car car : carList) {
            // The stored displayName is replaced by the user's nickname whenever UserInfo holds a
            // valid one for that VIN.
            if (UserInfo.getInstance().hasValidNickname(car.vin)) {
                car.displayName = UserInfo.getInstance().getVehicleInfo(car.vin).nickName;
            }
        }
        return carList;
    }

    private AutomaticApiDynamic mApiDynamic;
    private AutomaticApiDynamic mApiDynamicExternal;
    /**
     * Both start with a null base URL; apiDynamicGet sets one before each request.
     */
    private DynamicEndpoint endpointDynamic = new DynamicEndpoint(null);
    private DynamicEndpoint endpointDynamicExternal = new DynamicEndpoint(null);

    /**
     * Compares only scheme and host, ignoring case, against the NEWTON and NEWTON_MOBILE
     * endpoints. Port and path are ignored. A URL with a null host or scheme, or one using http
     * where the endpoint uses https, returns false.
     */
    private boolean isApiHost(Uri uri) {
        String host = uri.getHost();
        String scheme = uri.getScheme();
        if (host == null || scheme == null) {
            return false;
        }
        for (ApiFieldsInternal.ApiType type : new ApiFieldsInternal.ApiType[]{
                ApiFieldsInternal.ApiType.NEWTON, ApiFieldsInternal.ApiType.NEWTON_MOBILE}) {
            String endpoint = getEndpoint(type);
            if (endpoint == null) {
                continue;
            }
            Uri endpointUri = Uri.parse(endpoint);
            if (host.equalsIgnoreCase(endpointUri.getHost()) && scheme.equalsIgnoreCase(endpointUri.getScheme())) {
                return true;
            }
        }
        return false;
    }

    public void apiDynamicGet(String url, Callback cb) {
        Uri uri = Uri.parse(url);
        String host = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "");
        String path = uri.getPath() + (uri.getQuery() != null ? "?" + uri.getQuery() : "");
        ALog.logVerbose(TAG, "Setting new dynamic host to " + host + " and path: " + path);
        // mApiDynamic uses endpointDynamic and mApiDynamicExternal uses endpointDynamicExternal.
        // The base URL set here applies to the next request that adapter builds.
        // Only URLs whose scheme and host match the NEWTON or NEWTON_MOBILE endpoint go through
        // mApiDynamic, which uses the OAuth-intercepted client. Any other host goes through
        // mApiDynamicExternal, which adds just Accept and User-Agent.
        if (isApiHost(uri)) {
            endpointDynamic.setBaseUrl(host);
            mApiDynamic.get(path, cb);
        } else {
            endpointDynamicExternal.setBaseUrl(host);
            mApiDynamicExternal.get(path, cb);
        }
    }

    /**
     * This overload does not retry and passes the result straight to the caller's callback.
     */
    public void pullGlobalPrefs(final Callback<ResponsesInternal.GlobalPrefs> cb) {
        mApiV3.getGlobalPrefs(cb);
    }

    public void reportProblem(RequestsInternal.ProblemData problemData, final Callback<String> cb) {
        // The RetryCallback is given the request body and its class together with the name
        // "reportProblem".
        mApiV3.reportProblem(problemData, new RetryCallback<String>("reportProblem", problemData, RequestsInternal.ProblemData.class, cb));
    }

    public void resetPassword(final RequestsInternal.ResetPassword problemData, final Callback<String> cb) {
        mApiV3.resetPassword(problemData, cb);
    }

    /**
     * Each accessor returns the adapter from the latest buildApis call; a caller that holds on to
     * one keeps using that build's endpoints.
     */
    public AutomaticApiV3 apiV3() {
        return mApiV3;
    }

    public AutomaticApiNewtonInternal apiNewton() {
        return mApiNewtonInternal;
    }

    public AutomaticApiNewtonMobile apiNewtonMobile() {
        return mApiNewtonMobile;
    }

    private AutomaticClientPublic mAutomaticClientPublic;

    public AutomaticClientPublic apiPublic() {
        return mAutomaticClientPublic;
    }

    public void getOAuthToken(String username, String password, Callback<ResponsesPublic.OAuthResponse> cb) {
        // Asks for a fixed, space-separated list of scopes with every password login.
        String scope = "scope:automatic scope:location scope:vehicle:events scope:user:profile scope:vehicle:profile scope:trip scope:public scope:vehicle:vin scope:behavior";
        mAutomaticClientPublic.getTokenLogin(username, password, scope, cb);
    }

    public void getGrantToken(String clientId, String callback, Callback<ResponsesPublic.GrantTokenResponse> cb) {
        String approch = "Authorize+App";
        String responseType = "code";
        String appBool = "application/json";
        // Uses the user's current access token. The approval value, the "code" response type and a
        // JSON content value are passed to the third-party grant call.
        mAutomaticClientPublic.mOAuthApi.getThirdPartyGrant(UserInfo.getInstance().getAccessToken(), clientId, callback, approch, responseType, appBool, cb);
    }

    public boolean isLoggedIn() {
        return UserInfo.getInstance().isLoggedIn();
    }

    /**
     * Only one dialog is kept. While one is showing, later calls do nothing, even with a different
     * message, until hideProgressSpinner clears it.
     */
    public void showProgressSpinner(Context context, String message) {
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(context, "", message);
        }
    }

    public void hideProgressSpinner() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    public void postGCMToken(final RequestsInternal.GCMToken gcmTokenRequestBody) {
        // The "sentTokenToServer" flag in the default preferences records the outcome: true on
        // success, false on failure.
        mApiV3.postGCMToken(gcmTokenRequestBody, new RetryCallback<>("postGCMToken", gcmTokenRequestBody, RequestsInternal.GCMToken.class, new Callback<ResponsesPublic.BaseResponse>() {
            @Override
            public void success(ResponsesPublic.BaseResponse result, Response response) {
                ALog.logInfo("Success: Posted GCM token: " + gcmTokenRequestBody.token);
                PreferenceManager.getDefaultSharedPreferences(AutomaticApplication.getAppContext())
                        .edit().putBoolean("sentTokenToServer", true).apply();
            }

            @Override
            public void failure(RetrofitError error) {
                ALog.logInfo("Fatal: Could not post GCM token: " + gcmTokenRequestBody.token + " will retry in 2 hours.");
                PreferenceManager.getDefaultSharedPreferences(AutomaticApplication.getAppContext())
                        .edit().putBoolean("sentTokenToServer", false).apply();
            }
        }));
    }

    public void getConfigurations(Callback<ResponsesInternal.Configurations> cb) {
        mApiNewtonMobile.getConfigurations(cb);
    }

    /**
     * Fetches configurations from Newton mobile and applies them to UserInfo. A failure is only
     * logged.
     */
    public void getConfigurations() {
        getConfigurations(new Callback<ResponsesInternal.Configurations>() {
            @Override
            public void success(ResponsesInternal.Configurations configurations, Response response) {
                ALog.logInfoWithDetail("Success: Got configurations!", Utils.getGson().toJson(configurations));
                UserInfo.getInstance().applyConfigurations(configurations);
            }

            @Override
            public void failure(RetrofitError error) {
                ALog.logInfo("Warning: Failed to get configurations");
            }
        });
    }

    public void getInsuranceProgramStatus() {
        // Runs only for insurance program customers. The program id from InsuranceManager is sent
        // as a string, and the returned status is stored back in InsuranceManager.
        if (UserInfo.getInstance().insuranceProgramCustomer) {
            mApiNewtonMobile.getProgramStatus(String.valueOf(InsuranceManager.getInstance().getProgramInfo().programId),
                    new Callback<ResponsesInternal.ProgramStatus>() {
                        @Override
                        public void success(ResponsesInternal.ProgramStatus programStatus, Response response) {
                            ALog.logInfoWithDetail("Success: Got Insurance Program Status!", Utils.getGson().toJson(programStatus));
                            InsuranceManager.getInstance().setProgramStatus(programStatus);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            ALog.logInfo("Warning: Failed to get Insurance Program Status");
                        }
                    }
            );
        }
    }

    public void getDeviceList(final Callback<ResponsesInternal.DeviceList> cb) {
        mApiNewtonInternal.getDeviceList(cb);
    }

    public void getDeviceInfo(String deviceId, final Callback<ResponsesInternal.DeviceList.AutomaticDevice> cb) {
        mApiNewtonInternal.getDeviceInfo(deviceId, cb);
    }

    public void deleteLinkInfo(String linkId, Callback<String> cb) {
        mApiV3.deleteLinkInfo(linkId, cb);
    }

    public void getTripTag(String tripId, String tag, Callback<Tags.TripTag> cb) {
        // Trip tag calls go through the public client and its OAuth-handled API.
        mAutomaticClientPublic.getTripTag(tripId, tag, cb);
    }

    public void tagTrip(String tripId, String tag, Callback<Tags.TripTag> cb) {
        mAutomaticClientPublic.tagTrip(tripId, tag, cb);
    }

    public void removeTripTag(String tripId, String tag, Callback<String> cb) {
        mAutomaticClientPublic.removeTripTag(tripId, tag, cb);
    }

    public void postFuelGradeUpdate(String vin, String fuelGrade, Callback<String> cb) {
        // Builds a FuelGradeUpdate from the VIN and grade, then sends it to the V3 API.
        mApiV3.postFuelGradeUpdate(new RequestsInternal.FuelGradeUpdate(vin, fuelGrade), cb);
    }

    /**
     * setEnvironment fills these only to write them to preferences; adapters read endpoints
     * through getEndpoint from those preferences.
     */
    private String endpointV3 = null;
    private String endpointNewton = null;
    private String endpointNewtonMobile = null;
    private String endpointOAuth = null;

    /**
     * This reads the stored preference rather than the endpoint fields set in setEnvironment. When
     * a key is missing, it also sets env to PRODUCTION as a side effect, except for a missing
     * mobile key while an environment is stored. Types without a case
     * here, such as DYNAMIC, return null.
     */
    public String getEndpoint(ApiFieldsInternal.ApiType apiType) {
        String endpoint = null;
        switch (apiType) {
            case V3:
                endpoint = Utils.getDefaultPrefs().getString("com.peltanor.AutomaticClient.endpoint.v3", null);
                if (endpoint == null) {
                    env = ApiFieldsInternal.Env.PRODUCTION;
                    endpoint = API_V3_PRODUCTION;
                }
                break;
            case NEWTON:
                endpoint = Utils.getDefaultPrefs().getString("com.peltanor.AutomaticClient.endpoint.newton", null);
                if (endpoint == null) {
                    env = ApiFieldsInternal.Env.PRODUCTION;
                    endpoint = NEWTON_PRODUCTION;
                }
                break;
            case OAUTH:
                endpoint = Utils.getDefaultPrefs().getString("com.peltanor.AutomaticClient.endpoint.oauth", null);
                if (endpoint == null) {
                    env = ApiFieldsInternal.Env.PRODUCTION;
                    endpoint = OAUTH_ENDPOINT_PRODUCTION;
                }
                break;
            case NEWTON_MOBILE:
                endpoint = Utils.getDefaultPrefs().getString("com.peltanor.AutomaticClient.endpoint.newton.mobile", null);
                if (endpoint == null) {
                    if (Utils.getDefaultPrefs().getString("com.peltanor.AutomaticClient.env", null) == null) {
                        env = ApiFieldsInternal.Env.PRODUCTION;
                    }
                    endpoint = NEWTON_MOBILE_PRODUCTION;
                }
                break;
        }
        return endpoint;
    }


    /**
     * CUSTOM uses the given v3 and newton URLs with the staging OAuth endpoint and leaves
     * endpointNewtonMobile as it was. If it was never set, the null written here removes that
     * preference key, and getEndpoint then falls back to the production mobile endpoint. The
     * environment name is stored and all adapters are rebuilt at the end.
     */
    public void setEnvironment(ApiFieldsInternal.Env environment, String v3, String newton) {
        switch (environment) {
            case PRODUCTION:
                endpointV3 = API_V3_PRODUCTION;
                endpointNewton = NEWTON_PRODUCTION;
                endpointNewtonMobile = NEWTON_MOBILE_PRODUCTION;
                endpointOAuth = OAUTH_ENDPOINT_PRODUCTION;
                break;
            case STAGING:
                endpointV3 = API_V3_STAGING;
                endpointNewton = NEWTON_STAGING;
                endpointNewtonMobile = NEWTON_MOBILE_STAGING;
                endpointOAuth = OAUTH_ENDPOINT_STAGING;
                break;
            case CUSTOM:
                endpointV3 = v3;
                endpointNewton = newton;
                endpointOAuth = OAUTH_ENDPOINT_STAGING;
                break;
        }
        env = environment;
        Utils.getDefaultPrefs().edit().putString("com.peltanor.AutomaticClient.endpoint.v3", endpointV3).apply();
        Utils.getDefaultPrefs().edit().putString("com.peltanor.AutomaticClient.endpoint.newton", endpointNewton).apply();
        Utils.getDefaultPrefs().edit().putString("com.peltanor.AutomaticClient.endpoint.newton.mobile", endpointNewtonMobile).apply();
        Utils.getDefaultPrefs().edit().putString("com.peltanor.AutomaticClient.endpoint.oauth", endpointOAuth).apply();
        Utils.getDefaultPrefs().edit().putString("com.peltanor.AutomaticClient.env", environment.name()).apply();
        buildApis();
    }

    /**
     * Cached after the first lookup. A missing stored value defaults to PRODUCTION. A stored
     * string that matches none of the three names leaves env null, so null is returned.
     */
    public ApiFieldsInternal.Env getEnvironment() {
        if (env == null) {
            String env_string = Utils.getDefaultPrefs().getString("com.peltanor.AutomaticClient.env", null);
            if (env_string == null) {
                env = ApiFieldsInternal.Env.PRODUCTION;
                ALog.logInfo("Error: Couldn't find a stored environment; defaulting to " + env.name());
            } else if (env_string.equals(ApiFieldsInternal.Env.STAGING.name())) {
                env = ApiFieldsInternal.Env.STAGING;
            } else if (env_string.equals(ApiFieldsInternal.Env.PRODUCTION.name())) {
                env = ApiFieldsInternal.Env.PRODUCTION;
            } else if (env_string.equals(ApiFieldsInternal.Env.CUSTOM.name())) {
                env = ApiFieldsInternal.Env.CUSTOM;
            }
        }
        return env;
    }

    /**
     * Blocking GET on the calling thread. It returns latest_internal from the JSON body, or -1
     * when opening or connecting fails, the status is not 200, the body is empty, or parsing fails
     * or yields null.
     */
    public int getLatestInternalFromS3() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL("http://builds.vendor-staging.example/android/internal.json").openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String json = "";
        InputStream inputStream = null;
        if (conn != null) {
            try {
                conn.connect();
                int response = conn.getResponseCode();
                if (response == 200) {
                    inputStream = new BufferedInputStream(conn.getInputStream());
                    json = IOUtils.toString(inputStream);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                Crashlytics.logException(new AutomaticNetworkException("Couldn't get latest version from builds.vendor-staging.example!"));
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignore) {
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        ResponsesInternal.S3JsonVersion s3JsonVersion = null;
        if (!json.isEmpty()) {
            try {
                s3JsonVersion = Utils.getGson().fromJson(json, ResponsesInternal.S3JsonVersion.class);
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
        int latestInternalVersion = -1;
        if (s3JsonVersion != null) {
            latestInternalVersion = s3JsonVersion.latest_internal;
        } else {
            //if this fails we have no idea which version is latest, so we'll just assume this installed version is the latest
            ALog.logInfo("Warning: We couldn't parse the latest version, so we're not prompting the user to update.");
        }
        return latestInternalVersion;
    }

    /**
     * True only when the error carries an HTTP response with exactly this status. For example, a
     * 401 response with errorType 401 gives true, and a null error or a network failure with no
     * response gives false.
     */
    public static boolean isErrorType(RetrofitError error, int errorType) {
        return error != null && error.getResponse() != null && error.getResponse().getStatus() == errorType;
    }

    /**
     * Returns a URL-connection client with longer timeouts; the adapters in buildApis use OkClient
     * from getHttpClient instead.
     */
    public static Client createHttpClient() {
        return new AutHttpClient();
    }

    private static class AutHttpClient extends UrlConnectionClient {

        @Override
        protected HttpURLConnection openConnection(Request request) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            // 60 seconds to connect and 90 seconds to read, both converted to milliseconds.
            connection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(60));
            connection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(90));
            return connection;
        }
    }

    /**
     * Applied to every adapter, and a change takes effect only at the next buildApis call.
     */
    RestAdapter.LogLevel mLogLevel = RestAdapter.LogLevel.NONE;
    private TestRigRequestInterceptor mTestRigRequestInterceptor = new TestRigRequestInterceptor();

    /**
     * Keeps two cached clients. The flag picks the one with the OAuth interceptor or the one with
     * the test-rig interceptor, and each is created on first request. Interceptors are attached
     * only at creation, so later changes to mRequestInterceptor do not reach an existing client.
     */
    public Client getHttpClient(Boolean addOAuthRequestInterceptor) {
        OkClient client = null;
        if (addOAuthRequestInterceptor) {
            if (oAuthInterceptorClient == null) {
                OkHttpClient okHttpClient = new OkHttpClient();
                okHttpClient.interceptors().add(mRequestInterceptor);
                oAuthInterceptorClient = new OkClient(okHttpClient);
            }
            client = oAuthInterceptorClient;
        } else {
            if (noInterceptorClient == null) {
                OkHttpClient okHttpClient = new OkHttpClient();
                // The listener is set before the interceptor is added, so every response on this
                // client can reach mHttpErrorListener.
                mTestRigRequestInterceptor.setHttpResponseListener(mHttpErrorListener);
                okHttpClient.interceptors().add(mTestRigRequestInterceptor);
                noInterceptorClient = new OkClient(okHttpClient);
            }
            client = noInterceptorClient;
        }
        return client;
    }

    /**
     * Reposts each reported response body and status code on the shared bus as an
     * HttpResponseEvent.
     */
    private TestRigHttpResponseListener mHttpErrorListener = new TestRigHttpResponseListener() {
        @Override
        public void onHttpResponse(String response, int httpCode) {
            Log.debug("AutomaticClientInternal", "onHttpResponse");
            EventBus.getSharedBus().post(new Events.HttpResponseEvent(httpCode, response));
        }
    };

}
