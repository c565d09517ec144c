/*
 * Part of the local stand-in for the app's backend (see Backend.java): the vendor's "V3" REST API
 * (AutomaticApiV3, base <host>/v3): accounts, preferences, global params, cars, adapter setup and
 * link infos, log uploads, trips and scores, user events, trouble code descriptions and the crash
 * alert (emergency) calls. Request bodies arrive gzipped as "data=" + URL-encoded JSON; the
 * caller is known by "Authorization: Basic base64(userId:sessionKey)".
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peltanor.util.VinValidator;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class V3Api {
    /** Trouble code -> {description, solution}. */
    static final Map<String, String[]> DTC = new LinkedHashMap<String, String[]>();

    static {
        DTC.put("P0101", new String[]{"Mass air flow sensor circuit range or performance", "Clean or replace the mass air flow sensor and check the intake for leaks."});
        DTC.put("P0128", new String[]{"Coolant temperature below thermostat regulating temperature", "Replace the thermostat; check the coolant temperature sensor."});
        DTC.put("P0171", new String[]{"System too lean (bank 1)", "Check for vacuum leaks, a dirty mass air flow sensor or low fuel pressure."});
        DTC.put("P0300", new String[]{"Random or multiple cylinder misfire detected", "Check spark plugs, ignition coils and fuel injectors."});
        DTC.put("P0301", new String[]{"Cylinder 1 misfire detected", "Check the spark plug, ignition coil and injector of cylinder 1."});
        DTC.put("P0302", new String[]{"Cylinder 2 misfire detected", "Check the spark plug, ignition coil and injector of cylinder 2."});
        DTC.put("P0420", new String[]{"Catalyst system efficiency below threshold (bank 1)", "Check the oxygen sensors and exhaust for leaks; the catalytic converter may need replacing."});
        DTC.put("P0442", new String[]{"Evaporative emission system small leak detected", "Check that the fuel cap is tight and inspect the EVAP hoses."});
        DTC.put("P0455", new String[]{"Evaporative emission system large leak detected", "Check the fuel cap and the EVAP purge and vent valves."});
        DTC.put("P0505", new String[]{"Idle air control system malfunction", "Clean the throttle body and idle air control valve."});
    }

    /** World manufacturer identifier (first 3, else first 2 VIN characters) -> make. */
    static final Map<String, String> MAKES = new LinkedHashMap<String, String>();

    static {
        String[] t = {"1HG", "Honda", "2HG", "Honda", "JHM", "Honda", "1FA", "Ford", "1FT", "Ford", "1FM", "Ford",
                "1G1", "Chevrolet", "1GC", "Chevrolet", "4T1", "Toyota", "JT", "Toyota", "5YJ", "Tesla",
                "WVW", "Volkswagen", "3VW", "Volkswagen", "WBA", "BMW", "WDD", "Mercedes-Benz", "JN1", "Nissan",
                "1N4", "Nissan", "KMH", "Hyundai", "KNA", "Kia", "JF1", "Subaru", "1C4", "Jeep", "JM1", "Mazda"};
        for (int i = 0; i < t.length; i += 2) MAKES.put(t[i], t[i + 1]);
    }

    /**
     * VIN start (first 6, else first 5 characters: the manufacturer and the model line) -> {model, fuel tank
     * (gallons), city economy (mpg)}.
     */
    static final Map<String, String[]> MODELS = new LinkedHashMap<String, String[]>();

    static {
        String[] t = {"1HGCM", "Accord", "17.1", "24", "1HGCP", "Accord", "18.5", "22", "2HGFA", "Civic", "13.2", "25",
                "1FAFP4", "Mustang", "15.7", "17", "1FAFP3", "Focus", "13.2", "24", "1FTEX", "F-150", "26", "15",
                "1FTFW", "F-150", "26", "14", "1G1ZT", "Malibu", "16", "22", "4T1BF", "Camry", "18.5", "22",
                "JTDKB", "Prius", "11.9", "48"};
        for (int i = 0; i < t.length; i += 4) MODELS.put(t[i], new String[]{t[i + 1], t[i + 2], t[i + 3]});
    }

    /** The VIN table's {model, tank, economy} of a VIN, or null. */
    static String[] model(String vin) {
        String upper = vin.toUpperCase();
        return MODELS.containsKey(upper.substring(0, 6)) ? MODELS.get(upper.substring(0, 6)) : MODELS.get(upper.substring(0, 5));
    }

    private final Store store;

    V3Api(Store store) {
        this.store = store;
    }

    void handle(Call c) throws IOException {
        // Calls open to anyone.
        if (c.is("POST", "/v3/user/create")) {
            create(c);
            return;
        }
        if (c.is("POST", "/v3/user/login")) {
            login(c);
            return;
        }
        if (c.is("POST", "/v3/user/password/reset")) {
            JsonObject b = c.json();
            JsonObject r = new JsonObject();
            r.addProperty("emailAddress", Trips.str(b, "emailAddress"));
            r.addProperty("known", store.account(Trips.str(b, "emailAddress")) != null);
            r.addProperty("received", System.currentTimeMillis());
            store.passwordResets.add(r);
            c.send(200, ok());
            return;
        }
        if (c.is("GET", "/v3/config/params")) {
            c.send(200, store.configParams);
            return;
        }
        Store.Account a = caller(c);
        if (a == null) {
            c.error(401, "unauthorized", "missing or unknown session");
            return;
        }
        if (c.is("GET", "/v3/user/preferences")) {
            c.send(200, "application/json; charset=UTF-8", a.preferences.getBytes("UTF-8"));
        } else if (c.is("POST", "/v3/user/preferences")) {
            a.preferences = merge(a.preferences, c.json());
            c.send(200, ok());
        } else if (c.is("GET", "/v3/user/preferences/licenseplus")) {
            c.send(200, "application/json; charset=UTF-8", a.licensePlusPreferences.getBytes("UTF-8"));
        } else if (c.is("POST", "/v3/user/preferences/licenseplus")) {
            a.licensePlusPreferences = merge(a.licensePlusPreferences, c.json());
            c.send(200, ok());
        } else if (c.is("POST", "/v3/user/push_token")) {
            a.pushToken = Trips.str(c.json(), "token");
            c.send(200, ok());
        } else if (c.is("GET", "/v3/car")) {
            JsonObject r = ok();
            r.add("cars", cars(a));
            c.send(200, r);
        } else if (c.is("POST", "/v3/car")) {
            registerCar(c, a);
        } else if (c.is("POST", "/v3/car/fuel_grade")) {
            JsonObject b = c.json();
            JsonObject car = a.cars.get(lower(Trips.str(b, "vin")));
            if (car == null) {
                c.error(404, "err_car_not_found", "no such car");
                return;
            }
            car.addProperty("fuelGrade", Trips.str(b, "fuel_grade"));
            c.send(200, ok());
        } else if (c.is("POST", "/v3/car/parked_location")) {
            JsonObject p = Trips.parkedLocation(Trips.build(store, a), Trips.str(c.json(), "vin"));
            if (p == null) c.error(404, "err_no_parked_location", "no trip with a known end");
            else c.send(200, p);
        } else if (c.is("DELETE", "/v3/car/(.+)")) {
            if (a.cars.remove(lower(c.group(1))) == null) {
                c.error(404, "err_car_not_found", "no such car");
                return;
            }
            if (lower(c.group(1)).equals(a.latestVin)) a.latestVin = a.cars.isEmpty() ? null : a.cars.keySet().iterator().next();
            c.send(200, ok());
        } else if (c.is("POST", "/v3/link/info")) {
            JsonObject b = c.json();
            String id = Trips.str(b, "hardwareDeviceId");
            if (id == null || id.isEmpty()) {
                c.error(400, "err_missing_device_id", "hardwareDeviceId is required");
                return;
            }
            b.addProperty("isSynchronized", true);
            a.linkInfos.put(id, b);
            c.send(200, ok());
        } else if (c.is("GET", "/v3/link/info")) {
            JsonObject r = ok();
            JsonArray list = new JsonArray();
            for (JsonObject li : a.linkInfos.values()) list.add(li);
            r.add("linkInfoList", list);
            c.send(200, r);
        } else if (c.is("DELETE", "/v3/link/info/(.+)")) {
            if (a.linkInfos.remove(c.group(1)) == null) c.error(404, "err_link_not_found", "no such link info");
            else c.send(200, ok());
        } else if (c.is("POST", "/v3/setup/register")) {
            setupRegister(c, a);
        } else if (c.is("POST", "/v3/user/upload")) {
            JsonObject b = c.json();
            if (a.uploadedChunks.add(Trips.str(b, "upload_batch_id") + "#" + Trips.str(b, "chunkIndex"))) {
                addAll(a.drives, b.get("drives"));
                addAll(a.locations, b.get("locations"));
                addAll(a.events, b.get("events"));
                addAll(a.debugs, b.get("debugs"));
            }
            c.send(200, ok());
        } else if (c.is("POST", "/v3/user/event/(.+)")) {
            JsonObject e = new JsonObject();
            e.addProperty("name", c.group(1));
            e.add("body", c.json());
            e.addProperty("received", System.currentTimeMillis());
            a.userEvents.add(e);
            c.send(200, ok());
        } else if (c.is("POST", "/v3/user/trips")) {
            JsonObject b = c.json();
            List<JsonObject> trips = Trips.build(store, a);
            JsonArray selected = Trips.select(trips, Trips.str(b, "vin"), b.has("start_time") ? (long) Trips.num(b, "start_time") : 0,
                    b.has("end_time") ? (long) Trips.num(b, "end_time") : Long.MAX_VALUE,
                    b.has("limit") ? (int) Trips.num(b, "limit") : 100);
            JsonObject r = ok();
            r.add("trips", selected);
            JsonObject meta = new JsonObject();
            meta.addProperty("count", selected.size());
            r.add("_metadata", meta);
            long lastRaw = 0;
            for (JsonObject d : a.drives) lastRaw = Math.max(lastRaw, (long) Trips.num(d, "ts"));
            r.addProperty("lastRawDataSeen", lastRaw);
            c.send(200, r);
        } else if (c.is("POST", "/v3/user/scores")) {
            JsonObject b = c.json();
            JsonObject r = ok();
            r.add("scores", Trips.scores(store, a, (long) Trips.num(b, "start_time"),
                    b.has("end_time") ? (long) Trips.num(b, "end_time") : System.currentTimeMillis()));
            c.send(200, r);
        } else if (c.is("POST", "/v3/dtc/description/")) {
            JsonObject b = c.json();
            JsonArray out = new JsonArray();
            if (b.has("dtc") && b.get("dtc").isJsonArray()) {
                for (JsonElement e : b.getAsJsonArray("dtc")) {
                    String[] d = DTC.get(e.getAsString().toUpperCase());
                    if (d == null) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("dtcCode", e.getAsString().toUpperCase());
                    o.addProperty("dtcDescription", d[0]);
                    o.addProperty("dtcSolution", d[1]);
                    out.add(o);
                }
            }
            JsonObject r = ok();
            r.add("descriptions", out);
            c.send(200, r);
        } else if (c.is("POST", "/v3/mobileapp/bugreport")) {
            JsonObject b = c.json();
            b.addProperty("userId", a.userId);
            store.bugReports.add(b);
            c.send(200, ok());
        } else if (c.is("POST", "/v3/emergency/contacts")) {
            JsonObject b = c.json();
            a.emergencyContacts = b.has("contacts") && b.get("contacts").isJsonArray() ? b.getAsJsonArray("contacts") : new JsonArray();
            c.send(200, ok());
        } else if (c.is("POST", "/v3/emergency/status")) {
            JsonObject b = c.json();
            if (!b.has("enabled") || !b.get("enabled").isJsonPrimitive()) {
                c.error(400, "err_missing_enabled", "enabled is required");
                return;
            }
            a.emergencyEnabled = b.get("enabled").getAsBoolean();
            c.send(200, ok());
        } else if (c.is("POST", "/v3/emergency/create")) {
            JsonObject incident = new JsonObject();
            int id = store.nextIncidentId++;
            incident.addProperty("incidentId", id);
            incident.addProperty("userId", a.userId);
            incident.add("request", c.json());
            incident.add("updates", new JsonArray());
            store.incidents.put(id, incident);
            JsonObject r = ok();
            r.addProperty("incidentId", id);
            c.send(200, r);
        } else if (c.is("POST", "/v3/emergency/update")) {
            JsonObject b = c.json();
            JsonObject incident = store.incidents.get((int) Trips.num(b, "incident_id"));
            if (incident == null || incident.get("userId").getAsLong() != a.userId) {
                c.error(404, "err_incident_not_found", "no such incident");
                return;
            }
            incident.getAsJsonArray("updates").add(b);
            c.send(200, ok());
        } else if (c.is("GET", "/v3/user/phone_verification_code")) {
            a.verificationCode = Long.toString(100000 + store.random.nextInt(900000));
            JsonObject r = ok();
            r.addProperty("uniqueCode", a.verificationCode);
            r.addProperty("verificationNumber", store.smsNumber);
            c.send(200, r);
        } else {
            c.error(404, "err_not_found", c.method + " " + c.path);
        }
    }

    private void create(Call c) throws IOException {
        JsonObject b = c.json();
        String email = Trips.str(b, "username"), password = Trips.str(b, "password");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password == null || password.isEmpty()) {
            c.error(400, "err_bad_request", "a valid email address and a password are required");
            return;
        }
        if (store.account(email) != null) {
            c.error(409, "err_duplicate_user", "an account with this email address exists");
            return;
        }
        Store.Account a = new Store.Account();
        a.userId = store.nextUserId++;
        a.email = email.trim().toLowerCase();
        a.password = password;
        a.firstName = Trips.str(b, "first_name");
        a.lastName = Trips.str(b, "last_name");
        store.byEmail.put(a.email, a);
        store.byId.put(a.userId, a);
        c.send(200, auth(a));
    }

    private void login(Call c) throws IOException {
        JsonObject b = c.json();
        Store.Account a = store.account(Trips.str(b, "username"));
        long now = System.currentTimeMillis();
        if (a != null && a.failedLogins >= 10 && now - a.lastFailedLogin < 5 * 60 * 1000) {
            c.error(429, "err_too_many_attempts", "too many failed log-ins; try again later");
            return;
        }
        if (a == null || !a.password.equals(Trips.str(b, "password"))) {
            if (a != null) {
                a.failedLogins++;
                a.lastFailedLogin = now;
            }
            c.error(401, "err_invalid_credentials", "wrong email address or password");
            return;
        }
        a.failedLogins = 0;
        c.send(200, auth(a));
    }

    /** The Auth reply with a fresh session key. */
    private JsonObject auth(Store.Account a) {
        String sessionKey = store.randomHex(16);
        a.sessionKeys.add(sessionKey);
        JsonObject r = ok();
        r.addProperty("userId", a.userId);
        r.addProperty("sessionKey", sessionKey);
        r.addProperty("username", a.email);
        r.addProperty("firstName", a.firstName);
        r.addProperty("lastName", a.lastName);
        if (a.latestVin != null) r.addProperty("latestVin", a.latestVin);
        r.add("carInfos", cars(a));
        JsonObject counts = new JsonObject();
        for (JsonObject t : Trips.build(store, a)) {
            String vin = t.get("vin").getAsString();
            counts.addProperty(vin, (counts.has(vin) ? counts.get(vin).getAsInt() : 0) + 1);
        }
        r.add("tripCounts", counts);
        return r;
    }

    /** The account of a valid Basic userId:sessionKey header, or null. */
    Store.Account caller(Call c) {
        String h = c.header("Authorization");
        if (h == null || !h.trim().toLowerCase().startsWith("basic ")) return null;
        try {
            String[] idKey = new String(Base64.getMimeDecoder().decode(h.trim().substring(6).trim()), "UTF-8").split(":", 2);
            Store.Account a = store.byId.get(Long.parseLong(idKey[0].trim()));
            return a != null && idKey.length == 2 && a.sessionKeys.contains(idKey[1].trim()) ? a : null;
        } catch (Exception e) {
            return null;
        }
    }

    private JsonArray cars(Store.Account a) {
        List<JsonObject> trips = Trips.build(store, a);
        JsonArray out = new JsonArray();
        for (JsonObject car : a.cars.values()) out.add(answer(a, car, trips));
        return out;
    }

    /**
     * The car as the server tells it: with its last trip's end and the fuel level (0..1) of the newest drive
     * record uploaded for it. The fuel-level PID (mode 1, 0x2F) is told only with the level, tank size and
     * economy, which the app's fuel gauge reads.
     */
    private static JsonObject answer(Store.Account a, JsonObject stored, List<JsonObject> trips) {
        JsonObject car = new JsonParser().parse(stored.toString()).getAsJsonObject();
        String vin = car.get("vin").getAsString();
        long lastEnd = 0;
        for (JsonObject t : trips) {
            if (t.get("vin").getAsString().equals(vin)) lastEnd = t.get("endEpochTime").getAsLong();
        }
        car.addProperty("lastTripEndTime", lastEnd);
        double newest = -1;
        for (JsonObject d : a.drives) {
            if (d.has("fuel_level") && vin.equalsIgnoreCase(Trips.str(d, "vin")) && Trips.num(d, "ts") >= newest) {
                newest = Trips.num(d, "ts");
                car.addProperty("fuelPercent", Trips.num(d, "fuel_level") / 255);
            }
        }
        if (car.has("supportedPids") && !(car.has("fuelPercent") && car.has("fuelTankCapacity") && car.has("fuelEconomyCity"))) {
            for (JsonElement e : car.getAsJsonArray("supportedPids")) {
                JsonObject group = e.getAsJsonObject();
                if (Trips.num(group, "mode") != 1) continue;
                JsonArray pids = new JsonArray();
                for (JsonElement pid : group.getAsJsonArray("pids")) if (pid.getAsInt() != 0x2F) pids.add(pid);
                group.add("pids", pids);
            }
        }
        return car;
    }

    private void registerCar(Call c, Store.Account a) throws IOException {
        JsonObject b = c.json();
        String vin = Trips.str(b, "vin");
        if (vin == null || !VinValidator.isValidVin(vin)) {
            c.error(400, "err_invalid_vin", "the VIN is not valid");
            return;
        }
        // Cars are kept and answered by the lower-case VIN, the app's key for a car.
        vin = vin.toLowerCase();
        JsonObject car = a.cars.get(vin);
        if (car == null) {
            car = new JsonObject();
            car.addProperty("id", "C_" + store.randomHex(8));
            car.addProperty("vin", vin);
            String upper = vin.toUpperCase();
            String make = MAKES.containsKey(upper.substring(0, 3)) ? MAKES.get(upper.substring(0, 3)) : MAKES.get(upper.substring(0, 2));
            String[] model = model(upper);
            int year = modelYear(upper);
            if (make != null) car.addProperty("make", make);
            if (year > 0) car.addProperty("year", year);
            if (model != null) {
                car.addProperty("model", model[0]);
                car.addProperty("fuelTankCapacity", Double.parseDouble(model[1]));
                car.addProperty("fuelEconomyCity", Double.parseDouble(model[2]));
            }
            // The year is not part of the name: the app puts it in front where it shows it.
            car.addProperty("displayName", (make != null ? make : "Vehicle") + (model != null ? " " + model[0] : ""));
            car.addProperty("supportedStatus", "supported");
            a.cars.put(vin, car);
        }
        if (b.has("device_id")) car.add("device_id", b.get("device_id"));
        if (b.has("obd_protocol")) car.add("obd_protocol", b.get("obd_protocol"));
        // The OBD capabilities setup read from the adapter come back with the car as its supported PIDs.
        if (b.has("supported_pids")) car.add("supportedPids", b.get("supported_pids"));
        a.latestVin = vin;
        JsonObject r = ok();
        for (Map.Entry<String, JsonElement> e : answer(a, car, Trips.build(store, a)).entrySet()) r.add(e.getKey(), e.getValue());
        c.send(200, r);
    }

    /** Model year from the 10th VIN character (a letter in position 7 means the 2010-2039 cycle). */
    static int modelYear(String vin) {
        int i = "ABCDEFGHJKLMNPRSTVWXY123456789".indexOf(vin.charAt(9));
        if (i < 0) return 0;
        return (Character.isLetter(vin.charAt(6)) ? 2010 : 1980) + i;
    }

    private void setupRegister(Call c, Store.Account a) throws IOException {
        JsonObject b = c.json();
        Store.Adapter ad = store.adapters.get(Trips.str(b, "device_id"));
        if (ad == null) {
            c.error(403, "err_device_unknown", "this adapter is not known to the server");
            return;
        }
        if (!ad.pin.equalsIgnoreCase(String.valueOf(Trips.str(b, "pin")))) {
            c.error(400, "err_pin_invalid", "the PIN does not match this adapter");
            return;
        }
        boolean force = b.has("force") && b.get("force").getAsBoolean();
        if (ad.owner != null && ad.owner != a && !force) {
            c.error(409, "err_already_linked", "this adapter is linked to another account");
            return;
        }
        byte[] key = ad.encryptionKey, wrapped = ad.wrappedKey;
        if (ad.deviceSecret != null) {
            key = new byte[16];
            store.random.nextBytes(key);
            try {
                Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ad.deviceSecret, "AES"));
                wrapped = aes.doFinal(key);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        ad.owner = a;
        JsonObject r = ok();
        r.addProperty("encryption_key", Store.hex(key));
        r.addProperty("wrapped_key", Store.hex(wrapped));
        c.send(200, r);
    }

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("code", 200);
        return o;
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase();
    }

    /** The stored JSON object with the posted keys laid over it. */
    private static String merge(String stored, JsonObject posted) {
        JsonObject o = new JsonParser().parse(stored).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : posted.entrySet()) o.add(e.getKey(), e.getValue());
        return o.toString();
    }

    private static void addAll(List<JsonObject> to, JsonElement from) {
        if (from == null || !from.isJsonArray()) return;
        for (JsonElement e : from.getAsJsonArray()) if (e.isJsonObject()) to.add(e.getAsJsonObject());
    }
}
