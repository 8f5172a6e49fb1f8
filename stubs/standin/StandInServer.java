// Part of the stand-in server that replaces the app's servers on this machine (REST api, Util
// endpoints, H5 pages, banner images and the websocket), all on 127.0.0.1, backed by Store.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String EMAIL = "^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$";
    static final String PWD = "^(?=.*[A-Za-z])(?=.*[0-9])[A-Za-z0-9]{6,16}$"; // letters and digits, as the app asks
    static final String[] REST_KEY = {"AES_KEY_16_BYTES", "a1i7z9g9m8a1f3s3"}, UTIL_KEY = {"YOUR_AES_KEY_16B", "YOUR_AES_IV_16BY"};
    static final SecureRandom RND = new SecureRandom();

    public final Store store = new Store();
    /** The http base without a trailing slash, e.g. http://127.0.0.1:18080 */
    public final String base;
    final Properties cfg = new Properties();
    final String apiPath;
    public final JsonObject app;
    final JsonArray lines;
    final HttpServer http;
    final WebSocketServer ws;

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    public static StandInServer start() throws Exception {
        return new StandInServer();
    }

    StandInServer() throws Exception {
        System.setProperty("java.awt.headless", "true");
        try (Reader r = Files.newBufferedReader(Path.of("src/main/assets/config.properties"))) { cfg.load(r); }
        URI api = URI.create(cfg.getProperty("api"));
        base = api.getScheme() + "://" + api.getAuthority();
        apiPath = api.getPath().endsWith("/") ? api.getPath() : api.getPath() + "/";
        JsonObject root = new JsonParser().parse(Files.readString(Path.of("stubs/standin/app.json")).replace("{base}", base)).getAsJsonObject();
        lines = root.getAsJsonArray("lines");
        app = root.getAsJsonObject("app");
        JsonArray banners = app.remove("banners").getAsJsonArray(); // the app wants strings of JSON
        for (JsonElement b : banners) b.getAsJsonObject().addProperty("banners", b.getAsJsonObject().get("banners").toString());
        app.addProperty("banners", banners.toString());

        http = HttpServer.create(new InetSocketAddress(api.getHost(), api.getPort()), 0);
        http.createContext("/", this::handle);
        http.start();

        URI w = URI.create(cfg.getProperty("ws"));
        CountDownLatch ready = new CountDownLatch(1);
        Exception[] wsFail = {null};
        ws = new WebSocketServer(new InetSocketAddress(w.getHost(), w.getPort())) {
            public void onOpen(WebSocket c, ClientHandshake h) { log("ws open " + h.getResourceDescriptor()); }
            public void onClose(WebSocket c, int code, String reason, boolean remote) { log("ws closed " + c.getResourceDescriptor()); }
            public void onMessage(WebSocket c, String m) {
                store.wsMessages.add(new Store.WsMessage(c.getResourceDescriptor(), m));
                log("ws message on " + c.getResourceDescriptor() + ": " + m);
            }
            public void onError(WebSocket c, Exception e) {
                log("ws error: " + e);
                if (c == null) { wsFail[0] = e; ready.countDown(); }
            }
            public void onStart() { ready.countDown(); }
        };
        ws.setReuseAddr(true);
        ws.start();
        ready.await(10, TimeUnit.SECONDS);
        if (wsFail[0] != null) { http.stop(0); throw wsFail[0]; }
        log("running: api " + cfg.getProperty("api") + ", websocket " + w.getHost() + ":" + w.getPort());
    }

    public void stop() {
        http.stop(0);
        try { ws.stop(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        log("stopped");
    }

    static void log(String s) { System.out.println("[stand-in] " + s); }

    // ---- HTTP ----

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            Map<String, String> f = form(ex.getRequestURI().getRawQuery(), new LinkedHashMap<>());
            String raw = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            form(raw, f);
            String blob = URLDecoder.decode(raw.substring(raw.indexOf('=') + 1), UTF_8); // loopj's "=<hex>"
            String header = ex.getRequestHeaders().getFirst("token");
            if (path.startsWith(apiPath + "api/")) {
                Map<String, Object> r = rest(path.substring(apiPath.length() + 4), f, header == null ? "" : header);
                log(ex.getRequestMethod() + " " + path + " -> " + r.get("code") + " " + r.get("msg"));
                send(ex, "text/plain; charset=utf-8", crypt(REST_KEY, GSON.toJson(r)).getBytes(UTF_8));
            } else if (path.equals(pathOf("lineUrl"))) {
                Store.Account a = session(ex.getRequestHeaders().getFirst("Authorization"));
                String why = a == null ? "Please log in again" : member(a) ? null : "Your membership has expired, please top up";
                Map<String, Object> r = why == null ? reply(0, lines, "") : reply(1, Map.of(), why);
                log("line list -> " + (why == null ? "ok" : why));
                send(ex, "text/plain; charset=utf-8", crypt(UTIL_KEY, GSON.toJson(r)).getBytes(UTF_8));
            } else if (path.equals(pathOf("loginUrl"))) {
                send(ex, "text/plain; charset=utf-8", crypt(UTIL_KEY, GSON.toJson(deviceLogin(decrypt(UTIL_KEY, blob)))).getBytes(UTF_8));
            } else if (path.equals(pathOf("postErrUrl"))) {
                // Crash reports are only decrypted and logged here; nothing is kept in Store, so
                // tests cannot read them back.
                log("crash report: " + decrypt(UTIL_KEY, blob));
                send(ex, "text/plain; charset=utf-8", "ok".getBytes(UTF_8));
            } else if (path.equals(pathOf("logoPath"))) {
                send(ex, "text/html; charset=utf-8", ("<html><body>NNN=" + crypt(UTIL_KEY, cfg.getProperty("api")) + "=NNN</body></html>").getBytes(UTF_8));
            } else if (path.startsWith("/h5/")) {
                // H5 pages are generated placeholders: a heading with the sanitised name, and only
                // the topup page adds three buttons that call the app's window.native payment
                // bridge.
                send(ex, "text/html; charset=utf-8", page(path.substring(4).replaceAll("[^\\w.-]", "")).getBytes(UTF_8));
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                String name = path.substring(5, path.length() - 4);
                // Banner images are placeholder fills, 640x240, coloured from the file name's
                // hash; OR-ing 0x404040 keeps each colour channel at 0x40 or more, so the same
                // name always gives the same, not too dark, colour.
                send(ex, "image/png", png(new BufferedImage(640, 240, BufferedImage.TYPE_INT_RGB), new Color(name.hashCode() | 0x404040), null));
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            log("error on " + path + ": " + e);
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    String pathOf(String key) { return URI.create(cfg.getProperty(key)).getPath(); }

    static Map<String, String> form(String s, Map<String, String> m) {
        if (s != null && !s.isEmpty()) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    static String crypt(String[] k, String text) throws Exception {
        return HexFormat.of().formatHex(cipher(k, Cipher.ENCRYPT_MODE).doFinal(text.getBytes(UTF_8)));
    }

    static String decrypt(String[] k, String hex) throws Exception {
        return new String(cipher(k, Cipher.DECRYPT_MODE).doFinal(HexFormat.of().parseHex(hex.trim())), UTF_8);
    }

    static Cipher cipher(String[] k, int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(k[0].getBytes(UTF_8), "AES"), new IvParameterSpec(k[1].getBytes(UTF_8)));
        return c;
    }

    // ---- REST api (paths after "api/") ----

    static Map<String, Object> reply(int code, Object data, String msg) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", code);
        r.put("data", data);
        r.put("msg", msg);
        return r;
    }

    static Map<String, Object> ok(Object data) { return reply(0, data, "success"); }

    static Map<String, Object> fail(String msg) { return reply(1, null, msg); }

    static final Map<String, Object> INVALID = reply(990010, null, "token invalid");

    Map<String, Object> rest(String p, Map<String, String> f, String header) throws Exception {
        String email = f.getOrDefault("email", "").trim().toLowerCase(), pwd = f.getOrDefault("pwd", "");
        String token = f.containsKey("token") ? f.get("token") : header;
        Store.Account a = session(token);
        switch (p) {
            case "app/ver": return ok(app);
            case "user/login": return login(email, pwd);
            case "user/info": return a == null ? INVALID : ok(user(a, token, false));
            case "app/lines": return a == null ? INVALID : ok(member(a) ? lines : new JsonArray()); // members only
            case "order/list": {
                if (a == null) return INVALID;
                List<Store.Order> all = new ArrayList<>(a.orders);
                all.sort(Comparator.comparingLong((Store.Order o) -> o.orderTime).reversed());
                int from = Math.min(Math.max(num(f.get("offset")), 0), all.size());
                return ok(Map.of("items", all.subList(from, Math.min(from + 20, all.size())), "limit", 20));
            }
            case "mail/code": {
                // No mail is sent: the six-digit code is only logged and kept in Store.mailCodes,
                // where tests read it through Store.lastMailCode.
                if (!email.matches(EMAIL)) return fail("Invalid email address");
                boolean known = store.accounts.containsKey(email);
                if ("true".equals(f.get("isRegister")) == known) return fail(known ? "Email already registered" : "Email not registered");
                String id = hex(16), code = String.format("%06d", RND.nextInt(1000000));
                store.mailCodes.put(id, new Store.MailCode(email, id, code));
                log("mail code for " + email + ": " + code);
                return ok(Map.of("captchaId", id, "captchaValue", "", "captchaData", ""));
            }
            case "captcha": return captcha();
            case "captcha/verify": {
                String want = store.captchas.remove(f.getOrDefault("captchaId", ""));
                return want != null && want.equalsIgnoreCase(f.getOrDefault("code", "").trim()) ? ok(null) : fail("Wrong captcha");
            }
            case "user/register": {
                if (!email.matches(EMAIL)) return fail("Invalid email address");
                if (store.accounts.containsKey(email)) return fail("Email already registered");
                if (!pwd.matches(PWD)) return fail("The password must be 6-16 letters and digits");
                if (!takeCode(f, email)) return fail("Wrong verification code");
                Store.Account n = newAccount(email, pwd, f.getOrDefault("inviteCode", "").trim());
                store.accounts.put(email, n);
                log("registered " + email + " (uid " + n.uid + ", invited by '" + n.invitedBy + "')");
                return ok(null);
            }
            case "user/pwresetRequest": {
                Store.Account u = store.accounts.get(email);
                if (u == null) return fail("Email not registered");
                if (!takeCode(f, email)) return fail("Wrong verification code");
                String t = hex(16);
                store.resetTokens.put(t, u);
                log("password reset token for " + email + ": " + t);
                return ok(user(u, t, false));
            }
            case "user/pwreset": {
                Store.Account u = store.resetTokens.containsKey(token) ? store.resetTokens.get(token) : a;
                if (u == null) return INVALID;
                if (!pwd.matches(PWD)) return fail("The password must be 6-16 letters and digits");
                store.resetTokens.remove(token);
                u.pwd = pwd;
                log("password changed for " + u.email);
                return ok(null);
            }
            case "user/logout":
                if (a == null) return INVALID;
                store.sessions.remove(token);
                log("logged out " + who(a));
                return ok(null);
            case "user/cancel": {
                Store.Account u = session(header);
                if (u == null) return INVALID;
                if (!u.email.isEmpty()) store.accounts.remove(u.email);
                store.guests.remove(u.uuid, u);
                store.sessions.values().removeIf(x -> x == u);
                store.resetTokens.values().removeIf(x -> x == u);
                log("account deleted: " + who(u));
                return ok(null);
            }
            case "feedback": {
                Store.Feedback fb = new Store.Feedback();
                fb.star = num(f.get("star")); fb.type = num(f.get("type")); fb.source = num(f.get("source"));
                fb.content = f.getOrDefault("content", "");
                fb.account = session(header);
                store.feedback.add(fb);
                log("feedback from " + (fb.account == null ? "anonymous" : who(fb.account)) + ": " + fb.star + " stars, " + fb.content);
                return ok(null);
            }
            // The purchase is only recorded in Store.purchases; no membership is granted, so the
            // account's expireTime stays as it was unless a test changes it.
            case "pay/google/notify": {
                Store.Purchase pu = new Store.Purchase();
                pu.orderId = f.get("orderId"); pu.purchaseId = f.get("purchaseId"); pu.purchaseToken = f.get("purchaseToken");
                pu.signature = f.get("signature"); pu.originalJson = f.get("originalJson");
                pu.account = session(header);
                store.purchases.add(pu);
                log("Google purchase recorded (grants nothing): order " + pu.orderId + " from " + (pu.account == null ? "unknown" : who(pu.account)));
                return ok(null);
            }
            default: return fail("Unknown request");
        }
    }

    Map<String, Object> login(String email, String pwd) {
        Store.Account a;
        if (email.isEmpty() && pwd.isEmpty()) {
            a = newAccount("", "", "");
            store.guests.put(a.uuid, a);
            log("guest account " + a.uuid + " (uid " + a.uid + ")");
        } else {
            a = store.accounts.get(email);
            if (a == null) return fail("User not registered");
            if (!a.pwd.equals(pwd)) return fail("Password mistake");
        }
        String t = newSession(a);
        return ok(user(a, t, false));
    }

    /** loginUrl: {"plat","channel","ver","uuid"} -> the device's guest account. */
    Map<String, Object> deviceLogin(String json) {
        JsonObject in = new JsonParser().parse(json).getAsJsonObject();
        String uuid = in.has("uuid") ? in.get("uuid").getAsString() : "";
        if (uuid.isEmpty()) return reply(1, Map.of(), "Missing device id");
        Store.Account a = store.guests.computeIfAbsent(uuid, u -> {
            Store.Account n = newAccount("", "", "");
            n.uuid = u;
            log("device account " + u + " (uid " + n.uid + ")");
            return n;
        });
        Map<String, Object> r = reply(0, user(a, newSession(a), true), "");
        log("device login " + uuid + " (" + in + ")");
        return r;
    }

    Store.Account newAccount(String email, String pwd, String invitedBy) {
        Store.Account a = new Store.Account();
        a.uid = store.nextUid.incrementAndGet();
        a.email = email;
        a.pwd = pwd;
        a.invitedBy = invitedBy;
        a.uuid = String.valueOf(1_000_000_000_000_000L + (RND.nextLong() & Long.MAX_VALUE) % 9_000_000_000_000_000L);
        a.inviteCode = hex(4).toUpperCase();
        return a;
    }

    String newSession(Store.Account a) {
        String t = hex(16);
        store.sessions.put(t, a);
        log("session for " + who(a) + ": " + t);
        return t;
    }

    boolean takeCode(Map<String, String> f, String email) {
        String id = f.getOrDefault("captchaId", "");
        Store.MailCode m = store.mailCodes.get(id);
        if (m == null || !m.email.equals(email) || !m.code.equals(f.getOrDefault("code", "").trim())) return false;
        store.mailCodes.remove(id);
        return true;
    }

    Store.Account session(String token) { return token == null || token.isEmpty() ? null : store.sessions.get(token); }

    static boolean member(Store.Account a) { return a.expireTime > System.currentTimeMillis() / 1000; }

    static String who(Store.Account a) { return a.email.isEmpty() ? "guest " + a.uuid : a.email; }

    static Map<String, Object> user(Store.Account a, String token, boolean dateText) {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("email", a.email);
        u.put("expireTime", dateText ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(a.expireTime * 1000)) : String.valueOf(a.expireTime));
        u.put("token", token);
        u.put("uuid", a.uuid);
        u.put("goodsId", a.goodsId);
        u.put("goodsName", a.goodsName);
        u.put("inviteCode", a.inviteCode);
        u.put("pwd", "");
        u.put("isNewPayer", a.orders.stream().anyMatch(o -> o.state == 1) ? 0 : 1);
        u.put("uid", a.uid);
        return u;
    }

    Map<String, Object> captcha() throws IOException {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", text = "";
        for (int i = 0; i < 4; i++) text += abc.charAt(RND.nextInt(abc.length()));
        String id = hex(16);
        store.captchas.put(id, text);
        log("captcha " + id + ": " + text);
        byte[] img = png(new BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB), new Color(0xEEF2F7), text);
        return ok(Map.of("captchaId", id, "captchaValue", "", "captchaData", "data:image/png;base64," + Base64.getEncoder().encodeToString(img)));
    }

    /** Fills the image with a colour, draws the text (if any) with some noise, and returns it as PNG. */
    static byte[] png(BufferedImage img, Color bg, String text) throws IOException {
        Graphics2D g = img.createGraphics();
        g.setColor(bg);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        if (text != null) {
            for (int i = 0; i < 6; i++) {
                g.setColor(new Color(RND.nextInt(0xFFFFFF)));
                g.drawLine(RND.nextInt(120), RND.nextInt(44), RND.nextInt(120), RND.nextInt(44));
            }
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
            for (int i = 0; i < text.length(); i++) {
                g.setColor(new Color(RND.nextInt(0x808080)));
                g.drawString(text.substring(i, i + 1), 10 + i * 26, 32 + RND.nextInt(8) - 4);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static String page(String name) {
        String body = "<h1>" + name + "</h1><p>This page is served by the stand-in server on this machine.</p>";
        if (name.equals("topup")) body += "<p><button onclick=\"window.native.googlePay(JSON.stringify({code:0,msg:'',data:"
                + "JSON.stringify({orderId:'SI'+Date.now(),productId:'vip_month'})}))\">Google Pay: 1 month</button></p>"
                + "<p><button onclick=\"window.native.zhifubaoPay(location.origin+'/h5/paypal')\">PayPal</button></p>"
                + "<p><button onclick=\"window.native.weixinPay('')\">WeChat Pay</button></p>";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + name + "</title></head><body>" + body + "</body></html>";
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static int num(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }
}
