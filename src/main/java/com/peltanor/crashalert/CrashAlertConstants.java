/*
 * Holds one shared duration, five minutes, as 300000 milliseconds.
 */
package com.peltanor.crashalert;

import java.util.concurrent.TimeUnit;

public class CrashAlertConstants
{
  public static final long FIVE_MINUTES_MILLIS = TimeUnit.MINUTES.toMillis(5);
}
