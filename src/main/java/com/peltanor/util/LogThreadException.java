/*
 * Checked exception with only a message; LogThreadExecutor wraps thread Errors in it before
 * reporting them to Crashlytics.
 */
package com.peltanor.util;

public class LogThreadException extends Exception {
    public LogThreadException(String message) {
        super(message);
    }
}
