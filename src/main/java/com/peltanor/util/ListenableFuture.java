package com.peltanor.util;

/**
 * The interface that adds
 * {@link com.peltanor.util.SilentFutureListener} capabilities to
 * a {@link com.peltanor.util.SilentFuture}.
 * 
 * @param <D>
 *            The return type of the {@link java.util.concurrent.Future}
 */
public interface ListenableFuture<D> extends SilentFuture<D> {

    /**
     * Add a listener to be notified upon Future's completion
     * 
     * @param listener
     *            The listener
     * @return A {@link com.peltanor.util.ListenableFuture}
     */
    ListenableFuture<D> addListener(SilentFutureListener<D> listener);

    /**
     * Takes the same listener type as addListener and likewise returns a ListenableFuture<D>.
     */
    ListenableFuture<D> addCompletionListener(SilentFutureListener<D> listener);
}
