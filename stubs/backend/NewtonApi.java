/*
 * Part of the local stand-in for the app's backend (see Backend.java): the vendor's OAuth server
 * (AutomaticOAuthApi: /oauth/access_token/, /oauth/authorize/), the bearer-token "Newton" API
 * (AutomaticApiNewtonInternal and the public AutomaticRestApi: /device/, /user/me/, trip tags) on
 * the host root, and the "Newton mobile" API (AutomaticApiNewtonMobile, base <host>/v1:
 * /configurations and the insurance programme calls). Bearer tokens are the ones the OAuth part
 * issued; an unknown or expired token gets 401.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class NewtonApi {
    private final Store store;

    NewtonApi(Store store) {
        this.store = store;
    }

    void handle(Call c) throws IOException {
        if (c.is("POST", "/oauth/access_token/?")) {
            accessToken(c);
            return;
        }
        Store.Token token = bearer(c);
        if (token == null) {
            c.error(401, "invalid_token", "missing, unknown or expired bearer token");
            return;
        }
        Store.Account a = token.account;
        if (c.is("POST", "/oauth/authorize/?")) {
            Map<String, String> f = c.form();
            if (f.get("client_id") == null || f.get("client_id").isEmpty()) {
                c.error(400, "invalid_client", "client_id is required");
                return;
            }
            Store.Token grant = new Store.Token();
            grant.account = a;
            grant.clientId = f.get("client_id");
            grant.scope = f.get("scope");
            String code = store.randomHex(16);
            store.grantCodes.put(code, grant);
            JsonObject r = new JsonObject();
            r.addProperty("grant_token", code);
            c.send(200, r);
        } else if (c.is("GET", "/user/me/?")) {
            JsonObject r = new JsonObject();
            r.addProperty("id", "U_" + a.userId);
            r.addProperty("url", "/user/U_" + a.userId + "/");
            r.addProperty("username", a.email);
            r.addProperty("first_name", a.firstName);
            r.addProperty("last_name", a.lastName);
            c.send(200, r);
        } else if (c.is("GET", "/device/?")) {
            JsonArray list = new JsonArray();
            for (Store.Adapter ad : store.adapters.values()) if (ad.owner == a) list.add(device(ad.deviceId, a));
            for (String id : a.linkInfos.keySet()) if (!store.adapters.containsKey(id)) list.add(device(id, a));
            JsonObject r = new JsonObject();
            r.add("results", list);
            c.send(200, r);
        } else if (c.is("GET", "/device/([^/]+)/?")) {
            JsonObject d = device(c.group(1), a);
            if (d == null) c.error(404, "not_found", "no such device");
            else c.send(200, d);
        } else if (c.is("GET", "/trip/([^/]+)/tag/([^/]+)/?")) {
            Set<String> tags = a.tripTags.get(c.group(1));
            if (tags == null || !tags.contains(c.group(2))) {
                c.error(404, "not_found", "trip not tagged");
                return;
            }
            c.send(200, tag(c.group(2)));
        } else if (c.is("POST", "/trip/([^/]+)/tag/?")) {
            String name = Trips.str(c.json(), "tag");
            if (!tripExists(a, c.group(1)) || name == null || name.isEmpty()) {
                c.error(tripExists(a, c.group(1)) ? 400 : 404, "bad_request", "unknown trip or missing tag");
                return;
            }
            if (!a.tripTags.containsKey(c.group(1))) a.tripTags.put(c.group(1), new LinkedHashSet<String>());
            a.tripTags.get(c.group(1)).add(name);
            c.send(201, tag(name));
        } else if (c.is("DELETE", "/trip/([^/]+)/tag/([^/]+)/?")) {
            Set<String> tags = a.tripTags.get(c.group(1));
            if (tags == null || !tags.remove(c.group(2))) c.error(404, "not_found", "trip not tagged");
            else c.send(204, "application/json", new byte[0]);
        } else if (c.is("GET", "/v1/configurations/?")) {
            JsonObject features = new JsonObject();
            JsonArray insurance = new JsonArray();
            for (JsonObject p : a.insurance) insurance.add(p);
            features.add("insurance", insurance);
            JsonObject showroom = new JsonObject();
            showroom.addProperty("enabled", false);
            features.add("appsShowroom", showroom);
            JsonObject realtime = new JsonObject();
            realtime.addProperty("enabled", false);
            realtime.addProperty("update_frequency", 0);
            features.add("realtimeLocation", realtime);
            features.addProperty("promote_license_plus", a.promoteLicensePlus);
            JsonObject r = new JsonObject();
            r.addProperty("code", 200);
            r.add("features", features);
            c.send(200, r);
        } else if (c.is("GET", "/v1/enterprise/user/programs/([^/]+)/trips/?")) {
            JsonObject p = program(a, c.group(1));
            String vin = c.query.get("vin");
            if (p == null || vin == null || vehicle(p, vin) == null) {
                c.error(404, "not_found", "not enrolled with this vehicle");
                return;
            }
            long from = Math.max(date(Trips.str(vehicle(p, vin), "start_date")), number(c.query.get("start_time"), 0));
            JsonArray trips = Trips.select(Trips.build(store, a), vin, from, number(c.query.get("end_time"), Long.MAX_VALUE),
                    (int) number(c.query.get("limit"), 100));
            JsonObject meta = new JsonObject();
            meta.addProperty("count", trips.size());
            JsonObject r = V3Api.ok();
            r.add("trips", trips);
            r.add("_metadata", meta);
            c.send(200, r);
        } else if (c.is("GET", "/v1/enterprise/user/programs/([^/]+)/?")) {
            JsonObject p = program(a, c.group(1));
            if (p == null) c.error(404, "not_found", "not enrolled in this programme");
            else c.send(200, programStatus(a, p));
        } else {
            c.error(404, "not_found", c.method + " " + c.path);
        }
    }

    private void accessToken(Call c) throws IOException {
        Map<String, String> f = c.form();
        String grant = f.get("grant_type");
        Store.Token t = null;
        if ("password".equals(grant)) {
            if (!store.clientIds.contains(f.get("client_id"))) {
                c.error(401, "invalid_client", "unknown client_id");
                return;
            }
            Store.Account a = store.account(f.get("username"));
            if (a == null || !a.password.equals(f.get("password"))) {
                c.error(401, "invalid_grant", "wrong username or password");
                return;
            }
            t = store.issueToken(a, f.get("client_id"), f.get("scope"));
        } else if ("refresh_token".equals(grant)) {
            Store.Token old = store.refreshTokens.remove(f.get("refresh_token"));
            if (old == null || !old.clientId.equals(f.get("client_id"))) {
                // 401, not 400: the app's refreshToken takes only a 401 as a refused refresh and logs out.
                c.error(401, "invalid_grant", "unknown refresh token");
                return;
            }
            store.accessTokens.remove(old.accessToken);
            t = store.issueToken(old.account, old.clientId, old.scope);
        } else if ("authorization_code".equals(grant)) {
            Store.Token g = store.grantCodes.remove(f.get("code"));
            if (g == null || !g.clientId.equals(f.get("client_id"))) {
                c.error(401, "invalid_grant", "unknown grant code");
                return;
            }
            t = store.issueToken(g.account, g.clientId, g.scope);
        } else {
            c.error(400, "unsupported_grant_type", "grant_type " + grant);
            return;
        }
        JsonObject r = new JsonObject();
        r.addProperty("access_token", t.accessToken);
        r.addProperty("refresh_token", t.refreshToken);
        r.addProperty("token_type", "Bearer");
        r.addProperty("expires_in", store.tokenLifetimeSeconds);
        r.addProperty("scope", t.scope != null ? t.scope : "");
        c.send(200, r);
    }

    /** The live token of an "Authorization: bearer <token>" header (or the authorize form's access_token), or null. */
    private Store.Token bearer(Call c) throws IOException {
        String h = c.header("Authorization");
        if (h == null && c.is("POST", "/oauth/authorize/?")) h = "bearer " + c.form().get("access_token");
        if (h == null || !h.toLowerCase().startsWith("bearer ")) return null;
        String value = h.substring(7).trim();
        Store.Token t = store.accessTokens.get(value);
        return t != null && t.expiresAtMs > System.currentTimeMillis() ? t : null;
    }

    /** DeviceList.AutomaticDevice of an adapter of this user, or null. */
    private JsonObject device(String id, Store.Account a) {
        Store.Adapter ad = store.adapters.get(id);
        JsonObject li = a.linkInfos.get(id);
        if ((ad == null || ad.owner != a) && li == null) return null;
        JsonObject d = new JsonObject();
        d.addProperty("id", id);
        d.addProperty("url", "/device/" + id + "/");
        if (li != null && li.has("macAddress")) d.add("mac_address", li.get("macAddress"));
        else if (ad != null && ad.macAddress != null) d.addProperty("mac_address", ad.macAddress);
        if (li != null && li.has("encryptionKey")) d.add("encryption_key", li.get("encryptionKey"));
        d.addProperty("version", ad != null ? ad.version : 1);
        d.add("firmware", ad != null ? ad.firmware : new JsonObject());
        return d;
    }

    private boolean tripExists(Store.Account a, String id) {
        for (JsonObject t : Trips.build(store, a)) if (t.get("id").getAsString().equals(id)) return true;
        return false;
    }

    private static JsonObject tag(String name) {
        JsonObject o = new JsonObject();
        o.addProperty("tag", name);
        return o;
    }

    private static JsonObject program(Store.Account a, String id) {
        for (JsonObject p : a.insurance) if (id.equals(Trips.str(p, "program_id"))) return p;
        return null;
    }

    private static JsonObject vehicle(JsonObject program, String vin) {
        for (JsonElement e : program.getAsJsonArray("vehicles")) {
            if (vin.equalsIgnoreCase(Trips.str(e.getAsJsonObject(), "vin"))) return e.getAsJsonObject();
        }
        return null;
    }

    /** ProgramStatus: each enrolled vehicle's totals over its trips since the programme start. */
    private JsonObject programStatus(Store.Account a, JsonObject p) {
        List<JsonObject> trips = Trips.build(store, a);
        JsonArray vehicles = new JsonArray();
        int duration = p.has("assets") && p.getAsJsonObject("assets").has("duration")
                ? p.getAsJsonObject("assets").get("duration").getAsInt() : 90;
        double maxDiscount = p.has("max_discount_percentage") ? p.get("max_discount_percentage").getAsDouble() : 0;
        for (JsonElement e : p.getAsJsonArray("vehicles")) {
            JsonObject v = e.getAsJsonObject();
            long start = date(Trips.str(v, "start_date"));
            double meters = 0, night = 0, hours = 0, gallons = 0, dollars = 0;
            int accels = 0, brakes = 0;
            List<JsonObject> programTrips = toList(Trips.select(trips, Trips.str(v, "vin"), start, Long.MAX_VALUE, Integer.MAX_VALUE));
            for (JsonObject t : programTrips) {
                meters += t.get("distance").getAsDouble();
                night += t.get("nightDistance").getAsDouble();
                hours += (t.get("endEpochTime").getAsLong() - t.get("startEpochTime").getAsLong()) / 3600000.0;
                int[] n = Trips.hardEvents(t);
                accels += n[0];
                brakes += n[1];
                gallons += t.get("fuelVolume").getAsDouble();
                dollars += t.get("fuelCost").getAsDouble();
            }
            // The discount of each day from the start to today, over the trips begun by its end.
            JsonArray history = new JsonArray();
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            for (long d = start; d <= System.currentTimeMillis(); d = Trips.addDays(d, 1)) {
                JsonObject h = new JsonObject();
                h.addProperty("date", day.format(d));
                h.addProperty("discount_percentage", discount(programTrips, Trips.addDays(d, 1), maxDiscount));
                history.add(h);
            }
            long days = Math.max(0, (System.currentTimeMillis() - start) / 86400000L);
            JsonObject s = new JsonObject();
            s.addProperty("vin", Trips.str(v, "vin"));
            s.addProperty("policy", Trips.str(v, "policy"));
            s.addProperty("start_date", Trips.str(v, "start_date"));
            s.addProperty("end_date", new SimpleDateFormat("yyyy-MM-dd").format(Trips.addDays(start, duration)));
            s.addProperty("total_miles", meters / Trips.METERS_PER_MILE);
            s.addProperty("total_hours", hours);
            s.addProperty("total_night_miles", night / Trips.METERS_PER_MILE);
            s.addProperty("total_hard_accels", accels);
            s.addProperty("total_hard_brakes", brakes);
            s.addProperty("aggregate_mpg", gallons > 0 ? meters / Trips.METERS_PER_MILE / gallons : 0);
            s.addProperty("total_fuel_dollars", dollars);
            s.addProperty("discount_percentage", discount(programTrips, Long.MAX_VALUE, maxDiscount));
            s.add("discount_history", history);
            // Days since the start, as the app reads it (its header and days left go by the duration).
            s.addProperty("program_progress", (int) Math.min(duration, days));
            s.addProperty("is_sharing_data", true);
            vehicles.add(s);
        }
        JsonObject r = new JsonObject();
        r.addProperty("program_id", Trips.str(p, "program_id"));
        r.addProperty("user_id", String.valueOf(a.userId));
        r.addProperty("code", 200);
        r.addProperty("success", true);
        r.add("vehicles", vehicles);
        return r;
    }

    /** The programme's discount over the trips begun before a time: the maximum scaled by their score; none without miles. */
    private static double discount(List<JsonObject> trips, long before, double maxDiscount) {
        double meters = 0;
        int accels = 0, brakes = 0;
        long over70 = 0, over80 = 0;
        for (JsonObject t : trips) {
            if (t.get("startEpochTime").getAsLong() >= before) continue;
            meters += t.get("distance").getAsDouble();
            int[] n = Trips.hardEvents(t);
            accels += n[0];
            brakes += n[1];
            over70 += t.get("durationOver70").getAsLong();
            over80 += t.get("durationOver80").getAsLong();
        }
        return meters > 0 ? maxDiscount * Trips.score(accels, brakes, over70, over80) / 100 : 0;
    }

    private static List<JsonObject> toList(JsonArray array) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : array) out.add(e.getAsJsonObject());
        return out;
    }

    private static long date(String yyyyMMdd) {
        try {
            return yyyyMMdd == null ? 0 : new SimpleDateFormat("yyyy-MM-dd").parse(yyyyMMdd).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static long number(String s, long def) {
        try {
            return s == null ? def : (long) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
