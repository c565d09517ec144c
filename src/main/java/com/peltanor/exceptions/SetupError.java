/*
 * Checked exception carrying a detail message, unlike the empty FatalSetupError.
 */
package com.peltanor.exceptions;

public class SetupError extends Exception {
    public SetupError(String detailMessage) {
        super(detailMessage);
    }
}
