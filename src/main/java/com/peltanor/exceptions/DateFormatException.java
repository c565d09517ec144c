/*
 * Checked exception whose only constructor takes the message text.
 */
package com.peltanor.exceptions;

public class DateFormatException extends Exception {
    public DateFormatException(String throwableMessage) {
        super(throwableMessage);
    }
}
