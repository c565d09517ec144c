/*
 * Handles a tap on the rating notification on the IntentService worker thread. It marks the user
 * as having rated, saves and pushes that change, opens the app's store page, and then removes the
 * notification.
 */
package com.peltanor.ui.rate;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.peltanor.data.UserInfo;

public class RateService extends IntentService
{

    public RateService()
    {
        super("");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Mark them as having rated and no longer asking
        UserInfo.getInstance().hasAlreadyRated = true;
        UserInfo.getInstance().saveToPreferences();
        UserInfo.getInstance().pushToServer();
        Uri uri = Uri.parse("market://details?id=com.peltanor");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK is needed because the activity is started from a service, which has no task of
        // its own.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // No app can open the store link.
        }

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The notification is cancelled whether or not the store page could be opened.
        manager.cancel(180);
    }
}
