// Stand-in for the app's own server (the "/app/user/<Route>" API, the OAuth exchange and the
// image URLs it hands out). A small working server on the JDK's HttpServer, bound to loopback:
// state lives in memory (plus the plain data files under stubs/server/data), what one call stores
// the next call reads. See stubs/server/README.md for routes, the handshake rule and the level rule.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    /** The "ver" the handshake hands out. */
    static final int PROTOCOL_VERSION = 1;
    static final int MAX_UPLOAD = 10 * 1024 * 1024;
    static final Map<Integer, String> STATUS = new HashMap<>();
    static {
        STATUS.put(0, "OK");
        STATUS.put(1, "Data or access error");
        STATUS.put(2, "Upload failed");
        STATUS.put(3, "Over upload limit");
        STATUS.put(40, "Certificate or sign-in failed");
        STATUS.put(41, "E-mail already exists");
        STATUS.put(42, "E-mail does not exist");
        STATUS.put(43, "Plate already exists");
        STATUS.put(44, "Too many cars");
        STATUS.put(50, "Storage space not enough");
        STATUS.put(51, "Level not enough");
        STATUS.put(100, "Purchase failed");
        STATUS.put(500, "File does not exist");
    }
    private static final DateTimeFormatter MINUTE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter FULL =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC);

    /** Thrown by handlers to refuse a request with a non-200 HTTP status. */
    static final class Refuse extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Refuse(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A reply that is not a JSON envelope (images, HTML pages). */
    static final class Raw {
        final int status;
        final String type;
        final byte[] body;

        Raw(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Raw html(String title, String body) {
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                    + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
            return new Raw(200, "text/html;charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One cookie session: the handshake challenge, whether it was answered, the signed-in user. */
    static final class Session {
        final String id;
        int ver;
        String uuid;
        boolean certified;
        Accounts.User user;

        Session(String id) { this.id = id; }
    }

    /** One request: merged query and form parameters, the raw body, the cookie session. */
    final class Req {
        final HttpExchange ex;
        final String path;
        final Map<String, String> p = new HashMap<>();
        final byte[] body;
        final String base;
        Session session;
        String newCookie;
        private Object json;
        private boolean jsonRead;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.path = ex.getRequestURI().getRawPath();
            this.body = readAll(ex.getRequestBody());
            String host = ex.getRequestHeaders().getFirst("Host");
            this.base = "http://" + (host != null ? host : "127.0.0.1:" + port());
            parseForm(ex.getRequestURI().getRawQuery(), p);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), p);
            }
            String cookies = ex.getRequestHeaders().getFirst("Cookie");
            if (cookies != null) {
                for (String c : cookies.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("SID")) session = sessions.get(kv[1]);
                }
            }
        }

        String get(String key) { return p.get(key); }

        long num(String key, long def) {
            String v = p.get(key);
            if (v == null || v.isEmpty()) return def;
            try {
                return (long) Double.parseDouble(v.trim());
            } catch (NumberFormatException e) {
                if ("true".equals(v)) return 1;
                if ("false".equals(v)) return 0;
                return def;
            }
        }

        double dnum(String key, double def) {
            try {
                return Double.parseDouble(p.get(key));
            } catch (RuntimeException e) {
                return def;
            }
        }

        /** The parsed JSON body, or null when the body is empty or not JSON. */
        Object json() {
            if (!jsonRead) {
                jsonRead = true;
                String text = new String(body, StandardCharsets.UTF_8).trim();
                if (text.startsWith("{") || text.startsWith("[")) {
                    try {
                        json = Json.parse(text);
                    } catch (IllegalArgumentException e) {
                        throw new Refuse(400, e.getMessage());
                    }
                }
            }
            return json;
        }

        /** The body's "Put" object, or an empty map. */
        Map<String, Object> put() {
            Map<String, Object> m = Json.obj(json(), "Put");
            return m != null ? m : new HashMap<>();
        }

        /** The body's named array ("MultiGet", "MultiPut", "Delete"), or an empty list. */
        List<Object> array(String name) {
            List<Object> l = Json.list(json(), name);
            return l != null ? l : new ArrayList<>();
        }

        List<Long> ids(String name) {
            List<Long> out = new ArrayList<>();
            for (Object o : array(name)) {
                if (o instanceof Number) out.add(((Number) o).longValue());
                else if (o != null) {
                    try { out.add(Long.parseLong(o.toString())); } catch (NumberFormatException ignored) { }
                }
            }
            return out;
        }

        Session session(boolean create) {
            if (session == null && create) {
                session = new Session(token(16));
                sessions.put(session.id, session);
                newCookie = "SID=" + session.id + "; Path=/; HttpOnly";
            }
            return session;
        }

        Accounts.User userOrNull() { return session != null ? session.user : null; }

        /** The signed-in user; refuses with 401 when the session has none. */
        Accounts.User user() {
            Accounts.User u = userOrNull();
            if (u == null) throw new Refuse(401, "sign in first");
            return u;
        }
    }

    final HttpServer http;
    private final ExecutorService pool;
    final SecureRandom random = new SecureRandom();
    final Map<String, Session> sessions = new HashMap<>();
    /** Public images by key ("folder/name"); served at /img/<key>.jpeg. */
    final Map<String, byte[]> images = new HashMap<>();
    final Accounts accounts;
    final Cars cars;
    final Market market;
    final Forum forum;
    final Reviews reviews;
    final Services services;
    final Messages messages;
    private long nextId = 1000;
    /** Global revision counter: etags and sync tokens come from it. */
    long rev = 0;
    /** "http://host:port" of the request being handled (set under the lock). */
    String base = "";

    private StubServer(int port, File data) throws IOException {
        accounts = new Accounts(this);
        cars = new Cars(this, data);
        market = new Market(this);
        forum = new Forum(this, data);
        reviews = new Reviews(this);
        services = new Services(this, data);
        messages = new Messages(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on loopback; port 0 picks a free port. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port, findDataDir(null));
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Writes a notification to the account with this e-mail. */
    public synchronized void postNotification(String email, String title, String body) {
        Accounts.User u = accounts.find(email);
        if (u == null) throw new IllegalArgumentException("no account " + email);
        messages.notify(u, title, body);
    }

    /** The support reports received (route Report), oldest first, each as the posted object. */
    public synchronized List<Map<String, Object>> reports() {
        return new ArrayList<>(services.reports);
    }

    /**
     * Test-only: records a store purchase of this SKU for this e-mail and returns its purchase
     * token. Purchase routes accept only tokens issued here.
     */
    public synchronized String grantPurchaseForTest(String email, String sku) {
        return accounts.grant(email, sku);
    }

    private void handle(HttpExchange ex) {
        try {
            Req r = new Req(ex);
            Object reply;
            try {
                synchronized (this) {
                    base = r.base;
                    reply = dispatch(r);
                }
            } catch (Refuse e) {
                reply = new Raw(e.status, "text/plain;charset=utf-8", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            }
            if (r.newCookie != null) ex.getResponseHeaders().add("Set-Cookie", r.newCookie);
            Raw raw = reply instanceof Raw ? (Raw) reply
                    : new Raw(200, "application/json;charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
            ex.getResponseHeaders().set("Content-Type", raw.type);
            ex.sendResponseHeaders(raw.status, raw.body.length == 0 ? -1 : raw.body.length);
            if (raw.body.length > 0) {
                OutputStream os = ex.getResponseBody();
                os.write(raw.body);
                os.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private Object dispatch(Req r) {
        String path = r.path;
        if (path.equals("/app/user") || path.equals("/app/user/")) return handshake(r);
        if (path.startsWith("/app/user/")) {
            String route = path.substring("/app/user/".length());
            if (route.equals("Certificate")) return certificate(r);
            if (r.session == null || !r.session.certified) throw new Refuse(403, "handshake first");
            if (r.session.user != null) accounts.touch(r.session.user);
            switch (route) {
                case "SignUp": return accounts.signUp(r);
                case "SignIn": return accounts.signIn(r);
                case "SignOut": return accounts.signOut(r);
                case "ResetPassword": return accounts.resetPassword(r);
                case "Profile": return accounts.profile(r);
                case "UserAddress": return accounts.address(r);
                case "Purchase": return accounts.purchase(r);
                case "CarInfo": return cars.carInfo(r);
                case "CarProperty": return cars.carProperty(r);
                case "PutCarProperty": return cars.putCarProperty(r);
                case "DeleteCar": return cars.deleteCar(r);
                case "CarForm": return cars.carForm(r);
                case "PutCarForm": return cars.putCarForm(r);
                case "DeleteCarForm": return cars.deleteCarForm(r);
                case "CarFormAttachment": return cars.attachment(r);
                case "CarInfoLink": return cars.carInfoLink(r);
                case "LorlaVo": return market.route(r);
                case "Forum": return forum.route(r);
                case "VehicleReview": return reviews.route(r);
                case "StoreInfo": return services.store(r);
                case "GasPrice": return services.gasPrice(r);
                case "Report": return services.report(r);
                case "Message": return messages.message(r);
                case "Notification": return messages.notification(r);
                default: throw new Refuse(404, "no route " + route);
            }
        }
        if (path.startsWith("/oauth/2.0/")) return accounts.oauth(r, path.substring("/oauth/2.0/".length()));
        if (path.startsWith("/img/")) {
            String key = path.substring("/img/".length());
            if (key.endsWith(".jpeg")) key = key.substring(0, key.length() - 5);
            byte[] data = images.get(key);
            if (data == null) throw new Refuse(404, "no image");
            return new Raw(200, "image/jpeg", data);
        }
        if (path.equals("/3/image")) {
            // Stand-in for the forum's image host: stores the posted JPEG, answers with its link.
            if (r.body.length == 0 || r.body.length > MAX_UPLOAD) throw new Refuse(400, "bad image");
            String url = saveImage("f/" + token(8), r.body);
            return Json.map("data", Json.map("link", url), "success", true, "status", 200);
        }
        if (path.startsWith("/link/")) return cars.linkPage(path.substring("/link/".length()));
        if (path.equals("/verify")) return accounts.verifyPage(r);
        if (path.equals("/reset")) return accounts.resetPage(r);
        if (path.equals("/stub/notify")) {
            Accounts.User u = accounts.find(r.get("Email"));
            if (u == null) throw new Refuse(404, "no account " + r.get("Email"));
            messages.notify(u, r.get("Title"), r.get("Body"));
            return ok();
        }
        throw new Refuse(404, "not found");
    }

    /** Handshake: an empty POST to /app/user gives {"ver","uuid"}; the cookie keeps the session. */
    private Object handshake(Req r) {
        Session s = r.session(true);
        s.ver = PROTOCOL_VERSION;
        s.uuid = java.util.UUID.randomUUID().toString();
        s.certified = false;
        return Json.map("ver", s.ver, "uuid", s.uuid);
    }

    private Object certificate(Req r) {
        Session s = r.session;
        if (s == null || s.uuid == null) throw new Refuse(403, "handshake first");
        if (!String.valueOf(s.ver).equals(r.get("V")) || !authCode(s.ver, s.uuid).equals(r.get("AuthCode"))) {
            throw new Refuse(403, "wrong AuthCode");
        }
        s.certified = true;
        return ok();
    }

    /** FNV-1a 64-bit of the UTF-8 bytes of ver + ":" + uuid, as 16 lowercase hex digits. */
    static String authCode(int ver, String uuid) {
        long h = 0xcbf29ce484222325L;
        for (byte b : (ver + ":" + uuid).getBytes(StandardCharsets.UTF_8)) {
            h ^= (b & 0xff);
            h *= 0x100000001b3L;
        }
        return String.format("%016x", h);
    }

    // ---- helpers shared by the areas ----

    long newId() { return ++nextId; }

    long bump() { return ++rev; }

    long now() { return System.currentTimeMillis(); }

    String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String minute(long t) { return MINUTE.format(Instant.ofEpochMilli(t)); }

    static String full(long t) { return FULL.format(Instant.ofEpochMilli(t)); }

    /** Stores a public image and returns its URL. */
    String saveImage(String key, byte[] data) {
        images.put(key, data);
        return imageUrl(key);
    }

    String imageUrl(String key) { return key == null ? null : base + "/img/" + key + ".jpeg"; }

    /** Photo shape of the parsers: image URL = EndPoint + "/" + UUID + ".jpeg". */
    Map<String, Object> photo(String folder, String name) {
        byte[] data = images.get(folder + "/" + name);
        return Json.map("UUID", name, "EndPoint", base + "/img/" + folder,
                "Size", data == null ? 0 : data.length, "MimeType", "image/jpeg");
    }

    static Map<String, Object> ok() { return fail(0); }

    static Map<String, Object> fail(int code) {
        return Json.map("Code", code, "Status", STATUS.getOrDefault(code, "Error"));
    }

    /** ok() plus "MultiStatus". */
    static Map<String, Object> list(List<?> items) {
        Map<String, Object> m = ok();
        m.put("MultiStatus", items);
        return m;
    }

    static Map<String, Object> data(Object d) {
        Map<String, Object> m = ok();
        m.put("Data", d);
        return m;
    }

    /** One row of an etag list. */
    static Map<String, Object> meta(long id, String etag, boolean exist, Map<String, Object> extra) {
        return Json.map("Id", id, "Etag", etag, "Exist", exist, "Extra", extra);
    }

    /** Items [from, from+limit) of a 1-based page, with "More" set. */
    static Map<String, Object> page(List<?> all, long page, long limit) {
        if (limit <= 0) limit = 20;
        int from = (int) Math.max(0, (Math.max(page, 1) - 1) * limit);
        int to = (int) Math.min(all.size(), from + limit);
        Map<String, Object> m = list(from < to ? new ArrayList<>(all.subList(from, to)) : new ArrayList<>());
        m.put("More", to < all.size());
        return m;
    }

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String nz(String s) { return s == null ? "" : s; }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            into.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
    }

    /** Query values arrive unencoded from the app (plates, UUIDs), so a bad escape is kept as is. */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    /** Rows of a tab-separated data file; blank lines and lines starting with # are skipped. */
    static List<String[]> tsv(File dir, String name) {
        List<String[]> rows = new ArrayList<>();
        File f = dir == null ? null : new File(dir, name);
        if (f == null || !f.isFile()) {
            System.err.println("StubServer: no data file " + name + " (in " + dir + ")");
            return rows;
        }
        try {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                rows.add(line.split("\t", -1));
            }
        } catch (IOException e) {
            System.err.println("StubServer: cannot read " + f + ": " + e);
        }
        return rows;
    }

    static File findDataDir(String given) {
        List<String> candidates = new ArrayList<>();
        if (given != null) candidates.add(given);
        if (System.getProperty("stubserver.data") != null) candidates.add(System.getProperty("stubserver.data"));
        candidates.add("stubs/server/data");
        candidates.add("data");
        try {
            File classes = new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            candidates.add(new File(classes, "../../stubs/server/data").getPath());
        } catch (Exception ignored) {
        }
        for (String c : candidates) {
            File f = new File(c);
            if (new File(f, "catalogue.tsv").isFile()) return f;
        }
        return given != null ? new File(given) : null;
    }

    /**
     * Usage: StubServer [--port N] [--data DIR]  starts the server (default port 8099).
     *        StubServer [--port N] --notify EMAIL TITLE BODY  posts a notification to the
     *        server already running on that port, then exits.
     */
    public static void main(String[] args) throws Exception {
        int port = 8099;
        String data = null;
        String[] notify = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--data") && i + 1 < args.length) {
                data = args[++i];
            } else if (args[i].equals("--notify") && i + 3 < args.length) {
                notify = new String[] {args[i + 1], args[i + 2], args[i + 3]};
                i += 3;
            } else {
                System.err.println("usage: StubServer [--port N] [--data DIR] [--notify EMAIL TITLE BODY]");
                System.exit(2);
            }
        }
        if (notify != null) {
            String form = "Email=" + URLEncoder.encode(notify[0], "UTF-8") + "&Title=" + URLEncoder.encode(notify[1], "UTF-8")
                    + "&Body=" + URLEncoder.encode(notify[2], "UTF-8");
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/stub/notify").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            int status = c.getResponseCode();
            InputStream in = status == 200 ? c.getInputStream() : c.getErrorStream();
            System.out.println(status + " " + (in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8)));
            System.exit(status == 200 ? 0 : 1);
        }
        StubServer s = new StubServer(port, findDataDir(data));
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("StubServer listening on http://127.0.0.1:" + s.port() + "/app/user");
    }
}
