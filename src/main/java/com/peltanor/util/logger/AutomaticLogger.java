/*
 * Single-method callback receiving a tag, a message and an exception that may be null.
 */
package com.peltanor.util.logger;

public interface AutomaticLogger {
    public void log(String TAG, String message, Exception e);
}
