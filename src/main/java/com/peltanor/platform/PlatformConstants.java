/*
 * Holds the string keys for the named values of platform records, grouped by source: identity, GPS
 * fix, engine sensors, timestamps, device readings, events, odometer, fuel and acceleration. Each
 * constant's text is the key itself, so changing a value changes the key everywhere the constant
 * is used.
 */
package com.peltanor.platform;

/**
 * A class that is used to hold various constants that are defined by the platform and/or format
 */
public class PlatformConstants {
	public static final String FORMAT_VERSION = "format_version";
	
	public static final String UUID = "uuid";
	public static final String VIN = "vin";
	
	/**
	 * Location and motion keys from a GPS fix.
	 */
	public static final String LAT = "lat";
	public static final String LON = "lon";
	public static final String SPEED_MPH = "speed_mph";
	public static final String GPS_TIME = "gps_time";
	public static final String COURSE = "course";
	public static final String HACC = "hacc";
	public static final String NUM_SATS = "num_sats";
	public static final String ALTITUDE = "altitude";
	
	public static final String ENG_COOLANT_TEMP = "eng_coolant_temp";
	public static final String RPM = "rpm";
	public static final String MAF = "maf";
	public static final String MAP = "map";
	public static final String IAT = "iat";
	
	public static final String TS = "ts";
	
	public static final String LINK_TEMP = "link_temp";
	public static final String VOLTAGE = "voltage";
	
	public static final String REALTIME_EVENT = "realtime_event";
	
	public static final String ENGINE_ON_TIME = "engine_on_time";
	
	/**
	 * One key per acceleration axis.
	 */
	public static final String ACCEL_X = "accel_x";
	public static final String ACCEL_Y = "accel_y";
	public static final String ACCEL_Z = "accel_z";
	
	public static final String TIME_ZONE = "time_zone";

	public static final String EV_DATA = "ev_data";
	public static final String EV_NAME = "ev_name";
	
	public static final String IGNITION_OFF = "ignition_off";
	public static final String IGNITION_ON = "ignition_on";
	public static final String USER_CLEARED = "user_cleared";

	/**
	 * The odometer has a raw reading key and a separate tag key.
	 */
	public static final String ODOMETER_RAW = "odometer_raw";
	public static final String ODOMETER_TAG = "odometer";
	
	public static final String VELOCITY = "velocity";

	public static final String CRANKING_VOLTAGE_TAG = "cranking_voltage";

	public static final String FUEL_LEVEL = "fuel_level";
	public static final String FUEL_STATUS_TAG = "fuel_status";
	public static final String ENGINE_LOAD = "eng_load";
	public static final String SHORT_TERM_FUEL_TRIM_BANK_1_TAG = "stft_b1";
	public static final String LONG_TERM_FUEL_TRIM_BANK_1_TAG = "ltft_b1";
	/**
	 * Bank 2's short-term trim key is shft_b2, not stft_b2, so code must use this constant rather
	 * than build the key from the bank 1 pattern.
	 */
	public static final String SHORT_TERM_FUEL_TRIM_BANK_2_TAG = "shft_b2";
	public static final String LONG_TERM_FUEL_TRIM_BANK_2_TAG = "ltft_b2";
	public static final String OBD_STANDARD = "obd_standard";
	public static final String FUEL_TYPE = "fuel_type";
	
	public static final String G_FORCE = "g_force";

	public static final String ANDROID = "android";

	

}
