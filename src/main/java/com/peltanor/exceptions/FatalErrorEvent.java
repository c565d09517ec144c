/*
 * Unchecked exception, not a bus event, carrying a detail message.
 */
package com.peltanor.exceptions;

public class FatalErrorEvent extends RuntimeException {
    public FatalErrorEvent(String detailMessage) {
        super(detailMessage);
    }
}
