package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside servers that cannot be had here: the catalogue servers of the
 * libraries, the Onleihe and the config web service. One program on loopback (HTTP on port 80, HTTPS on port 443) that answers for every
 * host name in stubs/hosts, computing each system's pages from its small catalogue and reader
 * account (Catalogue). It makes its TLS certificate with keytool at start and leaves a trust
 * store for clients in target/stubs/truststore.p12 (password "changeit").
 */
public final class StandIn {

    /**
     * The pages of one catalogue system.
     */
    interface Site {
        /**
         * The page for a request, or null when there is none.
         */
        String page(Lib lib, Request request) throws Exception;
    }

    /**
     * One library served: its host, the path its catalogue lives under, its system, its share of
     * the catalogue and its reader account.
     */
    static final class Lib {
        final String basePath;
        final Site site;
        final List<Catalogue.Title> titles;
        final Catalogue.Reader reader;

        Lib(String basePath, Site site, List<String> titles, List<String> lent,
            List<String> reserved) {
            this.basePath = basePath;
            this.site = site;
            this.titles = titles.stream().map(Catalogue::title).collect(Collectors.toList());
            this.reader = new Catalogue.Reader(
                    lent.stream().map(Catalogue::title).collect(Collectors.toList()),
                    reserved.stream().map(Catalogue::title).collect(Collectors.toList()));
        }
    }

    /**
     * What a system keeps for one client between requests.
     */
    static final class Session {
        List<Catalogue.Title> hits = new ArrayList<>();
        Map<String, String> filters = new LinkedHashMap<>();
        List<String> expanded = new ArrayList<>();
        boolean loggedIn;
    }

    /**
     * A request: the path below the library's base path, its parameters (query and form, first
     * value each) and the client's session.
     */
    static final class Request {
        String path;
        /**
         * Scheme and host the request came to, for absolute links.
         */
        String origin;
        final Map<String, String> params = new LinkedHashMap<>();
        /**
         * Headers of the answer.
         */
        final Map<String, String> headers = new LinkedHashMap<>();
        Session session;
    }

    static final String PASSWORD = "changeit";
    private static final Path HOSTS = Path.of("stubs/hosts");
    private static final Path DIR = Path.of("target/stubs");
    private static final Map<String, Lib> LIBRARIES = new HashMap<>();
    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
    private static boolean started;

    static {
        LIBRARIES.put("opac.library.example", new Lib("/webOPACClient", new Sisis(),
                List.of("T01", "T02", "T03", "T04", "T06", "T07", "T08", "T09", "T11", "T12"),
                List.of("T06", "T12"), List.of("T04")));
        LIBRARIES.put("opac.frankenthal.example", new Lib("/webOPACClient", new Sisis(),
                List.of("T01", "T03", "T04", "T05", "T06", "T07", "T08", "T11", "T12"),
                List.of("T05", "T11"), List.of("T03")));
        LIBRARIES.put("koha.ketsch.example", new Lib("", new Koha(),
                List.of("T01", "T02", "T03", "T05", "T07", "T09", "T10", "T11"),
                List.of("T07", "T11"), List.of("T02")));
        LIBRARIES.put("arena.mannheim.example", new Lib("", new Arena(),
                List.of("T01", "T02", "T03", "T04", "T05", "T06", "T07", "T08", "T10", "T11",
                        "T12"), List.of("T01", "T08"), List.of("T12")));
        LIBRARIES.put("netbiblio.wallauern.example", new Lib("", new NetBiblio(true),
                List.of("T01", "T02", "T03", "T04", "T05", "T06", "T07", "T11", "T12"),
                List.of("T04", "T05"), List.of("T01")));
        LIBRARIES.put("webopac.laudenbach.example", new Lib("", new WebOpacNet(),
                List.of("T01", "T02", "T03", "T04", "T06", "T07", "T08", "T09", "T10", "T11"),
                List.of("T02", "T09"), List.of("T06")));
        LIBRARIES.put("open.schwetzingen.example", new Lib("", new Open(),
                List.of("T01", "T02", "T03", "T05", "T06", "T07", "T08", "T09", "T10", "T11",
                        "T12", "T13"), List.of("T03", "T12"), List.of("T05")));
        LIBRARIES.put("config.opac.example", new Lib("", new ConfigService(), List.of(),
                List.of(), List.of()));
        // Only the one card number and password from Catalogue log in on these pages, while a real
        // catalogue accepts any registered reader's own card number and password.
        for (String layout : List.of("2022", "2019", "alt")) {
            LIBRARIES.put(layout.equals("alt") ? "onleihe.example" : "onleihe" + layout
                    + ".example", new Lib("/onleihe", new Onleihe(layout), List.of(), List.of(),
                    List.of()));
        }
        LIBRARIES.put("katalog.wallauern.example", new Lib("", new NetBiblio(false),
                List.of("T01", "T02", "T03", "T04", "T05", "T06", "T07", "T11", "T12"),
                List.of("T04", "T05"), List.of("T01")));
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in serving " + hosts() + " on 127.0.0.1, ports 80 and 443");
    }

    /**
     * Starts the stand-in, once per JVM (a system property marks it, since test runners may load
     * this class more than once).
     */
    public static synchronized void start() throws Exception {
        if (started || System.getProperty("standin.started") != null) {
            return;
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : List.of(HttpServer.create(new InetSocketAddress(loopback, 80), 0),
                https)) {
            server.createContext("/", StandIn::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r);
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
        started = true;
        System.setProperty("standin.started", "true");
    }

    private static List<String> hosts() throws IOException {
        return Files.readAllLines(HOSTS).stream().map(l -> l.trim().split("\\s+"))
                .filter(f -> f.length == 2).map(f -> f[1]).collect(Collectors.toList());
    }

    /**
     * A key for every host of stubs/hosts, made again when that file is newer than the key.
     */
    private static SSLContext sslContext() throws Exception {
        Path keystore = DIR.resolve("stand-in.p12");
        Path truststore = DIR.resolve("truststore.p12");
        if (!Files.exists(truststore) || Files.getLastModifiedTime(truststore)
                .compareTo(Files.getLastModifiedTime(HOSTS)) < 0) {
            Files.createDirectories(DIR);
            Files.deleteIfExists(keystore);
            Files.deleteIfExists(truststore);
            String san = hosts().stream().map(h -> "dns:" + h).collect(Collectors.joining(","));
            // The key pair is self-signed, so a client reaches these hosts over HTTPS only if it
            // trusts the exported trust store, unlike real public hosts, whose certificates chain
            // to the usual public certificate authorities.
            keytool("-genkeypair", "-keystore", keystore, "-alias", "stand-in", "-keyalg", "RSA",
                    "-dname", "CN=stand-in", "-validity", "3650", "-ext", "SAN=" + san);
            keytool("-exportcert", "-keystore", keystore, "-alias", "stand-in", "-file",
                    DIR.resolve("stand-in.cer"));
            keytool("-importcert", "-noprompt", "-keystore", truststore, "-alias", "stand-in",
                    "-file", DIR.resolve("stand-in.cer"));
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(Object... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-storepass", PASSWORD, "-storetype", "PKCS12"));
        for (Object arg : args) {
            command.add(arg.toString());
        }
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String html;
        Request request = new Request();
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            Lib lib = LIBRARIES.get(host);
            String path = exchange.getRequestURI().getPath();
            html = null;
            if (lib != null && path.startsWith(lib.basePath)) {
                request.path = path.substring(lib.basePath.length()).replaceFirst("^/", "");
                request.origin = (exchange instanceof HttpsExchange ? "https://" : "http://")
                        + host;
                parse(exchange.getRequestURI().getRawQuery(), request.params);
                String body = new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8);
                String type = String.valueOf(exchange.getRequestHeaders()
                        .getFirst("Content-Type"));
                if (type.startsWith("multipart/form-data")) {
                    parseMultipart(body, type.substring(type.indexOf("boundary=") + 9),
                            request.params);
                } else {
                    parse(body, request.params);
                }
                request.session = session(exchange);
                html = lib.site.page(lib, request);
            }
            if (html == null) {
                status = 404;
                html = "<html><body><p>Seite nicht gefunden</p></body></html>";
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            html = "<html><body><p>Serverfehler</p></body></html>";
        }
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        request.headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void parse(String query, Map<String, String> params) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    /**
     * The fields of a multipart form (first value each).
     */
    private static void parseMultipart(String body, String boundary, Map<String, String> params) {
        for (String part : body.split("--" + boundary)) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head > 0 && name > 0 && name < head) {
                params.putIfAbsent(part.substring(name + 6, part.indexOf('"', name + 6)),
                        part.substring(head + 4, part.length() - 2));
            }
        }
    }

    /**
     * The client's session from its JSESSIONID cookie; a client without one gets a new one.
     */
    private static Session session(HttpExchange exchange) {
        String cookies = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        for (String cookie : cookies.split(";\\s*")) {
            if (cookie.startsWith("JSESSIONID=") && SESSIONS.containsKey(cookie.substring(11))) {
                return SESSIONS.get(cookie.substring(11));
            }
        }
        String id = UUID.randomUUID().toString();
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
        Session session = new Session();
        SESSIONS.put(id, session);
        return session;
    }

    /**
     * Labels and text inputs of the search form's fields.
     */
    static String formInputs() {
        StringBuilder form = new StringBuilder();
        for (String[] field : Catalogue.FIELDS) {
            form.append("<label for=\"f_").append(field[0]).append("\">").append(field[1])
                    .append("</label><input type=\"text\" id=\"f_").append(field[0])
                    .append("\" name=\"").append(field[0]).append("\">");
        }
        return form.toString();
    }

    /**
     * The reader's loans and reservations as two tables with the given ids; each loan that may
     * be renewed links to renewHref + its barcode, each reservation to cancelHref + its id.
     */
    static String accountTables(Lib lib, String loansId, String reservationsId,
                                String renewHref, String cancelHref) {
        DateTimeFormatter date = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        StringBuilder html = new StringBuilder("<table id=\"").append(loansId)
                .append("\"><thead><tr><th>Titel</th><th>Verfasser</th><th>Frist</th>"
                        + "<th>Zweigstelle</th><th>Mediennummer</th><th></th></tr></thead><tbody>");
        synchronized (lib.reader) {
            for (Catalogue.Reader.Loan loan : lib.reader.loans) {
                html.append("<tr><td class=\"title\">").append(esc(loan.title.title()))
                        .append("</td><td class=\"author\">").append(esc(loan.title.author()))
                        .append("</td><td class=\"deadline\">").append(date.format(loan.due))
                        .append("</td><td class=\"branch\">").append(esc(loan.title.branch()))
                        .append("</td><td class=\"barcode\">").append(loan.barcode)
                        .append("</td><td>");
                if (loan.renewals < Catalogue.Reader.MAX_RENEWALS) {
                    html.append("<a class=\"renew\" href=\"").append(renewHref)
                            .append(loan.barcode).append("\">Verlängern</a>");
                }
                html.append("</td></tr>");
            }
            html.append("</tbody></table><table id=\"").append(reservationsId)
                    .append("\"><thead><tr><th>Titel</th><th>Verfasser</th><th>Zweigstelle</th>"
                            + "<th>Status</th><th></th></tr></thead><tbody>");
            for (Catalogue.Title t : lib.reader.reservations) {
                html.append("<tr><td class=\"title\">").append(esc(t.title()))
                        .append("</td><td class=\"author\">").append(esc(t.author()))
                        .append("</td><td class=\"branch\">").append(esc(t.branch()))
                        .append("</td><td class=\"status\">vorgemerkt</td><td><a class=\"cancel\""
                                + " href=\"").append(cancelHref).append(t.id())
                        .append("\">Löschen</a></td></tr>");
            }
        }
        return html.append("</tbody></table>").toString();
    }

    /**
     * A search URL (escaped for HTML) with the request's parameters but "offset" and "page", and
     * one parameter set to a value, or left out when the value is null.
     */
    static String url(String path, Map<String, String> params, String key, String value) {
        Map<String, String> changed = new LinkedHashMap<>(params);
        changed.remove("offset");
        changed.remove("page");
        changed.remove(key);
        if (value != null) {
            changed.put(key, value);
        }
        StringBuilder url = new StringBuilder(path + "?");
        changed.forEach((k, v) -> url.append(URLEncoder.encode(k, StandardCharsets.UTF_8))
                .append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)).append("&amp;"));
        return url.substring(0, url.length() - 5);
    }

    /**
     * Text escaped for HTML.
     */
    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
