/*
 * Unchecked exception with no message, needing no throws clause.
 */
package com.peltanor.exceptions;

public class UnsupportedObjectException extends RuntimeException {
}
