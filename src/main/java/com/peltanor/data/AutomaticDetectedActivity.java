/*
 * Wraps a Play Services DetectedActivity, keeping its own copy of the type plus an optional
 * magnitude, and gives a readable toString.
 */
package com.peltanor.data;

import com.google.android.gms.location.DetectedActivity;

public class AutomaticDetectedActivity
  extends DetectedActivity
{
  public static final int DEFAULT = -1;
  public static final int FALLBACK_ACCEL_PROVIDER = 1500;
  private float magValue;
  /**
   * Defaults to DEFAULT (-1), but every constructor overwrites it with the type passed to super.
   */
  public int type = -1;
  
  public AutomaticDetectedActivity(int type, int confidence)
  {
    super(type, confidence);
    this.type = type;
  }
  
  public AutomaticDetectedActivity(int type, int confidence, float magValue)
  {
    super(type, confidence);
    this.magValue = magValue;
    this.type = type;
  }
  
  /**
   * magValue is not copied here and stays 0.0.
   */
  public AutomaticDetectedActivity(DetectedActivity activity)
  {
    super(activity.getType(), activity.getConfidence());
    this.type = activity.getType();
  }
  
  @Override
  public String toString()
  {
    String str = "undetected type";
    switch (this.type)
    {
    case 0: 
      str = "IN_VEHICLE";
      break;
    case 1: 
      str = "ON_BICYCLE";
      break;
    case 2: 
      str = "ON_FOOT";
      break;
    case 3: 
      str = "STILL";
      break;
    case 4: 
      str = "UNKNOWN";
      break;
    case 5: 
      str = "TILTING";
      break;
    case FALLBACK_ACCEL_PROVIDER: 
      // This branch returns without the confidence: type 1500 with magnitude 9.8 gives
      // FALLBACK_ACCEL_PROVIDER (mag: 9.8).
      return "FALLBACK_ACCEL_PROVIDER (mag: " + this.magValue + ")";
    default: 
      break;
    }
    // Unlisted types such as -1 keep the default label, for example undetected type (conf: 40).
    return str + " (conf: " + getConfidence() + ")";
  }
}
