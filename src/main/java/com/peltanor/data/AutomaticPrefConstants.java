/*
 * Exposes the fully qualified names of LinkInfoManager and Vehicle as string constants.
 */
package com.peltanor.data;

public class AutomaticPrefConstants
{
  public static final String LINK_INFO_MANAGER_CLASS_NAME = LinkInfoManager.class.getName();
  public static final String VEHICLE_CLASS_NAME = Vehicle.class.getName();
}
