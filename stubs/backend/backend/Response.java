/*
 * Part of the backend stand-in (BackendServer): what a handler answers.
 */
package backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Status, headers and body of a reply. */
public class Response {
    final int status;
    final String contentType;
    final byte[] body;
    final Map<String, String> headers = new LinkedHashMap<>();

    private Response(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /** A JSON object or array (anything whose toString() is JSON). */
    public static Response json(int status, Object json) {
        return new Response(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static Response ok(Object json) {
        return json(200, json);
    }

    /** A reply with no body (e.g. 204, 304). */
    public static Response empty(int status) {
        return new Response(status, null, null);
    }

    public static Response bytes(int status, String contentType, byte[] body) {
        return new Response(status, contentType, body);
    }

    /** The error shape the app reads: {"error_id": ..., "text": ...}. */
    public static Response error(int status, String text) {
        JSONObject error = new JSONObject();
        try {
            error.put("error_id", status);
            error.put("text", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json(status, error);
    }

    public Response header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
