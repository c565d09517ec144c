package com.peltanor;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peltanor.eventbus.EventBus;
import com.peltanor.hardware.HardwareEvents;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.ResponsesPublic;
import com.peltanor.service.AutomaticService;
import com.peltanor.ui.insights.FullScreenTripActivity;
import com.peltanor.ui.insights.InsightsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static com.peltanor.InsightsJobsTest.count;
import static com.peltanor.AuthFlowsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Against the backend replacement: the business tag of a trip opened full screen from Insights (through the public
 * REST client, its expired bearer token refreshed on the way), and another app binding the app's AutomaticService
 * (auth with a token the app granted it, handshake, an ignition event). Each user signs up with a car as
 * InsightsJobsTest does; each test ends logged out with its screens closed (AuthFlowsTest.logOutAndClose).
 */
@RunWith(RobolectricTestRunner.class)
public class TripAndSdkJobsTest {
    static final String VIN = "1HGCM82633A004352";

    @After
    public void logOutAndClose() throws Exception {
        new AuthFlowsTest().logOutAndClose();
    }

    /**
     * The trip opens full screen; its tag is read with a token that has expired, which is refreshed (refresh grant)
     * and the read retried. Business tapped and the screen left tags the trip; opened again it shows tagged, and
     * tapped again and left, the tag is removed.
     */
    @Test
    public void businessTagOfFullScreenTrip() throws Exception {
        String email = "tag" + System.nanoTime() + "@example.com";
        // The token the app gets at sign-up lives 3 s; tokens issued later (the refreshed one) live the default year.
        StartApplication.backend().setTokenLifetime(3);
        InsightsActivity insights;
        try {
            insights = InsightsJobsTest.signUpWithCar(email, VIN);
        } finally {
            StartApplication.backend().setTokenLifetime(365L * 24 * 3600);
        }
        InsightsJobsTest.driveAndUpload(VIN, new double[][]{{37.7793, -122.4193}, {37.7890, -122.4100}, {37.8003, -122.4100}});
        String trip = InsightsJobsTest.account(email).getAsJsonArray("trips").get(0).getAsJsonObject().get("id").getAsString();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        final ListView list = (ListView) insights.findViewById(R.id.fragment_container).findViewById(android.R.id.list);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return list.getAdapter().getCount() == 6; }
        }));
        Thread.sleep(3100);

        InsightsJobsTest.clickRow(list, 4);
        Intent open = shadowOf(insights).getNextStartedActivity();
        assertEquals(FullScreenTripActivity.class.getName(), open.getComponent().getClassName());
        final String get = "GET /trip/" + trip + "/tag/business/ ";
        ActivityController<FullScreenTripActivity> screen = openTrip(open, get + "404");
        List<String> log = StartApplication.backend().requestLog();
        int expired = log.indexOf(get + "401");
        assertTrue(log.toString(), expired >= 0 && log.subList(expired, log.size()).indexOf("POST /oauth/access_token/ 200") > 0
                && log.lastIndexOf(get + "404") > log.lastIndexOf("POST /oauth/access_token/ 200"));
        assertEquals(screen.get().getResources().getColor(R.color.trip_tag_text), business(screen).getCurrentTextColor());

        assertTrue(business(screen).performClick());
        assertEquals(Color.WHITE, business(screen).getCurrentTextColor());
        leave(screen, "POST /trip/" + trip + "/tag/ 201");

        screen = openTrip(open, get + "200");
        assertEquals(Color.WHITE, business(screen).getCurrentTextColor());
        assertTrue(business(screen).performClick());
        leave(screen, "DELETE /trip/" + trip + "/tag/business/ 204");

        // Tagged and left, back on the same screen, untagged and left again: the tag is removed.
        screen = openTrip(open, get + "404");
        assertTrue(business(screen).performClick());
        final String tagged = "POST /trip/" + trip + "/tag/ 201";
        final int posts = count(tagged);
        screen.pause().stop();
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return count(tagged) == posts + 1; }
        }));
        screen.restart().resume();
        assertTrue(business(screen).performClick());
        leave(screen, "DELETE /trip/" + trip + "/tag/business/ 204");
    }

    /**
     * Another app binds AutomaticService with a Messenger. Before auth its handshake is refused; an auth with a token
     * the backend does not know is refused with 401; with the token the app granted it (exchanged for its own at the
     * OAuth server) auth succeeds, the handshake is answered and an ignition from the adapter reaches it.
     */
    @Test
    public void sdkClientBindsToService() throws Exception {
        String email = "sdk" + System.nanoTime() + "@example.com";
        InsightsJobsTest.signUpWithCar(email, VIN);
        String clientId = "other-app-" + System.nanoTime();
        ResponsesPublic.OAuthResponse token = grantedToken(clientId, "scope:trip scope:vehicle:events");

        Messenger service = new Messenger(Robolectric.buildService(AutomaticService.class).create().get().onBind(new Intent()));
        final List<Message> replies = new ArrayList<>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message m) { replies.add(Message.obtain(m)); }
        });

        String handshake = "{\"token\":\"" + token.access_token + "\",\"clientId\":\"" + clientId + "\"}";
        send(service, client, replies, 3, handshake, 4); // unauthorized

        ResponsesPublic.OAuthResponse unknown = new Gson().fromJson(new Gson().toJson(token), ResponsesPublic.OAuthResponse.class);
        unknown.access_token = "0123456789abcdef";
        JsonObject reply = send(service, client, replies, 1, auth(clientId, unknown), 2);
        assertEquals(false, reply.get("success").getAsBoolean());
        assertEquals("401", reply.get("error").getAsString());
        assertEquals(1, count("GET /user/me 401"));

        reply = send(service, client, replies, 1, auth(clientId, token), 2);
        assertTrue(reply.toString(), reply.get("success").getAsBoolean());
        assertEquals(1, count("GET /user/me 200"));

        reply = send(service, client, replies, 3, handshake, 3);
        assertTrue(reply.toString(), reply.get("success").getAsBoolean());

        EventBus.getSharedBus().post(new HardwareEvents.DeviceIgnitionOnEvent(System.currentTimeMillis(), 1L));
        reply = reply(replies, 7);
        assertTrue(reply.toString(), reply.get("ignitionOn").getAsBoolean());
    }

    // ---- helpers ----------------------------------------------------------------------------------------------

    static ActivityController<FullScreenTripActivity> openTrip(Intent open, final String tagRead) throws Exception {
        final int before = count(tagRead);
        ActivityController<FullScreenTripActivity> screen = Robolectric.buildActivity(FullScreenTripActivity.class, open).setup();
        assertTrue(tagRead + " " + StartApplication.backend().requestLog(), waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return count(tagRead) == before + 1; }
        }));
        ShadowLooper.idleMainLooper();
        return screen;
    }

    static TextView business(ActivityController<FullScreenTripActivity> screen) {
        return (TextView) screen.get().findViewById(R.id.trip_tag_business);
    }

    /** The user leaves the screen (onStop commits the tag change); the request is answered. */
    static void leave(ActivityController<FullScreenTripActivity> screen, final String request) throws Exception {
        final int before = count(request);
        screen.pause().stop();
        assertTrue(request + " " + StartApplication.backend().requestLog(), waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return count(request) == before + 1; }
        }));
        screen.destroy();
    }

    /**
     * The other app's token: the grant code the app issues for it (as its account authenticator does), which the
     * other app exchanges at the OAuth server (authorization_code grant) for its own token, noting when it got it.
     */
    static ResponsesPublic.OAuthResponse grantedToken(String clientId, String scopes) throws Exception {
        final String[] grant = new String[1];
        AutomaticClientInternal.client().getGrantToken(clientId, scopes, new Callback<ResponsesPublic.GrantTokenResponse>() {
            @Override public void success(ResponsesPublic.GrantTokenResponse r, Response response) { grant[0] = r.grant_token; }
            @Override public void failure(RetrofitError error) { grant[0] = "failed: " + error; }
        });
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return grant[0] != null; }
        }));
        HttpURLConnection http = (HttpURLConnection) new URL(StartApplication.backend().url() + "/oauth/access_token/").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write(("client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&grant_type=authorization_code&code="
                    + URLEncoder.encode(grant[0], "UTF-8")).getBytes("UTF-8"));
        }
        assertEquals(grant[0], 200, http.getResponseCode());
        ResponsesPublic.OAuthResponse token = new Gson().fromJson(new InputStreamReader(http.getInputStream(), "UTF-8"),
                ResponsesPublic.OAuthResponse.class);
        token.created = System.currentTimeMillis();
        return token;
    }

    static String auth(String clientId, ResponsesPublic.OAuthResponse token) {
        JsonObject auth = new JsonObject();
        auth.addProperty("clientId", clientId);
        auth.add("oAuthResponse", new Gson().toJsonTree(token));
        return auth.toString();
    }

    /** Sends a request as the SDK does (JSON under FIELD_DATA, replyTo the client) and returns the reply of that kind. */
    static JsonObject send(Messenger service, Messenger client, List<Message> replies, int what, String json, int answer) throws Exception {
        Bundle data = new Bundle();
        data.putString("com.peltanor.sdk.FIELD_DATA", json);
        Message m = Message.obtain(null, what, data);
        m.replyTo = client;
        service.send(m);
        return reply(replies, answer);
    }

    /** The next message of this kind the client receives. */
    static JsonObject reply(final List<Message> replies, final int what) throws Exception {
        assertTrue("no reply " + what, waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                for (Message m : replies) if (m.what == what) return true;
                return false;
            }
        }));
        for (Message m : new ArrayList<>(replies)) {
            if (m.what == what) {
                replies.remove(m);
                return new JsonParser().parse(((Bundle) m.obj).getString("com.peltanor.sdk.FIELD_DATA")).getAsJsonObject();
            }
        }
        throw new AssertionError();
    }
}
