package com.peltanor;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.peltanor.data.UserInfo;
import com.peltanor.data.managers.LocationTraceManager;
import com.peltanor.service.AutomaticService;
import com.peltanor.ui.crashalert.CrashAlertMapActivity;
import com.peltanor.ui.insights.InsightsActivity;
import com.peltanor.ui.profile.AudioSettingsFragment;
import com.peltanor.ui.profile.ConnectionToneFragment;
import com.peltanor.ui.profile.SpeedingFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

import adapter.AdapterHost;
import adapter.ObdAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * What the OBD adapter reports during a drive, through the app's own code: a crash (the crash
 * alert and the incident on the server) and driving events (the user event on the server), and
 * the sound settings the user changes, which the app writes to the adapter. The user, the car and
 * the phone's host are played as in AdapterFlowsTest, whose helpers and per-test sandboxes this
 * uses; the car is set up through the setup wizard and its engine is left running (a drive).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AdapterHost.DeviceShadow.class, AdapterHost.SocketShadow.class},
        instrumentedPackages = "com.peltanor.provider.bluetooth.AndroidBluetoothDevice")
public class AdapterEventsTest {

    final AdapterFlowsTest flows = new AdapterFlowsTest();

    @Before
    public void plugIn() {
        flows.plugIn();
    }

    @After
    public void unplug() {
        flows.unplug();
    }

    /**
     * With crash alert on, the adapter's crash packet opens the alert screen and the app reads the
     * impact from the accelerometer; the phone has no fix, the adapter's GPS gets one; the alert's
     * minute for a location passes (its alarm) with no cancel, and the incident is created on the
     * server with the car, the location and the user.
     */
    @Test
    @Config(instrumentedPackages = "adapter.sandbox.crash")
    public void crashDuringADriveOpensTheAlertAndCreatesTheIncident() throws Exception {
        flows.setUpCar();
        final ObdAdapter adapter = flows.adapter;
        // What the crash alert set-up keeps once the phone is verified and emergency status is on.
        UserInfo.getInstance().setPhoneNumber("+14155550123");
        UserInfo.getInstance().easEnabled = true;
        UserInfo.getInstance().saveToPreferences();
        final int accelReads = flows.count("ACCEL");

        // The phone plays the alarm sound (ten minutes long: Robolectric's media player would loop it without end).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        adapter.crash(4.5f);
        flows.waitFor("the alert shown and the impact read", 30000, () -> flows.running(CrashAlertMapActivity.class) != null
                && AutomaticService.crashAlertManager != null && "determining_location".equals(AutomaticService.crashAlertManager.getState())
                && flows.count("ACCEL") > accelReads);

        adapter.gpsFix(37.7749, -122.4194, 10f);
        flows.waitFor("the adapter's fix in the app's location trace", 30000, () -> LocationTraceManager.getInstance().getLocation("link") != null);
        flows.timeoutOf("determining_location");
        flows.waitFor("the incident created", 30000, () -> flows.account().getAsJsonArray("incidents").size() == 1
                && AutomaticService.crashAlertManager != null
                && "contacting_emergency_services".equals(AutomaticService.crashAlertManager.getState()));

        JsonObject incident = flows.account().getAsJsonArray("incidents").get(0).getAsJsonObject().getAsJsonObject("request");
        assertEquals(incident.toString(), adapter.vin(), incident.get("vin").getAsString().toUpperCase());
        assertEquals(Long.toString(flows.userId()), incident.get("userId").getAsString());
        assertEquals("+14155550123", incident.get("phone").getAsString());
        JsonObject location = incident.getAsJsonArray("locations").get(0).getAsJsonObject();
        assertEquals(37.7749, location.get("lat").getAsDouble(), 1e-4);
        assertEquals(-122.4194, location.get("lon").getAsDouble(), 1e-4);
    }

    /**
     * A hard brake and a speeding the adapter reports are posted to the server as the user's events
     * (the speeding with the car's speed); the drive-mode tone and the speed warning the user
     * switches in the sound settings are written to the adapter's configuration.
     */
    @Test
    @Config(instrumentedPackages = "adapter.sandbox.events")
    public void hardBrakeIsPostedAndSoundSettingsAreWrittenToTheAdapter() throws Exception {
        final ObdAdapter adapter = flows.adapter;
        adapter.setFeatures("VIN_STRING", "MIL_RESET", "DRIVE_MODE_TONE", "ADJUSTABLE_SPEED_WARN");
        InsightsActivity insights = flows.setUpCar();

        adapter.driveEvent(ObdAdapter.HARD_BRAKE, 0.62f, 70, 20);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);   // the app's wait for a location
        flows.waitFor("the hard brake posted", 30000, () -> flows.userEvents().contains("notification:hard_brake"));
        JsonObject brake = userEvent("notification:hard_brake");
        assertEquals(brake.toString(), 0.62, brake.get("g_force").getAsDouble(), 1e-3);
        assertEquals(adapter.vin(), brake.getAsJsonObject("vehicle").get("vin").getAsString().toUpperCase());

        adapter.setSpeed(121);                               // the car at 121 km/h: the adapter reports speeding
        adapter.driveEvent(ObdAdapter.SPEEDING, 0f, 121, 121);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        flows.waitFor("the speeding posted", 30000, () -> flows.userEvents().contains("notification:speeding"));
        assertEquals(75, userEvent("notification:speeding").get("speed_mph").getAsInt());

        // Profile, sounds, drive-mode tone: switched off.
        View root = insights.getWindow().getDecorView();
        flows.click(root, R.id.button_profile);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        InsightsJobsTest.clickRow((ListView) AdapterFlowsTest.shown(root, R.id.profile_list_view), 4);
        flows.settle();
        flows.click(shownFragment(insights, AudioSettingsFragment.class).getView(), R.id.row_connection_tone_settings);
        toggle(shownFragment(insights, ConnectionToneFragment.class).getView(), R.id.connection_tone_switch);
        flows.waitFor("the tone off on the adapter", 30000, () -> "off".equals(adapter.preference("drive_mode_tone")));

        // Back to the sounds, speed warning (shown off while no choice is stored): switched on, which writes it
        // with the threshold (the default 70 mph, 113 km/h), then off.
        insights.onBackPressed();
        flows.settle();
        flows.click(shownFragment(insights, AudioSettingsFragment.class).getView(), R.id.row_speed_settings);
        View speeding = shownFragment(insights, SpeedingFragment.class).getView();
        final int written = flows.count("CONFIG speed_warn:on" + (char) 113);
        toggle(speeding, R.id.speeding_switch);
        flows.waitFor("the speed warning on with its threshold", 30000, () -> flows.count("CONFIG speed_warn:on" + (char) 113) > written);
        toggle(speeding, R.id.speeding_switch);
        flows.waitFor("the speed warning off on the adapter", 30000, () -> "off".equals(adapter.preference("speed_warn")));
    }

    /** The body of the user event of this name the server got last. */
    JsonObject userEvent(String name) {
        JsonObject body = null;
        for (JsonElement e : flows.account().getAsJsonArray("userEvents")) {
            if (e.getAsJsonObject().get("name").getAsString().equals(name)) body = e.getAsJsonObject().getAsJsonObject("body");
        }
        return body;
    }

    /** The user taps a switch (which has no click listener: it toggles and tells its change listener). */
    void toggle(View root, int id) throws Exception {
        CompoundButton button = (CompoundButton) AdapterFlowsTest.shown(root, id);
        boolean was = button.isChecked();
        assertTrue(button.isEnabled());
        button.performClick();
        assertEquals(!was, button.isChecked());
        flows.settle();
    }

    static <T extends Fragment> T shownFragment(InsightsActivity activity, Class<T> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.isVisible()) return cls.cast(f);
        }
        throw new AssertionError("not shown: " + cls.getSimpleName());
    }
}
