package com.peltanor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peltanor.ui.mil.mechanics.MechanicsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Mechanics screen, logged in through the app's sign-up: it searches around the phone's location and lists the
 * repair shops and dealers the backend holds there, nearest first.
 */
@RunWith(RobolectricTestRunner.class)
public class MechanicsJobTest {

    @Before
    public void noUser() {
        CrashAlertJobsTest.startLoggedOut();
    }

    @After
    public void logOutAndClose() {
        new AuthFlowsTest().logOutAndClose();
    }

    @Test
    public void listsMechanicsNearestFirst() throws Exception {
        Activity auth = AuthFlowsTest.tour();
        AuthFlowsTest.signUp(auth, "mechanics" + System.nanoTime() + "@example.com", "Secret123");
        AuthFlowsTest.reachesInsights(auth);

        // Around a spot of its own (other tests' businesses are elsewhere): two shops and a dealer, and a pizzeria
        // nearest of all, which is no mechanic.
        double lat = 39.5296, lon = -119.8138;
        Backend backend = StartApplication.backend();
        backend.addBusiness("Far Dealer", "+17755550103", 4.0, 12, lat + 0.030, lon, "car_dealers", "3 Far Rd");
        backend.addBusiness("Near Garage", "+17755550101", 4.5, 87, lat + 0.002, lon, "autorepair", "1 Near St");
        backend.addBusiness("Pizza Place", "+17755550100", 5.0, 300, lat + 0.001, lon, "pizza", "0 Pizza Ln");
        backend.addBusiness("Mid Motors", "+17755550102", 3.5, 40, lat, lon + 0.010, "autorepair", "2 Mid Ave");

        // The phone's GPS fix, as LocationManager holds it.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // As the diagnostics screen's "find mechanics" button starts it.
        final Activity mechanics = Robolectric.buildActivity(MechanicsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MechanicsActivity.class)).setup().get();
        AuthFlowsTest.reached.add(mechanics);
        final ListView list = (ListView) mechanics.findViewById(R.id.car_and_driver_item_list);
        assertTrue("no mechanics listed", AuthFlowsTest.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return list.getAdapter().getCount() > 0; }
        }));
        // The screen's "finding mechanics" progress is gone.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        String[] expected = {"Near Garage", "Mid Motors", "Far Dealer"};
        for (int i = 0; i < expected.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
            assertEquals(String.valueOf((char) ('A' + i)), ((TextView) row.findViewById(R.id.item_number)).getText().toString());
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertFalse("Pizza Place".equals(((TextView) row.findViewById(R.id.title)).getText().toString()));
        }
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("87 reviews", ((TextView) first.findViewById(R.id.reviews)).getText().toString());
        assertEquals("1 Near St", ((TextView) first.findViewById(R.id.btn_directions)).getText().toString());
    }
}
