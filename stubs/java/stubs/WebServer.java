// Stand-in for every outside server the app reads (forecast, avalanche and camera pages, HZS JSON,
// TOPR text, meteoalarm RSS, the fixed-IP weather/version server). Not part of the app: an HTTP
// proxy on 127.0.0.1 that answers from files root/<host>/<path>[?<query>] ("index.html" for a
// path ending in "/"), and https through CONNECT with a keytool-made certificate per host that
// start() makes this JVM trust. A missing file is a 404. start() sets the JVM's proxy properties.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class WebServer {
    private static final char[] PASS = "changeit".toCharArray();
    private final File root;
    private final File certDir;
    private final ServerSocket server;
    private final Map<String, SSLContext> hostContexts = new HashMap<>();
    private final Set<Certificate> ownCerts = new HashSet<>();

    private WebServer(File root) throws IOException {
        this.root = root;
        certDir = Files.createTempDirectory("stubs-certs").toFile();
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    public static WebServer start(File root) throws IOException {
        WebServer ws = new WebServer(root);
        try {
            SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
            client.init(null, new TrustManager[]{ws.trustManager()}, null);
            // Replaces the JVM-wide default TLS context and HttpsURLConnection's default socket
            // factory, so https made through either accepts only certificates this server
            // generated, and a real site's CA-signed certificate is refused.
            SSLContext.setDefault(client);
            HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        } catch (Exception e) {
            throw new IOException(e);
        }
        String port = String.valueOf(ws.port());
        for (String p : new String[]{"http", "https"}) {
            // Every http and https connection that follows the JVM proxy properties now reaches
            // this server, which answers from files for any host instead of going to the network.
            System.setProperty(p + ".proxyHost", "127.0.0.1");
            System.setProperty(p + ".proxyPort", port);
        }
        daemon(() -> {
            while (!ws.server.isClosed()) {
                try {
                    Socket s = ws.server.accept();
                    daemon(() -> ws.handle(s));
                } catch (IOException ignored) {
                }
            }
        });
        return ws;
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stubs.WebServer");
        t.setDaemon(true);
        t.start();
    }

    private void handle(Socket s) {
        try (Socket sock = s) {
            InputStream in = sock.getInputStream();
            String[] req = readLine(in).split(" ");
            String host = null;
            String h;
            while (!(h = readLine(in)).isEmpty()) {
                if (h.toLowerCase().startsWith("host:")) host = h.substring(5).trim();
            }
            OutputStream out = sock.getOutputStream();
            if (req[0].equals("CONNECT")) {
                host = req[1].replaceFirst(":\\d+$", "");
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                SSLSocket tls = (SSLSocket) context(host).getSocketFactory().createSocket(sock, host, sock.getPort(), true);
                tls.setUseClientMode(false);
                in = tls.getInputStream();
                out = tls.getOutputStream();
                req = readLine(in).split(" ");
                while (!readLine(in).isEmpty()) {
                }
            }
            String target = req[1];
            int scheme = target.indexOf("://");
            if (scheme >= 0) {
                int slash = target.indexOf('/', scheme + 3);
                host = target.substring(scheme + 3, slash < 0 ? target.length() : slash);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            host = host.replaceFirst(":\\d+$", "");
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            if (path.endsWith("/")) path += "index.html";
            File f = new File(new File(root, host), path + (q < 0 ? "" : target.substring(q)));
            String status = "200 OK";
            byte[] body;
            // Only GET and HEAD read a file; any other method, such as a POST, gets 501 with an
            // empty body.
            if (!req[0].equals("GET") && !req[0].equals("HEAD")) {
                status = "501 Not Implemented";
                body = new byte[0];
            } else if (f.isFile()) {
                body = Files.readAllBytes(f.toPath());
            } else {
                status = "404 Not Found";
                body = ("no file " + f).getBytes(StandardCharsets.UTF_8);
            }
            // Every response closes the connection, so a client can't reuse it for a second
            // request.
            String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type(path)
                    + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            if (!req[0].equals("HEAD")) out.write(body);
            out.flush();
        } catch (Exception ignored) {
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) throw new IOException("connection closed");
            if (c != '\r') b.write(c);
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private static String type(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "html": case "htm": case "php": return "text/html; charset=utf-8";
            case "json": return "application/json; charset=utf-8";
            case "xml": return "application/xml; charset=utf-8";
            case "rss": return "application/rss+xml; charset=utf-8";
            case "txt": return "text/plain; charset=utf-8";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            default: return "application/octet-stream";
        }
    }

    /** The server side TLS context for one host, its self-signed certificate made by keytool once. */
    private synchronized SSLContext context(String host) throws Exception {
        SSLContext ctx = hostContexts.get(host);
        if (ctx != null) return ctx;
        File store = new File(certDir, host + ".p12");
        // Unlike a real site's CA-issued certificate, each host gets a self-signed one here; a
        // host of digits and dots, or one with a colon, gets an ip: subject alternative name, any
        // other a dns: one.
        String san = host.matches("[0-9.]+|.*:.*") ? "ip:" + host : "dns:" + host;
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "host", "-keyalg", "EC", "-validity", "3650", "-dname", "CN=" + host,
                "-ext", "SAN=" + san, "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool: " + log);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, PASS);
        }
        ownCerts.add(ks.getCertificate("host"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, PASS);
        ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        hostContexts.put(host, ctx);
        return ctx;
    }

    /** Trusts exactly the certificates this server made. */
    private X509TrustManager trustManager() {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("no client certificates");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                synchronized (WebServer.this) {
                    if (!ownCerts.contains(chain[0])) throw new CertificateException("not a stubs.WebServer certificate");
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
    }
}
