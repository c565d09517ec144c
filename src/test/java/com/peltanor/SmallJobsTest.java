package com.peltanor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peltanor.account.AutomaticAccountService;
import com.peltanor.data.UserInfo;
import com.peltanor.data.managers.cron.CronTasks;
import com.peltanor.service.AutomaticService;
import com.peltanor.ui.auth.OneTouchAuthActivity;
import com.peltanor.ui.rate.RateService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.peltanor.AuthFlowsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Small jobs against the backend replacement: the rating prompt after a processed trip and its tap; another app
 * signing in through the app's account authenticator (one-touch approval, then remembered); AutomaticService brought
 * up at boot; the SIM check turned off from its notification. Each user signs up through the auth screens; each
 * test ends logged out with its screens closed (AuthFlowsTest.logOutAndClose).
 */
@RunWith(RobolectricTestRunner.class)
public class SmallJobsTest {
    static final String VIN = "1HGCM82633A004352";

    @After
    public void logOutAndClose() throws Exception {
        new AuthFlowsTest().logOutAndClose();
    }

    /**
     * The server rates the user's experience above its rating threshold; the app's preference sync brings that in.
     * After the next drive's trips are processed TripManager has RateManager post the rating notification; tapping it
     * runs RateService, which marks the user as having rated (pushed to the server's preferences) and opens the market.
     */
    @Test
    public void ratingPromptAfterTrip() throws Exception {
        String email = "rate" + System.nanoTime() + "@example.com";
        StartApplication.backend().setConfigParam("rateThresh", 0.6f);
        InsightsJobsTest.signUpWithCar(email, VIN);
        postPreferences("{\"experience_quality\":{\"overall\":0.9}}");
        // The app's preference sync (a cron task) runs now, in place of its scheduled time.
        CronTasks.pushUserInfoTask.cancel(false);
        CronTasks.pushUserInfoTask.run();
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return Boolean.TRUE.equals(UserInfo.getInstance().isExperienceAboveThreshold()); }
        }));
        Application app = RuntimeEnvironment.getApplication();
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification("rate_notification", 180));

        InsightsJobsTest.driveAndUpload(VIN, new double[][]{{37.7793, -122.4193}, {37.7890, -122.4100}, {37.8003, -122.4100}});
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue("no prompt: " + InsightsJobsTest.requests("/trips"), waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return shadowOf(notifications).getNotification("rate_notification", 180) != null; }
        }));
        Notification prompt = shadowOf(notifications).getNotification("rate_notification", 180);
        assertEquals(app.getString(R.string.user_rate_title), shadowOf(prompt).getContentTitle().toString());
        assertEquals(1, UserInfo.getInstance().ratingNotificationsCount);

        // The user taps it: the system starts the notification's service.
        prompt.contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedService();
        assertEquals(RateService.class.getName(), tapped.getComponent().getClassName());
        Start.startService(tapped);
        final String[] market = new String[1];
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (open != null && Intent.ACTION_VIEW.equals(open.getAction())) market[0] = open.getDataString();
                return market[0] != null;
            }
        }));
        assertEquals("market://details?id=com.peltanor", market[0]);
        assertTrue(UserInfo.getInstance().hasAlreadyRated);
        final String rated = email;
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                JsonObject prefs = InsightsJobsTest.account(rated).getAsJsonObject("preferences");
                return prefs.has("hasAlreadyRated") && prefs.get("hasAlreadyRated").getAsBoolean();
            }
        }));
    }

    /**
     * Another (trusted) app asks AccountManager for a token of the signed-in account with its client id and scopes:
     * the authenticator answers with the one-touch approval screen; approving gets a grant code from the OAuth server,
     * returned to the app, which exchanges it for its own token with those scopes. Asked again, the now authorized app
     * gets a fresh grant code straight away, also when it confirms credentials.
     */
    @Test
    public void anotherAppSignsIn() throws Exception {
        Activity auth = AuthFlowsTest.tour();
        AuthFlowsTest.signUp(auth, "other" + System.nanoTime() + "@example.com", "Secret123");
        AuthFlowsTest.reachesInsights(auth);
        String clientId = "other-app-" + System.nanoTime();
        IAccountAuthenticator authenticator = authenticator();
        Bundle options = new Bundle();
        options.putString("androidPackageName", "com.peltanor.licenseplus");
        options.putString("com.peltanor.client_id", clientId);
        options.putString("com.peltanor.client.scopes", "scope:trip scope:location");

        Replies replies = new Replies();
        authenticator.getAuthToken(replies, account(auth), auth.getString(R.string.automatic_account_token_type), options);
        Intent approve = (Intent) replies.next().getParcelable(AccountManager.KEY_INTENT);
        assertEquals(OneTouchAuthActivity.class.getName(), approve.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(OneTouchAuthActivity.class, approve).setup().get();
        AuthFlowsTest.reached.add(screen);
        assertEquals(screen.getString(R.string.onetouch_status_text, "com.peltanor.licenseplus"),
                ((TextView) screen.findViewById(R.id.otapp_statement_text)).getText().toString());
        assertTrue(screen.findViewById(R.id.ot_allow_button).performClick());
        Bundle granted = replies.next();
        assertTrue(screen.isFinishing());
        assertEquals(auth.getString(R.string.automatic_account_pretty_name), granted.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("scope:trip scope:location", exchange(clientId, granted.getString(AccountManager.KEY_AUTHTOKEN)).get("scope").getAsString());

        authenticator.getAuthToken(replies, account(auth), auth.getString(R.string.automatic_account_token_type), options);
        Bundle again = replies.next();
        assertNull(again.getParcelable(AccountManager.KEY_INTENT));
        assertEquals("scope:trip scope:location", exchange(clientId, again.getString(AccountManager.KEY_AUTHTOKEN)).get("scope").getAsString());

        // Confirming credentials (the app names itself in the options) hands the authorized app a grant code too.
        options.putString("com.peltanor.client.package", "com.peltanor.licenseplus");
        authenticator.confirmCredentials(replies, account(auth), options);
        Bundle confirmed = replies.next();
        assertEquals("scope:trip scope:location", exchange(clientId, confirmed.getString(AccountManager.KEY_USERDATA)).get("scope").getAsString());
    }

    /**
     * A signed-in user's phone restarts: the running service goes down with it; at BOOT_COMPLETED the app's receiver
     * starts AutomaticService, which comes up with its drive state machine running.
     */
    @Test
    public void bootStartsService() throws Exception {
        Activity auth = AuthFlowsTest.tour();
        AuthFlowsTest.signUp(auth, "boot" + System.nanoTime() + "@example.com", "Secret123");
        AuthFlowsTest.reachesInsights(auth);
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("settings_key_statemachine", false));
        Start.destroyServices();
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(app).getBoolean("settings_key_statemachine", true));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(AutomaticService.class.getName(), started.getComponent().getClassName());
        Start.startService(started);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("settings_key_statemachine", false));
    }

    /**
     * The SIM-change notification's "Don't Show Again": the service turns the SIM check off and pushes the user's
     * preferences; the server keeps it off, and the preferences loaded afresh at the next log in keep it off.
     */
    @Test
    public void simCheckTurnedOffFromTheNotificationIsKept() throws Exception {
        final String email = "sim" + System.nanoTime() + "@example.com";
        Activity auth = AuthFlowsTest.tour();
        AuthFlowsTest.signUp(auth, email, "Secret123");
        AuthFlowsTest.reachesInsights(auth);
        assertTrue(UserInfo.getInstance().simCheck);
        com.peltanor.data.managers.NotificationManager.showSimChangeNotification();
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification simChange = shadowOf(notifications).getNotification(42813);
        assertEquals("Don't Show Again", simChange.actions[0].title.toString());
        simChange.actions[0].actionIntent.send();
        Intent tapped;
        do tapped = shadowOf(app).getNextStartedService(); while (!tapped.hasExtra("disable_sim_check"));
        Start.startService(tapped);
        assertNull(shadowOf(notifications).getNotification(42813));
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                JsonObject prefs = InsightsJobsTest.account(email).getAsJsonObject("preferences");
                return prefs.has("simCheck") && !prefs.get("simCheck").getAsBoolean();
            }
        }));

        new AuthFlowsTest().logOutAndClose();
        Activity again = AuthFlowsTest.tour();
        AuthFlowsTest.logIn(again, email, "Secret123");
        AuthFlowsTest.reachesInsights(again);
        assertFalse(UserInfo.getInstance().simCheck);
    }

    // ---- helpers ----------------------------------------------------------------------------------------------

    /** What AccountManager does for another app: binds the manifest's authenticator (as Start.addAccountIntent). */
    static IAccountAuthenticator authenticator() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        AutomaticAccountService service = Robolectric.buildService(AutomaticAccountService.class, bind).create().get();
        return IAccountAuthenticator.Stub.asInterface(service.onBind(bind));
    }

    static Account account(Activity activity) {
        return AccountManager.get(activity).getAccountsByType(activity.getString(R.string.automatic_account_name))[0];
    }

    /** The authenticator's answers, as AccountManager hands them to the asking app. */
    static class Replies extends IAccountAuthenticatorResponse.Stub {
        final List<Bundle> results = new ArrayList<>();

        @Override public void onResult(Bundle value) { results.add(value); }
        @Override public void onRequestContinued() { }
        @Override public void onError(int code, String message) { throw new AssertionError(code + " " + message); }

        Bundle next() throws Exception {
            assertTrue("no answer", waitFor(new Callable<Boolean>() {
                @Override public Boolean call() { return !results.isEmpty(); }
            }));
            return results.remove(0);
        }
    }

    /** The other app exchanges its grant code at the OAuth server (authorization_code grant) for its own token. */
    static JsonObject exchange(String clientId, String code) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(StartApplication.backend().url() + "/oauth/access_token/").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(("client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&grant_type=authorization_code&code="
                    + URLEncoder.encode(code, "UTF-8")).getBytes("UTF-8"));
        }
        assertEquals(code, 200, http.getResponseCode());
        return new JsonParser().parse(new InputStreamReader(http.getInputStream(), "UTF-8")).getAsJsonObject();
    }

    /** The server's side: merges these fields into the signed-in user's stored preferences. */
    static void postPreferences(String json) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(StartApplication.backend().url() + "/v3/user/preferences").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        http.setRequestProperty("Authorization", "Basic " + UserInfo.getInstance().getApiAuthString());
        try (OutputStream out = http.getOutputStream()) {
            out.write(("data=" + URLEncoder.encode(json, "UTF-8")).getBytes("UTF-8"));
        }
        assertEquals(200, http.getResponseCode());
        http.disconnect();
    }
}
