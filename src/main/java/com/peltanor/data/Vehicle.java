package com.peltanor.data;

import android.content.Context;

import com.peltanor.AutomaticApplication;
import com.peltanor.R;
import com.peltanor.cache.CacheCallback;
import com.peltanor.cache.TripCache;
import com.peltanor.cache.WeekIndex;
import com.peltanor.cache.WeekToken;
import com.peltanor.data.managers.VehicleManager;
import com.peltanor.eventbus.EventBus;
import com.peltanor.eventbus.Events;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.ui.debug.DebugActivity;
import com.peltanor.ui.insights.WeekStats;

import java.util.List;
import java.util.Map;

/**
 * A car record from the service plus two locally derived values: a smoothed fuel level and an MPG
 * figure averaged over recent weeks.
 */
public class Vehicle extends ResponsesInternal.Cars.Car {

    public static Number defaultFuelLevel;
    /**
     * Shared by every vehicle. It guards pendingRequests against cache callbacks that arrive on
     * other threads.
     */
    private static final Object cacheLock = new Object();

    public boolean fuelUpdated;
    private Number calculatedMpg;
    /**
     * Counts week loads still outstanding. While it is nonzero, new fetches are dropped. It is
     * transient, so it is never saved with the vehicle.
     */
    private transient int pendingRequests = 0;
    private transient WeekStats weekStats[];
    private transient WeekToken weekTokens[];

    public Vehicle(String vin) {
        this.vin = vin;
    }

    @Override
    public boolean equals(Object object) {
        // A matching vin alone is enough for equality. Any other case falls back to the parent's
        // equality.
        return object instanceof ResponsesInternal.Cars.Car && ((ResponsesInternal.Cars.Car)object).vin.equals(vin) ? true : super.equals(object);
    }

    @Override
    public String toString() {
        return getLabel();
    }

    public String getLabel() {
        return UserInfo.getInstance().hasValidNickname(vin) && UserInfo.getInstance().getVehicleInfo(vin).nickName.length() > 0 ? UserInfo.getInstance().getVehicleInfo(vin).nickName : getDefaultName();
    }

    public String getDefaultName() {
		// Fallback order: displayName unless it is empty or the literal "null null"; then make and
		// model; then the "my" string plus make; then model alone; then the "my" and "car"
		// strings.
		return (displayName != null) && (displayName.length() > 0) && (displayName.compareTo("null null") != 0) ? displayName : (make != null) && (model != null) ? make + " " + model :  (make != null) ? AutomaticApplication.getAppContext().getString(R.string.my) + " " + make : (model != null) ? model : AutomaticApplication.getAppContext().getString(R.string.my) + " " + AutomaticApplication.getAppContext().getString(R.string.car);
	}

	public String getNameWithYear() {
		// A year of 0 is treated as unknown and left out.
		return year != 0 ? year + " " + getDefaultName() : getDefaultName();
	}

    /**
     * New samples apply only when the car reports the fuel level PID. The result is clamped to
     * 0..1. The vehicle is saved and the event posted only on a change of at least 0.01, so small
     * drift causes no saves.
     */
    public void updateFuelLevel(List<Map<String, Object>> fuel_levels) {
        //Wire up our incoming fuel level with the vehicle.
        if (supportsFuelLevel()) {
            // fuelPercent is unboxed here, so it must be non-null when the fuel level PID is
            // supported.
            float newLevel = computeFuelLevel(fuelPercent.floatValue(), fuel_levels);
            if (newLevel < 0) {
                newLevel = 0;
            } else if(newLevel > 1) {
                newLevel = 1;
            }

            if(Math.abs(newLevel - fuelPercent.floatValue()) >= 0.01f) {
                fuelPercent = newLevel;
                VehicleManager.getInstance().saveVehicle(this);
                EventBus.getSharedBus().post(new Events.FuelLevelUpdatedEvent(this));
            }
        }
    }

    //Computes an exponential moving average of the input fuel levels.
    private float computeFuelLevel(float fuel_level, List<Map<String, Object>> fuel_levels) {
        //How much of the previous average carries over to the next. The higher this number,
        //the more stable the average is and the less effect new values have on it.
        final float eigenvalue = .97f;

        //Weight given to each new sample.
        final float sampleMultiplier = 1f - eigenvalue;

        //Samples above the average by more than this factor count as spikes.
        final float spikeTolerance = 1.2f;

        //Scale fuel level to byte magnitude (0-255).
        //fuel_level is 0f-1f as passed in
        fuel_level *= 255;

        //Run over the new values...
        for (Map<String, Object> sample : fuel_levels) {
            // Samples are on the 0-255 scale. Entries without a "fuel_level" key are skipped.
            Number sampleLevelN = (Number)sample.get("fuel_level");
            if(sampleLevelN == null) {
                continue;
            }

            float sampleLevel = sampleLevelN.floatValue();

            //A spike above the average replaces it before the new average is computed.
            if (sampleLevel > (fuel_level * spikeTolerance)) {
                // Example: an average of 0.5 is 127.5 on this scale. A sample of 120 gives
                // 127.5*0.97 + 120*0.03 = 127.275. A sample of 200 is above 127.5*1.2 = 153, so it
                // replaces the average and yields 200. When the average is 0, any positive sample
                // counts as a spike.
                fuel_level = sampleLevel;
            }

            //Compute new average
            fuel_level = (fuel_level * eigenvalue) + (sampleLevel * sampleMultiplier);
        }

        //Return value in terms of percentage
        return fuel_level /= 255f;
    }

    public boolean supportsFuelLevel() {
        return containsFuelLevelPid(supportedPids);
    }

    /**
     * Looks for pid 47 inside a mode 1 group. A null list means not supported.
     */
    private boolean containsFuelLevelPid(List<ResponsesInternal.Cars.SupportedPids> supportedPids) {
        if(supportedPids != null) {
            for (ResponsesInternal.Cars.SupportedPids supportedPidGroup : supportedPids) {
                if (supportedPidGroup.mode.intValue() == 1) {
                    for (Number pid : supportedPidGroup.pids) {
                        if (pid.intValue() == 47) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

	public Number getFuelEconomy() {
        //use our own calculated MPG figure if there is one, otherwise the city fuel economy figure
		return calculatedMpg != null ? calculatedMpg : fuelEconomyCity;
	}

    /**
     * Loads five consecutive weeks, starting at week and going backwards. The average MPG is
     * computed once all five callbacks have arrived. Returns early when the cache is not open or a
     * previous fetch is still pending.
     */
    public void fetchWeeklyStats(WeekToken week, Context applicationContext) {
        if (weekStats == null) {
            weekStats = new WeekStats[5];
        }
        if (weekTokens == null) {
            weekTokens = new WeekToken[5];
        }

        TripCache tripCache = TripCache.getInstance(applicationContext);
        //nothing to load without an open cache.
        if (tripCache == null || TripCache.isCacheClosed()) {
            return;
        }
        synchronized (cacheLock) {
            if (pendingRequests != 0) {
                //in-progress request.
                return;
            }
        }
        // Set before any load starts, so callbacks that complete during the loop cannot reach zero
        // before all five weeks are requested.
        pendingRequests = weekStats.length;

        WeekToken nextWeek = week;
        // Index 0 is the requested week. Each later index is the week before the previous one.
        for (int i = 0; i < weekStats.length; i++, nextWeek = WeekIndex.createWeekToken(week.car, nextWeek.getPrevWeekTime())) {
            weekTokens[i] = nextWeek;
            loadWeek(tripCache, nextWeek, i);
        }
    }

    private void loadWeek(TripCache tripCache, WeekToken nextWeek, final int index) {
        tripCache.getTrips(nextWeek.getKey(), new CacheCallback() {
            @Override
            public void call(Object object) {
                handleTrips((ResponsesInternal.Trips) object);
            }

            public void handleTrips(final ResponsesInternal.Trips trips) {
                // A null result still fills its slot and counts down, so the average runs even
                // when some weeks have no trips.
                weekStats[index] = new WeekStats(trips == null ? null : trips.trips);
                synchronized (cacheLock) {
                    pendingRequests--;
                    if (pendingRequests == 0) {
                        // Runs on whichever thread delivers the last callback, with cacheLock
                        // held.
                        computeAverageMpg();
                    }
                }
            }
        });
    }

    /**
     * process the mpg data.
     * weights each week's mpg by its duration minutes and skips weeks with an mpg of 0.
     * once minutes reach 15 hours (900 min), the result is stored right away.
     */
    private void computeAverageMpg() {
        long totalMin = 0;
        double totalMpg = 0;
        for (int i = 0; i < weekStats.length; i++) {
            WeekStats weekStat = weekStats[i];
            // Every slot is filled by a callback before this runs, so weekStat is non-null here.
            if (weekStat.averageMpg == 0) {
                //don't use mpg of 0.
                DebugActivity.logMessage("" + "mpg for this week is 0. week of " + weekTokens[i].formatStartDate());
                continue;
            }
            totalMin += weekStat.durationMinutes;
            totalMpg += weekStat.averageMpg * weekStat.durationMinutes;
            // Stops at 900 minutes, so older weeks are ignored. Example: 30 mpg over 600 min, then
            // 20 mpg over 400 min, gives (18000+8000)/1000 = 26.
            if (totalMin >= 15 * 60) {
                calculatedMpg = totalMpg / totalMin;
                VehicleManager.getInstance().saveVehicle(this);
                return;
            }
        }

        // With under 900 minutes in all five weeks, whatever data there is gets used. With no
        // usable week, the previous calculatedMpg stays.
        if (totalMin > 0 && totalMpg > 0) {
            calculatedMpg = totalMpg / totalMin;
            VehicleManager.getInstance().saveVehicle(this);
        }
    }

    /**
     * Copies the service fields through update, then the two local fields. calculatedMpg is taken
     * even when it is null.
     */
    public void updateFrom(Vehicle vehicleUpdate) {
        super.update(vehicleUpdate);
        this.fuelUpdated = vehicleUpdate.fuelUpdated;
        this.calculatedMpg = vehicleUpdate.calculatedMpg;
    }

}
