package com.peltanor.net;

import com.peltanor.net.responses.Device;
import com.peltanor.net.responses.ResultSet;
import com.peltanor.net.responses.Tags;
import com.peltanor.net.responses.Trip;
import com.peltanor.net.responses.User;
import com.peltanor.net.responses.Vehicle;
import com.squareup.okhttp.OkHttpClient;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

/**
 *
 * Provides client for connecting either to our cloud service, or injecting a mock data service (like for Test Rigs)
 *
 */
public class AutomaticClientPublic {

    public static final String REST_ENDPOINT_PRODUCTION = "https://api.vehicle-cloud.example";
    public static final String OAUTH_ENDPOINT_PRODUCTION = "https://accounts.vehicle-cloud.example";

    /**
     * Used by the one-argument constructor. NONE keeps requests and responses out of the log.
     */
    private static final RestAdapter.LogLevel DEFAULT_LOG_LEVEL = RestAdapter.LogLevel.NONE;
    /**
     * REST api proxy created by the Retrofit RestAdapter.
     */
    private static AutomaticRestApi mRestApi;
    protected AutomaticOAuthApi mOAuthApi;
    private static OAuthHandler mOAuthHandler;
    private OAuthRequestInterceptor mOAuthRequestInterceptor;
    private TestRigRequestInterceptor mTestRigRequestInterceptor;
    private OkClient mOkClient;

    /**
     * Shared by both RestAdapters through mOkClient. Its interceptor list is the single place
     * where the OAuth and test rig interceptors are chained.
     */
    OkHttpClient mOkHttpClient = new OkHttpClient();


    /**
     * Runs on every REST request and reads the token at that moment, so a token stored later
     * through setToken or the OAuth calls is used on the next call. No Authorization header is
     * added while there is no token or the token has no access_token.
     */
    private RequestInterceptor addHeaders = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
            ResponsesPublic.OAuthResponse token =
                    mOAuthHandler != null ? mOAuthHandler.getToken() : null;

            if (token != null  && token.access_token != null) {
                request.addHeader("Authorization", "Bearer " + token.access_token);
            }
        }
    };


    /**
     * Both adapters share mOkClient, which is built on mOkHttpClient. Any interceptor in its list
     * therefore applies to REST and OAuth calls alike, including one added later by
     * addTestRigResponseListener.
     */
    protected AutomaticClientPublic(OAuthHandler authTokenHandler,
                                    String automaticRestEndpoint,
                                    String oAuthEndpoint,
                                    LogInterface logInterface,
                                    RestAdapter.LogLevel logLevel,
                                    OAuthRequestInterceptor oAuthRequestInterceptor
    ) {

        // the OAuth interceptor is only installed when a handler is supplied
        if (authTokenHandler != null) {
            // The handler is static, so this replaces the one seen by every instance and by the
            // static getToken, getClientId and setToken.
            mOAuthHandler = authTokenHandler;

            // use the supplied interceptor, otherwise a default one built from the handler
            if (oAuthRequestInterceptor == null) {
                mOAuthRequestInterceptor =
                        new OAuthRequestInterceptor(mOAuthHandler, logInterface);
            } else {
                mOAuthRequestInterceptor = oAuthRequestInterceptor;
            }

            // add your interceptors here, in order.
            mOkHttpClient.interceptors().add(mOAuthRequestInterceptor);
        }

        mOkClient = new OkClient(mOkHttpClient);
        // mRestApi is static, so this replaces the proxy for every instance; the endpoint and log
        // level of the last constructed client win.
        mRestApi = new RestAdapter.Builder().setEndpoint(automaticRestEndpoint)
                .setClient(mOkClient).setLogLevel(logLevel).setRequestInterceptor(addHeaders).build()
                .create(AutomaticRestApi.class);

        mOAuthApi = new RestAdapter.Builder().setEndpoint(oAuthEndpoint)
                .setClient(mOkClient).setLogLevel(logLevel).build()
                .create(AutomaticOAuthApi.class);
    }

    /**
     * Uses the production endpoints, no LogInterface, and the default interceptor built from the
     * handler.
     */
    public AutomaticClientPublic(OAuthHandler authTokenHandler) {
        this(authTokenHandler ,REST_ENDPOINT_PRODUCTION, OAUTH_ENDPOINT_PRODUCTION, null, DEFAULT_LOG_LEVEL, null);
    }

    public AutomaticClientPublic(OAuthHandler authTokenHandler, RestAdapter.LogLevel logLevel) {
        this(authTokenHandler, REST_ENDPOINT_PRODUCTION, OAUTH_ENDPOINT_PRODUCTION, null, logLevel, null);
    }

    public AutomaticClientPublic(OAuthHandler authTokenHandler, RestAdapter.LogLevel logLevel, LogInterface logInterface) {
        this(authTokenHandler, REST_ENDPOINT_PRODUCTION, OAUTH_ENDPOINT_PRODUCTION, logInterface, logLevel, null);
    }

    /**
     * Only the first listener is installed; later calls leave the existing interceptor and its
     * listener unchanged. It is appended after any OAuth interceptor, so it runs after that one.
     */
    public void addTestRigResponseListener(TestRigHttpResponseListener testRigHttpResponseListener) {
        if (mTestRigRequestInterceptor == null) {
            mTestRigRequestInterceptor = new TestRigRequestInterceptor();
            mTestRigRequestInterceptor.setHttpResponseListener(testRigHttpResponseListener);
            mOkHttpClient.interceptors().add(mTestRigRequestInterceptor);
        }
    }

    /**
     * Asynchronous request for details on a specified {@link Device}.
     *
     * @param deviceId Id of the specified device.
     * @param callback Callback handler for service response.
     */
    public void getDevice(String deviceId, Callback<Device> callback) {
        mRestApi.getDevice(deviceId, callback);
    }

    /**
     * Asynchronous request for all authorized {@link Device}s for the user.
     *
     * @param callback Callback handler for service response.
     */
    public void getDevices(Callback<ResultSet<Device>> callback) {
        mRestApi.getDevices(null, null, null, callback);
    }

    /**
     * Asynchronous request for details of a specified {@link Trip}.
     *
     * @param tripId Id of the trip.
     * @param callback Callback handler for service response.
     */
    public void getTrip(String tripId, Callback<Trip> callback) {
        mRestApi.getTrip(tripId, callback);
    }

    /**
     * Asynchronous request for all {@link Trip}s for the current user.
     *
     * @param vehicleId optional vehicle id so that only trips for the specified car will be returned.
     *                  Can be <i>null</i>.
     * @param limit How many trips to return. Can be <i>null</i>.
     * @param page The page number to get. Can be <i>null</i>.
     * @param callback Callback handler for service response.
     */
    public void getTrips(String vehicleId, Integer limit, Integer page, Callback<ResultSet<Trip>>
            callback) {
        mRestApi.getTrips(null, null, null, null, vehicleId, null, limit, page, callback);
    }

    /**
     * Asynchronous request for all {@link Trip}s for the current user with an end time after the
     * specified point in time.
     *
     * @param epochTimeMilliSec Specified point in time in milliseconds
     * @param vehicleId optional vehicle id so that only trips for the specified car will be returned.
     *                  Can be <i>null</i>.
     * @param limit How many trips to return. Can be <i>null</i>.
     * @param page The page number to get. Can be <i>null</i>.
     * @param callback Callback handler for service response.
     */
    public void getTripsAfter(Long epochTimeMilliSec,String vehicleId, Integer limit,
                              Integer page, Callback<ResultSet<Trip>> callback) {
        getTripsAfter(epochTimeMilliSec, vehicleId, true, limit, page, callback);
    }

    /**
     * Asynchronous request for all {@link Trip}s for the current user after the specified point in 
     * time.
     *
     * @param epochTimeMilliSec Specified point in time in milliseconds
     * @param vehicleId optional vehicle id so that only trips for the specified car will be returned.
     *                  Can be <i>null</i>.
     * @param limit How many trips to return. Can be <i>null</i>.
     * @param page The page number to get. Can be <i>null</i>.
     * @param callback Callback handler for service response.
     * @param useEndTime If true, then we filter on the returned trips end_time,
     *                   otherwise we filter on the returned trips start_time.
     */
    public void getTripsAfter(Long epochTimeMilliSec, String vehicleId, Boolean useEndTime,
                              Integer limit, Integer page, Callback<ResultSet<Trip>> callback) {
        // Both arguments are unboxed, so a null flag or a null time throws NullPointerException
        // before any request. Milliseconds are cut to whole seconds, so 12345 becomes 12.
        if (useEndTime) {
            mRestApi.getTrips(null, epochTimeMilliSec / 1000, null, null, vehicleId, null,
                    limit, page, callback);
        } else {
            mRestApi.getTrips(null, null, null, epochTimeMilliSec / 1000,
                    vehicleId, null, limit, page, callback);
        }
    }

    /**
     * Asynchronous request for all {@link Trip}s for the current user with end time before the
     * specified epoch time.
     *
     * @param epochTimeMilliSec Specified point in time in milliseconds.
     * @param vehicleId optional vehicle id so that only trips for the specified car will be returned.
     *                  Can be <i>null</i>.
     * @param limit How many trips to return. Can be <i>null</i>.
     * @param page The page number to get. Can be <i>null</i>.
     * @param callback Callback handler for service response.
     */
    public void getTripsBefore(Long epochTimeMilliSec, String vehicleId, Integer limit, Integer page,
                               Callback<ResultSet<Trip>> callback) {
        getTripsBefore(epochTimeMilliSec, vehicleId, true, limit, page, callback);
    }

    /**
     * Asynchronous request for all {@link Trip}s for the current user before the specified point
     * in time.
     *
     * @param epochTimeMilliSec Specified point in time in milliseconds.
     * @param vehicleId optional vehicle id so that only trips for the specified car will be returned.
     *                  Can be <i>null</i>.
     * @param limit How many trips to return. Can be <i>null</i>.
     * @param page The page number to get. Can be <i>null</i>.
     * @param callback Callback handler for service response.
     * @param useEndTime If true, then we filter on the returned trips end_time,
     *                   otherwise we filter on the returned trips start_time.
     */
    public void getTripsBefore(Long epochTimeMilliSec, String vehicleId, Boolean useEndTime, Integer limit,
                               Integer page, Callback<ResultSet<Trip>> callback) {
        // Same unboxing rule and truncation as getTripsAfter; for example, 1999 ms is sent as 1.
        if (useEndTime) {
            mRestApi.getTrips(null, null, epochTimeMilliSec / 1000, null,
                    vehicleId, null, limit, page, callback);
        } else {
            mRestApi.getTrips(epochTimeMilliSec / 1000, null, null, null,
                    vehicleId, null, limit, page, callback);
        }
    }

    /**
     * Asynchronous request for all {@link Trip}s for the current user between two specified points
     * in time.
     *
     * @param epochTimeMilliStartSec Specified start time in milliseconds.
     * @param epochTimeMilliEndSec Specified end time in milliseconds.
     * @param useEndTime If true, then we filter on the returned trips by end_time, otherwise we
     *                   filter on the returned trips by start_time.
     * @param vehicleId optional vehicle id so that only trips for the specified car will be returned.
     *                  Can be <i>null</i>.
     * @param limit How many trips to return. Can be <i>null</i>.
     * @param page The page number to get. Can be <i>null</i>.
     * @param callback Callback handler for service response.
     *
     */

    public void getTripsBetween(Long epochTimeMilliStartSec, Long epochTimeMilliEndSec,
                                Boolean useEndTime, String vehicleId,
                                Integer limit, Integer page,
                                Callback<ResultSet<Trip>> callback) {
        // Each bound is truncated to seconds separately, and both must be non-null.
        if (useEndTime) {
            mRestApi.getTrips(null, epochTimeMilliStartSec / 1000, epochTimeMilliEndSec / 1000, null,
                    vehicleId, null, limit, page, callback);
        } else {
            mRestApi.getTrips(epochTimeMilliEndSec / 1000, null, null, epochTimeMilliStartSec / 1000,
                    vehicleId, null, limit, page, callback);
        }
    }

    /**
     * Asynchronous request for a specified {@link TripTag} and {@link Trip}.
     *
     * @param tripId Specified {@link Trip} Id.
     * @param mTripTagId Specified {@link TripTag} Id.
     * @param callback Callback handler for service response.
     *
     */

    public void getTripTag(String tripId, String mTripTagId, Callback<Tags.TripTag> callback) {
        mRestApi.getTagForTrip(tripId, mTripTagId, callback);
    }

    /**
     * Asynchronous request for tagging a specified {@link Trip}.
     *
     * @param tripId Specified {@link Trip} Id.
     * @param tripTagName Specified {@link TripTag}'s Name.
     * @param callback Callback handler for service response.
     *
     */
    public void tagTrip(String tripId, String tripTagName, Callback<Tags.TripTag> callback) {
        mRestApi.tagTrip(tripId, new Requests.TripTag(tripTagName), callback);
    }

    /**
     * Asynchronous request for deleting a specified {@link TripTag} and {@link Trip}.
     *
     * @param tripId Specified {@link Trip} Id.
     * @param mTripTagId Specified {@link TripTag} Id.
     * @param callback Callback handler for service response.
     *
     */
    public void removeTripTag(String tripId, String mTripTagId, Callback<String> callback) {
        mRestApi.removeTagForTrip(tripId, mTripTagId, callback);
    }

    /**
     * Asynchronous request for Info about Current {@link User}
     * @param callback Callback handler for service response.
     */
    public void getUser(Callback<User> callback) {
        mRestApi.getUser(callback);
    }

    /**
     * Asynchronous request for Info about Specified {@link User}
     * @param userId {@link User} to query
     * @param callback Callback handler for service response.
     */
    public void getUser(String userId, Callback<User> callback) {
        mRestApi.getUser(userId, callback);
    }

    /**
     * Asynchronous request for All Trips owned by Specified {@link User}
     * @param userId {@link User} to query
     * @param limit How many trips to return. Can be <i>null</i>.
     * @param page The page number to get. Can be <i>null</i>.
     * @param callback Callback handler for service response.
     */
    @Deprecated
    public void getTripsForUser(String userId, Integer limit, Integer page,
                                Callback<ResultSet<Trip>> callback) {
        mRestApi.getTripsForUser(userId, limit, page, callback);
    }

    /**
     * Asynchronous request for All Vehicles owned by Current {@link User}
     * @param callback Callback handler for service response.
     */
    public void getMyVehicles(Callback<ResultSet<Vehicle>> callback) {
        mRestApi.getMyVehicles(callback);
    }

    /**
     * Asynchronous request for All Info about Specified {@link Vehicle}
     * @param vehicleId {@link Vehicle}'s Id
     * @param callback Callback handler for service response.
     */
    public void getVehicle(String vehicleId, Callback<Vehicle> callback) {
        mRestApi.getVehicle(vehicleId, callback);
    }

    /**
     * Asynchronous request for OAuth Access Token based on specified login credentials.
     * @param username Username credential
     * @param password Password credential
     * @param scope Requested scope
     */
    protected void getTokenLogin(String username, String password, String scope) {
        // Uses the OAuth password grant with the handler's client id, so mOAuthHandler must be
        // set. The method returns at once, and the token is cached only on status 200.
        mOAuthApi.getTokenLogin(mOAuthHandler.getClientId(), "password" , username, password, scope,
                new Callback<ResponsesPublic.OAuthResponse>(){

                    @Override
                    public void success(ResponsesPublic.OAuthResponse token, Response response) {
                        if (response.getStatus() == 200) {
                            // immediately set the cached token
                            mOAuthHandler.setToken(token);
                        } else {
                            // This is thrown on the thread that runs the callback, not to the
                            // caller of getTokenLogin, which has already returned.
                            throw new RuntimeException("OAuth request failed with: "
                                    + response.getStatus());
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        throw new RuntimeException("OAuth request failed with:  "
                                + (retrofitError.getResponse() != null
                                        ? retrofitError.getResponse().getStatus()
                                        : retrofitError.getMessage()), retrofitError);
                    }

                });
    }

    /**
     * Asynchronous request for OAuth Access Token based on an authorization code.
     * @param tokenApi Authorization code
     */
    protected void getTokenApi(String tokenApi) {
        // Same flow with the authorization_code grant. Only a 200 response stores the token; other
        // outcomes throw on the callback thread.
        mOAuthApi.getTokenApi(mOAuthHandler.getClientId(), tokenApi, "authorization_code",
                new Callback<ResponsesPublic.OAuthResponse>(){

                    @Override
                    public void success(ResponsesPublic.OAuthResponse token, Response response) {
                        if (response.getStatus() == 200) {
                            // immediately set the cached token
                            mOAuthHandler.setToken(token);
                        } else {
                            throw new RuntimeException("OAuth request failed with: "
                                    + response.getStatus());
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        throw new RuntimeException("OAuth request failed with:  "
                                + (retrofitError.getResponse() != null
                                        ? retrofitError.getResponse().getStatus()
                                        : retrofitError.getMessage()), retrofitError);
                    }

                });
    }

    /**
     * Null when no handler was supplied, or it holds no token, or the token has no access_token.
     */
    protected static String getToken() {
        String token = null;
        if ( (mOAuthHandler != null) && (mOAuthHandler.getToken() != null))
            token = mOAuthHandler.getToken().access_token;
        return token;
    }

    /**
     * Null when no handler was supplied or it has no client id.
     */
    protected static String getClientId() {
        String clientId = null;
        if ( (mOAuthHandler != null) && (mOAuthHandler.getClientId() != null))
            clientId = mOAuthHandler.getClientId() ;
        return clientId;
    }

    /**
     * Does nothing when no handler was supplied.
     */
    protected static void setToken(ResponsesPublic.OAuthResponse tokenResponse) {
        if (mOAuthHandler != null)
            mOAuthHandler.setToken(tokenResponse);
    }

    /**
     * Asynchronous request for OAuth Access Token based on an authorization code.
     * @param tokenApi Authorization code
     */
    protected void getTokenApi(String tokenApi, Callback<ResponsesPublic.OAuthResponse> callback) {
        // Unlike the one-argument overload, this does not store the token. The caller's callback
        // must do that, for example through setToken.
        mOAuthApi.getTokenApi(mOAuthHandler.getClientId(), tokenApi, "authorization_code", callback);
    }

    protected void getTokenLogin(String username, String password, String scope,
                                 Callback<ResponsesPublic.OAuthResponse> callback) {
         // Password grant as above; the result goes only to the caller's callback and is not
         // cached.
         mOAuthApi.getTokenLogin(mOAuthHandler.getClientId(), "password" , username, password, scope,
                callback);
    }

    /**
     * Synchronous request for OAuth token refresh.
     * @param refreshToken String representation of OAuth refresh token, used to refresh existing
     *                     token.
     * @return OAuthResponse object
     */
    protected ResponsesPublic.OAuthResponse refreshTokenSync(String refreshToken) {
        // Blocks the calling thread until the server answers, using the refresh_token grant.
        // Retrofit 1 reports failure by throwing RetrofitError instead of returning.
        return mOAuthApi.refreshTokenSync(mOAuthHandler.getClientId(), "refresh_token", refreshToken);
    }


}
