/*
 * Checked exception whose only constructor takes a single message string.
 */
package com.peltanor.exceptions;

public class FilesystemException extends Exception {
    public FilesystemException(String something) {
        super(something);
    }
}
