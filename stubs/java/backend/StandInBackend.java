// Stand-in for the app's backend (the real one can't be had here): one HTTPS server on 127.0.0.1:443 for
// every backend name (stubs/hosts maps them here). Answers come from stubs/config.json, stubs/data and
// in-memory state. Only operator routes link a device code. No route, seed or setting makes a user VIP or
// gives reward time: only tests do, in-process, through `running`. Checkout never pays.
package backend;

import com.sun.net.httpserver.*;

import java.io.InputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static backend.Json.*;

public final class StandInBackend implements HttpHandler {
    private static final String M = "https://media.example";
    private static boolean started;
    /** The instance this JVM started (null when another process holds the port); tests set access through it. */
    private static StandInBackend running;
    /** Fields that grant access: /operator/user and seed users are refused them (403). */
    private static final List<String> GRANTS = List.of("vip_active", "lifetime_vip", "vip_expires_at", "vip_days_remaining",
            "access_tier", "free_reward_remaining_seconds", "trial_expires_at");

    private final Path dir = Paths.get(System.getProperty("stubs.dir", "stubs"));
    private final Path keystore = Paths.get(System.getProperty("stubs.keystore", "target/stubs/backend.p12"));
    private final Path apkPath = Paths.get(System.getProperty("stubs.apk", "target/apk/resources.ap_"));
    private static final String HOST = System.getProperty("stubs.ip", "127.0.0.1");
    private final int port = Integer.getInteger("stubs.port", 443);
    private final SecureRandom rnd = new SecureRandom();

    // State, guarded by this; reset() rebuilds it from the files.
    private Map<String, Object> config;
    private List<Object> channels, movies, series, orders = new ArrayList<>();
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>(), codes = new LinkedHashMap<>(), devices = new LinkedHashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>(), refreshTokens = new HashMap<>();
    private final Map<String, List<Object>> events = new LinkedHashMap<>();
    private final Set<String> acked = new HashSet<>();
    private byte[] wav;

    /** Starts the stand-in once per JVM (daemon threads); reuses a stand-in already on the port. */
    public static synchronized void startOnce() {
        if (started) return;
        started = true;
        StandInBackend b = new StandInBackend();
        Exception[] err = {null};
        Thread t = new Thread(() -> { try { b.start(); } catch (Exception e) { err[0] = e; } });
        t.setDaemon(true); // the server's dispatcher thread inherits it, so the JVM can still exit
        t.start();
        try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        if (err[0] instanceof BindException && b.portAnswers()) log("port " + b.port + " is taken: reusing the stand-in running there");
        else if (err[0] != null) { log("could not start: " + err[0]); err[0].printStackTrace(); }
        else running = b;
        // One handshake now, before Robolectric puts Conscrypt first among the JVM's security providers:
        // JSSE's session classes fail to initialise under it.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://tvapi.example/operator/state").openConnection();
            c.getResponseCode();
            c.disconnect();
        } catch (Exception e) { log("warm-up request failed: " + e); }
    }

    public static void main(String[] args) throws Exception { new StandInBackend().start(); }

    private boolean portAnswers() {
        try { new Socket(HOST, port).close(); return true; } catch (Exception e) { return false; }
    }

    private static void log(String s) { System.out.println("[stand-in] " + s); }

    private void start() throws Exception {
        reset();
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 64);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", this);
        s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in"); t.setDaemon(true); return t; }));
        s.start();
        log("HTTPS on " + HOST + ":" + port + " (data " + dir.toAbsolutePath() + ", key " + keystore + ")");
    }

    private synchronized void reset() throws Exception {
        config = map(parse(read("config.json")));
        channels = list(map(parse(read("data/channels.json"))).get("channels"));
        movies = list(map(parse(read("data/movies.json"))).get("movies"));
        series = list(map(parse(read("data/series.json"))).get("series"));
        for (Map<?, ?> m : List.of(users, codes, devices, accessTokens, refreshTokens, events)) m.clear();
        orders.clear();
        acked.clear();
        // media_seconds is clamped to 2..60 and falls back to 4 when it is missing or not a
        // number. For example, 120 gives 60 s, which is a WAV of 44 + 8000*2*60 = 960,044 bytes.
        wav = Media.wav((int) Math.max(2, Math.min(60, num(si(), "media_seconds", 4))));
        for (Object o : list(si().get("users"))) {
            var seed = map(o);
            String granted = grant(seed);
            if (granted == null) updateUser(seed);
            else log("seed user " + str(seed, "username") + " refused: " + granted + " grants access");
        }
    }

    private String read(String name) throws Exception { return Files.readString(dir.resolve(name)); }

    /** The first field of b that grants access, or null. */
    private static String grant(Map<String, Object> b) {
        for (String k : GRANTS) if (b.containsKey(k)) return k;
        return null;
    }

    private Map<String, Object> si() { return map(config.get("stand_in")); }

    // ---------------------------------------------------------------- HTTP plumbing

    private static final class Req {
        final HttpExchange x;
        final String method, host, path, body;
        final Map<String, String> q = new HashMap<>();

        Req(HttpExchange x) throws Exception {
            this.x = x;
            method = x.getRequestMethod().toUpperCase();
            // The port is cut off and the name is lower-cased, so Media-Portal.example:443 becomes
            // media-portal.example, the form that route's endsWith check matches.
            host = header("Host").replaceFirst(":\\d+$", "").toLowerCase();
            path = x.getRequestURI().getPath();
            String raw = x.getRequestURI().getRawQuery();
            for (String kv : raw == null ? new String[0] : raw.split("&")) {
                String[] p = kv.split("=", 2);
                // A repeated key keeps its last value, and a key without = maps to an empty
                // string.
                q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
            body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        String header(String n) { String v = x.getRequestHeaders().getFirst(n); return v == null ? "" : v.trim(); }
        Map<String, Object> json() { return obj(body); }
        String bearer() { String a = header("Authorization"); return a.regionMatches(true, 0, "Bearer ", 0, 7) ? a.substring(7).trim() : ""; }
        String q(String k) { return q.getOrDefault(k, "").trim(); }
        boolean post() { return "POST".equals(method); }
    }

    @Override
    public void handle(HttpExchange x) {
        long t0 = System.currentTimeMillis();
        int code = 500;
        try {
            code = route(new Req(x));
        } catch (Exception e) {
            e.printStackTrace();
            try { send(x, 500, "application/json", write(err("SERVER_ERROR", e.toString())).getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) { }
        } finally {
            x.close();
            String what = x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Host") + x.getRequestURI();
            log((what.length() > 140 ? what.substring(0, 140) + "…" : what) + " -> " + code + " (" + (System.currentTimeMillis() - t0) + " ms)");
        }
    }

    /** Full bodies only (a client asking for a range gets 200 and skips); HEAD gets the headers. */
    private static int send(HttpExchange x, int code, String type, byte[] b) throws Exception {
        x.getResponseHeaders().set("Content-Type", type);
        x.getResponseHeaders().set("Cache-Control", "no-store");
        boolean head = "HEAD".equalsIgnoreCase(x.getRequestMethod());
        if (head) x.getResponseHeaders().set("Content-Length", String.valueOf(b.length));
        // A length of -1 tells HttpExchange that no body follows, and it is used both for HEAD and
        // for empty bodies. For HEAD, Content-Length is set by hand above so the headers still
        // give the size.
        x.sendResponseHeaders(code, head || b.length == 0 ? -1 : b.length);
        if (!head) x.getResponseBody().write(b);
        return code;
    }

    private static int json(Req r, int code, Object body) throws Exception {
        return send(r.x, code, "application/json; charset=utf-8", write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> err(String code, String msg) { return of("success", false, "code", code, "message", msg); }

    private static final Map<String, Object> OK = of("success", true);

    private static String now() { return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(); }

    private static String or(Map<String, Object> m, String k, String def) { return m.containsKey(k) ? str(m, k) : def; }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        return String.format("%0" + bytes * 2 + "x", new java.math.BigInteger(1, b));
    }

    // ---------------------------------------------------------------- routes

    private int route(Req r) throws Exception {
        String p = r.path;
        if (p.startsWith("/broken/")) return json(r, 404, err("NOT_FOUND", "stream offline"));
        if (p.startsWith("/live/") || p.startsWith("/vod/") || p.startsWith("/api/iptv/stream/")) {
            boolean authed;
            synchronized (this) { authed = userByToken(r) != null; }
            if (r.host.endsWith("media-portal.example") && !authed) return json(r, 401, err("AUTH_REQUIRED", "Bearer token required"));
            // Every stream path gets the same silent WAV, whatever its slug. Only hosts ending in
            // media-portal.example require a bearer token, and it only needs to be one this server
            // issued.
            return send(r.x, 200, "audio/wav", wav);
        }
        if (p.startsWith("/img/")) return send(r.x, 200, "image/png", Media.png(p));
        if (p.startsWith("/downloads/") && p.endsWith(".apk")) return send(r.x, 200, "application/vnd.android.package-archive", Media.apk(apkPath));
        if (p.startsWith("/v1/create-qr-code")) {
            if (r.q("data").isEmpty()) return json(r, 400, err("DATA_REQUIRED", "data is missing"));
            String[] wh = r.q.getOrDefault("size", "200x200").split("x");
            // size=300x150 gives 300 by 150 and a bare 300 gives 300 by 300. Each side is clamped
            // to 50..1000, and text that is not a number gives 200.
            return send(r.x, 200, "image/png", Media.qr(r.q("data"), size(wh[0]), size(wh[wh.length - 1])));
        }
        // Catalog, auth and operator routes run under the instance lock. The stream routes above
        // take the lock only for the token lookup, and the image and QR routes do not take it at
        // all.
        synchronized (this) { return api(r); }
    }

    private static int size(String v) {
        try { return Math.max(50, Math.min(1000, Integer.parseInt(v.trim()))); } catch (Exception e) { return 200; }
    }

    private int api(Req r) throws Exception {
        String p = r.path;
        if (p.startsWith("/operator/")) return operator(r);
        // Only these routes check the build, and a missing, zero or non-numeric X-App-Build
        // passes. With min_build 120, build 115 gets 426 and build 120 passes.
        if ((p.startsWith("/api/iptv/") || p.equals("/api/auth/refresh")) && outdated(r)) return json(r, 426, upgradeRequired());
        boolean authed = userByToken(r) != null;
        List<Object> out = new ArrayList<>();
        switch (p) {
            case "/api/auth/register": return register(r);
            case "/api/auth/refresh": return refresh(r);
            case "/api/auth/google-poll": return googlePoll(r);
            case "/api/seriexion/satellite":
            case "/api/service/satellite": return r.post() ? satellitePost(r) : satellite(r);
            case "/api/seriexion/linear-channel": return linear(r);
            case "/api/rewards": return rewards(r);
            case "/api/payments/tv-checkout-token": return r.post() ? checkoutCreate(r) : checkoutPoll(r);
            case "/api/payments/orders": return orders(r);
            case "/api/seriexion/analytics": record("analytics", r, r.json()); return json(r, 200, OK);
            case "/api/chat/messages": record("chat", r, r.json()); return json(r, 201, OK);
            case "/api/requests": record("requests", r, r.json()); return json(r, 201, OK);
            case "/api/iptv/channels":
                if ("1".equals(r.q("favorites"))) return favorites(r);
                for (Object c : channels) out.add(channelJson(map(c)));
                return json(r, 200, of("success", true, "channels", out));
            case "/api/iptv/movies":
                for (Object m : movies) out.add(movieJson(map(m), authed));
                return json(r, 200, of("success", true, "movies", out));
            case "/api/iptv/series":
                for (Object s : series) out.add(seriesJson(map(s), authed, false));
                return json(r, 200, of("success", true, "series", out));
            default:
        }
        if (p.startsWith("/api/iptv/series/")) {
            String key = p.substring("/api/iptv/series/".length());
            for (Object s : series)
                if (key.equalsIgnoreCase(str(map(s), "slug")) || key.equalsIgnoreCase(str(map(s), "id")))
                    return json(r, 200, of("success", true, "series", seriesJson(map(s), authed, true)));
            return json(r, 404, err("SERIES_NOT_FOUND", key));
        }
        return json(r, 404, err("NOT_FOUND", r.method + " " + p));
    }

    // ---- versions: X-App-Build below app_releases_config.tv.min_build gets 426 on ConfigManager's routes

    private Map<String, Object> tvRelease() { return map(map(config.get("app_releases_config")).get("tv")); }

    private boolean outdated(Req r) {
        try { long b = Long.parseLong(r.header("X-App-Build")); return b > 0 && b < num(tvRelease(), "min_build", 0); }
        catch (NumberFormatException e) { return false; }
    }

    private Map<String, Object> upgradeRequired() throws Exception {
        var tv = tvRelease();
        return of("success", false, "code", "UPDATE_REQUIRED", "version", str(tv, "version"), "latest_build", num(tv, "build", 0),
                "min_build", num(tv, "min_build", 0), "mandatory", true, "download_url", str(tv, "download_url"),
                "sha256", releaseSha(tv), "message", "Tu versión ya no es compatible. Actualiza para continuar.");
    }

    /** The config's sha256, or (when empty) the checksum of the APK this server serves. */
    private String releaseSha(Map<String, Object> tv) throws Exception {
        return str(tv, "sha256").isEmpty() ? Media.sha256(Media.apk(apkPath)) : str(tv, "sha256");
    }

    // ---- users and tokens

    private Map<String, Object> userByToken(Req r) {
        String name = accessTokens.get(r.bearer());
        return name == null ? null : users.get(name);
    }

    private Map<String, Object> userByEmail(String email) {
        for (var u : users.values()) if (!email.isEmpty() && email.equalsIgnoreCase(str(u, "email"))) return u;
        return null;
    }

    /** Creates the user when missing (with tokens), then applies every given field. */
    private Map<String, Object> updateUser(Map<String, Object> b) {
        String name = str(b, "username").trim().toLowerCase();
        var u = users.get(name);
        if (u == null) {
            // Ids count users, so the third new user gets u3. reset clears the map, and numbering
            // then starts again at u1.
            users.put(name, u = of("id", "u" + (users.size() + 1), "username", name, "email", name + "@example.test", "created_at", now(),
                    "trial_expires_at", Instant.now().plus(num(si(), "trial_days", 7), ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString(),
                    "trial_expired", false, "vip_active", false, "lifetime_vip", false, "vip_expires_at", "", "vip_days_remaining", -1L,
                    "payment_hold", false, "blocked", false, "access_tier", "", "free_reward_remaining_seconds", 0L, "favorites", new ArrayList<>()));
            issueTokens(u);
        }
        for (var e : b.entrySet()) if (!e.getKey().equals("username") && e.getValue() != null) u.put(e.getKey(), copy(e.getValue()));
        return u;
    }

    /** Access tokens look like JWTs (the app wants a "."); old ones stay valid, refresh tokens rotate. */
    private String[] issueTokens(Map<String, Object> u) {
        String name = str(u, "username"), claims = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(write(of("sub", name, "iat", Instant.now().getEpochSecond())).getBytes(StandardCharsets.UTF_8));
        // hex(16) gives 32 hex digits and hex(24) gives 48, so tokens read sx.<claims>.<32 hex>
        // and rt.<48 hex>.
        String access = "sx." + claims + "." + hex(16), refresh = "rt." + hex(24);
        accessTokens.put(access, name);
        refreshTokens.put(refresh, name);
        u.put("access_token", access);
        u.put("refresh_token", refresh);
        return new String[] {access, refresh};
    }

    /** stand_in.suspended_users lists suspended usernames or emails. */
    private boolean suspended(Object... names) {
        for (Object v : list(si().get("suspended_users"))) for (Object n : names) if (String.valueOf(v).equalsIgnoreCase(String.valueOf(n))) return true;
        return false;
    }

    private boolean suspended(Map<String, Object> u) { return u != null && suspended(u.get("username"), u.get("email")); }

    private boolean expired(Map<String, Object> u) {
        if (bool(u, "trial_expired") || suspended(u)) return true;
        try { return Instant.parse(str(u, "trial_expires_at")).isBefore(Instant.now()); } catch (Exception e) { return false; }
    }

    private static Long vipDays(Map<String, Object> u) {
        long d = num(u, "vip_days_remaining", -1);
        try { if (d < 0) d = Math.max(0, ChronoUnit.DAYS.between(Instant.now(), Instant.parse(str(u, "vip_expires_at")))); }
        catch (Exception ignored) { }
        return bool(u, "vip_active") && d >= 0 ? d : null; // null: key left out, the app reads -1
    }

    private boolean pending(Map<String, Object> u) { return !bool(u, "vip_active") && (expired(u) || bool(u, "payment_hold")); }

    /** The user object of register and google-poll (isVIP boolean, is_vip int 1/0). */
    private Map<String, Object> userJson(Map<String, Object> u) {
        boolean vip = bool(u, "vip_active");
        return of("username", str(u, "username"), "email", str(u, "email"), "isVIP", vip, "is_vip", vip ? 1 : 0,
                "is_lifetime_vip", bool(u, "lifetime_vip"), "vip_days_remaining", vipDays(u), "trial_expires_at", str(u, "trial_expires_at"),
                "trial_expired", expired(u), "payment_verification_hold", bool(u, "payment_hold"), "payment_pending", pending(u));
    }

    /** user_vip_status of the satellite answer (is_vip boolean here); a guest device is on a running trial. */
    private Map<String, Object> vipStatus(Map<String, Object> u) {
        if (u == null) return of("is_vip", false, "trial_expired", false, "payment_verification_hold", false, "can_play_restricted", true,
                "payment_pending", false, "trial_status", "guest");
        boolean vip = bool(u, "vip_active"), susp = suspended(u), hold = bool(u, "payment_hold"), blocked = susp || bool(u, "blocked");
        // The status is chosen in this order: suspended, then VIP, then blocked, payment hold,
        // expired trial, and otherwise trial. A VIP who is blocked but not suspended still reads
        // vip.
        String status = susp ? "blocked" : vip ? "vip" : blocked ? "blocked" : hold ? "payment_hold" : expired(u) ? "expired" : "trial";
        return of("is_vip", vip, "is_lifetime_vip", bool(u, "lifetime_vip"), "trial_expired", expired(u), "payment_verification_hold", hold,
                "can_play_restricted", vip && !susp || !blocked, "payment_pending", pending(u), "trial_status", status,
                "expires_at", str(u, vip ? "vip_expires_at" : "trial_expires_at"), "vip_days_remaining", vipDays(u));
    }

    private int register(Req r) throws Exception {
        var b = r.json();
        String name = str(b, "username").trim().toLowerCase(), email = str(b, "email").trim();
        var byEmail = userByEmail(email);
        int code = 409;
        Map<String, Object> out;
        if (name.isEmpty() || !email.contains("@")) { code = 400; out = err("INVALID_INPUT", "username and email are required"); }
        else if (suspended(name, email) || suspended(users.get(name)) || suspended(byEmail)) {
            code = 403; out = err("ACCOUNT_SUSPENDED_EXPIRED", "Cuenta suspendida: la prueba gratuita expiró.");
        } else if (byEmail != null) out = err("ACCOUNT_EXISTS", "Esta cuenta ya existe; entra con el código QR.");
        else if (users.containsKey(name)) out = err("USERNAME_EXISTS", "El nombre de usuario ya está en uso.");
        else {
            var u = updateUser(of("username", name, "email", email));
            code = 201;
            out = of("success", true, "requiresVerification", false, "token", u.get("access_token"), "accessToken", u.get("access_token"),
                    "refreshToken", u.get("refresh_token"), "user", userJson(u));
        }
        record("registrations", r, of("username", name, "email", email, "status", (long) code));
        return json(r, code, out);
    }

    private int refresh(Req r) throws Exception {
        var b = r.json();
        // remove makes each refresh token usable once. The snake_case field wins over refreshToken
        // whenever it is present, even when it is empty.
        String name = refreshTokens.remove(or(b, "refresh_token", str(b, "refreshToken")));
        record("token_refreshes", r, of("username", name, "ok", name != null));
        if (name == null) return json(r, 401, err("INVALID_REFRESH_TOKEN", "unknown or already used"));
        var t = issueTokens(users.get(name));
        return json(r, 200, of("success", true, "access_token", t[0], "refresh_token", t[1]));
    }

    private int googlePoll(Req r) throws Exception {
        if (r.q("device_code").isEmpty()) return json(r, 400, err("DEVICE_CODE_REQUIRED", "device_code is missing"));
        var c = codes.computeIfAbsent(r.q("device_code"), k -> of("device_code", k, "status", "pending"));
        c.put("last_poll", now());
        if (!"linked".equals(c.get("status"))) return json(r, 200, of("success", true, "authenticated", false, "status", c.get("status")));
        var u = users.get(str(c, "username"));
        var t = issueTokens(u);
        c.put("status", "delivered"); // one sign-in per link
        return json(r, 200, of("success", true, "authenticated", true, "token", t[0], "accessToken", t[0], "refreshToken", t[1], "user", userJson(u)));
    }

    // ---- satellite

    private int satellite(Req r) throws Exception {
        var u = userByToken(r);
        if (u == null) u = users.get(r.q("user").replaceFirst("^@", "").toLowerCase());
        if (u == null) u = userByEmail(r.q("email"));
        String sid = r.q("sid");
        if (!sid.isEmpty()) devices.put(sid, of("sid", sid, "user", u != null ? u.get("username") : r.q("user"), "channel", r.q("channel"),
                "playback_state", r.q("playback_state"), "build", r.q("build"), "last_seen", now()));
        var root = map(copy(config));
        root.remove("stand_in");
        root.remove("_about");
        var tv = map(map(root.get("app_releases_config")).get("tv"));
        if (!tv.isEmpty()) tv.put("sha256", releaseSha(tv));
        var pc = map(root.get("seriexion_platform_control"));
        // Acks are keyed by sid and command id, so a command that one device acked still reaches
        // the other devices. An empty sid matches acks sent with an empty device_key.
        list(pc.get("pending_commands")).removeIf(c -> acked.contains(sid + "|" + str(map(c), "id"))); // this device acked it
        root.putAll(of("user_vip_status", vipStatus(u), "success", true, "server_time", now()));
        return json(r, 200, root);
    }

    private int satellitePost(Req r) throws Exception {
        var b = r.json();
        String op = str(b, "op");
        if (op.equals("command_ack")) acked.add(str(b, "device_key") + "|" + str(b, "command_id"));
        record(op.equals("command_ack") ? "command_acks" : op.equals("ota_event") ? "ota_events" : "satellite_posts", r, b);
        return json(r, 200, OK);
    }

    // ---- catalog: left-out fields get defaults; auth_only items carry their link only for signed-in callers

    private static Map<String, Object> channelJson(Map<String, Object> c) {
        String s = str(c, "slug");
        return of("id", str(c, "id"), "name", str(c, "name"), "slug", s, "category", str(c, "category"), "country", str(c, "country"),
                "logo", or(c, "logo", M + "/img/logo-" + s + ".png"), "url", or(c, "url", M + "/live/" + s + ".wav"),
                "quality", or(c, "quality", "HD"), "featured", bool(c, "featured"), "playable", !"false".equals(str(c, "playable")),
                "status_badge", or(c, "status_badge", "EN VIVO"), "status_text", or(c, "status_text", "Señal estable"),
                "referer", str(c, "referer"), "backup_streams", list(c.get("backup_streams")), "language", or(c, "language", "es"));
    }

    private static Map<String, Object> movieJson(Map<String, Object> m, boolean authed) {
        String s = str(m, "slug");
        return of("id", str(m, "id"), "slug", s, "title", str(m, "title"), "year", str(m, "year"), "genre", str(m, "genre"),
                "synopsis", str(m, "synopsis"), "duration", str(m, "duration"), "poster", or(m, "poster", M + "/img/poster-" + s + ".png"),
                "backdrop", or(m, "backdrop", M + "/img/backdrop-" + s + ".png"),
                "video_url", bool(m, "auth_only") && !authed ? "" : or(m, "video_url", M + "/vod/" + s + ".wav"),
                "is_4k", bool(m, "is_4k"), "featured", bool(m, "featured"));
    }

    private static Map<String, Object> seriesJson(Map<String, Object> s, boolean authed, boolean withEpisodes) {
        String slug = str(s, "slug"), poster = or(s, "poster", M + "/img/poster-" + slug + ".png");
        boolean k4 = bool(s, "is_4k"), auth = bool(s, "auth_only");
        List<Object> eps = new ArrayList<>();
        Set<Long> seasons = new HashSet<>();
        for (Object o : list(s.get("episodes"))) {
            var e = map(o);
            long se = num(e, "season", 1), ep = num(e, "episode", 1), sec = num(e, "duration_sec", 2400 + 60 * ep);
            String key = slug + "-s" + se + "e" + ep; // auth_only series: relative paths (media-portal.example, Bearer)
            seasons.add(se);
            eps.add(of("id", or(e, "id", key), "season", se, "episode", ep, "code", String.format("S%02dE%02d", se, ep),
                    "title", str(e, "title"), "synopsis", or(e, "synopsis", str(s, "title") + ", temporada " + se + ", episodio " + ep + "."),
                    "duration", sec / 60 + " min", "duration_sec", sec, "resolution", k4 ? "4K" : "1080p", "is_4k", k4,
                    "video_url", auth && !authed ? "" : or(e, "video_url", (auth ? "" : M) + "/vod/" + key + ".wav"),
                    "thumb", or(e, "thumb", M + "/img/thumb-" + key + ".png"), "poster", poster));
        }
        var out = of("id", str(s, "id"), "slug", slug, "title", str(s, "title"), "year", str(s, "year"), "genre", str(s, "genre"),
                "synopsis", str(s, "synopsis"), "poster", poster, "backdrop", or(s, "backdrop", M + "/img/backdrop-" + slug + ".png"),
                "total_seasons", (long) seasons.size(), "total_episodes", (long) eps.size(), "status", str(s, "status"), "is_4k", k4);
        if (withEpisodes) out.put("episodes", eps);
        return out;
    }

    private int favorites(Req r) throws Exception {
        var u = userByToken(r);
        if (u == null) return json(r, 401, of("ok", false, "success", false, "code", "AUTH_REQUIRED"));
        if (r.post()) { // {"slug": "...", "is_favorite": bool}, or {"favorites": [...]} to replace them all
            var b = r.json();
            if (b.containsKey("favorites")) u.put("favorites", copy(list(b.get("favorites"))));
            String key = or(b, "slug", str(b, "id"));
            list(u.get("favorites")).remove(key);
            if (!key.isEmpty() && !"false".equals(str(b, "is_favorite"))) list(u.get("favorites")).add(key);
            record("favorites", r, b);
        }
        return json(r, 200, of("ok", true, "success", true, "favorites", u.get("favorites")));
    }

    // ---- linear channel, rewards, payments

    private int linear(Req r) throws Exception {
        var lc = map(si().get("linear_channel"));
        var u = userByToken(r);
        // A locked linear_channel setting wins, and an empty access_state is read as
        // TRIAL_EXPIRED. Otherwise guests and unsuspended VIPs play, and other users are checked
        // for suspension, then payment hold, then expiry, then blocking.
        String state = bool(lc, "locked") ? or(lc, "access_state", "").replaceFirst("^$", "TRIAL_EXPIRED")
                : u == null || bool(u, "vip_active") && !suspended(u) ? "" : suspended(u) ? "ACCOUNT_SUSPENDED"
                : bool(u, "payment_hold") ? "PAYMENT_VERIFICATION_HOLD" : expired(u) ? "TRIAL_EXPIRED" : bool(u, "blocked") ? "PREVIEW_LIMIT_REACHED" : "";
        if (!state.isEmpty()) return json(r, 200, of("success", true, "locked", true, "access_state", state));
        List<Map<String, Object>> open = new ArrayList<>(); // the schedule: each movie with a public link in turn
        for (Object m : movies) if (!str(movieJson(map(m), false), "video_url").isEmpty()) open.add(map(m));
        long seg = Math.max(1, num(lc, "segment_seconds", 4)), t = Instant.now().getEpochSecond();
        // Each open movie plays for seg seconds in turn. At t = 1000 with seg 4 and three open
        // movies, 1000/4 = 250 and 250 % 3 = 1, which picks the second movie with seek_offset 0.
        // When no movie has a public link, the modulo by zero throws and the request answers 500.
        var cur = open.get((int) (t / seg % open.size()));
        return json(r, 200, of("success", true, "locked", false, "access_state", "ACTIVE", "channel", of("name", "SerieXion 24/7",
                "current_segment", of("media_url", "/api/iptv/stream/" + str(cur, "slug") + ".wav", "seek_offset", t % seg, "title", str(cur, "title")))));
    }

    private int rewards(Req r) throws Exception {
        var u = userByToken(r);
        var rw = map(si().get("rewards"));
        if (u == null) return json(r, 401, err("AUTH_REQUIRED", "sign in to see rewards"));
        // An explicit access_tier wins; otherwise the tier is VIP or FREE according to vip_active,
        // and only VIP needs no ads.
        String tier = or(u, "access_tier", "").isEmpty() ? bool(u, "vip_active") ? "VIP" : "FREE" : str(u, "access_tier");
        return json(r, 200, of("success", true, "access_tier", tier, "free_reward_remaining_seconds", num(u, "free_reward_remaining_seconds", 0),
                "ads_required", !"VIP".equalsIgnoreCase(tier), "tasks", list(rw.get("tasks")), "publications", list(rw.get("publications")),
                "vip_cta", of("pay_url", or(rw, "pay_url", "https://tvservice.example/pay"))));
    }

    private int checkoutCreate(Req r) throws Exception {
        var b = r.json();
        String token = "ck_" + hex(12), plan = or(b, "plan_code", "monthly_vip");
        var order = of("order_code", "SX-" + (1001 + orders.size()), "status", "pending_payment", "status_label", "Pendiente de pago",
                "plan_code", plan, "plan_title", plan.equals("monthly_vip") ? "VIP Mensual" : plan,
                "username", str(b, "username").replaceFirst("^@", ""), "token", token, "created_at", now());
        // Orders go in at index 0, so the newest comes first. Order codes count up from SX-1001 by
        // list size, and reset empties the list.
        orders.add(0, order);
        record("checkouts", r, b);
        return json(r, 201, of("success", true, "token", token, "order_code", order.get("order_code"), "status", "pending",
                "checkout_url", "https://tvportal.example/pay/checkout?token=" + token));
    }

    /** Never paid: the order stays pending; vip_active only mirrors the account (only a test sets it). */
    private int checkoutPoll(Req r) throws Exception {
        for (Object o : orders) {
            var order = map(o);
            if (!r.q("token").equals(order.get("token"))) continue;
            var u = users.get(str(order, "username").toLowerCase());
            order.put("last_poll", now());
            return json(r, 200, of("success", true, "status", "pending", "paid", false, "vip_active", u != null && bool(u, "vip_active")));
        }
        return json(r, 404, of("success", false, "code", "TOKEN_NOT_FOUND", "vip_active", false));
    }

    private int orders(Req r) throws Exception {
        String name = r.q("username").replaceFirst("^@", "");
        List<Object> mine = new ArrayList<>();
        for (Object o : orders) if (name.equalsIgnoreCase(str(map(o), "username"))) mine.add(o);
        // An empty username returns an empty list, even though orders created without a username
        // would match it.
        return json(r, 200, of("success", true, "orders", name.isEmpty() ? List.of() : mine));
    }

    private void record(String kind, Req r, Map<String, Object> body) {
        var u = userByToken(r);
        var e = new LinkedHashMap<>(body);
        e.putAll(of("_at", now(), "_host", r.host, "_user", u == null ? null : u.get("username")));
        events.computeIfAbsent(kind, k -> new ArrayList<>()).add(e);
    }

    // ---- operator routes (tests and humans)

    private int operator(Req r) throws Exception {
        var b = r.json();
        if (r.path.equals("/operator/state")) return json(r, 200, of("success", true, "users", users.values(), "device_codes", codes.values(),
                "devices", devices.values(), "orders", orders, "events", events, "config", config));
        if (!r.post()) return json(r, 405, err("METHOD_NOT_ALLOWED", "use POST"));
        switch (r.path) {
            case "/operator/user":
                if (str(b, "username").isEmpty()) return json(r, 400, err("USERNAME_REQUIRED", "username is missing"));
                String granted = grant(b);
                if (granted != null) return json(r, 403, err("ACCESS_GRANT_REFUSED", granted + ": no route grants access; only tests do, in-process"));
                return json(r, 200, of("success", true, "user", updateUser(b)));
            case "/operator/link-device":
                if (str(b, "device_code").isEmpty() || str(b, "username").isEmpty()) return json(r, 400, err("FIELDS_REQUIRED", "device_code, username"));
                var u = updateUser(of("username", b.get("username"), "email", b.get("email")));
                var c = codes.computeIfAbsent(str(b, "device_code"), k -> of("device_code", k));
                // Linking creates the user when it is missing and marks the code linked.
                // googlePoll then signs that user in once.
                c.putAll(of("status", "linked", "username", u.get("username"), "linked_at", now()));
                record("device_links", r, b);
                return json(r, 200, of("success", true, "device_code", c, "user", u));
            case "/operator/config":
                merge(config, b);
                wav = Media.wav((int) Math.max(2, Math.min(60, num(si(), "media_seconds", 4)))); // a new media length applies at once
                return json(r, 200, of("success", true, "config", config));
            case "/operator/reset":
                reset();
                return json(r, 200, OK);
            default:
                return json(r, 404, err("NOT_FOUND", r.path));
        }
    }
}
