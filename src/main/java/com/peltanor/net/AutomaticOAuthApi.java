package com.peltanor.net;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.POST;

/**
 * Retrofit interface of the OAuth server (built by AutomaticClientPublic with the default Gson
 * converter). All calls are form-encoded POSTs; refreshTokenSync is synchronous and throws
 * RetrofitError on failure.
 */
public interface AutomaticOAuthApi {

    /**
     * Password grant (grant_type "password").
     */
    @FormUrlEncoded
    @POST("/oauth/access_token/")
    void getTokenLogin(@Field("client_id") String clientId,
                       @Field("grant_type") String grantType,
                       @Field("username") String username,
                       @Field("password") String password,
                       @Field("scope") String scope,
                       Callback<ResponsesPublic.OAuthResponse> callback);

    /**
     * Authorization code grant (grant_type "authorization_code").
     */
    @FormUrlEncoded
    @POST("/oauth/access_token/")
    void getTokenApi(@Field("client_id") String clientId,
                     @Field("code") String code,
                     @Field("grant_type") String grantType,
                     Callback<ResponsesPublic.OAuthResponse> callback);

    /**
     * Refresh grant (grant_type "refresh_token").
     */
    @FormUrlEncoded
    @POST("/oauth/access_token/")
    ResponsesPublic.OAuthResponse refreshTokenSync(@Field("client_id") String clientId,
                                                   @Field("grant_type") String grantType,
                                                   @Field("refresh_token") String refreshToken);

    /**
     * Grants another app (clientId) access with the given scopes on behalf of the user holding
     * accessToken. The approval value comes already form-encoded ("Authorize+App"), so it is sent
     * as is.
     */
    @FormUrlEncoded
    @POST("/oauth/authorize/")
    void getThirdPartyGrant(@Field("access_token") String accessToken,
                            @Field("client_id") String clientId,
                            @Field("scope") String scope,
                            @Field(value = "approve", encodeValue = false) String approval,
                            @Field("response_type") String responseType,
                            @Header("Accept") String accept,
                            Callback<ResponsesPublic.GrantTokenResponse> callback);
}
