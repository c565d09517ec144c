/*
 * Folds one week's trips into totals for distance, fuel cost and minutes driven, plus a
 * distance-weighted average MPG; null or empty trips give zeros.
 */
package com.peltanor.ui.insights;

import com.peltanor.net.ResponsesInternal.Trips.Trip;
import com.peltanor.util.Utils;

public class WeekStats {
	public final long durationMinutes;
	public final double totalDistance;
	public final double averageMpg;
	public final double totalFuelCost;
	public final Trip[] trips;

	public WeekStats(Trip[] trips) {
		this.trips = trips;
		double totalDistance = 0;
		double mpg = 0;
		double totalCost = 0;
		long durationMillis = 0;
		if (trips != null && trips.length > 0) {
			for (Trip t : trips) {
				totalDistance += t.distance;
				mpg += t.distance * t.averageMPG;
				totalCost += t.fuelCost;
				durationMillis += Utils.toMillis(t.endEpochTime) - Utils.toMillis(t.startEpochTime);
			}
		}
		this.totalDistance = totalDistance;
		// Weighted by distance: 10 mi at 30 MPG and 30 mi at 20 give (300 + 600) / 40 = 22.5; zero
		// distance gives 0.
		this.averageMpg = totalDistance > 0 ? (double)mpg / totalDistance : 0;
		this.totalFuelCost = totalCost;
		// Integer division truncates, so 90,000 ms becomes 1 minute.
		durationMinutes = (long) durationMillis / 60000L;
	}
}
