/*
 * Keeps server-supplied global preferences in static state behind a singleton. Loading the class
 * reads the last saved JSON from default SharedPreferences, so the app context must already be
 * available, and then asks the server for fresh values. setGlobalPrefs swaps in a new object in
 * memory only. Getters fall back to defaults when a value is absent, and setters change only the
 * in-memory object.
 */
package com.peltanor.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.peltanor.AutomaticApplication;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.util.ALog;
import com.peltanor.util.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

public class GlobalPrefsManager
{
  public static final Long CACHE_DURATION_MILLIS = Long.valueOf(TimeUnit.HOURS.toMillis(2L));
  public static final Float DEFAULT_RATE_THRESH = 1.0F;
  static GlobalPrefsManager INSTANCE = new GlobalPrefsManager();
  private static Gson gson;
  public static ResponsesInternal.GlobalPrefs globalPrefs;
  private static SharedPreferences prefs;
  
  static
  {
    prefs = PreferenceManager.getDefaultSharedPreferences(AutomaticApplication.getAppContext());
    gson = new GsonBuilder().create();
    // The default {} parses to an object whose fields are all unset, so getters fall back to their
    // defaults on a first run.
    globalPrefs = gson.fromJson(prefs.getString("global_prefs", "{}"), ResponsesInternal.GlobalPrefs.class);
    // refresh the cached prefs from the server once the class is loaded
    AutomaticClientInternal.client().pullGlobalPrefs();
  }
  
  public static GlobalPrefsManager getInstance()
  {
    return INSTANCE;
  }
  
  public static void setGlobalPrefs(ResponsesInternal.GlobalPrefs newGlobalPrefs)
  {
    globalPrefs = newGlobalPrefs;
  }
  
  public Integer getLatestAppVersion()
  {
    // Returns null, after logging the current prefs as JSON, when no version table is loaded.
    if ((globalPrefs != null) && (globalPrefs.latestAppVersions != null)) {
      return Utils.getAppVersionForChannel(globalPrefs.latestAppVersions);
    }
    ALog.logInfoWithDetail("Error: couldn't find latest version in globalPrefs", gson.toJson(globalPrefs));
    return null;
  }
  
  public String getPusherApiKey()
  {
    if ((globalPrefs != null) && (globalPrefs.pusher_api_key != null)) {
      return globalPrefs.pusher_api_key;
    }
    return null;
  }
  
  public Float getRateThresh()
  {
    if ((globalPrefs != null) && (globalPrefs.rateThresh != null)) {
      return globalPrefs.rateThresh;
    }
    // For example, with no rateThresh from the server this returns 1.0.
    return DEFAULT_RATE_THRESH;
  }
  
  /**
   * Does nothing when the prefs or the version table are missing. The channel is matched ignoring
   * case and must not be null; an unknown channel changes nothing.
   */
  public void setLatestAppVersion(String channel, Integer version)
  {
    if ((globalPrefs != null) && (globalPrefs.latestAppVersions != null))
    {
      if (channel.equalsIgnoreCase("alpha")) {
        globalPrefs.latestAppVersions.alpha = version;
      }
    }
    else {
      return;
    }
    if (channel.equalsIgnoreCase("production"))
    {
      globalPrefs.latestAppVersions.production = version;
      return;
    }
    if (channel.equalsIgnoreCase("internal"))
    {
      globalPrefs.latestAppVersions.internal = version;
      return;
    }
    if (channel.equalsIgnoreCase("debug"))
    {
      globalPrefs.latestAppVersions.debug = version;
      return;
    }
  }
  
  public void setRateThresh(Float rateThresh)
  {
    if (globalPrefs != null) {
      globalPrefs.rateThresh = rateThresh;
    }
  }
  
  @Override
  public String toString()
  {
    return gson.toJson(globalPrefs, ResponsesInternal.GlobalPrefs.class);
  }
}
