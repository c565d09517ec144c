package com.peltanor.net;

/**
 * Requests of bound SDK clients, parsed with Gson from the JSON in the message bundle
 * ("com.peltanor.sdk.FIELD_DATA").
 */
public class ServiceRequest {

    /**
     * Every request after the auth request carries the client's access token.
     */
    public static class BaseRequest {
        public String token;
    }

    /**
     * The auth request: the client's id and the OAuth token it was granted.
     */
    public static class Auth {
        public String clientId;
        public ResponsesPublic.OAuthResponse oAuthResponse;
    }

    public static class Handshake extends BaseRequest {
        public String clientId;
    }
}
