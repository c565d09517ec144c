package com.peltanor.net;

/**
 * Responses of the OAuth server and of the V3 calls that are not internal-only. The OAuth ones are
 * filled by Retrofit's default Gson and stored as Gson JSON; the V3 ones go through
 * AutomaticConverter.
 */
public class ResponsesPublic {

    public static class OAuthResponse {
        public String access_token;
        public String refresh_token;
        /** Lifetime of the access token in seconds. */
        public long expires_in;
        /** Granted scopes, separated by spaces: "scope:trip scope:location ...". */
        public String scope;
        /** When the token was received, in ms; set by UserInfo.setOAuthResponse. */
        public long created;

        public String[] getScopeArray() {
            if (scope == null || scope.trim().isEmpty()) {
                return new String[0];
            }
            return scope.trim().split("\\s+");
        }
    }

    public static class GrantTokenResponse {
        public String grant_token;
    }

    /**
     * Where a vehicle was parked, and when (ms).
     */
    public static class ParkedLocation {
        public double lat;
        public double lon;
        public long timeMs;
    }

    public static class BaseResponse {
    }

    public static class DtcDescriptionResponse {
        public DtcDescription[] descriptions;
    }

    public static class DtcDescription {
        public String dtcCode;
        public String dtcDescription;
        public String dtcSolution;
    }

    public static class EmergencyCreate {
        public Integer incidentId;
    }

    public static class PhoneVerificationCode {
        public String uniqueCode;
        public String verificationNumber;
    }
}
