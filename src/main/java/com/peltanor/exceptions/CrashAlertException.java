/*
 * Checked exception that passes its message straight to Exception.
 */
package com.peltanor.exceptions;

public class CrashAlertException extends Exception{
    public CrashAlertException(String message) {
        super(message);
    }
}
