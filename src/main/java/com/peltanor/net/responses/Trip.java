package com.peltanor.net.responses;

/**
 * A trip of the public REST API, filled by Gson.
 */
public class Trip {
	public String id;
	public String url;
}
