/*
 * Stand-in for the site's servers, for tests and the README's start command: one small
 * server that answers, from a state it keeps in memory (Store), every host the app talks to
 * (see stubs/hosts). It listens on loopback addresses only: port 80 (http) and port 443 (https,
 * with the self-signed certificate in stubs/certs/, password "stubpass"), on its own address and on
 * each address of the hosts file. Requests are routed by the host that the hosts file gives the
 * address they came to, or else by their Host header (Pages): the app's http client shares one
 * context between its concurrent requests, so their Host headers can be each other's.
 *
 * This file is the plumbing: starting the two listeners, reading a request (lenient UTF-8/GBK
 * decoding of the query and form, cookies, session), writing an answer (Content-Type always set,
 * never compressed, HTML padded to the length the app's parser wants, GBK where asked), and a
 * small JSON writer.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    static final Charset GBK = Charset.forName("GBK");
    /** Set once the listeners run; a JVM-wide flag, as tests may load this class in several class loaders. */
    private static final String STARTED = "stubs.server.started";
    private static final String CERTS = System.getProperty("stubs.certs", "stubs/certs");
    private static final char[] PASSWORD = "stubpass".toCharArray();
    /** Its own loopback address, for tests' control calls (127.0.0.1; another one lets two runs share a machine, with a hosts file to match). */
    static final String ADDRESS = System.getProperty("stubs.address", "127.0.0.1");
    /** The host name of each address that the hosts file gives to one host only. */
    private static final Map<String, String> HOSTS = new LinkedHashMap<>();

    private StubServer() {
    }

    /** Starts the server once per JVM; later calls return at once. */
    public static void start() {
        synchronized (System.class) {
            if (System.getProperty(STARTED) != null) {
                return;
            }
            try {
                listen(new Pages(new Store()));
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server could not start", e);
            }
            System.setProperty(STARTED, ADDRESS + ":80,443");
        }
    }

    /** Puts the state back to the seed (the server may live in another class loader, so over http). */
    public static void reset() {
        control("reset");
    }

    /**
     * Sets the site's login limits until the next reset, e.g. "capacity=0" (most users online),
     * "interval=60000" (ms between one user's logins) or "ban=127.0.0.*" (a client address).
     */
    public static void set(String query) {
        control("set?" + query);
    }

    private static void control(String what) {
        start();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + ADDRESS + "/stubs/" + what).openConnection();
            if (c.getResponseCode() != 200) {
                throw new IllegalStateException(what + " answered " + c.getResponseCode());
            }
            c.getInputStream().close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("stand-in server listening on " + ADDRESS + ":80 (http) and " + ADDRESS + ":443 (https)");
    }

    private static void listen(Pages pages) throws Exception {
        InetAddress loopback = InetAddress.getByName(ADDRESS);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        });
        Map<String, List<String>> names = new LinkedHashMap<>();
        names.put(loopback.getHostAddress(), new ArrayList<>());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("jdk.net.hosts.file", "stubs/hosts")))) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2 && !line.startsWith("#")) {
                names.computeIfAbsent(InetAddress.getByName(parts[0]).getHostAddress(), a -> new ArrayList<>()).add(parts[1]);
            }
        }
        HttpsConfigurator tls = new HttpsConfigurator(sslContext());
        for (Map.Entry<String, List<String>> address : names.entrySet()) {
            InetAddress at = InetAddress.getByName(address.getKey());
            if (address.getValue().size() == 1 && !at.equals(loopback)) {
                HOSTS.put(address.getKey(), address.getValue().get(0));
            }
            HttpServer http = bind(() -> HttpServer.create(new InetSocketAddress(at, 80), 64));
            HttpsServer https = bind(() -> HttpsServer.create(new InetSocketAddress(at, 443), 64));
            https.setHttpsConfigurator(tls);
            for (HttpServer server : new HttpServer[]{http, https}) {
                server.createContext("/", ex -> handle(pages, ex));
                server.setExecutor(pool);
                server.start();
            }
        }
    }

    private interface Binder<T> {
        T bind() throws IOException;
    }

    /** Waits up to 30 s for a port another JVM (an earlier test run) still holds. */
    private static <T> T bind(Binder<T> binder) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return binder.bind();
            } catch (BindException e) {
                if (i == 60) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(CERTS + "/server.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS classes read their elliptic-curve groups once, from the first provider of
        // EC parameters. Robolectric puts Conscrypt first, which refuses some groups, and every
        // handshake then fails; so they are read now with the JDK's own providers.
        Provider conscrypt = Security.getProvider("Conscrypt");
        int at = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
        Security.removeProvider("Conscrypt");
        try {
            context.createSSLEngine();
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, at);
            }
        }
        return context;
    }

    private static void handle(Pages pages, HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req req = new Req(ex);
            synchronized (pages) {
                resp = pages.route(req);
            }
            if (resp == null) {
                System.err.println("stand-in server: no page for " + req.method + " " + req.host + ex.getRequestURI());
                resp = Resp.html(Pages.errorPage("未指定版面或链接错误")).status(404);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            resp = Resp.html(Pages.errorPage("系统错误")).status(500);
        }
        ex.getResponseHeaders().set("Content-Type", resp.type);
        // One request a connection: HttpClient can pool a connection that a cancel shut just as its
        // answer ended, and the next request on it then fails.
        ex.getResponseHeaders().set("Connection", "close");
        for (String[] h : resp.headers) {
            ex.getResponseHeaders().add(h[0], h[1]);
        }
        ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(resp.body);
        }
    }

    /** One request: host without port, decoded path, query and form values, cookies, client address. */
    static final class Req {
        final String host;
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, String> form;
        final byte[] body;
        final Map<String, String> cookies = new LinkedHashMap<>();
        /** The client's address with its last part hidden, as the site shows origins. */
        final String ip;

        Req(HttpExchange ex) throws IOException {
            String h = HOSTS.get(ex.getLocalAddress().getAddress().getHostAddress());
            if (h == null) {
                h = ex.getRequestHeaders().getFirst("Host");
            }
            host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
            method = ex.getRequestMethod();
            path = decode(ex.getRequestURI().getRawPath());
            query = params(ex.getRequestURI().getRawQuery());
            body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            form = type != null && type.contains("octet-stream") ? new LinkedHashMap<>()
                    : params(new String(body, StandardCharsets.ISO_8859_1));
            List<String> lines = ex.getRequestHeaders().get("Cookie");
            if (lines != null) {
                for (String line : lines) {
                    for (String pair : line.split(";")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0) {
                            cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                        }
                    }
                }
            }
            String addr = ex.getRemoteAddress().getAddress().getHostAddress();
            ip = addr.contains(".") ? addr.substring(0, addr.lastIndexOf('.')) + ".*" : addr;
        }

        String q(String key) {
            String v = query.get(key);
            return v == null ? "" : v;
        }

        String f(String key) {
            String v = form.get(key);
            return v == null ? "" : v;
        }

        /** A form value, else a query value (the SDK sends either). */
        String v(String key) {
            return form.containsKey(key) ? f(key) : q(key);
        }

        /** A query value as a page number: missing or unreadable gives the fallback. */
        int page(String key, int fallback) {
            try {
                return Integer.parseInt(q(key).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        private static Map<String, String> params(String raw) {
            Map<String, String> map = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) {
                return map;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                if (!key.isEmpty()) {
                    map.putIfAbsent(key, eq < 0 ? "" : decode(pair.substring(eq + 1).replace('+', ' ')));
                }
            }
            return map;
        }

        /**
         * Percent-decodes to bytes (raw characters up to U+00FF are taken as bytes, as the JDK
         * reads the request line), then reads them as UTF-8, or as GBK when they are not UTF-8.
         */
        static String decode(String s) {
            if (s == null) {
                return "";
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
                        && Character.digit(s.charAt(i + 2), 16) >= 0) {
                    bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                } else if (c < 0x100) {
                    bytes.write(c);
                } else {
                    bytes.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
                }
            }
            byte[] b = bytes.toByteArray();
            try {
                return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
            } catch (CharacterCodingException e) {
                return new String(b, GBK);
            }
        }
    }

    /** One answer. Every answer carries a Content-Type. */
    static final class Resp {
        int status = 200;
        final String type;
        final byte[] body;
        final List<String[]> headers = new ArrayList<>();

        private Resp(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }

        /** A UTF-8 HTML page, padded to at least 1200 characters (shorter pages are errors to the app). */
        static Resp html(String page) {
            return new Resp("text/html; charset=UTF-8", pad(page).getBytes(StandardCharsets.UTF_8));
        }

        static Resp gbk(String page) {
            return new Resp("text/html; charset=GBK", pad(page).getBytes(GBK));
        }

        /** JSON; an object starts with '{' at byte 0. */
        static Resp json(Object value) {
            return new Resp("application/json; charset=UTF-8", StubServer.json(value).getBytes(StandardCharsets.UTF_8));
        }

        static Resp text(String text) {
            return new Resp("text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Resp bytes(String type, byte[] body) {
            return new Resp(type, body);
        }

        /** A 302 whose Location is absolute. */
        static Resp redirect(String location) {
            Resp r = new Resp("text/html; charset=UTF-8", new byte[0]).status(302);
            r.headers.add(new String[]{"Location", location});
            return r;
        }

        Resp status(int code) {
            status = code;
            return this;
        }

        /**
         * A cookie for every host of the site; a negative age expires it. The expiry is in the
         * Netscape form, the one httpclient's default cookie spec accepts.
         */
        Resp cookie(String name, String value, long ageMillis) {
            SimpleDateFormat f = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            headers.add(new String[]{"Set-Cookie", name + "=" + value + "; Domain=.vallanex.net; Path=/; Expires="
                    + f.format(new Date(System.currentTimeMillis() + ageMillis))});
            return this;
        }

        private static String pad(String page) {
            if (page.length() >= 1300) {
                return page;
            }
            String filler = "\n<!--" + " ".repeat(1300 - page.length()) + "-->\n";
            int end = page.lastIndexOf("</body>");
            return end < 0 ? page + filler : page.substring(0, end) + filler + page.substring(end);
        }
    }

    /** Builds an ordered JSON object from key, value pairs. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object o : (List<?>) v) {
                sb.append(sep);
                write(sb, o);
                sep = ",";
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            sb.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}
