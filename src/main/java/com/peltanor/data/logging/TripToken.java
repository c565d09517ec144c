/*
 * Holds one trip timestamp, exposed to Gson, and a shared default token that starts null.
 */
package com.peltanor.data.logging;

import com.google.gson.annotations.Expose;

public class TripToken {

	@Expose
	private long timestamp;
	
	public TripToken(long timestamp) {
		this.timestamp = timestamp;
	}

    public static TripToken defaultToken = null;

}
