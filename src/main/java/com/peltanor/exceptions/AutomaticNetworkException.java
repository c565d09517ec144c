/*
 * Checked exception holding just a message, which callers must catch or declare.
 */
package com.peltanor.exceptions;

public class AutomaticNetworkException extends Exception {
    public AutomaticNetworkException(String s) {
        super(s);
    }
}
