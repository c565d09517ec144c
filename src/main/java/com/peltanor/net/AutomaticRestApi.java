/*
 * Declares the public REST calls as Retrofit async methods: each returns nothing and hands its
 * decoded result, or the failure, to the `Callback` given last. Listings come back as a
 * `ResultSet` page and take optional `limit` and `page` query values, while single resources are
 * fetched by an id placed in the path.
 */
package com.peltanor.net;

import com.peltanor.net.responses.Device;
import com.peltanor.net.responses.ResultSet;
import com.peltanor.net.responses.Tags;
import com.peltanor.net.responses.Trip;
import com.peltanor.net.responses.User;
import com.peltanor.net.responses.Vehicle;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Retrofit async interface of the public REST API (built by AutomaticClientPublic with the default
 * Gson converter). Null query values are left out of the request; times are in seconds.
 */
public interface AutomaticRestApi {

    @GET("/device/{device_id}/")
    void getDevice(@Path("device_id") String deviceId, Callback<Device> callback);

    @GET("/device/")
    void getDevices(@Query("vehicle") String vehicleId,
                    @Query("limit") Integer limit,
                    @Query("page") Integer page,
                    Callback<ResultSet<Device>> callback);

    @GET("/trip/{trip_id}/")
    void getTrip(@Path("trip_id") String tripId, Callback<Trip> callback);

    /**
     * Parameters are not in the order of their query names: the second is `ended_at__gte` and the
     * fourth `started_at__gte`, so arguments must be matched by position. For example,
     * `getTrips(null, 1000L, null, null, null, null, null, null, cb)` sends only
     * `ended_at__gte=1000`.
     */
    @GET("/trip/")
    void getTrips(@Query("started_at__lte") Long startedAtBefore,
                  @Query("ended_at__gte") Long endedAtAfter,
                  @Query("ended_at__lte") Long endedAtBefore,
                  @Query("started_at__gte") Long startedAtAfter,
                  @Query("vehicle") String vehicleId,
                  @Query("tags__in") String tags,
                  @Query("limit") Integer limit,
                  @Query("page") Integer page,
                  Callback<ResultSet<Trip>> callback);

    @GET("/trip/{trip_id}/tag/{tag}/")
    void getTagForTrip(@Path("trip_id") String tripId, @Path("tag") String tag,
                       Callback<Tags.TripTag> callback);

    /**
     * The body goes through the Gson converter, so `new Requests.TripTag("business")` is sent as
     * `{"tag":"business"}`.
     */
    @POST("/trip/{trip_id}/tag/")
    void tagTrip(@Path("trip_id") String tripId, @Body Requests.TripTag tripTag,
                 Callback<Tags.TripTag> callback);

    @DELETE("/trip/{trip_id}/tag/{tag}/")
    void removeTagForTrip(@Path("trip_id") String tripId, @Path("tag") String tag,
                          Callback<String> callback);

    /**
     * This no-argument overload asks for the user the token belongs to; the next one takes an
     * explicit id.
     */
    @GET("/user/me/")
    void getUser(Callback<User> callback);

    @GET("/user/{user_id}/")
    void getUser(@Path("user_id") String userId, Callback<User> callback);

    @GET("/user/{user_id}/trip/")
    void getTripsForUser(@Path("user_id") String userId,
                         @Query("limit") Integer limit,
                         @Query("page") Integer page,
                         Callback<ResultSet<Trip>> callback);

    @GET("/vehicle/")
    void getMyVehicles(Callback<ResultSet<Vehicle>> callback);

    @GET("/vehicle/{vehicle_id}/")
    void getVehicle(@Path("vehicle_id") String vehicleId, Callback<Vehicle> callback);
}
