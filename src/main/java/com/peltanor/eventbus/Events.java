/*
 * Defines the event types posted on the buses, grouped by subject; most carry their payload in
 * public fields and have no behavior. Trip, Score and ParkedLocation split into request and
 * response classes. Their Network and Cache subclasses tell subscribers where a result came from,
 * and because Otto also delivers to superclass subscribers, a handler of the base type receives
 * both. Many small events extend BaseEvent with a fixed name string and a payload of true, so the
 * class and name alone carry the signal. Marker classes without fields work the same way, through
 * their type.
 */
package com.peltanor.eventbus;

import android.content.DialogInterface;
import android.util.Pair;

import com.peltanor.cache.Token;
import com.peltanor.cache.WeekToken;
import com.peltanor.data.TroubleCodesDao;
import com.peltanor.data.Vehicle;
import com.peltanor.hardware.HardwareEvents;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.net.ResponsesPublic;
import com.peltanor.platform.BaseEvent;
import com.peltanor.util.Utils;

import java.util.List;

public class Events {

    /**
     * Base of all trip events; the token is public and mutable, and is first set by the
     * constructor.
     */
    public static abstract class Trip {
        public Token token;

        public Trip(Token token) {
            this.token = token;
        }

        public static abstract class Request extends Trip {

            /**
             * Asks for trip data from both cache and network, carrying only the token.
             */
            public static class CacheAndNetwork extends Request {
                public CacheAndNetwork(Token token) {
                    super(token);
                }
            }

            /**
             * maxAgeMillis comes from the caller; forceRefresh stays false unless the
             * three-argument constructor sets it.
             */
            public static class NetworkOnly extends Request {
                public long maxAgeMillis;
                public boolean forceRefresh = false;
                public NetworkOnly(Token token, long ageMillis) {
                    super(token);
                    maxAgeMillis = ageMillis;
                }

                public NetworkOnly(Token token, long ageMillis, boolean forceRefresh) {
                    super(token);
                    this.forceRefresh = forceRefresh;
                    maxAgeMillis = ageMillis;
                }
            }

            public Request(Token token) {
                super(token);
            }

        }

        public static abstract class Response extends Trip {

            public Response(Token token) {
                super(token);
            }

            public static class Network extends Response {
                public long startMillis;
                /**
                 * Start and end times of the network call; the one-argument constructor leaves
                 * both at 0, so endMillis minus startMillis is then 0.
                 */
                public long endMillis;

                public Network(Token token) {
                    this(token, 0, 0);
                }

                public Network(Token token, long start, long end) {
                    super(token);
                    startMillis = start;
                    endMillis = end;
                }
            }

            /**
             * Marks trip data served from the cache and adds nothing beyond the token.
             */
            public static class Cache extends Response {
                public Cache( Token token){
                    super(token);
                }
            }

        }

    }

    /**
     * Base of vehicle score events; vehicleScore is final and fixed at construction, and the Cache
     * and Network subclasses add no state.
     */
    public static abstract class Score {
        public final ResponsesInternal.Scores.Score.VehicleScore vehicleScore;

        public Score( ResponsesInternal.Scores.Score.VehicleScore mVehicleScore){
           vehicleScore =mVehicleScore;
        }

        public static abstract class Response extends Score {

            public Response(ResponsesInternal.Scores.Score.VehicleScore vehicleScore) {
                super(vehicleScore);
            }

            public static class Cache extends Response {

                public Cache(ResponsesInternal.Scores.Score.VehicleScore vehicleScore) {
                    super(vehicleScore);
                }
            }

            public static class Network extends Response {

                public Network(ResponsesInternal.Scores.Score.VehicleScore vehicleScore) {
                    super(vehicleScore);
                }
            }

        }

    }

    public abstract static class ParkedLocation {
        /**
         * Pairs a VIN with its parked location; the Network and Cache subclasses mark the source
         * and add no fields.
         */
        public static class Response extends ParkedLocation {
            public final String vin;
            public final ResponsesPublic.ParkedLocation parkedLocation;

            public Response(String mVin, ResponsesPublic.ParkedLocation mParkedLocation) {
                vin = mVin;
                parkedLocation = mParkedLocation;
            }

            public static class Network extends ParkedLocation.Response {
                public Network(String vin, ResponsesPublic.ParkedLocation parkedLocation) {
                    super(vin, parkedLocation);
                }
            }

            public static class Cache extends ParkedLocation.Response {
                public Cache(String vin, ResponsesPublic.ParkedLocation parkedLocation) {
                    super(vin, parkedLocation);
                }
            }
        }
    }

    /**
     * A request keyed by a car rather than by a token.
     */
    public static class WeekIndexLatestTripRequest {
        public final ResponsesInternal.Cars.Car car;
        public WeekIndexLatestTripRequest(ResponsesInternal.Cars.Car car) {
            this.car = car;
        }
    }

    public static class WeekIndexResponse {
        public final WeekToken weekToken;
        public WeekIndexResponse(WeekToken weekToken){
            this.weekToken = weekToken;
        }
    }

    /**
     * Status code and body stay public and mutable after construction.
     */
    public static class HttpResponseEvent {
        public int statusCode;
        public String body;

        public HttpResponseEvent(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }
    }

    /**
     * Has no fields, so JSON parsed into it keeps none of its values.
     */
    public static class UploadData {

    }

    public static class UploadCompleteEvent extends BaseEvent<UploadData> {
        public UploadCompleteEvent(String responseText) {
            // The response text is parsed here, so whatever fromJson throws on bad input escapes
            // this constructor.
            super("UPLOAD_COMPLETE", Utils.gsonUnsignedBytes.fromJson(responseText, UploadData.class));
        }
    }

    /**
     * The list reference is stored as given, so later changes to that list show through the event.
     */
    public static class CarCacheUpdated {
        public final List<Vehicle> vehicles;
        public CarCacheUpdated(List<Vehicle> vehicles) {
            this.vehicles = vehicles;
        }
    }

    /**
     * Fixed name and a payload of true; the logout attempt and complete events differ only in name
     * and class.
     */
    public static class LogoutCompleteEvent extends BaseEvent<Boolean> {
        public LogoutCompleteEvent() {
            super("user.logged.out_complete", true);
        }
    }

    public static class LogoutAttemptEvent extends BaseEvent<Boolean> {
        public LogoutAttemptEvent() {
            super("user.logged.out_attempt", true);
        }
    }

    /**
     * Same pattern as the logout events, used here for the state machine's deep sleep and wake.
     */
    public static class DeepSleepEvent extends BaseEvent<Boolean> {
        public DeepSleepEvent() { super("_statemachine.deep_sleep", true); }
    }

    public static class WakeEvent extends BaseEvent<Boolean> {
        public WakeEvent() { super("_statemachine.wake", true); }
    }

    public static class MILClearedEvent extends BaseEvent<Boolean> {
        public MILClearedEvent() {
            super("mil.cleared", true);
        }
    }

    /**
     * lightIsOn is a boxed Boolean and can be null; unboxing it without a check throws
     * NullPointerException.
     */
    public static class DtcInfoUpdatedEvent extends HardwareEvents.VehicleEvent<List<TroubleCodesDao.TroubleCodeData>> {
        public Boolean lightIsOn;
        public DtcInfoUpdatedEvent(final List<TroubleCodesDao.TroubleCodeData> data, Boolean lightOn) {
            super("dtc_info_updated", data);
            lightIsOn = lightOn;
        }
    }

    /**
     * Always passes null for lightIsOn, so handlers of the parent type must expect null from this
     * subclass.
     */
    public static class DtcInfoUpdatedFromServerEvent extends DtcInfoUpdatedEvent {
        public DtcInfoUpdatedFromServerEvent(final List<TroubleCodesDao.TroubleCodeData> data) {
            super(data, null);
        }
    }

    /**
     * The payload pairs a dialog click listener with a string and is passed through unchanged.
     */
    public static class ExistingLinkDetectedEvent extends BaseEvent<Pair<DialogInterface.OnClickListener, String>> {
        public ExistingLinkDetectedEvent(Pair<DialogInterface.OnClickListener, String> data) {
            super("existing_link_detected", data);
        }
    }

    /**
     * Carries the whole Vehicle rather than just a fuel value.
     */
    public static class FuelLevelUpdatedEvent extends BaseEvent<Vehicle> {
        public FuelLevelUpdatedEvent(Vehicle vehicle) {
            super("fuel_level_updated", vehicle);
        }
    }

    public static class ForceDisconnect extends BaseEvent<Boolean> {
        public ForceDisconnect() {
            super("force_disconnect", true);
        }
    }

    public static class FirmwareFileMissingEvent extends BaseEvent<Boolean> {
        public FirmwareFileMissingEvent() {
            super("firmware_file_missing", true);
        }
    }

    /**
     * Both nested classes have no fields, so subscribers react to their type alone.
     */
    public static class Insurance {
        public static class ProgramCompleted {

        }

        public static class InfoChanged {
        }
    }

    public static class RealTimeLocationUploadEvent extends BaseEvent<Boolean> {
        public RealTimeLocationUploadEvent() {
            super("real_time_location_update", true);
        }
    }

    /**
     * A marker with no fields; its type is the whole message.
     */
    public static class GenerationNotSupportedError {
    }
}
