package com.peltanor.net;

/**
 * Holds the OAuth token for the public client and OAuthRequestInterceptor, and refreshes it.
 */
public interface OAuthHandler {

    ResponsesPublic.OAuthResponse getToken();

    /**
     * Refreshes the given expired token and stores the new one; false when the refresh was refused.
     */
    boolean refreshToken(ResponsesPublic.OAuthResponse oldToken);

    void setToken(ResponsesPublic.OAuthResponse token);

    String getClientId();

    /**
     * Called when the token can't be refreshed, so the user has to log in again.
     */
    void onRefreshFailed();
}
