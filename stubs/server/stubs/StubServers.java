/*
 * Stand-in for the network the app talks to: one HTTP server on 127.0.0.1:80 and one HTTPS server
 * on 127.0.0.1:443, in the test JVM, handing each request to the stand-in registered for its Host
 * name (unknown host: 404). The JVM maps the names to 127.0.0.1 through stubs/hosts
 * (-Djdk.net.hosts.file) and trusts the HTTPS certificate through stubs/truststore.p12.
 * Files are looked up under the directory named by -Dstubs.dir (default "stubs").
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;

public final class StubServers {
    public static final String KEYSTORE = "server.p12", TRUSTSTORE = "truststore.p12", PASSWORD = "stubpass";

    /** A parsed request: query and form fields (URL-decoded), raw body; secure when it came over HTTPS. */
    public static final class Req {
        public String method, host, path, rawQuery, contentType;
        public boolean secure;
        public final Map<String, String> query = new LinkedHashMap<>(), form = new LinkedHashMap<>();
        public byte[] body;
        public String q(String k) { return query.get(k); }
        public String f(String k) { return form.get(k); }
    }

    /** An answer: status, content type, body; location for redirects. */
    public static final class Reply {
        public int status = 200;
        public String type, location;
        public byte[] body = new byte[0];
        public static Reply of(int status, String type, byte[] body) {
            Reply r = new Reply(); r.status = status; r.type = type; r.body = body; return r;
        }
        public static Reply xml(String xml) { return of(200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8)); }
        public static Reply html(int status, String html) { return of(status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8)); }
        public static Reply redirect(String url) { Reply r = html(302, "<html><body>moved</body></html>"); r.location = url; return r; }
        public static Reply notFound() { return html(404, "<html><body>not found</body></html>"); }
    }

    /** A stand-in's answer function; it runs under one lock shared by all stand-ins. */
    public interface Service { Reply answer(Req r) throws Exception; }

    static final Object LOCK = new Object();
    private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<>();
    private static final List<Runnable> RESETS = new ArrayList<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static boolean started;

    private StubServers() {}

    /** Starts both servers once per JVM and loads the catalogue; later calls do nothing. */
    public static synchronized void start() {
        if (started) return;
        try {
            Catalogue.load(file("data/catalogue.xml"));
            MusicService.install();
            MemberService.install();
            AdNetwork.install();
            HttpHandler dispatch = StubServers::dispatch;
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            for (HttpServer s : new HttpServer[] {http, https}) {
                s.createContext("/", dispatch);
                s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
                s.start();
            }
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers did not start", e);
        }
    }

    /** Restores the catalogue and clears every stand-in's records and sessions. */
    public static synchronized void reset() {
        synchronized (LOCK) {
            try { Catalogue.load(file("data/catalogue.xml")); } catch (Exception e) { throw new IllegalStateException(e); }
            for (Runnable r : RESETS) r.run();
        }
    }

    /** Registers (or replaces) the handler for a host name, on both ports. */
    public static void register(String host, HttpHandler handler) { HOSTS.put(host.toLowerCase(Locale.ROOT), handler); }

    /** Registers a Service for a host name; onReset (may be null) runs on every reset(). */
    public static synchronized void register(String host, Service service, Runnable onReset) {
        register(host, handler(service));
        if (onReset != null && !RESETS.contains(onReset)) RESETS.add(onReset);
    }

    /** Wraps a Service into an HttpHandler: parse, answer under the shared lock, write. */
    public static HttpHandler handler(Service service) {
        return ex -> {
            Reply rep;
            try {
                Req r = parse(ex);
                synchronized (LOCK) { rep = service.answer(r); }
            } catch (Exception e) {
                rep = Reply.html(500, "<html><body>" + esc(String.valueOf(e)) + "</body></html>");
            }
            if (rep == null) rep = Reply.notFound();
            if (rep.type != null) ex.getResponseHeaders().set("Content-Type", rep.type);
            if (rep.location != null) ex.getResponseHeaders().set("Location", rep.location);
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(rep.status, head ? -1 : rep.body.length == 0 ? -1 : rep.body.length);
            try (OutputStream os = ex.getResponseBody()) { if (!head) os.write(rep.body); }
        };
    }

    private static void dispatch(HttpExchange ex) throws java.io.IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        HttpHandler h = HOSTS.get(host);
        if (h != null) { h.handle(ex); return; }
        ex.sendResponseHeaders(404, -1);
        ex.close();
    }

    private static Req parse(HttpExchange ex) throws java.io.IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.secure = ex instanceof HttpsExchange;
        r.host = ex.getRequestHeaders().getFirst("Host");
        r.path = ex.getRequestURI().getRawPath();
        r.rawQuery = ex.getRequestURI().getRawQuery();
        r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        try (InputStream in = ex.getRequestBody()) { r.body = in.readAllBytes(); }
        fields(r.rawQuery, r.query, StandardCharsets.UTF_8);
        if (r.contentType != null && r.contentType.startsWith("application/x-www-form-urlencoded"))
            fields(new String(r.body, StandardCharsets.ISO_8859_1), r.form, StandardCharsets.ISO_8859_1);
        return r;
    }

    /** Splits a=b&c=d at the first '=' of each pair (values may hold '=', as in an unencoded URL). */
    static void fields(String s, Map<String, String> into, java.nio.charset.Charset cs) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, cs), URLDecoder.decode(v, cs));
        }
    }

    // ---- helpers shared by the stand-ins ----

    static File file(String name) { return new File(System.getProperty("stubs.dir", "stubs"), name); }

    private static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file(KEYSTORE))) { ks.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Lower-case hex MD5 of the string's bytes, 32 chars, as the app computes it. */
    public static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** <name>text</name>, escaped; nothing when text is null. */
    static String tag(String name, Object text) { return text == null ? "" : "<" + name + ">" + esc(String.valueOf(text)) + "</" + name + ">"; }

    static Document dom(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setExpandEntityReferences(false);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    static Document domBase64(byte[] body) throws Exception {
        return dom(Base64.getMimeDecoder().decode(new String(body, StandardCharsets.ISO_8859_1).trim()));
    }

    /** Text of the first element with that name, or null. */
    static String text(Document d, String name) {
        org.w3c.dom.NodeList l = d.getElementsByTagName(name);
        return l.getLength() == 0 ? null : l.item(0).getTextContent();
    }
}
