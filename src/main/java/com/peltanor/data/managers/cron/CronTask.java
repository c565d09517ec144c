/*
 * A Thread used only as a Runnable: the scheduled executor calls run on its pool threads, and run
 * logs the task name and then executes the wrapped runnable through Thread.run.
 */
package com.peltanor.data.managers.cron;

import com.peltanor.service.AutomaticService;
import com.peltanor.util.ALog;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CronTask extends Thread {

    private int id;
    private String name;
    private ScheduledFuture<?> future;
    private long initialDelayMillis;
    private long periodMillis;

    public CronTask(int id, String taskName, long initialDelayMillis, long periodMillis, Runnable runTask) {
        super(runTask);

        this.id = id;
        this.name = taskName;
        this.initialDelayMillis = initialDelayMillis;
        this.periodMillis = periodMillis;
    }

    public void schedule() {
        // Cancelling the earlier future makes a repeated schedule call restart the timing instead
        // of running two copies. The delay counts from the end of one run to the start of the
        // next.
        if (future != null) {
            future.cancel(true);
        }
        future = AutomaticService.executor.scheduleWithFixedDelay(this, initialDelayMillis, periodMillis, TimeUnit.MILLISECONDS);
    }

    public void cancel(boolean interrupt) {
        if (future != null) future.cancel(interrupt);
    }

    @Override
    public void run() {
        ALog.logInfo("[CRON] Begin: " + name);
        super.run();
    }
}
