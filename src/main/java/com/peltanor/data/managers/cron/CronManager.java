/*
 * Starts and stops the recurring tasks listed in CronTasks on the shared executor in
 * AutomaticService.
 */
package com.peltanor.data.managers.cron;

import com.peltanor.service.AutomaticService;

import java.util.concurrent.RejectedExecutionException;

public class CronManager {

    public static void runAll() {
        // Tasks are registered only when the list is empty, so repeated calls add no duplicates;
        // an executor rejection skips just that task.
        if (CronTasks.tasks == null || CronTasks.tasks.isEmpty()) {
            CronTasks.registerAll();
        }
        for (CronTask t : CronTasks.tasks) {
            try {
                t.schedule();
            } catch (RejectedExecutionException e) {
                //noop
            }
        }
    }

    public static void stopAll() {
        for (CronTask t : CronTasks.tasks) {
            t.cancel(true);
            AutomaticService.executor.shutdownNow();
        }
    }

    public static void schedule(CronTask task) {
        AutomaticService.executor.execute(task);
    }

}
