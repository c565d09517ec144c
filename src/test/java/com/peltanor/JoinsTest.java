package com.peltanor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;

import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.UserInfo;
import com.peltanor.data.managers.cron.CronTasks;
import com.peltanor.eventbus.EventBus;
import com.peltanor.hardware.HardwareEvents;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.RequestsInternal;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.net.ResponsesPublic;
import com.peltanor.service.AJobService;
import com.peltanor.service.AutomaticService;
import com.peltanor.service.gcm.AutGcmInstanceIDListenerService;
import com.peltanor.service.gcm.AutGcmRegistrationIntentService;
import com.peltanor.states.AndroidStateMachine;
import com.peltanor.ui.auth.AuthActivity;
import com.peltanor.ui.crashalert.CrashAlertMapActivity;
import com.peltanor.ui.crashalert.CrashAlertSetupActivity;
import com.peltanor.ui.insights.InsightsActivity;
import com.peltanor.ui.setup.dnd.DoNotDisturbActivity;
import com.peltanor.ui.setup.dnd.DoNotDisturbSetupFragment;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static com.peltanor.AuthFlowsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Paths that the app joins, each run from the app's own entry points against the backend
 * replacement: the GCM token, the crash alert's timeout through the wakeup receiver, the service's job, the
 * auth screen's environment menu and the do-not-disturb step of the Insights crash-alert prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinsTest {

    @After
    public void logOut() throws Exception {
        new AuthFlowsTest().logOutAndClose();
    }
    final Application app = RuntimeEnvironment.getApplication();

    /** The first token is sent and marked sent; a later check sends nothing; a token refresh sends it again. */
    @Test
    public void gcmTokenSentOnceAndAgainAfterRefresh() throws Exception {
        signUp();
        int posted = count("POST /v3/user/push_token 200");
        CronTasks.checkGcmTokenTask.run();
        runRegistration();
        assertEquals(posted + 1, count("POST /v3/user/push_token 200"));

        CronTasks.checkGcmTokenTask.run();
        runRegistration();
        assertEquals(posted + 1, count("POST /v3/user/push_token 200"));

        Robolectric.buildService(AutGcmInstanceIDListenerService.class).create().get().onTokenRefresh();
        assertFalse(sentTokenToServer());
        runRegistration();
        assertEquals(posted + 2, count("POST /v3/user/push_token 200"));
    }

    /**
     * The alert's location timeout comes back through the wakeup receiver. With no fix the alert aborts; with the
     * adapter's GPS point in the trace it goes on to create the incident, and when the server refuses that, ends
     * with emergency services unreachable. Each alert is ended from its screen's dialog.
     */
    @Test
    public void crashAlertTimeoutReachesItsEndStates() throws Exception {
        signUp();
        UserInfo.getInstance().easEnabled = true;
        UserInfo.getInstance().saveToPreferences();
        ServiceController<AutomaticService> service = Robolectric.buildService(AutomaticService.class).create();
        States states = new States();
        EventBus.getSharedBus().register(states);

        ActivityController<CrashAlertMapActivity> screen = crash(states);
        assertFalse(keyguardEnabled());                 // the alert shows over the lock screen
        fireTimeout(service, "determining_location");
        assertTrue(states.seen.toString(), waitFor(states.reached("checking_location_trace", "aborted", "initialized")));
        click(DialogInterface.BUTTON_NEUTRAL);
        assertNull(AutomaticService.crashAlertManager);
        screen.pause().stop().destroy();
        assertTrue(keyguardEnabled());                  // and puts it back when it closes

        crash(states);
        Map<String, Object> point = new HashMap<>();
        point.put("ts", System.currentTimeMillis());
        point.put("lat", 37.77);
        point.put("lon", -122.42);
        point.put("hacc", 10f);
        EventBus.getSharedBus().post(new HardwareEvents.GpsDataReadEvent(Collections.singletonList(point)));
        // A session the server no longer knows: it refuses the incident.
        UserInfo.getInstance().setAuthCredentials(UserInfo.getInstance().userId, "revoked");
        int refused = count("POST /v3/emergency/create 401");
        fireTimeout(service, "determining_location");
        assertTrue(states.seen.toString(), waitFor(states.reached("checking_location_trace", "creating_incident_on_server",
                "emergency_services_cannot_be_contacted", "initialized")));
        assertEquals(refused + 1, count("POST /v3/emergency/create 401"));
        click(DialogInterface.BUTTON_NEUTRAL);
        assertNull(AutomaticService.crashAlertManager);
        EventBus.getSharedBus().unregister(states);
        service.destroy();
    }

    /** The service schedules its job; the job wakes it through the receiver and it schedules the job again. */
    @Test
    public void jobWakesServiceWhichSchedulesItAgain() throws Exception {
        signUp();
        ServiceController<AutomaticService> service = Robolectric.buildService(AutomaticService.class).create();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = jobs.getPendingJob(15);
        assertEquals(AJobService.class.getName(), job.getService().getClassName());
        assertEquals(300000, job.getMinLatencyMillis());

        // The system drops a one-shot job when it runs it.
        jobs.cancel(15);
        assertFalse(Robolectric.buildService(AJobService.class).create().get().onStartJob(null));
        Intent wakeup = started(AutomaticService.class, "com.peltanor.service.FLAG_SERVICE_WAKEUP");
        service.withIntent(wakeup).startCommand(0, 2);
        assertNotNull(jobs.getPendingJob(15));

        service.destroy();
        assertNull(jobs.getPendingJob(15));
    }

    /** The auth screen's menu holds the two debug items; each opens its dialog. */
    @Test
    public void authMenuOpensEnvironmentDialog() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        auth.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        Menu menu = shadowOf(auth).getOptionsMenu();
        assertEquals("Select Environment", menu.getItem(0).getTitle().toString());
        shadowOf(auth).clickMenuItem(menu.getItem(0).getItemId());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Select Environment", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(auth).clickMenuItem(menu.getItem(1).getItemId());
        assertEquals("Disable Vin Auto Read in Setup?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** Insights prompts for crash alert through the do-not-disturb step first, once; its button goes on to crash alert setup. */
    @Test
    public void crashAlertPromptOpensDoNotDisturbSetup() throws Exception {
        signUp();
        final RequestsInternal.RegisterCar car = new RequestsInternal.RegisterCar();
        car.vin = "1HGCM82633A004352";
        InsightsJobsTest.registerCar(car);
        ResponsesInternal.LinkInfo link = new ResponsesInternal.LinkInfo();
        link.encryptionKey = "00112233445566778899aabbccddeeff";
        LinkInfoManager.getInstance().saveLinkInfo(link);
        UserInfo.getInstance().promptEasOnNextLaunch = true;
        UserInfo.getInstance().easEnabled = false;
        UserInfo.getInstance().dndPrompted = false;

        Activity insights = Robolectric.buildActivity(InsightsActivity.class).setup().get();
        Intent prompt = shadowOf(insights).getNextStartedActivity();
        assertEquals(DoNotDisturbActivity.class.getName(), prompt.getComponent().getClassName());

        DoNotDisturbActivity dnd = Robolectric.buildActivity(DoNotDisturbActivity.class, prompt).setup().get();
        assertTrue(UserInfo.getInstance().dndPrompted);
        assertTrue(dnd.getSupportFragmentManager().findFragmentById(R.id.setup_fragment_container) instanceof DoNotDisturbSetupFragment);
        assertTrue(dnd.findViewById(R.id.footer_left_container).performClick());
        assertEquals(CrashAlertSetupActivity.class.getName(), shadowOf(dnd).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dnd.isFinishing());

        Activity again = Robolectric.buildActivity(InsightsActivity.class).setup().get();
        assertEquals(CrashAlertSetupActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /** The user presses this button of the dialog shown last. */
    static void click(int button) {
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick());
        ShadowLooper.idleMainLooper();
    }

    /** Crash alert states as the app announces them on the shared bus. */
    public static class States {
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

        @Subscribe
        public void changed(AndroidStateMachine.StateChangedEvent<?> e) {
            seen.add(String.valueOf(e.data()));
        }

        Callable<Boolean> reached(final String... path) {
            return new Callable<Boolean>() {
                @Override public Boolean call() {
                    int next = 0;
                    for (String state : new ArrayList<>(seen)) if (next < path.length && state.equals(path[next])) next++;
                    return next == path.length;
                }
            };
        }
    }

    /** The adapter reports a crash; the service opens the alert screen, which starts the alert. */
    ActivityController<CrashAlertMapActivity> crash(States states) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override public ShadowMediaPlayer.MediaInfo get(DataSource source) { return new ShadowMediaPlayer.MediaInfo(); }
        });
        states.seen.clear();
        EventBus.getSharedBus().post(new HardwareEvents.CrashDetectedEvent(new byte[0]));
        ActivityController<CrashAlertMapActivity> screen = Robolectric.buildActivity(CrashAlertMapActivity.class, started(CrashAlertMapActivity.class, null)).setup();
        assertTrue(states.seen.toString(), waitFor(states.reached("initialized", "determining_location")));
        return screen;
    }

    /** Whether the phone's lock screen is on (Robolectric keeps one state for all keyguard locks). */
    boolean keyguardEnabled() {
        KeyguardManager.KeyguardLock lock = ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test");
        return ((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(lock)).isEnabled();
    }

    /** AlarmManager fires the state's timeout alarm; the receiver's service start is run as the system would. */
    void fireTimeout(ServiceController<AutomaticService> service, final String state) throws Exception {
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        final ShadowAlarmManager.ScheduledAlarm[] timeout = new ShadowAlarmManager.ScheduledAlarm[1];
        assertTrue("no timeout alarm for " + state, waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                    if (alarm.operation != null && state.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("com.peltanor.service.STATE_ON_TIMEOUT"))) timeout[0] = alarm;
                }
                return timeout[0] != null;
            }
        }));
        alarms.fireAlarm(timeout[0]);
        service.withIntent(started(AutomaticService.class, "com.peltanor.service.EVENT_TIMEOUT")).startCommand(0, 2);
    }

    /** The newest service or activity start of this class (carrying this extra) the app asked for. */
    Intent started(Class<?> cls, String extra) {
        ShadowLooper.idleMainLooper();
        Intent found = null, intent;
        boolean service = Service.class.isAssignableFrom(cls);
        while ((intent = service ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())
                    && (extra == null || intent.hasExtra(extra))) found = intent;
        }
        assertNotNull("not started: " + cls.getName() + " " + extra, found);
        return found;
    }

    /** Runs the registration service the app started; waits for its completion broadcast and the post's answer. */
    void runRegistration() throws Exception {
        final boolean[] complete = new boolean[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { complete[0] = true; }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("registrationComplete"));
        Robolectric.buildIntentService(AutGcmRegistrationIntentService.class, started(AutGcmRegistrationIntentService.class, null))
                .create().startCommand(0, 1);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return complete[0] && sentTokenToServer(); }
        }));
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    boolean sentTokenToServer() {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false);
    }

    static int count(String request) {
        return Collections.frequency(StartApplication.backend().requestLog(), request);
    }

    /** A new account and its OAuth token, fetched through the app's own client as its sign-up does. */
    static void signUp() throws Exception {
        final RequestsInternal.NewAccount account = new RequestsInternal.NewAccount();
        account.username = "joins" + System.nanoTime() + "@example.com";
        account.password = "Secret123";
        account.first_name = "Ada";
        account.last_name = "Lovelace";
        final boolean[] done = new boolean[1];
        AutomaticClientInternal.client().createAccount(account, new Callback<ResponsesInternal.Auth>() {
            @Override public void success(ResponsesInternal.Auth auth, Response response) {
                AutomaticClientInternal.client().getOAuthToken(account.username, account.password, new Callback<ResponsesPublic.OAuthResponse>() {
                    @Override public void success(ResponsesPublic.OAuthResponse oauth, Response response) {
                        UserInfo.getInstance().setOAuthResponse(oauth);
                        done[0] = true;
                    }
                    @Override public void failure(RetrofitError error) { throw new AssertionError("token failed: " + error); }
                });
            }
            @Override public void failure(RetrofitError error) { throw new AssertionError("sign-up failed: " + error); }
        });
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return done[0]; }
        }));
        assertTrue(UserInfo.getInstance().isLoggedIn());
    }

}
