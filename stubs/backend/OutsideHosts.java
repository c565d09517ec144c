/*
 * Part of the local stand-in for the app's backend (see Backend.java): the third-party hosts the
 * app calls outside the vendor's API. Stands in for the Yelp v2 search API (GET /v2/search, OAuth1
 * signed; answers from the businesses the stand-in holds, nearest first), the Google static map
 * image (GET /maps/api/staticmap; a plain placeholder PNG of the asked size) and plain file
 * downloads such as firmware zips (GET /files/<name>).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class OutsideHosts {
    private final Store store;

    OutsideHosts(Store store) {
        this.store = store;
    }

    /** Returns false when the path is not one of these hosts' paths. */
    boolean handle(Call c) throws IOException {
        if (c.is("GET", "/v2/search/?")) {
            search(c);
        } else if (c.is("GET", "/maps/api/staticmap/?")) {
            int w = 400, h = 400, scale = 1;
            try {
                String[] size = c.query.containsKey("size") ? c.query.get("size").split("x") : new String[]{"400", "400"};
                w = Integer.parseInt(size[0].trim());
                h = Integer.parseInt(size[1].trim());
                if (c.query.containsKey("scale")) scale = Integer.parseInt(c.query.get("scale").trim());
            } catch (RuntimeException e) {
                c.send(400, "text/plain", "bad size or scale".getBytes("UTF-8"));
                return true;
            }
            // The body is a generated placeholder of the asked size, and centre, zoom and markers
            // are ignored, unlike the Google Static Maps API, which draws a map of the asked
            // place.
            c.send(200, "image/png", png(Math.max(1, Math.min(2048, w * scale)), Math.max(1, Math.min(2048, h * scale))));
        } else if (c.is("GET", "/files/(.+)")) {
            byte[] data = store.files.get(c.group(1));
            if (data == null) c.send(404, "text/plain", "not found".getBytes("UTF-8"));
            else c.send(200, "application/octet-stream", data);
        } else {
            return false;
        }
        return true;
    }

    private void search(Call c) throws IOException {
        String auth = c.header("Authorization");
        // Only the header's form is checked and the signature is never verified, unlike Yelp's v2
        // API, which rejects a request whose OAuth1 signature does not match.
        if (auth == null || !auth.startsWith("OAuth ") || !auth.contains("oauth_consumer_key")) {
            c.send(400, yelpError("INVALID_OAUTH_CREDENTIALS", "the request is not OAuth1 signed"));
            return;
        }
        final double lat, lon;
        try {
            String[] ll = c.query.get("ll").split(",");
            lat = Double.parseDouble(ll[0].trim());
            lon = Double.parseDouble(ll[1].trim());
        } catch (RuntimeException e) {
            c.send(400, yelpError("MISSING_PARAMETER", "ll=latitude,longitude is required"));
            return;
        }
        int limit = 20;
        try {
            if (c.query.containsKey("limit")) limit = Math.max(1, Math.min(20, Integer.parseInt(c.query.get("limit"))));
        } catch (NumberFormatException e) {
            c.send(400, yelpError("INVALID_PARAMETER", "limit"));
            return;
        }
        String term = c.query.containsKey("term") ? c.query.get("term").trim().toLowerCase() : "";
        List<String> categories = c.query.containsKey("category_filter") && !c.query.get("category_filter").isEmpty()
                ? Arrays.asList(c.query.get("category_filter").split(",")) : null;
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject b : store.businesses) {
            // The term is matched only against the business name, whereas Yelp's search term also
            // matches categories.
            if (!term.isEmpty() && !b.get("name").getAsString().toLowerCase().contains(term)) continue;
            if (categories != null && !matches(b, categories)) continue;
            JsonObject copy = new JsonObject();
            for (java.util.Map.Entry<String, JsonElement> e : b.entrySet()) copy.add(e.getKey(), e.getValue());
            JsonObject coord = b.getAsJsonObject("location").getAsJsonObject("coordinate");
            copy.addProperty("distance", Trips.meters(lat, lon, coord.get("latitude").getAsDouble(), coord.get("longitude").getAsDouble()));
            found.add(copy);
        }
        // Results always come nearest first, and any sort or offset parameter is ignored, unlike
        // Yelp v2, whose default order is best match.
        Collections.sort(found, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject x, JsonObject y) {
                return Double.compare(x.get("distance").getAsDouble(), y.get("distance").getAsDouble());
            }
        });
        JsonArray list = new JsonArray();
        for (int i = 0; i < found.size() && i < limit; i++) list.add(found.get(i));
        JsonObject center = new JsonObject();
        center.addProperty("latitude", lat);
        center.addProperty("longitude", lon);
        JsonObject region = new JsonObject();
        region.add("center", center);
        JsonObject r = new JsonObject();
        r.addProperty("total", found.size());
        r.add("businesses", list);
        r.add("region", region);
        c.send(200, r);
    }

    private static boolean matches(JsonObject business, List<String> categories) {
        for (JsonElement e : business.getAsJsonArray("categories")) {
            // Yelp v2 categories are [display name, alias] pairs.
            if (categories.contains(e.getAsJsonArray().get(1).getAsString())) return true;
        }
        return false;
    }

    private static JsonObject yelpError(String id, String text) {
        JsonObject e = new JsonObject();
        e.addProperty("id", id);
        e.addProperty("text", text);
        JsonObject r = new JsonObject();
        r.add("error", e);
        return r;
    }

    /** A light grey RGB PNG of w x h with a dark square marking the centre. */
    static byte[] png(int w, int h) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(raw);
        int m = Math.max(2, Math.min(w, h) / 20);
        byte[] row = new byte[1 + 3 * w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean mark = Math.abs(x - w / 2) < m && Math.abs(y - h / 2) < m;
                row[1 + 3 * x] = (byte) (mark ? 0xc0 : 0xe5);
                row[2 + 3 * x] = (byte) (mark ? 0x30 : 0xe5);
                row[3 + 3 * x] = (byte) (mark ? 0x30 : 0xe5);
            }
            z.write(row);
        }
        z.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        d.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
