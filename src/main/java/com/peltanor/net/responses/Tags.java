package com.peltanor.net.responses;

/**
 * Tags of the public REST API.
 */
public class Tags {

	/**
	 * A tag on a trip, e.g. "business".
	 */
	public static class TripTag {
		public String tag;
	}
}
