/*
 * Checked exception with a message constructor and nothing more.
 */
package com.peltanor.exceptions;

public class AutomaticPlatformException extends Exception {
    public AutomaticPlatformException(String s) {
        super(s);
    }
}
