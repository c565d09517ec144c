/*
 * Checked exception with no fields and no message constructor.
 */
package com.peltanor.exceptions;

public class ParkedLocationException extends Exception {
}
