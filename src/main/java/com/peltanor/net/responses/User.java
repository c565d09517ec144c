package com.peltanor.net.responses;

/**
 * A user of the public REST API (also GET /user/me of the token validator).
 */
public class User {
	public String id;
	public String url;
	public String username;
}
