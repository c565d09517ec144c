/*
 * Checked exception wrapping a detail message and adding no other state.
 */
package com.peltanor.exceptions;

public class AutomaticHardwareFailure extends Exception {
    public AutomaticHardwareFailure(String detailedMessage) {
        super(detailedMessage);
    }
}
