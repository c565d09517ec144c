package com.peltanor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.managers.NotificationManager;
import com.peltanor.data.managers.TripManager;
import com.peltanor.data.managers.VehicleManager;
import com.peltanor.net.RequestsInternal;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.service.AutomaticService;
import com.peltanor.ui.auth.AuthActivity;
import com.peltanor.ui.insights.DriveCellState;
import com.peltanor.ui.insights.InsightsActivity;
import com.peltanor.ui.launch.LaunchActivity;
import com.peltanor.ui.launch.NewFeatureIntroActivity;
import com.peltanor.ui.mil.clear.ClearMILActivity;
import com.peltanor.ui.mil.clear.ClearMILIgnitionFragment;
import com.peltanor.ui.mil.clear.ClearMILKOEOParentFragment;
import com.peltanor.ui.profile.VehicleSettingsFragment;
import com.peltanor.ui.setup.SetupActivity;
import com.peltanor.ui.setup.step2.PlugInDirectionsFragment;

import org.apache.commons.codec.binary.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import adapter.AdapterHost;
import adapter.ObdAdapter;
import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The flows that talk to the OBD adapter, from the app's own screens, with the adapter stand-in
 * (stubs/adapter, reached through Robolectric's Bluetooth host: src/test/java/adapter/AdapterHost)
 * and the backend replacement. The test plays the user (taps, typing, the car's key) and the host:
 * the Bluetooth broadcasts Robolectric does not send, the services and activities the app starts
 * (one instance of a service; a finished activity is destroyed), and alarms whose time has come.
 *
 * Each test runs in its own Robolectric sandbox, that is in a fresh app process: the app keeps its
 * state in singletons (Bluetooth provider, link infos, the drive state machine), which a shared
 * sandbox would carry from one test into the next. Robolectric keys its sandboxes by
 * configuration, so each test names its own (empty) instrumented package. A native library loads
 * into one class loader only, so AndroidBluetoothDevice (whose static block loads libAutomatic for
 * closeFd, used on KitKat only) is instrumented here: Robolectric then skips the load.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AdapterHost.DeviceShadow.class, AdapterHost.SocketShadow.class},
        instrumentedPackages = "com.peltanor.provider.bluetooth.AndroidBluetoothDevice")
public class AdapterFlowsTest {

    ObdAdapter adapter;
    String email;
    /** The activities the host runs, oldest first. */
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    @Before
    public void plugIn() {
        adapter = new ObdAdapter();
        AdapterHost.plugIn(adapter);
        ObdAdapter.Description d = adapter.describe();
        StartApplication.backend().addAdapter(d.deviceId, d.pin, d.deviceSecret);
    }

    @After
    public void unplug() {
        AdapterHost.reset();
    }

    /** The setup wizard finds the adapter, takes the PIN, pairs, connects, reads the VIN and registers the car. */
    @Test
    @Config(instrumentedPackages = "adapter.sandbox.setup")
    public void setupWizardEndsOnInsights() throws Exception {
        InsightsActivity insights = setUpCar();
        assertFalse(insights.isFinishing());
        // The end of setup came back to the Insights opened at login, as does a notification that opens Insights.
        assertEquals(stack().toString(), 1, Collections.frequency(stack(), "InsightsActivity"));
        NotificationManager.showReminderNotification();
        Shadows.shadowOf((android.app.NotificationManager) insights.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(31342).contentIntent.send();
        settle();
        assertEquals(stack().toString(), 1, Collections.frequency(stack(), "InsightsActivity"));
        long userId = userId();
        assertTrue(adapter.userIds().contains((int) userId));                    // ADDKEY
        assertTrue(adapter.isConnected());                                       // CONNECT with that key
        assertEquals(adapter.vin(), adapter.assignedVin().toUpperCase());        // the VIN read and written back
        JsonObject car = account().getAsJsonArray("cars").get(0).getAsJsonObject();
        assertEquals(adapter.vin(), car.get("vin").getAsString().toUpperCase()); // the car registered
        assertEquals(adapter.deviceId(), car.get("device_id").getAsString());
        ResponsesInternal.LinkInfo link = LinkInfoManager.getInstance().getLinkInfoByMacAddress(adapter.macAddress());
        assertEquals(adapter.deviceId(), link.hardwareDeviceId);                 // the link kept for the next connections
        assertEquals(adapter.vin(), link.associatedVehicle.toUpperCase());
        assertTrue(Arrays.equals(adapter.userKey(userId), Hex.decodeHex(link.encryptionKey.toCharArray())));
    }

    /** An adapter below the server's minimum firmware is updated during setup; "Next" goes on to the ignition step and Insights. */
    @Test
    @Config(instrumentedPackages = "adapter.sandbox.setupfirmware")
    public void requiredFirmwareUpdateDuringSetupGoesOnToTheIgnitionStep() throws Exception {
        adapter.setFeatures("VIN_STRING", "GPS", "FORCE_UPGRADE");
        KeyPair vendor = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        adapter.setFirmwareKey(vendor.getPublic());
        Backend backend = StartApplication.backend();
        String url = backend.serveFile("fw.zip", FirmwareUpdateTest.firmwareZip("1.2.7", new byte[1024], vendor.getPrivate()));
        backend.setFirmware(adapter.deviceId(), "automatic", "1.2.7", url, "1.2.7");

        SetupActivity setup = toThePin();
        final View root = setup.getWindow().getDecorView();
        enterPin(root, adapter.pin());
        findAdapter(root);
        waitFor("flashed, and the adapter's restart seen", 30000, new Callable<Boolean>() {
            @Override public Boolean call() {
                return adapter.received().contains("FIRMWARE VERFY") && "sleep".equals(AutomaticService.getDriveStateName());
            }
        });
        ShadowLooper.idleMainLooper(75, TimeUnit.SECONDS);  // the time the app gives the restart
        waitFor("update complete", 30000, new Callable<Boolean>() {
            @Override public Boolean call() { return Start.visibleTexts(root).contains("Update complete"); }
        });
        assertEquals("1.2.7", adapter.firmwareVersion());
        click(root, R.id.right_footer_text);                // Next
        assertFalse(Start.visibleTexts(root).contains("Update complete"));
        startEngine(setup);
        assertEquals(adapter.deviceId(), account().getAsJsonArray("cars").get(0).getAsJsonObject().get("device_id").getAsString());
    }

    /** A wrong PIN (its first two characters right) is refused; "Try again" shows the PIN form, and the right PIN sets the car up. */
    @Test
    @Config(instrumentedPackages = "adapter.sandbox.setupwrongpin")
    public void wrongPinThenTryAgainWithTheRightPinEndsOnInsights() throws Exception {
        SetupActivity setup = toThePin();
        View root = setup.getWindow().getDecorView();
        enterPin(root, adapter.pin().substring(0, 2) + "0000");
        findAdapter(root);
        waitFor("the PIN refused", 30000, new Callable<Boolean>() {
            @Override public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && "Invalid security code".equals(Shadows.shadowOf(dialog).getTitle().toString());
            }
        });
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());  // Try again
        settle();
        List<String> texts = Start.visibleTexts(root);
        assertTrue(texts.toString(), texts.contains("Enter the PIN from your adapter") && !texts.contains("Authenticating the adapter…"));
        enterPin(root, adapter.pin());
        discover(root);                                     // bonded already
        startEngine(setup);
        assertEquals(adapter.deviceId(), account().getAsJsonArray("cars").get(0).getAsJsonObject().get("device_id").getAsString());
    }

    /**
     * The plug-in card's torch: turned off while its camera is still opening, the camera is released once open; left
     * on, its camera is released when the preview surface goes away.
     */
    @Test
    @Config(instrumentedPackages = "adapter.sandbox.torch")
    public void torchReleasesTheCameraWhenTurnedOffEarlyAndWhenItsSurfaceGoes() throws Exception {
        SetupActivity setup = toThePin();
        View root = setup.getWindow().getDecorView();
        enterPin(root, adapter.pin());
        PlugInDirectionsFragment card = fragment(setup.getSupportFragmentManager().getFragments(), PlugInDirectionsFragment.class);
        List<Runnable> opening = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(opening::add);
        click(root, R.id.btn_flashlight);                   // on: the camera opens in the background
        click(root, R.id.btn_flashlight);                   // off, before it is open
        ShadowPausedAsyncTask.overrideExecutor(null);
        opening.get(0).run();
        Camera early = camera(card);
        settle();
        assertTrue(Shadows.shadowOf(early).isReleased());

        click(root, R.id.btn_flashlight);                   // on
        waitFor("the torch lit", 10000, () -> camera(card) != null && Shadows.shadowOf(camera(card)).isPreviewing());
        Camera lit = camera(card);
        SurfaceView preview = (SurfaceView) shown(root, R.id.camera_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceDestroyed(holder);
        }
        assertTrue(Shadows.shadowOf(lit).isReleased());
    }

    static <T> T fragment(List<Fragment> fragments, Class<T> cls) {
        for (Fragment f : fragments) {
            if (cls.isInstance(f)) return cls.cast(f);
            T child = f == null || f.getChildFragmentManager().getFragments() == null ? null : fragment(f.getChildFragmentManager().getFragments(), cls);
            if (child != null) return child;
        }
        return null;
    }

    /** The camera the torch holds (the fragment keeps it to itself). */
    static Camera camera(PlugInDirectionsFragment card) throws Exception {
        java.lang.reflect.Field field = PlugInDirectionsFragment.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(card);
    }

    /**
     * With the ignition on the drive state machine starts a drive; with it off it ends the drive and uploads it. The
     * car tells its fuel level, and the app has asked for its car list before the drive. The drive is at 125 km/h,
     * recorded every 300 ms: the uploaded trip has its time over 70 mph.
     */
    @Test
    @Config(instrumentedPackages = "adapter.sandbox.drive")
    public void driveStartsWithIgnitionOnEndsAndUploadsWithIgnitionOff() throws Exception {
        adapter.setSupportedPids("1=BE3EB813+80020001,9=40000000"); // the car also tells its fuel level (PID 0x2F)
        InsightsActivity insights = setUpCar();
        // Back on Insights the app asks for the car list; the drive log it reads next goes to the car's fuel level.
        final int asked = InsightsJobsTest.count("GET /v3/car 200");
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(insights);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(insights);
        waitFor("the car list", 30000, new Callable<Boolean>() {
            @Override public Boolean call() { return InsightsJobsTest.count("GET /v3/car 200") > asked; }
        });
        adapter.setSampleInterval(300);
        adapter.setIgnition(false);                         // the engine still ran from the setup
        endOfDrive();
        final int accelBefore = count("ACCEL");

        adapter.setSpeed(125);                              // the drive: on the highway
        adapter.setIgnition(true);                          // the user starts the engine
        waitFor("drive started", 30000, new Callable<Boolean>() {
            @Override public Boolean call() {
                return "drive".equals(AutomaticService.getDriveStateName())
                        && TripManager.getInstance().getDriveCellState() == DriveCellState.DRIVING
                        && count("ACCEL") > accelBefore && count("CONFIG VEH_VOLTAGE") > 1;
            }
        });
        Thread.sleep(1000);                                 // driving: the adapter logs
        final int logBefore = count("LOG");
        timeoutOf("drive");                                 // a minute on, the app reads the drive log
        waitFor("drive log read", 30000, new Callable<Boolean>() {
            @Override public Boolean call() { return count("LOG") > logBefore; }
        });
        assertEquals("drive", AutomaticService.getDriveStateName());

        adapter.setIgnition(false);                         // the user turns the engine off
        endOfDrive();
        waitFor("drive uploaded and its end posted", 30000, new Callable<Boolean>() {
            @Override public Boolean call() {
                return account().getAsJsonArray("trips").size() == 2 && userEvents().size() == 4;
            }
        });
        assertEquals(Arrays.asList("ignition:on", "ignition:off", "ignition:on", "ignition:off"), userEvents());
        // Its records, 300 ms apart, add up to the time over 70 mph.
        JsonObject trip = account().getAsJsonArray("trips").get(1).getAsJsonObject();
        assertTrue(trip.toString(), trip.get("durationOver70").getAsLong() > 0);
    }

    /**
     * Of two cars set up, the one whose adapter is connected (second in the app's car list) is removed in its
     * settings: once its adapter is gone, Insights keeps the other car and the backend no longer has the removed one.
     */
    @Test
    @Config(instrumentedPackages = "adapter.sandbox.removecar")
    public void removingTheConnectedCarLeavesTheOtherOnInsights() throws Exception {
        InsightsActivity insights = setUpCar();
        final String other = "1fafp40634f172825", vin = adapter.vin().toLowerCase();
        RequestsInternal.RegisterCar car = new RequestsInternal.RegisterCar();
        car.vin = other;                                    // set up with its own adapter before
        InsightsJobsTest.saveLink(other);
        InsightsJobsTest.registerCar(car);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(insights);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(insights);
        waitFor("both cars", 30000, new Callable<Boolean>() {
            @Override public Boolean call() { return VehicleManager.getInstance().getVehicles().size() == 2; }
        });
        assertEquals(vin, VehicleManager.getInstance().getVehicles().get(1).vin);

        View root = insights.getWindow().getDecorView();
        click(root, R.id.button_profile);
        InsightsJobsTest.clickRow((ListView) shown(root, R.id.profile_list_view), 12);  // the connected car
        click(InsightsJobsTest.shownFragment(insights, VehicleSettingsFragment.class).getView(), R.id.btn_remove_car);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        final Spinner spinner = (Spinner) insights.findViewById(R.id.car_spinner);
        waitFor("the car removed", 30000, new Callable<Boolean>() {
            @Override public Boolean call() { return InsightsJobsTest.vins(spinner).equals(Collections.singletonList(other)); }
        });
        assertEquals(1, account().getAsJsonArray("cars").size());
        assertEquals(other, account().getAsJsonArray("cars").get(0).getAsJsonObject().get("vin").getAsString().toLowerCase());
    }

    /** The user events the app posted to the server (a drive's start and end). */
    List<String> userEvents() {
        List<String> events = new ArrayList<>();
        for (JsonElement e : account().getAsJsonArray("userEvents")) events.add(e.getAsJsonObject().get("name").getAsString());
        return events;
    }

    /** Trouble codes set on the adapter show on the diagnostics screen; clearing the MIL clears them. */
    @Test
    @Config(instrumentedPackages = "adapter.sandbox.diagnostics")
    public void troubleCodesShowOnDiagnosticsAndClearingTheMilClearsThem() throws Exception {
        InsightsActivity insights = setUpCar();             // the engine runs: a drive is on
        adapter.setTroubleCodes("P0301", "P0420");          // the car finds two faults and lights the MIL
        final View root = insights.getWindow().getDecorView();
        click(root, R.id.car_status_view_engine_button_mil);
        waitFor("the codes on the diagnostics screen", 30000, new Callable<Boolean>() {
            @Override public Boolean call() {
                List<String> texts = shownTexts(root);
                return texts.contains("P0301") && texts.contains("P0420") && shown(root, R.id.clear_engine_light_btn).isEnabled();
            }
        });
        assertTrue(shownTexts(root).contains("Cylinder 1 misfire detected"));  // the server's description

        click(root, R.id.clear_engine_light_btn);
        final ClearMILActivity clear = top(ClearMILActivity.class);
        final View clearRoot = clear.getWindow().getDecorView();
        click(clearRoot, R.id.btn_clear);                   // yes, clear it
        adapter.setIgnition(false);                         // the user turns the engine off
        click(clearRoot, R.id.footer_right_container);      // done
        waitFor("key on, engine off", 30000, new Callable<Boolean>() {
            @Override public Boolean call() {
                return clear.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ClearMILKOEOParentFragment;
            }
        });
        click(clearRoot, R.id.footer_right_container);      // key on, engine off: reset
        waitFor("the MIL reset", 30000, new Callable<Boolean>() {
            @Override public Boolean call() {
                return clear.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ClearMILIgnitionFragment;
            }
        });
        assertTrue(adapter.received().contains("MIL reset"));
        assertTrue(adapter.troubleCodes().isEmpty() && !adapter.milOn());
        adapter.setIgnition(true);                          // the user starts the engine
        click(clearRoot, R.id.footer_right_container);      // ready
        waitFor("the MIL checked and the clear screen closed", 30000, new Callable<Boolean>() {
            @Override public Boolean call() { return clear.isDestroyed(); }
        });
        waitFor("the codes gone from the diagnostics screen", 30000, new Callable<Boolean>() {
            @Override public Boolean call() {
                List<String> texts = shownTexts(root);
                return !texts.contains("P0301") && !texts.contains("P0420");
            }
        });
        assertTrue(shownTexts(root).toString(), shownTexts(root).contains(insights.getString(R.string.answer_engine_light_off_title)));
    }

    // ---------------------------------------------------------------------------------------------
    // The user
    // ---------------------------------------------------------------------------------------------

    /**
     * A new user logs in and sets the car up with the adapter through the setup wizard; returns
     * the Insights screen the app ends on. The engine is left running (the wizard asks for it).
     */
    InsightsActivity setUpCar() throws Exception {
        SetupActivity setup = toThePin();
        View root = setup.getWindow().getDecorView();
        enterPin(root, adapter.pin().toLowerCase());
        findAdapter(root);
        return startEngine(setup);
    }

    void enterPin(View root, String pin) throws Exception {
        type(root, R.id.pin_input, pin);
        click(root, R.id.right_footer_text);                // PIN: Next
    }

    /** A new user logs in, opens the setup wizard and turns Bluetooth on; the wizard asks for the adapter's PIN. */
    SetupActivity toThePin() throws Exception {
        logIn();
        if (running(SetupActivity.class) == null) {
            // The user opens the app again: logged in, no car yet, so the app opens the setup wizard.
            launch(LaunchActivity.class, new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class));
            settle();
        }
        SetupActivity setup = top(SetupActivity.class);
        final View root = setup.getWindow().getDecorView();
        click(root, R.id.footer_right_container);           // Let's get started: Next
        click(root, R.id.footer_right_container);           // Turn on Bluetooth: Next (the app turns it off and on)
        final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        assertFalse(bluetooth.isEnabled());
        AdapterHost.stateChanged();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(bluetooth.isEnabled());
        AdapterHost.stateChanged();
        settle();
        return setup;
    }

    /** The user says the adapter is plugged in; the app's discovery finds it. */
    void discover(View root) throws Exception {
        final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        click(root, R.id.secondary_button);                 // the adapter is plugged in
        waitFor("discovery", 20000, new Callable<Boolean>() {
            @Override public Boolean call() { return bluetooth.isDiscovering(); }
        });
        AdapterHost.discoveryStarted();
        AdapterHost.found(adapter);
        waitFor("discovery cancelled", 5000, new Callable<Boolean>() {
            @Override public Boolean call() { return !bluetooth.isDiscovering(); }
        });
        AdapterHost.discoveryFinished();
    }

    /** The adapter is plugged in: the app discovers it and bonds with it. */
    void findAdapter(View root) throws Exception {
        discover(root);
        waitFor("bond", 5000, new Callable<Boolean>() {
            @Override public Boolean call() { return AdapterHost.device(adapter).getBondState() == BluetoothDevice.BOND_BONDED; }
        });
        AdapterHost.bonded(adapter);
        AdapterHost.aclDisconnected(adapter);
    }

    /** On "Start your engine" (the adapter connected) the user starts the engine; the car is registered and setup ends on Insights. */
    InsightsActivity startEngine(SetupActivity setup) throws Exception {
        final View root = setup.getWindow().getDecorView();
        waitFor("start your engine", 30000, new Callable<Boolean>() {
            @Override public Boolean call() { return adapter.isConnected() && Start.visibleTexts(root).contains("Start your engine"); }
        });
        adapter.setIgnition(true);                          // the user starts the engine
        waitFor("car registered", 30000, new Callable<Boolean>() {
            @Override public Boolean call() { return root.findViewById(R.id.footer) != null && shown(root, R.id.footer).isEnabled(); }
        });
        assertTrue(Start.visibleTexts(root).contains("Congratulations! Your car is set up."));
        assertTrue(Start.visibleTexts(root).contains("2003 Honda Accord"));   // the car, its year once
        click(root, R.id.footer);                           // Done
        assertTrue(setup.isDestroyed());
        // A new user's Insights first shows what is new in the app; the user dismisses it.
        for (int i = 0; i < 6 && !activities.isEmpty() && topActivity() instanceof NewFeatureIntroActivity; i++) {
            click(topActivity().getWindow().getDecorView(), R.id.footer_left_container);
        }
        return top(InsightsActivity.class);
    }

    /** A new account made on the backend, logged in through the app's LogIn screen. */
    void logIn() throws Exception {
        email = "driver" + System.nanoTime() + "@example.com";
        AuthFlowsTest.createOnBackend(email, "Secret123");
        final Activity auth = Start.run(Robolectric.buildActivity(LaunchActivity.class).setup().get());
        assertEquals(AuthActivity.class, auth.getClass());
        View root = auth.getWindow().getDecorView();
        click(root, R.id.login_button);
        type(root, R.id.email_field, email);
        type(root, R.id.password_field, "Secret123");
        click(root, R.id.login_button);
        waitFor("logged in", 30000, new Callable<Boolean>() {
            @Override public Boolean call() { return auth.isFinishing(); }
        });
    }

    /** What the server holds for the user. */
    JsonObject account() {
        return new JsonParser().parse(StartApplication.backend().accountJson(email)).getAsJsonObject();
    }

    long userId() {
        return account().get("userId").getAsLong();
    }

    /** After the engine is turned off: the drive ends (its time for a parking fix passes), is uploaded and processed. */
    void endOfDrive() throws Exception {
        waitFor("end of drive", 30000, new Callable<Boolean>() {
            @Override public Boolean call() { return "end_drive".equals(AutomaticService.getDriveStateName()); }
        });
        timeoutOf("end_drive");
        waitFor("waiting for the ignition", 30000, new Callable<Boolean>() {
            @Override public Boolean call() { return "ignition.wait".equals(AutomaticService.getDriveStateName()); }
        });
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);  // the upload follows the drive's end
        waitFor("the drive processed", 30000, new Callable<Boolean>() {
            @Override public Boolean call() {
                ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);  // the trips are asked for a while after the upload
                return TripManager.getInstance().uploadStatus == TripManager.FinishedStatus.FINISHED_SUCCESSFULLY
                        && TripManager.getInstance().getDriveCellState() == DriveCellState.NONE;
            }
        });
    }

    /** How many packets the adapter got on this port ("LOG") or with this text ("CONFIG VEH_VOLTAGE"). */
    int count(String what) {
        int n = 0;
        for (String line : adapter.received()) if (line.equals(what) || line.startsWith(what + " ")) n++;
        return n;
    }

    void type(View root, int id, String text) throws Exception {
        ((TextView) shown(root, id)).setText(text);
        settle();
    }

    void click(View root, int id) throws Exception {
        View view = shown(root, id);
        assertTrue("enabled: " + view.getResources().getResourceEntryName(id), view.isEnabled());
        assertTrue(view.performClick());
        settle();
    }

    /** The shown view with this id that is drawn last (on top) under root. */
    static View shown(View root, int id) {
        List<View> found = new ArrayList<>();
        collect(root, id, found);
        for (int i = found.size() - 1; i >= 0; i--) {
            if (found.get(i).isShown()) return found.get(i);
        }
        throw new AssertionError("no shown view " + root.getResources().getResourceEntryName(id));
    }

    static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    /** The texts shown under root, laid out on a phone-sized screen (a list shows its rows). */
    static List<String> shownTexts(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        return Start.visibleTexts(root);
    }

    // ---------------------------------------------------------------------------------------------
    // The host
    // ---------------------------------------------------------------------------------------------

    /** An activity started: created and shown on top, or the open one brought to the front (Start.bringToFront). */
    <T extends Activity> T launch(Class<T> cls, Intent intent) throws Exception {
        List<Activity> open = new ArrayList<>();
        for (ActivityController<? extends Activity> c : activities) open.add(c.get());
        Activity front = Start.bringToFront(intent, open);
        if (front != null) return cls.cast(front);
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    Activity topActivity() {
        return activities.get(activities.size() - 1).get();
    }

    /** The newest running activity of this class. */
    <T extends Activity> T top(Class<T> cls) {
        T activity = running(cls);
        if (activity == null) throw new AssertionError("no " + cls.getSimpleName() + " running, but " + stack());
        return activity;
    }

    <T extends Activity> T running(Class<T> cls) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (cls.isInstance(activities.get(i).get())) return cls.cast(activities.get(i).get());
        }
        return null;
    }

    /**
     * Does what Android does and Robolectric only records, until nothing is left: runs the main
     * looper, starts and stops the services the app starts and stops (one instance each, as
     * Start does), starts the activities it starts, and destroys the activities that finish.
     */
    void settle() throws Exception {
        ShadowApplication host = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        for (boolean busy = true; busy; ) {
            ShadowLooper.idleMainLooper();
            busy = false;
            Intent intent;
            while ((intent = host.getNextStoppedService()) != null) {
                ServiceController<? extends Service> stopped = Start.running.remove(intent.getComponent().getClassName());
                if (stopped != null) stopped.destroy();
            }
            while ((intent = host.getNextStartedService()) != null) {
                Start.startService(intent);
                busy = true;
            }
            while ((intent = host.getNextStartedActivity()) != null) {
                if (intent.getComponent() != null) {
                    @SuppressWarnings("unchecked")
                    Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
                    launch(cls, intent);
                    busy = true;
                }
            }
            for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
                if (controller.get().isFinishing()) {
                    controller.pause().stop().destroy();
                    activities.remove(controller);
                    busy = true;
                }
            }
        }
    }

    /**
     * Plays the host with the main looper's clock following real time (the adapter, the backend
     * and the app's protocol threads run in real time) until the condition holds.
     */
    void waitFor(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(Math.max(0, now - last), TimeUnit.MILLISECONDS);
            last = now;
            settle();
            if (condition.call()) return;
            if (now > end) throw new AssertionError("timed out waiting for: " + what + " (" + status() + ")");
            Thread.sleep(10);
        }
    }

    List<String> stack() {
        List<String> names = new ArrayList<>();
        for (ActivityController<?> c : activities) names.add(c.get().getClass().getSimpleName());
        return names;
    }

    /** What a timed-out wait reports: the screens, the drive state, the adapter. */
    String status() {
        List<String> received = adapter.received();
        String fragments = "";
        if (!activities.isEmpty() && topActivity() instanceof android.support.v4.app.FragmentActivity) {
            for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) topActivity()).getSupportFragmentManager().getFragments()) fragments += " " + f;
        }
        return "top " + stack() + fragments + ", drive state " + AutomaticService.getDriveStateName() + ", trip " + TripManager.getInstance().getDriveCellState()
                + ", adapter connected " + adapter.isConnected() + ", ignition " + adapter.ignition()
                + ", last received " + received.subList(Math.max(0, received.size() - 12), received.size());
    }

    /**
     * The time of a state's timeout comes (the drive state machine sets its timeouts as alarms):
     * the main looper's clock moves on to it and the alarm goes off.
     */
    void timeoutOf(String state) throws Exception {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager host = Shadows.shadowOf(alarms);
        for (ShadowAlarmManager.ScheduledAlarm alarm : host.getScheduledAlarms()) {
            Intent intent = alarm.operation == null ? null : Shadows.shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && state.equals(intent.getStringExtra("com.peltanor.service.STATE_ON_TIMEOUT"))) {
                ShadowLooper.idleMainLooper(Math.max(0, alarm.triggerAtTime - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                host.fireAlarm(alarm);
                settle();
                return;
            }
        }
        throw new AssertionError("no timeout alarm for " + state);
    }
}
