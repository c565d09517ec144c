/*
 * Part of the local stand-in for the app's backend (see Backend.java): one HTTP request as the
 * stand-in sees it, with the decoding the vendor's servers did on the wire (gzip request bodies,
 * the V3 "data=" + URL-encoded JSON form, form-encoded OAuth posts) and JSON replies.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

final class Call {
    final HttpExchange ex;
    final String method;
    /** Decoded path without the query. */
    final String path;
    final Map<String, String> query;
    /** The backend's request log: send() adds "METHOD path status" before the answer goes out. */
    private final List<String> log;
    private String body;
    private String[] groups;

    Call(HttpExchange ex, List<String> log) {
        this.ex = ex;
        this.log = log;
        this.method = ex.getRequestMethod().toUpperCase();
        this.path = ex.getRequestURI().getPath();
        this.query = parseForm(ex.getRequestURI().getRawQuery());
    }

    String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    /** The request body as text, gunzipped when the request says Content-Encoding: gzip. */
    String body() throws IOException {
        if (body == null) {
            InputStream in = ex.getRequestBody();
            String enc = header("Content-Encoding");
            if (enc != null && enc.toLowerCase().contains("gzip")) in = new GZIPInputStream(in);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            body = new String(out.toByteArray(), "UTF-8");
        }
        return body;
    }

    /** The JSON object of the body; a V3 body "data=<URL-encoded JSON>" is unwrapped first. */
    JsonObject json() throws IOException {
        String text = body();
        if (text.startsWith("data=")) text = URLDecoder.decode(text.substring(5), "UTF-8");
        if (text.trim().isEmpty()) return new JsonObject();
        JsonElement e = new JsonParser().parse(text);
        if (!e.isJsonObject()) throw new IllegalArgumentException("body is not a JSON object");
        return e.getAsJsonObject();
    }

    /** Fields of a form-encoded body. */
    Map<String, String> form() throws IOException {
        return parseForm(body());
    }

    /** Matches the path against the regex; the groups are then read with group(i). */
    boolean is(String method, String regex) {
        if (!this.method.equals(method)) return false;
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!m.matches()) return false;
        groups = new String[m.groupCount() + 1];
        for (int i = 0; i <= m.groupCount(); i++) groups[i] = m.group(i);
        return true;
    }

    String group(int i) {
        return groups[i];
    }

    void send(int status, JsonElement json) throws IOException {
        send(status, "application/json; charset=UTF-8", json.toString().getBytes("UTF-8"));
    }

    void send(int status, String contentType, byte[] bytes) throws IOException {
        if (ex.getResponseCode() < 0) log.add(method + " " + path + " " + status);
        ex.getResponseHeaders().set("Content-Type", contentType);
        if (status == 204) {
            ex.sendResponseHeaders(204, -1);
        } else {
            ex.sendResponseHeaders(status, bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
        }
        ex.close();
    }

    /** A JSON error object {"error": code, "message": text} with the given status. */
    void error(int status, String code, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("code", status);
        o.addProperty("error", code);
        o.addProperty("message", message);
        send(status, o);
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                map.put(k, v);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }
}
