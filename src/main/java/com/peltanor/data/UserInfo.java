/*
 * Keeps one process-wide UserInfo object that holds login credentials, vehicle choices and app
 * settings. It is loaded from a single Gson JSON string stored under the "user_info" key of the
 * default SharedPreferences. The enum singleton builds the object on first access by deserializing
 * that string, and callers change public fields and then write the whole object back with
 * saveToPreferences. Only @Expose fields go into that JSON and to the server, while the auth
 * string, OAuth response and current VIN live under their own preference keys. Server sync pushes
 * the stored JSON, then fetches the server copy and replaces the shared instance with it.
 */
package com.peltanor.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Base64;

import com.peltanor.AutomaticApplication;
import com.peltanor.R;
import com.peltanor.account.AutomaticAccountService;
import com.peltanor.data.managers.InsuranceManager;
import com.peltanor.data.managers.LogManager;
import com.peltanor.data.managers.NotificationManager;
import com.peltanor.data.managers.VehicleManager;
import com.peltanor.eventbus.EventBus;
import com.peltanor.eventbus.Events;
import com.peltanor.exceptions.AutomaticNetworkException;
import com.peltanor.hardware.protocol.AudioSettingsValue;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.RequestsInternal;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.net.ResponsesPublic;
import com.peltanor.util.ALog;
import com.peltanor.util.AsyncRunnable;
import com.peltanor.util.RetryCallback;
import com.peltanor.util.Utils;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Stores user information obtained from current and previous logins. This is a single instance
 * "bucket" where various parts of the application can put misc data. Exposed fields are
 * serialized with Gson and stored in the shared preferences file.
 */
public class UserInfo {

    /**
     * Tag passed to ALog by pushToServer and by the failure branch of fetchPreferencesFromServer.
     */
    private static String logTag = "UserInfo";

    public static final int DEFAULT_CAR_COLOR_INT = Color.WHITE;

    public static final float[] DEFAULT_CAR_COLOR_RGBA = {1f, 1f, 1f, 1f};

    public static final String MAX_BT_CONNECTIONS = "max_bt_connections";

    public static final int DEFAULT_MAX_BT_CONNECTIONS = 5;

    public static long appStartTime;
    public boolean userBluetoothState;
    /**
     * Exposed, so it is stored and pushed, but importFromJson does not copy it.
     */
    @Expose
    public Map<String, ?> serverFeatures;
    @Expose
    public float isHappyConfidence;
    @Expose
    public long lastNotificationTime;
    @Expose
    public int ratingNotificationsCount;
    @Expose
    public int rateStatus;
    /**
     * Stays null until the stored or imported JSON supplies it; while it is null,
     * isExperienceAboveThreshold returns null and setExperienceOverall does nothing.
     */
    @Expose
    public ExperienceQuality experience_quality;
    @Expose
    public String appChannel;

    /**
     * The user's id, -1 when unknown.
     */
    @Expose
    public long userId = -1L;

    /**
     * The key used when making server requests.
     */
    @Expose
    public String sessionKey;

    /**
     * The users first name.
     */
    @Expose
    public String firstName;

    /**
     * The users last name.
     */
    @Expose
    public String lastName;

    @Expose
    public String userName;

    /**
     * Their phone number. Can be null.
     */
    @Expose
    public String phoneNumber;

    /**
     * The Bluetooth MAC address of their phone.
     */
    @Expose
    public String phoneBTMACAddress;

    /**
     * Whether the get-started screen has been shown yet.
     */
    @Expose
    public Boolean getStartedShown = false;

    @Expose
    public Boolean androidCleanLogs = false;

    /**
     * Boolean wrapper read and written through Utils.BooleanTypeAdapter;
     * setAutomaticManagesBluetooth changes it and then saves and pushes.
     */
    @Expose
    public Boolean letAutomaticManageBluetooth = false;

    /**
     * Set whether the user want's the service to run in the foreground.
     */
    @Expose
    public boolean startForeground = true;

    /**
     * A string representing the last VIN we connected to.
     */
    public String currentlyConnectedVIN;

    /**
     * Values pass through the AudioSettingsValue serializer and deserializer registered on gson,
     * in both storage and server sync.
     */
    @Expose
    public HashMap<String, AudioSettingsValue> audioSettings = new HashMap<String, AudioSettingsValue>();

    /**
     * VIN-> VehicleInfo.
     */
    @Expose
    public HashMap<String, VehicleInfo> vehicleInfo = new HashMap<String, VehicleInfo>();

    /**
     * Keyed by Utils.getDeviceId(); setPhoneNumber writes this device's entry, and a value of
     * "Verify" (any case) makes shouldValidatePhone return true.
     */
    @Expose
    public Map<String, String> phoneNumbers = new HashMap<String, String>();

    @Expose
    public Boolean easEnabled = false;

    /**
     * Starts as an empty array, so it is non-null unless the loaded JSON sets it to null.
     */
    @Expose
    public RequestsInternal.EmergencyContacts.Contact[] easContacts = new RequestsInternal.EmergencyContacts.Contact[0];

    @Expose
    public Boolean hasAlreadyRated = false;

    @Expose
    public boolean easPrompted = false;

    @Expose
    public boolean promptEasOnNextLaunch = false;

    @Expose
    public boolean dndEnabled = false;

    @Expose
    public boolean dndPrompted = false;

    @Expose
    public boolean briefStopEnabled = true;

    /**
     * Kept in the unit that Utils.kmToMiles converts from; getSpeedFeedbackThresholdDisplay
     * returns the converted value for display.
     */
    @Expose
    public float speedFeedbackThreshold = 112.65f;

    @Expose
    public FeatureIntroductions featureIntroductions = new FeatureIntroductions();

    @Expose
    public boolean simCheck = true;

    @Expose
    public boolean insuranceProgramCustomer;

    public boolean realTimeLocationUpdateEnabled = false;
    public int realTimeLocationUpdateFrequency = 60;
    public boolean appsShowRoomEnabled = false;
    public String appsShowRoomUrl;
    public boolean promoteLicensePlus = false;

    /**
     * Cache of the "vin" preference, filled lazily by getCurrentVehicle.
     */
    private String vin;

    /**
     * Not exposed, so a reloaded instance starts with null here and getCurrentVehicle has to
     * resolve it again.
     */
    private Vehicle currentVehicle;

    /**
     * Cache of the "apiV3AuthString" preference; see getApiAuthString for the lookup order.
     */
    private String apiAuthString;

    private ResponsesPublic.OAuthResponse oauthResponse;

    private static Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .registerTypeAdapter(Boolean.class, new Utils.BooleanTypeAdapter())
            .registerTypeAdapter(AudioSettingsValue.class, new AudioSettingsValue.TypeSerializer())
            .registerTypeAdapter(AudioSettingsValue.class, new AudioSettingsValue.TypeDeserializer())
            .create();

    /**
     * Built when the class loads, so AutomaticApplication.getAppContext() must already return a
     * context before UserInfo is first touched.
     */
    private static SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AutomaticApplication.getAppContext());

    /**
     * The JVM creates the single enum constant once, on first use, with thread-safe class
     * initialization. That first use is getInstance.
     */
    private enum Singleton {
        USER_INFO;

        private UserInfo userInfo;

        /**
         * If loading throws, the exception is only printed and userInfo stays null, so getInstance
         * returns null until reloadFromPreferences succeeds.
         */
        private Singleton() {
            // load from preferences on create
            try {
                userInfo = loadFromPreferences();
                // The posted runnable reads Singleton.USER_INFO.userInfo when it runs on the main
                // thread, so it registers whichever instance is current at that moment.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getSharedBus().register(Singleton.USER_INFO.userInfo);
                    }
                });
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String toString() {
        // Output has the same shape as the stored JSON: exposed fields only, with the custom
        // adapters applied.
        return gson.toJson(this);
    }

    /**
     * Always make sure to saveToPreferences() when changing object state.
     */
    private UserInfo() {
        // Gson builds instances through this no-arg constructor, so each parsed copy registers
        // with the shared bus, including the temporary ones in isValidJson and importFromJson.
        EventBus.getSharedBus().register(this);
    }

    /**
     * Get the shared instance.
     *
     * @return A singleton instance that will be used by the entire application
     */
    public static UserInfo getInstance() {
        // Returns the object currently held by the enum, which saveAndReload and
        // reloadFromPreferences replace; references taken earlier keep pointing at the old object.
        return Singleton.USER_INFO.userInfo;
    }

    // load user info object from shared preference file
    private static UserInfo loadFromPreferences() {
        // When nothing is stored yet, "{}" parses to an instance that has only the declared field
        // defaults.
        String json = preferences.getString("user_info", "{}");
        return gson.fromJson(json, UserInfo.class);
    }

    /**
     * Stores the given string as is, not re-serialized. apply() updates the in-memory preference
     * map at once and writes to disk later, so the loadFromPreferences call that follows already
     * sees the new JSON.
     */
    private void saveAndReload(String json) {
        preferences.edit().putString("user_info", json).apply();
        Singleton.USER_INFO.userInfo = loadFromPreferences();
    }

    // recall this anytime changes are made to the user info object
    // if changes are properly made only here, we can eliminate redundancy errors
    public void saveToPreferences() {
        // Rewrites the whole exposed state in one string; the disk write is asynchronous through
        // apply().
        preferences.edit().putString("user_info", gson.toJson(this)).apply();
    }

    /**
     * Check to see if the user is already logged in.
     *
     * @return whether they are or not.
     */
    public boolean isLoggedIn() {
        // The userId check runs first, so with userId at -1 or 0 getApiAuthString is never called
        // and cannot trigger its logout event.
        return userId > 0 && getApiAuthString() != null;
    }

    public static void reloadFromPreferences() {
        Singleton.USER_INFO.userInfo = loadFromPreferences();
    }

    /**
     * Get the vehicle that the user last connected with.
     *
     * @return The Vehicle if we have one stored, null if not.
     */
    public Vehicle getCurrentVehicle() {
        // Resolves the vehicle in three steps: the cached field, then the stored "vin" looked up
        // in VehicleManager, then the vehicle with the latest trip end. For example, if A ended at
        // 100 and B at 250, B is chosen.
        if (currentVehicle == null) {
            // The preference is read only while vin is uncached; once vin is set, later calls with
            // a null currentVehicle go straight to the latest-trip fallback.
            if (vin == null) {
                vin = preferences.getString("vin", null);
                if (vin != null) currentVehicle = VehicleManager.getInstance().getVehicle(vin);
            }
            if (currentVehicle == null) {
                List<Vehicle> vehicles = VehicleManager.getInstance().getVehicles();
                if (vehicles.size() > 0) {
                    // pick the vehicle with the latest trip
                    long time = 0;
                    Vehicle vehicle = vehicles.get(0);
                    for (Vehicle v : vehicles) {
                        // The comparison is strict and starts from 0, so ties keep the earlier
                        // vehicle, and if no lastTripEndTime exceeds 0 the first vehicle is kept.
                        if (v.lastTripEndTime > time) {
                            time = v.lastTripEndTime;
                            vehicle = v;
                        }
                    }
                    currentVehicle = vehicle;
                }
            }
        }
        return currentVehicle;
    }

    public void setCurrentVehicle(Vehicle vehicle) {
        // A null vehicle or a null VIN is ignored without any signal. The VIN goes under its own
        // "vin" key because currentVehicle is not part of the serialized JSON.
        if (vehicle != null && vehicle.vin != null) {
            this.currentVehicle = vehicle;
            preferences.edit().putString("vin", vehicle.vin).apply();
            saveToPreferences();
        }
    }

    // push all preferences to server
    public void pushPreferences(Callback<String> callback) {
        // Serializes a fresh copy loaded from preferences rather than this object, so in-memory
        // changes are sent only once saveToPreferences has run.
        String json = gson.toJson(loadFromPreferences());
        AutomaticClientInternal.client().apiV3().userPreferences(json, new RetryCallback<>("userPreferences", json, String.class, callback));
    }

    // push all preferences to server, only log on failure
    public void pushToServer() {
        // Same payload as pushPreferences, but with RetryCallback.timeouts; success is ignored and
        // a final failure is only logged.
        String json = gson.toJson(loadFromPreferences());
        ALog.logInfoTag(logTag, "UserInfo.pushToServer()");
        AutomaticClientInternal.client().apiV3().userPreferences(json,
                new RetryCallback<>("userPreferences", json, String.class, RetryCallback.timeouts, new Callback<String>() {
                    @Override
                    public void success(String s, Response response) {
                        // nothing
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        LogManager.getInstance().logMessage("[ERROR] Could not save prefs to server");
                    }
                })
        );
    }

    /**
     * Imports UserInfo settings from a JSON string, except for sensitive data (id, key, etc).
     * 
     * @return true if import was successful, false if not (didn't change anything).
     */

    public boolean importFromJson(String str) {
        // Copies only the listed settings from the parsed copy, and leaves userId, sessionKey,
        // names, userName, serverFeatures, getStartedShown and androidCleanLogs as they are. A
        // listed key missing from the input still overwrites the local value with the parsed
        // copy's default, for example a missing phoneNumbers gives an empty map.
        try {
            // The string is parsed twice, once to validate and once to copy. A JSON literal null
            // parses to null, so this returns false.
            if (isValidJson(str)) {
                UserInfo userInfo = gson.fromJson(str, UserInfo.class);
                // Copy the synced settings
                audioSettings = userInfo.audioSettings;
                vehicleInfo = userInfo.vehicleInfo;
                letAutomaticManageBluetooth = userInfo.letAutomaticManageBluetooth;
                startForeground = userInfo.startForeground;
                appChannel = userInfo.appChannel;
                easPrompted = userInfo.easPrompted;
                easEnabled = userInfo.easEnabled;
                promptEasOnNextLaunch = userInfo.promptEasOnNextLaunch;
                easContacts = userInfo.easContacts;
                rateStatus = userInfo.rateStatus;
                isHappyConfidence = userInfo.isHappyConfidence;
                hasAlreadyRated = userInfo.hasAlreadyRated;
                lastNotificationTime = userInfo.lastNotificationTime;
                ratingNotificationsCount = userInfo.ratingNotificationsCount;
                experience_quality = userInfo.experience_quality;
                phoneNumbers = userInfo.phoneNumbers;
                phoneNumber = userInfo.phoneNumber;
                dndEnabled = userInfo.dndEnabled;
                dndPrompted = userInfo.dndPrompted;
                briefStopEnabled = userInfo.briefStopEnabled;
                speedFeedbackThreshold = userInfo.speedFeedbackThreshold;
                featureIntroductions = userInfo.featureIntroductions;
                simCheck = userInfo.simCheck;
                insuranceProgramCustomer = userInfo.insuranceProgramCustomer;
                phoneBTMACAddress = userInfo.phoneBTMACAddress;
                saveToPreferences();
                return true;
            }
        } catch (JsonParseException e) {
            Crashlytics.logException(e);
        }
        return false;
    }

    /**
     * Unlike importFromJson, this replaces the whole shared instance with the server JSON. The
     * reloaded object holds only what that JSON contains plus the declared defaults.
     */
    public void fetchPreferencesFromServer() {
        AutomaticClientInternal.client().apiV3().getUserPrefs(new RetryCallback<>("getUserPrefs" , 10000, new Callback<String>() {
            @Override
            public void success(String str, Response response) {
                if (isValidJson(str)) {
                    UserInfo.this.saveAndReload(str);
                    // getInstance() now returns the reloaded object; saving it rewrites the stored
                    // string in Gson's own form, with exposed fields only and defaults filled in.
                    UserInfo.getInstance().saveToPreferences();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Failures without an HTTP response, such as those where no response arrived, are
                // not logged.
                if (error != null && error.getResponse() != null) {
                    ALog.logError(logTag, "Failed to get preferences");
                }
            }
        }));
    }

    /**
     * Push runs before fetch, and the fetch starts only after the push succeeds, so local saved
     * values reach the server before the server copy replaces the local instance.
     */
    public void syncWithServer() {
        pushPreferences(new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                fetchPreferencesFromServer();
                ALog.logInfo("Pushed prefs to server!");
            }

            @Override
            public void failure(RetrofitError error) {
                ALog.logInfo("Failed to sync Prefs!");
            }
        });
    }

    /**
     * Builds and discards a full UserInfo just to test parsing; only syntax errors are caught, and
     * other JsonParseExceptions reach the caller.
     */
    private boolean isValidJson(String str) {
        boolean isValid = false;

        try {
            isValid = gson.fromJson(str, UserInfo.class) != null;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return isValid;
    }

    /**
     * Per-VIN settings held in the vehicleInfo map. Gson fills the Number field with its own
     * lazily parsed Number type rather than a specific boxed type.
     */
    public static class VehicleInfo {
        @Expose
        public String nickName;
        @Expose
        public Number lowFuelAlertLevel = 0;
        @Expose
        public boolean lowFuelAlertOn;
        @Expose
        public String color;
        @Expose
        public String plateState;
        @Expose
        public String plateNumber;

        /**
         * Leaves lowFuelAlertLevel at 0 when the JSON lacks it.
         */
        public VehicleInfo() {
            // Needed for deserialization.
        }

        public VehicleInfo(String nickname, String color, String state, String number, Number lowFuelAlertLevel, boolean lowFuelAlertOn) {
            super();
            this.nickName = nickname;
            this.color = color;
            this.plateState = state;
            this.plateNumber = number;
            this.lowFuelAlertLevel = lowFuelAlertLevel;
            this.lowFuelAlertOn = lowFuelAlertOn;
        }

    }

    /**
     * An empty map and a missing key both give null.
     */
    public VehicleInfo getVehicleInfo(String vin) {
        return vehicleInfo.size() > 0 ? vehicleInfo.get(vin) : null;
    }

    public VehicleInfo getCurrentVehicleInfo() {
        // Reads the currentVehicle field directly instead of calling getCurrentVehicle, so it
        // gives null until the current vehicle has been resolved or set.
        return vehicleInfo.size() > 0 && currentVehicle != null ? vehicleInfo.get(currentVehicle.vin) : null;
    }

    /**
     * An existing entry for the VIN is kept and vi is dropped, yet the object is saved either way.
     * Changing a stored entry therefore means changing the object returned by getVehicleInfo and
     * then saving.
     */
    public void setVehicleInfo(String vin, VehicleInfo vi) {
        if (!vehicleInfo.containsKey(vin)) vehicleInfo.put(vin, vi);
        saveToPreferences();
    }

    public boolean hasValidNickname(String vin) {
        // isGraphic needs at least one printable, non-space character: "  " fails and " A" passes.
        return getVehicleInfo(vin) != null && getVehicleInfo(vin).nickName != null && TextUtils.isGraphic(getVehicleInfo(vin).nickName);
    }

    /**
     * Saving must come before pushing, because pushToServer sends what it reads back from
     * preferences.
     */
    public void setAutomaticManagesBluetooth(boolean manageBluetooth) {
        letAutomaticManageBluetooth = manageBluetooth;
        saveToPreferences();
        pushToServer();
    }

    /**
     * Confirms the starting of a foreground service.
     *
     * @param enabled The user's preference.
     * @param context Which activity to show the dialog in.
     * @param button  The UI element we want to toggle.
     */
    public void confirmStartForeground(boolean enabled, Context context,
                                       final SwitchCompat button) {
        // Turning the setting off needs confirmation: "yes" applies false, and "no" sets the
        // switch back on and applies true. A dialog dismissed without a button runs neither
        // listener, so startForeground keeps its previous value.
        if (!enabled) {
            // show warning dialog
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setStartForegroundUi(false, button);
                }
            };

            DialogInterface.OnClickListener keepListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setStartForegroundUi(true, button);
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.warning_exclamation));
            builder.setMessage(context.getString(R.string.not_showing_detected_car_msg));
            builder.setPositiveButton(context.getString(R.string.yes), cancelListener);
            builder.setNegativeButton(context.getString(R.string.no), keepListener);
            builder.show();
        } else {
            setStartForegroundUi(enabled, button);
        }
    }

    /**
     * Order matters: the field and the service mode change first, then the save, then the push,
     * which reads the saved preferences.
     */
    private void applyStartForeground(boolean enabled) {
        startForeground = enabled;
        AutomaticApplication.setServiceForeground(startForeground);
        saveToPreferences();
        pushToServer();
    }

    /**
     * button may be null, for example when there is no switch on screen; the setting is applied
     * either way.
     */
    private void setStartForegroundUi(boolean enabled, SwitchCompat button) {
        if (button != null)
            button.setChecked(enabled);

        applyStartForeground(enabled);
    }

    private class ExperienceQuality {
        @Expose
        public float overall;
    }

    /**
     * Gives three results: null when no score exists or it is 0, otherwise whether overall is
     * strictly above the rate threshold. With a threshold of 4, 4.5 gives true and 4 gives false.
     */
    public Boolean isExperienceAboveThreshold() {
        Boolean aboveThreshold = null;
        if (experience_quality == null) {
            ALog.logInfo("Error: Experience quality was null");
        } else if (experience_quality.overall == 0) {
            ALog.logInfo("Error: Experience quality was 0");
        } else {
            ALog.logInfo("Experience_quality.overall = " + experience_quality.overall);
            aboveThreshold =
                    experience_quality.overall > GlobalPrefsManager.getInstance()
                            .getRateThresh() ? true : false;
        }
        return aboveThreshold;
    }

    /**
     * Returns the latest version only when it is strictly newer; for example ours 120 and latest
     * 125 gives 125, while 125 and 125, or no known latest, gives null.
     */
    public Integer getNewerVersionAvailable() {
        int currentVersion = Utils.getVersionCode();
        Integer minVersion = GlobalPrefsManager.getInstance().getLatestAppVersion();
        ALog.logInfo("Version check: Ours: " + currentVersion + ", latest: " + minVersion + "(channel: " + Utils.getBuildChannel() + ")");
        return minVersion == null || currentVersion >= minVersion ? null : minVersion;
    }

    /**
     * Changes memory only; the value persists only after a saveToPreferences call.
     */
    public void setExperienceOverall(float overall) {
        if (experience_quality != null) experience_quality.overall = overall;
    }

    /**
     * Clears every key in this preferences file, including "user_info", "vin", the auth string and
     * the OAuth response, then installs a default instance loaded from "{}".
     */
    public void clearPreferences() {
        preferences.edit().clear().apply();
        reloadFromPreferences();
    }

    /**
     * No notification when the latest version is unknown, equal or lower.
     */
    public void notifyIfNewerVersion(Integer currentVersion) {
        Integer minVersion = GlobalPrefsManager.getInstance().getLatestAppVersion();
        if (minVersion != null && minVersion > currentVersion)
            NotificationManager.notifyUpdate(31338, minVersion);
    }

    /**
     * Calls getInstance() rather than this, so it uses whichever instance is current when run
     * executes; a null result means no notification.
     */
    public void checkVersionInBackground() {
        new AsyncRunnable() {
            @Override
            public void run() {
                Integer newVersionCode = getInstance().getNewerVersionAvailable();
                if (newVersionCode != null) {
                    NotificationManager.notifyUpdate(31338, newVersionCode);
                }
            }
        };
    }

    /**
     * Leaves rateStatus and isHappyConfidence unchanged and does not save.
     */
    public void resetRatingState() {
        lastNotificationTime = 0l;
        hasAlreadyRated = false;
        ratingNotificationsCount = 0;
    }

    /**
     * Drops entries whose number duplicates one already kept; which key survives depends on
     * HashMap iteration order. For example, {a:"111", b:"111", c:"222"} gives two formatted
     * numbers plus the final option.
     */
    public CharSequence[] getPhoneNumberChoices() {
        Map<String, String> realPhones = new HashMap<String, String>();
        for (String key : phoneNumbers.keySet()) {
            String entry = phoneNumbers.get(key);
            if (!realPhones.containsValue(entry)) {
                realPhones.put(key, entry);
            }
        }
        // One extra slot for the fixed last choice, which i reaches after the loop.
        CharSequence[] choices = new CharSequence[realPhones.size() + 1];
        int i = 0;
        for (String key : realPhones.keySet()) {
            choices[i] = PhoneNumberUtils.formatNumber(realPhones.get(key));
            i++;
        }
        choices[i] = "None of these";
        return choices;
    }

    /**
     * The field is always updated, but the map entry, the save and the push happen only when a
     * non-empty device id exists; otherwise the change lives only in memory.
     */
    public void setPhoneNumber(String number) {
        this.phoneNumber = number;
        String deviceId = Utils.getDeviceId();
        if (deviceId != null && deviceId.length() > 0) {
            if (phoneNumbers.containsKey(deviceId)) {
                phoneNumbers.remove(deviceId);
            }
            phoneNumbers.put(deviceId, this.phoneNumber);
            saveToPreferences();
            pushToServer();
        }
    }

    /**
     * A per-device "Verify" marker decides first; without one, the "validate_phone_on_next_launch"
     * flag in default prefs decides, and it defaults to false.
     */
    public boolean shouldValidatePhone() {
        if (phoneNumbers != null && phoneNumbers.size() > 0) {
            String deviceId = Utils.getDeviceId();
            if (deviceId != null && deviceId.length() > 0) {
                if (phoneNumbers.get(deviceId) != null && phoneNumbers.get(deviceId).equalsIgnoreCase("Verify")) {
                    return true;
                }
            }
        }

        return Utils.getDefaultPrefs().getBoolean("validate_phone_on_next_launch", false);
    }

    public float getSpeedFeedbackThreshold() {
        return speedFeedbackThreshold;
    }

    public float getSpeedFeedbackThresholdDisplay() {
        return Utils.kmToMiles(speedFeedbackThreshold);
    }

    public void setSpeedFeedbackThreshold(float speedFeedbackThreshold) {
        this.speedFeedbackThreshold = speedFeedbackThreshold;
        ALog.logInfo("Setting speed feedback to " + speedFeedbackThreshold);
        saveToPreferences();
    }

    /**
     * Encodes "userId:sessionKey" as Base64 with NO_WRAP, so no trailing newline enters the header
     * value. If either input is missing, it posts a logout attempt and leaves the cached string
     * unchanged.
     */
    public void setAuthCredentials(long userId, String sessionKey) {
        if (sessionKey != null && userId != -1L) {
            apiAuthString = Base64.encodeToString((userId + ":" + sessionKey).getBytes(), Base64.NO_WRAP);
            preferences.edit().putString("apiV3AuthString", apiAuthString).apply();
        } else {
            ALog.logFatal("Session key or userId was null! Can't continue. Logging the user out (this should only ever need to happen once)");
            ALog.logInfo("SessionKey = " + (sessionKey == null ? "null" : "<set>") + ", userId = " + userId);
            EventBus.getSharedBus().post(new Events.LogoutAttemptEvent());
        }
    }

    /**
     * Looks in memory, then in preferences, then rebuilds from userId and sessionKey. If the
     * rebuild fails, null is returned and a logout attempt has been posted.
     */
    public String getApiAuthString() {
        if (apiAuthString == null) {
            apiAuthString = preferences.getString("apiV3AuthString", null);
            if (apiAuthString == null) {
                // Rebuild it from the stored user id and session key.
                setAuthCredentials(this.userId, this.sessionKey);
            }
        }
        return apiAuthString;
    }

    /**
     * A missing preference is not cached, so each call re-reads it while the response is null.
     */
    public ResponsesPublic.OAuthResponse getOAuthResponse() {
        if (oauthResponse == null) {
            String oauthJson = preferences.getString("newtonOAuthResponse", null);
            if (oauthJson != null) {
                oauthResponse = Utils.getGson().fromJson(oauthJson, ResponsesPublic.OAuthResponse.class);
            }
        }

        return oauthResponse;
    }

    /**
     * Drops both the stored and the cached response, then tells the account service that auth
     * changed.
     */
    public void clearOAuthResponse() {
        Utils.removeDefaultPref("newtonOAuthResponse");
        oauthResponse = null;
        AutomaticAccountService.notifyAppsAuthChanged(AutomaticApplication.getAppContext());
    }

    /**
     * Stamps created with the current time on the caller's object before storing it. It then
     * removes the older session token preference, so getAccessToken no longer falls back to it.
     */
    public synchronized void setOAuthResponse(ResponsesPublic.OAuthResponse oauth) {
        if (oauth == null) {
            ALog.logFatal("Fatal Error: Tried to setOAuthResponse with a null token!");
        } else {
            oauthResponse = oauth;
            oauthResponse.created = System.currentTimeMillis();
            preferences.edit().putString("newtonOAuthResponse", Utils.getGson().toJson(oauthResponse)).apply();
            Utils.removeDefaultPref("sessionKeyNewton");
            AutomaticAccountService.notifyAppsAuthChanged(AutomaticApplication.getAppContext());
        }
    }

    /**
     * Prefers the OAuth access_token, then the older stored token, else null; a missing token is
     * reported to Crashlytics only while isLoggedIn() is true.
     */
    public String getAccessToken() {
        String token;
        if (oauthResponse == null) {
            oauthResponse = getOAuthResponse();
        }
        if (oauthResponse != null && oauthResponse.access_token != null) {
            token = oauthResponse.access_token;
        } else {
            // Fall back to the older stored token.
            token = preferences.getString("sessionKeyNewton", null);
            if (token == null) {
                if (isLoggedIn()) {
                    ALog.logInfo("Warning: OAuth token was null!");
                    Crashlytics.logException(new AutomaticNetworkException("Error: OAuth token returned null!"));
                }
                token = null;
            }
        }
        return token;
    }

    public void setShowNewPhoneWarning(boolean show) {
        preferences.edit().putBoolean("SHOW_NEW_PHONE_WARNING", show).apply();
    }

    /**
     * Defaults to false when the flag was never set.
     */
    public boolean shouldShowNewPhoneWarning() {
        return preferences.getBoolean("SHOW_NEW_PHONE_WARNING", false);
    }

    public void setShowLicensePlusNag(boolean show) {
        preferences.edit().putBoolean("show_license_plus_nag_screen", show).apply();
    }

    /**
     * Defaults to true when the flag was never set.
     */
    public boolean shouldShowLicensePlusNag() {
        boolean show = preferences.getBoolean("show_license_plus_nag_screen", true);
        return show;
    }

    /**
     * Values from configs are held in memory only; insuranceProgramCustomer changes here are not
     * saved by this method.
     */
    public void applyConfigurations(ResponsesInternal.Configurations configs) {
        if (configs != null && configs.features != null) {
            if (configs.features.realtimeLocation != null) {
                realTimeLocationUpdateEnabled = configs.features.realtimeLocation.enabled;
                realTimeLocationUpdateFrequency = configs.features.realtimeLocation.update_frequency;
            }
            if (configs.features.appsShowroom != null) {
                appsShowRoomEnabled = configs.features.appsShowroom.enabled;
                appsShowRoomUrl = configs.features.appsShowroom.apps_showroom_url;
            }
            promoteLicensePlus = configs.features.promote_license_plus;

            // Demo mode takes precedence over the server list and installs program info built from
            // null.
            if (InsuranceManager.demoMode) {
                insuranceProgramCustomer = true;
                InsuranceManager.getInstance().setProgramInfo(new InsuranceManager.InsuranceProgramInfo(null));
                InsuranceManager.getInstance().saveState();
            } else if (configs.features.insurance.length == 0) {
                insuranceProgramCustomer = false;
                InsuranceManager.getInstance().setProgramInfo((InsuranceManager.InsuranceProgramInfo)null);
                // Clear the insurance custom dimension.
                AutomaticApplication.getAnalyticsTracker().send(new HitBuilders.EventBuilder().setCustomDimension(1, "").build());

            } else {
                // Only the first insurance entry is used; insuranceProgramCustomer is left
                // unchanged in this branch.
                InsuranceManager.getInstance().setProgramInfo(new InsuranceManager.InsuranceProgramInfo(configs.features.insurance[0]));
                InsuranceManager.getInstance().saveState();
                AutomaticClientInternal.client().getInsuranceProgramStatus();
            }
        }
    }

    /**
     * Flags for one-time hints, all false by default; importFromJson copies this object as a
     * whole.
     */
    public static class FeatureIntroductions {
        @Expose
        public Boolean hasDisplayedTripShareTooltip = false;

        @Expose
        public Boolean hasDisplayedDodgeAriesUpgrade = false;

        @Expose
        public Boolean hasDisplayedDriveModeTone = false;

        @Expose
        public Boolean hasDisplayedScoreTooltip = false;

        @Expose
        public Boolean hasDisplayedSpeedFeedback = false;

        @Expose
        public Boolean hasDisplayedLowFuelWarning = false;

        @Expose
        public Boolean hasDisplayedFuelGrade = false;
    }

}
