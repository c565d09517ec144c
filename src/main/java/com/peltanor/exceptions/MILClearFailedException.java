/*
 * Checked exception carrying a message and no other state.
 */
package com.peltanor.exceptions;

public class MILClearFailedException extends Exception {
    public MILClearFailedException(String message) {
        super(message);
    }
}
