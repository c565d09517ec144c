/*
 * Groups the public-field data classes that hold each API response: authentication, cars, trips,
 * scores, device links, firmware, configuration and program status. Most carry no logic, but a few
 * helpers read their own fields. Car equality, hashing and ordering all use vin alone. Trip
 * derives hard-event counts from whichever safety array is filled, and Trips reads paging state
 * from _metadata. AutomaticDevice picks a firmware branch by FWType and compares its minimum app
 * version with Utils.getVersionCode().
 */
package com.peltanor.net;

import com.peltanor.exceptions.AutomaticFirmwareException;
import com.peltanor.util.Utils;
import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResponsesInternal {
	/**
	 * The purpose of this class is to collect all the responses from the API in one place
	 */
	
	public static class BaseResponse {
		/**
		 * Shared status flag and numeric code for every response type that extends BaseResponse;
		 * each subclass inherits these two fields.
		 */
		public boolean success;
		public int code;
	}
	
	public static class Auth extends BaseResponse {
		public long userId;
		public String username;
		public String lastName;
		public String firstName;
		public String sessionKey;
		public String latestVin;
		/**
		 * Entries are Cars.Car, so they follow the same vin-based equality and ordering as cars
		 * from the Cars response.
		 */
		public Cars.Car[] carInfos;
		public HashMap<String,Integer> tripCounts;
	}
	
	/**
	 * Extends Cars.Car rather than BaseResponse, so it has the vin-based identity of a car but no
	 * success or code fields.
	 */
	public static class RegisterCar extends Cars.Car {
	}

	public static class Cars extends BaseResponse {
		public static class SupportedPids {
			public Number mode;
			public List<Number> pids;
		}

		public static class Car implements Comparable<Car> {
			/**
			 * The defaults keep id and vin non-null until a value is assigned; equals and
			 * compareTo read vin directly.
			 */
			public String id = "unknown";
			public String vin = "";
			public String make;
			public String model;
			public String submodel;
			public String displayName;
			public Number fuelPercent;
			public Number fuelEconomyCity;
			public Number fuelTankCapacity;
			public int year;
			public long lastTripEndTime;
			public String supportedStatus;
			public Boolean ignitionOffOnRpmZero;
			public List<SupportedPids> supportedPids;
			public Number fuelEconomyHighway;
			public int vin_association;
			public int device_id_association;
			public int enterprise_program_id;
			public String device_purchased_by;
			public String business_associations;
            public String fuelGrade;

			@Override
			public boolean equals(Object car) {
				boolean isEqual = false;
				if (car instanceof Cars.Car && ((Cars.Car) car).vin.equals(this.vin)) {
					isEqual = true;
				} else {
					isEqual = super.equals(car);
				}
				return isEqual;
			}

			@Override
			public int hashCode() {
				return vin != null ? vin.hashCode() : 0;
			}
			
			@Override
			public String toString() {
				// Returns displayName, which may be null, so any list that renders a Car by its
				// string shows that name.
				return this.displayName;
			}
			
			@Override
			public int compareTo(Car car){
				return this.vin.compareTo(car.vin);
			}
			
			/**
			 * Copies every field except id from the given car into this one. The receiver keeps
			 * its own id but takes the new vin, so its equals and hashCode can change; a car held
			 * in a hash-based collection must be removed before update and re-added after. The
			 * supportedPids list reference is shared with the source rather than copied.
			 */
			public void update(Car car) {
				vin = car.vin;
				displayName = car.displayName;
				make = car.make;
				model = car.model;
				submodel = car.submodel;
				year = car.year;
				fuelEconomyCity = car.fuelEconomyCity;
				fuelEconomyHighway = car.fuelEconomyHighway;
				fuelPercent = car.fuelPercent;
				fuelTankCapacity = car.fuelTankCapacity;
				lastTripEndTime = car.lastTripEndTime;
				supportedStatus = car.supportedStatus;
				ignitionOffOnRpmZero = car.ignitionOffOnRpmZero;
				supportedPids = car.supportedPids;
				vin_association = car.vin_association;
				device_id_association = car.device_id_association;
				enterprise_program_id = car.enterprise_program_id;
				device_purchased_by = car.device_purchased_by;
				business_associations = car.business_associations;
				fuelGrade = car.fuelGrade;
			}
		}

		public Car[] cars;
	}

	public static class Trips extends BaseResponse {
		public static class Metadata {
			/**
			 * Page links for paging; a null value means there is no page in that direction.
			 */
			public String next;
			public String previous;
			public Integer count;
		}

		public static class Trip {
			public double distance;
			public double nightDistance;
			public double startLocationAccuracy;
			public double fuelVolume;
			public double endLocationLon;
			public double averageMPG;
			public double fuelCost;
			public double avgmpgFromEPA;
			public double startLocationLon;
			public long durationOver70 = 0;
			public long durationOver75 = 0;
			public long durationOver80 = 0;
			public long user_id;
			public double endLocationLat;
			public String id;
			public long endEpochTime;
			public String startLocationNickname = "";
			public String startLocationName = "";
			public double startLocationLat;
			public double endLocationAccuracy;
			public long startEpochTime;
			public String endLocationNickname = "";
			public String endLocationName = "";
			/**
			 * Both safety arrays start empty, so getSafetyData sees null only if a parser
			 * explicitly sets null.
			 */
			public SafetyData2[] safetyData2 = new SafetyData2[]{};
			public SafetyData2[] safetyData = new SafetyData2[]{}; // both safetyData and safetyData2 are supported, see getSafetyData()
			public SpeedingData[] speedingData = new SpeedingData[]{};
			public double parkedLocationLat;
			public double parkedLocationLon;
			public double weekScore;
			public String vin;
			public double cityFraction;
			public double highwayFraction;
			public String path;

			/**
			 * @return true if the summary has a path field
			 */
			public boolean hasPath() {
				// Only null counts as missing; an empty path string still returns true.
				return path != null;
			}

			/**
			 * @return the path for this trip
			 */
			public String getPath() {
				return path;
			}

			/**
			 * @return the list of safety events associated with this trip
			 */
			public SafetyData2[] getSafetyData() {
				// Prefers safetyData2 when it is non-empty, then safetyData when non-empty, and
				// otherwise returns a new empty array, so the result is never null. E.g.
				// safetyData2 empty and safetyData holding three events returns safetyData. A
				// non-empty result is the field array itself, not a copy.
				if (safetyData2 != null && safetyData2.length > 0) {
					return safetyData2;
				} else if (safetyData != null && safetyData.length > 0) {
					return safetyData;
				} else {
					return new SafetyData2[0];
				}
			}

			/**
			 * @return the number of hard accelerations
			 */
			public int hardAccels() {
				int accels = 0;
				// Counts the events whose type equals TYPE_HARD_ACCEL; e.g. types hard_accel,
				// hard_brake, hard_accel give 2.
				for (SafetyData2 safetyEvent : getSafetyData()) {
					if (safetyEvent.type.equals(SafetyData2.TYPE_HARD_ACCEL)) {
						accels++;
					}
				}
				return accels;
			}

			/**
			 * @return the number of hard brakes
			 */
			public int hardBrakes() {
				int brakes = 0;
				// Same scan as hardAccels, counting TYPE_HARD_BRAKE events instead.
				for (SafetyData2 safetyEvent : getSafetyData()) {
					if (safetyEvent.type.equals(SafetyData2.TYPE_HARD_BRAKE)) {
						brakes++;
					}
				}
				return brakes;
			}

			/**
			 * @return true if any distance was driven at night
			 */
			public boolean lateNightDriving() {
				// Any positive nightDistance counts as night driving; zero or a negative value
				// gives false.
				return nightDistance > 0;
			}

			public String getStartLocationName() {
				// Uses the location name when it is non-empty; otherwise returns the nickname even
				// if that is empty or null.
				if (startLocationName != null && !startLocationName.isEmpty()) {
					return startLocationName;
				} else {
					return startLocationNickname;
				}
			}

			public String getEndLocationName() {
				// Same fallback as getStartLocationName, applied to the end location.
				if (endLocationName != null && !endLocationName.isEmpty()) {
					return endLocationName;
				} else {
					return endLocationNickname;
				}
			}

			public static class SafetyData2 {
				/**
				 * Compared against SafetyData2.type by hardAccels and hardBrakes.
				 */
				public static final String TYPE_HARD_ACCEL = "hard_accel";
				public static final String TYPE_HARD_BRAKE = "hard_brake";
				public long ts;
				public double lon;
				public double lat;
				public double g;
				public String type;
			}

			public static class SpeedingData {
				public int endDistance;
				public long startTime;
				public int startDistance;
				public float velocity;
				public long endTime;
			}
		}

		public Metadata _metadata;
		public Trip[] trips;

		public long lastRawDataSeen;

		public boolean isFirstPage() {
			// With no metadata a page counts as first; with metadata it is first only when
			// previous is null.
			return _metadata == null || _metadata.previous == null;
		}

		public boolean hasNextPage() {
			// Missing metadata means no next page.
			return _metadata != null && _metadata.next != null;
		}

		public boolean isLastPage() {
			// Requires metadata to be present, so a response without _metadata is a first page
			// that is neither last nor has a next page.
			return _metadata != null && _metadata.next == null;
		}
	}

	public static class Scores extends BaseResponse {
		public static class Score {
			public static class VehicleScore {
				public static class DayScore {
					public long daySecsOver70;
					public long daySecsOver75;
					public long daySecsOver80;
					public long dayTripDurationMs;
					public int dayHardAccels;
					public int dayHardBrakes;
					public double dayDistance;
					public int dayOfWeekValue;
					public float score;
					public float weekScore;
				}

				public Number startTime;
				public Number endTime;
				public Number user_id;
				public String vin;
				public Number score;
				public Number percentile;
				public Number weekDistance;
				public long weekSecsOver70;
				public long weekSecsOver75;
				public long weekSecsOver80;
				public long weekTripDurationMs;
				public int weekHardAccels;
				public int weekHardBrakes;
				public int weekOfYear;
				public int year;
				public int weekReallyHardBrakes;
				public int weekReallyHardAccels;
				public Map<String, DayScore> dayData;

				public VehicleScore() {
				}

				/**
				 * Sets only score, user_id and vin; all other fields keep their Java defaults
				 * until assigned.
				 */
				public VehicleScore(Number score, Number userId, String vin) {
					this.score = score;
					this.vin = vin;
					user_id = userId;
				}
			}
			
			public Number startTime;
			public Number user_id;
			public Number score;
			public VehicleScore[] vehicleScores;
		}

		public Score[] scores;
	}

	public static class LinkInfoList extends BaseResponse {
		public LinkInfo linkInfoList[];
	}

	public static class LinkInfo implements Comparable<LinkInfo> {
		public String iosBluetoothId;
		public String androidPhoneIdentifier;
		public String autBluetoothId;
		public String[] supportedFeatures;
		public String lastSeen;
		public String encryptionKey;
		public String phoneIdentifier;
		public String hardwareDeviceId;
		public String associatedVehicle;
		public boolean flagFW1Upgrade;
		public boolean isSynchronized;
		public boolean gotSocketConnected;
		public boolean gotConnectPacketResponse;
		public String macAddress;
		public String wrappedKey;
		/**
		 * Stays "unknown" until a connected version is assigned.
		 */
		public String lastConnectedVersion = "unknown";

		/*
		 * Returns 0 when both entries carry the same mac-address or, if either has no mac-address,
		 * the same hardwareDeviceId; otherwise returns -1.
		 */
		@Override
		public int compareTo(LinkInfo linkInfo) {
			// Returns only 0 or -1, never a positive value. Mac-addresses decide when both entries
			// have one; hardwareDeviceId is used only if at least one mac-address is missing. E.g.
			// mac X with id 1 against mac Y with id 1 gives -1, because the macs differ and the
			// ids are never checked. Two entries lacking both fields also give -1.
			int ret = 0;

			if (macAddress != null && linkInfo.macAddress != null) {
				if (linkInfo.macAddress.equals(macAddress)) {
					ret = 0;
				} else {
					ret = -1;
				}
			} else if(hardwareDeviceId != null && linkInfo.hardwareDeviceId != null) {
				if (linkInfo.hardwareDeviceId.equals(hardwareDeviceId)) {
					ret = 0;
				} else {
					ret = -1;
				}
			} else {
				ret = -1;
			}
			return ret;
		}
	}

	/**
	 * For maintaining a list of firmwares to be used during upgrade/downgrade
	 */
	public static class GlobalPrefs {
		public static class FirmwareDowngradePath {
			public String from;
			public String toUrl;
			public boolean applyToAll;
			public int [] userId;
		}

		public static class AppVersions {
			public Integer alpha;
			public Integer internal;
			public Integer production;
			public Integer debug;
		}

		public String pusher_api_key;
		public boolean logVoltage = false;
		/**
		 * Null by default, which keeps "no interval set" distinct from any numeric interval.
		 */
		public Long batteryCheckInterval = null;
		public List<FirmwareDowngradePath> firmwareDowngradePaths;
		public Float rateThresh;
		public AppVersions latestAppVersions;
		public boolean preferBtle;
	}
	
	public static class MacFromPinResponse{
		public Integer correctMACAddressIndex;
	}
	
	public static class S3JsonVersion {
		
		public Integer latest_internal;
		
	}

	public static class ReportProblemResponse {

		public String code;
		public String message;
		public Boolean success;
	}

	public static class LicensePlus {

		public static class State {

			public static class Coach {

				public String email;
				public String first_name;
				public String last_name;
			}

			public static class Badge {

				public String badge;
				public Boolean is_completed;
				public Float progress;
				public String user;
			}

			public String coach_email;
			public String coach_phone;
			public Student student;
			public String user_type;
			public String started_at;
			public String ended_at;
			public Float distance_driven_m;
			public Float time_driven_s;
			public Boolean is_finished;
			public String medal;
			public Integer score;
			public Badge[] badges;
			public Coach coach;
		}

		public static class EnabledResponse {

			public String coach_email;
			public Student student;
		}

		public static class Student {

			public String email;
			public String first_name;
			public String id;
			public String last_name;
			public String url;
			public String username;
		}
	}
	
	public static class HardwareResponse extends BaseResponse {
		public String encryption_key;
		public String wrapped_key;
	}
	
	public static class DeviceList {
		public static class AutomaticDevice {
			public static class AutomaticFirmware {
				public static class AutomaticFirmwareInfos {
					public static class AutomaticFirmwareInfo {
						public String version;
						public String url;
						public String min_platform_app_version;
					}
					
					public AutomaticFirmwareInfo main;
					public AutomaticFirmwareInfo min;
				}
				
				public AutomaticFirmwareInfos gold;
				public AutomaticFirmwareInfos bootloader;
				public AutomaticFirmwareInfos automatic;
				public AutomaticFirmwareInfos obd;
				public AutomaticFirmwareInfos gps;
			}
			public String id;
			public String mac_address;
			public String encryption_key;
			public String url;
			public AutomaticFirmware firmware;
			public int version;
			
			public boolean meetsMinimumAppVersion(FWType fwType) {
				// Starts true, so a device without firmware info, or whose selected branch has no
				// minimum string or an empty one, passes.
				boolean meetsMinimumVersion = true;
				
				if (this.firmware != null) {
					// getMinimumAppVersion reads this.firmware without a null check, so it is
					// called only inside this non-null guard.
					String minimumAppVersionString = getMinimumAppVersion(fwType);
					if ( (minimumAppVersionString != null) && (!minimumAppVersionString.isEmpty()) ) {
						try {
							// E.g. a minimum of "250" with an app version code of 240 gives false;
							// a version code of 250 or more passes.
							if (Utils.getVersionCode() < Integer.parseInt(minimumAppVersionString)) {
								meetsMinimumVersion = false;
							}
						} catch (Exception e) {
							// A minimum that does not parse as an integer fails the check, and the
							// raw string is recorded in Crashlytics alongside the logged
							// exception.
							meetsMinimumVersion = false;
							Crashlytics.setString("min_platform_app_version", minimumAppVersionString);
							Crashlytics.logException(new AutomaticFirmwareException("P0: Failed to parse firmware version!  Not updating firmware."));
						}
					}
				}
				
				return meetsMinimumVersion;
			}
			
			/**
			 * Returns main.min_platform_app_version of the branch chosen by fwType, or null if
			 * that branch, its main entry or the field is missing. The caller must ensure firmware
			 * is non-null.
			 */
			public String getMinimumAppVersion(FWType fwType) {
				String minimumAppVersion = null;
				switch (fwType) {
				case AUT:
					//check if the automatic firmware info is not null
					if (this.firmware.automatic != null) {
						//check if the main is not null
						if (this.firmware.automatic.main != null) {
							//check if the main.min_platform_app_version is not null
							if (this.firmware.automatic.main.min_platform_app_version != null) {
								minimumAppVersion = this.firmware.automatic.main.min_platform_app_version;
							}
						}
					}
					
					break;
				case OBD:
					//check if the obd firmware info is not null
					if (this.firmware.obd != null) {
						//check if the main is not null
						if (this.firmware.obd.main != null) {
							//check if the main.min_platform_app_version is not null
							if (this.firmware.obd.main.min_platform_app_version != null) {
								minimumAppVersion = this.firmware.obd.main.min_platform_app_version;
							}
						}
					}
					break;
				case GPS:
					//check if the gps firmware info is not null
					if (this.firmware.gps != null) {
						//check if the main is not null
						if (this.firmware.gps.main != null) {
							//check if the main.min_platform_app_version is not null
							if (this.firmware.gps.main.min_platform_app_version != null) {
								minimumAppVersion = this.firmware.gps.main.min_platform_app_version;
							}
						}
					}
					break;
				}
				
				return minimumAppVersion;
			}
			
			public String getAutomaticFirmwareUrl() {
				// Each of these getters returns null when any level of the firmware chain is
				// missing.
				if (this.firmware != null && this.firmware.automatic != null && this.firmware.automatic.main != null) {
					return this.firmware.automatic.main.url;
				}
				
				return null;
			}
			
			public String getAutomaticFirmwareMinVersion() {
				// Reads the version of the automatic branch's min entry, not its main entry.
				if (this.firmware != null && this.firmware.automatic != null && this.firmware.automatic.min != null) {
					return this.firmware.automatic.min.version;
				}
				
				return null;
			}
			
			public String getObdFirmwareUrl() {
				if (this.firmware != null && this.firmware.obd != null && this.firmware.obd.main != null) {
					return this.firmware.obd.main.url;
				}
				
				return null;
			}
			
			public String getGpsUrl() {
				if (this.firmware != null && this.firmware.gps != null && this.firmware.gps.main != null) {
					return this.firmware.gps.main.url;
				}
				
				return null;
			}
		}
		
		public AutomaticDevice results[];
	}

	/**
	 * Chooses the firmware branch (automatic, obd or gps) in getMinimumAppVersion and
	 * meetsMinimumAppVersion.
	 */
	public enum FWType {
		AUT,
		OBD,
		GPS
	}

	public static class Configurations {
		public static class ConfigVehicle {
			public String policy;
			public String vin;
			public String state;
			public String start_date;
		}

		public static class Logos {
			public String hdpi_small;
			public String hdpi_gen_horizontal_small;
			public String hdpi_normal;
			public String hdpi_large;
			public String xhdpi_small;
			public String xhdpi_gen_horizontal_small;
			public String xhdpi_normal;
			public String xhdpi_large;
			public String xxhdpi_small;
			public String xxhdpi_gen_horizontal_small;
			public String xxhdpi_normal;
			public String xxhdpi_large;
		}

		public static class Assets {
			public Logos logos;
			public String color;
			public String program_name;
			public String partner_name;
			public String appDeepLink;
			public int duration;
			public String phone_number;
		}
		
		public static class RealtimeLocation {
			public boolean enabled;
			public int update_frequency;
		}

		public static class AppsShowroom {
			public boolean enabled;
			public String apps_showroom_url;
		}

		public static class Insurance {
			public String program_id;
			public String terms_url;
			/**
			 * Starts as an empty array so callers can iterate without a null check unless a parser
			 * sets null.
			 */
			public ConfigVehicle[] vehicles = new ConfigVehicle[] {};
			public Float max_discount_percentage;
			public Assets assets;
		}

		public static class Features {
			/**
			 * Defaults to an empty array, like vehicles in Insurance.
			 */
			public Insurance[] insurance = new Insurance[] {};
            public AppsShowroom appsShowroom;
            public RealtimeLocation realtimeLocation;
            public boolean promote_license_plus;
		}

		public Features features;
		/**
		 * Configurations does not extend BaseResponse, so it declares its own code and has no
		 * success flag.
		 */
		public int code;
	}

	public static class ProgramStatus {

		public static class Vehicle {

			public String start_date;
			public String end_date;
			public float aggregate_mpg;
			public String policy;
			public double total_miles;
			public double total_hours;
			public double total_night_miles;
			public int total_hard_accels;
			public int total_hard_brakes;
			public float discount_percentage;
			public DiscountHistory[] discount_history = new DiscountHistory[] {};
			public int program_progress;
			public double total_fuel_dollars;
			public String vin;
			public boolean is_sharing_data;
		}

		public static class DiscountHistory {
			/**
			 * Fills both fields; the no-argument constructor leaves date null and the percentage
			 * at 0.
			 */
			public DiscountHistory(String date, double percentage) {
				this.date = date;
				this.discount_percentage = percentage;
			}
			public DiscountHistory() {
			}
			public String date;
			public double discount_percentage;
		}

		public String program_id;
		public String user_id;
		/**
		 * ProgramStatus declares its own code and success fields rather than inheriting them from
		 * BaseResponse.
		 */
		public int code;
		public boolean success;
		/**
		 * Defaults to an empty array so code reading the vehicle list can loop without a null
		 * check.
		 */
		public Vehicle[] vehicles = new Vehicle[] {};
	}

}
