/*
 * Keeps the user's insurance program state in one shared manager: program info (partner details,
 * enrolled vehicles with their states, logo URLs for each density) and per-vehicle program status
 * (discount, history, driving totals). Both are held in memory and stored as JSON in default
 * shared preferences. Building an InsuranceProgramInfo from a server configuration compares it
 * with the info currently held. When a vehicle moves from active to complete, it records that
 * vehicle's completion-tile status and VIN, clears the trip cache and posts a completion event.
 * Getters fall back to zero, null or empty values, and the phrase methods fill string-resource
 * templates from them; demo mode swaps both payloads for data generated from the static day-count
 * fields.
 */
package com.peltanor.data.managers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.peltanor.AutomaticApplication;
import com.peltanor.cache.TripCache;
import com.peltanor.data.UserInfo;
import com.peltanor.data.Vehicle;
import com.peltanor.eventbus.EventBus;
import com.peltanor.eventbus.Events;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.util.ALog;
import com.peltanor.util.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.squareup.phrase.Phrase;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Instance state lives in the single object from getInstance, while programInfo and the preference
 * and Gson handles are static so the nested InsuranceProgramInfo can use them too.
 */
@SuppressWarnings({"ALL", "UnusedDeclaration"})
public class InsuranceManager {
    // Static so the nested InsuranceProgramInfo constructor can compare a newly built
    // configuration with it; null until the Singleton loads it from preferences or setProgramInfo
    // runs.
    private static InsuranceProgramInfo programInfo;
    private static String logTag = "InsuranceManager";
    /** When true, program info and status are filled with made-up demo data */
    public static Boolean demoMode = false;
    // Demo-only: how many days ago the mock program started; also used as the mock
    // program_progress and as the length of the mock discount history.
    public static int startDaysAgo = 21;
    // Demo-only total program length in days, used for the mock start date when ended and for the
    // mock end date otherwise.
    public static int programLengthDays = 100;
    // Demo-only: when true the mock vehicle state is complete, the start date is programLengthDays
    // ago and the end date is today.
    public static Boolean programEnded = false;

    // Formatter for the demo dates and discount-history dates; the static nested info class cannot
    // reach this instance field and builds its own.
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    // Read when the class loads, so the application context must already exist the first time
    // InsuranceManager is touched.
    private static SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AutomaticApplication.getAppContext());
    // Captured once; the logo getters pick their density bucket from this value.
    private static int screenDensityDpi = AutomaticApplication.getAppContext().getResources().getDisplayMetrics().densityDpi;
    // serializeNulls keeps null map values, such as the null tile statuses written by
    // initCompleteTileStatus, in the stored JSON so their keys stay present.
    private static Gson gson = new GsonBuilder().serializeNulls().create();
    // Per-vehicle status; getProgramStatus reloads it from preferences whenever it is null.
    private ResponsesInternal.ProgramStatus programStatus;

    //region Internal stuff
    private enum Singleton {
        /**
         * The constant is built the first time Singleton is accessed, which happens in
         * getInstance, so loading runs lazily and only once.
         */
        INSURANCE_MANAGER;

        /**
         * Field initializers run before the constructor body, so manager already exists when the
         * body assigns its programStatus.
         */
        private InsuranceManager manager = new InsuranceManager();

        Singleton(){
            try {
                // A missing key gives null, and Gson returns null for a null string, so a first
                // run leaves both values null instead of throwing.
                String infoString = prefs.getString("insuranceProgramInfo", null);
                String statusString = prefs.getString("insuranceProgramStatus", null);
                programInfo = gson.fromJson(infoString, InsuranceProgramInfo.class);
                manager.programStatus = gson.fromJson(statusString, ResponsesInternal.ProgramStatus.class);
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // The first call triggers the one-time load from preferences; before that the static
    // programInfo stays null unless getProgramInfo or setProgramInfo has filled it.
    public static InsuranceManager getInstance() {
        return Singleton.INSURANCE_MANAGER.manager;
    }

    // Gson uses this no-argument constructor when reading saved info, so parsed objects start with
    // an empty vehicle array and logo map and skip every side effect of the server constructor.
    public static class InsuranceProgramInfo {
        public InsuranceProgramInfo() {
            this.vehicles = new ResponsesInternal.Configurations.ConfigVehicle[]{};
            this.logos = new HashMap<>();
        }

        /**
         * Builds info from a server insurance configuration. Side effects: marks the user as a
         * program customer, seeds tile statuses, may complete the program, saves and pushes user
         * info, and posts InfoChanged. The completion check reads the static programInfo, so it
         * sees whatever is held before setProgramInfo replaces it; if the Singleton has not loaded
         * yet that value is null and no completion is found.
         */
        public InsuranceProgramInfo(ResponsesInternal.Configurations.Insurance insurance) {
            this.vehicles = new ResponsesInternal.Configurations.ConfigVehicle[]{};
            this.logos = new HashMap<>();

            // Demo mode ignores the insurance argument and enrolls one mock vehicle with the
            // current vehicle's VIN.
            if (demoMode) {
                ResponsesInternal.Configurations.ConfigVehicle mockVehicle = new ResponsesInternal.Configurations.ConfigVehicle();
                mockVehicle.policy = "mypol100";
                mockVehicle.start_date = getDefaultStartDate();
                // Switching programEnded to true while an active mock info is held makes the next
                // construction an active-to-complete transition, which fires the completion path
                // below.
                if (programEnded) {
                    mockVehicle.state = "complete";
                } else {
                    mockVehicle.state = "active";
                }
                mockVehicle.vin = UserInfo.getInstance().getCurrentVehicle().vin;
                vehicles = new ResponsesInternal.Configurations.ConfigVehicle[]{mockVehicle};

                programId = "5";
                termsUrl = "http://www.company.example/terms";
                phoneNumber = "1-800-555-0100";
                color = "#0075FF";
                partnerName = "Sample Insurance";
                programName = "Sample Insurance UBI";
                durationDays = 100;
                maxDiscountPercentage = 30F;
                appDeepLink = null;

                // Each density and size key gets a demo URL, so every logo lookup finds an entry
                // in demo mode.
                logos.put(keyHdpiGenHorizontalSmall, "https://assets.example/partner-program/Sample_Insurance_smallAndroid.png");
                logos.put(keyHdpiSmall, "https://assets.example/partner-program/Sample_Insurance_smallAndroid.png");
                logos.put(keyHdpiLarge, "https://assets.example/partner-program/Sample_Insurance_largeAndroid.png");
                logos.put(keyHdpiNormal, "https://assets.example/partner-program/Sample_Insurance_normalAndroid.png");
                logos.put(keyXhdpiGenHorizontalSmall, "https://assets.example/partner-program/Sample_Insurance_smallAndroid.png");
                logos.put(keyXhdpiSmall, "https://assets.example/partner-program/Sample_Insurance_smallAndroid.png");
                logos.put(keyXhdpiLarge, "https://assets.example/partner-program/Sample_Insurance_largeAndroid.png");
                logos.put(keyXhdpiNormal, "https://assets.example/partner-program/Sample_Insurance_normalAndroid.png");
                logos.put(keyXxhdpiGenHorizontalSmall, "https://assets.example/partner-program/Sample_Insurance_smallAndroid.png");
                logos.put(keyXxhdpiSmall, "https://assets.example/partner-program/Sample_Insurance_smallAndroid.png");
                logos.put(keyXxhdpiLarge, "https://assets.example/partner-program/Sample_Insurance_largeAndroid.png");
                logos.put(keyXxhdpiNormal, "https://assets.example/partner-program/Sample_Insurance_normalAndroid.png");
                UserInfo.getInstance().insuranceProgramCustomer = true;
                // End Demo Mode
            } else {
                // Normal Mode
                this.vehicles = insurance.vehicles;
                // Normal mode copies fields straight from the configuration; insurance, its assets
                // and assets.logos must be non-null or these reads throw.
                this.programId = insurance.program_id;
                this.termsUrl = insurance.terms_url;
                this.phoneNumber = insurance.assets.phone_number;
                this.color = insurance.assets.color;
                this.partnerName = insurance.assets.partner_name;
                this.programName = insurance.assets.program_name;
                this.durationDays = insurance.assets.duration;
                this.appDeepLink = insurance.assets.appDeepLink;
                this.maxDiscountPercentage = insurance.max_discount_percentage;

                logos.put(keyHdpiGenHorizontalSmall, insurance.assets.logos.hdpi_gen_horizontal_small);
                logos.put(keyHdpiSmall, insurance.assets.logos.hdpi_small);
                logos.put(keyHdpiNormal, insurance.assets.logos.hdpi_normal);
                logos.put(keyHdpiLarge, insurance.assets.logos.hdpi_large);
                logos.put(keyXhdpiGenHorizontalSmall, insurance.assets.logos.xhdpi_gen_horizontal_small);
                logos.put(keyXhdpiSmall, insurance.assets.logos.xhdpi_small);
                logos.put(keyXhdpiNormal, insurance.assets.logos.xhdpi_normal);
                logos.put(keyXhdpiLarge, insurance.assets.logos.xhdpi_large);
                logos.put(keyXxhdpiGenHorizontalSmall, insurance.assets.logos.xxhdpi_gen_horizontal_small);
                logos.put(keyXxhdpiSmall, insurance.assets.logos.xxhdpi_small);
                logos.put(keyXxhdpiLarge, insurance.assets.logos.xxhdpi_large);
                logos.put(keyXxhdpiNormal, insurance.assets.logos.xxhdpi_normal);
                if (!UserInfo.getInstance().insuranceProgramCustomer) {
                    UserInfo.getInstance().insuranceProgramCustomer = true;
                }
            }

            // For vehicles that are not complete and have no tile status yet, record a null tile status
            initCompleteTileStatus(vehicles);

            // Check to see if we are moving an active program to a complete program, send out notification,
            // and delete the cached trips
            if (completeProgramIfNeeded(vehicles, programInfo, this)) {
                try {
                    // Reopening the trip cache is how the cached trips are cleared here; an
                    // IOException or NullPointerException is logged and the completion event is
                    // still posted.
                    TripCache.getInstance(AutomaticApplication.getAppContext()).reopen();
                    ALog.logInfoTag(logTag, "Trip Cache Cleared!");
                } catch (IOException | NullPointerException e) {
                    ALog.logError(logTag, "Error Deleting Cache");
                }

                EventBus.getSharedBus().post(new Events.Insurance.ProgramCompleted());
            }

            // Persist the user info and push it to the server
            UserInfo.getInstance().saveToPreferences();
            // Runs on every construction with a configuration, so each configuration received also
            // saves user info and pushes it to the server.
            UserInfo.getInstance().pushToServer();

            EventBus.getSharedBus().post(new Events.Insurance.InfoChanged());
        }


        /**
         * For each known vehicle that this new info does not mark complete and that has no map
         * entry yet, records a null entry, which isCompleteTileEnabled treats as enabled. Existing
         * entries, including false, are kept, and configured VINs unknown to VehicleManager are
         * skipped.
         */
        private void initCompleteTileStatus(ResponsesInternal.Configurations.ConfigVehicle[] vehicles) {
            HashMap<String, Boolean> tileStatusMap = getCompleteTileStatusMap();
            for (ResponsesInternal.Configurations.ConfigVehicle vehicle : vehicles) {
                Vehicle carVehicle = VehicleManager.getInstance().getVehicle(vehicle.vin);
                if (carVehicle != null) {
                    if (!isVehicleInState(carVehicle, "complete")) {
                        // If we don't have a record for this vehicle, register this as the first
                        // time we have encountered this vehicle and it is first being enrolled into
                        // the insurance program. Set tile status as null.
                        if (!tileStatusMap.containsKey(vehicle.vin)) {
                            // Each call rereads the whole stored map, adds this VIN and writes it
                            // back.
                            setCompleteTileStatus(VehicleManager.getInstance().getVehicle(vehicle.vin), null);
                        }
                    }
                }
            }
        }

        /**
         * Returns true at the first vehicle that is active in the held info and complete in the
         * new one, storing a false tile status and its VIN as the last completed car; later
         * vehicles in the same array are not examined. Example: VIN A active before and complete
         * now gives tile false for A, last VIN A, result true. A null held info, as on first load,
         * gives false.
         */
        private boolean completeProgramIfNeeded(ResponsesInternal.Configurations.ConfigVehicle[] vehicles, InsuranceProgramInfo currentProgram, InsuranceProgramInfo newProgram) {
            if (currentProgram == null || newProgram == null) return false;

            for (ResponsesInternal.Configurations.ConfigVehicle vehicle : vehicles) {
                Vehicle carVehicle = VehicleManager.getInstance().getVehicle(vehicle.vin);
                if (carVehicle != null) {
                    if (currentProgram.isVehicleInState(carVehicle, "active")
                            && newProgram.isVehicleInState(carVehicle, "complete")) {
                        // Save the complete tile status of FALSE to cache
                        setCompleteTileStatus(carVehicle, false);
                        // Save the vin of the car it completed so that we know in the future which car it is
                        setLastCompletedCarVin(carVehicle.vin);
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Matches this info's vehicles against the car's VIN and the wanted state, both ignoring
         * case; a null car or VIN gives false.
         */
        private boolean isVehicleInState(Vehicle carVehicle, String vehicleState) {
            if ((carVehicle == null) || (carVehicle.vin == null)) return false;

            for (ResponsesInternal.Configurations.ConfigVehicle vehicle : vehicles) {
                if (vehicle.vin.equalsIgnoreCase(carVehicle.vin) && vehicle.state.equalsIgnoreCase(vehicleState))
                    return true;
            }
            return false;
        }

        /**
         * Demo start date, e.g. 21 days before today with the defaults, or 100 days before when
         * the program has ended. It makes its own SimpleDateFormat because this nested class has
         * no outer instance.
         */
        private String getDefaultStartDate() {
            Long startDateMs;
            if (programEnded) {
                startDateMs = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(programLengthDays);
            } else {
                startDateMs = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(startDaysAgo);
            }
            return new SimpleDateFormat("yyyy-MM-dd").format(new Date(startDateMs));
        }

        //region Keys
        private final String keyHdpiGenHorizontalSmall = "hdpi_gen_horizontal_small";
        private final String keyXhdpiGenHorizontalSmall = "xhdpi_gen_horizontal_small";
        private final String keyXxhdpiGenHorizontalSmall = "xxhdpi_gen_horizontal_small";
        private final String keyHdpiSmall = "hdpi_small";
        private final String keyHdpiNormal = "hdpi_normal";
        private final String keyHdpiLarge = "hdpi_large";
        private final String keyXhdpiSmall = "xhdpi_small";
        private final String keyXhdpiNormal = "xhdpi_normal";
        private final String keyXhdpiLarge = "xhdpi_large";
        private final String keyXxhdpiSmall = "xxhdpi_small";
        private final String keyXxhdpiNormal = "xxhdpi_normal";
        private final String keyXxhdpiLarge = "xxhdpi_large";
        //endregion

        public String appDeepLink;
        public String appPackage;
        public Float maxDiscountPercentage;
        public String programId;
        public String termsUrl;
        public String phoneNumber;
        public String color;
        public String partnerName;
        public String programName;
        public int durationDays;
        public ResponsesInternal.Configurations.ConfigVehicle[] vehicles;
        /**
         * Maps a density and size key to a logo URL; values may be null when copied from a
         * configuration that lacks them.
         */
        public Map<String, String> logos;
    }

    // Only replaces the in-memory info; saveState writes it to preferences, and completion
    // detection happens in the InsuranceProgramInfo constructor, not here.
    public void setProgramInfo(InsuranceProgramInfo info) {
        this.programInfo = info;
    }

    // Falls back to preferences when nothing is held and keeps the parsed result. When preferences
    // are empty too, each call returns a new empty info that is not stored, so vehicles can be
    // iterated but edits to that object are lost.
    public InsuranceProgramInfo getProgramInfo() {
        if (programInfo == null) {
            InsuranceProgramInfo infoFromDisk = Utils.getGson()
                    .fromJson(prefs.getString("insuranceProgramInfo", null),
                            InsuranceProgramInfo.class);
            if (infoFromDisk != null) {
                programInfo = infoFromDisk;
                return programInfo;
            }

            return new InsuranceProgramInfo();
        } else {
            return programInfo;
        }
    }

    // Enrolled means the VIN matches an entry, ignoring case, whose state is active or complete;
    // any other state or no entry gives false.
    private boolean isVehicleEnrolled(Vehicle vehicle) {
        if (vehicle == null) return false;

        for (ResponsesInternal.Configurations.ConfigVehicle v : getProgramInfo().vehicles) {
            if (v.vin.equalsIgnoreCase(vehicle.vin)) {
                if (v.state.equalsIgnoreCase("active")
                        || v.state.equalsIgnoreCase("complete")) {
                    return true;
                }
            }
        }
        return false;
    }

    // Unlike isVehicleEnrolled this reads the field directly, so it gives false until info is
    // loaded or set instead of reloading from preferences.
    private boolean hasVehicleState(Vehicle vehicle, String vehicleState) {
        return programInfo != null && programInfo.isVehicleInState(vehicle, vehicleState);
    }

    // Outside demo mode a null response clears the in-memory status and returns before storing or
    // posting. Preferences therefore keep the previous status, which getProgramStatus reloads on
    // its next call.
    public void setProgramStatus(ResponsesInternal.ProgramStatus response) {
        if (!demoMode) {
            if (response == null) {
                this.programStatus = null;
                return;
            }
            this.programStatus = response;
        } else {
            // Demo mode - making up our own data
            response = new ResponsesInternal.ProgramStatus();
            response.program_id = "5";
            response.user_id = String.valueOf(UserInfo.getInstance().userId);
            ResponsesInternal.ProgramStatus.Vehicle vehicle = new ResponsesInternal.ProgramStatus.Vehicle();
            vehicle.vin = UserInfo.getInstance().getCurrentVehicle().vin;
            vehicle.discount_percentage = 6;
            // Progress equals startDaysAgo, so with the defaults the mock shows day 21 and a
            // 21-entry history.
            vehicle.program_progress = startDaysAgo;
            vehicle.start_date = getStartDateString();
            vehicle.end_date = getEndDateString();
            vehicle.policy = "mypol100";
            vehicle.total_fuel_dollars = 1.27;
            vehicle.total_hard_accels = 1;
            vehicle.total_hard_brakes = 0;
            vehicle.total_hours = 0.194;
            vehicle.total_miles = 8.123423;
            vehicle.total_night_miles = 0.0;
            vehicle.aggregate_mpg = 20.11f;
            vehicle.is_sharing_data = true;
            response.vehicles = new ResponsesInternal.ProgramStatus.Vehicle[] { vehicle };
            // A startDaysAgo of zero gives an empty history.
            ResponsesInternal.ProgramStatus.DiscountHistory[] discountHistories = new ResponsesInternal.ProgramStatus.DiscountHistory[vehicle.program_progress];
            // Index i is dated i days before today with a random discount, except the last index,
            // which is dated today and holds the current discount. With 21 entries, i = 0 and i =
            // 20 are both dated today and i = 20 carries 6.
            for (int i = 0; i < vehicle.program_progress; i++) {
                if (i == (vehicle.program_progress - 1)) {
                    discountHistories[i] = new ResponsesInternal.ProgramStatus.DiscountHistory(dateFormat.format(new Date()), vehicle.discount_percentage);
                } else {
                    long dayMS = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(i);
                    discountHistories[i] = new ResponsesInternal.ProgramStatus.DiscountHistory(dateFormat.format(new Date(dayMS)), Utils.randomInt(0, 30));
                }
            }
            response.vehicles[0].discount_history = discountHistories;
            this.programStatus = response;
        }

        // Stored with Utils.getGson rather than the static serializeNulls instance that saveState
        // uses.
        prefs.edit().putString("insuranceProgramStatus", Utils.getGson().toJson(this.programStatus)).apply();
        EventBus.getSharedBus().post(new Events.Insurance.InfoChanged());
    }

    // Never returns null: reloads from preferences when empty, otherwise creates a blank status
    // and keeps it in the field.
    public ResponsesInternal.ProgramStatus getProgramStatus() {
        if (programStatus == null) {
            programStatus = Utils.getGson().fromJson(prefs.getString("insuranceProgramStatus", null), ResponsesInternal.ProgramStatus.class);
        }
        if (programStatus == null) {
            programStatus = new ResponsesInternal.ProgramStatus();
        }
        return programStatus;
    }


    public boolean isCurrentVehicleActive() {
        return hasVehicleState(UserInfo.getInstance().getCurrentVehicle(), "active");
    }

    /** Returns true if the user has at least one car active in an insurance program */
    public boolean hasActiveVehicle() {
        // Checks every vehicle VehicleManager holds against the in-memory info only.
        for (Vehicle v : VehicleManager.getInstance().getVehicles()) {
            if (hasVehicleState(v, "active")) {
                return true;
            }
        }
        return false;
    }

    public boolean isCurrentVehicleEnrolled() {
        return isVehicleEnrolled(UserInfo.getInstance().getCurrentVehicle());
    }

    // Uses getProgramInfo, so it reloads from preferences if needed; the VIN match ignores case
    // and a null vin matches nothing.
    public boolean isVehicleActive(String vin) {
        for (ResponsesInternal.Configurations.ConfigVehicle v : getProgramInfo().vehicles) {
            if (v.vin.equalsIgnoreCase(vin)) {
                if (v.state.equalsIgnoreCase("active")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isCurrentVehicleComplete() {
        return hasVehicleState(UserInfo.getInstance().getCurrentVehicle(), "complete");
    }

    public String getPartnerName() {
        return programInfo == null ? null : programInfo.partnerName;
    }

    // Returns null rather than 0 when no info is held, so unboxing the result unchecked throws.
    public Integer getProgramDurationDays() {
        return programInfo == null ? null : programInfo.durationDays;
    }

    // Enabled unless a false entry is stored for the VIN; no entry, a null entry or true all count
    // as enabled, as does a null vehicle or VIN. Example: a map of A to false and B to null gives
    // false for A and true for B and C.
    public boolean isCompleteTileEnabled(Vehicle currentVehicle) {
        if ((currentVehicle != null) && (currentVehicle.vin != null)) {
            HashMap<String, Boolean> tileStatusMap = getCompleteTileStatusMap();
            if (tileStatusMap.size() > 0 && tileStatusMap.containsKey(currentVehicle.vin)) {
                return !Boolean.FALSE.equals(tileStatusMap.get(currentVehicle.vin));
            }
        }
        return true;
    }

    // Rewrites the whole stored map with this VIN's value; null is stored as a null entry, which
    // keeps the key present.
    public static void setCompleteTileStatus(Vehicle currentVehicle, Boolean isEnabled) {
        if ((currentVehicle != null) && (currentVehicle.vin != null)) {
            HashMap<String, Boolean> tileStatusMap = getCompleteTileStatusMap();
            tileStatusMap.put(currentVehicle.vin, isEnabled);

            prefs.edit().putString("vehicle_complete_program_tile_status", gson.toJson(tileStatusMap)).apply();
        }
    }

    // getProgramStatus never returns null, so the first check always passes and also fills the
    // programStatus field iterated below; the first VIN match, ignoring case, wins.
    private ResponsesInternal.ProgramStatus.Vehicle getCurrentVehicleStatus() {
        if (getProgramStatus() != null && UserInfo.getInstance().getCurrentVehicle() != null) {
            for (ResponsesInternal.ProgramStatus.Vehicle vehicle : programStatus.vehicles) {
                if (vehicle.vin.equalsIgnoreCase(UserInfo.getInstance().getCurrentVehicle().vin)) {
                    return vehicle;
                }
            }
        }
        return null;
    }

    // Same lookup as getCurrentVehicleStatus for an explicit VIN; a null vin gives null.
    private ResponsesInternal.ProgramStatus.Vehicle getVehicleStatus(String vin) {
        if (getProgramStatus() != null && vin != null) {
            for (ResponsesInternal.ProgramStatus.Vehicle vehicle : programStatus.vehicles) {
                if (vehicle.vin.equalsIgnoreCase(vin)) {
                    return vehicle;
                }
            }
        }
        return null;
    }

    // An empty array, not null, when no status entry matches the current vehicle.
    public ResponsesInternal.ProgramStatus.DiscountHistory[] getDiscountHistory() {
        ResponsesInternal.ProgramStatus.Vehicle vehicle = getCurrentVehicleStatus();
        return vehicle != null ? vehicle.discount_history : new ResponsesInternal.ProgramStatus.DiscountHistory[0];
    }

    // Rounds to the nearest whole percent, e.g. 6.5 becomes 7; 0 when no entry matches.
    public int getCurrentDiscountPercent() {
        ResponsesInternal.ProgramStatus.Vehicle vehicle = getCurrentVehicleStatus();
        return vehicle != null ? Math.round(vehicle.discount_percentage) : 0;
    }

    public int getDiscountPercent(String vin) {
        ResponsesInternal.ProgramStatus.Vehicle vehicle = getVehicleStatus(vin);
        return vehicle != null ? Math.round(vehicle.discount_percentage) : 0;
    }

    // Returns an empty string when no info is held, so the MaxDiscountPercent substitution then
    // becomes just a percent sign.
    public String getMaxDiscountPercent() {
        if (programInfo != null) {
            float maxDiscountValue = programInfo.maxDiscountPercentage;
            // The cast test separates whole values from fractional ones, e.g. 12.75 fails it and
            // is printed as 12.75.
            if (maxDiscountValue == (int) maxDiscountValue) {
                return String.format("%d", (int) maxDiscountValue); // Convert 30.0 -> "30"
            } else {
                return String.format("%s", maxDiscountValue); // Convert 30.5 -> "30.5"
            }
        }
        return "";
    }

    // Falls back to the literal Unknown rather than null.
    public String getPolicy() {
        ResponsesInternal.ProgramStatus.Vehicle vehicle = getCurrentVehicleStatus();
        return vehicle != null ? vehicle.policy : "Unknown";
    }

    // Returned as stored; demo mode writes it in yyyy-MM-dd form.
    public String getStartDate() {
        ResponsesInternal.ProgramStatus.Vehicle vehicle = getCurrentVehicleStatus();
        return vehicle != null ? vehicle.start_date : null;
    }

    public String getEndDate() {
        ResponsesInternal.ProgramStatus.Vehicle vehicle = getCurrentVehicleStatus();
        return vehicle != null ? vehicle.end_date : null;
    }

    public int getProgramProgress() {
        ResponsesInternal.ProgramStatus.Vehicle vehicle = getCurrentVehicleStatus();
        return vehicle != null ? vehicle.program_progress : 0;
    }

    public int getTotalHardBrakes() {
        ResponsesInternal.ProgramStatus.Vehicle vehicle = getCurrentVehicleStatus();
        return vehicle != null ? vehicle.total_hard_brakes : 0;
    }

    public int getTotalHardAccels() {
        ResponsesInternal.ProgramStatus.Vehicle vehicle = getCurrentVehicleStatus();
        return vehicle != null ? vehicle.total_hard_accels : 0;
    }

    public int getTotalNightMiles() {
        ResponsesInternal.ProgramStatus.Vehicle vehicle = getCurrentVehicleStatus();
        // Totals are rounded to whole numbers: the demo values 8.123423 miles, 0.194 hours and
        // 1.27 dollars become 8, 0 and 1.
        return vehicle != null ? (int) Math.round(vehicle.total_night_miles) : 0;
    }

    public int getTotalMiles() {
        ResponsesInternal.ProgramStatus.Vehicle vehicle = getCurrentVehicleStatus();
        return vehicle != null ? (int) Math.round(vehicle.total_miles) : 0;
    }

    public int getTotalFuelDollars() {
        ResponsesInternal.ProgramStatus.Vehicle vehicle = getCurrentVehicleStatus();
        return vehicle != null ? (int) Math.round(vehicle.total_fuel_dollars) : 0;
    }

    public int getTotalHours() {
        ResponsesInternal.ProgramStatus.Vehicle vehicle = getCurrentVehicleStatus();
        return vehicle != null ? (int) Math.round(vehicle.total_hours) : 0;
    }

    public double getAggregateMpg() {
        ResponsesInternal.ProgramStatus.Vehicle vehicle = getCurrentVehicleStatus();
        return vehicle != null ? vehicle.aggregate_mpg : 0;
    }

    public boolean isSharingData() {
        ResponsesInternal.ProgramStatus.Vehicle vehicle = getCurrentVehicleStatus();
        // False when no status entry matches the current vehicle.
        return vehicle != null && vehicle.is_sharing_data;
    }

    // Density buckets: up to 240 dpi, lower densities included, uses hdpi; 241 to 320 uses xhdpi;
    // anything higher uses xxhdpi, e.g. 480 dpi picks the xxhdpi horizontal small logo. Null when
    // no info is held or the key has no URL.
    public String getHorizontalSmallLogoUrl() {
        return programInfo == null ?
                null :
                screenDensityDpi <= 240 ?
                        programInfo.logos.get(programInfo.keyHdpiGenHorizontalSmall) :
                        screenDensityDpi <= 320 ?
                                programInfo.logos.get(programInfo.keyXhdpiGenHorizontalSmall) :
                                programInfo.logos.get(programInfo.keyXxhdpiGenHorizontalSmall);
    }

    // Same density buckets as the horizontal small logo, for the large variant.
    public String getLargeLogoUrl() {
        return programInfo == null ?
                null :
                screenDensityDpi <= 240 ?
                        programInfo.logos.get(programInfo.keyHdpiLarge) :
                        screenDensityDpi <= 320 ?
                                programInfo.logos.get(programInfo.keyXhdpiLarge) :
                                programInfo.logos.get(programInfo.keyXxhdpiLarge);
    }

    // Same density buckets as the horizontal small logo, for the normal variant.
    public String getNormalLogoUrl() {
        return programInfo == null ?
                null :
                screenDensityDpi <= 240 ?
                        programInfo.logos.get(programInfo.keyHdpiNormal) :
                        screenDensityDpi <= 320 ?
                                programInfo.logos.get(programInfo.keyXhdpiNormal) :
                                programInfo.logos.get(programInfo.keyXxhdpiNormal);
    }

    // Parses the stored VIN-to-status JSON on every call; a missing preference yields an empty
    // map. Callers get a fresh map and must write it back themselves to keep changes.
    protected static HashMap<String, Boolean> getCompleteTileStatusMap() {
        String cachedTilesPrefString = prefs.getString("vehicle_complete_program_tile_status", null);
        HashMap<String, Boolean> tileStatusMap = gson.fromJson(cachedTilesPrefString, new TypeToken<HashMap<String, Boolean>>(){ }.getType());
        return tileStatusMap != null ? tileStatusMap : new HashMap<String, Boolean>();
    }

    // Static so the nested info class can call it; each completion overwrites the previous VIN.
    public static void setLastCompletedCarVin(String vin) {
        prefs.edit().putString("last_completed_car_vin", vin).apply();
    }

    public String getLastCompletedCarVin() {
        // Null when no vehicle has completed yet.
        return prefs.getString("last_completed_car_vin", null);
    }
    //endregion Internal stuff


    /*
        Phrase Methods
     */
    //region Phrase Methods
    public enum Substitution {
        /**
         * Each key names a placeholder in string resources; ProgramCompletion has no placeholder
         * of its own and instead triggers the multi-value fill in getPhrasedString.
         */
        InsurancePartner("insurance_partner"),
        InsuranceProgram("insurance_program"),
        DiscountPercent("discount_percent"),
        ProgramDurationDays("program_duration_days"),
        ProgramCompletion(""),
        MaxDiscountPercent("max_discount");

        private final String key;

        Substitution(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    // Returns null without touching the view when no info is held, and returns a view that is not
    // a TextView unchanged. The template must contain the placeholder named by subKey.
    public View setPhraseText(View view, int stringId, Substitution subKey) {
        if (programInfo == null) return null;

        String originalTemplate = AutomaticApplication.getAppContext().getString(stringId);
        String substitutionVal = getSubstitutionValue(subKey);
        if (view instanceof TextView) {
            ((TextView) view).setText(Phrase.from(originalTemplate)
                    .put(subKey.getKey(), substitutionVal)
                    .format().toString());
        }

        return view;
    }

    // ProgramCompletion fills partner, program name and current discount together; any other key
    // fills its single placeholder from getSubstitutionValue. Returns null when no info is held.
    public String getPhrasedString(int stringId, Substitution subKey) {
        if (programInfo == null) return null;

        String originalTemplate = AutomaticApplication.getAppContext().getString(stringId);
        String result;
        if (subKey == Substitution.ProgramCompletion) {
            result = Phrase.from(originalTemplate)
                    .put(Substitution.InsurancePartner.getKey(), programInfo.partnerName)
                    .put(Substitution.InsuranceProgram.getKey(), programInfo.programName)
                    .put(Substitution.DiscountPercent.getKey(), getCurrentDiscountPercent() + "%")
                    .format().toString();
        } else {
            String substitutionVal = getSubstitutionValue(subKey);
            result = Phrase.from(originalTemplate)
                    .put(subKey.getKey(), substitutionVal)
                    .format().toString();
        }

        return result;
    }

    // Reads programInfo without a null check, so callers check it first, as both phrase methods
    // do. ProgramCompletion has no case here and yields null.
    private String getSubstitutionValue(Substitution subKey) {
        String substitutionVal = null;
        switch (subKey) {
            case InsurancePartner:
                substitutionVal = programInfo.partnerName;
                break;
            case InsuranceProgram:
                substitutionVal = programInfo.programName;
                break;
            case ProgramDurationDays:
                substitutionVal = String.valueOf(programInfo.durationDays);
                break;
            case DiscountPercent:
                // Appends the percent sign to the rounded discount, e.g. 6 becomes 6%.
                substitutionVal = String.valueOf(getCurrentDiscountPercent() + "%");
                break;
            case MaxDiscountPercent:
                substitutionVal = String.valueOf(getMaxDiscountPercent() + "%");
                break;
        }
        return substitutionVal;
    }

    /*
        Demo Mode specific methods
     */
    private String getStartDateString() {
        // Same calculation as the nested getDefaultStartDate, formatted with the instance
        // dateFormat.
        Long startDateMs;
        if (programEnded) {
            startDateMs = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(programLengthDays);
        } else {
            startDateMs = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(startDaysAgo);
        }
        return dateFormat.format(new Date(startDateMs));
    }

    private String getEndDateString() {
        Long endDateMs;
        if (programEnded) {
            endDateMs = System.currentTimeMillis();
        } else {
            // With the defaults the end lies 100 - 21 = 79 days after today, so start to end spans
            // programLengthDays; when ended the end is today.
            endDateMs = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(programLengthDays - startDaysAgo);
        }
        return dateFormat.format(new Date(endDateMs));
    }

    // Writes both in-memory values with the static serializeNulls Gson; a null value is stored as
    // the JSON text null, which reads back as null.
    public void saveState() {
        prefs.edit().putString("insuranceProgramInfo", gson.toJson(programInfo)).apply();
        prefs.edit().putString("insuranceProgramStatus", gson.toJson(programStatus)).apply();
    }
    //endregion Phrase Methods
}
