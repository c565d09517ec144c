package com.peltanor;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peltanor.data.UserInfo;
import com.peltanor.ui.crashalert.CrashAlertImportantFragment;
import com.peltanor.ui.crashalert.CrashAlertSetupActivity;
import com.peltanor.ui.crashalert.EmergencyContactFragment;
import com.peltanor.ui.crashalert.VerifyPhoneFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Map;
import java.util.concurrent.Callable;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Crash alert set-up from its own screens, logged in through the app's sign-up: the phone is verified by the SMS the
 * app sends with the server's code (the test plays the carrier and hands it to the backend, which answers over
 * Pusher), emergency status is enabled, and the contacts picked on the emergency-contact screen are stored.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashAlertJobsTest {
    final Backend backend = StartApplication.backend();

    @Before
    public void noUser() throws Exception {
        startLoggedOut();
    }

    @After
    public void logOutAndClose() throws Exception {
        new AuthFlowsTest().logOutAndClose();
    }

    /**
     * An earlier test in this process may have left its user logged in: log out through the app, whose logout
     * clears the default preferences, and point the endpoint settings at the backend again as StartApplication does.
     */
    static void startLoggedOut() throws Exception {
        if (!UserInfo.getInstance().isLoggedIn()) return;
        new AuthFlowsTest().logOutAndClose();
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (Map.Entry<String, String> setting : StartApplication.backend().appSettings().entrySet()) {
            settings.putString(setting.getKey(), setting.getValue());
        }
        settings.commit();
    }

    @Test
    public void setupVerifiesPhoneAndStoresContacts() throws Exception {
        String email = "crash" + System.nanoTime() + "@example.com";
        Activity auth = AuthFlowsTest.tour();
        AuthFlowsTest.signUp(auth, email, "Secret123");
        AuthFlowsTest.reachesInsights(auth);

        final int codes = JoinsTest.count("GET /v3/user/phone_verification_code 200");
        int enabled = JoinsTest.count("POST /v3/emergency/status 200");
        int saved = JoinsTest.count("POST /v3/emergency/contacts 200");
        // The prompt's start (InsightsActivity, CrashAlertFragment's switch): no extras, the full set-up.
        final CrashAlertSetupActivity setup = Robolectric.buildActivity(CrashAlertSetupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CrashAlertSetupActivity.class)).setup().get();
        AuthFlowsTest.reached.add(setup);
        click(setup, R.id.footer_right_container);
        assertTrue(current(setup) instanceof VerifyPhoneFragment);

        // "Send verification SMS" once the code is in; the phone has no line number, so the SMS proves it. A second
        // tap sends it if the Pusher connection was not up at the first.
        assertTrue(AuthFlowsTest.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return JoinsTest.count("GET /v3/user/phone_verification_code 200") > codes; }
        }));
        final ShadowSmsManager carrier = shadowOf(SmsManager.getDefault());
        assertTrue("no SMS sent", AuthFlowsTest.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                View send = shown(current(setup).getView(), R.id.footer_right_container);
                if (carrier.getLastSentTextMessageParams() == null && send.isEnabled()) send.performClick();
                return carrier.getLastSentTextMessageParams() != null;
            }
        }));
        ShadowSmsManager.TextSmsParams sms = carrier.getLastSentTextMessageParams();
        assertEquals(backend.smsNumber(), sms.getDestinationAddress());
        assertTrue(sms.getText(), sms.getText().startsWith("Your verification code is "));

        // The carrier reports it sent, and delivers it from the phone's number; the backend tells the app's one
        // Pusher connection.
        Dialog shown = ShadowDialog.getLatestDialog();
        sms.getSentIntent().send(setup, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertSame("the app asks for the number by hand", shown, ShadowDialog.getLatestDialog());
        assertEquals(1, backend.deliverSms("+14155550123", sms.getText()));
        assertTrue("emergency status not enabled", AuthFlowsTest.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return current(setup) instanceof EmergencyContactFragment; }
        }));
        assertEquals(enabled + 1, JoinsTest.count("POST /v3/emergency/status 200"));
        assertTrue(UserInfo.getInstance().easEnabled);
        assertEquals("+14155550123", UserInfo.getInstance().phoneNumber);
        JsonObject account = new JsonParser().parse(backend.accountJson(email)).getAsJsonObject();
        assertEquals("+14155550123", account.get("verifiedPhone").getAsString());
        assertTrue(account.get("emergencyEnabled").getAsBoolean());

        // Two contacts picked from the phone's contacts app, then Done.
        Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY);
        pick(setup, R.id.contact_picker_1, 1);
        pick(setup, R.id.contact_picker_2, 2);
        click(setup, R.id.btn_footer_right_done);
        assertTrue("contacts not saved", AuthFlowsTest.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return current(setup) instanceof CrashAlertImportantFragment; }
        }));
        assertEquals(saved + 1, JoinsTest.count("POST /v3/emergency/contacts 200"));
        JsonArray contacts = new JsonParser().parse(backend.accountJson(email)).getAsJsonObject().getAsJsonArray("emergencyContacts");
        assertEquals(2, contacts.size());
        assertEquals("Grace", contacts.get(0).getAsJsonObject().get("firstName").getAsString());
        assertEquals("Hopper", contacts.get(0).getAsJsonObject().get("lastName").getAsString());
        assertEquals("(415) 555-0132", contacts.get(0).getAsJsonObject().get("phone").getAsString());
        assertEquals("Alan", contacts.get(1).getAsJsonObject().get("firstName").getAsString());
        assertEquals(2, UserInfo.getInstance().easContacts.length);

        // The last step's continue ends the set-up.
        click(setup, R.id.continue_with_setup);
        assertTrue(setup.isFinishing());
    }

    /** The set-up step shown now. */
    static Fragment current(CrashAlertSetupActivity setup) {
        return setup.getSupportFragmentManager().findFragmentByTag("current_fragment");
    }

    static void click(CrashAlertSetupActivity setup, int id) {
        View view = shown(current(setup).getView(), id);
        assertTrue("enabled: " + setup.getResources().getResourceEntryName(id), view.isEnabled());
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }

    /** The shown view with this id under root. */
    static View shown(View root, int id) {
        if (root.getId() == id && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                try {
                    return shown(((ViewGroup) root).getChildAt(i), id);
                } catch (AssertionError notHere) {
                    // look on
                }
            }
        }
        throw new AssertionError("no shown view " + id);
    }

    /** Taps the picker's icon; the contacts app answers the pick with the phone's contact row. */
    static void pick(CrashAlertSetupActivity setup, int picker, long row) {
        ViewGroup slot = (ViewGroup) shown(current(setup).getView(), picker);
        assertTrue(slot.getChildAt(0).performClick());
        ShadowActivity screen = shadowOf(setup);
        Intent asked = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, asked.getAction());
        screen.receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(row))));
        ShadowLooper.idleMainLooper();
        assertEquals(PhoneContacts.NAMES[(int) row], ((TextView) slot.getChildAt(1)).getText().toString());
    }

    /** The phone's contacts provider: a picked data row's number and display name. */
    public static class PhoneContacts extends ContentProvider {
        static final String[] NAMES = {null, "Grace Hopper", "Alan Turing"};
        static final String[] NUMBERS = {null, "(415) 555-0132", "(650) 555-0177"};

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            int row = Integer.parseInt(uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = ContactsContract.CommonDataKinds.Phone.NUMBER.equals(projection[i]) ? NUMBERS[row]
                        : ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME.equals(projection[i]) ? NAMES[row] : null;
            }
            cursor.addRow(values);
            return cursor;
        }

        @Override public String getType(Uri uri) { return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
