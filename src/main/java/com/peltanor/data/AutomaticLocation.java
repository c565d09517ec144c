/*
 * Extends an Android Location with a priority and a flat copy of its fields under short names,
 * marked @Expose for Gson. A location arrives either from an Android location through the
 * constructor or from a key-value map through getByMap. toMap turns one back into such a map.
 */
package com.peltanor.data;

import android.location.Location;

import com.peltanor.guava.collect.MutableMap;
import com.peltanor.util.ALog;
import com.crashlytics.android.Crashlytics;
import com.google.gson.annotations.Expose;

import java.util.Map;

public class AutomaticLocation
  extends Location
{
  public static int PRIORITY_LOCATION_LINK_GPS = 99;
  public static int PRIORITY_LOCATION_TRACE = 313;
  @Expose
  public long updateTime = System.currentTimeMillis();
  @Expose
  public int priority;
  @Expose
  public double lat;
  @Expose
  public double lon;
  @Expose
  public long ts;
  @Expose
  public float velocity;
  @Expose
  public float hacc;
  @Expose
  public double altitude;
  @Expose
  public float heading;
  @Expose
  public String listener;
  private Location sourceLocation;
  
  /**
   * The public fields are copied once here; later setters inherited from Location change the
   * getters but not these fields.
   */
  public AutomaticLocation(Location source, int priority)
  {
    super(source);
    this.priority = priority;
    this.lat = source.getLatitude();
    this.lon = source.getLongitude();
    this.ts = source.getTime();
    this.velocity = source.getSpeed();
    this.hacc = source.getAccuracy();
    this.altitude = source.getAltitude();
    this.heading = source.getBearing();
    this.listener = ("android_" + source.getProvider());
    this.sourceLocation = source;
  }
  
  /**
   * Needs ts as Long, lat and lon as Double and hacc as Float. A missing key or a different boxed
   * type throws, which is logged and turns into a null result.
   */
  public static AutomaticLocation getByMap(Map<String, Object> map)
  {
    try
    {
      Location location = new Location("link");
      location.setTime(((Long)map.get("ts")).longValue());
      location.setLatitude(((Double)map.get("lat")).doubleValue());
      location.setLongitude(((Double)map.get("lon")).doubleValue());
      location.setAccuracy(((Float)map.get("hacc")).floatValue());
      AutomaticLocation automaticLocation = new AutomaticLocation(location, PRIORITY_LOCATION_LINK_GPS);
      return automaticLocation;
    }
    catch (Exception e)
    {
      Crashlytics.logException(e);
      ALog.logInfo("Error: Got a bad GPS location from the Link!");
    }
    return null;
  }
  
  public int getPriority()
  {
    return this.priority;
  }
  
  public Location getSourceLocation()
  {
    return this.sourceLocation;
  }
  
  public Map<String, Object> toMap()
  {
    // Reads through the Location getters rather than the copied fields. It writes bearing under
    // course, and writes the provider, not the listener field, under listener.
    return new MutableMap.builder<String, Object>().put("ts", Long.valueOf(super.getTime())).put("lat", Double.valueOf(super.getLatitude())).put("lon", Double.valueOf(super.getLongitude())).put("velocity", Float.valueOf(super.getSpeed())).put("hacc", Float.valueOf(super.getAccuracy())).put("altitude", Double.valueOf(super.getAltitude())).put("course", Float.valueOf(super.getBearing())).put("listener", super.getProvider()).put("updateTime", Long.valueOf(this.updateTime)).build();
  }
  
  @Override
  public String toString()
  {
    return toMap().toString();
  }
}
