package com.peltanor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peltanor.data.AutomaticLocation;
import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.Vehicle;
import com.peltanor.data.logging.Logs;
import com.peltanor.data.managers.LogManager;
import com.peltanor.data.managers.TripManager;
import com.peltanor.data.managers.VehicleManager;
import com.peltanor.eventbus.EventBus;
import com.peltanor.eventbus.Events;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.RequestsInternal;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.ui.insights.InsightsActivity;
import com.peltanor.ui.insurance.DiscountActivity;
import com.peltanor.ui.insurance.ProgramCompleteActivity;
import com.peltanor.ui.launch.NewFeatureIntroActivity;
import com.peltanor.ui.profile.DataSharingFragment;
import com.peltanor.ui.profile.FuelGradePickerFragment;
import com.peltanor.ui.profile.ProfileAdapter;
import com.peltanor.ui.profile.ReportProblemActivity;
import com.peltanor.ui.profile.ReportProblemSuccessFragment;
import com.peltanor.ui.profile.VehicleSettingsFragment;
import com.peltanor.ui.views.InsuranceDiscountGraphView;
import com.squareup.otto.Subscribe;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static com.peltanor.AuthFlowsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs a signed-up user reaches from Insights, against the backend replacement: a drive logged and uploaded by the
 * app becomes a trip on Insights; the car list, fuel grade and car removal of the vehicle settings; report a problem;
 * an insurance programme in the Insights header and its discount screen. Each user signs up through the auth screens; the car is registered and its adapter key saved through the app's
 * client, as setup does. Each test ends logged out with its screens closed (AuthFlowsTest.logOutAndClose).
 */
@RunWith(RobolectricTestRunner.class)
public class InsightsJobsTest {
    static final String PASSWORD = "Secret123";

    /**
     * Robolectric's framework clock starts at 1970 (android.text.format.Time, which the app's week tokens use); on a
     * device it shows the date. It is set to the wall clock the app's own timestamps use.
     */
    @After
    public void logOutAndClose() throws Exception {
        new AuthFlowsTest().logOutAndClose();
    }

    /**
     * Two drives logged through LogManager and uploaded by TripManager come back from the trips request onto Insights,
     * each with the fuel its fuel level's drop tells (times the Accord's 17.1 gallon tank) at the regular price, and
     * the week with their distance-weighted mpg and their cost.
     */
    @Test
    public void uploadedDriveShowsAsTripOnInsights() throws Exception {
        String email = "trips" + System.nanoTime() + "@example.com";
        String vin = "1HGCM82633A004352";
        InsightsActivity insights = signUpWithCar(email, vin);
        String from = "Mission Garage " + System.nanoTime(), to = "North Beach Office " + System.nanoTime();
        double[][] route = {{37.7793, -122.4193}, {37.7840, -122.4140}, {37.7890, -122.4100}, {37.7950, -122.4080}, {37.8003, -122.4100}};
        StartApplication.backend().addPlace(from, route[0][0], route[0][1]);
        StartApplication.backend().addPlace(to, route[route.length - 1][0], route[route.length - 1][1]);

        // A shorter drive earlier, its stop long enough for Insights to show the two apart.
        driveAndUpload(vin, new double[][]{route[0], route[2]}, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(30));
        driveAndUpload(vin, route);
        JsonArray trips = account(email).getAsJsonArray("trips");
        JsonObject trip = trips.get(1).getAsJsonObject();
        assertEquals(to, trip.get("endLocationName").getAsString());
        double miles = 0, mpgMiles = 0, cost = 0;
        for (int i = 0; i < 2; i++) {
            JsonObject t = trips.get(i).getAsJsonObject();
            double tripMiles = t.get("distance").getAsDouble() / 1609.344;
            double gallons = (i == 1 ? route.length - 1 : 1) / 255.0 * 17.1;   // the fuel level's steps down, of the tank
            assertEquals(tripMiles / gallons, t.get("averageMPG").getAsDouble(), 1e-6);
            assertEquals(gallons * 3.49, t.get("fuelCost").getAsDouble(), 1e-6);
            miles += tripMiles;
            mpgMiles += tripMiles * tripMiles / gallons;
            cost += gallons * 3.49;
        }

        // TripManager asks for the processed trips after its processing delay; Insights shows what comes back.
        int asked = count("POST /v3/user/trips 200");
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        final ListView list = (ListView) insights.findViewById(R.id.fragment_container).findViewById(android.R.id.list);
        assertTrue("no trip on Insights: " + requests("/v3/user/trips"), waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return list.getAdapter().getCount() == 8; }
        }));
        assertTrue(count("POST /v3/user/trips 200") > asked);
        View row = list.getAdapter().getView(4, null, list);
        assertEquals(new DecimalFormat("0.0").format(trip.get("distance").getAsDouble() / 1609.34),
                ((TextView) row.findViewById(R.id.distance)).getText().toString());
        assertEquals(new DecimalFormat("0.00").format(trip.get("fuelCost").getAsDouble()), ((TextView) row.findViewById(R.id.cost)).getText().toString());
        assertEquals(new DecimalFormat("0.0").format(mpgMiles / miles), ((TextView) insights.findViewById(R.id.stat_mpg)).getText().toString());
        assertEquals("$" + new DecimalFormat("0.00").format(cost), ((TextView) insights.findViewById(R.id.stat_cost)).getText().toString());
    }

    /**
     * The car list comes from the backend into the Insights car spinner (a second car registered from elsewhere
     * included); the fuel grade picked on the vehicle settings is posted, and removing that car deletes it on the backend.
     */
    @Test
    public void vehicleSettingsFuelGradeAndRemoval() throws Exception {
        String email = "cars" + System.nanoTime() + "@example.com";
        final String vin = "1HGCM82633A004352", other = "1FAFP40634F172825";
        InsightsActivity insights = signUpWithCar(email, vin);
        // The second car is registered with the same account on another phone: this app holds nothing of it yet.
        final boolean[] registered = new boolean[1];
        RequestsInternal.RegisterCar car = new RequestsInternal.RegisterCar();
        car.vin = other;
        AutomaticClientInternal.client().apiV3().registerCar(car, new Callback<ResponsesInternal.RegisterCar>() {
            @Override public void success(ResponsesInternal.RegisterCar result, Response response) { registered[0] = true; }
            @Override public void failure(RetrofitError error) { throw new AssertionError("car not registered: " + error); }
        });
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return registered[0]; }
        }));

        // Back on Insights the app asks for the car list; the spinner holds both cars, each once.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(insights);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(insights);
        final Spinner spinner = (Spinner) insights.findViewById(R.id.car_spinner);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return vins(spinner).contains(other.toLowerCase()); }
        }));
        assertEquals(Arrays.asList(other.toLowerCase(), vin.toLowerCase()), vins(spinner));
        assertTrue(labels(spinner.getAdapter()).contains("Ford Mustang"));
        assertTrue(labels(spinner.getAdapter()).contains("Honda Accord"));
        assertTrue(spinner.isEnabled());

        // Profile, then the Ford's row opens its settings.
        click(insights, R.id.button_profile);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        final ListView profile = (ListView) insights.findViewById(R.id.profile_list_view);
        assertNotNull(profile);
        int index = -1;
        List<Vehicle> vehicles = VehicleManager.getInstance().getVehicles();
        for (int i = 0; i < vehicles.size(); i++) if (vehicles.get(i).vin.equalsIgnoreCase(other)) index = i;
        clickRow(profile, 11 + index);
        VehicleSettingsFragment settings = shownFragment(insights, VehicleSettingsFragment.class);
        assertEquals(other.toLowerCase(), ((TextView) settings.getView().findViewById(R.id.vin)).getText().toString());

        // Fuel grade: premium picked, sent when the picker is left.
        assertTrue(settings.getView().findViewById(R.id.row_fuel_grade).performClick());
        ShadowLooper.idleMainLooper();
        FuelGradePickerFragment picker = shownFragment(insights, FuelGradePickerFragment.class);
        assertTrue(picker.getView().findViewById(R.id.fuel_grade_91_select).performClick());
        final int graded = count("POST /v3/car/fuel_grade 200");
        insights.onBackPressed();
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return count("POST /v3/car/fuel_grade 200") == graded + 1; }
        }));
        assertEquals("PREMIUM", car(email, other).get("fuelGrade").getAsString());

        // Remove car, confirmed: the backend drops it and the spinner keeps the Honda only.
        assertTrue(settings.getView().findViewById(R.id.btn_remove_car).performClick());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(insights.getString(R.string.confirm_removal_title), shadowOf(confirm).getTitle().toString());
        final int deleted = count("DELETE /v3/car/" + other.toLowerCase() + " 200");
        assertTrue(confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return count("DELETE /v3/car/" + other.toLowerCase() + " 200") == deleted + 1 && !vins(spinner).contains(other.toLowerCase()); }
        }));
        assertNull(car(email, other));
        assertNotNull(car(email, vin));
        assertEquals(Collections.singletonList(vin.toLowerCase()), vins(spinner));
    }

    /** Report a problem from the profile: problem, its time, submit; the backend records the report and thanks show. */
    @Test
    public void reportProblemIsSent() throws Exception {
        String email = "report" + System.nanoTime() + "@example.com";
        InsightsActivity insights = signUpWithCar(email, "1HGCM82633A004352");
        click(insights, R.id.button_profile);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView profile = (ListView) insights.findViewById(R.id.profile_list_view);
        clickRow(profile, ProfileAdapter.reportProblemRow);
        Intent open = shadowOf(insights).getNextStartedActivity();
        assertEquals(ReportProblemActivity.class.getName(), open.getComponent().getClassName());

        ReportProblemActivity report = Robolectric.buildActivity(ReportProblemActivity.class, open).setup().get();
        AuthFlowsTest.reached.add(report);
        ListView problems = (ListView) report.findViewById(android.R.id.list);
        assertEquals("Wrong trip location", problems.getAdapter().getItem(0));
        clickRow(problems, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The date and time pickers open on now; the user takes them.
        assertTrue(report.findViewById(R.id.container_date).performClick());
        pickShown(DatePickerDialog.class);
        assertTrue(report.findViewById(R.id.container_time).performClick());
        pickShown(TimePickerDialog.class);
        ((TextView) report.findViewById(R.id.additional_comments_text)).setText("The trip started at the wrong place.");
        report.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        final int sent = count("POST /v3/mobileapp/bugreport 200");
        assertTrue(shadowOf(report).clickMenuItem(R.id.submit));
        assertTrue("not sent: " + requests("bugreport") + ", " + ShadowToast.getTextOfLatestToast(), waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return count("POST /v3/mobileapp/bugreport 200") == sent + 1; }
        }));
        final ReportProblemActivity shown = report;
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                for (Fragment g : shown.getSupportFragmentManager().getFragments()) if (g instanceof ReportProblemSuccessFragment && g.isVisible()) return true;
                return false;
            }
        }));
        assertEquals(report.getString(R.string.report_problem_success_title), report.getSupportActionBar().getTitle().toString());
    }

    /**
     * The backend enrols the user's car in a 60-day insurance programme begun 20 days ago; after a drive, the app's
     * configurations and programme status requests turn the Insights header to the discount and the programme's
     * progress, which opens the programme's discount screen with the days left; the vehicle settings open the data
     * sharing terms with the partner's number. The backend ends the programme: the completion screens open once.
     */
    @Test
    public void insuranceProgramShowsOnInsights() throws Exception {
        String email = "insured" + System.nanoTime() + "@example.com";
        String vin = "1G1ZT53826F109149", program = "P" + System.nanoTime();
        InsightsActivity insights = signUpWithCar(email, vin);
        assertEquals(View.GONE, insights.findViewById(R.id.discount).getVisibility());
        String start = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(20)));
        StartApplication.backend().enrollInsurance(email, program, "Safe Miles", "Harbor Mutual", "+1 800 555 0142", vin,
                "active", start, 60, 15f);
        final int configurations = count("GET /v1/configurations 200");
        driveAndUpload(vin, new double[][]{{40.7410, -73.9897}, {40.7440, -73.9870}, {40.7480, -73.9850}, {40.7520, -73.9830}});

        // Back on Insights the app fetches its configurations, then the programme's status.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(insights);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(insights);
        final TextView discount = (TextView) insights.findViewById(R.id.discount_percent);
        assertTrue("no discount: " + requests("/v1/"), waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return discount.isShown() && "15%".equals(discount.getText().toString()); }
        }));
        assertTrue(count("GET /v1/enterprise/user/programs/" + program + " 200") >= 1);
        assertEquals(View.GONE, insights.findViewById(R.id.header_insights_week_pager).getVisibility());
        assertEquals(33, ((ProgressBar) insights.findViewById(R.id.insightsProgressBar)).getProgress());
        // The programme's mpg and fuel dollars: the drive's fuel level fell three steps of the Malibu's 16 gallon tank.
        double gallons = 3 / 255.0 * 16, miles = account(email).getAsJsonArray("trips").get(0).getAsJsonObject().get("distance").getAsDouble() / 1609.344;
        assertEquals(new DecimalFormat("0.0").format(miles / gallons), ((TextView) insights.findViewById(R.id.stat_mpg)).getText().toString());
        assertEquals("$" + Math.round(gallons * 3.49), ((TextView) insights.findViewById(R.id.stat_cost)).getText().toString());

        assertTrue(discount.performClick());
        Intent open = shadowOf(insights).getNextStartedActivity();
        assertEquals(DiscountActivity.class.getName(), open.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(DiscountActivity.class, open).setup().get();
        AuthFlowsTest.reached.add(screen);
        ListView list = ((DiscountActivity) screen).discountList;
        View header = list.getAdapter().getView(0, null, list);
        TextView title = (TextView) header.findViewById(R.id.insurance_discount_title_header);
        assertTrue(title.getText().toString(), title.getText().toString().contains("Safe Miles"));
        assertEquals("40 DAYS LEFT", ((TextView) header.findViewById(R.id.daysLeft)).getText().toString());
        // The discount graph has a point a day from the start to today.
        ResponsesInternal.ProgramStatus.DiscountHistory[] history = ((InsuranceDiscountGraphView) header.findViewById(R.id.discount_graph)).getData();
        assertEquals(21, history.length);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), history[20].date);

        // Profile (with the car's programme active it shows no optional features row), the car's settings, data
        // sharing: the terms end with the partner's number.
        click(insights, R.id.button_profile);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        clickRow((ListView) insights.findViewById(R.id.profile_list_view), 10);
        assertTrue(shownFragment(insights, VehicleSettingsFragment.class).getView().findViewById(R.id.data_sharing_row).performClick());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TextView terms = (TextView) shownFragment(insights, DataSharingFragment.class).getView().findViewById(R.id.data_sharing_text);
        assertTrue(terms.getText().toString(), terms.getText().toString().endsWith("+1 800 555 0142"));

        // Each configurations answer given since the enrolment, once applied, asks for the programme's status: all are
        // applied before the backend ends the programme, so no answer of the active programme lands after the end.
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return count("GET /v1/enterprise/user/programs/" + program + " 200") >= count("GET /v1/configurations 200") - configurations;
            }
        });
        // The backend ends the programme: the next configurations open the completion screens, which the user sees;
        // the configurations after that open them no more.
        StartApplication.backend().enrollInsurance(email, program, "Safe Miles", "Harbor Mutual", "+1 800 555 0142", vin,
                "complete", start, 60, 15f);
        assertEquals(ProgramCompleteActivity.class.getName(), nextScreenAfterConfigurations(insights, program).getComponent().getClassName());
        AuthFlowsTest.reached.add(Robolectric.buildActivity(ProgramCompleteActivity.class).setup().get());
        assertNull(nextScreenAfterConfigurations(insights, program));
    }

    /** Insights comes back to the front and applies the configurations it asks for: the screen it opens then, or null. */
    static Intent nextScreenAfterConfigurations(InsightsActivity insights, String program) throws Exception {
        shadowOf(insights).clearNextStartedActivities();
        final int asked = count("GET /v1/enterprise/user/programs/" + program + " 200");
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(insights);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(insights);
        // Once it has applied configurations with the programme, the app asks for the programme's status.
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return count("GET /v1/enterprise/user/programs/" + program + " 200") > asked; }
        }));
        return shadowOf(insights).getNextStartedActivity();
    }

    // ---- helpers ----------------------------------------------------------------------------------------------

    /**
     * Signs up through the auth screens; while the app moves on, the car is registered and its adapter key saved
     * through the app's client as setup does, so the app rests on Insights with that car.
     */
    static InsightsActivity signUpWithCar(String email, String vin) throws Exception {
        final Activity auth = AuthFlowsTest.tour();
        AuthFlowsTest.signUp(auth, email, PASSWORD);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return shadowOf(auth).peekNextStartedActivity() != null; }
        }));
        final RequestsInternal.RegisterCar car = new RequestsInternal.RegisterCar();
        car.vin = vin;
        registerCar(car);
        saveLink(vin);

        Activity rest = Start.run(auth);
        // Insights opens the new-feature intro (fuel grade) over itself once; the user dismisses it.
        if (rest instanceof NewFeatureIntroActivity) {
            click(rest, R.id.footer_left_container);
            assertTrue(rest.isFinishing());
        }
        InsightsActivity insights = null;
        for (Activity a : AuthFlowsTest.reached) if (a instanceof InsightsActivity) insights = (InsightsActivity) a;
        assertNotNull("Insights not reached: " + AuthFlowsTest.reached, insights);
        assertTrue(!insights.isFinishing());
        return insights;
    }

    /**
     * A six-minute drive (from now, or from start) as the drive state machine and the adapter's drive and GPS reads
     * log it through LogManager (ignition on, speed, fuel level (a step down a minute to a quarter tank) and a fix a
     * minute, ignition off), then TripManager's forced upload of the logs.
     */
    static void driveAndUpload(String vin, double[][] route) throws Exception {
        driveAndUpload(vin, route, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(6));
    }

    static void driveAndUpload(String vin, double[][] route, long start) throws Exception {
        LogManager logs = LogManager.getInstance();
        // The logs outlive a logout, as in one process: what earlier tests logged or left unsent (another user's
        // fixes) is dropped, as on a fresh install.
        logs.clearLogs();
        LogManager.deleteLogFiles();
        FileUtils.cleanDirectory(Logs.batchesDir);
        logs.logWithVin(map("ignition_on", start, "current_ts", start, "ts", start), vin);
        for (int i = 0; i < route.length; i++) {
            long ts = start + TimeUnit.MINUTES.toMillis(1) * i;
            logs.logDriveData(new ArrayList<Map<String, Object>>(Collections.singletonList(map("ts", ts, "velocity", 40, "rpm", 1800, "fuel_level", 64 + route.length - 1 - i))), vin);
            Map<String, Object> fix = new HashMap<>();
            fix.put("ts", ts);
            fix.put("lat", route[i][0]);
            fix.put("lon", route[i][1]);
            fix.put("hacc", 5f);
            logs.logLocation(AutomaticLocation.getByMap(fix));
        }
        long end = start + TimeUnit.MINUTES.toMillis(5);
        logs.logWithVin(map("ignition_off", end, "ts", end), vin);

        Uploads uploads = new Uploads();
        EventBus.getSharedBus().register(uploads);
        TripManager.getInstance().forceUpload(true);
        assertTrue("upload not complete: " + requests("/v3/user/upload"), waitFor(uploads.done()));
        EventBus.getSharedBus().unregister(uploads);
    }

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(activity.getResources().getResourceEntryName(id), view.isShown() && view.performClick());
        ShadowLooper.idleMainLooper();
    }

    /** The user taps this row of the list. */
    static void clickRow(ListView list, int position) {
        assertTrue("row " + position, list.performItemClick(list.getAdapter().getView(position, null, list), position, position));
        ShadowLooper.idleMainLooper();
    }

    /** The shown fragment of this class in the activity's container. */
    static <T extends Fragment> T shownFragment(InsightsActivity activity, Class<T> cls) {
        ShadowLooper.idleMainLooper();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.isVisible()) return cls.cast(f);
        }
        throw new AssertionError("not shown: " + cls.getSimpleName());
    }

    /** The picker dialog shown last is taken with its preset value. */
    static void pickShown(Class<? extends AlertDialog> cls) {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), cls.isInstance(dialog) && dialog.isShowing());
        assertTrue(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        ShadowLooper.idleMainLooper();
    }

    static List<String> labels(Adapter adapter) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) out.add(String.valueOf(adapter.getItem(i)));
        return out;
    }

    /** The VINs of the cars in the spinner, sorted. */
    static List<String> vins(Spinner spinner) {
        List<String> out = new ArrayList<>();
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            out.add(((Vehicle) spinner.getAdapter().getItem(i)).vin);
        }
        Collections.sort(out);
        return out;
    }

    static JsonObject account(String email) {
        return new JsonParser().parse(StartApplication.backend().accountJson(email)).getAsJsonObject();
    }

    /** The backend's car of this account with this VIN, or null. */
    static JsonObject car(String email, String vin) {
        for (JsonElement c : account(email).getAsJsonArray("cars")) {
            if (c.getAsJsonObject().get("vin").getAsString().equalsIgnoreCase(vin)) return c.getAsJsonObject();
        }
        return null;
    }

    static int count(String request) {
        return Collections.frequency(StartApplication.backend().requestLog(), request);
    }

    static List<String> requests(String path) {
        List<String> out = new ArrayList<>();
        for (String r : StartApplication.backend().requestLog()) if (r.contains(path)) out.add(r);
        return out;
    }

    /** Upload completions the app announces on the shared bus. */
    public static class Uploads {
        volatile boolean complete;

        @Subscribe
        public void uploaded(Events.UploadCompleteEvent e) {
            complete = true;
        }

        Callable<Boolean> done() {
            return new Callable<Boolean>() {
                @Override public Boolean call() { return complete; }
            };
        }
    }

    /** Saves an adapter link (its key) for the car, as setup does. */
    static void saveLink(String vin) {
        ResponsesInternal.LinkInfo link = new ResponsesInternal.LinkInfo();
        link.hardwareDeviceId = "A" + Long.toHexString(System.nanoTime());
        link.associatedVehicle = vin.toLowerCase();
        link.encryptionKey = "00112233445566778899aabbccddeeff";
        LinkInfoManager.getInstance().saveLinkInfo(link);
    }

    /** Registers the car through the app's client, as setup does, and waits for the backend's answer. */
    static void registerCar(RequestsInternal.RegisterCar car) throws Exception {
        final boolean[] registered = new boolean[1];
        AutomaticClientInternal.client().registerCar(car, new Callback<ResponsesInternal.RegisterCar>() {
            @Override public void success(ResponsesInternal.RegisterCar result, Response response) { registered[0] = true; }
            @Override public void failure(RetrofitError error) { throw new AssertionError("car not registered: " + error); }
        });
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return registered[0]; }
        }));
    }

}
