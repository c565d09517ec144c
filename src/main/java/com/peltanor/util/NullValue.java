/*
 * Stateless marker class whose single shared instance is INSTANCE.
 */
package com.peltanor.util;

public class NullValue {
    public static final NullValue INSTANCE = new NullValue();
}
