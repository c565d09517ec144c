/*
 * Local stand-in for everything the app reaches over the network, which can't be had here: the
 * vendor's V3 REST API, its OAuth server, its "Newton" and "Newton mobile" APIs, the Pusher
 * real-time service, and the third-party Yelp search and Google static map hosts. It runs on the
 * JDK's HTTP server (one loopback port for all HTTP hosts, told apart by path) plus a WebSocket
 * port for Pusher, and answers from in-memory state.
 *
 *   Backend b = Backend.start();
 *   for (Map.Entry<String, String> e : b.appSettings().entrySet())   // before AutomaticApplication.onCreate
 *       PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(e.getKey(), e.getValue()).commit();
 *   ...
 *   b.stop();
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class Backend {
    /** Prefix of the app's endpoint settings in its default SharedPreferences. */
    public static final String PREF = "com.peltanor.AutomaticClient.";
    /** The OAuth client id the app sends (AutomaticClientInternal.getClientId()). */
    public static final String APP_CLIENT_ID = "YOUR_CLIENT_ID";

    private final Store store = new Store();
    private final HttpServer http;
    private final ExecutorService executor;
    private final PusherServer pusher;
    private final int pusherPort;
    private final String pusherKey;
    private final V3Api v3 = new V3Api(store);
    private final NewtonApi newton = new NewtonApi(store);
    private final OutsideHosts outside = new OutsideHosts(store);
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());
    /** The number the carrier reports as sender of the SMS handed over by deliverSms(text). */
    private volatile String phoneNumber = "+15555550100";

    private Backend() throws IOException, InterruptedException {
        store.clientIds.add(APP_CLIENT_ID);
        pusherKey = store.randomHex(10);
        store.configParams.addProperty("pusher_api_key", pusherKey);
        store.configParams.addProperty("logVoltage", false);
        store.configParams.addProperty("preferBtle", false);

        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(executor);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        http.start();
        // Built on a daemon thread so that its worker threads are daemons too.
        final PusherServer[] made = new PusherServer[1];
        Thread maker = new Thread(new Runnable() {
            @Override
            public void run() {
                made[0] = new PusherServer(pusherKey);
            }
        });
        maker.setDaemon(true);
        maker.start();
        maker.join();
        pusher = made[0];
        pusher.start();
        pusherPort = pusher.awaitPort();
    }

    /** Starts the stand-in on free loopback ports. */
    public static Backend start() throws IOException {
        try {
            return new Backend();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:<port> */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        try {
            pusher.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The default-SharedPreferences entries (key -> value, all strings) that point the app at this
     * stand-in. Write them before AutomaticApplication.onCreate (or call
     * AutomaticClientInternal.client().buildApis() after writing them).
     */
    public Map<String, String> appSettings() {
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put(PREF + "endpoint.v3", url() + "/v3");
        m.put(PREF + "endpoint.newton", url());
        m.put(PREF + "endpoint.newton.mobile", url() + "/v1");
        m.put(PREF + "endpoint.oauth", url());
        m.put(PREF + "env", "CUSTOM");
        m.put(PREF + "endpoint.mechanics", url() + "/v2");
        m.put(PREF + "endpoint.staticmap", url() + "/maps/api/staticmap");
        m.put(PREF + "endpoint.pusher", "ws://127.0.0.1:" + pusherPort);
        return m;
    }

    private void serve(HttpExchange ex) throws IOException {
        Call c = new Call(ex, requestLog);
        try {
            synchronized (store) {
                if (c.path.startsWith("/v3/")) v3.handle(c);
                else if (!outside.handle(c)) newton.handle(c);
            }
        } catch (JsonParseException | IllegalArgumentException | IOException e) {
            reply(c, 400, "err_bad_request", String.valueOf(e.getMessage()));
        } catch (RuntimeException e) {
            reply(c, 500, "err_server", String.valueOf(e));
        }
    }

    private static void reply(Call c, int status, String code, String message) {
        try {
            c.error(status, code, message);
        } catch (IOException | RuntimeException e) {
            c.ex.close();
        }
    }

    /** "METHOD path status" of every request served so far, oldest first. */
    public List<String> requestLog() {
        synchronized (requestLog) {
            return new ArrayList<String>(requestLog);
        }
    }

    // ---- What the stand-ins of other parties hand over ------------------------------------------

    /**
     * An adapter the server knows (as if made and registered at the factory). /setup/register
     * checks the PIN against it, then makes a fresh 16-byte session key for the user and returns
     * it as encryption_key, with wrapped_key = AES-128/ECB/NoPadding(deviceSecret, key).
     */
    public void addAdapter(String deviceId, String pin, byte[] deviceSecret) {
        synchronized (store) {
            adapter(deviceId, pin).deviceSecret = deviceSecret.clone();
        }
    }

    /** As above, but /setup/register returns this fixed key pair (hex) instead. */
    public void addAdapter(String deviceId, String pin, byte[] encryptionKey, byte[] wrappedKey) {
        synchronized (store) {
            Store.Adapter a = adapter(deviceId, pin);
            a.deviceSecret = null;
            a.encryptionKey = encryptionKey.clone();
            a.wrappedKey = wrappedKey.clone();
        }
    }

    private Store.Adapter adapter(String deviceId, String pin) {
        Store.Adapter a = store.adapters.get(deviceId);
        if (a == null) {
            a = new Store.Adapter();
            a.deviceId = deviceId;
            store.adapters.put(deviceId, a);
        }
        a.pin = pin;
        return a;
    }

    /**
     * Firmware offered to an adapter by NEWTON GET /device/{id}/: type is "automatic", "obd" or
     * "gps"; url may come from serveFile. minVersion may be null.
     */
    public void setFirmware(String deviceId, String type, String version, String url, String minVersion) {
        synchronized (store) {
            Store.Adapter a = store.adapters.get(deviceId);
            if (a == null) throw new IllegalArgumentException("unknown adapter " + deviceId);
            JsonObject main = new JsonObject();
            main.addProperty("version", version);
            main.addProperty("url", url);
            JsonObject f = new JsonObject();
            f.add("main", main);
            if (minVersion != null) {
                JsonObject min = new JsonObject();
                min.addProperty("version", minVersion);
                f.add("min", min);
            }
            a.firmware.add(type, f);
        }
    }

    /** Serves the bytes at the returned URL (e.g. a firmware zip). */
    public String serveFile(String name, byte[] data) {
        synchronized (store) {
            store.files.put(name, data.clone());
        }
        return url() + "/files/" + name;
    }

    /** The sender number deliverSms(text) reports (the phone's own number, as the carrier sees it). */
    public void setPhoneNumber(String number) {
        phoneNumber = number;
    }

    /** The number /user/phone_verification_code tells the app to text. */
    public String smsNumber() {
        synchronized (store) {
            return store.smsNumber;
        }
    }

    /** Hands over an SMS the app sent (text as sent), from the number set by setPhoneNumber. */
    public int deliverSms(String text) {
        return deliverSms(phoneNumber, text);
    }

    /**
     * Hands over an SMS that reached the verification number. If it holds a code the server issued,
     * the sender's number is recorded as that user's verified phone and published as event
     * "verification" on channel "phone-verification-<userId>". Returns how many Pusher
     * connections got it, or -1 when the text holds no issued code.
     */
    public int deliverSms(String from, String text) {
        long userId = -1;
        synchronized (store) {
            for (Store.Account a : store.byId.values()) {
                if (a.verificationCode != null && text != null && text.contains(a.verificationCode)) {
                    a.verifiedPhone = from;
                    userId = a.userId;
                    break;
                }
            }
        }
        return userId < 0 ? -1 : pusher.publish("phone-verification-" + userId, "verification", from);
    }

    /** A business the mechanics search can find; category is a Yelp alias like "autorepair". */
    public void addBusiness(String name, String phone, double rating, int reviewCount, double lat, double lon,
                            String category, String... addressLines) {
        JsonObject coord = new JsonObject();
        coord.addProperty("latitude", lat);
        coord.addProperty("longitude", lon);
        JsonArray address = new JsonArray();
        for (String line : addressLines) address.add(new com.google.gson.JsonPrimitive(line));
        JsonObject location = new JsonObject();
        location.add("display_address", address);
        location.add("coordinate", coord);
        JsonArray cat = new JsonArray();
        cat.add(new com.google.gson.JsonPrimitive(category));
        cat.add(new com.google.gson.JsonPrimitive(category));
        JsonArray cats = new JsonArray();
        cats.add(cat);
        JsonObject b = new JsonObject();
        b.addProperty("id", name.toLowerCase().replaceAll("[^a-z0-9]+", "-"));
        b.addProperty("name", name);
        b.addProperty("phone", phone);
        b.addProperty("display_phone", phone);
        b.addProperty("rating", rating);
        b.addProperty("review_count", reviewCount);
        b.add("categories", cats);
        b.add("location", location);
        synchronized (store) {
            store.businesses.add(b);
        }
    }

    /** A named place; trip ends within 250 m of it take its name. */
    public void addPlace(String name, double lat, double lon) {
        JsonObject p = new JsonObject();
        p.addProperty("name", name);
        p.addProperty("lat", lat);
        p.addProperty("lon", lon);
        synchronized (store) {
            store.places.add(p);
        }
    }

    /**
     * Enrols a user's vehicle in an insurance programme (shown by NM /configurations and
     * answered by /enterprise/user/programs/{id}[/trips]). state is e.g. "active" or "complete";
     * startDate is yyyy-MM-dd. Enrolling a vehicle again sets its state and start (e.g. ends its programme).
     */
    public void enrollInsurance(String email, String programId, String programName, String partnerName, String partnerPhone,
                                String vin, String state, String startDate, int durationDays, float maxDiscountPercentage) {
        synchronized (store) {
            Store.Account a = store.account(email);
            if (a == null) throw new IllegalArgumentException("unknown account " + email);
            JsonObject p = null;
            for (JsonObject q : a.insurance) if (programId.equals(q.get("program_id").getAsString())) p = q;
            if (p == null) {
                p = new JsonObject();
                p.addProperty("program_id", programId);
                p.addProperty("terms_url", url() + "/files/terms-" + programId + ".html");
                p.addProperty("max_discount_percentage", maxDiscountPercentage);
                JsonObject assets = new JsonObject();
                assets.addProperty("program_name", programName);
                assets.addProperty("partner_name", partnerName);
                assets.addProperty("phone_number", partnerPhone);
                assets.addProperty("duration", durationDays);
                assets.addProperty("color", "#2c7bb6");
                // The app reads every logo size of assets.logos (InsuranceProgramInfo).
                JsonObject logos = new JsonObject();
                for (String density : new String[]{"hdpi", "xhdpi", "xxhdpi"}) {
                    for (String size : new String[]{"small", "gen_horizontal_small", "normal", "large"}) {
                        logos.addProperty(density + "_" + size, url() + "/files/logo-" + programId + "-" + density + "_" + size + ".png");
                    }
                }
                assets.add("logos", logos);
                p.add("assets", assets);
                p.add("vehicles", new JsonArray());
                a.insurance.add(p);
            }
            // One entry a vehicle, named by the lower-case VIN, the app's key for a car.
            vin = vin.toLowerCase();
            JsonObject v = null;
            for (JsonElement e : p.getAsJsonArray("vehicles")) {
                if (vin.equals(e.getAsJsonObject().get("vin").getAsString())) v = e.getAsJsonObject();
            }
            if (v == null) {
                v = new JsonObject();
                v.addProperty("vin", vin);
                v.addProperty("policy", "POL-" + a.userId + "-" + vin.substring(Math.max(0, vin.length() - 6)).toUpperCase());
                p.getAsJsonArray("vehicles").add(v);
            }
            v.addProperty("state", state);
            v.addProperty("start_date", startDate);
        }
    }

    /** Whether the app is to promote the companion app to this user (NM /configurations promote_license_plus). */
    public void promoteLicensePlus(String email, boolean promote) {
        synchronized (store) {
            Store.Account a = store.account(email);
            if (a == null) throw new IllegalArgumentException("unknown account " + email);
            a.promoteLicensePlus = promote;
        }
    }

    /** Sets one /config/params (GlobalPrefs) field, e.g. ("pusher_api_key", "") to turn Pusher off. */
    public void setConfigParam(String name, Object value) {
        synchronized (store) {
            store.configParams.add(name, new Gson().toJsonTree(value));
        }
    }

    /** Lifetime of the access tokens issued from now on (expired tokens get 401). */
    public void setTokenLifetime(long seconds) {
        synchronized (store) {
            store.tokenLifetimeSeconds = seconds;
        }
    }

    // ---- What a test may look at -----------------------------------------------------------------

    /** Email addresses of the password reset requests received, oldest first. */
    public List<String> passwordResets() {
        List<String> out = new ArrayList<String>();
        synchronized (store) {
            for (JsonObject r : store.passwordResets) out.add(Trips.str(r, "emailAddress"));
        }
        return out;
    }

    /**
     * What the server holds for one account, as JSON (null if there is none): userId, names,
     * preferences, cars, linkInfos, trips, userEvents, upload counts, emergency state, verified
     * phone, incidents.
     */
    public String accountJson(String email) {
        synchronized (store) {
            Store.Account a = store.account(email);
            if (a == null) return null;
            JsonObject o = new JsonObject();
            o.addProperty("userId", a.userId);
            o.addProperty("email", a.email);
            o.addProperty("firstName", a.firstName);
            o.addProperty("lastName", a.lastName);
            o.add("preferences", new com.google.gson.JsonParser().parse(a.preferences));
            JsonArray cars = new JsonArray();
            for (JsonObject car : a.cars.values()) cars.add(car);
            o.add("cars", cars);
            JsonArray links = new JsonArray();
            for (JsonObject li : a.linkInfos.values()) links.add(li);
            o.add("linkInfos", links);
            JsonArray trips = new JsonArray();
            for (JsonObject t : Trips.build(store, a)) trips.add(t);
            o.add("trips", trips);
            JsonArray events = new JsonArray();
            for (JsonObject e : a.userEvents) events.add(e);
            o.add("userEvents", events);
            o.addProperty("uploadedDrives", a.drives.size());
            o.addProperty("uploadedLocations", a.locations.size());
            o.addProperty("uploadedEvents", a.events.size());
            o.addProperty("emergencyEnabled", a.emergencyEnabled);
            o.add("emergencyContacts", a.emergencyContacts);
            o.addProperty("verifiedPhone", a.verifiedPhone);
            o.addProperty("pushToken", a.pushToken);
            JsonArray incidents = new JsonArray();
            for (JsonObject i : store.incidents.values()) if (i.get("userId").getAsLong() == a.userId) incidents.add(i);
            o.add("incidents", incidents);
            return o.toString();
        }
    }

    /** Runs the stand-in until the process is killed and prints the settings to seed. */
    public static void main(String[] args) throws Exception {
        Backend b = start();
        for (Map.Entry<String, String> e : b.appSettings().entrySet()) System.out.println(e.getKey() + "=" + e.getValue());
        System.out.flush();
        Thread.sleep(Long.MAX_VALUE);
    }
}
