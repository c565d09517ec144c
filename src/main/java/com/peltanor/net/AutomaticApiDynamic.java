/*
 * Retrofit GET to a path the caller supplies unencoded, with the response delivered as Trips.
 */
package com.peltanor.net;

import retrofit.Callback;
import retrofit.http.EncodedPath;
import retrofit.http.GET;

public interface AutomaticApiDynamic {
    @GET("/{path}")
    void get(@EncodedPath("path") String path, Callback<ResponsesInternal.Trips> mTripCallback);
}
