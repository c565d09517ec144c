/*
 * Plain holder for one vehicle's details, read and written through public fields; measurements use
 * Number, the year an Integer, and every other value, including timestamps, a String.
 */
package com.peltanor.net.responses;

public class Vehicle {
	
	public String[] active_dtcs;
	public Number battery_voltage;
	public String color;
	public String created_at;
	public String device;
	public String display_name;
	public String fuel_grade;
	public Number fuel_level_percent;
	public String id;
	public String latest_location;
	public String make;
	public String model;
	public String submodel;
	public String updated_at;
	public String url;
	public String vin;
	public Integer year;
}
