/*
 * Holds the parts of one outgoing request. The url and method are fixed at construction, while the
 * header map and the body can still change before sending. Every constructor ends in the
 * four-argument one, which copies the given headers into the request's own map and stores the body
 * through setData. Text bodies and byte bodies therefore end up in the same byte array, which the
 * package-private getters hand out.
 */
package com.zalsano.vanoord.network;

import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request to the backend: url, method, headers and an optional body. Sent by
 * {@link Network#doRequest(NetworkRequest)}.
 */
public class NetworkRequest {

    /**
     * The request method. A body goes with POST, PUT and DELETE. RESET is no HTTP verb that
     * HttpURLConnection can send, so it goes out as a POST carrying the header
     * {@code X-HTTP-Method-Override: RESET}.
     */
    public enum Method {
        GET,
        POST,
        PUT,
        DELETE,
        RESET
    }

    private final String url;
    private final Method method;
    /**
     * Owned by the request and returned live by getHeaders, so entries added to it before sending
     * go out with the request.
     */
    private final Map<String, String> headers = new HashMap<>();
    /**
     * Null means no body; whichever setData overload ran last decides the value.
     */
    private byte[] data;

    /**
     * A plain GET without headers (images, files, floor maps).
     */
    public NetworkRequest(String url) {
        // No body and no headers.
        this(url, null, Method.GET);
    }

    public NetworkRequest(String url, String data, Method method) {
        this(url, data, method, null);
    }

    /**
     * @param data    the body as text, or null; {@link #setData(String)} sets it later
     * @param headers request headers, copied; may be null
     */
    public NetworkRequest(String url, String data, Method method, Map<String, String> headers) {
        this.url = url;
        this.method = method;
        if (headers != null) {
            this.headers.putAll(headers);
        }
        // Runs through setData, so a String body is encoded to UTF-8 bytes here and not at send
        // time.
        setData(data);
    }

    /**
     * Sets the body as UTF-8 text (JSON).
     */
    public void setData(String data) {
        // Null stays null, so passing null clears a body set earlier.
        this.data = data == null ? null : data.getBytes(Network.UTF_8);
    }

    /**
     * Sets the body as raw bytes (image upload).
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    String getUrl() {
        return url;
    }

    Method getMethod() {
        return method;
    }

    Map<String, String> getHeaders() {
        return headers;
    }

    byte[] getData() {
        return data;
    }
}
