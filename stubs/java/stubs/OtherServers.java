/*
 * Stand-ins for the four servers, besides the telephony server, that the app talks to. Each is
 * written from the app's callers and keeps what the app writes; seed data is in stubs/data/.
 *
 * - DMS (DMS.getFile, OkHttp + okhttp-digest; called by BroadworksSettings.cacheSettingsFor("Device")
 *   with {deviceTypeUrl}ONEAppDeviceFile.txt and deviceUserNamePassword): plain http on
 *   dms.stub.example:8080. GET /dms/{file} answers 401 with a Digest challenge (qop=auth, MD5), then
 *   stubs/data/dms/{file} to a correct Digest answer for a "dms" account of data/accounts.txt.
 * - ONEApp middleware (ONEAppService.getCLID/putCLID; Basic auth with the app user's XSI
 *   username:password): https on middleware.example:8443 and, for the -pre/-test names (no port in
 *   the app's URL), :443. GET /oneappmiddleware?numberType=T answers <callingLineId> with the stored
 *   number of that user and type; PUT /oneappmiddleware stores the <callingLineId> body; 401 to an
 *   "app" account it does not know. Seed: data/middleware.txt.
 * - Vendor host cc.vendor.example:443 (CCBWRequest, EnterpriseDirectoryLocalSyncAdapter): GET
 *   /ccbw_sp.php answers data/ccbw_sp.json; GET /cc.php (usage report) and POST /responsetime.php
 *   (form body) are kept in requests()/bodies(); GET / answers 200.
 * - BlueCloud api.cloud.mobileservices.dk:443 (BluePosition/BlueCloud, BlueCloudRequest): POST
 *   /login/api/Login {Username,Password} gives a token (x-tdc-token, 401 without a known one);
 *   GET /contact/api/contact[/{ScaleUserId}/]; GET /presence/api/presence/{Id}[/calendar|/jobprivate];
 *   PUT /presence/api/presence/{Id}/jobprivate {Zone} and /extended {ExtendedStatus,EndTimeUtc}
 *   are stored and shown by the next GET. Seed: data/bluecloud.txt.
 *
 * Host names resolve through stubs/hosts (-Djdk.net.hosts.file=stubs/hosts).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Runs local HTTP and HTTPS servers whose handlers answer from in-memory maps that reset() loads
 * from seed files and that the app's PUT and login requests change. start() does nothing after its
 * first success. Each server's one context logs the method, URI and body under the class lock and
 * then calls its handler while still holding that lock, so handlers and the synchronized query
 * methods such as requests() and clid() never see the maps half-changed. A handler exception is
 * printed and becomes a bodiless 500. Every response goes through send(), which closes the
 * exchange and sends no body when the text is null or empty.
 */
public final class OtherServers {
    static final String DMS = "dms", MIDDLEWARE = "middleware", VENDOR = "vendor", BLUECLOUD = "bluecloud";
    private static final String REALM = "dms.stub.example";
    private static final String NONCE = UUID.randomUUID().toString().replace("-", "");
    /** ExtendedStatus codes as ContactDetailPresenceActivity numbers them. */
    private static final String[] EXTENDED = {"Idle", "Lunch", "Meeting", "ExternalMeeting", "Left",
            "CustomerVisit", "OnlyImportantInterruptions", "Sick", "Dnd"};

    private static boolean sStarted;
    private static final Map<String, List<String>> sRequests = new HashMap<>();
    private static final Map<String, List<String>> sBodies = new HashMap<>();
    /** "app user" / "dms user" -> password. */
    private static final Map<String, String> sAccounts = new HashMap<>();
    /** "user TYPE" -> calling line id number. */
    private static final Map<String, String> sClid = new HashMap<>();
    /** ScaleUserId -> {Id, comma list of enabled features}. */
    private static final Map<String, String[]> sContacts = new LinkedHashMap<>();
    /** Id -> presence fields (BusyState, Source, Details, ExpectedIdleTime). */
    private static final Map<String, Map<String, String>> sPresence = new HashMap<>();
    private static final Map<String, String> sZones = new HashMap<>();
    /** Id -> appointments {start HH:mm, end HH:mm, BusyState, Subject}. */
    private static final Map<String, List<String[]>> sAppointments = new HashMap<>();
    /** token -> ScaleUserId. */
    private static final Map<String, String> sTokens = new HashMap<>();

    private OtherServers() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("OtherServers listening");
        Thread.currentThread().join();
    }

    /** Starts all four servers once (daemon threads); returns when they listen. */
    public static synchronized void start() throws Exception {
        if (sStarted) {
            return;
        }
        reset();
        serve(false, "dms.stub.example", 8080, DMS, OtherServers::dms);
        serve(true, "middleware.example", 8443, MIDDLEWARE, OtherServers::middleware);
        serve(true, "middleware.example", 443, MIDDLEWARE, OtherServers::middleware);
        serve(true, "cc.vendor.example", 443, VENDOR, OtherServers::vendor);
        serve(true, "api.cloud.mobileservices.dk", 443, BLUECLOUD, OtherServers::blueCloud);
        sStarted = true;
    }

    /** Back to the seed in stubs/data/: accounts, numbers, contacts, presence; logs and tokens cleared. */
    public static synchronized void reset() throws IOException {
        sRequests.clear();
        sBodies.clear();
        sAccounts.clear();
        sClid.clear();
        sContacts.clear();
        sPresence.clear();
        sZones.clear();
        sAppointments.clear();
        sTokens.clear();
        for (String[] f : seed("accounts.txt", 3)) {
            sAccounts.put(f[0] + " " + f[1], f[2]);
        }
        for (String[] f : seed("middleware.txt", 3)) {
            sClid.put(f[0] + " " + f[1], f[2]);
        }
        for (String[] f : seed("bluecloud.txt", 2)) {
            String[] a = f[1].split("\\s+", 5);
            if (f[0].equals("contact")) {
                sContacts.put(a[0], new String[] {a[1], a.length > 2 ? a[2] : ""});
            } else if (f[0].equals("presence")) {
                sPresence.put(a[0], presence(a[1], a[2], dash(a[3]), dash(a[4])));
            } else if (f[0].equals("zone")) {
                sZones.put(a[0], a[1]);
            } else if (f[0].equals("appointment")) {
                sAppointments.computeIfAbsent(a[0], k -> new ArrayList<>()).add(new String[] {a[1], a[2], a[3], a[4]});
            }
        }
    }

    /** Adds or replaces an account: kind "app" (middleware, BlueCloud login) or "dms". */
    public static synchronized void account(String kind, String user, String password) {
        sAccounts.put(kind + " " + user, password);
    }

    /** "METHOD path?query" of each request the server (dms, middleware, vendor, bluecloud) got. */
    public static synchronized List<String> requests(String server) {
        return new ArrayList<>(sRequests.getOrDefault(server, new ArrayList<>()));
    }

    /** The request bodies, in the order of requests(server) ("" for none). */
    public static synchronized List<String> bodies(String server) {
        return new ArrayList<>(sBodies.getOrDefault(server, new ArrayList<>()));
    }

    /** The middleware's stored number of a user and type (FIXED, MOBILE). */
    public static synchronized String clid(String user, String type) {
        return sClid.get(user + " " + type);
    }

    /** BlueCloud's presence JSON of a contact Id, as GET answers it. */
    public static synchronized String presence(String contactId) {
        return presenceJson(contactId);
    }

    /** BlueCloud's MEX zone of a contact Id. */
    public static synchronized String zone(String contactId) {
        return sZones.get(contactId);
    }

    private interface Handler {
        void handle(HttpExchange ex, String body) throws Exception;
    }

    private static void serve(boolean tls, String host, int port, String name, Handler h) throws Exception {
        InetSocketAddress at = new InetSocketAddress(InetAddress.getByName(host), port);
        HttpServer server;
        if (tls) {
            HttpsServer s = HttpsServer.create(at, 0);
            s.setHttpsConfigurator(new HttpsConfigurator(Tls.context()));
            server = s;
        } else {
            server = HttpServer.create(at, 0);
        }
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-" + name);
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", (HttpHandler) ex -> {
            try {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
                synchronized (OtherServers.class) {
                    sRequests.computeIfAbsent(name, k -> new ArrayList<>()).add(ex.getRequestMethod() + " " + ex.getRequestURI());
                    sBodies.computeIfAbsent(name, k -> new ArrayList<>()).add(body);
                    h.handle(ex, body);
                }
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, null, null);
            }
        });
        // the dispatcher thread takes the daemon flag of the thread that starts the server
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    // ---- DMS ----

    private static void dms(HttpExchange ex, String body) throws Exception {
        File file = new File(Tls.dir(), "data/dms/" + new File(ex.getRequestURI().getPath()).getName());
        Map<String, String> p = params(ex.getRequestHeaders().getFirst("Authorization"), "Digest ");
        String pw = sAccounts.get("dms " + p.get("username"));
        boolean ok = false;
        if (pw != null && NONCE.equals(p.get("nonce")) && ex.getRequestURI().toString().equals(p.get("uri"))) {
            String ha1 = md5(p.get("username") + ":" + REALM + ":" + pw);
            String ha2 = md5(ex.getRequestMethod() + ":" + p.get("uri"));
            String expected = "auth".equals(p.get("qop"))
                    ? md5(ha1 + ":" + NONCE + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2)
                    : md5(ha1 + ":" + NONCE + ":" + ha2);
            ok = expected.equals(p.get("response"));
        }
        if (!ok) {
            ex.getResponseHeaders().set("WWW-Authenticate",
                    "Digest realm=\"" + REALM + "\", nonce=\"" + NONCE + "\", qop=\"auth\", algorithm=MD5");
            send(ex, 401, "text/plain", "Unauthorized");
        } else if (!file.isFile()) {
            send(ex, 404, "text/plain", "Not found");
        } else {
            send(ex, 200, "text/plain", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
    }

    // ---- ONEApp middleware ----

    private static void middleware(HttpExchange ex, String body) throws Exception {
        String user = basicUser(ex.getRequestHeaders().getFirst("Authorization"));
        if (!ex.getRequestURI().getPath().equals("/oneappmiddleware")) {
            send(ex, 404, null, null);
        } else if (user == null) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"oneappmiddleware\"");
            send(ex, 401, "text/plain", "Unauthorized");
        } else if (ex.getRequestMethod().equals("GET")) {
            String type = query(ex, "numberType");
            String number = sClid.getOrDefault(user + " " + type, "");
            send(ex, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><callingLineId>"
                    + "<callingLineIdPhoneNumber>" + number + "</callingLineIdPhoneNumber>"
                    + "<numberType>" + type + "</numberType></callingLineId>");
        } else if (ex.getRequestMethod().equals("PUT")) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.ISO_8859_1))).getDocumentElement();
            String type = root.getElementsByTagName("numberType").item(0).getTextContent();
            sClid.put(user + " " + type, root.getElementsByTagName("callingLineIdPhoneNumber").item(0).getTextContent());
            send(ex, 200, null, null);
        } else {
            send(ex, 405, null, null);
        }
    }

    /** The user of a Basic header whose password matches an "app" account, else null. */
    private static String basicUser(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] up = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return up.length == 2 && up[1].equals(sAccounts.get("app " + up[0])) ? up[0] : null;
    }

    // ---- vendor host ----

    private static void vendor(HttpExchange ex, String body) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/ccbw_sp.php")) {
            send(ex, 200, "application/json", new String(Files.readAllBytes(new File(Tls.dir(), "data/ccbw_sp.json").toPath()), StandardCharsets.UTF_8));
        } else if (path.equals("/cc.php") || path.equals("/responsetime.php") || path.equals("/")) {
            send(ex, 200, "text/plain", "OK");
        } else {
            send(ex, 404, null, null);
        }
    }

    // ---- BlueCloud ----

    private static void blueCloud(HttpExchange ex, String body) throws Exception {
        String method = ex.getRequestMethod();
        String[] seg = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        String path = String.join("/", seg);
        if (method.equals("POST") && path.equals("login/api/Login")) {
            String user = jsonField(body, "Username");
            String pw = sAccounts.get("app " + user);
            if (pw == null || !pw.equals(jsonField(body, "Password"))) {
                send(ex, 401, "application/json", "{\"StatusCode\":1}");
                return;
            }
            String token = UUID.randomUUID().toString();
            sTokens.put(token, user);
            String[] own = sContacts.get(user);
            send(ex, 200, "application/json", "{\"Token\":" + q(token) + ",\"ContactId\":" + q(own == null ? "" : own[0])
                    + ",\"StatusCode\":0}");
            return;
        }
        if (!sTokens.containsKey(ex.getRequestHeaders().getFirst("x-tdc-token"))) {
            send(ex, 401, "application/json", "{\"StatusCode\":401,\"Message\":\"Invalid token\"}");
            return;
        }
        String id = seg.length > 3 ? seg[3] : null;
        boolean known = false;
        for (String[] c : sContacts.values()) {
            known |= c[0].equals(id);
        }
        if (method.equals("GET") && path.equals("contact/api/contact")) {
            StringBuilder sb = new StringBuilder("[");
            for (String user : sContacts.keySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(contactJson(user));
            }
            send(ex, 200, "application/json", sb.append("]").toString());
        } else if (method.equals("GET") && path.startsWith("contact/api/contact/") && seg.length == 4) {
            if (sContacts.containsKey(id)) {
                send(ex, 200, "application/json", contactJson(id));
            } else {
                send(ex, 404, "application/json", "{}");
            }
        } else if (!path.startsWith("presence/api/presence/") || !known || seg.length > 5) {
            send(ex, 404, "application/json", "{}");
        } else if (method.equals("GET") && seg.length == 4) {
            send(ex, 200, "application/json", presenceJson(id));
        } else if (method.equals("GET") && seg[4].equals("jobprivate")) {
            send(ex, 200, "application/json", "{\"ContactId\":" + q(id) + ",\"Zone\":" + q(sZones.getOrDefault(id, "Unknown")) + "}");
        } else if (method.equals("PUT") && seg[4].equals("jobprivate")) {
            sZones.put(id, jsonField(body, "Zone"));
            send(ex, 200, null, null);
        } else if (method.equals("PUT") && seg[4].equals("extended")) {
            int status = Integer.parseInt(jsonField(body, "ExtendedStatus"));
            String end = jsonField(body, "EndTimeUtc");
            if (end != null) {
                // the app sends GMT "MM-dd-yyyy HH:mm:ss"; GET answers ExpectedIdleTime as yyyy-MM-ddTHH:mm:ssZ
                SimpleDateFormat in = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
                in.setTimeZone(TimeZone.getTimeZone("GMT"));
                end = utc("yyyy-MM-dd'T'HH:mm:ss'Z'").format(in.parse(end));
            }
            sPresence.put(id, presence(status == 0 ? "Idle" : "Busy", "Extended", EXTENDED[status], end));
            send(ex, 200, "application/json", presenceJson(id));
        } else if (method.equals("GET") && seg[4].equals("calendar")) {
            String day = utc("yyyy-MM-dd").format(new Date());
            StringBuilder sb = new StringBuilder();
            for (String[] a : sAppointments.getOrDefault(id, new ArrayList<>())) {
                sb.append(sb.length() > 0 ? "," : "").append("{\"StartTime\":").append(q(day + "T" + a[0] + ":00"))
                        .append(",\"EndTime\":").append(q(day + "T" + a[1] + ":00")).append(",\"Subject\":").append(q(a[3]))
                        .append(",\"BusyState\":").append(a[2]).append("}");
            }
            send(ex, 200, "application/json", "{\"ContactId\":" + q(id) + ",\"Appointments\":[" + sb + "]}");
        } else {
            send(ex, 404, "application/json", "{}");
        }
    }

    private static String contactJson(String user) {
        String[] c = sContacts.get(user);
        StringBuilder sb = new StringBuilder();
        for (String f : new String[] {"CalendarPresence", "CallPresence", "ExtendedPresence", "JobPrivatePresence"}) {
            sb.append(sb.length() > 0 ? "," : "").append("{\"Name\":\"").append(f).append("\",\"Enabled\":")
                    .append((("," + c[1] + ",").contains("," + f + ","))).append("}");
        }
        return "{\"Id\":" + q(c[0]) + ",\"ScaleUserId\":" + q(user) + ",\"AvailableFeatures\":[" + sb + "]}";
    }

    private static Map<String, String> presence(String busyState, String source, String details, String expectedIdle) {
        Map<String, String> p = new HashMap<>();
        p.put("BusyState", busyState);
        p.put("Source", source);
        p.put("Details", details);
        p.put("ExpectedIdleTime", expectedIdle);
        return p;
    }

    private static String presenceJson(String id) {
        Map<String, String> p = sPresence.getOrDefault(id, presence("Idle", "Extended", "Idle", null));
        return "{\"ContactId\":" + q(id) + ",\"BusyState\":" + q(p.get("BusyState")) + ",\"ExpectedIdleTime\":"
                + q(p.get("ExpectedIdleTime")) + ",\"Details\":" + q(p.get("Details")) + ",\"Source\":" + q(p.get("Source"))
                + ",\"error\":\"\"}";
    }

    // ---- helpers ----

    /** Lines of stubs/data/{name} without comments, split into at most n fields. */
    private static List<String[]> seed(String name, int n) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(new File(Tls.dir(), "data/" + name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                out.add(line.trim().split("\\s+", n));
            }
        }
        return out;
    }

    private static String dash(String s) {
        return s == null || s.equals("-") ? null : s;
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getQuery();
        for (String kv : q == null ? new String[0] : q.split("&")) {
            if (kv.startsWith(name + "=")) {
                return kv.substring(name.length() + 1);
            }
        }
        return null;
    }

    /** key=value / key="value" pairs of an Authorization header after the scheme. */
    private static Map<String, String> params(String header, String scheme) {
        Map<String, String> p = new HashMap<>();
        if (header != null && header.regionMatches(true, 0, scheme, 0, scheme.length())) {
            Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(header.substring(scheme.length()));
            while (m.find()) {
                p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
            }
        }
        return p;
    }

    /** A top-level string or number field of a flat JSON object (as org.json writes it), or null. */
    private static String jsonField(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(json);
        if (!m.find()) {
            return null;
        }
        if (m.group(2) != null) {
            return m.group(2).equals("null") ? null : m.group(2);
        }
        Matcher e = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuffer sb = new StringBuffer();
        while (e.find()) {
            String c = e.group(1);
            String r = c.length() == 5 ? String.valueOf((char) Integer.parseInt(c.substring(1), 16))
                    : c.equals("n") ? "\n" : c.equals("t") ? "\t" : c;
            e.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        return e.appendTail(sb).toString();
    }

    private static String q(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        }
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            ex.getResponseBody().write(b);
        }
        ex.close();
    }
}
