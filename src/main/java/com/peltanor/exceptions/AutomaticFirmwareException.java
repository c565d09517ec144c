/*
 * Checked exception that carries only a message, with no extra state.
 */
package com.peltanor.exceptions;

public class AutomaticFirmwareException extends Exception{
    public AutomaticFirmwareException(String message) {
        super(message);
    }
}
