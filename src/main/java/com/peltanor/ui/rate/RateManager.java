/*
 * Decides whether to show a notification asking the user to rate the app, and shows it.
 * maybePromptForRating reads and updates the rating fields on the shared UserInfo instance, then
 * saves them and pushes them to the server before it calls showRatingNotification. Tapping the
 * notification starts RateService.
 */
package com.peltanor.ui.rate;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.peltanor.AutomaticApplication;
import com.peltanor.R;
import com.peltanor.data.GlobalPrefsManager;
import com.peltanor.data.UserInfo;
import com.peltanor.util.ALog;
import com.peltanor.util.TimeUtils;

import java.util.concurrent.TimeUnit;

public class RateManager
{
    /**
     * 30 days is 2,592,000,000 ms; the gap since the last prompt must reach this before the user
     * is asked again.
     */
    private static final long promptIntervalMillis = TimeUnit.DAYS.toMillis(30);

    public void maybePromptForRating()
    {
        long currentTime = System.currentTimeMillis();
        // Both values are read once up front, so the check and the log below use the values from
        // before this call's update.
        long timeOfLastPrompt = UserInfo.getInstance().lastNotificationTime;
        int ratingNotificationCount = UserInfo.getInstance().ratingNotificationsCount;

        // Without a happiness value there is nothing to decide or log.
        if (UserInfo.getInstance().isExperienceAboveThreshold() == null) {
            // This return also keeps the condition below from unboxing a null Boolean, which would
            // throw.
            return;
        }

        // Prompt only if the user hasn't rated yet, was prompted fewer than twice,
        // is happy with the app, and the last prompt was at least 30 days ago.
        if (!UserInfo.getInstance().hasAlreadyRated &&
                ratingNotificationCount < 2 &&
                UserInfo.getInstance().isExperienceAboveThreshold() &&
                currentTime - timeOfLastPrompt >= promptIntervalMillis) {
            // The new time and count are stored, saved and pushed before the notification is
            // shown. Example: the count goes from 0 to 1 on the first prompt and from 1 to 2 on
            // the second; after that the count < 2 test fails and no further prompt is shown.
            UserInfo.getInstance().lastNotificationTime = currentTime;
            UserInfo.getInstance().ratingNotificationsCount = ratingNotificationCount + 1;
            UserInfo.getInstance().saveToPreferences();
            UserInfo.getInstance().pushToServer();
            showRatingNotification();
        }
        // Runs on every call that gets past the null check, whether or not a prompt was shown; the
        // count and time it logs are the values from before any update.
        ALog.logInfo("hasAlreadyRated = " + UserInfo.getInstance().hasAlreadyRated + ", isHappy: " + UserInfo.getInstance()
                                                                                                             .isExperienceAboveThreshold() +
                ", ratingNotificationCount: " + ratingNotificationCount + ", timeOfLastPrompt: " +
                TimeUtils.formatDateDefault(timeOfLastPrompt) + ", happyThresh: " + GlobalPrefsManager
                .getInstance().getRateThresh());
    }


    /**
     * Builds an auto-cancelling notification with the default notification sound, whose tap action
     * starts RateService rather than an activity.
     */
    public void showRatingNotification()
    {
        Context context = AutomaticApplication.getAppContext();
        String tickerText = context.getString(R.string.user_rate_text);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_notification)
                                                                                    .setContentTitle(
                                                                                            context.getString(R.string.user_rate_title))
                                                                                    .setContentText(
                                                                                            tickerText)
                                                                                    .setAutoCancel(
                                                                                            true);
        Intent ratingIntent = new Intent(context, RateService.class);
        ratingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for
        // RateService, so only the latest one stays live.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, ratingIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pendingIntent);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(sound);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // A later notify with the same tag and id replaces this notification instead of adding a
        // second one.
        notificationManager.notify("rate_notification", 180, builder.build());

    }
}
