/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.peltanor.exceptions;

public class AutomaticBluetoothException extends RuntimeException {
    public AutomaticBluetoothException(String s) {
        super(s);
    }
}
