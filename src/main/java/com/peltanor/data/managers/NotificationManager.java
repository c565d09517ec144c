/*
 * Builds the app's system notifications and posts them through one shared
 * android.app.NotificationManager, fetched from the application context when the class loads. Each
 * show or notify method builds a Notification, with NotificationCompat except for the fatal error,
 * and posts it under an integer id. A later post with the same id replaces the earlier one, and
 * cancelNotification or cancelLowFuelNotification removes it. The ongoing service notification
 * under id 31337 is also kept in notificationCache. getCachedNotification can therefore return the
 * latest version even when it was not posted because the service is not in foreground mode.
 */
package com.peltanor.data.managers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.peltanor.AutomaticApplication;
import com.peltanor.R;
import com.peltanor.data.AutomaticIntents;
import com.peltanor.data.UserInfo;
import com.peltanor.service.AutomaticService;
import com.peltanor.ui.debug.DebugActivity;
import com.peltanor.ui.insights.InsightsActivity;
import com.peltanor.ui.launch.LaunchActivity;
import com.peltanor.util.ALog;
import com.peltanor.util.Utils;
import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class NotificationManager {

    /**
     * Latest built notification per id. Only 31337 is replaced after class load; 31338 keeps the
     * update notification built without a build number.
     */
    private static Map<Integer, Notification> notificationCache = new HashMap<Integer, Notification>();
    /**
     * Fetched during static initialization, so the application context must already exist the
     * first time this class is touched.
     */
    private static android.app.NotificationManager systemNotifier =
            (android.app.NotificationManager) AutomaticApplication.getAppContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);

    static {
        // Static initializers run in textual order, so the cache and systemNotifier fields exist
        // before this block. Filling 31337 here means getCachedNotification(31337) returns a
        // default status notification before any update call.
        notificationCache.put(31337, buildDefaultNotification());
        notificationCache.put(31338, buildUpdateNotification(null));
    }

    /********* Static Methods ****************/

    public static void notifyUpdate(int notificationId, Integer buildNumber) {
        // Builds a fresh notification on each call instead of using the cached 31338 copy, so the
        // text can include the given build number.
        systemNotifier.notify(notificationId, buildUpdateNotification(buildNumber));
    }

    public static Notification getCachedNotification(int notificationId) {
        // Returns null for any id other than 31337 and 31338, the only ids ever put in the cache.
        return notificationCache.get(notificationId);
    }

    /********* Specific Notifications ********/

    public static Notification buildUpdateNotification(Integer buildNumber) {
        // A null buildNumber gives "Click to update."; 512 gives "Click to update to build 512".
        // Tapping fires a market: VIEW intent for the store listing, using request code 22 and
        // flags 0, and auto-cancel then removes the notification.
        String contentTitle = AutomaticApplication.getAppContext().
                getString(R.string.app_update_available);
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "market://details?id=com.peltanor"));
        Context context = AutomaticApplication.getAppContext();
        String contentText = buildNumber != null ?
                "Click to update to build " + buildNumber : "Click to update.";

        return new NotificationCompat.Builder(context)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setSmallIcon(R.drawable.ab_logo_white)
                        .setOngoing(false)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setTicker(contentTitle)
                        .setContentIntent(PendingIntent.getActivity(context,
                                22, notificationIntent, 0))
                        .build();
    }

    private static Notification buildMissedCallNotification(int numMissed) {
        Context context = AutomaticApplication.getAppContext();
        String contentText = "Tap to view your missed calls";

        // Both a tap and a dismissal are sent to AutomaticService, each with a different boolean
        // extra. The current time is set as each intent's action. Request codes 13 and 12 keep the
        // content and delete PendingIntents apart. Auto-cancel is not set, so a tap does not
        // remove the notification by itself.
        Intent notifyIntent = new Intent(context, AutomaticService.class);
        notifyIntent.putExtra("com.peltanor.service.MISS_CALL_NOTIFICATION", true);
        notifyIntent.setAction(String.valueOf(System.currentTimeMillis()));
        Intent cancelIntent = new Intent(context, AutomaticService.class);
        cancelIntent.putExtra("com.peltanor.service.DISMISS_CALL_NOTIFICATION", true);
        cancelIntent.setAction(String.valueOf(System.currentTimeMillis()));

        Random r = new Random();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle("You've had " + numMissed + " missed call(s)")
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ab_logo_white)
                .setOngoing(false)
                .setOnlyAlertOnce(true)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setTicker("New miss call")
                .setContentIntent(PendingIntent.getService(context, 13, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                .setDeleteIntent(PendingIntent.getService(context, 12, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        return builder.build();
    }

    /**
     * warnType 2 selects the "very low" title and a raw-resource sound addressed by an
     * android.resource URI. Any other value uses the current vehicle's label with the default
     * notification sound, which assumes UserInfo has a current vehicle. Tapping starts a geo
     * search for nearby gas stations with request code 24.
     */
    private static Notification buildLowFuelNotification(int warnType) {
        Context context = AutomaticApplication.getAppContext();
        Intent notifyIntent = new Intent(Intent.ACTION_VIEW);
        notifyIntent.setData(Uri.parse("geo:0,0?q=gas+stations"));
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 24,
                notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        String title;
        Uri soundUri;
        if (warnType == 2) {
            title = "Warning: fuel very low";
            soundUri = Uri.parse(
                "android.resource://" +
                AutomaticApplication.getAppContext().getPackageName() +
                "/" + R.raw.uh_un
            );
        } else {
            title = UserInfo.getInstance().getCurrentVehicle().getLabel() + " fuel is low";
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        String contentText = "Click to find nearby gas stations";

        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ab_logo_white)
                .setOngoing(false)
                .setSound(soundUri)
                .setTicker(title)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .build();

        return notification;
    }

    /**
     * Builds the notification showing where the car is currently parked.
     */
    private static Notification buildParkingNotification(String untaggedAddress,
                                                         Bitmap parkingMap,
                                                         String googleTaggedAddress,
                                                         String googleAddressId) {

        // The notification is ongoing and at minimum priority. Tapping opens InsightsActivity. The
        // Navigate and Share actions both use a maps URL built from googleAddressId, and Share
        // wraps an ACTION_SEND text intent in a chooser. The title includes googleTaggedAddress
        // only when it is non-null and non-empty; otherwise a fixed string is used.
        Context context = AutomaticApplication.getAppContext();
        String title;
        Intent notificationIntent = new Intent(context, InsightsActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                AutomaticIntents.RANDOM_REQUEST_CODE, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Uri geoUri = Uri.parse("https://maps.google.com/maps?daddr=" + googleAddressId);
        String shareText = AutomaticApplication
                .getAppContext().getString(R.string.parking_location_share_text) + " "
                + untaggedAddress + "\n\nhttps://maps.google.com/maps?q=" + googleAddressId;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setData(geoUri);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        PendingIntent pendingShare = PendingIntent.getActivity(context, 20,
                Intent.createChooser(shareIntent, "Share Parking Location"),
                PendingIntent.FLAG_CANCEL_CURRENT);

        Intent navigationIntent = new Intent(Intent.ACTION_VIEW);
        navigationIntent.setData(geoUri);

        PendingIntent pendingNavigation = PendingIntent.getActivity(context, 19,
                navigationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        if (googleTaggedAddress != null && !googleTaggedAddress.isEmpty()) {
            title = String.format(AutomaticApplication.getAppContext().getString(R.string.notification_title_parking_location_tagged_text), googleTaggedAddress);

        } else {
            title = AutomaticApplication.getAppContext().getString(R.string.notification_title_parking_location_text);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(untaggedAddress)
                .setSmallIcon(R.drawable.ab_logo_white)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MIN)
                .setTicker(title + " " + untaggedAddress)
                .setContentIntent(contentIntent)
                .addAction(android.R.drawable.ic_dialog_map, "Navigate", pendingNavigation)
                .addAction(android.R.drawable.ic_menu_share, "Share", pendingShare);

        Notification notification;

        // With a map bitmap, BigPictureStyle shows it in the expanded view with the untagged
        // address as summary text; without one, a plain notification is built from the same
        // builder.
        if (parkingMap != null) {
            notification = new NotificationCompat.BigPictureStyle(builder)
                    .bigPicture(parkingMap)
                    .setSummaryText(untaggedAddress)
                    .build();
        } else {
            notification = builder.build();
        }

        // Marks the notification as belonging to a foreground service, matching its use as the id
        // 31337 service notification.
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;

        return notification;
    }

    private static Notification buildStatusNotification(String statusMessage) {
        // Plain status variant with the logo icon. A null message falls back to the default string
        // inside buildNotification.
        return buildNotification(statusMessage, R.drawable.ab_logo_white, NotificationCompat.PRIORITY_MIN);
    }

    /**
     * Used for showing notifications that will reside in the notification center and I can
     * update easily.
     *
     * @param statusMessage     The status message to show
     * @param icon              The notification icon
     * @param notificationLevel The level to set notification at
     * @return The notification
     */
    private static Notification buildNotification(String statusMessage, int icon, int notificationLevel) {
        // A null message is replaced by the default message resource, so callers may pass null for
        // the generic status text.
        if (statusMessage == null) {
            statusMessage = AutomaticApplication.getAppContext()
                    .getString(R.string.notification_default_message);
        }

        Context context = AutomaticApplication.getAppContext();
        Intent notificationIntent = new Intent(context, InsightsActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                AutomaticIntents.RANDOM_REQUEST_CODE, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Ongoing, with the app name as title and the caller's priority. Tapping opens
        // InsightsActivity through a PendingIntent with FLAG_CANCEL_CURRENT.
        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(statusMessage)
                .setSmallIcon(icon)
                .setOngoing(true)
                .setPriority(notificationLevel)
                .setTicker(statusMessage)
                .setContentIntent(contentIntent)
                .build();

        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;

        return notification;
    }

    public static void showReminderNotification() {
        // Posted under id 31342. It alerts once with the default sound and is removed on tap.
        // Flags 0 means an existing matching PendingIntent for InsightsActivity is reused as it
        // is.
        Intent notificationIntent = new Intent(AutomaticApplication.getAppContext(), InsightsActivity.class);
        Context context = AutomaticApplication.getAppContext();

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setContentTitle("Reminder")
                        .setContentText("Don't forget to setup crash alert.")
                        .setSmallIcon(R.drawable.ab_logo_white)
                        .setOngoing(false)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setTicker("Don't forget to setup crash alert.")
                        .setContentIntent(PendingIntent.getActivity(context,
                                AutomaticIntents.RANDOM_REQUEST_CODE, notificationIntent, 0));
        Notification notification = notificationBuilder.build();

        systemNotifier.notify(31342,
                notification);
    }

    /******* Wrappers around local functions **************/

    public static Notification buildDefaultNotification() {
        // Same as a status update with a null message, which shows the default message text; the
        // static block uses it to seed id 31337.
        return buildStatusNotification(null);
    }

    public static void updateServiceNotification(String statusMessage) {
        // The cache is always updated, but the notification is posted only when
        // UserInfo.startForeground is true. Otherwise the cached copy is what
        // getCachedNotification hands out for 31337.
        Notification notification = buildStatusNotification(statusMessage);
        notificationCache.put(31337, notification);

        if (UserInfo.getInstance().startForeground) { // where service is started in foreground
            systemNotifier.notify(31337, notification);
        }
    }

    public static void updateServiceNotificationAlert(String statusMessage) {
        // Differs from updateServiceNotification only in its icon; it shares id 31337 and the same
        // cache and foreground rules.
        Notification notification = buildNotification(statusMessage,
                R.drawable.auto_active_notification, NotificationCompat.PRIORITY_MIN);
        notificationCache.put(31337, notification);

        if (UserInfo.getInstance().startForeground) {  // where service is started in foreground
            systemNotifier.notify(31337, notification);
        }
    }
    public static void showMissedCallNotification(int numMissed) {
        // Id 31339, so each new count replaces the previous missed-call notification.
        systemNotifier.notify(31339, buildMissedCallNotification(numMissed));
    }

    public static void showLowFuelNotification(int warnType) {
        // Id 31340, which cancelLowFuelNotification uses to remove it; a repeat warning replaces
        // the earlier one.
        systemNotifier.notify(31340, buildLowFuelNotification(warnType));
    }

    public static void cancelLowFuelNotification() {
        systemNotifier.cancel(31340);
    }

    public static void updateServiceNotificationWithParkingLocation(String statusMessage,
                                                                    Bitmap parkingMap,
                                                                    String googleTaggedAddress,
                                                                    String googleAddressId) {
        ALog.logVerbose("NotificationManager",
                "updateServiceNotificationWithParkingLocation is called."
                + " parkingMap = " + parkingMap);

        // Replaces whatever status text was under id 31337 with the parking notification, in the
        // cache and, in foreground mode, on screen.
        Notification notification = buildParkingNotification(statusMessage,
                parkingMap, googleTaggedAddress, googleAddressId);
        notificationCache.put(31337, notification);

        // where service is started in foreground
        if (UserInfo.getInstance().startForeground) {

            try {
                // Any exception from posting is reported to Crashlytics instead of reaching the
                // caller; the cached copy is still updated.
                systemNotifier.notify(31337, notification);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    public static void cancelNotification(int id) {
        // Removes a notification by id alone, so it matches only posts made without a tag;
        // showMilNotification's tagged notification is not reached this way.
        systemNotifier.cancel(id);
    }

    public static void showSimChangeNotification() {
        Context context = AutomaticApplication.getAppContext();

        // Enter Numbers
        Intent notificationIntent = new Intent(context, InsightsActivity.class);
        // Tapping opens InsightsActivity. The "Don't Show Again" action sends
        // disable_sim_check=true to AutomaticService. The two PendingIntents share a request code,
        // but one targets an activity and the other a service.
        PendingIntent viewLocationPendingIntent = PendingIntent.getActivity(context,
                AutomaticIntents.RANDOM_REQUEST_CODE, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Never mind
        Intent neverMindIntent = new Intent(context, AutomaticService.class);
        neverMindIntent.putExtra("disable_sim_check", true);
        PendingIntent neverMindPendingIntent = PendingIntent.getService(context,
                AutomaticIntents.RANDOM_REQUEST_CODE, neverMindIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle("SIM Change Detected")
                .setContentText("Please re-validate your phone number")
                .setSmallIcon(R.drawable.ab_logo_white)
                .setContentIntent(viewLocationPendingIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Don't Show Again", neverMindPendingIntent)
                .setAutoCancel(true)
                .build();

        // Fixed id 42813, so a repeated SIM change replaces the earlier notification instead of
        // stacking.
        systemNotifier.notify(42813, notification);
    }

    /**
     * Shows a notification warning the user that the app was unable to get a good location fix.
     */
    public static void showBadLocationNotification() {
        // Display system location settings page
        Intent callGPSSettingIntent = new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        Context context = AutomaticApplication.getAppContext();

        // Tapping opens the system location source settings screen; auto-cancel removes the
        // notification, which is posted under id 313300.
        PendingIntent gpsSettingsPendingIntent = PendingIntent.getActivity(
                context, AutomaticIntents.RANDOM_REQUEST_CODE, callGPSSettingIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        String notifText = "Automatic couldn't get a good location point from your phone!  "
                + "Tap to adjust your GPS settings.";
        String title = "Couldn't get a good location fix!";

        ALog.logInfo("Displayed bad location notification warning to user.");

        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(notifText)
                .setSmallIcon(R.drawable.ab_logo_white)
                .setTicker(title)
                .setContentIntent(gpsSettingsPendingIntent)
                .setAutoCancel(true)
                .build();

        systemNotifier.notify(313300, notification);
    }

    /**
     * Shows the notification alerting the user about the insurance program.
     */
    public static void showInsuranceNotification() {
        Intent notificationIntent =
                new Intent(AutomaticApplication.getAppContext(), LaunchActivity.class);

        String title = AutomaticApplication.getAppContext()
                .getString(R.string.notification_title_for_insurance_program);
        // The body comes from InsuranceManager's phrased string with the program-completion
        // substitution, and the same text is used for the expanded view below.
        String contentText = InsuranceManager.getInstance()
                .getPhrasedString(R.string.notification_insurance_complete_text,
                        InsuranceManager.Substitution.ProgramCompletion);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(AutomaticApplication.getAppContext());
        builder
                .setContentTitle(title)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ab_logo_white)
                .setOngoing(false)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setTicker(title)
                .setContentIntent(PendingIntent.getActivity(
                                AutomaticApplication.getAppContext(),
                                AutomaticIntents.RANDOM_REQUEST_CODE, notificationIntent, 0
                        )
                );

        // BigTextStyle is applied only on Jelly Bean (API 16) and above, so the full text shows
        // when the notification is expanded. Older versions show the single-line text only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
        }

        Notification insuranceNotification = builder.build();
        systemNotifier.notify(31344,
                insuranceNotification);
    }

    /**
     * Asks the user to re-run setup after a problem connecting to the adapter.
     */
    public static void showSetupRerunNotification() {
        Intent notificationIntent = new Intent(AutomaticApplication.getAppContext(), InsightsActivity.class);
        SharedPreferences prefs = Utils.getDefaultPrefs();
        // The reRunSetup flag is written when the notification is shown, not when it is tapped, so
        // it is stored even if the user never opens it. apply writes it asynchronously.
        prefs.edit().putBoolean("com.peltanor.reRunSetup", true).apply();

        Context context = AutomaticApplication.getAppContext();
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                AutomaticIntents.RANDOM_REQUEST_CODE, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Posted under id 31320; tapping opens InsightsActivity and removes the notification.
        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle("Problem Connecting!")
                .setContentText("Automatic had a problem connecting to your Adapter.  To fix this, you need to re-run Setup.")
                .setSmallIcon(R.drawable.ab_logo_white)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();

        systemNotifier.notify(31320, notification);
    }

    public static void showLoggedOutNotification() {
        Intent notificationIntent = new Intent(AutomaticApplication.getAppContext(), LaunchActivity.class);
        Context context = AutomaticApplication.getAppContext();
        PendingIntent contentIntent = PendingIntent.getActivity(context, AutomaticIntents.RANDOM_REQUEST_CODE, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Tapping opens LaunchActivity to log in again. It is posted under id 13202, so repeated
        // logouts replace one notification.
        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle("You have been logged out")
                .setContentText("For security reasons, we have logged you out.  Please click to re-login.")
                .setSmallIcon(R.drawable.ab_logo_white)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();

        systemNotifier.notify(13202, notification);
    }

    /**
     * Shows a fatal error notification
     */
    public static void showFatalError(String error) {
        Intent notificationIntent =
                new Intent(AutomaticApplication.getAppContext(), DebugActivity.class);

        Context context = AutomaticApplication.getAppContext();
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                AutomaticIntents.RANDOM_REQUEST_CODE, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Uses the platform Notification.Builder and getNotification instead of
        // NotificationCompat, and tapping opens DebugActivity.
        Notification notification = new Notification.Builder(context)
                .setContentTitle("Fatal Error!")
                .setContentText(error)
                .setSmallIcon(R.drawable.auto_active_notification)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .getNotification();

        // The id comes from Utils.randomInt(100, 51331), so successive errors usually appear as
        // separate notifications rather than replacing one another. No fixed id exists to cancel
        // them with.
        systemNotifier.notify(Utils.randomInt(100, 51331), notification);
    }
}
