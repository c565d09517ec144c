/*
 * Picks one random request code per class load, between 0 and Integer.MAX_VALUE minus 2.
 */
package com.peltanor.data;

import java.util.Random;

public class AutomaticIntents
{
  public static final int RANDOM_REQUEST_CODE = new Random().nextInt(Integer.MAX_VALUE - 1);
}
