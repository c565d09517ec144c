/*
 * Declares one synchronous Retrofit call that fetches the current user from /user/me.
 */
package com.peltanor.net;

import com.peltanor.net.responses.User;

import retrofit.http.GET;

public interface AutomaticTokenValidator {

    @GET("/user/me")
    User getUserSync();

}
