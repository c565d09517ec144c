/*
 * Checked base exception carrying a message; AccountException extends it.
 */
package com.peltanor.exceptions;

public class AutomaticException extends Exception {
    public AutomaticException(String s) {
        super(s);
    }
}
