/*
 * A FutureListener whose future type is fixed to a SilentFuture of the same value type.
 */
package com.peltanor.util;

public interface SilentFutureListener<D> extends FutureListener<D, SilentFuture<D>> {
}
