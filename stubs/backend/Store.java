/*
 * Part of the local stand-in for the app's backend (see Backend.java): the in-memory state that
 * the vendor's account, vehicle, trip and OAuth databases held. Every field is guarded by the
 * Store's own lock (Backend runs each request under synchronized(store)).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {

    static final class Account {
        long userId;
        String email, password, firstName, lastName;
        final Set<String> sessionKeys = new LinkedHashSet<String>();
        String preferences = "{}";
        String licensePlusPreferences = "{}";
        /** Registered cars by VIN (lower case), in registration order. */
        final Map<String, JsonObject> cars = new LinkedHashMap<String, JsonObject>();
        String latestVin;
        /** Link infos by hardwareDeviceId. */
        final Map<String, JsonObject> linkInfos = new LinkedHashMap<String, JsonObject>();
        /** Everything /user/upload brought, in arrival order. */
        final List<JsonObject> drives = new ArrayList<JsonObject>();
        final List<JsonObject> locations = new ArrayList<JsonObject>();
        final List<JsonObject> events = new ArrayList<JsonObject>();
        final List<JsonObject> debugs = new ArrayList<JsonObject>();
        /** "batchId#chunkIndex" of chunks already stored, so a resent chunk is not counted twice. */
        final Set<String> uploadedChunks = new LinkedHashSet<String>();
        /** /user/event/{name} calls: {name, body, received}. */
        final List<JsonObject> userEvents = new ArrayList<JsonObject>();
        /** Trip id -> tags (public REST trip tags). */
        final Map<String, Set<String>> tripTags = new HashMap<String, Set<String>>();
        /** Insurance programmes this user is enrolled in (the Configurations.Insurance objects). */
        final List<JsonObject> insurance = new ArrayList<JsonObject>();
        boolean emergencyEnabled;
        /** Whether the app is to promote the companion app to this user (NM /configurations). */
        boolean promoteLicensePlus;
        JsonArray emergencyContacts = new JsonArray();
        String pushToken;
        /** The code last issued by /user/phone_verification_code, and the number it verified. */
        String verificationCode;
        String verifiedPhone;
        int failedLogins;
        long lastFailedLogin;
    }

    static final class Token {
        String accessToken, refreshToken, scope, clientId;
        Account account;
        long expiresAtMs;
    }

    /** An adapter the stand-in was told of (Backend.addAdapter). */
    static final class Adapter {
        String deviceId, pin, macAddress;
        /** Either a secret the fresh session key is wrapped with, or a fixed key pair. */
        byte[] deviceSecret, encryptionKey, wrappedKey;
        Account owner;
        /** Firmware offered to this adapter: "automatic"/"obd"/"gps" -> {main:{...},min:{...}}. */
        final JsonObject firmware = new JsonObject();
        int version = 1;
    }

    final SecureRandom random = new SecureRandom();
    long nextUserId = 1001;
    int nextIncidentId = 1;
    final Map<String, Account> byEmail = new LinkedHashMap<String, Account>();
    final Map<Long, Account> byId = new HashMap<Long, Account>();
    final Map<String, Token> accessTokens = new HashMap<String, Token>();
    final Map<String, Token> refreshTokens = new HashMap<String, Token>();
    /** Grant codes of /oauth/authorize/ -> the token they were issued against (single use). */
    final Map<String, Token> grantCodes = new HashMap<String, Token>();
    final Set<String> clientIds = new LinkedHashSet<String>();
    long tokenLifetimeSeconds = 365L * 24 * 3600;
    final Map<String, Adapter> adapters = new LinkedHashMap<String, Adapter>();
    /** Password reset requests as received: {emailAddress, known, received}. */
    final List<JsonObject> passwordResets = new ArrayList<JsonObject>();
    /** Emergencies: {incidentId, userId, request, updates:[...]} by id. */
    final Map<Integer, JsonObject> incidents = new LinkedHashMap<Integer, JsonObject>();
    final List<JsonObject> bugReports = new ArrayList<JsonObject>();
    /** What /config/params returns (GlobalPrefs); Backend fills it at start. */
    final JsonObject configParams = new JsonObject();
    /** Mechanics: {name, phone, rating, review_count, categories:[..], location:{display_address, coordinate}}. */
    final List<JsonObject> businesses = new ArrayList<JsonObject>();
    /** Named places used to name trip ends: {name, lat, lon}. */
    final List<JsonObject> places = new ArrayList<JsonObject>();
    /** Plain files served under /files/. */
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /** The number the app texts its verification code to. */
    String smsNumber = "+15555550199";

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    Account account(String email) {
        return email == null ? null : byEmail.get(email.trim().toLowerCase());
    }

    Token issueToken(Account a, String clientId, String scope) {
        Token t = new Token();
        t.account = a;
        t.clientId = clientId;
        t.scope = scope;
        t.accessToken = randomHex(20);
        t.refreshToken = randomHex(20);
        t.expiresAtMs = System.currentTimeMillis() + tokenLifetimeSeconds * 1000;
        accessTokens.put(t.accessToken, t);
        refreshTokens.put(t.refreshToken, t);
        return t;
    }
}
