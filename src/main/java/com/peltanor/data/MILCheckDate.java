/*
 * Stores a last-checked timestamp per key in the mil SharedPreferences file, under the key
 * followed by last_checked.
 */
package com.peltanor.data;

import android.content.SharedPreferences;

import com.peltanor.AutomaticApplication;

public class MILCheckDate
{
  static SharedPreferences prefs = AutomaticApplication.getAppContext().getSharedPreferences("mil", 0);
  
  public static long getLastChecked(String key, long defaultValue)
  {
    if (key != null) {
      defaultValue = prefs.getLong(key + "last_checked", defaultValue);
    }
    return defaultValue;
  }
  
  public static void setLastChecked(String key, long timestamp)
  {
    // Only moves forward: with 1000 stored, 900 is ignored and 1200 is saved, and with nothing
    // stored any timestamp above 0 is saved.
    if ((key == null) || (timestamp <= getLastChecked(key, 0L))) {
      return;
    }
    prefs.edit().putLong(key + "last_checked", timestamp).apply();
  }
}
