/*
 * Stand-in for the telephony application server's Xsi-Actions and Xsi-Events interfaces, written
 * from the app's callers (BroadWorks/XSIRequest, XSIActionRequest, BroadWorks/BroadWorks.java,
 * BroadWorks/XSIEvents.java, BroadworksSettings and the BroadWorks* parsers). It keeps what the app
 * writes and answers from it; the seed is stubs/data/xsi-seed.xml and xsi-directory.csv.
 *
 * HTTPS on port 443 of the address stubs/hosts gives xsi.provider-t.example (all paths, one server):
 * - Xsi-Actions .../v2.0/...: Basic auth of the seeded user (user part before @ compared, so the
 *   login name plus any domain works); documents answered as XML, or BadgerFish JSON when Accept asks
 *   for json; PUT merges the body into the stored document. 4xx answers carry an ErrorInfo.
 * - Xsi-Events: POST /com.broadsoft.async/com.broadsoft.xsi-events/v2.0/channel streams (chunked,
 *   one write per message, a pause between, ASCII, each starting with <?xml) the Channel document,
 *   ChannelHeartBeat every 15 s, and xsi:Event documents for the subscriptions of that channel set;
 *   PUT channel/{id}/heartbeat, POST channel/eventresponse, POST user/{target} (Subscription). A new
 *   subscription first gets its target's state; every call change (Xsi-Actions calls/..., or the test
 *   hooks incomingCall/farEnd) goes out as xsi:Call...Event with an <xsi:call> element, and hook
 *   status, DND and PA presence changes (setHookStatus/setDnd/setPresence, or the app's PUTs) too.
 * Tests: start() once, reset() between tests, requests()/calls()/doc()/password() to see what the
 * app did, merge() to change a stored document.
 *
 * Run alone, from the project root (root needed for port 443):
 *   javac -d /tmp/xsi stubs/java/stubs/Tls.java stubs/java/stubs/XsiServer.java && java -cp /tmp/xsi stubs.XsiServer
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Serves HTTPS on port 443 of the hosts-file address for one seeded user, keeping stored XML
 * documents, the enterprise directory, the calls and the event subscriptions in static fields that
 * load() refills from the seed files. handle() records each request and checks Basic auth. It then
 * either opens an event channel, whose queue stream() writes to the client until a CLOSE marker,
 * or lets route() pick a handler for calls, voice messages, directories, list items or plain
 * stored documents. Changes from requests or the test hooks become xsi:Event documents through
 * push() and send(), which add them to the queue of each matching subscription's channel. Request
 * handling and the test hooks change state under the class lock, while queues are drained and
 * responses written outside it.
 */
public final class XsiServer {
    private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private static final String XSI = "http://schema.broadsoft.com/xsi";
    private static final Set<String> CALL_PACKAGES = Set.of("Basic Call", "Standard Call", "Advanced Call");
    private static final String HEARTBEAT = HEADER + "<ChannelHeartBeat xmlns=\"" + XSI + "\"/>";
    private static final String CLOSE = "close";
    private static final String WAV = wav();

    private static HttpsServer server;
    // State, reloaded from the seed by reset().
    private static String userId, password, contactDomain;
    private static int minPasswordLength;
    private static Map<String, Element> docs;           // documents by lower-case path below /v2.0/
    private static List<Element> directory;             // enterprise directory entries (directoryDetails)
    private static Map<String, Call> calls;
    private static Map<String, String> hookStatus;      // contacts' hook status by user id
    private static List<String> requests, hosts;
    private static int counter;
    private static final Map<String, Channel> channels = new HashMap<>();
    private static final List<Sub> subs = new ArrayList<>();

    private XsiServer() {
    }

    record Reply(int status, String xml) {
    }

    static final class Channel {
        final String id = UUID.randomUUID().toString(), setId;
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        Channel(String setId) {
            this.setId = setId;
        }
    }

    static final class Sub {
        final String id = UUID.randomUUID().toString(), pkg, target, user;
        final Channel ch;
        int seq;

        Sub(String pkg, String target, String user, Channel ch) {
            this.pkg = pkg;
            this.target = target;
            this.user = user;
            this.ch = ch;
        }
    }

    static final class Call {
        String id, ext, personality, state, name, address, remoteUserId, callType, recording, allowed, acdUserId, acdName;
        long start = System.currentTimeMillis(), answer;
        boolean conference;

        String xml() {
            StringBuilder b = new StringBuilder("<xsi:call>");
            el(b, "callId", id).el(b, "extTrackingId", ext).el(b, "personality", personality).el(b, "state", state);
            b.append("<xsi:remoteParty>");
            el(b, "name", name);
            b.append("<xsi:address countryCode=\"").append(countryCode()).append("\">tel:").append(esc(address)).append("</xsi:address>");
            el(b, "userId", remoteUserId).el(b, "callType", callType);
            b.append("</xsi:remoteParty>");
            el(b, "startTime", "" + start).el(b, "answerTime", answer > 0 ? "" + answer : null);
            el(b, "allowedRecordingControls", allowed).el(b, "recordingState", recording);
            if (acdUserId != null) {
                el(b.append("<xsi:acdCallInfo>"), "acdUserId", acdUserId).el(b, "acdName", acdName);
                b.append("</xsi:acdCallInfo>");
            }
            el(b, "allowRetrieve", "Held".equals(state) ? "true" : null);
            return b.append("</xsi:call>").toString();
        }

        Call el(StringBuilder b, String name, String value) {
            if (value != null)
                b.append("<xsi:").append(name).append('>').append(esc(value)).append("</xsi:").append(name).append('>');
            return this;
        }
    }

    // ---------------------------------------------------------------- start, reset, test hooks

    /** Starts the server once (daemon threads) and returns when it listens. */
    public static synchronized void start() {
        if (server != null)
            return;
        try {
            load();
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(hostsAddress("xsi.provider-t.example")), 443), 64);
            s.setHttpsConfigurator(new HttpsConfigurator(Tls.context()));
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "xsi-stub");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", XsiServer::handle);
            Thread t = new Thread(s::start);   // the dispatcher thread inherits daemon from here
            t.setDaemon(true);
            t.start();
            t.join();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("telephony stand-in did not start", e);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Xsi stand-in listening on " + hostsAddress("xsi.provider-t.example") + ":443 as " + userId);
        Thread.currentThread().join();
    }

    /** Back to the seed: stored documents, password, calls, requests; open channels are closed. */
    public static synchronized void reset() {
        for (Channel c : channels.values())
            c.queue.add(CLOSE);
        channels.clear();
        subs.clear();
        try {
            load();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Requests received, as "METHOD path?query" (path decoded). */
    public static synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The Host header of each request, in the order of requests(). */
    public static synchronized List<String> hosts() {
        return new ArrayList<>(hosts);
    }

    /** Current calls of the user, as "callId,personality,state,address". */
    public static synchronized List<String> calls() {
        List<String> l = new ArrayList<>();
        for (Call c : calls.values())
            l.add(c.id + "," + c.personality + "," + c.state + "," + c.address);
        return l;
    }

    /** A stored document as XML, path below /v2.0/ ("{u}" = the user id), e.g. "user/{u}/services/DoNotDisturb"; null if none. */
    public static synchronized String doc(String path) {
        Element d = docs.get(key(path));
        return d == null ? null : xml(d);
    }

    /** Merges xml into the stored document at path as a PUT would (no events), e.g. to set profile passwordExpiresDays. */
    public static synchronized void merge(String path, String xml) {
        Element d = docs.get(key(path)), b = parse(xml);
        if (d == null)
            docs.put(key(path), b);
        else
            merge(d, b);
    }

    /** Keeps the first size entries of the enterprise directory (the seed has 120), as when users leave. */
    public static synchronized void trimDirectory(int size) {
        directory.subList(size, directory.size()).clear();
    }

    public static synchronized String password() {
        return password;
    }

    /** A call to the user from a number or user id (acdUserId: a call center, or null); returns its callId. */
    public static synchronized String incomingCall(String from, String acdUserId) {
        Call c = newCall("Terminator", from);
        if (acdUserId != null) {
            c.acdUserId = acdUserId;
            c.acdName = text(docs.get(key("callcenter/" + acdUserId + "/profile")), "name");
        }
        callEvent(c, "CallReceivedEvent");
        return c.id;
    }

    /** The far end of a call does action: answer, ring, hold, retrieve or release. */
    public static synchronized void farEnd(String callId, String action) {
        Call c = calls.get(callId);
        if (c == null)
            throw new IllegalArgumentException("no call " + callId);
        switch (action) {
            case "answer" -> {
                c.state = "Active";
                c.answer = System.currentTimeMillis();
                callEvent(c, "CallAnsweredEvent");
            }
            case "ring" -> update(c, "Alerting");
            case "hold" -> update(c, "Remote Held");
            case "retrieve" -> update(c, "Active");
            case "release" -> release(c);
            default -> throw new IllegalArgumentException(action);
        }
    }

    /** Hook status ("On-Hook", "Off-Hook") of a directory user, sent to call subscriptions on it. */
    public static synchronized void setHookStatus(String user, String status) {
        String t = canon(user);
        hookStatus.put(t, status);
        push(t, CALL_PACKAGES, "xsi:HookStatusEvent", "<xsi:hookStatus>" + esc(status) + "</xsi:hookStatus>");
    }

    /** Do Not Disturb of the user or a directory user, sent to "Do Not Disturb" subscriptions on it. */
    public static synchronized void setDnd(String user, boolean active) {
        String t = canon(user);
        set(service(t, "DoNotDisturb"), "active", "" + active);
        push(t, Set.of("Do Not Disturb"), "xsi:DoNotDisturbEvent", xsiChildren(service(t, "DoNotDisturb")));
    }

    /** Personal Assistant presence ("None", "Meeting", ...), sent to "Personal Assistant" subscriptions on it. */
    public static synchronized void setPresence(String user, String presence) {
        String t = canon(user);
        set(service(t, "PersonalAssistant"), "presence", presence);
        paEvent(t);
    }

    // ---------------------------------------------------------------- seed

    private static void load() throws Exception {
        String raw = Files.readString(new File(Tls.dir(), "data/xsi-seed.xml").toPath());
        Element s = parse(raw);
        userId = s.getAttribute("userId");
        contactDomain = s.getAttribute("contactDomain");
        s = parse(raw.replace("{u}", userId).replace("{d}", contactDomain));
        password = s.getAttribute("password");
        minPasswordLength = Integer.parseInt(s.getAttribute("minPasswordLength"));
        docs = new HashMap<>();
        for (Element d : kids(s, "doc"))
            docs.put(d.getAttribute("path").toLowerCase(), kids(d).get(0));
        directory = new ArrayList<>();
        for (String line : Files.readAllLines(new File(Tls.dir(), "data/xsi-directory.csv").toPath())) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] f = line.split(",", -1);
            Element e = s.getOwnerDocument().createElement("directoryDetails"), more = s.getOwnerDocument().createElement("additionalDetails");
            String id = f[0].contains("@") ? f[0] : f[0] + "@" + contactDomain;
            String[][] fields = {{"userId", id}, {"firstName", f[1]}, {"lastName", f[2]}, {"groupId", s.getAttribute("groupId")}, {"number", f[3]}, {"extension", f[4]}};
            for (String[] kv : fields)
                if (!kv[1].isEmpty())
                    set(e, kv[0], kv[1]);
            String[][] extra = {{"mobile", f[5]}, {"emailAddress", id}, {"title", f[6]}, {"department", f[7]}};
            for (String[] kv : extra)
                if (!kv[1].isEmpty())
                    set(more, kv[0], kv[1]);
            e.appendChild(more);
            directory.add(e);
        }
        calls = new LinkedHashMap<>();
        hookStatus = new HashMap<>();
        requests = new ArrayList<>();
        hosts = new ArrayList<>();
        counter = 0;
    }

    /** The address the hosts file (-Djdk.net.hosts.file, else stubs/hosts) gives a name; read here, so the server also binds without that setting. */
    private static String hostsAddress(String name) throws IOException {
        String hosts = System.getProperty("jdk.net.hosts.file", new File(Tls.dir(), "hosts").getPath());
        for (String line : Files.readAllLines(new File(hosts).toPath())) {
            List<String> f = Arrays.asList(line.trim().split("\\s+"));
            if (!line.startsWith("#") && f.indexOf(name) > 0)
                return f.get(0);
        }
        throw new IOException(name + " not in stubs/hosts");
    }

    // ---------------------------------------------------------------- HTTP

    private static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean json = String.valueOf(ex.getRequestHeaders().getFirst("Accept")).contains("json");
        Reply r;
        Channel ch = null;
        synchronized (XsiServer.class) {
            requests.add(method + " " + path + (query == null ? "" : "?" + query));
            hosts.add(ex.getRequestHeaders().getFirst("Host"));
            try {
                if (!authorized(ex.getRequestHeaders().getFirst("Authorization")))
                    r = error(401, "Invalid user name or password", 100004);
                else if (method.equals("POST") && path.toLowerCase().endsWith("/com.broadsoft.async/com.broadsoft.xsi-events/v2.0/channel")) {
                    ch = new Channel(text(parse(body), "channelSetId"));
                    channels.put(ch.id, ch);
                    ch.queue.add(HEADER + "<Channel xmlns=\"" + XSI + "\"><channelId>" + ch.id + "</channelId><expires>3600</expires></Channel>");
                    r = null;
                } else
                    r = route(method, path, query(query), body);
            } catch (Exception e) {
                r = error(400, "Bad request: " + e, 4000);
            }
        }
        if (ch != null) {
            stream(ex, ch);
            return;
        }
        byte[] out = null;
        if (r.xml() != null) {
            boolean asJson = json && r.status() < 300;
            out = (asJson ? toJson(parse(r.xml())) : HEADER + r.xml()).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", (asJson ? "application/json" : "application/xml") + ";charset=UTF-8");
        }
        ex.sendResponseHeaders(r.status(), out == null ? -1 : out.length);
        if (out != null)
            ex.getResponseBody().write(out);
        ex.close();
    }

    /** The event channel: one write per message, a pause between, until the app or reset() closes it. */
    private static void stream(HttpExchange ex, Channel ch) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/xml;charset=UTF-8");
        ex.sendResponseHeaders(200, 0);
        try {
            for (String m = ch.queue.take(); m != CLOSE; m = ch.queue.poll(15, TimeUnit.SECONDS)) {
                ex.getResponseBody().write((m == null ? HEARTBEAT : m).getBytes(StandardCharsets.US_ASCII));
                ex.getResponseBody().flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException ignored) {
        } finally {
            synchronized (XsiServer.class) {
                channels.remove(ch.id, ch);
                subs.removeIf(s -> s.ch == ch);
            }
        }
        throw new IOException("channel " + ch.id + " closed");   // makes the server drop the connection
    }

    private static boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic "))
            return false;
        String up = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int i = up.indexOf(':');
        return i > 0 && canon(up.substring(0, i)).equals(userId) && up.substring(i + 1).equals(password);
    }

    private static Reply route(String m, String path, Map<String, String> q, String body) {
        int v = path.indexOf("/v2.0/");
        String rel = v < 0 ? "" : path.substring(v + 6).trim().replaceAll("/+$", "");
        String[] seg = rel.split("/");
        if (v < 0)
            return error(404, "Not found: " + path, 4008);
        if (path.toLowerCase().contains("xsi-events"))
            return events(m, seg, body);
        if (!seg[0].equalsIgnoreCase("user") || seg.length < 3)
            return document(m, rel.toLowerCase(), body);
        if (!canon(seg[1]).equals(userId))
            return error(404, "User not found: " + seg[1], 100003);
        String[] s = Arrays.copyOfRange(seg, 2, seg.length);
        String k = String.join("/", s).toLowerCase();
        if (k.startsWith("calls"))
            return calls(m, Arrays.copyOfRange(s, 1, s.length), q, body);
        if (k.startsWith("voicemessagingmessages"))
            return voicemail(m, Arrays.copyOfRange(s, 1, s.length));
        if (k.equals("directories/enterprise"))
            return page("Enterprise", "enterpriseDirectory", directory, q);
        if (k.matches("directories/(personal|groupcommon|enterprisecommon)")) {
            Element d = docs.get(key("user/{u}/" + k));
            return page(d.getTagName(), null, kids(d), q);
        }
        if (k.equals("profile/password/portal") && m.equals("PUT"))
            return password(parse(body));
        if (k.startsWith("profile/pushnotificationregistrations"))
            return registrations(m, k, q, body);
        for (String[] spec : ITEMS)
            if (k.equals(spec[0].toLowerCase()) || k.startsWith(spec[0].toLowerCase() + "/"))
                return item(spec, m, k.equals(spec[0].toLowerCase()) ? null : s[s.length - 1], body);
        if (k.equals("services/personalassistant/assignedcalltonumbers"))
            k = "services/personalassistant";
        return document(m, key("user/{u}/" + k), body);
    }

    /** GET a stored document, PUT merges into it (and tells the subscriptions what changed). */
    private static Reply document(String m, String key, String body) {
        Element d = docs.get(key);
        if (d == null)
            return error(404, "Not found: " + key, 4008);
        if (m.equals("GET"))
            return ok(xml(d));
        if (!m.equals("PUT"))
            return error(400, m + " not supported on " + key, 4000);
        Element b = parse(body);
        merge(d, b);
        if (key.equals(key("user/{u}/services/donotdisturb")))
            push(userId, Set.of("Do Not Disturb"), "xsi:DoNotDisturbEvent", xsiChildren(d));
        if (key.equals(key("user/{u}/services/personalassistant")))
            paEvent(userId);
        if (key.equals(key("user/{u}/services/callcenter"))) {
            push(userId, Set.of("Call Center Agent"), "xsi:AgentStateEvent", agentState());
            for (Element cc : all(b, "callCenterDetails"))
                push(userId, Set.of("Call Center Agent"), "xsi:ACDAgentJoinUpdateEvent", "<xsi:agentACDJoinUpdateData><xsi:acdUserId>" + esc(text(cc, "serviceUserId"))
                        + "</xsi:acdUserId>" + ("true".equals(text(cc, "available")) ? "<xsi:joined>true</xsi:joined>" : "") + "</xsi:agentACDJoinUpdateData>");
        }
        return ok(null);
    }

    /** Items kept inside a stored document: {path below user/{id}/, document, item, key element, root of its own answer, container, uri element}. */
    private static final String[][] ITEMS = {
        {"services/BroadWorksAnywhere/Location", "services/broadworksanywhere", "location", "phoneNumber", "BroadWorksAnywhereLocation", "locations", "locationUri"},
        {"services/BroadWorksMobility/MobileIdentity", "services/broadworksmobility", "mobileIdentity", "mobileNumber", "BroadWorksMobilityMobileIdentity", "", "identityUri"},
        {"services/PersonalAssistant/exclusionnumber", "services/personalassistant/exclusionnumberlist", "exclusionNumber", "number", "PersonalAssistantExclusionNumber", "", ""},
    };

    private static Reply item(String[] spec, String m, String id, String body) {
        Element d = docs.get(key("user/{u}/" + spec[1])), it = null;
        Element b = m.equals("POST") || m.equals("PUT") ? parse(body) : null;
        for (Element e : all(d, spec[2]))
            if (Objects.equals(text(e, spec[3]), id != null ? id : text(b, spec[3])))
                it = e;
        if (m.equals("POST") && id == null) {
            if (it != null)
                return error(409, "Already exists: " + text(b, spec[3]), 4000);
            Element parent = spec[5].isEmpty() ? d : kid(d, spec[5]);
            it = (Element) parent.appendChild(d.getOwnerDocument().createElement(spec[2]));
            merge(it, b);
            if (!spec[6].isEmpty())
                set(it, spec[6], "/v2.0/user/" + userId + "/" + spec[0] + "/" + text(it, spec[3]));
            return new Reply(201, null);
        }
        if (it == null || id == null)
            return error(404, "Not found: " + spec[0] + "/" + id, 4008);
        switch (m) {
            case "GET":
                Element copy = d.getOwnerDocument().createElement(spec[4]);
                for (Element c : kids(it))
                    copy.appendChild(c.cloneNode(true));
                return ok(xml(copy));
            case "PUT":
                merge(it, b);
                return ok(null);
            case "DELETE":
                it.getParentNode().removeChild(it);
                return ok(null);
            default:
                return error(400, m + " not supported", 4000);
        }
    }

    private static Reply page(String root, String container, List<Element> items, Map<String, String> q) {
        List<Element> found = new ArrayList<>();
        String f = q.get("userid");
        for (Element e : items)
            if (f == null || matches(text(e, "userId"), f))
                found.add(e);
        // Only the userid query parameter filters entries here; any other search criteria in the
        // query are ignored, unlike the real application server's directory searches, which also
        // filter on fields such as names and numbers.
        int start = Math.max(1, Integer.parseInt(q.getOrDefault("start", "1"))), n = Integer.parseInt(q.getOrDefault("results", "50"));
        List<Element> part = found.subList(Math.min(start - 1, found.size()), Math.min(start - 1 + n, found.size()));
        StringBuilder b = new StringBuilder("<" + root + "><startIndex>" + start + "</startIndex><numberOfRecords>" + part.size()
                + "</numberOfRecords><totalAvailableRecords>" + found.size() + "</totalAvailableRecords>");
        b.append(container == null ? "" : "<" + container + ">");
        for (Element e : part)
            b.append(xml(e));
        return ok(b.append(container == null ? "" : "</" + container + ">").append("</").append(root).append(">").toString());
    }

    /** A userId search: exact, or with * wildcards; a trailing /i ignores case. */
    private static boolean matches(String value, String f) {
        boolean ci = f.endsWith("/i");
        List<String> parts = new ArrayList<>();
        for (String p : (ci ? f.substring(0, f.length() - 2) : f).split("\\*", -1))
            parts.add(Pattern.quote(p));
        return value != null && Pattern.compile(String.join(".*", parts), ci ? Pattern.CASE_INSENSITIVE : 0).matcher(value).matches();
    }

    private static Reply password(Element b) {
        String old = text(b, "oldPassword"), nw = text(b, "newPassword");
        if (!password.equals(old))
            return error(400, "The old password is not correct", 4000);
        if (nw == null || nw.length() < minPasswordLength || nw.equals(old))
            return error(400, "Invalid password: it must have at least " + minPasswordLength + " characters and differ from the old one", 4813);
        password = nw;
        return ok(null);
    }

    private static Reply registrations(String m, String k, Map<String, String> q, String body) {
        Element regs = docs.get(key("user/{u}/profile/pushnotificationregistrations"));
        if (m.equals("POST") && k.endsWith("/new")) {
            regs.appendChild(regs.getOwnerDocument().importNode(parse(body), true));
            return ok(null);
        }
        if (!m.equals("DELETE"))
            return error(400, m + " not supported", 4000);
        for (Element e : kids(regs))
            if (q.get("registrationid") == null || q.get("registrationid").equals(text(e, "registrationId")))
                regs.removeChild(e);
        return ok(null);
    }

    // ---------------------------------------------------------------- voice messages

    private static Reply voicemail(String m, String[] p) {
        Element vm = docs.get(key("user/{u}/voicemessagingmessages"));
        List<Element> infos = all(vm, "messageInfo");
        if (p.length == 0 && m.equals("GET"))
            return ok(xml(vm));
        if (p.length == 1 && m.equals("PUT") && p[0].toLowerCase().startsWith("markallas")) {
            for (Element i : infos)
                setRead(i, p[0].equalsIgnoreCase("MarkAllAsRead"));
            summaryEvent();
            return ok(null);
        }
        Element info = null;
        for (Element i : infos)
            if (p.length > 0 && text(i, "messageId").toLowerCase().endsWith("/" + p[0].toLowerCase()))
                info = i;
        if (info == null)
            return error(404, "Message not found", 4008);
        // Every message answers with the same generated WAV from wav(), whatever its messageId,
        // not with a recording of that message as the real application server returns.
        if (p.length == 1 && m.equals("GET"))
            return ok("<VoiceMessage>" + xml(info) + "<messageMediaContent><description>" + p[0] + ".wav</description><mediaType>WAV</mediaType><content>"
                    + WAV + "</content></messageMediaContent></VoiceMessage>");
        if (p.length == 1 && m.equals("DELETE"))
            info.getParentNode().removeChild(info);
        else if (p.length == 2 && m.equals("PUT") && p[1].toLowerCase().startsWith("markas"))
            setRead(info, p[1].equalsIgnoreCase("MarkAsRead"));
        else
            return error(400, m + " not supported", 4000);
        summaryEvent();
        return ok(null);
    }

    private static void setRead(Element info, boolean read) {
        Element r = kid(info, "read");
        if (read && r == null)
            info.appendChild(info.getOwnerDocument().createElement("read"));
        if (!read && r != null)
            info.removeChild(r);
    }

    /** A tiny valid WAV (8 kHz, 8 bit, 0.1 s of 440 Hz), base64. */
    private static String wav() {
        int n = 800;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++)
            b.put((byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        return Base64.getEncoder().encodeToString(b.array());
    }

    // ---------------------------------------------------------------- calls

    private static Reply calls(String m, String[] p, Map<String, String> q, String body) {
        String c0 = p.length > 0 ? p[0].toLowerCase() : "";
        if (m.equals("POST") && c0.equals("new")) {
            holdOthers(null);
            Call c = newCall("Originator", q.getOrDefault("address", ""));
            callEvent(c, "CallOriginatedEvent");
            return new Reply(201, "<CallStartInfo><callId>" + c.id + "</callId><externalTrackingId>" + c.ext + "</externalTrackingId></CallStartInfo>");
        }
        if (m.equals("POST") && c0.startsWith("imrn"))
            return ok("<IMRNInfo><imrn>+312055590" + String.format("%02d", ++counter % 100) + "</imrn></IMRNInfo>");
        if (c0.equals("conference"))
            return conference(m, body);
        // Tone and disposition-code requests at this level are answered with success and change
        // nothing: no tones reach any party and no event is sent.
        if (c0.equals("transmitdtmf") || c0.equals("dispositioncode"))
            return ok(null);
        Call c = calls.get(p.length > 0 ? p[0].toLowerCase() : "");
        if (c == null)
            return error(404, "Call not found: " + (p.length > 0 ? p[0] : ""), 4008);
        if (m.equals("DELETE") && p.length == 1) {
            release(c);
            return ok(null);
        }
        String cmd = p.length > 1 && m.equals("PUT") ? p[1].toLowerCase() : "";
        switch (cmd) {
            case "hold" -> {
                c.state = "Held";
                callEvent(c, "CallHeldEvent");
            }
            case "talk" -> {
                boolean answer = "Alerting".equals(c.state) && "Terminator".equals(c.personality);
                holdOthers(c);
                c.state = "Active";
                c.answer = answer ? System.currentTimeMillis() : c.answer;
                callEvent(c, answer ? "CallAnsweredEvent" : "CallRetrievedEvent");
            }
            case "record" -> recording(c, "Started", "pause", "CallRecordingStartedEvent");
            case "pauserecording" -> recording(c, "Paused", "resume", "CallRecordingPausedEvent");
            case "resumerecording" -> recording(c, "Started", "pause", "CallRecordingResumedEvent");
            case "stoprecording" -> recording(c, "Stopped", "record", "CallRecordingStoppedEvent");
            // DTMF on a single call is accepted and does nothing; no tones are sent to the far
            // end.
            case "transmitdtmf" -> {
            }
            case "dispositioncode" -> push(userId, CALL_PACKAGES, "xsi:AgentDispositionCodeAddedEvent",
                    "<xsi:callId>" + c.id + "</xsi:callId><xsi:dispositionCode>" + esc(p.length > 2 ? p[2] : "") + "</xsi:dispositionCode>");
            // The address a blind transfer names is ignored. The call is only released and logged,
            // as if it had been hung up, while the real application server moves it on to that
            // address.
            case "blindtransfer" -> release(c);
            // Consultative transfer releases both calls and logs each one, with no event telling
            // either party it was joined to the other.
            case "consulttransfer" -> {
                Call other = calls.get(p.length > 2 ? p[2].toLowerCase() : "");
                if (other == null)
                    return error(404, "Call not found", 4008);
                release(c);
                release(other);
            }
            default -> {
                return error(400, "Unknown call action " + m + " " + String.join("/", p), 4000);
            }
        }
        return ok(null);
    }

    private static Reply conference(String m, String body) {
        if (m.equals("POST")) {
            for (Element id : all(parse(body), "callId")) {
                Call c = calls.get(id.getTextContent());
                if (c != null && !c.conference) {
                    c.conference = true;
                    if ("Held".equals(c.state)) {
                        c.state = "Active";
                        callEvent(c, "CallRetrievedEvent");
                    }
                }
            }
            push(userId, CALL_PACKAGES, "xsi:ConferenceStartedEvent", "<xsi:conference><xsi:state>Active</xsi:state></xsi:conference>");
        } else if (m.equals("DELETE")) {
            for (Call c : new ArrayList<>(calls.values()))
                if (c.conference)
                    release(c);
            push(userId, CALL_PACKAGES, "xsi:ConferenceReleasedEvent", "<xsi:conference><xsi:state>Released</xsi:state></xsi:conference>");
        } else
            return error(400, m + " not supported", 4000);
        return ok(null);
    }

    /** The user talks to one party at a time: placing or retrieving a call holds the other active ones. */
    private static void holdOthers(Call keep) {
        for (Call o : calls.values())
            if (o != keep && "Active".equals(o.state)) {
                o.state = "Held";
                callEvent(o, "CallHeldEvent");
            }
    }

    private static Call newCall(String personality, String party) {
        Call c = new Call();
        c.id = "callhalf-" + ++counter;
        c.ext = counter + ":1";
        c.personality = personality;
        c.state = "Alerting";
        c.address = party.trim();
        c.callType = "Network";
        Element e = lookup(party);
        if (e != null) {
            c.name = (Objects.toString(text(e, "firstName"), "") + " " + Objects.toString(text(e, "lastName"), "")).trim();
            c.remoteUserId = text(e, "userId");
            c.address = text(e, "number") != null ? text(e, "number") : text(e, "extension");
            c.callType = "Group";
        }
        String mode = text(docs.get(key("user/{u}/services/callrecording")), "recordingMode");
        if ("always".equals(mode) || "on-demand".equals(mode)) {
            c.recording = "always".equals(mode) ? "Started" : null;
            c.allowed = "always".equals(mode) ? "pause" : "record";
        }
        calls.put(c.id, c);
        return c;
    }

    /** The directory entry whose userId, number, extension or mobile is party. */
    private static Element lookup(String party) {
        String d = party.replaceAll("[^0-9]", "");
        for (Element e : directory) {
            if (party.contains("@") && canon(party).equalsIgnoreCase(text(e, "userId")))
                return e;
            for (String f : new String[] {"number", "extension", "mobile"}) {
                String v = text(e, f) == null ? "" : text(e, f).replaceAll("[^0-9]", "");
                if (!d.isEmpty() && !v.isEmpty() && (v.equals(d) || (d.length() >= 8 && v.endsWith(d))))
                    return e;
            }
        }
        return null;
    }

    private static void update(Call c, String state) {
        c.state = state;
        callEvent(c, "CallUpdatedEvent");
    }

    private static void recording(Call c, String state, String allowed, String event) {
        c.recording = state;
        c.allowed = allowed;
        callEvent(c, event);
    }

    /** The call ends: event, removal, and an entry in the call logs. */
    private static void release(Call c) {
        c.state = "Released";
        callEvent(c, "CallReleasedEvent");
        calls.remove(c.id);
        String kind = !"Terminator".equals(c.personality) ? "placed" : c.answer > 0 ? "received" : "missed";
        Element logs = docs.get(key("user/{u}/directories/calllogs")), list = kid(logs, kind);
        if (list == null)
            list = (Element) logs.appendChild(logs.getOwnerDocument().createElement(kind));
        Element e = logs.getOwnerDocument().createElement("callLogsEntry");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String[][] fields = {{"countryCode", countryCode()}, {"phoneNumber", c.address}, {"name", c.name != null ? c.name : c.address},
            {"time", f.format(new Date(c.start))}, {"callLogId", c.id}};
        for (String[] kv : fields)
            set(e, kv[0], kv[1]);
        list.appendChild(e);
    }

    private static void callEvent(Call c, String type) {
        push(userId, CALL_PACKAGES, "xsi:" + type, c.xml());
    }

    private static String countryCode() {
        return text(docs.get(key("user/{u}/profile")), "countryCode");
    }

    // ---------------------------------------------------------------- Xsi-Events

    private static Reply events(String m, String[] seg, String body) {
        String k = String.join("/", seg).toLowerCase();
        // Any existing channel answers the heartbeat, and channels here never expire. A channel
        // lasts until the client drops it or reset() closes it, whatever expiry was announced when
        // it opened.
        if (m.equals("PUT") && k.matches("channel/[^/]+/heartbeat"))
            return channels.containsKey(seg[1]) ? ok(null) : error(404, "Channel does not exist on this system", 1201);
        // Event responses are accepted and discarded. Nothing is tracked or resent when one is
        // missing, although the real application server expects one response for each event it
        // delivers.
        if (m.equals("POST") && k.equals("channel/eventresponse"))
            return ok(null);
        if (!m.equals("POST") || !k.startsWith("user/") || seg.length != 2)
            return error(404, "Not found: " + k, 4008);
        Element b = parse(body);
        String pkg = text(b, "event"), t = canon(seg[1]);
        Channel ch = null;
        for (Channel c : channels.values())
            if (c.setId.equals(text(b, "channelSetId")))
                ch = c;
        if (ch == null)
            return error(404, "Channel Set not found", 110842);
        boolean known = t.equals(userId);
        for (Element e : directory)
            known |= t.equalsIgnoreCase(text(e, "userId"));
        if (!known)
            return error(404, "User not found: " + seg[1], 100003);
        final Channel channel = ch;
        subs.removeIf(s -> s.ch == channel && s.user.equals(t) && s.pkg.equals(pkg));
        Sub s = new Sub(pkg, seg[1], t, ch);
        subs.add(s);
        initialEvent(s);
        // The expires value is only echoed. Subscriptions here never time out and last until their
        // channel closes or reset() runs, unlike real subscriptions, which end unless they are
        // renewed.
        return ok("<Subscription><subscriptionId>" + s.id + "</subscriptionId><channelSetId>" + esc(ch.setId) + "</channelSetId><targetId>" + esc(seg[1])
                + "</targetId><event>" + esc(pkg) + "</event><expires>" + Objects.toString(text(b, "expires"), "3600") + "</expires></Subscription>");
    }

    /** What a new subscription is told first: the state of its target. */
    private static void initialEvent(Sub s) {
        if (CALL_PACKAGES.contains(s.pkg)) {
            StringBuilder b = new StringBuilder();
            boolean offHook = false;
            if (s.user.equals(userId))
                for (Call c : calls.values()) {
                    b.append(c.xml());
                    offHook |= !"Alerting".equals(c.state);
                }
            String h = s.user.equals(userId) ? (offHook ? "Off-Hook" : "On-Hook") : hookStatus.getOrDefault(s.user, "On-Hook");
            send(s, "xsi:CallSubscriptionEvent", "<xsi:hookStatus>" + h + "</xsi:hookStatus><xsi:calls>" + b + "</xsi:calls>");
        } else if (s.pkg.equals("Do Not Disturb"))
            send(s, "xsi:DoNotDisturbEvent", xsiChildren(service(s.user, "DoNotDisturb")));
        else if (s.pkg.equals("Personal Assistant"))
            send(s, "xsi:PersonalAssistantEvent", "<xsi:info>" + xsiChildren(service(s.user, "PersonalAssistant")) + "</xsi:info>");
        else if (s.pkg.equals("Voice Mail Message Summary"))
            send(s, "xsi:VoiceMailMessageSummaryEvent", summary());
        else if (s.pkg.equals("Call Center Agent"))
            send(s, "xsi:AgentStateEvent", agentState());
        else if (s.pkg.equals("Call Center Monitoring") && docs.get(key("callcenter/" + s.user + "/monitoring")) != null)
            send(s, "xsi:CallCenterMonitoringEvent", "<xsi:monitoringStatus>" + xsiChildren(docs.get(key("callcenter/" + s.user + "/monitoring"))) + "</xsi:monitoringStatus>");
    }

    private static void paEvent(String user) {
        push(user, Set.of("Personal Assistant"), "xsi:PersonalAssistantEvent", "<xsi:info>" + xsiChildren(service(user, "PersonalAssistant")) + "</xsi:info>");
    }

    private static String agentState() {
        Element cc = docs.get(key("user/{u}/services/callcenter"));
        String code = text(cc, "agentUnavailableCode");
        return "<xsi:agentStateInfo><xsi:state>" + esc(text(cc, "agentACDState")) + "</xsi:state>"
                + (code == null || code.isEmpty() ? "" : "<xsi:unavailableCode>" + esc(code) + "</xsi:unavailableCode>") + "</xsi:agentStateInfo>";
    }

    private static void summaryEvent() {
        push(userId, Set.of("Voice Mail Message Summary"), "xsi:VoiceMailMessageSummaryEvent", summary());
    }

    private static String summary() {
        int read = 0, all = 0;
        for (Element i : all(docs.get(key("user/{u}/voicemessagingmessages")), "messageInfo")) {
            all++;
            read += kid(i, "read") != null ? 1 : 0;
        }
        return "<xsi:voiceMailMessageSummary><xsi:summary><xsi:newMessages>" + (all - read) + "</xsi:newMessages><xsi:oldMessages>" + read
                + "</xsi:oldMessages></xsi:summary></xsi:voiceMailMessageSummary>";
    }

    /** The service document of the user or of a directory user (made on first use for the latter). */
    private static Element service(String user, String name) {
        String k = key("user/" + user + "/services/" + name);
        if (!docs.containsKey(k))
            docs.put(k, parse(name.equals("DoNotDisturb") ? "<DoNotDisturb><active>false</active><ringSplash>false</ringSplash></DoNotDisturb>"
                    : "<PersonalAssistant><presence>None</presence><enableExpirationTime>false</enableExpirationTime></PersonalAssistant>"));
        return docs.get(k);
    }

    private static void push(String user, Set<String> packages, String type, String data) {
        for (Sub s : subs)
            if (s.user.equals(user) && packages.contains(s.pkg))
                send(s, type, data);
    }

    private static void send(Sub s, String type, String data) {
        s.ch.queue.add(HEADER + "<xsi:Event xmlns:xsi=\"" + XSI + "\" xmlns:xsi1=\"http://www.w3.org/2001/XMLSchema-instance\" xsi1:type=\"xsi:SubscriptionEvent\">"
                + "<xsi:eventID>" + UUID.randomUUID() + "</xsi:eventID><xsi:sequenceNumber>" + ++s.seq + "</xsi:sequenceNumber><xsi:userId>" + userId
                + "</xsi:userId><xsi:externalApplicationId>XsiServer</xsi:externalApplicationId><xsi:subscriptionId>" + s.id + "</xsi:subscriptionId><xsi:channelId>"
                + s.ch.id + "</xsi:channelId><xsi:targetId>" + esc(s.target) + "</xsi:targetId><xsi:eventData xsi1:type=\"" + type + "\">" + data
                + "</xsi:eventData></xsi:Event>");
    }

    // ---------------------------------------------------------------- XML, BadgerFish JSON

    /** The seeded user for any spelling of its user part; other ids in lower case. */
    private static String canon(String id) {
        String local = id.contains("@") ? id.substring(0, id.indexOf('@')) : id;
        return local.equalsIgnoreCase(userId.substring(0, userId.indexOf('@'))) ? userId : id.toLowerCase();
    }

    private static String key(String path) {
        return path.replaceFirst("^/?(v2\\.0/)?", "").replace("{u}", userId).trim().toLowerCase();
    }

    private static Reply ok(String xml) {
        return new Reply(200, xml);
    }

    private static Reply error(int status, String summary, int code) {
        return new Reply(status, "<ErrorInfo><summary>" + esc(summary) + "</summary><summaryEnglish>" + esc(summary) + "</summaryEnglish><errorCode>"
                + code + "</errorCode></ErrorInfo>");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        for (String p : raw == null ? new String[0] : raw.split("&"))
            if (p.indexOf('=') > 0)
                m.put(p.substring(0, p.indexOf('=')).toLowerCase(), URLDecoder.decode(p.substring(p.indexOf('=') + 1), StandardCharsets.UTF_8));
        return m;
    }

    /** Parses without namespaces (names keep their prefixes, as in the app's parsers), dropping whitespace between elements. */
    private static Element parse(String xml) {
        try {
            Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
            strip(e);
            return e;
        } catch (Exception ex) {
            throw new IllegalArgumentException("not XML: " + xml, ex);
        }
    }

    private static void strip(Node n) {
        for (Node c = n.getFirstChild(), next; c != null; c = next) {
            next = c.getNextSibling();
            if (c.getNodeType() == Node.COMMENT_NODE || (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().isBlank()))
                n.removeChild(c);
            else
                strip(c);
        }
    }

    /** PUT semantics: each child of from replaces the like-named children of into; a single element with children is merged
     *  into its single counterpart, and callCenterDetails into the one with the same serviceUserId. */
    private static void merge(Element into, Element from) {
        List<String> done = new ArrayList<>();
        for (Element c : kids(from)) {
            if (done.contains(c.getTagName()))
                continue;
            done.add(c.getTagName());
            List<Element> mine = kids(into, c.getTagName()), theirs = kids(from, c.getTagName());
            if (c.getTagName().equals("callCenterDetails"))
                for (Element t : theirs) {
                    Element match = null;
                    for (Element x : mine)
                        if (text(t, "serviceUserId").equals(text(x, "serviceUserId")))
                            match = x;
                    if (match != null)
                        merge(match, t);
                    else
                        into.appendChild(into.getOwnerDocument().importNode(t, true));
                }
            else if (mine.size() == 1 && theirs.size() == 1 && !kids(c).isEmpty() && !kids(mine.get(0)).isEmpty())
                merge(mine.get(0), c);
            else {
                Node before = mine.isEmpty() ? null : mine.get(mine.size() - 1).getNextSibling();
                for (Element x : mine)
                    into.removeChild(x);
                for (Element t : theirs)
                    into.insertBefore(into.getOwnerDocument().importNode(t, true), before);
            }
        }
    }

    private static List<Element> kids(Element e) {
        return kids(e, null);
    }

    private static List<Element> kids(Element e, String name) {
        List<Element> l = new ArrayList<>();
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element && (name == null || name.equals(((Element) c).getTagName())))
                l.add((Element) c);
        return l;
    }

    private static Element kid(Element e, String name) {
        List<Element> l = kids(e, name);
        return l.isEmpty() ? null : l.get(0);
    }

    private static List<Element> all(Element e, String name) {
        List<Element> l = new ArrayList<>();
        for (int i = 0; i < e.getElementsByTagName(name).getLength(); i++)
            l.add((Element) e.getElementsByTagName(name).item(i));
        return l;
    }

    /** Text of the first descendant called name, null if none. */
    private static String text(Element e, String name) {
        return e == null || all(e, name).isEmpty() ? null : all(e, name).get(0).getTextContent();
    }

    /** Sets the text of child name, adding it if missing. */
    private static void set(Element e, String name, String value) {
        Element c = kid(e, name);
        if (c == null)
            c = (Element) e.appendChild(e.getOwnerDocument().createElement(name));
        c.removeAttribute("xsi:nil");
        c.setTextContent(value);
    }

    /** XML without self-closing tags (the app's event reader takes "/>" for the end of a heartbeat). */
    private static String xml(Element e) {
        StringBuilder b = new StringBuilder("<").append(e.getTagName());
        NamedNodeMap a = e.getAttributes();
        for (int i = 0; i < a.getLength(); i++)
            b.append(' ').append(a.item(i).getNodeName()).append("=\"").append(esc(a.item(i).getNodeValue())).append('"');
        b.append('>');
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
            b.append(c instanceof Element ? xml((Element) c) : esc(c.getNodeValue()));
        return b.append("</").append(e.getTagName()).append('>').toString();
    }

    /** The children of e with the xsi: prefix, as event data. */
    private static String xsiChildren(Element e) {
        return xml(e).replaceAll("<(/?)(?!xsi:)([A-Za-z])", "<$1xsi:$2").replaceFirst("^<xsi:[^>]*>", "").replaceFirst("</xsi:[^>]*>$", "");
    }

    private static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : (s == null ? "" : s).toCharArray())
            b.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '"' ? "&quot;" : c > 126 ? "&#" + (int) c + ";" : "" + c);
        return b.toString();
    }

    /** BadgerFish: {"Root":{...}}, text as {"$":"..."}, attributes as "@name", repeated children as arrays, empty as {}. */
    private static String toJson(Element e) {
        return "{" + quote(e.getTagName()) + ":" + jsonBody(e) + "}";
    }

    private static String jsonBody(Element e) {
        List<String> parts = new ArrayList<>();
        NamedNodeMap a = e.getAttributes();
        for (int i = 0; i < a.getLength(); i++)
            if (!a.item(i).getNodeName().startsWith("xmlns"))
                parts.add(quote("@" + a.item(i).getNodeName()) + ":" + quote(a.item(i).getNodeValue()));
        Map<String, List<Element>> byName = new LinkedHashMap<>();
        for (Element c : kids(e))
            byName.computeIfAbsent(c.getTagName(), n -> new ArrayList<>()).add(c);
        if (byName.isEmpty() && !e.getTextContent().isEmpty())
            parts.add(quote("$") + ":" + quote(e.getTextContent()));
        for (Map.Entry<String, List<Element>> en : byName.entrySet()) {
            List<String> items = new ArrayList<>();
            for (Element c : en.getValue())
                items.add(jsonBody(c));
            parts.add(quote(en.getKey()) + ":" + (items.size() == 1 ? items.get(0) : "[" + String.join(",", items) + "]"));
        }
        return "{" + String.join(",", parts) + "}";
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 32 || c > 126 ? String.format("\\u%04x", (int) c) : "" + c);
        return b.append('"').toString();
    }
}
