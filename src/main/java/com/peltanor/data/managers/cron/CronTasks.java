/*
 * Declares the recurring background tasks as static constants, each with a first-run delay and a
 * fixed delay between runs. registerAll appends all five to the shared tasks list that CronManager
 * schedules and cancels.
 */
package com.peltanor.data.managers.cron;

import android.content.Intent;

import com.peltanor.AutomaticApplication;
import com.peltanor.data.UserInfo;
import com.peltanor.data.managers.TripManager;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.service.gcm.AutGcmRegistrationIntentService;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Queue up recurring operations that happen in the background (periodically).
 */
public class CronTasks {
    /**
     * Start delay shared by the update check, the user info push and the prefs pull: each first
     * runs five seconds after scheduling.
     */
    public static final long shortDelayMillis = TimeUnit.SECONDS.toMillis(5);
    /**
     * Mutable and public; it starts empty and is filled only by registerAll, which CronManager
     * calls when the list is empty.
     */
    public static ArrayList<CronTask> tasks = new ArrayList<>();
    /**
     * First runs 20 minutes after scheduling, then 2 hours after each run ends. When the user is
     * logged out, a run only logs its name.
     */
    public static final CronTask uploadLogsTask = new CronTask(0, "Upload Logs Task", TimeUnit.MINUTES.toMillis(20), TimeUnit.HOURS.toMillis(2), new Runnable() {
        @Override
        public void run() {
            // Background log upload task
            if (UserInfo.getInstance().isLoggedIn())
                TripManager.getInstance().cronUpload();
        }
    });
    /**
     * Runs after 5 seconds and then every 3 days, whether or not the user is logged in.
     */
    public static final CronTask appUpdateCheckTask = new CronTask(1, "App Update Check", shortDelayMillis, TimeUnit.DAYS.toMillis(3), new Runnable() {
        @Override
        public void run() {
            // Occasional background app-update check
            UserInfo.getInstance().checkVersionInBackground();
        }
    });
    /**
     * Runs after 5 seconds and then every 3 hours, and syncs only while the user is logged in.
     */
    public static final CronTask pushUserInfoTask = new CronTask(2, "Push UserInfo", shortDelayMillis, TimeUnit.HOURS.toMillis(3), new Runnable() {
        @Override
        public void run() {
            // Occasional server-side user info push
            if (UserInfo.getInstance().isLoggedIn())
                UserInfo.getInstance().syncWithServer();
        }
    });
    /**
     * Runs after 5 seconds and then every 6 hours, with no login check.
     */
    public static final CronTask pullGlobalPrefsTask = new CronTask(3, "Pull GlobalPrefs", shortDelayMillis, TimeUnit.HOURS.toMillis(6), new Runnable() {
        @Override
        public void run() {
            // Occasional server-prefs pull task
            AutomaticClientInternal.client().pullGlobalPrefs();
        }
    });
    /**
     * Runs after 10 seconds and then every 2 hours; each run starts the registration intent
     * service.
     */
    public static final CronTask checkGcmTokenTask = new CronTask(5, "Check GCM Token", TimeUnit.SECONDS.toMillis(10), TimeUnit.HOURS.toMillis(2), new Runnable() {
        @Override
        public void run() {
            // Occasional GCM token check
            AutomaticApplication.getAppContext().startService(new Intent(AutomaticApplication.getAppContext(), AutGcmRegistrationIntentService.class));
        }
    });

    /**
     * Appends without checking for entries already in the list, so calling it more than once adds
     * the same task objects again.
     */
    public static void registerAll() {
        tasks.add(uploadLogsTask);
        tasks.add(appUpdateCheckTask);
        tasks.add(pushUserInfoTask);
        tasks.add(pullGlobalPrefsTask);
        tasks.add(checkGcmTokenTask);
    }
}
