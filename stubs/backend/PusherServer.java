/*
 * Part of the local stand-in for the app's backend (see Backend.java): the Pusher real-time
 * service as pusher-java-client 1.8.2 speaks to it over a WebSocket at /app/<key>:
 * pusher:connection_established with a socket_id, pusher:subscribe ->
 * pusher_internal:subscription_succeeded (public channels), pusher:unsubscribe, pusher:ping ->
 * pusher:pong, and events published to subscribed channels.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

final class PusherServer extends WebSocketServer {
    private final String appKey;
    private final Map<WebSocket, Set<String>> channels = new ConcurrentHashMap<WebSocket, Set<String>>();
    private final AtomicInteger nextSocket = new AtomicInteger(1);

    PusherServer(String appKey) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.appKey = appKey;
    }

    /** Runs the selector on a daemon thread, so a server left running does not hold the JVM. */
    @Override
    public void start() {
        Thread t = new Thread(this, "pusher-stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** Waits until the listening socket is bound and returns its port. */
    int awaitPort() throws InterruptedException {
        for (int i = 0; i < 500 && getPort() <= 0; i++) Thread.sleep(10);
        if (getPort() <= 0) throw new IllegalStateException("Pusher stand-in did not bind");
        return getPort();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String resource = handshake.getResourceDescriptor();
        if (resource == null || !resource.split("\\?")[0].equals("/app/" + appKey)) {
            JsonObject data = new JsonObject();
            data.addProperty("code", 4001);
            data.addProperty("message", "App key not in this cluster");
            send(conn, "pusher:error", null, data.toString());
            conn.close(4001, "App key not in this cluster");
            return;
        }
        channels.put(conn, new CopyOnWriteArraySet<String>());
        JsonObject data = new JsonObject();
        data.addProperty("socket_id", nextSocket.getAndIncrement() + "." + (int) (Math.random() * 1000000));
        data.addProperty("activity_timeout", 120);
        send(conn, "pusher:connection_established", null, data.toString());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject m;
        try {
            m = new JsonParser().parse(message).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String event = m.has("event") ? m.get("event").getAsString() : "";
        JsonElement data = m.get("data");
        if (data != null && data.isJsonPrimitive()) {
            try {
                data = new JsonParser().parse(data.getAsString());
            } catch (RuntimeException e) {
                // plain text data
            }
        }
        String channel = data != null && data.isJsonObject() && data.getAsJsonObject().has("channel")
                ? data.getAsJsonObject().get("channel").getAsString() : null;
        Set<String> subscribed = channels.get(conn);
        if ("pusher:ping".equals(event)) {
            send(conn, "pusher:pong", null, "{}");
        } else if ("pusher:subscribe".equals(event) && channel != null && subscribed != null) {
            // Private and presence channels are always refused here, whatever auth the subscribe
            // message carries, unlike Pusher, which subscribes the client when the auth signature
            // is valid.
            if (channel.startsWith("private-") || channel.startsWith("presence-")) {
                JsonObject err = new JsonObject();
                err.addProperty("code", 4009);
                err.addProperty("message", "Channel needs authorisation: " + channel);
                send(conn, "pusher:error", null, err.toString());
                return;
            }
            subscribed.add(channel);
            send(conn, "pusher_internal:subscription_succeeded", channel, "{}");
        } else if ("pusher:unsubscribe".equals(event) && channel != null && subscribed != null) {
            subscribed.remove(channel);
        }
    }

    /** Sends the event to every connection subscribed to the channel; returns how many got it. */
    int publish(String channel, String event, String data) {
        int n = 0;
        for (Map.Entry<WebSocket, Set<String>> e : channels.entrySet()) {
            if (e.getValue().contains(channel) && e.getKey().isOpen()) {
                send(e.getKey(), event, channel, data);
                n++;
            }
        }
        return n;
    }

    private static void send(WebSocket conn, String event, String channel, String data) {
        JsonObject m = new JsonObject();
        m.addProperty("event", event);
        if (channel != null) m.addProperty("channel", channel);
        m.addProperty("data", data);
        conn.send(m.toString());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        channels.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn != null) channels.remove(conn);
    }
}
