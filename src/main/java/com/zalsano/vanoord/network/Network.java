/*
 * Provides static HTTP helpers with no shared state besides constants. doRequest opens an
 * HttpURLConnection, applies the timeouts, method, headers and body from a NetworkRequest, then
 * wraps the connection in a NetworkResponse and fetches its status before returning. The private
 * download calls doRequest, rejects replies outside 2xx, and streams the body into a file that it
 * deletes on failure; downloadImage and downloadFile build on it, and downloadImage can go through
 * a temporary file. isNetworkAvailable, getAcceptLanguageHeader and handleAndShowError stand on
 * their own.
 */
package com.zalsano.vanoord.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP access to the backend over HttpURLConnection. Requests run synchronously and are made off
 * the UI thread (tasks, services).
 */
public final class Network {

    /**
     * Package-private so other classes of this package can use it; UTF-8 is always present on the
     * Java platform.
     */
    static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Used for both connect and read. The read timeout applies to each read, so a large download
     * can run well past 30 seconds while data keeps coming.
     */
    private static final int TIMEOUT_MS = 30000;

    private Network() {
    }

    /**
     * Whether a network connection is up.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, and that counts as offline.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network; a network that is present
        // but still connecting also counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * Sends the request and returns once the status line and headers are in. A 4xx/5xx status is
     * no exception: the caller reads {@link NetworkResponse#getResponseCode()} and the error body.
     *
     * @throws IOException when the server can't be reached or the connection breaks
     */
    public static NetworkResponse doRequest(NetworkRequest request) throws IOException {
        // openConnection does not connect yet, so the timeouts, method and headers below can still
        // be set.
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);

        NetworkRequest.Method method = request.getMethod();
        // HttpURLConnection rejects methods outside its fixed list with a ProtocolException, so
        // RESET travels as POST and the override header carries "RESET".
        if (method == NetworkRequest.Method.RESET) {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("X-HTTP-Method-Override", method.name());
        } else {
            // The enum constant name is sent as is, so constants must be spelled exactly like HTTP
            // methods.
            connection.setRequestMethod(method.name());
        }
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            // Headers with a null value are left out rather than sent empty.
            if (header.getValue() != null) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }

        byte[] data = request.getData();
        // Only POST, PUT and DELETE send data; a GET or RESET request drops any data it carries.
        boolean hasBody = method == NetworkRequest.Method.POST || method == NetworkRequest.Method.PUT
                || method == NetworkRequest.Method.DELETE;
        if (hasBody && data != null) {
            // Not in streaming mode: the JDK's connection then keeps the error body of a 401
            // (e.g. a refused login) readable, as Android's does.
            connection.setDoOutput(true);
            // Asking for the output stream connects and sends the headers, so everything above
            // must already be set; without setDoOutput first this call throws.
            OutputStream out = connection.getOutputStream();
            try {
                out.write(data);
            } finally {
                // Closed even when the write fails; the exception then leaves doRequest and no
                // response is built.
                out.close();
            }
        }

        NetworkResponse response = new NetworkResponse(connection);
        // The result is discarded; the call makes the status line load here, so a failure surfaces
        // as an IOException from doRequest rather than later.
        response.getResponseCode();
        return response;
    }

    /**
     * The "Accept-Language" value for a two-letter language code; the device's language when
     * none is given.
     */
    public static String getAcceptLanguageHeader(String language) {
        // Null and "" both fall back to the device language; null on a Dutch device gives "nl".
        if (TextUtils.isEmpty(language)) {
            language = Locale.getDefault().getLanguage();
        }
        // Locale.US keeps lowercasing free of locale rules such as the Turkish dotless i; "NL"
        // becomes "nl".
        return language.toLowerCase(Locale.US);
    }

    /**
     * Shows the text of a server error reply ({@code {"error_id": ..., "text": "..."}}) as a toast.
     * Callable from any thread: the toast is posted to the main thread.
     */
    public static void handleAndShowError(Context context, JSONObject error) {
        // A null context or error does nothing.
        if (context == null || error == null) {
            return;
        }
        final String text = error.optString("text");
        // optString gives "" for a missing "text" key, so such errors show nothing.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // The application context outlives any activity, so the toast posted for later does not
        // keep an activity alive.
        final Context appContext = context.getApplicationContext();
        // The runnable runs on the main thread after this method has returned, even when called
        // from a background thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Downloads an image into {@code target}, overwriting it.
     *
     * @throws IOException when the download fails or the server answers other than 2xx; no
     *                     partial file is left behind
     */
    public static void downloadImage(File target, NetworkRequest request) throws IOException {
        // Same as the replace variant with false: the target itself is truncated and written.
        downloadImage(false, target, request);
    }

    /**
     * Downloads an image into {@code target}.
     *
     * @param replace true for a file that keeps its name when its content changes and may be on
     *                screen meanwhile (a floor's background): the image is loaded into a
     *                temporary file beside it and moved over it only once complete, so a failed
     *                download keeps the old image; false writes {@code target} directly
     */
    public static void downloadImage(boolean replace, File target, NetworkRequest request) throws IOException {
        if (!replace) {
            download(target, request);
            return;
        }
        // The temporary file sits in the same directory, floor.png.part beside floor.png, so the
        // rename stays on one file system.
        File tmp = new File(target.getParentFile(), target.getName() + ".part");
        download(tmp, request);
        // renameTo can fail while the target exists, so the old file is deleted and the rename is
        // tried once more; if that fails too, the temporary file is removed and the old image is
        // already gone.
        if (!tmp.renameTo(target)) {
            target.delete();
            if (!tmp.renameTo(target)) {
                tmp.delete();
                throw new IOException("Can't move the download to " + target);
            }
        }
    }

    /**
     * Downloads a file (a PDF) into {@code target}.
     *
     * @throws IOException when the download fails or the server answers other than 2xx
     */
    public static void downloadFile(File target, NetworkRequest request) throws IOException {
        // Writes target directly, without a temporary file.
        download(target, request);
    }

    private static void download(File target, NetworkRequest request) throws IOException {
        // doRequest does not throw on 4xx or 5xx, so the status is checked here.
        NetworkResponse response = doRequest(request);
        int code = response.getResponseCode();
        // Only 200 to 299 are written; a 304 or 404 throws before target is opened, so target is
        // left untouched.
        if (code < 200 || code >= 300) {
            // The error body is read through readResponse before the exception is thrown.
            response.readResponse();
            throw new IOException("HTTP " + code + " for " + request.getUrl());
        }
        File dir = target.getParentFile();
        if (dir != null && !dir.exists()) {
            // The mkdirs result is not checked; if the folder can't be made, the FileOutputStream
            // below throws.
            dir.mkdirs();
        }
        InputStream in = response.connection.getInputStream();
        // Set only after copy completes, so a failure while opening, writing or copying deletes
        // target in the outer finally.
        boolean done = false;
        try {
            // Opening truncates an existing target at once, so in a direct download a failure
            // loses the old content.
            OutputStream out = new FileOutputStream(target);
            try {
                copy(in, out);
                done = true;
            } finally {
                out.close();
            }
        } finally {
            // The input is closed even if the output file could not be opened.
            in.close();
            if (!done) {
                target.delete();
            }
        }
    }

    /**
     * Copies in 8 KB steps until read returns -1; neither stream is closed here, so the callers
     * close them.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
