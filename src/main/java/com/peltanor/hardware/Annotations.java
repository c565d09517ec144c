/*
 * Declares two marker annotations for fields, with no members, kept at runtime so they can be read
 * through reflection.
 */
package com.peltanor.hardware;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class Annotations {

  @Target(ElementType.FIELD)
  @Retention(RetentionPolicy.RUNTIME)
  public @interface AutomaticDevice {
  }

  @Target(ElementType.FIELD)
  @Retention(RetentionPolicy.RUNTIME)
  public @interface VehicleVin {
  }

}
