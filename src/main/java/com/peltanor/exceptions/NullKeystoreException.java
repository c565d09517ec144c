/*
 * Checked exception whose constructor takes only a message.
 */
package com.peltanor.exceptions;

public class NullKeystoreException extends Exception {
    public NullKeystoreException(String message) {
        super(message);
    }
}
