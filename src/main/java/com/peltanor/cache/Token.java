/*
 * Token ties a car to a time window and holds the trips fetched for it, growing that list page by
 * page through appendTrips. The car's vin and the window's start time give the keys that TripCache
 * uses for trip and score entries, so two tokens with the same car and start share cache entries.
 * isExpired checks InsuranceManager and the per-vin latest trip time kept by WeekIndex. The
 * Token(Car) constructor leaves both times null, so a subclass must set them before any key, date
 * or range method is called.
 */
package com.peltanor.cache;

import android.text.format.Time;

import com.peltanor.data.managers.InsuranceManager;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.net.ResponsesInternal.Cars.Car;
import com.peltanor.net.ResponsesInternal.Trips;
import com.peltanor.net.ResponsesInternal.Trips.Trip;
import com.peltanor.util.ALog;
import com.peltanor.util.TimeUtils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * A token holds the trips of a car within a time window.
 * 
 */
public class Token {

    /**
     * Fallback time returned by the WeekToken neighbour-week lookups when WeekIndex has nothing
     * stored for a week.
     */
    public static long referenceTime = 946728000L;
    
    public boolean enabled = false;
    public ResponsesInternal.Cars.Car car;
    public Time startTime;
    public Time endTime;
    /**
     * Starts as an empty Trips rather than null, so appendTrips and hasMorePages can dereference
     * it right away.
     */
    public Trips trips = new Trips();

    // Window from the given start time until now

    public Token(Car car, long startMillis) {
        this.car = car;

        // normalize(true) recomputes the fields from the time itself, ignoring the isDst flag.
        this.startTime = TimeUtils.fromMillis(startMillis);
        startTime.normalize(true);
        this.endTime = TimeUtils.now();
        this.endTime.normalize(true);
    }
    
    public Token(Car car) {
        this.car = car;
    }

    public void setTrips(Trips trips) {
        this.trips = trips;
    }

    public void appendTrips(Trips trips) {
        // An empty or null incoming page leaves both the array and the metadata untouched.
        if (trips.trips != null && trips.trips.length > 0){
            if (this.trips.trips != null) {
                ALog.logInfo("Appending trips: old length: " + this.trips.trips.length);
            }
            // addAll returns a new array with the old trips first, for example 3 held plus 2
            // incoming gives 5; when nothing is held yet the result is a copy of the incoming
            // trips.
            this.trips.trips = (Trip[]) ArrayUtils.addAll(this.trips.trips, trips.trips);
            if (this.trips.trips != null) {
                ALog.logInfo("Appending trips: NEW length: " + this.trips.trips.length);
            }
            // Metadata is replaced only when the new page carries some, so paging state follows
            // the latest page that had it.
            if (trips._metadata != null){
                this.trips._metadata = trips._metadata;
            }
        }
    }

    public Trips getTrips() {
        return trips;
    }
    
    public boolean hasCar() {
        return car != null;
    }
    
    public String formatStartDate() {
        return startTime.format("%b %e");
    }

    public long getStartMillis() {
        return startTime.toMillis(true);
    }

    public long getEndMillis() {
        return endTime.toMillis(true);
    }
    
    /**
     * Besides moving the start, this also resets the end of the window to the current time.
     */
    public void setStartMillis(long startTime) {
        this.startTime = TimeUtils.fromMillis(startTime);
        this.startTime.normalize(true);
        this.endTime = TimeUtils.now();
        this.endTime.normalize(true);
    }
    
    public String getKey() {
        return car.vin.toLowerCase() + "_" + startTime.format2445().toLowerCase();
    }

    public String getScoreKey() {
        return buildScoreKey(car.vin);
    }
    
    /**
     * Like getKey, the vin is lowercased: the disk cache takes only [a-z0-9_-] keys.
     */
    public String buildScoreKey(String vin) {
    	return (vin + "_" + startTime.format2445().toLowerCase() + "_score").toLowerCase();
    }
        
    /**
     * normalize rolls the day back across month and year bounds, so monthDay 1 becomes the last
     * day of the previous month.
     */
    public long getPreviousDayMillis() {
        Time newPrevDayTime = new Time(this.startTime);
        newPrevDayTime.monthDay -= 1;
        newPrevDayTime.normalize(true);
        return newPrevDayTime.toMillis(true);
    }

    public long getNextDayMillis() {
        Time newNextDayTime = new Time(this.startTime);
        newNextDayTime.monthDay += 1;
        newNextDayTime.normalize(true);
        return newNextDayTime.toMillis(true);
    }

    /**
     * Both bounds are exclusive, so a time equal to startTime or endTime is not contained.
     */
    public boolean contains(Time time) {
        return startTime.before(time) && endTime.after(time);
    }

    /**
     * The result is always true while the current vehicle is active. Otherwise it is true when the
     * car's latest recorded trip time lies inside the window or before its start. With nothing
     * recorded the current time is used, so a WeekToken for the week that contains now counts as
     * expired.
     */
    public boolean isExpired() {
        boolean expired = false;
        if (InsuranceManager.getInstance().isCurrentVehicleActive()){
            expired = true;
        } else {
            if (car != null && car.vin != null) {
                Time lastTime = TimeUtils.fromMillis(WeekIndex.getLatest(car.vin, TimeUtils.nowMillis()));
                if (contains(lastTime) || startTime.after(lastTime)){
                    expired = true;
                }
            }
        }
        return expired;
    }
    
    public String toString() {
        return getKey();
    }
      
    /**
     * Tokens match on start millis and on vin regardless of case. In any other case the result
     * comes from Object.equals, which is identity.
     */
    public boolean equals(Object other) {
        if (other instanceof Token) {
            Token otherToken = (Token)other;
            if (hasCar() && otherToken.hasCar()) {
                if (otherToken.startTime.toMillis(true) == startTime.toMillis(true) &&
                    otherToken.car.vin.toLowerCase().equals(car.vin.toLowerCase())) {
                    return true;
                }
            }
        }
        return super.equals(other);
    }
    
    public boolean hasMorePages() {
        return trips.hasNextPage();
    }
    
    /**
     * Logs a warning on every call that finds the metadata missing.
     */
    public boolean isMetadataMissing() {
        boolean retVal = false;
        if (trips._metadata == null) {
            retVal = true;
            ALog.logInfo("Warning: Token _metadata was null.");
        }
        return retVal;
    }
}
