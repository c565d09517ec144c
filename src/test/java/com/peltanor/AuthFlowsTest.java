package com.peltanor;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.peltanor.eventbus.EventBus;
import com.peltanor.eventbus.Events;
import com.peltanor.ui.auth.AuthActivity;
import com.peltanor.ui.insights.InsightsActivity;
import com.peltanor.ui.launch.LaunchActivity;
import com.peltanor.ui.setup.SetupActivity;

import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The sign-up, log-in and forgot-password flows from the app's own screens: LaunchActivity, the
 * add-account flow, the AuthActivity tour, the auth forms, against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthFlowsTest {

    /** A new email creates the account and the app moves on to Insights; the same email again is refused. */
    @Test
    public void createAccount() throws Exception {
        String email = "new" + System.nanoTime() + "@example.com";
        Activity auth = tour();
        signUp(auth, email, "Secret123");
        reachesInsights(auth);
        assertNotNull(StartApplication.backend().accountJson(email));

        logOutAndClose();
        Activity again = tour();
        signUp(again, email, "Secret123");
        assertEquals(again.getString(R.string.error_account_duplicate_message), dialogMessage());
        assertTrue(!again.isFinishing());
    }

    /** An account made on the backend: the right password reaches Insights, a wrong one shows the login error. */
    @Test
    public void logIn() throws Exception {
        String email = "user" + System.nanoTime() + "@example.com";
        createOnBackend(email, "Secret123");

        Activity wrong = tour();
        logIn(wrong, email, "Wrong1234");
        assertEquals(wrong.getString(R.string.error_oauth_rejected_message), dialogMessage());
        assertTrue(!wrong.isFinishing());

        Activity right = tour();
        logIn(right, email, "Secret123");
        reachesInsights(right);
    }

    /** Forgot password from the login form: the server records the request and the dialog shows. */
    @Test
    public void forgotPassword() throws Exception {
        final String email = "forgot" + System.nanoTime() + "@example.com";
        Activity auth = tour();
        click(auth, R.id.login_button);
        type(auth, R.id.email_field, email);
        click(auth, R.id.forgotpassword_button);
        assertEquals(email, ((TextView) auth.findViewById(R.id.forgot_password_email)).getText().toString());
        click(auth, R.id.btn_reset_password);
        assertEquals(auth.getString(R.string.forgotpass_thankyou_text), dialogMessage());
        assertTrue(StartApplication.backend().passwordResets().contains(email));
    }

    /** The screens the app opened in this test (Start.run adds each one it builds). */
    static final Set<Activity> reached = new LinkedHashSet<>();

    /**
     * The app's singletons (UserInfo, the shared bus and the rest) outlive one test in the sandbox as they would
     * one process: each test ends with its screens closed (so none stays subscribed to the shared bus) and logged
     * out through the app's own logout, waiting until the account deletion has called back, then its services
     * destroyed, so the next one starts with no user and no late events.
     */
    @After
    public void logOutAndClose() throws Exception {
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        for (Activity activity : reached) {
            host.callActivityOnPause(activity);
            host.callActivityOnStop(activity);
            host.callActivityOnDestroy(activity);
        }
        reached.clear();
        final boolean[] complete = {false};
        Object listener = new Object() {
            @Subscribe public void complete(Events.LogoutCompleteEvent e) { complete[0] = true; }
        };
        EventBus.getSharedBus().register(listener);
        EventBus.getSharedBus().post(new Events.LogoutAttemptEvent());
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return complete[0]; }
        });
        EventBus.getSharedBus().unregister(listener);
        Start.destroyServices();
    }

    /** Launches the app with no account; it rests on the auth tour. */
    static Activity tour() throws Exception {
        Activity screen = Start.run(Robolectric.buildActivity(LaunchActivity.class).setup().get());
        assertEquals(AuthActivity.class, screen.getClass());
        return screen;
    }

    /**
     * The auth screen finishes, the OS account is added and the add-account callback launches Insights,
     * which starts Setup for an account without a car.
     */
    static void reachesInsights(final Activity auth) throws Exception {
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return Shadows.shadowOf(auth).peekNextStartedActivity() != null; }
        }));
        assertTrue(auth.isFinishing());
        assertEquals(InsightsActivity.class.getName(), Shadows.shadowOf(auth).peekNextStartedActivity().getComponent().getClassName());
        assertEquals(1, AccountManager.get(auth).getAccountsByType(auth.getString(R.string.automatic_account_name)).length);
        Activity rest = Start.run(auth);
        assertEquals(SetupActivity.class, rest.getClass());
    }

    static void signUp(Activity auth, String email, String password) {
        click(auth, R.id.create_account_button);
        type(auth, R.id.first_name_text, "Ada");
        type(auth, R.id.last_name_text, "Lovelace");
        type(auth, R.id.create_account_email, email);
        type(auth, R.id.password_text, password);
        type(auth, R.id.password_verify_text, password);
        click(auth, R.id.btn_create_account_submit);
    }

    static void logIn(Activity auth, String email, String password) {
        click(auth, R.id.login_button);
        type(auth, R.id.email_field, email);
        type(auth, R.id.password_field, password);
        // The tour's button has the same id; the form's is the one shown now.
        click(auth, R.id.login_button);
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) shown(activity, id)).setText(text);
        ShadowLooper.idleMainLooper();
    }

    static void click(Activity activity, int id) {
        View view = shown(activity, id);
        assertTrue("enabled: " + activity.getResources().getResourceEntryName(id), view.isEnabled());
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }

    /** The view with this id in the top-most fragment container that holds one. */
    static View shown(Activity activity, int id) {
        int[] containers = {R.id.fragment_container, R.id.activity_fragment_container, R.id.id_tour};
        for (int container : containers) {
            View view = activity.findViewById(container).findViewById(id);
            if (view != null && view.isShown()) return view;
        }
        throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
    }

    /** Runs the main looper while the backend answers, until the condition holds (at most 30 s). */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return true;
        }
        return false;
    }

    /** The message of the alert dialog the app shows once the backend has answered. */
    static String dialogMessage() throws Exception {
        assertTrue("no dialog", waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
            }
        }));
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** Creates an account through the backend's create endpoint (V3 body: data=<URL-encoded JSON>). */
    static void createOnBackend(String email, String password) throws Exception {
        String json = "{\"username\":\"" + email + "\",\"password\":\"" + password
                + "\",\"first_name\":\"Grace\",\"last_name\":\"Hopper\"}";
        HttpURLConnection http = (HttpURLConnection) new URL(StartApplication.backend().url() + "/v3/user/create").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write(("data=" + URLEncoder.encode(json, "UTF-8")).getBytes("UTF-8"));
        }
        assertEquals(200, http.getResponseCode());
        http.disconnect();
    }
}
