/*
 * Part of the local stand-in for the app's backend (see Backend.java): what the vendor's trip
 * processing made of the uploaded logs. Trips are cut from the drive log (ignition_on ..
 * ignition_off records), placed and measured with the uploaded locations, and weekly scores,
 * parked location and insurance programme figures are derived from those trips.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Trips {
    static final double METERS_PER_MILE = 1609.344;
    static final double KMH_PER_MPH = 1.609344;
    static final String[] DAYS = {"SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"};
    /** The price of a gallon (dollars) by fuel grade; a car with no grade set takes regular. */
    static final Map<String, Double> FUEL_PRICES = new HashMap<String, Double>();

    static {
        FUEL_PRICES.put("REGULAR", 3.49);
        FUEL_PRICES.put("MIDGRADE", 3.89);
        FUEL_PRICES.put("PREMIUM", 4.29);
        FUEL_PRICES.put("DIESEL", 3.99);
    }

    private Trips() {
    }

    /** All finished trips of the account, oldest first. A trip still under way is not listed. */
    static List<JsonObject> build(Store store, Store.Account a) {
        List<JsonObject> drives = sorted(a.drives);
        List<JsonObject> points = new ArrayList<JsonObject>();
        for (JsonObject p : sorted(a.locations)) {
            if (p.has("lat") && p.has("lon") && !(num(p, "lat") == 0 && num(p, "lon") == 0)) points.add(p);
        }
        // Cut spans [start, end] with their drive records and VIN.
        List<long[]> spans = new ArrayList<long[]>();
        List<List<JsonObject>> spanRecords = new ArrayList<List<JsonObject>>();
        List<String> spanVins = new ArrayList<String>();
        long start = -1, last = -1, looseStart = -1;
        String vin = null, looseVin = null;
        List<JsonObject> records = null, loose = new ArrayList<JsonObject>();
        for (JsonObject d : drives) {
            long ts = (long) num(d, "ts");
            String v = d.has("vin") && d.get("vin").isJsonPrimitive() ? d.get("vin").getAsString() : null;
            if (d.has("ignition_on") && !(start >= 0 && ts - last < 600000)) {
                // (A second ignition-on record soon after the first, e.g. the adapter's own, only
                // continues the drive.)
                if (start >= 0) add(spans, spanRecords, spanVins, start, last, vin, records);
                start = last = ts;
                vin = v;
                records = new ArrayList<JsonObject>();
                loose = new ArrayList<JsonObject>();
                looseStart = -1;
                looseVin = null;
            } else if (d.has("ignition_off")) {
                if (start < 0 && looseStart >= 0 && hasDriveData(loose)) {
                    // A drive the adapter logged without the app seeing ignition on.
                    start = looseStart;
                    records = loose;
                    vin = looseVin;
                }
                if (start >= 0) add(spans, spanRecords, spanVins, start, ts, vin != null ? vin : v, records);
                start = -1;
                vin = null;
                loose = new ArrayList<JsonObject>();
                looseStart = -1;
                looseVin = null;
            } else if (start >= 0) {
                last = ts;
                records.add(d);
                if (vin == null) vin = v;
            } else {
                if (looseStart < 0) looseStart = ts;
                loose.add(d);
                if (looseVin == null) looseVin = v;
            }
        }
        List<JsonObject> trips = new ArrayList<JsonObject>();
        for (int i = 0; i < spans.size(); i++) {
            long prevEnd = i > 0 ? spans.get(i - 1)[1] : Long.MIN_VALUE;
            long nextStart = i + 1 < spans.size() ? spans.get(i + 1)[0] : Long.MAX_VALUE;
            String v = spanVins.get(i) != null ? spanVins.get(i) : (a.latestVin != null ? a.latestVin : "");
            // Named by the lower-case VIN, the app's key for a car.
            trips.add(trip(store, a, spans.get(i)[0], spans.get(i)[1], prevEnd, nextStart, v.toLowerCase(),
                    spanRecords.get(i), points));
        }
        // Each trip carries the score of its vehicle's week.
        for (JsonObject t : trips) {
            JsonObject week = vehicleWeek(trips, t.get("vin").getAsString(), weekStart(t.get("startEpochTime").getAsLong()), a.userId);
            t.addProperty("weekScore", week.get("score").getAsDouble());
        }
        return trips;
    }

    private static boolean hasDriveData(List<JsonObject> records) {
        for (JsonObject r : records) if (r.has("rpm") || r.has("velocity")) return true;
        return false;
    }

    private static void add(List<long[]> spans, List<List<JsonObject>> recs, List<String> vins, long s, long e,
                            String vin, List<JsonObject> records) {
        if (e < s) e = s;
        spans.add(new long[]{s, e});
        recs.add(records != null ? records : new ArrayList<JsonObject>());
        vins.add(vin);
    }

    private static JsonObject trip(Store store, Store.Account a, long start, long end, long prevEnd, long nextStart,
                                   String vin, List<JsonObject> records, List<JsonObject> points) {
        // Start place: the first fix from 10 min before ignition on; end place: the last fix up to
        // 5 min after ignition off (the app keeps locating after the engine stops).
        JsonObject startLoc = null, endLoc = null;
        List<JsonObject> path = new ArrayList<JsonObject>();
        for (JsonObject p : points) {
            long ts = (long) num(p, "ts");
            if (startLoc == null && ts >= Math.max(prevEnd, start - 600000) && ts <= end) startLoc = p;
            if (ts >= start && ts <= Math.min(nextStart, end + 300000)) endLoc = p;
            if (ts >= start && ts <= end) path.add(p);
        }
        if (startLoc != null && (path.isEmpty() || path.get(0) != startLoc)) path.add(0, startLoc);
        if (endLoc != null && (path.isEmpty() || path.get(path.size() - 1) != endLoc)) path.add(endLoc);

        double distance = 0, night = 0, highway = 0;
        for (int i = 1; i < path.size(); i++) {
            JsonObject p = path.get(i - 1), q = path.get(i);
            double d = meters(num(p, "lat"), num(p, "lon"), num(q, "lat"), num(q, "lon"));
            distance += d;
            double secs = Math.max(1, (num(q, "ts") - num(p, "ts")) / 1000.0);
            if (d / secs > 45 * METERS_PER_MILE / 3600) highway += d;
            if (hourOf((long) num(p, "ts")) < 4) night += d;
        }
        // Speeding time, and distance when there were too few fixes, from the adapter's speed. The
        // seconds keep their fractions (records may be less than a second apart) until answered.
        double over70 = 0, over75 = 0, over80 = 0;
        double speedDistance = 0;
        for (int i = 0; i < records.size(); i++) {
            JsonObject r = records.get(i);
            if (!r.has("velocity")) continue;
            double next = i + 1 < records.size() ? num(records.get(i + 1), "ts") : end;
            double secs = Math.min(120, Math.max(0, (next - num(r, "ts")) / 1000.0));
            double mph = num(r, "velocity") / KMH_PER_MPH;
            speedDistance += num(r, "velocity") / 3.6 * secs;
            if (mph > 70) over70 += secs;
            if (mph > 75) over75 += secs;
            if (mph > 80) over80 += secs;
        }
        if (path.size() < 2) distance = speedDistance;

        // Fuel used: the fuel level's drop (0..255 in the drive records) times the tank where the
        // records tell one, else the distance over the VIN table's economy; none for a car the
        // table does not know.
        String[] model = vin.length() >= 6 ? V3Api.model(vin) : null;
        double tank = model != null ? Double.parseDouble(model[1]) : 0, economy = model != null ? Double.parseDouble(model[2]) : 0;
        double firstLevel = -1, lastLevel = -1;
        for (JsonObject r : records) {
            if (!r.has("fuel_level")) continue;
            if (firstLevel < 0) firstLevel = num(r, "fuel_level");
            lastLevel = num(r, "fuel_level");
        }
        double miles = distance / METERS_PER_MILE;
        double gallons = firstLevel > lastLevel ? (firstLevel - lastLevel) / 255 * tank : economy > 0 ? miles / economy : 0;
        JsonObject car = a.cars.get(vin);
        String grade = car != null && car.has("fuelGrade") ? str(car, "fuelGrade").toUpperCase() : "REGULAR";
        double price = FUEL_PRICES.containsKey(grade) ? FUEL_PRICES.get(grade) : FUEL_PRICES.get("REGULAR");

        JsonArray safety = new JsonArray();
        for (JsonObject ev : a.events) {
            JsonObject data = ev.has("ev_data") && ev.get("ev_data").isJsonObject() ? ev.getAsJsonObject("ev_data") : null;
            if (data == null || !"drive_event".equals(str(ev, "ev_name"))) continue;
            String type = str(data, "type");
            long ts = (long) num(data, "ts");
            if (ts < start || ts > end || !("hard_brake".equals(type) || "hard_accel".equals(type))) continue;
            JsonObject near = nearest(points, ts);
            JsonObject s = new JsonObject();
            s.addProperty("ts", ts);
            s.addProperty("lat", near != null ? num(near, "lat") : 0);
            s.addProperty("lon", near != null ? num(near, "lon") : 0);
            s.addProperty("g", num(data, "g"));
            s.addProperty("type", type);
            safety.add(s);
        }

        JsonObject t = new JsonObject();
        t.addProperty("id", "T" + a.userId + "-" + start);
        t.addProperty("user_id", a.userId);
        t.addProperty("vin", vin);
        t.addProperty("startEpochTime", start);
        t.addProperty("endEpochTime", end);
        t.addProperty("distance", distance);
        t.addProperty("nightDistance", night);
        t.addProperty("highwayFraction", distance > 0 ? Math.min(1, highway / distance) : 0);
        t.addProperty("cityFraction", distance > 0 ? 1 - Math.min(1, highway / distance) : 0);
        t.addProperty("durationOver70", Math.round(over70));
        t.addProperty("durationOver75", Math.round(over75));
        t.addProperty("durationOver80", Math.round(over80));
        t.addProperty("fuelVolume", gallons);
        t.addProperty("averageMPG", gallons > 0 ? miles / gallons : 0);
        t.addProperty("avgmpgFromEPA", economy);
        t.addProperty("fuelCost", gallons * price);
        t.add("safetyData2", safety);
        t.add("speedingData", new JsonArray());
        place(store, t, "start", startLoc);
        place(store, t, "end", endLoc);
        if (endLoc != null) {
            t.addProperty("parkedLocationLat", num(endLoc, "lat"));
            t.addProperty("parkedLocationLon", num(endLoc, "lon"));
        }
        if (path.size() >= 2) t.addProperty("path", polyline(path));
        return t;
    }

    private static void place(Store store, JsonObject t, String which, JsonObject loc) {
        if (loc == null) return;
        double lat = num(loc, "lat"), lon = num(loc, "lon");
        String name = String.format(Locale.US, "%.4f, %.4f", lat, lon);
        double best = 250;
        for (JsonObject p : store.places) {
            double d = meters(lat, lon, num(p, "lat"), num(p, "lon"));
            if (d <= best) {
                best = d;
                name = str(p, "name");
            }
        }
        t.addProperty(which + "LocationLat", lat);
        t.addProperty(which + "LocationLon", lon);
        t.addProperty(which + "LocationAccuracy", num(loc, "hacc"));
        t.addProperty(which + "LocationName", name);
        t.addProperty(which + "LocationNickname", name);
    }

    /** Trips with startEpochTime in [from, to] (and VIN when given), newest first, at most limit. */
    static JsonArray select(List<JsonObject> trips, String vin, long from, long to, int limit) {
        JsonArray out = new JsonArray();
        for (int i = trips.size() - 1; i >= 0 && out.size() < limit; i--) {
            JsonObject t = trips.get(i);
            long s = t.get("startEpochTime").getAsLong();
            if (s < from || s > to) continue;
            if (vin != null && !vin.isEmpty() && !vin.equalsIgnoreCase(t.get("vin").getAsString())) continue;
            out.add(t);
        }
        return out;
    }

    /** One Scores.Score per week (Monday start) in [from, to] that has trips. */
    static JsonArray scores(Store store, Store.Account a, long from, long to) {
        List<JsonObject> trips = build(store, a);
        JsonArray out = new JsonArray();
        for (long week = weekStart(from); week <= to; week = addDays(week, 7)) {
            List<String> vins = new ArrayList<String>();
            for (JsonObject t : trips) {
                String v = t.get("vin").getAsString();
                if (weekStart(t.get("startEpochTime").getAsLong()) == week && !vins.contains(v)) vins.add(v);
            }
            if (vins.isEmpty()) continue;
            JsonArray vehicleScores = new JsonArray();
            double sum = 0;
            for (String v : vins) {
                JsonObject vs = vehicleWeek(trips, v, week, a.userId);
                // Percentile among the other drivers' vehicles in the same week.
                int others = 0, lower = 0;
                for (Store.Account o : store.byId.values()) {
                    if (o == a) continue;
                    List<JsonObject> ot = build(store, o);
                    for (String ov : vinsOf(ot)) {
                        JsonObject ows = vehicleWeek(ot, ov, week, o.userId);
                        if (ows.get("weekTripDurationMs").getAsLong() == 0) continue;
                        others++;
                        if (ows.get("score").getAsDouble() < vs.get("score").getAsDouble()) lower++;
                    }
                }
                if (others > 0) vs.addProperty("percentile", 100.0 * lower / others);
                sum += vs.get("score").getAsDouble();
                vehicleScores.add(vs);
            }
            JsonObject s = new JsonObject();
            s.addProperty("startTime", week);
            s.addProperty("user_id", a.userId);
            s.addProperty("score", sum / vins.size());
            s.add("vehicleScores", vehicleScores);
            out.add(s);
        }
        return out;
    }

    private static List<String> vinsOf(List<JsonObject> trips) {
        List<String> vins = new ArrayList<String>();
        for (JsonObject t : trips) if (!vins.contains(t.get("vin").getAsString())) vins.add(t.get("vin").getAsString());
        return vins;
    }

    /** Scores.Score.VehicleScore of one VIN for the week starting at weekStart. */
    static JsonObject vehicleWeek(List<JsonObject> trips, String vin, long weekStart, long userId) {
        long weekEnd = addDays(weekStart, 7);
        JsonObject days = new JsonObject();
        double distance = 0;
        long durationMs = 0, over70 = 0, over75 = 0, over80 = 0;
        int accels = 0, brakes = 0;
        for (JsonObject t : trips) {
            long s = t.get("startEpochTime").getAsLong();
            if (s < weekStart || s >= weekEnd || !vin.equalsIgnoreCase(t.get("vin").getAsString())) continue;
            int[] events = hardEvents(t);
            long dur = t.get("endEpochTime").getAsLong() - s;
            distance += t.get("distance").getAsDouble();
            durationMs += dur;
            over70 += t.get("durationOver70").getAsLong();
            over75 += t.get("durationOver75").getAsLong();
            over80 += t.get("durationOver80").getAsLong();
            accels += events[0];
            brakes += events[1];
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(s);
            String day = DAYS[c.get(Calendar.DAY_OF_WEEK) - 1];
            JsonObject d = days.has(day) ? days.getAsJsonObject(day) : new JsonObject();
            add(d, "dayDistance", t.get("distance").getAsDouble());
            add(d, "dayTripDurationMs", dur);
            add(d, "daySecsOver70", t.get("durationOver70").getAsLong());
            add(d, "daySecsOver75", t.get("durationOver75").getAsLong());
            add(d, "daySecsOver80", t.get("durationOver80").getAsLong());
            add(d, "dayHardAccels", events[0]);
            add(d, "dayHardBrakes", events[1]);
            d.addProperty("dayOfWeekValue", c.get(Calendar.DAY_OF_WEEK));
            days.add(day, d);
        }
        double score = score(accels, brakes, over70, over80);
        for (java.util.Map.Entry<String, JsonElement> e : days.entrySet()) {
            JsonObject d = e.getValue().getAsJsonObject();
            d.addProperty("score", score(d.get("dayHardAccels").getAsInt(), d.get("dayHardBrakes").getAsInt(),
                    d.get("daySecsOver70").getAsLong(), d.get("daySecsOver80").getAsLong()));
            d.addProperty("weekScore", score);
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(weekStart);
        JsonObject vs = new JsonObject();
        vs.addProperty("startTime", weekStart);
        vs.addProperty("endTime", weekEnd);
        vs.addProperty("user_id", userId);
        vs.addProperty("vin", vin);
        vs.addProperty("score", score);
        vs.addProperty("weekDistance", distance);
        vs.addProperty("weekTripDurationMs", durationMs);
        vs.addProperty("weekSecsOver70", over70);
        vs.addProperty("weekSecsOver75", over75);
        vs.addProperty("weekSecsOver80", over80);
        vs.addProperty("weekHardAccels", accels);
        vs.addProperty("weekHardBrakes", brakes);
        vs.addProperty("weekOfYear", c.get(Calendar.WEEK_OF_YEAR));
        vs.addProperty("year", c.get(Calendar.YEAR));
        vs.add("dayData", days);
        return vs;
    }

    /** 100, less 3 points per hard brake or acceleration and 1 per minute above 70 mph (2 above 80). */
    static double score(int accels, int brakes, long over70, long over80) {
        return Math.max(0, Math.min(100, 100 - 3 * (accels + brakes) - over70 / 60.0 - over80 / 60.0));
    }

    /** {hard accels, hard brakes} of a trip. */
    static int[] hardEvents(JsonObject t) {
        int[] n = new int[2];
        for (JsonElement e : t.getAsJsonArray("safetyData2")) {
            String type = e.getAsJsonObject().get("type").getAsString();
            if ("hard_accel".equals(type)) n[0]++;
            if ("hard_brake".equals(type)) n[1]++;
        }
        return n;
    }

    /** ParkedLocation of the last trip (of the VIN, when given) with a known end, or null. */
    static JsonObject parkedLocation(List<JsonObject> trips, String vin) {
        for (int i = trips.size() - 1; i >= 0; i--) {
            JsonObject t = trips.get(i);
            if (vin != null && !vin.isEmpty() && !vin.equalsIgnoreCase(t.get("vin").getAsString())) continue;
            if (!t.has("endLocationLat")) continue;
            JsonObject p = new JsonObject();
            p.addProperty("timeMs", t.get("endEpochTime").getAsLong());
            p.addProperty("lat", t.get("endLocationLat").getAsDouble());
            p.addProperty("lon", t.get("endLocationLon").getAsDouble());
            return p;
        }
        return null;
    }

    static long weekStart(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) c.add(Calendar.DAY_OF_MONTH, -1);
        return c.getTimeInMillis();
    }

    static long addDays(long ms, int days) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    private static int hourOf(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return c.get(Calendar.HOUR_OF_DAY);
    }

    private static void add(JsonObject o, String key, double v) {
        o.addProperty(key, (o.has(key) ? o.get(key).getAsDouble() : 0) + v);
    }

    private static void add(JsonObject o, String key, long v) {
        o.addProperty(key, (o.has(key) ? o.get(key).getAsLong() : 0) + v);
    }

    private static JsonObject nearest(List<JsonObject> points, long ts) {
        JsonObject best = null;
        for (JsonObject p : points) {
            if (best == null || Math.abs(num(p, "ts") - ts) < Math.abs(num(best, "ts") - ts)) best = p;
        }
        return best;
    }

    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Encoded polyline (1e5 precision), the form the app's MapUtils.decodeTrip reads. */
    static String polyline(List<JsonObject> path) {
        StringBuilder sb = new StringBuilder();
        long pLat = 0, pLon = 0;
        for (JsonObject p : path) {
            long lat = Math.round(num(p, "lat") * 1e5), lon = Math.round(num(p, "lon") * 1e5);
            encode(sb, lat - pLat);
            encode(sb, lon - pLon);
            pLat = lat;
            pLon = lon;
        }
        return sb.toString();
    }

    private static void encode(StringBuilder sb, long v) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    private static List<JsonObject> sorted(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject o : list) if (o.has("ts") && o.get("ts").isJsonPrimitive() && o.get("ts").getAsJsonPrimitive().isNumber()) out.add(o);
        Collections.sort(out, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject x, JsonObject y) {
                return Double.compare(num(x, "ts"), num(y, "ts"));
            }
        });
        return out;
    }

    static double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) return 0;
        try {
            return e.getAsDouble();
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}
