/*
 * Checked exception that carries only a detail message, handed to Exception.
 */
package com.peltanor.hardware.protocol.firmwareupdate.exceptions;

public class FirmwareUpdateException extends Exception {

    public FirmwareUpdateException(String detailMessage) {
        super(detailMessage);
    }
}
