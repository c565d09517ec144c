/*
 * Collects string constants for field, parameter and header names, two HTTP status numbers and an
 * OAuth scope list, plus two enums. No logic runs here; each constant is a literal, and only its
 * exact text (case, camelCase or snake_case) matters to anything that compares against it.
 * Renaming a Java constant changes nothing at run time, but editing its string does. Several keys
 * match names used elsewhere: lat, lon, hacc and ts are the keys of the map built by the GPS
 * response parser, and limit, vin, start_time and end_time are the query names of the trip
 * request.
 */
package com.peltanor.net;

/**
 * Silences unused-member warnings for the whole class, so constants that no code reads are not
 * flagged.
 */
@SuppressWarnings("unused")
public class ApiFieldsInternal {

    /**
     * Enum constants carry no fields or behavior; whatever code switches on them decides what each
     * one means.
     */
    public enum ApiType {V3, NEWTON, OAUTH, NEWTON_MOBILE, DYNAMIC, NEWTON_DEV}

    /**
     * Holds values only, like ApiType; no URL or setting is attached to an environment here.
     */
    public enum Env {PRODUCTION, STAGING, CUSTOM}


    /**
     * ANDROID is lowercase android, while HEADER_OS_TYPE_VALUE below is capitalized, so the two
     * differ wherever case is compared.
     */
    public static final String PLATFORM = "platform";
    public static final String ANDROID = "android";

    public static final String APP_VERSION = "app_version";

    //parameters:
    public static final String ACCEL = "accel";
    /**
     * The axis keys are separate strings from ACCEL and from the bare x, y and z keys further
     * down.
     */
    public static final String ACCEL_X = "accel_x";
    public static final String ACCEL_Y = "accel_y";
    public static final String ACCEL_Z = "accel_z";
    public static final String ALTITUDE = "altitude";
    public static final String AVERAGEMPG = "averageMPG";
    public static final String BUSINESS = "business";
    public static final String CITYFRACTION = "cityFraction";
    public static final String CONTACTS = "contacts";
    public static final String COURSE = "course";
    public static final String CUSTOM_FIELDS = "custom_fields";
    public static final String CURRENT_TS = "current_ts";
    public static final String DATA = "data";
    public static final String DESCRIPTION = "description";
    public static final String DESCRIPTIONS = "descriptions";
    public static final String DIGEST = "digest";
    public static final String DISTANCE = "distance";
    public static final String DISTANCEKM = "distanceKM";
    public static final String DRIVE_EVENT = "drive_event";
    public static final String DTC = "dtc";
    public static final String DURATIONOVER80 = "durationOver80";
    public static final String EMAIL = "email";
    public static final String ENDDISTANCE = "endDistance";
    public static final String ENDEPOCHTIME = "endEpochTime";
    public static final String ENDLOCATIONACCURACY = "endLocationAccuracy";
    public static final String ENDLOCATIONENDTIME = "endLocationEndTime";
    public static final String ENDLOCATIONLAT = "endLocationLat";
    public static final String ENDLOCATIONLON = "endLocationLon";
    public static final String ENDLOCATIONNAME = "endLocationName";
    public static final String ENDLOCATIONNICKNAME = "endLocationNickname";
    public static final String ENDTIME = "endTime";
    public static final String ENGINE_LOAD = "engine_load";
    public static final String EVENT_TYPE = "event_type";
    public static final String EVENTS = "events";
    public static final String EV_DATA = "ev_data";
    public static final String EV_NAME = "ev_name";
    public static final String FIRMWARE_URL = "firmware_url";
    public static final String FIRMWARE_VERSION = "firmware_version";
    public static final String FORMAT_VERSION = "format_version";
    public static final String FUELCOST = "fuelCost";
    public static final String FUELEFFICIENCYMPG = "fuelEfficiencyMPG";
    public static final String FUELVOLUME = "fuelVolume";
    /**
     * G and G_FORCE are distinct keys: g and g_force.
     */
    public static final String G = "g";
    public static final String G_FORCE = "g_force";
    public static final String GOOGLEDISTANCETRAVELED = "googleDistanceTraveled";
    /**
     * Holds the same text as PASSWORD below, so equals() cannot tell the two apart.
     */
    public static final String GRANT_TYPE_PASSWORD = "password";
    public static final String HACC = "hacc";
    public static final String HARDACCELS = "hardAccels";
    public static final String HARDBRAKES = "hardBrakes";
    public static final String HIGHWAYFRACTION = "highwayFraction";
    public static final String HWY = "hwy";
    public static final String IAT = "iat";
    public static final String INCIDENT_ID = "incident_id";

    /**
     * lat and lon, together with hacc and ts, are also the keys of the map returned by
     * ConfigPortHandler.parseGpsResponse.
     */
    public static final String LAT = "lat";
    public static final String LON = "lon";
    public static final String LIMIT = "limit";
    public static final String LINK = "link";
    public static final String LISTENER = "listener";
    public static final String LOAD_ABS = "load_abs";
    public static final String LOCATIONS = "locations";
    public static final String MAF = "maf";
    public static final String MAKE = "make";
    public static final String MANUAL_CLEAR = "manual_clear";
    public static final String MAP = "map";
    public static final String MESSAGE = "message";
    public static final String DEBUGS = "debugs";
    public static final String MODE = "mode";
    public static final String MODEL = "model";
    public static final String MPGLIST = "mpgList";
    public static final String MSG = "msg";
    public static final String NEXT_PAGE = "next_page";
    public static final String NICKNAME = "nickname";
    public static final String NUM_SATS = "num_sats";
    public static final String OAUTH_CLIENT_ID = "YOUR_OAUTH_CLIENT_ID";
    public static final String ODO = "odo";
    public static final String PASSWORD = "password";
    public static final String PATH = "path";
    public static final String PHONE = "phone";
    public static final String PHONE_CALL = "phone_call";
    public static final String PHONE_ID = "phone_id";
    public static final String PIDS = "pids";
    public static final String REALTIME_EVENT = "realtime_event";
    public static final String RPM = "rpm";
    public static final String SAFETYDATA = "safetyData";
    public static final String SET_TIME = "set_time";
    public static final String SHARE_INSIGHTS = "share_insights";
    public static final String SHARE_PARKED_LOCATION = "share_parked_location";
    public static final String SPEED_MPH = "speed_mph";
    public static final String SPEEDINGDATA = "speedingData";
    public static final String SMOOTHSCORE = "smoothScore";
    public static final String STARTDISTANCE = "startDistance";
    public static final String STARTEPOCHTIME = "startEpochTime";
    public static final String STARTLOCATIONACCURACY = "startLocationAccuracy";
    public static final String STARTLOCATIONLAT = "startLocationLat";
    public static final String STARTLOCATIONLON = "startLocationLon";
    public static final String STARTLOCATIONNAME = "startLocationName";
    public static final String STARTLOCATIONNICKNAME = "startLocationNickname";
    public static final String STARTLOCATIONSTARTTIME = "startLocationStartTime";
    public static final String STARTTIME = "startTime";
    public static final String SUPPORTED_PIDS = "supported_pids";
    public static final String TEXT_MSG = "text_msg";
    public static final String TICKS = "ticks";
    public static final String TIME_ZONE = "time_zone";
    public static final String TIMESTAMP = "timestamp";
    public static final String TOKEN = "token";
    /**
     * gps_time and ts are different keys, even though both hold times.
     */
    public static final String GPS_TIME = "gps_time";
    public static final String TS = "ts";
    public static final String UNIQUE_CODE = "unique_code";
    public static final String USER_CLEARED = "user_cleared";
    public static final String USER_ID = "user_id";
    public static final String USERNAME = "username";
    /**
     * Shares its simple name with java.util.UUID, so a file that uses both needs a qualified name
     * for one of them.
     */
    public static final String UUID = "uuid";
    public static final String VELOCITY = "velocity";
    public static final String VIN = "vin";
    public static final String X = "x";
    public static final String Y = "y";
    public static final String Z = "z";
    public static final String FUEL_TYPE = "fuel_type";
    public static final String FUEL_TANK_CAPACITY = "fuel_tank_capacity";


    /**
     * Snake-case start_time and end_time differ from the camelCase startTime and endTime held by
     * STARTTIME and ENDTIME above.
     */
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";

    public static final String USERS = "users";
    public static final String USER = "user";
    public static final String CLEAR_TIME = "clear_time";

    public static final String DEVICE_ID = "device_id";
    public static final String DEVICE_TYPE = "device_type";
    public static final String DRIVES = "drives";
    public static final String PROTOCOL = "protocol";
    public static final String SESSION_KEY = "session_key";
    public static final String IGNITION_ON = "ignition_on";
    public static final String IGNITION_OFF = "ignition_off";
    public static final String TRIPS = "trips";
    public static final String ENGINE_ON_TIME = "engine_on_time";
    public static final String SUBMODEL = "submodel";
    public static final String TYPE = "type";
    public static final String YEAR = "year";
    public static final String ENABLED = "enabled";

    /**
     * Plain key names only; no encryption is done in this class.
     */
    public static final String ENCRYPTED_DATA = "encrypted_data";
    public static final String ENCRYPTION_KEY = "encryption_key";

    /**
     * Standard HTTP header names, which HTTP compares without regard to case, unlike the JSON keys
     * above.
     */
    public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

    public static final String HEADER_ACCEPT = "Accept";
    /**
     * The JSON media type, suited as a value for the Accept header.
     */
    public static final String HEADER_ACCEPT_JSON = "application/json";
    public static final String HEADER_USER_AGENT = "User-Agent";


    public static final String HEADER_OS_TYPE_VALUE = "Android";
    public static final String FUEL_ECONOMY_CITY = "fuel_economy_city";
    public static final String FUEL_ECONOMY_HIGHWAY = "fuel_economy_highway";
    public static final String FUEL_LEVEL = "fuel_level";
    /**
     * Standard HTTP status codes 409 Conflict and 400 Bad Request, kept as int so they compare
     * directly with a response status.
     */
    public static final int HTTP_CONFLICT_CODE = 409;
    public static final int HTTP_BAD_REQUEST = 400;

    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";


    /**
     * OAUTH SCOPE FLAGS
     */
    public static final String SCOPE_AUTOMATIC = "scope:automatic " +
            "scope:location " +
            "scope:vehicle:events " +
            "scope:user:profile " +
            "scope:vehicle:profile " +
            "scope:trip " +
            "scope:public " +
            "scope:vehicle:vin " +
            "scope:behavior";
}
