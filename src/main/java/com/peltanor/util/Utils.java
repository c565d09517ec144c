/*
 * Static helpers shared across the app, many of them reading the application context from
 * AutomaticApplication. Preferences are stored as JSON by wrapping each value in PrefData and
 * serializing it with the lazily built Gson from getGson; getPref reverses this, and the stored
 * firmware versions are read back through it when the connected device does not match. Other
 * helpers convert colors between Android ints and 0-to-1 RGBA arrays or strings, convert dp and sp
 * to pixels, and read app and build version data. The last two methods produce text summaries of
 * log folders and intents for debugging.
 */
package com.peltanor.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.peltanor.AutomaticApplication;
import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.UserInfo;
import com.peltanor.data.logging.Logs;
import com.peltanor.data.managers.VehicleManager;
import com.peltanor.guava.collect.MutableMap;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.hardware.DeviceFeatures;
import com.peltanor.hardware.protocol.firmwareupdate.FirmwareUpdateManager;
import com.peltanor.hardware.protocol.firmwareupdate.FirmwareUpdateType;
import com.peltanor.net.RequestsInternal;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.platform.Event;
import com.crashlytics.android.Crashlytics;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.lang.reflect.Type;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Utils
{
    /**
     * Wraps the value in PrefData and stores it as a JSON string under prefKey in the private
     * preferences file prefName; apply() writes to disk asynchronously, but later reads through
     * the same SharedPreferences see the change at once.
     */
    public static <V> void setPref(String prefName, String prefKey, V value)
    {
        final SharedPreferences sharedPref = AutomaticApplication.getAppContext().getSharedPreferences(
                prefName,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        PrefData prefWrapper = new PrefData<V>(value);
        editor.putString(prefKey, getGson().toJson(prefWrapper));
        editor.apply();
    }

    public static void removePref(String prefName, String prefKey)
    {
        final SharedPreferences sharedPref = AutomaticApplication.getAppContext().getSharedPreferences(
                prefName,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(prefKey).apply();
    }

    public static void removeDefaultPref(String prefKey)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AutomaticApplication.getAppContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(prefKey).apply();
    }

    /**
     * Returns null when the key is absent or its JSON cannot be parsed, the latter also logged to
     * Crashlytics. The JSON is parsed through the raw PrefData class, so the declared type is lost
     * and Gson uses its default types: a stored String comes back as a String, but a stored
     * Integer 5 comes back as Double 5.0 and an object as a map, and the unchecked cast to V only
     * fails at the caller.
     */
    public static <V> V getPref(String prefName, String prefKey)
    {
        V value = null;
        SharedPreferences sharedPref = AutomaticApplication.getAppContext()
                                                           .getSharedPreferences(prefName, Context.MODE_PRIVATE);
        String jsonString = sharedPref.getString(prefKey, null);
        if (jsonString != null)
        {
            try
            {
                value = (V) getGson().fromJson(jsonString, PrefData.class).value;
            }
            catch (JsonSyntaxException e)
            {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Single-field wrapper that lets setPref and getPref store any value, including plain strings
     * and numbers, as one JSON object with a value key.
     */
    public static class PrefData<V>
    {
        public V value;

        public PrefData(V value)
        {
            this.value = value;
        }
    }

    /**
     * True only when the package manager can build a launch intent for that package, meaning it is
     * installed and has a launcher activity.
     */
    public static boolean isLicensePlusInstalled(Context c)
    {
        final String licensePackageName = "com.peltanor.licenseplus";
        Intent launchIntent = c.getPackageManager().getLaunchIntentForPackage(licensePackageName);
        return launchIntent != null;
    }

    public static final String[] supportEmails = {"support@mail.example"};
    /**
     * Backing field for getGson, null until its first call.
     */
    private static Gson gsonInstance;
    /**
     * Resolved once, when the class is loaded, from the shared external DCIM directory.
     */
    public static final File dcimDirectory = Environment.getExternalStoragePublicDirectory(Environment
            .DIRECTORY_DCIM);

    /**
     * Gson serializer, registered for the whole Number hierarchy in gsonSnakeCase and
     * gsonUnsignedBytes, that writes Integer, Short and Byte values as unsigned numbers.
     */
    public static class UnsignedByteSerializer implements JsonSerializer<Object>
    {
        @Override
        public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context)
        {
            JsonElement jsonElement;

            Number value = (Number) src;
            // Masking moves negatives into the unsigned range: Integer -1 becomes 4294967295,
            // Short -1 becomes 65535 and Byte -1 becomes 255, while positive values pass through
            // unchanged.
            if (typeOfSrc.equals(Integer.class))
            {
                jsonElement = new JsonPrimitive(value.longValue() & 0xFFFFFFFFL);
            }
            else if (typeOfSrc.equals(Short.class))
            {
                jsonElement = new JsonPrimitive(value.intValue() & 0xFFFF);
            }
            else if (typeOfSrc.equals(Byte.class))
            {
                jsonElement = new JsonPrimitive(value.byteValue() & 0xFF);
            }
            else
            {
                // Any other type, such as Long or Double, is written as is, so only the three
                // boxed types above are reinterpreted.
                jsonElement = new JsonPrimitive(value);
            }

            return jsonElement;
        }
    }

    /**
     * Reads a Boolean from a JSON primitive by its text: "1" and "true" in any case give true, and
     * every other text, including "0" and "yes", gives false.
     */
    public static class BooleanTypeAdapter implements JsonDeserializer<Boolean> {
        @Override
        public Boolean deserialize(JsonElement jsonElement,
                                   Type type, JsonDeserializationContext jsonDeserializationContext)
        {
            return parseBoolean(jsonElement, type, jsonDeserializationContext);
        }

        public Boolean parseBoolean(final JsonElement element,
                                    final Type type,
                                    final JsonDeserializationContext context) {
            final String s = element.getAsString();
            return s.equalsIgnoreCase("1") || s.equalsIgnoreCase("true");
        }
    }

    /**
     * Unlike getGson, this instance writes null fields as explicit JSON nulls instead of leaving
     * them out.
     */
    public static Gson gson = new GsonBuilder().serializeNulls().create();

    // Field names in lower case with underscores (snake case)
    public static Gson gsonSnakeCase = new GsonBuilder()
            .registerTypeHierarchyAdapter(Number.class, new UnsignedByteSerializer())
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    /**
     * Same unsigned number handling as gsonSnakeCase, but keeps Java field names unchanged.
     */
    public static Gson gsonUnsignedBytes = new GsonBuilder().registerTypeHierarchyAdapter(Number.class, new UnsignedByteSerializer())
            .create();

    /**
     * Prefers the live version from the connected device with this id and falls back to the one
     * stored in preferences; the found version has its suffix removed by FirmwareUpdateManager,
     * and the result is the empty string when neither source has a version.
     */
    public static String getFirmwareVersion(FirmwareUpdateType firmwareUpdateType, String deviceId)
    {
        String version = getLiveFirmwareVersion(firmwareUpdateType, deviceId);
        if (version == null || version.isEmpty())
        {
            version = getStoredFirmwareVersion(firmwareUpdateType, deviceId);
        }

        String strippedVersion = "";
        if (version != null && !version.isEmpty())
        {
            strippedVersion = FirmwareUpdateManager.stripVersionSuffix(version);
        }

        return strippedVersion;
    }

    // Returns the firmware version of the connected device if it has the given id, else null
    private static String getLiveFirmwareVersion(FirmwareUpdateType firmwareUpdateType, String deviceId)
    {
        String version = null;
        AutomaticDevice currentDevice = AndroidHardwareDevice.currentDeviceRef().get();
        // Matching ignores case; with no current device, or a different one, the null result sends
        // the caller to the stored value.
        if (currentDevice != null && currentDevice.deviceId().equalsIgnoreCase(deviceId))
        {
            // Any other update type leaves the version null.
            switch (firmwareUpdateType)
            {
                case AUTOMATIC:
                    version = currentDevice.firmwareVersion();
                    break;
                case OBD:
                    version = currentDevice.obdFirmwareVersion();
                    break;
                case GPS:
                    version = currentDevice.gpsFirmwareVersion();
                    break;
                default:
                    break;
            }
        }
        return version;
    }

    /**
     * Reads the preference in the file named after AndroidHardwareDevice under the key deviceId,
     * an underscore and the type's toString(), e.g. "abc_OBD" for OBD; the three cases differ only
     * in that suffix.
     */
    private static String getStoredFirmwareVersion(FirmwareUpdateType firmwareUpdateType,  String deviceId)
    {
        String version = null;
        switch (firmwareUpdateType)
        {
            case AUTOMATIC:
                version = getPref(AndroidHardwareDevice.class.getName(), deviceId +
                        "_" + FirmwareUpdateType.AUTOMATIC.toString());
                break;

            case OBD:
                version = getPref(AndroidHardwareDevice.class.getName(), deviceId +
                        "_" + FirmwareUpdateType.OBD.toString());
                break;

            case GPS:
                version = getPref(AndroidHardwareDevice.class.getName(), deviceId +
                        "_" + FirmwareUpdateType.GPS.toString());
                break;

            default:
                break;
        }
        return version;
    }

    /**
     * Created on the first call and then reused; setPref and getPref depend on it, and with
     * default Gson settings it leaves null fields out of its JSON.
     */
    public static Gson getGson()
    {
        if (gsonInstance == null)
        {
            gsonInstance = new Gson();
        }

        return gsonInstance;
    }

    /**
     * Picks the channel by the first marker found in the version name, checked in the order alpha,
     * beta, internal, debug; e.g. "3.2.0-beta" gives beta, "3.2.0-alpha-debug" gives alpha, and a
     * name with no marker gives production.
     */
    public static String getBuildChannel()
    {
        String appVersionName = Utils.getVersionName();
        String buildChannel;

        if (appVersionName.contains("alpha"))
        {
            buildChannel = "alpha";
        }
        else if (appVersionName.contains("beta"))
        {
            buildChannel = "beta";
        }
        else if (appVersionName.contains("internal"))
        {
            buildChannel = "internal";
        }
        else if (appVersionName.contains("debug"))
        {
            buildChannel = "debug";
        }
        else
        {
            buildChannel = "production";
        }

        return buildChannel;
    }

    /**
     * Maps the channel to the matching field of appVersions; beta has no branch here, so beta
     * builds get null.
     */
    public static Integer getAppVersionForChannel(ResponsesInternal.GlobalPrefs.AppVersions appVersions)
    {
        String buildChannel = getBuildChannel();

        if (buildChannel.equalsIgnoreCase("alpha"))
        {
            return appVersions.alpha;
        }
        else  if (buildChannel.equalsIgnoreCase("production"))
        {
            return appVersions.production;
        }
        else  if (buildChannel.equalsIgnoreCase("internal"))
        {
            return appVersions.internal;
        }
        else if (buildChannel.equalsIgnoreCase("debug"))
        {
            return appVersions.debug;
        }
        else
        {
            return null;
        }
    }

    /**
     * SHOW_IMPLICIT marks the request as not coming directly from the user, so the system may
     * choose not to show the keyboard.
     */
    public static void showSoftKeyboard(View view)
    {
        InputMethodManager imm = (InputMethodManager) AutomaticApplication.getAppContext()
                                                                          .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void toggleSoftKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) AutomaticApplication.getAppContext()
                                                                          .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            // A show flag of 0 makes a show explicit, and HIDE_IMPLICIT_ONLY hides the keyboard
            // only if it was not shown explicitly.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Treats values below 10,000,000,000 as seconds and multiplies them by 1000, e.g.
     * 1,500,000,000 becomes 1,500,000,000,000; larger values are taken as already in milliseconds.
     */
    public static long toMillis(long ts)
    {
        return (ts < 10000000000L) ? ts * 1000 : ts;
    }

    /**
     * Computes the HMAC-SHA1 of the value's bytes in the platform default charset with the fixed
     * key below and returns the 20-byte digest as 40 lowercase hex characters; if the algorithm or
     * key is rejected, it prints the trace and returns null.
     */
    public static String hmacSha1(String value)
    {
        String type = "HMACSHA1";
        String apiKey = "HMAC_KEY_PLACEHOLDER";

        SecretKeySpec key = new SecretKeySpec((apiKey).getBytes(), type);
        Mac mac;
        try
        {
            mac = Mac.getInstance(type);
            mac.init(key);

            byte[] bytes = mac.doFinal(value.getBytes());

            return new String(org.apache.commons.codec.binary.Hex.encodeHex(bytes)).trim();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns -1 when the package manager is null or the app's own package cannot be found.
     */
    public static int getVersionCode()
    {
        int versionCode = -1;
        try
        {
            Context appContext = AutomaticApplication.getAppContext();
            PackageManager manager = AutomaticApplication.getAppContext().getPackageManager();
            if (manager != null)
            {
                versionCode = manager.getPackageInfo(appContext.getPackageName(), 0).versionCode;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Falls back to "Unknown" only when the package lookup throws.
     */
    public static String getVersionName()
    {
        String appVersionName = "Unknown";
        try
        {
            Context appContext = AutomaticApplication.getAppContext();
            PackageManager manager = AutomaticApplication.getAppContext().getPackageManager();
            appVersionName = manager.getPackageInfo(appContext.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return appVersionName;
    }

    public static String getOsVersion()
    {
        return Build.VERSION.RELEASE;
    }

    /**
     * Null gives the shared default array itself, not a copy. Otherwise the text is split on
     * commas, and every character except digits and dots is removed from the first four parts, so
     * "[0.5, 1, 0.25, 1]", the form colorToString writes, parses to 0.5, 1, 0.25, 1; minus signs
     * are dropped too, and fewer than four parts throws an index exception.
     */
    public static float[] parseRgba(String rgbaString)
    {
        float[] rgba;
        if (rgbaString == null)
        {
            rgba = UserInfo.DEFAULT_CAR_COLOR_RGBA;
        }
        else
        {
            rgba = new float[4];
            String[] split = rgbaString.split(",");
            for (int i = 0; i < 4; ++i)
            {
                rgba[i] = Float.parseFloat(split[i].replaceAll("[^\\d.]", ""));
            }
        }

        return rgba;
    }

    /**
     * Writes the components in brackets, e.g. opaque red gives "[1.0, 0.0, 0.0, 1.0]", which
     * parseRgba can read back.
     */
    public static String colorToString(int color)
    {
        float[] rgba = colorToRgba(color);
        return "[" + rgba[0] + ", " + rgba[1] + ", " + rgba[2] + ", " + rgba[3] + "]";
    }

    /**
     * -1 is the sentinel for no color and maps to the default array; since -1 is also the int of
     * opaque white, white maps to the default too. Other colors keep their RGB but always get
     * alpha 1, whatever their own alpha.
     */
    public static float[] colorToRgba(int androidColor)
    {
        float[] rgba;
        if (androidColor == -1)
        {
            rgba = UserInfo.DEFAULT_CAR_COLOR_RGBA;
        }
        else
        {
            // rgb are 0 to 255, need to be 0 to 1
            rgba = new float[]{Color.red(androidColor) / 255f,
                               Color.green(androidColor) / 255f,
                               Color.blue(androidColor) / 255f,
                               1f};
        }

        return rgba;
    }

    public static int rgbaStringToColor(String rgbaString)
    {
        return rgbaToColor(parseRgba(rgbaString));
    }

    /**
     * Inverse of colorToRgba: null maps to the -1 sentinel, and each component is scaled by 255
     * and rounded, e.g. 0.5 gives 127.5, which rounds to 128.
     */
    public static int rgbaToColor(float[] rgbaFloatArray)
    {
        int color;
        if (rgbaFloatArray == null)
        {
            color = -1;
        }
        else
        {
            int red = Math.round(rgbaFloatArray[0] * 255);
            int green = Math.round(rgbaFloatArray[1] * 255);
            int blue = Math.round(rgbaFloatArray[2] * 255);
            int alpha = Math.round(rgbaFloatArray[3] * 255);
            color = Color.argb(alpha, red, green, blue);
        }

        return color;
    }

    public static Number booleanToNumber(Boolean aBoolean)
    {
        return aBoolean ? 1 : 0;
    }

    public static String fullName(RequestsInternal.EmergencyContacts.Contact contact)
    {
        return joinName(contact.firstName, contact.lastName);
    }

    /**
     * Joins with one space only when both parts are present; a single part is returned alone and
     * two nulls give the empty string. Empty strings are not treated as missing, so ("", "Smith")
     * gives " Smith".
     */
    public static String joinName(String firstName, String lastName)
    {
        String fullName;
        if (firstName == null && lastName == null)
        {
            fullName = "";
        }
        else if (firstName != null && lastName == null)
        {
            fullName = firstName;
        }
        else if (firstName == null && lastName != null)
        {
            fullName = lastName;
        }
        else
        {
            fullName = firstName + " " + lastName;
        }
        return fullName;
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline, e.g. 10 dp at 480 dpi gives 30 px;
     * dipToPixels gets its result from the platform's density factor through TypedValue instead.
     */
    public static int dpToPx(int dp)
    {
        float scaleForDpi = (((float) AutomaticApplication.getAppContext().getResources().getDisplayMetrics()
                                                          .densityDpi)) / 160;
        float scaleForPixels = dp * scaleForDpi;
        return Math.round(scaleForPixels);
    }

    public static int dipToPixels(int dp)
    {
        Resources r = AutomaticApplication.getAppContext().getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Unlike the dp helpers, the SP unit also applies the user's font size setting.
     */
    public static int spToPx(int sp)
    {
        Resources r = AutomaticApplication.getAppContext().getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics()));
    }

    public static int dpToPxCompat(int dp)
    {
        return dpToPx(dp);
    }

    /**
     * Checks only that the length is 17; VinValidator also checks the characters.
     */
    public static boolean isVinLength(String vin)
    {
        return vin != null && vin.length() == 17;
    }

    /**
     * "from" is added only when originalData is non-null, while "to" and "event" are always put,
     * even when null.
     */
    public static Map<String, Object> buildEventParams(String originalData, String productedData, Event<?> event)
    {
        Map<String, Object> map = new MutableMap<>();
        if (originalData != null)
        {
            map.put("from", originalData);
        }
        map.put("to", productedData);
        map.put("event", event);
        return map;
    }

    /**
     * Tries the telephony device id first, then the secure ANDROID_ID setting, and only if that is
     * null the model name joined to the serial number; it returns null when none of these is
     * available.
     */
    public static String getDeviceId()
    {
        final TelephonyManager tm = (TelephonyManager) AutomaticApplication.getAppContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId;

        if (tm != null && tm.getDeviceId() != null)
        {
            deviceId = tm.getDeviceId();
        }
        else
        {
            deviceId = Settings.Secure.getString(AutomaticApplication.getAppContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (deviceId == null && Build.MODEL != null && Build.SERIAL != null)
            {
                deviceId = Build.MODEL + Build.SERIAL;
            }
        }

        return deviceId;
    }

    public static String getDeviceModel()
    {
        return Build.MODEL;
    }

    public static SharedPreferences getDefaultPrefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(AutomaticApplication.getAppContext());
    }

    /**
     * The player resets and releases itself when playback completes, so callers need to keep no
     * reference to it.
     */
    public static void playSound(final Context context, int sound)
    {
        MediaPlayer mediaPlayer = MediaPlayer.create(context, sound);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                mp.reset();
                mp.release();
            }
        });
        mediaPlayer.start();
    }

    /**
     * True only while the speed feedback intro is unseen and at least one link has the adjustable
     * speed warning feature.
     */
    public static boolean shouldShowSpeedFeedbackIntro()
    {
        return !UserInfo.getInstance().featureIntroductions.hasDisplayedSpeedFeedback &&
                LinkInfoManager.anyLinkHasFeature(DeviceFeatures.ADJUSTABLE_SPEED_WARN);
    }

    /**
     * Requires the low fuel intro to be unseen and the vehicle manager to report a connected
     * vehicle.
     */
    public static boolean shouldShowLowFuelIntro()
    {
        return !UserInfo.getInstance().featureIntroductions.hasDisplayedLowFuelWarning &&
                VehicleManager.getInstance().hasConnectedVehicle();
    }

    /**
     * Same pattern as the speed intro, keyed on the drive mode tone flag and feature.
     */
    public static boolean shouldShowDriveModeToneIntro()
    {
        return !UserInfo.getInstance().featureIntroductions.hasDisplayedDriveModeTone &&
                LinkInfoManager.anyLinkHasFeature(DeviceFeatures.DRIVE_MODE_TONE);
    }

    /**
     * The fuel grade intro depends only on its displayed flag, with no device or vehicle
     * condition.
     */
    public static boolean shouldShowFuelGradeIntro()
    {
        return !UserInfo.getInstance().featureIntroductions.hasDisplayedFuelGrade;
    }

    /**
     * True if any intro is pending; evaluation stops at the first check that returns true.
     */
    public static boolean shouldShowAnyIntro()
    {
        return (shouldShowSpeedFeedbackIntro() || shouldShowLowFuelIntro() ||
                shouldShowDriveModeToneIntro() || shouldShowFuelGradeIntro());
    }

    /**
     * Multiplies miles by 1.60934 and rounds to the nearest whole number, e.g. 10 gives 16.0934,
     * returned as 16.0.
     */
    public static float milesToKm(float distanceMeters)
    {
        // Round to whole number.
        return Math.round(distanceMeters * 1.60934f);
    }

    /**
     * Divides by the same factor and rounds, e.g. 10 km gives 6.21, returned as 6.0.
     */
    public static float kmToMiles(float distanceKillometers)
    {
        return Math.round(distanceKillometers / 1.60934f);
    }

    /**
     * Returns true as soon as a file with that name exists in any of the eight listed directories,
     * and false if none of them has it.
     */
    public static boolean isInSystemBinPaths(String fileName)
    {
        boolean found = true;
        String[] paths = {"/sbin/",
                          "/system/bin/",
                          "/system/xbin/",
                          "/data/local/xbin/",
                          "/data/local/bin/",
                          "/system/sd/xbin/",
                          "/system/bin/failsafe/",
                          "/data/local/"};
        for (String path : paths)
        {
            if (new File(path + fileName).exists())
            {
                return found;
            }
        }
        found = false;

        return found;
    }

    /**
     * Both bounds are inclusive: (1, 6) calls nextInt(6) and adds 1, giving 1 to 6. A min greater
     * than max makes the bound zero or negative, and nextInt then throws IllegalArgumentException.
     */
    public static int randomInt(int min, int max)
    {
        Random rand = new Random();
        return rand.nextInt((max - min) + 1) + min;
    }

    /**
     * True only when there is an active network and it reports itself connected; no active network
     * gives false.
     */
    public static boolean isNetworkConnected()
    {
        ConnectivityManager conMgr = (ConnectivityManager)
                AutomaticApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Builds a debug listing: each file directly in the logs folder, then each batch folder with
     * the chunk files inside it. A missing or empty top folder is shown as a count of 0.
     */
    public static String describeUnclaimedChunks()
    {
        String s = "Unclaimed chunks:";
        File[] unclaimed = Logs.logsDir.listFiles();
        if (unclaimed == null || unclaimed.length == 0)
        {
            s += " 0\n";
        }
        else
        {
            for (File f : unclaimed)
            {
                s +=  "- " + f.getName() + "\n";
            }
        }

        s += "Batches: ";
        File[] batches = Logs.batchesDir.listFiles();
        if (batches == null || batches.length == 0)
        {
            s += "0";
        }
        else
        {
            for (File batch : batches)
            {
                s += "\n- " + batch.getName();
                File[] batchFiles = batch.listFiles();
                s += "\n     Chunks:";
                for (File f : batchFiles)
                {
                    s += "\n      - " + f.getName();
                }
            }
        }

        return s;
    }

    /**
     * Builds a multi-line summary of the intent's action, package, component, data, type,
     * categories and extras, skipping extras whose value is null; a null intent gives the empty
     * string, and an exception partway through returns the text built so far.
     */
    public static String describeIntent(Intent i)
    {
        String s = "";
        try
        {
            if (i != null)
            {
                s += "\nAction: " + i.getAction() + "\n";
                s += "Package: " + i.getPackage() + "\n";
                s += "Component: " + i.getComponent() + "\n";
                s += "Data: " + i.getDataString() + "\n";
                s += "Type: " + i.getType() + "\n";
                if (i.getCategories() != null)
                {
                    for (String category : i.getCategories())
                    {
                        s += "   Category: " + category + "\n";
                    }
                }

                if (i.getExtras() != null)
                {
                    for (String key : i.getExtras().keySet())
                    {
                        Object value = i.getExtras().get(key);
                        if (value != null)
                        {
                            s += String.format("%s %s (%s)", key,
                                    value.toString(), value.getClass().getName()) + "\n";
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return s;
    }
}
