package com.peltanor.net.responses;

/**
 * A device (adapter) of the public REST API, filled by Gson.
 */
public class Device {
	public String id;
	public String url;
}
