/*
 * WeekIndex keeps week-navigation data in a shared-preferences file. For each vin it stores the
 * latest trip time under vin plus "_latest", and for each week it stores the neighbour-week times
 * under the week token's key plus "_prev" or "_next". saveNeighborTimes writes all of these after
 * a week's trips are loaded, and getWeekToken and Token.isExpired read the latest time. The
 * preferences are fetched when the class loads, so the application context must exist before first
 * use.
 */
package com.peltanor.cache;

import android.content.SharedPreferences;

import com.peltanor.AutomaticApplication;
import com.peltanor.net.ResponsesInternal.Cars.Car;
import com.peltanor.net.ResponsesInternal.Trips.Trip;
import com.peltanor.util.TimeUtils;
import com.peltanor.util.Utils;

/**
 * Keeps track of the latest trip time per car and of the neighboring weeks
 * of a WeekToken in shared preferences.
 */
public class WeekIndex {

    static SharedPreferences prefs = AutomaticApplication.getAppContext()
            .getSharedPreferences("week index", 0);

    /**
     * A null vin returns the default without touching the preferences.
     */
    public static long getLatest(String vin, long defaultValue) {
        long retVal = defaultValue;
        if (vin != null) {
            retVal = prefs.getLong(vin + "_latest", defaultValue);
        }
        return retVal;
    }

    public static void setLatest(String vin, long latest) {
        if (vin != null) {
            // The stored value only ever grows, measured against 0 when nothing is stored. For
            // example, with 500 stored, 400 is ignored.
            long currentLatest = getLatest(vin, 0);
            if (latest > currentLatest){
                prefs.edit().putLong(vin + "_latest", latest).apply();
            }
        }
    }

    /**
     * Stores prevWeek as this week's previous time. For the week that contains prevWeek, it stores
     * as the next time the start of the last element of this token's trips. The latest time is
     * then taken from the first trip, or from prevWeek when there are no trips. apply runs before
     * setLatest, which opens its own editor.
     */
    public static void saveNeighborTimes(WeekToken token, long prevWeek) {
        if (token.hasCar()) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(token.getKey() + "_prev", prevWeek);
            WeekToken nextWeek = new WeekToken(token.car, prevWeek);
            
            Trip[] trips = token.getTrips().trips;
            if (trips != null && trips.length > 0){
                editor.putLong(nextWeek.getKey() + "_next", Utils.toMillis(trips[trips.length-1].startEpochTime));
                editor.apply();
                setLatest(token.car.vin, Utils.toMillis(trips[0].startEpochTime));
            } else {
                editor.apply();
                setLatest(token.car.vin, prevWeek);
            }
        }
    }

    /**
     * With no recorded latest time this gives the week that contains the current time.
     */
    public static WeekToken getWeekToken(Car car) {
        return new WeekToken(car, getLatest(car.vin, TimeUtils.nowMillis()));
    }
    
    public static WeekToken createWeekToken(Car car, long startMillis) {
        return new WeekToken(car, startMillis);
    }

    public static long getNextWeekTime(WeekToken token, long defaultValue) {
        return prefs.getLong(token.getKey() + "_next", defaultValue);
    }

    public static long getPrevWeekTime(WeekToken token, long defaultValue) {
        return prefs.getLong(token.getKey() + "_prev", defaultValue);
    }
    
    public static void clear() {
        prefs.edit().clear().apply();
    }
}
