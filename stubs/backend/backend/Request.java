/*
 * Part of the backend stand-in (BackendServer): one HTTP request as the handlers see it.
 */
package backend;

import com.sun.net.httpserver.Headers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Method, path, path parameters, query, headers and body of a request. */
public class Request {
    private final String method;
    private final String path;
    private final Map<String, String> pathParams;
    private final Map<String, String> query;
    private final Headers headers;
    private final byte[] body;

    Request(String method, String path, Map<String, String> pathParams, String rawQuery, Headers headers, byte[] body) {
        this.method = method;
        this.path = path;
        this.pathParams = pathParams;
        this.query = parseQuery(rawQuery);
        this.headers = headers;
        this.body = body;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                result.putIfAbsent(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    public String method() {
        return method;
    }

    /** The path without its leading '/', e.g. "mobile.svc/v3/update/12". */
    public String path() {
        return path;
    }

    /** A {name} part of the route's pattern. */
    public String param(String name) {
        return pathParams.get(name);
    }

    /** A {name} part of the route's pattern as an int; a non-number fails the request with 400. */
    public int intParam(String name) {
        try {
            return Integer.parseInt(pathParams.get(name));
        } catch (NumberFormatException e) {
            throw new BadRequest("'" + name + "' must be a number");
        }
    }

    /** A query parameter, or null. */
    public String query(String name) {
        return query.get(name);
    }

    /** A header (case-insensitive), or null. */
    public String header(String name) {
        return headers.getFirst(name);
    }

    /** A header as an int, or the fallback when it is absent or not a number. */
    public int intHeader(String name, int fallback) {
        String value = header(name);
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public byte[] bytes() {
        return body;
    }

    public String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The body as a JSON object; a missing or malformed body fails the request with 400. */
    public JSONObject json() {
        try {
            return new JSONObject(text());
        } catch (JSONException e) {
            throw new BadRequest("the body must be a JSON object");
        }
    }

    /** The body as a JSON array; a missing or malformed body fails the request with 400. */
    public JSONArray jsonArray() {
        try {
            return new JSONArray(text());
        } catch (JSONException e) {
            throw new BadRequest("the body must be a JSON array");
        }
    }

    /** Thrown by handlers for a request the server refuses; becomes the given status with an error body. */
    public static class BadRequest extends RuntimeException {
        final int status;

        public BadRequest(String text) {
            this(400, text);
        }

        public BadRequest(int status, String text) {
            super(text);
            this.status = status;
        }
    }
}
