/*
 * Retrofit interface for program status, configurations and a program's trips, each called
 * asynchronously with the result delivered to its Callback.
 */
package com.peltanor.net;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public interface AutomaticApiNewtonMobile {
    @GET("/enterprise/user/programs/{program_id}")
    void getProgramStatus(@Path("program_id") String programId, Callback<ResponsesInternal.ProgramStatus> callback);


    @GET("/configurations")
    void getConfigurations(Callback<ResponsesInternal.Configurations> configurationsCallback);

    /**
     * Retrofit omits a query parameter whose value is null, so any filter among start_time,
     * end_time, limit and vin can be left out by passing null.
     */
    @GET("/enterprise/user/programs/{program_id}/trips")
    void getTrips(@Path("program_id") String programId,
                  @Query("start_time")Number startTime,
                  @Query("end_time")Number endTime,
                  @Query("limit")Number limit,
                  @Query("vin")String vin,
                  Callback<ResponsesInternal.Trips> callback);
}
