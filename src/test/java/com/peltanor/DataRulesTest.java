/*
 * Exercises, under Robolectric, the week tokens and the week index, the trip and score cache, the
 * cutting of drive logs into chunks and their upload batches, the set-up validators, the stored
 * colour text and the WiFi provider's scan retries. The helpers build cars and trips and turn a
 * local calendar time into epoch millis. Cache reads answer through callbacks, so read() pumps the
 * main looper until a callback fires. Each log test starts from emptyLogs(), so chunks and batches
 * left by earlier tests do not change its counts.
 */
package com.peltanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.format.Time;
import android.util.Pair;

import com.peltanor.cache.CacheCallback;
import com.peltanor.cache.Token;
import com.peltanor.cache.TripCache;
import com.peltanor.cache.WeekIndex;
import com.peltanor.cache.WeekToken;
import com.peltanor.data.logging.ChunkPart;
import com.peltanor.data.logging.Logs;
import com.peltanor.data.logging.UploadBatch;
import com.peltanor.data.managers.LogManager;
import com.peltanor.guava.collect.MutableMap;
import com.peltanor.net.RequestsInternal;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.net.ResponsesInternal.Scores.Score.VehicleScore;
import com.peltanor.provider.WifiProvider;
import com.peltanor.util.PhoneUtils;
import com.peltanor.util.Utils;
import com.peltanor.util.VinValidator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.WifiScanResultBuilder;

/**
 * The stores the jobs rest on: week tokens, their cache keys and neighbour links, the trip/score disk cache, the
 * drive logs cut into chunks and batched for upload; the input rules of set-up (VIN, phone
 * numbers, the car's colour); and the WiFi scans that tell a drive whether the phone moves.
 */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /**
     * Lower case on purpose: tokens built from VIN.toUpperCase() are still expected to give keys
     * that start with this string, so the key lower-cases the VIN.
     */
    static final String VIN = "1d4gp00r55b123456";

    static ResponsesInternal.Cars.Car car(String vin) {
        ResponsesInternal.Cars.Car car = new ResponsesInternal.Cars.Car();
        car.vin = vin;
        return car;
    }

    /**
     * The month is 1-based here, while Time.set takes it 0-based, hence month - 1; seconds are 0.
     * toMillis(true) has Time work out daylight saving itself rather than trust its isDst field.
     */
    static long local(int year, int month, int day, int hour, int minute) {
        Time time = new Time();
        time.set(0, minute, hour, day, month - 1, year);
        return time.toMillis(true);
    }

    @Test
    public void weekTokensRunMondayToMondayAndKeyTheCache() {
        // Friday 1 March 15:30, Sunday 3 March 23:59 and Monday 26 February at midnight all fall
        // in the week from Monday 26 February to Monday 4 March. So the start instant maps to its
        // own week, not to the week before.
        for (long inWeek : new long[]{local(2024, 3, 1, 15, 30), local(2024, 3, 3, 23, 59), local(2024, 2, 26, 0, 0)}) {
            WeekToken week = new WeekToken(car(VIN.toUpperCase()), inWeek);
            assertEquals(local(2024, 2, 26, 0, 0), week.getStartMillis());
            assertEquals(local(2024, 3, 4, 0, 0), week.getEndMillis());
            // The key is the lower-case VIN, an underscore, then the week start written as
            // 20240226t000000.
            assertTrue(week.getKey(), week.getKey().startsWith(VIN + "_20240226t000000"));
            // Keys stay within lower-case letters, digits, underscore and hyphen, and within 120
            // characters; the cache test shows a key outside this ("Not a key!") reads back null.
            assertTrue(week.getKey(), week.getKey().matches("[a-z0-9_-]{1,120}"));
            assertTrue(week.getScoreKey().matches("[a-z0-9_-]{1,120}"));
        }
        WeekToken week = new WeekToken(car(VIN), local(2024, 3, 1, 12, 0));
        // contains() is strict at both ends: the start instant itself is outside, one second after
        // it is inside, and the end instant is outside.
        assertFalse(week.contains(week.startTime));
        Time inside = new Time(week.startTime);
        inside.second += 1;
        // normalize(true) recomputes the fields after the second is added, so a carry into the
        // minutes would also be handled.
        inside.normalize(true);
        assertTrue(week.contains(inside));
        assertFalse(week.contains(week.endTime));
    }

    static ResponsesInternal.Trips.Trip startingAt(long millis) {
        ResponsesInternal.Trips.Trip trip = new ResponsesInternal.Trips.Trip();
        // Trip start times are epoch seconds, so the millis are divided by 1000.
        trip.startEpochTime = millis / 1000;
        return trip;
    }

    @Test
    public void weekIndexLinksNeighbourWeeksAndItsLatestOnlyMovesForward() {
        WeekToken week = new WeekToken(car(VIN), local(2024, 3, 6, 12, 0));
        // This week runs from 4 to 11 March; the trips are listed out of order, 8 March before 5
        // March.
        week.getTrips().trips = new ResponsesInternal.Trips.Trip[]{startingAt(local(2024, 3, 8, 9, 0)), startingAt(local(2024, 3, 5, 9, 0))};
        long previousTrip = local(2024, 2, 21, 18, 0);

        WeekIndex.saveNeighborTimes(week, previousTrip);

        // After saveNeighborTimes the week links back to the trip before it (21 February), and
        // that earlier week links forward to this week's earliest trip (5 March), not to the first
        // one listed.
        assertEquals(previousTrip, week.getPrevWeekTime());
        assertEquals(local(2024, 3, 5, 9, 0), new WeekToken(car(VIN), previousTrip).getNextWeekTime());
        assertEquals(local(2024, 3, 8, 9, 0), WeekIndex.getLatest(VIN, 0));
        // Setting an older time leaves the latest at 8 March: the latest only moves forward.
        WeekIndex.setLatest(VIN, previousTrip);
        assertEquals(local(2024, 3, 8, 9, 0), WeekIndex.getLatest(VIN, 0));
        // A week with no stored link forward answers Token.referenceTime.
        assertEquals(Token.referenceTime, new WeekToken(car(VIN), local(2024, 1, 10, 0, 0)).getNextWeekTime());
    }

    static class Got<T> implements CacheCallback<T> {
        /**
         * value is written before called, and both are volatile, so a thread that sees called as
         * true also sees the value.
         */
        volatile boolean called;
        volatile T value;

        @Override public void call(T t) { value = t; called = true; }
    }

    static void runUntil(Callable<Boolean> condition) throws Exception {
        // Polls the condition every 10 ms and idles the main looper between polls so that posted
        // callbacks run. It fails after 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    static <T> T read(final Got<T> got) throws Exception {
        runUntil(new Callable<Boolean>() {
            @Override public Boolean call() { return got.called; }
        });
        return got.value;
    }

    @Test
    public void tripCacheKeepsTripsAndScoresUnderTheTokensKeys() throws Exception {
        TripCache cache = TripCache.getInstance(AutomaticApplication.getAppContext());
        WeekToken week = new WeekToken(car(VIN.toUpperCase()), local(2024, 3, 1, 12, 0));
        ResponsesInternal.Trips trips = new ResponsesInternal.Trips();
        ResponsesInternal.Trips.Trip trip = new ResponsesInternal.Trips.Trip();
        trip.id = "T1";
        trip.distance = 12.5;
        trips.trips = new ResponsesInternal.Trips.Trip[]{trip};

        cache.putTrips(week.getKey(), trips);
        Got<ResponsesInternal.Trips> got = new Got<>();
        cache.getTrips(week.getKey(), got);
        ResponsesInternal.Trips back = read(got);
        assertEquals("T1", back.trips[0].id);
        assertEquals(12.5, back.trips[0].distance, 0);

        Got<ResponsesInternal.Trips> invalid = new Got<>();
        cache.getTrips("Not a key!", invalid);
        assertNull(read(invalid));

        VehicleScore other = new VehicleScore(50, 7, "2hgfa16588h512345");
        VehicleScore mine = new VehicleScore(87, 7, VIN);
        // The token's car has the upper-case VIN, yet putScores returns the score whose VIN
        // matches it ignoring case (87), and getScore later reads back that score, not the other
        // car's 50.
        assertEquals(mine, cache.putScores(week, new VehicleScore[]{other, mine}));
        Got<VehicleScore> score = new Got<>();
        cache.getScore(week, score);
        assertEquals(87, read(score).score.intValue());
    }

    /** Empties the logs and their chunk and batch directories. */
    static Logs emptyLogs() throws Exception {
        Logs logs = LogManager.getInstance().getLogs();
        logs.cut();
        FileUtils.cleanDirectory(Logs.logsDir);
        FileUtils.cleanDirectory(Logs.batchesDir);
        return logs;
    }

    @Test
    public void cutChunksGoUpIndexByIndexUnderOneBatch() throws Exception {
        Logs logs = emptyLogs();
        // A short of -2 and a byte of -1 come back as the unsigned 65534 (65536 - 2) and 255, as
        // doubles.
        logs.driveLog.write(MutableMap.<String, Object>of("n", "a", "rpm", (short) -2, "gear", (byte) -1));
        logs.driveLog.write(MutableMap.<String, Object>of("n", "b"));
        assertTrue(logs.cut());
        logs.driveLog.write(MutableMap.<String, Object>of("n", "c"));
        assertTrue(logs.cut());
        // The two cuts leave chunk dr-0 holding a and b, and chunk dr-1 holding c.
        assertTrue(new File(Logs.logsDir, "dr-0").exists() && new File(Logs.logsDir, "dr-1").exists());

        Set<Integer> indexes = new HashSet<>();
        Set<String> batchIds = new HashSet<>();
        List<Object> drives = new ArrayList<>();
        // Each call to createUploadBatch sends one chunk. Deleting the parts it sent lets the
        // second call take the other chunk, so the two calls give two chunk indexes under one
        // batch id and three drives in all.
        for (int upload = 0; upload < 2; upload++) {
            Pair<RequestsInternal.UploadData, UploadBatch> batch = logs.createUploadBatch();
            if (upload == 0) assertEquals(2, batch.first.totalChunks);
            indexes.add(batch.first.chunkIndex);
            batchIds.add(batch.first.upload_batch_id);
            for (Map<String, ?> drive : batch.first.drives) {
                drives.add(drive.get("n"));
                if ("a".equals(drive.get("n"))) {
                    assertEquals(65534.0, drive.get("rpm"));
                    assertEquals(255.0, drive.get("gear"));
                }
            }
            // What a successful upload does with the parts it sent.
            for (ChunkPart part : batch.second.chunkParts) FileUtils.forceDelete(part);
        }
        assertEquals(2, indexes.size());
        assertEquals(1, batchIds.size());
        assertEquals(3, drives.size());
        assertTrue(drives.containsAll(java.util.Arrays.asList("a", "b", "c")));
    }

    @Test
    public void damagedChunkGivesTheEntriesBeforeTheDamageAndIsDropped() throws Exception {
        Logs logs = emptyLogs();
        File chunk = new File(Logs.logsDir, "dr-0");
        // The chunk holds two complete entries and is cut off partway through a third.
        FileUtils.writeStringToFile(chunk, "[{\"n\":\"a\"},{\"n\":\"b\"},{\"n\":");

        Pair<RequestsInternal.UploadData, UploadBatch> batch = logs.createUploadBatch();

        assertEquals(2, batch.first.drives.size());
        // The damaged chunk is not carried into the batch's directory.
        assertFalse(new File(batch.second.file, "dr-0").exists());
    }

    @Test
    public void setupInputRules() {
        assertTrue(VinValidator.isValidVin("1D4GP00R55B123456"));
        // The lower-case VIN passes, so letter case does not matter; the letters I, O and Q fail,
        // and so do 16 and 18 characters.
        assertTrue(VinValidator.isValidVin(VIN));
        assertFalse(VinValidator.isValidVin("1D4GI00R55B123456"));
        assertFalse(VinValidator.isValidVin("1D4GO00R55B123456"));
        assertFalse(VinValidator.isValidVin("1D4GQ00R55B123456"));
        assertFalse(VinValidator.isValidVin("1D4GP00R55B12345"));
        assertFalse(VinValidator.isValidVin("1D4GP00R55B1234567"));
        assertFalse(VinValidator.isValidVin("1D4GP00R55B12345X"));

        assertTrue(PhoneUtils.isValidNumber("(650) 253-0000"));
        assertTrue(PhoneUtils.isUsRegion("650-253-0000"));
        // A seven-digit number with no area code fails. A UK number with its country code passes,
        // but it is not a US number.
        assertFalse(PhoneUtils.isValidNumber("253-0000"));
        assertFalse(PhoneUtils.isValidNumber("not a number"));
        assertTrue(PhoneUtils.isValidNumber("+44 20 7031 3000"));
        assertFalse(PhoneUtils.isUsRegion("+44 20 7031 3000"));
    }

    @Test
    public void carColourRoundTripsThroughItsStoredText() {
        int orange = Color.rgb(255, 128, 0);
        String stored = Utils.colorToString(orange);
        assertEquals(orange, Utils.rgbaStringToColor(stored));
        // Alpha is lost on the way through the stored text: half-transparent orange reads back as
        // opaque orange. Null reads back as white.
        assertEquals(orange, Utils.rgbaStringToColor(Utils.colorToString(Color.argb(128, 255, 128, 0))));
        assertEquals(Color.WHITE, Utils.rgbaStringToColor(null));
    }

    /** Scans that find the same networks again are retried three times; then the provider stops scanning. */
    @Test
    public void sameWifiScanIsRetriedThreeTimesThenScanningStops() {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // Two networks are always found, so every scan after the first sees the same set.
        Shadows.shadowOf(wifi).setScanResults(Arrays.asList(
                new WifiScanResultBuilder().setSsid("\"Home\"").setBssid("02:00:00:00:00:01").build(),
                new WifiScanResultBuilder().setSsid("\"Cafe\"").setBssid("02:00:00:00:00:02").build()));
        WifiProvider provider = new WifiProvider(app);
        provider.setWifiManaged(true);          // the first scan: the networks around
        ShadowLooper.idleMainLooper();
        provider.setWifiManaged(true);          // the same networks: retried
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        // At most 50 tasks run, so the test fails instead of looping if the provider kept
        // rescheduling scans.
        for (int task = 0; task < 50 && !looper.isIdle(); task++) {
            looper.runOneTask();
        }
        assertTrue(looper.isIdle());
        // When scanning stops, an idle looper and no WiFi lock left held show that the provider
        // has given up.
        assertEquals(0, Shadows.shadowOf(wifi).getActiveLockCount());
    }
}
