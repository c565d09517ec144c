package com.peltanor.util;

import java.util.concurrent.Future;

/**
 * Client code can implement this interface to
 * be notified (via the
 * {@link com.peltanor.util.FutureListener#completed(Future)}) of when an
 * operation has completed.
 * 
 * @param <D>
 *            The data type the underlying future gives
 * @param <F>
 *            The type of the future whose completion we are being notified of
 */
public interface FutureListener<D, F extends Future<D>> {
    /**
     * This method will be invoked when the future has been completed.
     */
    void completed(F future);
}
