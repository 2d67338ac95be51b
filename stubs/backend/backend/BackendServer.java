/*
 * Stands in for the app's backend API (the hosts behind Global.CONFIG_URL and the config's
 * "api.host"), which can't be had here: a small HTTP server on 127.0.0.1 that serves the paths the
 * app calls, with its state in memory (Store) and its starting content in data/content.json.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The backend stand-in. Routing is by path only, so requests for the app's fixed config host reach
 * it through the JVM's proxy setting ({@link #useAsProxy()}), and the config it serves names its own
 * base URL as "api.host". Handlers are grouped by feature; each group registers its routes in
 * {@link #BackendServer(int)}.
 */
public class BackendServer {
    private final HttpServer server;
    private final ExecutorService executor;
    private final Router router = new Router();
    private final String baseUrl;
    private final Store store;
    private final TlsProxy tlsProxy;
    private String[] savedProxy;
    private SSLSocketFactory savedSocketFactory;

    private BackendServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        store = Store.load(baseUrl);

        new SyncHandlers(store).register(router);
        new DeviceHandlers(store).register(router);
        new FileHandlers(store).register(router);
        // before AccountHandlers: its users/{id} would take users/gallery and users/album
        new GalleryHandlers(store).register(router);
        new AccountHandlers(store).register(router);
        new PersonalHandlers(store).register(router);
        new NetworkingHandlers(store).register(router);
        new MeetingHandlers(store).register(router);
        new TimelineHandlers(store).register(router);
        new BucketPollHandlers(store).register(router);
        new LinkedInHandlers(store).register(router);
        new InBeaconHandlers(store).register(router);
        UserData.load(store);

        server.createContext("/", this::serve);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        tlsProxy = new TlsProxy(server.getAddress().getPort(), executor);
    }

    /** Starts a server on the port (0 = any free port) with the data file's content. */
    public static BackendServer start(int port) {
        try {
            BackendServer backend = new BackendServer(port);
            backend.server.start();
            return backend;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in failed to start", e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:&lt;port&gt;/", ending in '/' as the app's "apiHost" must. */
    public String getBaseUrl() {
        return baseUrl;
    }

    public Store getStore() {
        return store;
    }

    /**
     * Makes the JVM's plain-http connections go through this server, so the app's fixed config host
     * reaches it, and its https connections to the outside hosts that have a stand-in here through
     * {@link TlsProxy}, whose certificate it makes trusted. {@link #stop()} puts the earlier settings back.
     */
    public synchronized void useAsProxy() {
        if (savedProxy == null) {
            savedProxy = new String[]{System.getProperty("http.proxyHost"), System.getProperty("http.proxyPort"),
                    System.getProperty("https.proxyHost"), System.getProperty("https.proxyPort")};
            savedSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tlsProxy.getPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(TlsProxy.getClientSocketFactory());
    }

    public synchronized void stop() {
        if (savedProxy != null) {
            restore("http.proxyHost", savedProxy[0]);
            restore("http.proxyPort", savedProxy[1]);
            restore("https.proxyHost", savedProxy[2]);
            restore("https.proxyPort", savedProxy[3]);
            HttpsURLConnection.setDefaultSSLSocketFactory(savedSocketFactory);
            savedProxy = null;
        }
        tlsProxy.stop();
        server.stop(0);
        executor.shutdownNow();
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            String method = exchange.getRequestMethod();
            String path = Router.normalize(exchange.getRequestURI().getPath());
            boolean[] pathKnown = new boolean[1];
            Router.Match match = router.find(method, path, pathKnown);
            if (match == null) {
                response = pathKnown[0]
                        ? Response.error(405, method + " is not allowed on /" + path)
                        : Response.error(404, "no such path: /" + path);
            } else {
                Request request = new Request(method, path, match.params, exchange.getRequestURI().getRawQuery(),
                        exchange.getRequestHeaders(), readAll(exchange.getRequestBody()));
                response = match.handler.handle(request);
            }
        } catch (Request.BadRequest e) {
            response = Response.error(e.status, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.error(500, String.valueOf(e));
        }
        send(exchange, response);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, Response response) throws IOException {
        for (Map.Entry<String, String> h : response.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        if (response.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
        }
        boolean noBody = response.body == null || response.status == 204 || response.status == 304
                || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(response.status, noBody ? -1 : response.body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.body);
            }
        }
        exchange.close();
    }

    /** Starts the server alone: port from the first argument or -Dbackend.port (default 0 = any). */
    public static void main(String[] args) throws InterruptedException {
        String port = args.length > 0 ? args[0] : System.getProperty("backend.port", "0");
        BackendServer backend = start(Integer.parseInt(port));
        System.out.println("Backend stand-in running at " + backend.getBaseUrl());
        System.out.println("(set http.proxyHost=127.0.0.1 http.proxyPort=" + backend.getPort()
                + " in the app's JVM so its config host reaches it, and https.proxyHost=127.0.0.1 https.proxyPort="
                + backend.tlsProxy.getPort() + " for the outside hosts' stand-ins, trusting the certificate they show)");
        Thread.currentThread().join();
    }
}
