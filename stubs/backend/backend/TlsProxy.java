/*
 * Part of the backend stand-in (BackendServer): the https route to the stand-ins of outside hosts
 * (LinkedIn, inBeacon). A proxy on 127.0.0.1 that takes the JVM's CONNECT tunnels for those hosts
 * only, answers them over TLS with a certificate that it makes for them, and hands the requests on
 * to the backend stand-in's plain HTTP server, which routes by path.
 */
package backend;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Set as the JVM's https proxy by {@link BackendServer#useAsProxy()}, which also makes the
 * certificate trusted ({@link #getClientSocketFactory()}). A tunnel to any other host is refused
 * (502), so it fails as it did without the proxy.
 */
class TlsProxy {
    static final List<String> HOSTS = Arrays.asList("www.linkedin.com", "api.linkedin.com", "bapi.inbeacon.nl");
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** Made once for all servers (a new RSA key takes a while): see {@link #makeCertificate()}. */
    private static SSLSocketFactory serverSockets;
    private static SSLSocketFactory clientSockets;

    private final ServerSocket serverSocket;
    private final int backendPort;
    private final ExecutorService executor;

    TlsProxy(int backendPort, ExecutorService executor) throws Exception {
        this.backendPort = backendPort;
        this.executor = executor;
        makeCertificate();
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        executor.execute(this::accept);
    }

    /** The certificate, and the server's and the clients' sockets with it, unless they are made. */
    private static synchronized void makeCertificate() throws Exception {
        if (serverSockets != null) {
            return;
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X509Certificate certificate = certificate(keys);

        // The JVM's first TLS provider: under Robolectric that is Conscrypt, as on Android, and the
        // JDK's own TLS classes don't start beside it, so the key and trust managers are plain ones.
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(new KeyManager[]{new StandInKeys(keys.getPrivate(), certificate)}, null, null);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, new TrustManager[]{new StandInTrust(certificate)}, null);
        clientSockets = client.getSocketFactory();
        serverSockets = server.getSocketFactory();
    }

    /** A self-signed certificate for {@link #HOSTS}, valid for a year from the day before. */
    private static X509Certificate certificate(KeyPair keys) throws Exception {
        X500Name name = new X500Name("CN=stand-in for outside hosts");
        long now = System.currentTimeMillis();
        // Real hosts in HOSTS present certificates issued by a public CA, while this one signs its
        // own, so a client accepts it only through the sockets of getClientSocketFactory.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - DAY_MS), new Date(now + 365 * DAY_MS), name, keys.getPublic());
        GeneralName[] names = new GeneralName[HOSTS.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = new GeneralName(GeneralName.dNSName, HOSTS.get(i));
        }
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Sockets that trust the certificate of this proxy's hosts (and no other). */
    static SSLSocketFactory getClientSocketFactory() {
        return clientSockets;
    }

    void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                executor.execute(() -> tunnel(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** "CONNECT host:port HTTP/1.1", then TLS on the same socket, piped to the backend. */
    private void tunnel(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            while (!readLine(in).isEmpty()) {
                // the proxy request's headers are not needed
            }
            String host = requestLine.length == 3 && "CONNECT".equals(requestLine[0])
                    ? requestLine[1].replaceFirst(":\\d+$", "") : null;
            OutputStream out = socket.getOutputStream();
            if (!HOSTS.contains(host)) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                socket.close();
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            SSLSocket tls = (SSLSocket) serverSockets.createSocket(socket, host, socket.getPort(), true);
            tls.setUseClientMode(false);
            Socket backend = new Socket(InetAddress.getLoopbackAddress(), backendPort);
            executor.execute(() -> pipe(backend, tls));
            pipe(tls, backend);
        } catch (IOException e) {
            close(socket);
        }
    }

    /** Copies from one socket to the other until either ends, then closes both. */
    private static void pipe(Socket from, Socket to) {
        try {
            byte[] buffer = new byte[8192];
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // the other side closed
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** The certificate's key, whatever key type the handshake asks for. */
    private static final class StandInKeys extends X509ExtendedKeyManager {
        private static final String ALIAS = "stand-in";
        private final PrivateKey key;
        private final X509Certificate certificate;

        StandInKeys(PrivateKey key, X509Certificate certificate) {
            this.key = key;
            this.certificate = certificate;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return ALIAS;
        }

        @Override
        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
            return ALIAS;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return new String[]{ALIAS};
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return new X509Certificate[]{certificate};
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return key;
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return null;
        }
    }

    /** Trusts a server that shows this certificate, and no other. */
    private static final class StandInTrust extends X509ExtendedTrustManager {
        private final X509Certificate certificate;

        StandInTrust(X509Certificate certificate) {
            this.certificate = certificate;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Unlike the platform's default trust manager, no chain to a CA root is built here:
            // only a leaf equal to this certificate passes, and any other server certificate, even
            // a CA-issued one, is refused.
            if (chain == null || chain.length == 0 || !certificate.equals(chain[0])) {
                throw new CertificateException("not the certificate of the stand-ins' hosts");
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            checkServerTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            checkServerTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("no client certificates");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[]{certificate};
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new IOException("tunnel request ended early");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.US_ASCII.name());
    }
}
