/*
 * Sends real HTTP requests through Network.doRequest to an HttpServer on the loopback address, at
 * a port the system picks. The server's one /echo context parses the request body as JSON. It
 * replies with the method, the EO-Event-Code header and the parsed body, or with 400 and an error
 * JSON when parsing fails. Every reply carries an EO-Timestamp header. The test checks the success
 * path and the error path of NetworkResponse: the body through readResponse and the header through
 * the response's connection. read and send are the handler's raw stream helpers.
 */
package com.zalsano.vanoord.network;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Network/NetworkRequest/NetworkResponse against a loopback server: headers and a JSON body go
 * out, the status, body, error body and EO-Timestamp header come back.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private HttpServer server;
    private String baseUrl;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 leaves the queue length to
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // echoes the method, the event-code header and the body; 400 when the body is no JSON object
        server.createContext("/echo", exchange -> {
            // The whole body is read as UTF-8 text before any reply is built.
            String body = read(exchange.getRequestBody());
            int status = 200;
            String reply;
            try {
                // new JSONObject(body) throws for a body such as "not json", which moves control
                // to the catch with status 400; any other failure while building the reply takes
                // the same path.
                reply = new JSONObject()
                        .put("method", exchange.getRequestMethod())
                        .put("eventCode", exchange.getRequestHeaders().getFirst("EO-Event-Code"))
                        .put("body", new JSONObject(body)).toString();
            } catch (Exception e) {
                status = 400;
                reply = "{\"error_id\": 7, \"text\": \"Bad body\"}";
            }
            // The header must be added before send, because sendResponseHeaders fixes the headers
            // for the exchange.
            exchange.getResponseHeaders().add("EO-Timestamp", "1700000000.5");
            send(exchange, status, reply);
        });
        server.start();
        // The URL uses the bound port read back from the server, since port 0 is only resolved
        // when the server is created.
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // stop(0) returns without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Test
    public void sendsHeadersAndBodyAndReadsReplyAndErrorBody() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "json");
        headers.put("Content-Type", "application/json");
        headers.put("EO-Event-Code", "819");

        NetworkRequest request = new NetworkRequest(baseUrl + "/echo", null, NetworkRequest.Method.PUT, headers);
        request.setData("{\"title\": \"Hello\"}");
        // The PUT carries the three headers and the JSON body; the echo proves each one arrived,
        // e.g. the event code 819 comes back as "819".
        NetworkResponse response = Network.doRequest(request);
        assertEquals(200, response.getResponseCode());
        assertEquals(200, response.getResponseCode());
        JSONObject reply = new JSONObject(response.readResponse());
        assertEquals("PUT", reply.getString("method"));
        assertEquals("819", reply.getString("eventCode"));
        assertEquals("Hello", reply.getJSONObject("body").getString("title"));
        // The timestamp is read from the underlying connection's header fields rather than from
        // the body.
        assertEquals("1700000000.5", response.connection.getHeaderField("EO-Timestamp"));

        NetworkRequest bad = new NetworkRequest(baseUrl + "/echo", null, NetworkRequest.Method.POST, headers);
        bad.setData("not json");
        // The same headers with a body that is not JSON take the 400 path; the error body must
        // still be readable through readResponse, e.g. its text "Bad body".
        NetworkResponse error = Network.doRequest(bad);
        assertEquals(400, error.getResponseCode());
        assertEquals("Bad body", new JSONObject(error.readResponse()).getString("text"));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // read returns -1 at the end of the stream; each chunk of up to 4096 bytes is copied with
        // its real length n, so a short last chunk adds no stale bytes.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is the byte count of the UTF-8 encoding, not the character count, and it must
        // be sent before the body is written.
        exchange.sendResponseHeaders(status, bytes.length);
        // Closing the response body stream through try-with-resources ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
