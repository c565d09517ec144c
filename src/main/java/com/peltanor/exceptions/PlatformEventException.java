/*
 * Checked exception that forwards a message string to Exception.
 */
package com.peltanor.exceptions;

public class PlatformEventException extends Exception {
    public PlatformEventException(String s) {
        super(s);
    }
}
