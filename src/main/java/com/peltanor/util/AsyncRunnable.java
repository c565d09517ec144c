/*
 * Runnable that submits itself to a shared, lazily created cached thread pool as soon as it is
 * constructed.
 */
package com.peltanor.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class AsyncRunnable
        implements Runnable {
    private enum Singleton {
        Pool;
        final private Executor executor = Executors.newCachedThreadPool();
    }

    public AsyncRunnable() {
        super();
        // run() can start on a pool thread before a subclass constructor finishes, so fields the
        // subclass sets there may not be visible yet.
        execute();
    }

    private void execute() {
        Singleton.Pool.executor.execute(this);
    }
}
