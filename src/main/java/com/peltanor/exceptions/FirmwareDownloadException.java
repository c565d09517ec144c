/*
 * Checked exception whose constructor forwards its message to Exception.
 */
package com.peltanor.exceptions;

public class FirmwareDownloadException extends Exception {
    public FirmwareDownloadException(String message) {
        super(message);
    }
}
