/*
 * Data classes whose public fields map one-to-one onto JSON keys when passed through Gson, plus a
 * write-only Gson adapter for a bulk telemetry upload. UploadData gathers drives, debug messages,
 * locations and events, and LogFileWriterAdapter streams it key by key, recursing through nested
 * maps and writing whole-number doubles as integers, as logDataSerializer does for standalone
 * Double values. EventProperties builds a flat String-to-Object map from location, vehicle,
 * timestamp, zone and a random uuid. Its subclasses are built by copying a base instance, and all
 * but MilEventProperties add one key of their own in toMap.
 */
package com.peltanor.net;

import com.peltanor.hardware.ProtocolMessageConfigs;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.Expose;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RequestsInternal {

	// Writes whole-number doubles as integers
	public static JsonSerializer<Double> logDataSerializer = new JsonSerializer<Double>() {
		@Override
		public JsonElement serialize(Double src, Type typeOfSrc, JsonSerializationContext context) {
			// longValue truncates, so only a value with no fractional part compares equal. For
			// example 3.0 becomes 3, while 3.5 and NaN stay doubles.
			long v = src.longValue();
			if (src.doubleValue() == v) return new JsonPrimitive(v);
			return new JsonPrimitive(src);
		}
	};

	public static class Login {
        public String phone_id;
        public String username;
        public String digest;
		public String platform;
        public String time_zone;
		public Number app_version;
		public String password;
		public Number timestamp;
	}

	public static class NewAccount {
		public static final String TYPE_ALPHA = "alpha";
		public static final String TYPE_INTERNAL = "internal";
		/**
		 * A null app_type is left out of the JSON when Gson uses its default settings, which skip
		 * null fields.
		 */
		public static final String TYPE_PRODUCTION = null;

		public String username;
		public String phone_id;
		public String digest;
		public String first_name;
		public String last_name;
		public String time_zone;
		public String platform;
		public String password;
		public Number app_version;
        public String app_type;
	}

	public static class ResetPassword {
		public String emailAddress;
	}

	public static class RegisterHardwareData {
		public String encrypted_data;
		public String device_id;
		public String pin;
		/**
		 * Gson writes a BigInteger as a JSON number with every digit kept.
		 */
		public BigInteger user_nonce;
		public BigInteger device_nonce;
		public boolean force;
	}

	public static class RegisterCar {
		public String vin;
		public String device_id;
		public List<ProtocolMessageConfigs.VehicleOBDCapabilities> supported_pids;
		public String obd_protocol;
	}


	public static class LicensePlus {
		public static class Enable {
			public String coach_email;
		}
	}

	public static class BugReport {
		public String kind;
		public Number start;
		public String comment;
		/**
		 * Every report defaults to "android" unless the caller overrides it.
		 */
		public String phonePlatform = "android";
	}

	public static class ProblemData {
		/**
		 * Starts as an empty list, so callers can add reports directly, and an empty set
		 * serializes as [].
		 */
		public List<BugReport> bug_reports = new ArrayList<BugReport>();
	}

	public static class EmergencyStatus {
		public Boolean enabled;
	}

	public static class EmergencyContacts {
		@Expose
		public Contact[] contacts;

		public static class Contact {
			@Expose
			public String email;
			@Expose
			public String firstName;
			@Expose
			public String lastName;
			@Expose
			public String phone;
		}
	}

	public static class EmergencyUpdate {
		public Number incident_id;
		public String eventType;
		public EmergencyUpdateAccel[] accel;

		public static class EmergencyUpdateAccel {
			public Number z;
			public Number y;
			public Number x;
			public Number ts;
		}
	}

	public static class Emergency {

		public static class EmergencyLocation {
			public String listener;
			public Number hacc;
			public Number altitude;
			public Number velocity;
			public Number course;
			public Number lat;
			public Number lon;
			public Number ts;
		}

		public String vin;
		public String make;
		public String model;
		public String fullName;
		public String phone;
		public Number easEnabled;
		public EmergencyLocation[] locations;
		public Number velocity;
		public Number timestamp;
		public String userId;
	}

	public static class LinkInfo {
		public String hardwareDeviceId;
		public String macAddress;
		public String encryptionKey;
		public String autBluetoothId;
		public String androidPhoneIdentifier;
		public String iosBluetoothId;
		public String associatedVehicle;
		public String phoneIdentifier;
		public String wrappedKey;
		public boolean flagFW1Upgrade;
		public String[] supportedFeatures;
		public String lastConnectedVersion;
		public String lastSeen;
		public boolean isSynchronized;
	}

	/**
	 * Write-only adapter for UploadData that emits a fixed key order: the metadata and chunk
	 * fields first, then the drives, debugs, locations and events arrays.
	 */
	public static class LogFileWriterAdapter extends TypeAdapter<UploadData> {

		/**
		 * Used by render for any value that is not a string, boolean or number.
		 */
		private Gson gson = new Gson();


		@Override
		public UploadData read(JsonReader reader) {
			// Throws on any read, so this adapter cannot be used to parse an upload back.
			throw new UnsupportedOperationException("Unsupported");
		}

		@Override
		public void write(JsonWriter writer, UploadData data) throws IOException {
			// All four lists must be non-null, which the UploadData constructor ensures, because
			// each loop below iterates over them without a check.
			writer.beginObject();
			// A null String field goes through JsonWriter.nullValue, which drops the key unless
			// the writer serializes nulls.
			writer.name("app_version").value(data.app_version);
			writer.name("os_version").value(data.os_version);
			writer.name("device_type").value(data.device_type);
			writer.name("time_zone").value(data.time_zone);

			writer.name("chunkIndex").value(data.chunkIndex);
			writer.name("totalChunks").value(data.totalChunks);
			writer.name("upload_batch_id").value(data.upload_batch_id);
			writer.name("upload_format_version").value(data.upload_format_version);

			writer.name("drives").beginArray();
			for (Map<String, ?> drive : data.drives) {
				writer.beginObject();
				serializeRecursive(writer, drive);
				writer.endObject();
			}
			writer.endArray();

			writer.name("debugs").beginArray();
			for (DebugLog debug : data.debugs) {
				writer.beginObject();
				writer.name("ts").value(debug.ts);
				// A Map message becomes a nested JSON object; any other message goes through
				// render, so a String stays a string and an arbitrary object becomes its Gson JSON
				// text.
				if (debug.msg instanceof Map) {
					writer.name("msg").beginObject();
					@SuppressWarnings("unchecked")
					Map<String, ?> map = (Map<String, ?>) debug.msg;
					serializeRecursive(writer, map);
					writer.endObject();
				} else {
					writer.name("msg");
					render(writer, debug.msg);
				}
				writer.endObject();
			}
			writer.endArray();

			writer.name("locations").beginArray();
			for (Map<String, ?> loc : data.locations) {
				writer.beginObject();
				serializeRecursive(writer, loc);
				writer.endObject();
			}
			writer.endArray();

			writer.name("events").beginArray();
			for (RealTimeEventLog ev : data.events) {
				// An event whose ev_data is null is skipped entirely, so the events array can be
				// shorter than the list.
				if (ev.ev_data != null) {
					writer.beginObject();
					writer.name("ts").value(ev.ts);
					writer.name("ev_name").value(ev.ev_name);
					writer.name("format_version").value(ev.format_version);
					writer.name("ev_data").beginObject();
					serializeRecursive(writer, ev.ev_data);
					writer.endObject();
					writer.endObject();
				}
			}
			writer.endArray();
			writer.endObject();
		}

		/**
		 * Writes name/value pairs into an object the caller has already opened and will close, in
		 * the map's iteration order. Nested maps recurse into objects, and Lists and Object arrays
		 * become arrays whose elements go through render. For example {"a":{"b":[1.0,2.5]}} is
		 * written as "a":{"b":[1,2.5]}.
		 */
		private void serializeRecursive(JsonWriter writer, Map<String,?> dataset) throws IOException {
			for (Map.Entry<String,?> dsEntry : dataset.entrySet()) {
				writer.name(dsEntry.getKey());
				if (dsEntry.getValue() instanceof Map<?,?>) {
					writer.beginObject();
					@SuppressWarnings("unchecked")
					Map<String,?> dataset_ = (Map<String,?>) dsEntry.getValue();
					serializeRecursive(writer, dataset_);
					writer.endObject();
				} else {
					if (dsEntry.getValue() instanceof List<?>) {
						writer.beginArray();
						List<?> curList = (List<?>) dsEntry.getValue();
						for (int j = 0; j < curList.size(); ++j) {
							render(writer, curList.get(j));
						}
						writer.endArray();
					} else if (dsEntry.getValue() instanceof Object[]) {
						Object[] objectArray = (Object[]) dsEntry.getValue();
						writer.beginArray();
						for (int j = 0; j < objectArray.length; ++j) {
							render(writer, objectArray[j]);
						}
						writer.endArray();
					} else if (dsEntry.getValue() == null) {
						// With serializeNulls off, nullValue would drop the pending key, so the
						// setting is forced on for this one value and then restored, which always
						// writes "key": null.
						boolean serializeNulls = writer.getSerializeNulls();
						writer.setSerializeNulls(true);
						writer.nullValue();
						writer.setSerializeNulls(serializeNulls);
					} else {
						render(writer, dsEntry.getValue());
					}
				}
			}
		}

		/**
		 * Double is tested before the general Number branch, so a whole-number Double such as 4.0
		 * is written as 4. A Float takes its own branch and keeps its fraction, so 2.0f is written
		 * as 2.0.
		 */
		private void render(JsonWriter writer, Object value) throws IOException {
			if (value instanceof String) {
				String val = (String) value;
				writer.value(val);
			} else if (value instanceof Boolean) {
				boolean val = (Boolean) value;
				writer.value(val);
			} else if (value instanceof Double) {
				if (((Number)value).longValue() == ((Number)value).doubleValue()) {
					writer.value(((Number) value).longValue());
				} else {
					writer.value((Double) value);
				}
			} else if (value instanceof Float){
				writer.value((Float)value);
			} else if (value instanceof Number){
				writer.value((Number)value);
			} else {
				String msgBuffer;
				try {
					// The Gson text is written as a JSON string value, so a map inside a list ends
					// up as an escaped string, not a nested object. Any exception from Gson is
					// rethrown as a RuntimeException and stops the write.
					msgBuffer = gson.toJson(value);
				} catch (Exception e) {
					msgBuffer = value.toString();
					throw new RuntimeException("Exception when serializing to JSON");
				}
				writer.value(msgBuffer);
			}
		}
	}

	public static class UploadData {
		public String upload_batch_id;
		public String os_version;
		public String device_type;
		public String time_zone;
		public int app_version;
		public int upload_format_version;
		public List<Map<String, ?>> drives;
		public List<DebugLog> debugs;
		public List<Map<String, ?>> locations;
		public List<RealTimeEventLog> events;
		public int chunkIndex;
		public int totalChunks;

		public UploadData(
				int app_version,
				String os_version,
				String device_type,
				String upload_batch_id,
				String time_zone,
				int upload_format_version) {
			this.upload_batch_id = upload_batch_id;
			this.app_version = app_version;
			this.os_version = os_version;
			this.device_type = device_type;
			this.time_zone = time_zone;
			this.upload_format_version = upload_format_version;
			// The four collections start empty so the adapter can iterate over them even when
			// nothing was added.
			drives = new ArrayList<Map<String, ?>>();
			debugs = new ArrayList<DebugLog>();
			locations = new ArrayList<Map<String, ?>>();
			events = new ArrayList<RealTimeEventLog>();
		}

		/**
		 * Takes the total first and the index second, the reverse of the order in which the fields
		 * are written.
		 */
		public void setChunkInfo(int totalChunks, int chunkIndex) {
			this.chunkIndex = chunkIndex;
			this.totalChunks = totalChunks;
		}
	}

	public static class DebugLog {
		/**
		 * Stamped with the current time when the object is created, not when it is serialized.
		 */
		Number ts = System.currentTimeMillis();
		Object msg;

		public DebugLog(Object data) {
			msg = data;
		}
	}

	public static class RealTimeEventLog {
		long ts = System.currentTimeMillis();
		Map<String, ?> ev_data;
		String ev_name;
		int format_version;

		public RealTimeEventLog(Map<String, ?> ev_data) {
			this.ev_data = ev_data;
			// The one-argument form tags the event "realtime_event" with format_version 1, while
			// the two-argument form uses format_version 0.
			this.ev_name = "realtime_event";
			this.format_version = 1;
		}

		public RealTimeEventLog(Map<String, ?> ev_data, String ev_name) {
			this.ev_data = ev_data;
			this.ev_name = ev_name;
			this.format_version = 0;
		}

		public RealTimeEventLog(Map<String, ?> ev_data, String ev_name, int format_version) {
			this.ev_data = ev_data;
			this.ev_name = ev_name;
			this.format_version = format_version;
		}
	}

	public static class OAuth {
		public String username;
		public String password;
		public String grant_type;
		public String client_id;
		public String scope;
	}

	public static class DtcDescription {
		public String vin;
		public List<String> dtc;
	}

	public static class FuelGradeUpdate {
		public String vin;
		public String fuel_grade;

		public FuelGradeUpdate(String vin, String fuel_grade) {
			this.vin = vin;
			this.fuel_grade = fuel_grade;
		}
	}

	public static class Scores {
		public Number end_time;
		public Number start_time;
	}

	public static class Trips {
		public String vin;
		public Number end_time;
		public Number start_time;
		public Number limit;
	}

	public static class ParkedLocation {
		public String vin;
	}

	public static class GCMToken {
		public String token;

		public GCMToken(){}

		public GCMToken(String token){
			this.token = token;
		}


	}

	public static class EventProperties {

		public static class Location {
			public double lat;
			public double lon;
			public float hacc;

			public Location(double lat, double lon, float hacc){
				this.lat = lat;
				this.lon = lon;
				this.hacc = hacc;
			}

			/**
			 * Keys are flat so EventProperties.toMap can merge them straight into its own map.
			 */
			public Map<String,Object> toMap() {
				HashMap<String, Object> map = new HashMap<String, Object>(3);
				map.put("lat", lat);
				map.put("lon", lon);
				map.put("hacc", hacc);
				return map;
			}
		}

		public static class Vehicle {
			public String vin;
			public Map<String,Object> toMap(){
				HashMap<String,Object> map = new HashMap<String, Object>(1);
				map.put("vin", vin);
				return map;
			}
		}

		public EventProperties(){
			// Every new base instance gets a fresh random uuid.
			uuid = UUID.randomUUID().toString();
		}

		/**
		 * Field initializers run before this body, so this.vehicle is already a new Vehicle that
		 * only receives the vin. The location is the same object as the source's, and the uuid is
		 * copied, so a derived event keeps its base's identity. A source whose vehicle is null
		 * throws NullPointerException.
		 */
		public EventProperties(EventProperties properties){
			this.location = properties.location;
			this.vehicle.vin = properties.vehicle.vin;
			this.created_at = properties.created_at;
			this.timeZone = properties.timeZone;
			this.uuid = properties.uuid;
		}

		/**
		 * Produces lat, lon and hacc only when location is set; vin, ts, time_zone and uuid are
		 * always present, though their values may be null.
		 */
		public Map<String,Object> toMap(){
			HashMap<String,Object> map = new HashMap<String,Object>();
			if (location != null) {
				map.putAll(location.toMap());
			}
			map.putAll(vehicle.toMap());
			map.put("ts", created_at);
			map.put("time_zone", timeZone);
			map.put("uuid", uuid);
			return map;
		}

		public Vehicle vehicle = new Vehicle();
		public Location location;
		public long created_at;
		public String timeZone;
		public String uuid;
	}

	public static class HardBrakeOrAccelEventProperties extends EventProperties {
		public float g_force;

		public HardBrakeOrAccelEventProperties(EventProperties properties){
			super(properties);
		}

		@Override
		public Map<String,Object> toMap(){
			// Starts from the base map and adds g_force, which stays 0 unless assigned after
			// construction.
			HashMap<String,Object> map = new HashMap<String,Object>();
			map.putAll(super.toMap());
			map.put("g_force", g_force);
			return map;
		}
	}

	public static class SpeedingEventProperties extends EventProperties {
		public int speed_mph;

		public SpeedingEventProperties(EventProperties properties){
			super(properties);
		}

		@Override
		public Map<String,Object> toMap(){
			HashMap<String,Object> map = new HashMap<String,Object>();
			map.putAll(super.toMap());
			map.put("speed_mph", speed_mph);
			return map;
		}
	}

	public static class MilEventProperties extends EventProperties {

		public static class Dtcs {
			public String code;
			public String description;
			public long start;
			public long end;
		}

		public MilEventProperties(EventProperties properties){
			super(properties);
		}

		/**
		 * The dtcs list is shared with the source, not copied. toMap is inherited unchanged, so
		 * dtcs never appear in the map.
		 */
		public MilEventProperties(MilEventProperties properties){
			super(properties);
			dtcs = properties.dtcs;
		}

		public List<Dtcs> dtcs = new ArrayList<>();
	}

	public static class MilOffEventProperties extends MilEventProperties {
		public boolean userCleared;

		public MilOffEventProperties(MilEventProperties properties) {
			super(properties);
		}

		@Override
		public Map<String,Object> toMap(){
			HashMap<String,Object> map = new HashMap<String,Object>();
			map.putAll(super.toMap());
			// The map key is user_cleared, while the field is userCleared.
			map.put("user_cleared", userCleared);
			return map;
		}
	}

	public static class RealTimeLocationProperties {

		public static class Location {
			public double lat;
			public double lon;
			public float hacc;
			public long ts;
			public String source;
		}

		public static class Vehicle {
			public String vin;
		}

		public RealTimeLocationProperties(){}

		/**
		 * A null locations argument keeps the empty-array default. Only this constructor assigns a
		 * uuid, so the no-argument constructor leaves it null.
		 */
		public RealTimeLocationProperties(String vin, long timestamp, String timeZone, Location[]locations)	{
			this.vehicle.vin = vin;
			this.created_at = timestamp;
			this.timeZone = timeZone;
			uuid = UUID.randomUUID().toString();
			if (locations != null) {
				this.locations = locations;
			}

		}

		public Map<String,Object> toMap(){
			HashMap<String,Object> map = new HashMap<String,Object>();
			// Only vin, ts, time_zone and uuid go into the map; the locations array is not part of
			// it.
			map.put("vin", this.vehicle.vin);
			map.put("ts", (long)created_at);
			map.put("time_zone", timeZone);
			map.put("uuid", uuid);
			return map;
		}

		public Vehicle vehicle = new Vehicle();
		public Location[] locations = {};
		public long created_at;
		public String timeZone;
		public String uuid;
	}
}
