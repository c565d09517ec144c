package com.peltanor.util;

import com.peltanor.ui.debug.DebugActivity;
import com.crashlytics.android.Crashlytics;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A single-thread executor that reports any exceptions that occur in its thread
 */
public class LogThreadExecutor extends ThreadPoolExecutor {

    private String threadName;

    public LogThreadExecutor(String name) {
        // One thread, no keep-alive and an unbounded queue, so tasks run one at a time in
        // submission order.
        super(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new NamedThread(name));

        threadName = name;
    }

    /**
     * Method invoked upon completion of execution of the given Runnable. This method is invoked by the thread
     * that executed the task. If non-null, the Throwable is the uncaught RuntimeException or Error that caused
     * execution to terminate abruptly.
     *
     * Tasks wrapped in a completed Future are probed as well, so that exceptions they caught
     * are reported too.
     *
     * @param r the runnable that has completed
     * @param t the exception that caused termination, or null if execution completed normally
     */
    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);

        // submit() wraps tasks in a Future that catches their exceptions, leaving t null. get()
        // recovers them.
        if (t == null && r instanceof Future<?>) {
            try {
                Future<?> future = (Future<?>) r;
                // Only finished futures are probed, so get() never blocks the worker thread.
                if (future.isDone()) {
                    future.get();
                }
            } catch (CancellationException ce) {
                t = ce;
            } catch (ExecutionException ee) {
                // Reports the task's own exception rather than the ExecutionException wrapper.
                t = ee.getCause();
            } catch (InterruptedException ie) {
                // Restores the interrupt flag. Nothing is reported in this case.
                Thread.currentThread().interrupt(); // ignore/reset
            }
        }

        if (t != null) {
            reportThrowable(t);
        }
    }

    private void reportThrowable(Throwable t) {
        t.printStackTrace();
        DebugActivity.logMessage("Error: Exception in thread " + threadName + ": " + t.getClass().getName());
        Map<String, Object> exception = new HashMap<String, Object>();
        Map<String, Object> details = new HashMap<String, Object>();
        exception.put("log", threadName);
        details.put("stacktrace", stackTraceToString(t));
        details.put("log", threadName);

        // Throwables that are neither Exception nor Error are printed and shown in DebugActivity
        // but not sent to Crashlytics.
        if (t  instanceof Exception) {
            Crashlytics.logException(t);
        } else if (t instanceof Error) {
            // Errors are reported wrapped in a LogThreadException
            LogThreadException logThreadException = new LogThreadException(t.getMessage());
            // Copies the Error's trace so the report points to where it was thrown, not here.
            logThreadException.setStackTrace(t.getStackTrace());
            Crashlytics.logException(logThreadException);
        }
    }

    private String stackTraceToString(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }
}
