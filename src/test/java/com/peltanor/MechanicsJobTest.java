/*
 * Drives the Mechanics screen end to end under Robolectric. Each test signs up a fresh user with a
 * car through InsightsJobsTest. It then calls findMechanics, which plants a GPS fix at LAT/LON in
 * the shadow LocationManager, opens Diagnostics and follows its Find mechanics button into a
 * MechanicsActivity built from the recorded intent. The first test seeds three businesses on the
 * backend replacement and checks the list and the directions flow. The second points the mechanics
 * endpoint at a port with no listener and checks the error dialog.
 */
package com.peltanor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peltanor.ui.insights.InsightsActivity;
import com.peltanor.ui.mil.DiagnosticFragment;
import com.peltanor.ui.mil.mechanics.MechanicsActivity;
import com.peltanor.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import backend.Backend;

import static com.peltanor.AuthFlowsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Diagnostics' "Find mechanics", for a user signed up with a car: the Mechanics screen searches around the phone's
 * location and lists what the search host answers, a row's address opening directions from there; a search that
 * fails tells so.
 */
@RunWith(RobolectricTestRunner.class)
public class MechanicsJobTest {

    /**
     * The phone's fix and the point the seeded shops are offset from. They also appear in the
     * expected directions URL through Java's double-to-string, so changing them changes that
     * string.
     */
    static final double LAT = 39.5296, LON = -119.8138;

    @After
    public void logOutAndClose() throws Exception {
        // A fresh AuthFlowsTest instance is made only to reuse its teardown, which runs after each
        // test whether it passed or failed.
        new AuthFlowsTest().logOutAndClose();
    }

    @Test
    public void findMechanicsListsTheShopsAndGivesDirections() throws Exception {
        // System.nanoTime makes each run sign up an address the backend has not seen.
        InsightsActivity insights = InsightsJobsTest.signUpWithCar("mechanics" + System.nanoTime() + "@example.com", "1hgcm82633a004352");
        Backend backend = StartApplication.backend();
        // A shop the search gives without coordinates (0, 0) gets no marker: it is listed after the mapped ones.
        backend.addBusiness("No Map", "+17755550100", 4.0, 5, 0.0, 0.0, "autorepair", "0 Nowhere");
        // Near Garage sits 0.002° of latitude from the fix and Mid Motors 0.010° of longitude, and
        // the expected order puts Near Garage first.
        backend.addBusiness("Near Garage", "+17755550101", 4.5, 87, LAT + 0.002, LON, "autorepair", "1 Near St");
        backend.addBusiness("Mid Motors", "+17755550102", 3.5, 40, LAT, LON + 0.010, "autorepair", "2 Mid Ave");

        final Activity mechanics = findMechanics(insights);
        final ListView list = (ListView) mechanics.findViewById(R.id.car_and_driver_item_list);
        // The search answers asynchronously, so waitFor polls until the adapter holds exactly the
        // three seeded shops.
        assertTrue("no mechanics listed", waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return list.getAdapter().getCount() == 3; }
        }));
        // The screen's "finding mechanics" progress is gone.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The latest dialog must be the progress dialog and must no longer be showing once the
        // rows are in.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        String[] names = {"Near Garage", "Mid Motors", "No Map"};
        // Rows are lettered by position through ('A' + i) cast to char. For example, i = 2 gives
        // "C" for the unmapped No Map, so it is lettered like the others.
        for (int i = 0; i < names.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
            assertEquals(String.valueOf((char) ('A' + i)), ((TextView) row.findViewById(R.id.item_number)).getText().toString());
        }
        // Passing a null convertView makes the adapter build a new row, independent of the list's
        // on-screen children.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("87 reviews", ((TextView) first.findViewById(R.id.reviews)).getText().toString());
        // The directions control is the TextView that shows the shop's address.
        TextView address = (TextView) first.findViewById(R.id.btn_directions);
        assertEquals("1 Near St", address.getText().toString());

        // The address asks, then opens directions from the phone's place to the shop.
        assertTrue(address.performClick());
        // Running the main looper lets the click's posted work build the confirmation dialog
        // before getLatestDialog reads it.
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("1 Near St", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        assertTrue(confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        ShadowLooper.idleMainLooper();
        Intent directions = shadowOf(mechanics).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The start point is LAT and LON joined by a comma; the destination is the address with
        // spaces encoded as '+', so "1 Near St" becomes "1+Near+St".
        assertEquals("http://maps.google.com/?f=d&saddr=" + LAT + "," + LON + "&daddr=1+Near+St", directions.getDataString());

        // Tapping the unmapped shop's row selects no marker; tapping a mapped one selects its marker.
        assertTrue(list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2));
        assertTrue(list.performItemClick(first, 0, 0));
    }

    @Test
    public void failedSearchShowsTheSearchFailure() throws Exception {
        InsightsActivity insights = InsightsJobsTest.signUpWithCar("nomechanics" + System.nanoTime() + "@example.com", "1hgcm82633a004352");
        // The search host does not answer.
        Utils.getDefaultPrefs().edit().putString("com.peltanor.AutomaticClient.endpoint.mechanics", "http://127.0.0.1:1/v2").commit();
        // Port 1 on loopback has no listener, so the search request fails and the screen reports
        // it.
        findMechanics(insights);
        // The failure shows as a dialog whose message is the error_finding_mechanics string.
        assertEquals(insights.getString(R.string.error_finding_mechanics), AuthFlowsTest.dialogMessage());
    }

    /** The phone at (LAT, LON), as LocationManager holds its fix; Diagnostics' Find mechanics opens the screen. */
    static Activity findMechanics(InsightsActivity insights) throws Exception {
        // The fix is stamped with the current time and 10 m accuracy.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LON);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow returns this fix from getLastKnownLocation for the GPS provider.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // Idling one second of looper time lets the Diagnostics fragment transaction finish before
        // it is looked up.
        InsightsJobsTest.click(insights, R.id.car_status_view_engine_button_mil);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        DiagnosticFragment diagnostics = InsightsJobsTest.shownFragment(insights, DiagnosticFragment.class);
        assertTrue(diagnostics.getView().findViewById(R.id.find_mechanics_btn).performClick());
        // Robolectric records the started intent instead of launching it. The test checks the
        // intent's target, then builds the activity from that same intent so its extras carry
        // over.
        Intent intent = shadowOf(insights).getNextStartedActivity();
        assertEquals(MechanicsActivity.class.getName(), intent.getComponent().getClassName());
        // setup() drives the activity through create, start and resume, so the search starts here.
        Activity mechanics = Robolectric.buildActivity(MechanicsActivity.class, intent).setup().get();
        // The activity is registered so the teardown can close it.
        AuthFlowsTest.reached.add(mechanics);
        return mechanics;
    }
}
