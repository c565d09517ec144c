/*
 * A future that is completed by hand through setResult and notifies listeners when it finishes.
 * set stores the result, and FutureTask then calls done, which runs one listener set or the other
 * depending on whether the future was cancelled. done and the add methods are synchronized, so a
 * listener added around completion is either already in a set or called directly.
 */
package com.peltanor.util;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class SettableFuture<V> extends FutureTask<V> implements ListenableFuture<V> {
    private Set<SilentFutureListener<V>> listeners = new HashSet<>();
    private Set<SilentFutureListener<V>> cancelListeners = new HashSet<>();

    public SettableFuture() {
        // Placeholder callable returning null; the value comes from setResult.
        super(new Callable<V>() {
            @Override
            public V call() {
                return null;
            }
        });
    }

    public void setResult(final V result) {
        set(result);
    }

    /**
     * Interruption, execution failure and cancellation all return null instead of throwing.
     */
    @Override
    public V get() {
        try {
            return super.get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
        } catch (CancellationException e) {
        }

        return null;
    }

    @Override
    protected synchronized void done() {
        super.run();

        // Cancellation runs only cancelListeners; normal completion runs only listeners.
        if (isCancelled()) {
            for (SilentFutureListener<V> listener : cancelListeners) {
                listener.completed(this);
            }
        } else {
            for (SilentFutureListener<V> listener : listeners) {
                listener.completed(this);
            }
        }
    }

    @Override
    public synchronized ListenableFuture<V> addListener(SilentFutureListener<V> listener) {
        if (isDone()) {
            listener.completed(this);
        } else {
            listeners.add(listener);
        }

        return this;
    }

    @Override
    public synchronized ListenableFuture<V> addCompletionListener(SilentFutureListener<V> listener) {
        if (this.isCancelled()) {
            listener.completed(this);
        } else {
            cancelListeners.add(listener);
        }

        return this;
    }
}
