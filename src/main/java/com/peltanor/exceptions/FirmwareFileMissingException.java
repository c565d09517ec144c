/*
 * Checked exception carrying a message, separate from the FirmwareFileMissingEvent bus event.
 */
package com.peltanor.exceptions;

public class FirmwareFileMissingException extends Exception {
    public FirmwareFileMissingException(String message) {
        super(message);
    }
}
