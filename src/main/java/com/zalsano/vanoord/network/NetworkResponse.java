/*
 * Wraps a connection that has already been opened and reads the status and body from it on demand.
 * readResponse chooses the input stream or the error stream by the status code, drains it into
 * memory and keeps the text. The stream is read only once, but the body can be asked for any
 * number of times.
 */
package com.zalsano.vanoord.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The answer to a {@link NetworkRequest}: the status, the headers (through {@link #connection})
 * and the body as text.
 */
public class NetworkResponse {

    /**
     * The connection the request went out on; callers read headers such as "EO-Timestamp" from it.
     */
    public final HttpURLConnection connection;

    /**
     * Null until readResponse first succeeds; after that it is never null, and it is "" when there
     * was no stream.
     */
    private String body;

    public NetworkResponse(HttpURLConnection connection) {
        this.connection = connection;
    }

    /**
     * The HTTP status; the connection keeps it, so it can be asked for again.
     */
    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    /**
     * The body as UTF-8 text: the response body on 2xx, the error body otherwise ("" when there
     * is none). It is read once and kept.
     */
    public String readResponse() throws IOException {
        if (body == null) {
            int code = getResponseCode();
            // A 204 reads the input stream and a 404 reads the error stream; 200 to 299 counts as
            // success.
            InputStream in = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                body = "";
            } else {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    Network.copy(in, out);
                    body = new String(out.toByteArray(), Network.UTF_8);
                } finally {
                    // Closed in finally so a failed copy still releases the stream; body stays
                    // null then and a later call reads again.
                    in.close();
                }
            }
        }
        return body;
    }
}
