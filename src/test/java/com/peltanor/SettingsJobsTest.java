package com.peltanor;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.UserInfo;
import com.peltanor.data.managers.VehicleManager;
import com.peltanor.hardware.ProtocolMessageConfigs;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.RequestsInternal;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.ui.insights.InsightsActivity;
import com.peltanor.ui.insights.ParkingMapActivity;
import com.peltanor.ui.launch.DriveModeToneConnectIntroFragment;
import com.peltanor.ui.launch.DriveModeToneDisconnectIntroFragment;
import com.peltanor.ui.launch.NewFeatureIntroActivity;
import com.peltanor.ui.launch.SpeedFeedBackIntroFragment;
import com.peltanor.ui.mil.DiagnosticFragment;
import com.peltanor.ui.mil.FuelWarningSettingsFragment;
import com.peltanor.ui.profile.LplusMissingActivity;
import com.peltanor.ui.profile.VehicleColorPickerActivity;
import com.peltanor.ui.profile.VehicleSettingsFragment;
import com.peltanor.ui.views.CarView;
import com.peltanor.ui.views.TwoWayView;
import com.peltanor.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static com.peltanor.InsightsJobsTest.click;
import static com.peltanor.InsightsJobsTest.clickRow;
import static com.peltanor.InsightsJobsTest.count;
import static com.peltanor.InsightsJobsTest.driveAndUpload;
import static com.peltanor.InsightsJobsTest.requests;
import static com.peltanor.InsightsJobsTest.shownFragment;
import static com.peltanor.InsightsJobsTest.signUpWithCar;
import static com.peltanor.AuthFlowsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Car settings a signed-up user changes, against the backend replacement: the car's colour from the vehicle settings'
 * colour picker; the low-fuel warning level from Diagnostics; the parked car after a drive (Insights' parking card,
 * its map screen and the parking notification with the static map image); the new-feature intro of the adapter's
 * features, which leads to the speed feedback settings. Users sign up with a car as
 * InsightsJobsTest does; each test ends logged out with its screens closed (AuthFlowsTest.logOutAndClose).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @After
    public void logOutAndClose() throws Exception {
        new AuthFlowsTest().logOutAndClose();
    }

    /**
     * Vehicle settings' colour button opens the picker on the car's colour; red picked and continued comes back to
     * the settings, is kept in the car's VehicleInfo when they close and paints the car on Insights.
     */
    @Test
    public void pickedColourIsKeptForTheCarAndPaintsItOnInsights() throws Exception {
        String vin = "1hgcm82633a004352";
        InsightsActivity insights = signUpWithCar("colour" + System.nanoTime() + "@example.com", vin);
        click(insights, R.id.button_profile);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        clickRow((ListView) insights.findViewById(R.id.profile_list_view), 11);
        VehicleSettingsFragment settings = shownFragment(insights, VehicleSettingsFragment.class);
        View button = settings.getView().findViewById(R.id.btn_color_picker);
        assertTrue(button.performClick());

        ShadowActivity.IntentForResult asked = shadowOf(insights).getNextStartedActivityForResult();
        assertEquals(VehicleColorPickerActivity.class.getName(), asked.intent.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(VehicleColorPickerActivity.class, asked.intent).setup().get();
        AuthFlowsTest.reached.add(picker);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TwoWayView colours = (TwoWayView) picker.findViewById(R.id.color_list);
        View swatch = colours.getChildAt(6);
        assertEquals("Red", ((TextView) swatch.findViewById(R.id.color_label)).getText().toString());
        assertTrue(colours.performItemClick(swatch, 6, 6));
        assertTrue(picker.findViewById(R.id.footer_right_container).performClick());
        assertTrue(picker.isFinishing());
        shadowOf(insights).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();

        int red = Color.parseColor("#E74C3C");
        assertEquals(red, ((ShapeDrawable) ((LayerDrawable) button.getBackground()).getDrawable(0)).getPaint().getColor());
        insights.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        insights.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(red, ((CarView) insights.findViewById(R.id.car_icon)).getColor());
        // Kept for the car: the saved settings, as the app's next start reads them, hold the colour.
        UserInfo.reloadFromPreferences();
        assertEquals(red, Utils.rgbaStringToColor(UserInfo.getInstance().getVehicleInfo(vin).color));
    }

    /**
     * A car whose adapter reports its fuel level (mode 1 PID 0x2F, sent by setup with the car) drives with a quarter
     * tank; once its drive is uploaded Diagnostics shows the fuel gauge; its low-fuel warning, turned on at 30% in
     * the settings it opens, is kept for the car and the gauge shows the warning's range (the Accord's 17.1 gallons
     * at 24 mpg), with the car's quarter tank below it shown as low fuel.
     */
    @Test
    public void lowFuelWarningLevelIsKeptAndMarksTheCarLowOnFuel() throws Exception {
        final String email = "fuel" + System.nanoTime() + "@example.com", vin = "1hgcm82633a004352";
        InsightsActivity insights = signUpWithCar(email, vin);
        ProtocolMessageConfigs.VehicleOBDCapabilities pids = new ProtocolMessageConfigs.VehicleOBDCapabilities();
        pids.setMode(1);
        pids.addPids(Arrays.asList(0x0C, 0x0D, 0x2F));
        final RequestsInternal.RegisterCar car = new RequestsInternal.RegisterCar();
        car.vin = vin;
        car.supported_pids = Collections.singletonList(pids);
        InsightsJobsTest.registerCar(car);
        driveAndUpload(vin, new double[][]{{37.7793, -122.4193}, {37.7890, -122.4100}});
        // Back on Insights the app asks for the car list, which now tells the fuel level.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(insights);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(insights);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return VehicleManager.getInstance().getVehicle(vin).supportsFuelLevel(); }
        }));

        click(insights, R.id.car_status_view_engine_button_mil);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        DiagnosticFragment diagnostics = shownFragment(insights, DiagnosticFragment.class);
        TextView range = (TextView) diagnostics.getView().findViewById(R.id.estimate_range);
        TextView warning = (TextView) diagnostics.getView().findViewById(R.id.set_low_fuel_warning_btn);
        assertEquals(insights.getString(R.string.set_low_fuel_warning), warning.getText().toString());
        assertTrue(warning.performClick());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        FuelWarningSettingsFragment settings = shownFragment(insights, FuelWarningSettingsFragment.class);
        SwitchCompat on = (SwitchCompat) settings.getView().findViewById(R.id.low_fuel_warning_switch);
        on.performClick();
        assertTrue(on.isChecked());
        SeekBar level = (SeekBar) settings.getView().findViewById(R.id.seek_bar);
        assertTrue(level.isEnabled());
        level.setProgress(60);
        insights.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(String.format(insights.getString(R.string.diagnostic_fragment_warning_at_range), 123), warning.getText().toString());
        assertEquals(insights.getResources().getColor(R.color.app_red), range.getCurrentTextColor());
        UserInfo.reloadFromPreferences();
        UserInfo.VehicleInfo kept = UserInfo.getInstance().getVehicleInfo(vin);
        assertTrue(kept.lowFuelAlertOn);
        assertEquals(0.30f, kept.lowFuelAlertLevel.floatValue(), 1e-6f);
    }

    /**
     * After an uploaded drive the app asks for the car's parked location: Insights shows the parking card at the
     * drive's end, which opens the parking map there, and the service notification shows the parking place with the
     * static map image fetched for it.
     */
    @Test
    public void parkedCarShowsOnInsightsAndInTheNotification() throws Exception {
        String email = "parked" + System.nanoTime() + "@example.com", vin = "1hgcm82633a004352";
        InsightsActivity insights = signUpWithCar(email, vin);
        String garage = "Pier 39 Garage " + System.nanoTime();
        double[][] route = {{37.7793, -122.4193}, {37.7890, -122.4100}, {37.8087, -122.4098}};
        StartApplication.backend().addPlace(garage, route[2][0], route[2][1]);
        driveAndUpload(vin, route);

        // TripManager asks for the trips after its processing delay; the parked location comes with them.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        final ListView list = (ListView) insights.findViewById(R.id.fragment_container).findViewById(android.R.id.list);
        assertTrue("no parked location: " + requests("/v3/car/parked_location"), waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return count("POST /v3/car/parked_location 200") > 0 && list.getAdapter().getCount() == 6; }
        }));
        final android.app.NotificationManager notifications = (android.app.NotificationManager) insights.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("no parking notification: " + requests("/maps/api/staticmap"), waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                Notification n = shadowOf(notifications).getNotification(31337);
                return n != null && n.extras.getParcelable(Notification.EXTRA_PICTURE) != null;
            }
        }));
        Notification parking = shadowOf(notifications).getNotification(31337);
        assertEquals(garage, parking.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(count("GET /maps/api/staticmap 200") >= 1);

        View card = list.getAdapter().getView(1, null, list);
        assertTrue(list.performItemClick(card, 1, 1));
        Intent open = shadowOf(insights).getNextStartedActivity();
        assertEquals(ParkingMapActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(route[2][0], open.getDoubleExtra("parking_lat", 0), 1e-6);
        assertEquals(route[2][1], open.getDoubleExtra("parking_lng", 0), 1e-6);
        Activity map = Robolectric.buildActivity(ParkingMapActivity.class, open).setup().get();
        AuthFlowsTest.reached.add(map);
        assertEquals(VehicleManager.getInstance().getVehicle(vin).getLabel(), ((TextView) map.findViewById(R.id.car_name_maptype)).getText().toString());
    }

    /**
     * Once the car's adapter tells drive-mode tones and adjustable speed warnings, the next launch of Insights shows
     * their intros in order (connect tone, disconnect tone, speed feedback), each kept as seen on the backend; the
     * speed feedback page's button opens the speeding settings in the profile. The backend promotes the companion
     * app to the user: the launch after, with no intro left, prompts for it.
     */
    @Test
    public void newFeatureIntroShowsTheAdaptersFeaturesAndOpensSpeedFeedbackSettings() throws Exception {
        final String email = "intro" + System.nanoTime() + "@example.com", vin = "1hgcm82633a004352";
        signUpWithCar(email, vin);
        // The service's cron syncs the preferences 5 s (wall clock) after it starts, and that reload of UserInfo drops
        // the configurations' flags it holds in memory: stopped here, it can't land between the configurations and the
        // launch that reads them.
        Start.destroyServices();
        StartApplication.backend().promoteLicensePlus(email, true);
        ResponsesInternal.LinkInfo link = LinkInfoManager.getInstance().getLinkInfoByVehicleVin(vin);
        link.supportedFeatures = new String[]{"drive_mode_tone", "adjustable_speed_warn"};
        LinkInfoManager.getInstance().saveLinkInfo(link);

        InsightsActivity insights = Robolectric.buildActivity(InsightsActivity.class).setup().get();
        AuthFlowsTest.reached.add(insights);
        ShadowActivity.IntentForResult asked = shadowOf(insights).getNextStartedActivityForResult();
        assertEquals(NewFeatureIntroActivity.class.getName(), asked.intent.getComponent().getClassName());
        NewFeatureIntroActivity intro = Robolectric.buildActivity(NewFeatureIntroActivity.class, asked.intent).setup().get();
        AuthFlowsTest.reached.add(intro);
        List<Class<?>> pages = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            pages.add(intro.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());
            if (i < 2) click(intro, R.id.footer_left_container);
        }
        assertEquals(Arrays.<Class<?>>asList(DriveModeToneConnectIntroFragment.class, DriveModeToneDisconnectIntroFragment.class,
                SpeedFeedBackIntroFragment.class), pages);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                JsonObject seen = InsightsJobsTest.account(email).getAsJsonObject("preferences").getAsJsonObject("featureIntroductions");
                return seen.get("hasDisplayedDriveModeTone").getAsBoolean() && seen.get("hasDisplayedSpeedFeedback").getAsBoolean();
            }
        }));

        click(intro, R.id.footer_right_container);
        assertTrue(intro.isFinishing());
        shadowOf(insights).receiveResult(asked.intent, shadowOf(intro).getResultCode(), shadowOf(intro).getResultIntent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(insights.getSpeedingFragment().isVisible());

        // Insights' launch above asked for the configurations; the next launch shows the companion app prompt.
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return UserInfo.getInstance().promoteLicensePlus; }
        }));
        shadowOf(insights).clearNextStartedActivities();
        AuthFlowsTest.reached.add(Robolectric.buildActivity(InsightsActivity.class).setup().get());
        assertEquals(LplusMissingActivity.class.getName(), shadowOf(insights).getNextStartedActivity().getComponent().getClassName());
    }
}
