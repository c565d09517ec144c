/*
 * Exercises the app's networking layer without any screen. Converter tests call AutomaticConverter
 * directly on byte arrays. Retry tests start a local JDK HttpServer (Scripted), point the V3
 * endpoint preference at it and rebuild the client's APIs. They then advance the Robolectric main
 * looper until an Outcome callback fires. The teardown stops the server, restores the endpoint
 * from the backend's app settings and rebuilds again, so every endpoint change is paired with
 * buildApis. The OAuth test runs against the backend replacement with an expired token and an
 * unknown refresh token.
 */
package com.peltanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.peltanor.data.UserInfo;
import com.peltanor.net.ApiFieldsInternal;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.AutomaticConverter;
import com.peltanor.net.RequestsInternal;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.net.ResponsesPublic;
import com.peltanor.util.RetryCallback;
import com.peltanor.util.Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedOutput;

/**
 * What the app's calls rest on: AutomaticConverter (bodies out, JSON in through ObjectMapper),
 * RetryCallback's retry rules, and a refused OAuth refresh in OAuthRequestInterceptor.
 */
@RunWith(RobolectricTestRunner.class)
public class NetRulesTest {

    /**
     * The preference key for the V3 endpoint; the same key looks the original value up in the
     * backend's app settings on teardown.
     */
    static final String V3 = "com.peltanor.AutomaticClient.endpoint.v3";

    // ---- AutomaticConverter ----------------------------------------------------------------------

    static Object fromJson(String json, Class<?> type) throws ConversionException {
        // Wraps the text as a JSON body in the platform's default charset and converts it with the
        // V3 converter.
        return new AutomaticConverter(Utils.getGson(), ApiFieldsInternal.ApiType.V3)
                .fromBody(new TypedByteArray("application/json; charset=UTF-8", json.getBytes()), type);
    }

    @Test
    public void converterMapsSnakeCaseKeysAndArraysOfObjects() throws Exception {
        // Snake-case keys such as user_id and car_infos must land in camel-case fields. The float
        // 2008.0 must still fill the integer year.
        ResponsesInternal.Auth auth = (ResponsesInternal.Auth) fromJson("{\"success\":true,\"user_id\":42,"
                + "\"session_key\":\"k1\",\"car_infos\":[{\"vin\":\"1d4gp00r55b123456\",\"year\":2003,\"make\":\"Honda\"},"
                + "{\"vin\":\"2hgfa16588h512345\",\"year\":2008.0}]}", ResponsesInternal.Auth.class);

        assertTrue(auth.success);
        assertEquals(42L, auth.userId);
        assertEquals("k1", auth.sessionKey);
        assertEquals(2, auth.carInfos.length);
        assertEquals("1d4gp00r55b123456", auth.carInfos[0].vin);
        assertEquals(2003, auth.carInfos[0].year);
        assertEquals("Honda", auth.carInfos[0].make);
        assertEquals(2008, auth.carInfos[1].year);
    }

    @Test
    public void converterRejectsNonObjectsAndPassesStringsThrough() throws Exception {
        try {
            // A top-level array cannot become an object type and must raise ConversionException
            // rather than return a partial object.
            fromJson("[{\"success\":true}]", ResponsesInternal.Auth.class);
            fail("a top-level array must not convert");
        } catch (ConversionException expected) {
        }
        // An empty body converts to null instead of throwing.
        assertNull(fromJson("", ResponsesInternal.Auth.class));
        // With String as the target type, the raw text comes back unparsed.
        assertEquals("[1,2]", fromJson("[1,2]", String.class));
    }

    @Test
    public void v3BodiesAreGzippedFormFieldsAndNewtonBodiesPlainJson() throws Exception {
        RequestsInternal.ResetPassword reset = new RequestsInternal.ResetPassword();
        // The '+' is chosen because form encoding must escape it; left raw, it would decode back
        // as a space.
        reset.emailAddress = "a+b@example.com";
        String json = Utils.getGson().toJson(reset);

        TypedOutput v3 = new AutomaticConverter(Utils.getGson(), ApiFieldsInternal.ApiType.V3).toBody(reset);
        byte[] sent = bytes(v3);
        // The declared length must equal the bytes actually written, which are gzip-compressed.
        assertEquals(sent.length, v3.length());
        // The body is gunzipped, then the five-character "data=" prefix is cut off and the rest
        // URL-decoded; the result must equal Gson's JSON.
        String form = IOUtils.toString(new GZIPInputStream(new ByteArrayInputStream(sent)), "UTF-8");
        assertTrue(form, form.startsWith("data=") && !form.contains("+b@"));
        assertEquals(json, URLDecoder.decode(form.substring(5), "UTF-8"));

        TypedOutput newton = new AutomaticConverter(Utils.getGson(), ApiFieldsInternal.ApiType.NEWTON).toBody(reset);
        // The NEWTON body is the same JSON bytes with no compression or form wrapping.
        assertArrayEquals(json.getBytes(), bytes(newton));
        assertEquals("application/json; charset=UTF-8", newton.mimeType());
    }

    static byte[] bytes(TypedOutput output) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        output.writeTo(out);
        return out.toByteArray();
    }

    // ---- RetryCallback ---------------------------------------------------------------------------

    /** A V3 host answering with these statuses in turn (the last one repeats); keeps the bodies it got. */
    static class Scripted implements HttpHandler {
        /**
         * The handler picks statuses.get(min(n, size) - 1), where n counts requests received
         * including the current one. With Scripted(500, 200) the first request gets 500, the
         * second 200, and the third min(3, 2) - 1 = 1, so 200 again.
         */
        final List<Integer> statuses = new ArrayList<>();
        /**
         * Synchronized because the server thread adds bodies while the test thread reads them.
         */
        final List<byte[]> bodies = Collections.synchronizedList(new ArrayList<byte[]>());
        final HttpServer server;

        Scripted(Integer... statuses) throws IOException {
            Collections.addAll(this.statuses, statuses);
            // Port 0 lets the system choose a free port, which is read back for the endpoint URL.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", this);
            server.start();
            PreferenceManager.getDefaultSharedPreferences(AutomaticApplication.getAppContext()).edit()
                    .putString(V3, "http://127.0.0.1:" + server.getAddress().getPort() + "/v3").commit();
            AutomaticClientInternal.client().buildApis();
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            bodies.add(IOUtils.toByteArray(exchange.getRequestBody()));
            int status = statuses.get(Math.min(bodies.size(), statuses.size()) - 1);
            // Every status carries the same success body, so the tests judge outcomes by status
            // alone.
            byte[] reply = "{\"success\":true}".getBytes();
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        }
    }

    static class Outcome<T> implements Callback<T> {
        /**
         * Volatile because the test thread polls fields that the callback sets. calls lets the
         * tests assert the callback fired exactly once.
         */
        volatile T value;
        volatile RetrofitError error;
        volatile int calls;

        @Override public void success(T t, Response response) { value = t; calls++; }
        @Override public void failure(RetrofitError e) { error = e; calls++; }
    }

    /**
     * Set only by the retry tests, so the teardown does nothing after the converter and OAuth
     * tests.
     */
    Scripted host;

    @After
    public void pointBackAtTheBackend() {
        if (host == null) return;
        host.server.stop(0);
        PreferenceManager.getDefaultSharedPreferences(AutomaticApplication.getAppContext()).edit()
                .putString(V3, StartApplication.backend().appSettings().get(V3)).commit();
        AutomaticClientInternal.client().buildApis();
    }

    /** Runs the main looper, 10 ms of its clock per 10 ms of real time, until the condition holds (at most 10 s). */
    static void runUntil(Callable<Boolean> condition) throws Exception {
        // Each pass advances the looper clock 10 ms and then sleeps 10 ms of real time. Requests
        // run on other threads while the retry delays wait on the looper clock, so both must move.
        // The loop fails after 10 s of wall time.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    static Callable<Boolean> heard(final Outcome<?> outcome) {
        return new Callable<Boolean>() {
            @Override public Boolean call() { return outcome.calls > 0; }
        };
    }

    @Test
    public void serverErrorsAreRetriedAfterEachDelayThenReported() throws Exception {
        host = new Scripted(503);
        Outcome<ResponsesInternal.GlobalPrefs> outcome = new Outcome<>();
        // Under Robolectric, uptimeMillis follows the looper clock that runUntil advances.
        long start = SystemClock.uptimeMillis();

        // Two delays of 300 ms allow two retries: the first request plus two retries makes 3
        // requests and at least 600 ms of looper time.
        AutomaticClientInternal.client().apiV3().getGlobalPrefs(new RetryCallback<>("getGlobalPrefs", new int[]{300, 300}, outcome));
        runUntil(heard(outcome));

        assertEquals(503, outcome.error.getResponse().getStatus());
        assertEquals(3, host.bodies.size());
        assertTrue(SystemClock.uptimeMillis() - start >= 600);
        assertEquals(1, outcome.calls);
    }

    @Test
    public void retryResendsTheSameRequestAndReportsItsSuccess() throws Exception {
        // One 50 ms delay: the first attempt gets 500 and the single retry gets 200.
        host = new Scripted(500, 200);
        RequestsInternal.Trips request = new RequestsInternal.Trips();
        request.vin = "1d4gp00r55b123456";
        request.limit = 5;
        Outcome<ResponsesInternal.Trips> outcome = new Outcome<>();

        AutomaticClientInternal.client().apiV3().getTrips(request,
                new RetryCallback<>("getTrips", request, RequestsInternal.Trips.class, new int[]{50}, outcome));
        runUntil(heard(outcome));

        assertNull(outcome.error);
        assertTrue(outcome.value.success);
        assertEquals(2, host.bodies.size());
        // Byte-identical bodies show the retry reserialized the same request.
        assertArrayEquals(host.bodies.get(0), host.bodies.get(1));
    }

    @Test
    public void clientErrorsAndUnknownHostsAreNotRetried() throws Exception {
        host = new Scripted(404);
        Outcome<ResponsesInternal.GlobalPrefs> outcome = new Outcome<>();
        AutomaticClientInternal.client().apiV3().getGlobalPrefs(new RetryCallback<>("getGlobalPrefs", new int[]{50, 50}, outcome));
        runUntil(heard(outcome));
        // The looper is advanced 500 ms, well past both 50 ms delays, and real time passes too,
        // giving any retry a chance to show up before the body count is checked.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        Thread.sleep(100);
        assertEquals(404, outcome.error.getResponse().getStatus());
        assertEquals(1, host.bodies.size());

        Outcome<ResponsesInternal.GlobalPrefs> offline = new Outcome<>();
        RetrofitError noHost = RetrofitError.networkError("http://nowhere.invalid/v3/config/params", new UnknownHostException());
        // failure() is called directly, so an unknown host must be passed on at once as the same
        // error object, with no looper time.
        new RetryCallback<>("getGlobalPrefs", new int[]{50, 50}, offline).failure(noHost);
        assertEquals(noHost, offline.error);
    }

    // ---- OAuth refresh ---------------------------------------------------------------------------

    /** A 401 with an expired token whose refresh is refused (401) fails the call and logs the user out. */
    @Test
    public void refusedRefreshLogsTheUserOut() throws Exception {
        String email = "refused" + System.nanoTime() + "@example.com";
        RequestsInternal.NewAccount account = new RequestsInternal.NewAccount();
        account.username = email;
        account.password = "Secret123";
        Outcome<ResponsesInternal.Auth> created = new Outcome<>();
        AutomaticClientInternal.client().createAccount(account, created);
        runUntil(heard(created));
        assertTrue(UserInfo.getInstance().isLoggedIn());
        // A token that is expired for the backend and the app, with a refresh token the backend doesn't know.
        StartApplication.backend().setTokenLifetime(0);
        Outcome<ResponsesPublic.OAuthResponse> token = new Outcome<>();
        AutomaticClientInternal.client().getOAuthToken(email, "Secret123", token);
        runUntil(heard(token));
        StartApplication.backend().setTokenLifetime(3600);
        // The refresh token is replaced with one the backend never issued before it is stored for
        // the app.
        token.value.refresh_token = "revoked-refresh-token";
        UserInfo.getInstance().setOAuthResponse(token.value);

        Outcome<ResponsesInternal.DeviceList> devices = new Outcome<>();
        AutomaticClientInternal.client().apiNewton().getDeviceList(devices);
        runUntil(heard(devices));

        // The refused refresh surfaces as the original 401 on the call.
        assertEquals(401, devices.error.getResponse().getStatus());
        // The logout can land after the callback, so it is polled for rather than asserted at
        // once.
        runUntil(new Callable<Boolean>() {
            @Override public Boolean call() { return !UserInfo.getInstance().isLoggedIn(); }
        });
    }
}
