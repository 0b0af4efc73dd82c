// STAND-IN: this is not the app's real backend, which can't be had here. It is a small working
// replacement on the JDK's HTTP server that keeps its data in memory and answers only the
// endpoints the app calls, with the fields the app reads, computed from what it was sent.
// Each area adds its endpoints in a class of its own (AuthEndpoints, ...) registered below.
package com.rennetro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendServer {
    /** The port that R.string.auth_backend_base_url names on this machine. */
    public static final int DEFAULT_PORT = 18080;
    /** The support account, there from the start; R.string.support_conversation_lookup_keyword names its address. */
    public static final String SUPPORT_EMAIL = "support@rennetro.example";
    private static BackendServer shared;
    private static final DateTimeFormatter TIME =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    public interface Handler {
        void handle(Exchange ex) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.parts = pattern.split("/");
            this.handler = handler;
        }

        Map<String, String> match(String method, String path) {
            if (!this.method.equals(method)) return null;
            String[] p = path.split("/");
            if (p.length != parts.length) return null;
            Map<String, String> vars = new LinkedHashMap<>();
            for (int i = 0; i < p.length; i++) {
                if (parts[i].startsWith("{")) vars.put(parts[i].substring(1, parts[i].length() - 1), decode(p[i]));
                else if (!parts[i].equals(p[i])) return null;
            }
            return vars;
        }
    }

    public final Accounts accounts = new Accounts();
    private final AtomicLong ids = new AtomicLong(1000);
    private final List<Route> routes = new ArrayList<>();
    private final HttpServer http;

    public BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::dispatch);
        // Its password is unknown until it is reset with an e-mail code.
        String supportId = newId("u");
        accounts.users.put(supportId, new JSONObject(Map.of("id", supportId, "displayName", "RenneTro 客服",
            "email", SUPPORT_EMAIL, "password", UUID.randomUUID().toString())));
        AuthEndpoints.register(this);
        MeetingEndpoints.register(this);
        AssistantEndpoints.register(this);
        ProfileEndpoints.register(this);
        FriendEndpoints.register(this);
        ImEndpoints.register(this);
        ModelEndpoints.register(this);
    }

    /** Started once per JVM (tests share it). */
    public static synchronized BackendServer startShared() throws IOException {
        if (shared == null) {
            shared = new BackendServer(DEFAULT_PORT);
            shared.http.start();
        }
        return shared;
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        server.http.start();
        System.out.println("Stand-in backend on http://127.0.0.1:" + server.http.getAddress().getPort());
    }

    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    /** Every time handed out: UTC with millisecond fractions, the form the app's parsers read. */
    public static String time(Instant t) {
        return TIME.format(t);
    }

    public static String now() {
        return time(Instant.now());
    }

    public String newId(String prefix) {
        return prefix + ids.incrementAndGet();
    }

    private void dispatch(HttpExchange http) {
        Exchange ex = new Exchange(this, http);
        try {
            answer(ex);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            http.close();
        }
    }

    private void answer(Exchange ex) throws Exception {
        HttpExchange http = ex.http;
        try {
            for (Route r : routes) {
                Map<String, String> vars = r.match(http.getRequestMethod(), http.getRequestURI().getRawPath());
                if (vars != null) {
                    ex.vars = vars;
                    r.handler.handle(ex);
                    return;
                }
            }
            ex.error(404, "not found: " + http.getRequestURI().getPath());
        } catch (HttpError e) {
            ex.error(e.status, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            ex.error(500, String.valueOf(e.getMessage()));
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Thrown by a handler to answer with an error body {"ok":false,"error":message}. */
    public static final class HttpError extends RuntimeException {
        final int status;

        public HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request and its answer. */
    public static final class Exchange {
        public final BackendServer server;
        public final HttpExchange http;
        Map<String, String> vars = Map.of();
        private byte[] body;

        Exchange(BackendServer server, HttpExchange http) {
            this.server = server;
            this.http = http;
        }

        public String var(String name) {
            return vars.get(name);
        }

        public String query(String name) {
            String raw = http.getRequestURI().getRawQuery();
            if (raw == null) return null;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                if (k.equals(name)) return eq < 0 ? "" : decode(pair.substring(eq + 1));
            }
            return null;
        }

        public int queryInt(String name, int fallback) {
            String v = query(name);
            try {
                return v == null || v.isBlank() ? fallback : Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        public byte[] body() throws IOException {
            if (body == null) body = http.getRequestBody().readAllBytes();
            return body;
        }

        public JSONObject json() throws Exception {
            String text = new String(body(), StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }

        /** multipart/form-data: part name to its bytes (text fields as UTF-8). */
        public Map<String, byte[]> multipart() throws IOException {
            String type = http.getRequestHeaders().getFirst("Content-Type");
            Map<String, byte[]> parts = new LinkedHashMap<>();
            if (type == null || !type.contains("boundary=")) return parts;
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
            byte[] data = body();
            String latin = new String(data, StandardCharsets.ISO_8859_1);
            int pos = latin.indexOf(boundary);
            while (pos >= 0) {
                int headerStart = pos + boundary.length() + 2;
                int headerEnd = latin.indexOf("\r\n\r\n", headerStart);
                int next = latin.indexOf("\r\n" + boundary, headerStart);
                if (headerEnd < 0 || next < 0) break;
                String headers = new String(data, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                java.util.regex.Matcher f = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (m.find()) {
                    byte[] value = java.util.Arrays.copyOfRange(data, headerEnd + 4, next);
                    parts.put(m.group(1), value);
                    if (f.find()) parts.put(m.group(1) + ".filename", f.group(1).getBytes(StandardCharsets.UTF_8));
                }
                pos = next + 2;
            }
            return parts;
        }

        public String header(String name) {
            return http.getRequestHeaders().getFirst(name);
        }

        /** The signed-in user: the bearer token or lc_session cookie, else X-App-User-Id; null if none. */
        public String userId() throws Exception {
            String token = null;
            String auth = header("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) token = auth.substring(7).trim();
            String cookie = header("Cookie");
            if (token == null && cookie != null) {
                for (String c : cookie.split(";")) {
                    if (c.trim().startsWith("lc_session=")) token = c.trim().substring(11);
                }
            }
            if (token != null) {
                String user = server.accounts.userForToken(token);
                if (user != null) return user;
            }
            String header = header("X-App-User-Id");
            if (header == null) header = header("X-User-Id");
            return header != null && server.accounts.byId(header) != null ? header : null;
        }

        public String requireUser() throws Exception {
            String user = userId();
            if (user == null) throw new HttpError(401, "未登录");
            return user;
        }

        public void send(int status, String contentType, byte[] bytes) throws IOException {
            http.getResponseHeaders().set("Content-Type", contentType);
            http.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = http.getResponseBody()) {
                out.write(bytes);
            }
        }

        public void send(JSONObject json) throws Exception {
            send(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public void send(JSONArray json) throws Exception {
            send(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public void ok(JSONObject json) throws Exception {
            send(json.put("ok", true));
        }

        public void error(int status, String message) throws Exception {
            byte[] b = new JSONObject().put("ok", false).put("error", message).toString().getBytes(StandardCharsets.UTF_8);
            send(status, "application/json; charset=utf-8", b);
        }
    }

    /** Accounts, sessions and verification codes, in memory. */
    public static final class Accounts {
        public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
        final Map<String, String> tokens = new ConcurrentHashMap<>();
        /** "channel:address:scene" to the last code sent; tests read it through lastCode. */
        final Map<String, String> codes = new ConcurrentHashMap<>();
        final Map<String, String> tickets = new ConcurrentHashMap<>();
        private final java.security.SecureRandom random = new java.security.SecureRandom();

        public JSONObject byId(String id) {
            return users.get(id);
        }

        public JSONObject byField(String field, String value) {
            if (value == null || value.isBlank()) return null;
            for (JSONObject u : users.values()) if (value.equalsIgnoreCase(u.optString(field))) return u;
            return null;
        }

        /** A user as the app sees it: every stored field but the password. */
        public JSONObject publicUser(JSONObject user) throws Exception {
            JSONObject copy = new JSONObject(user.toString());
            copy.remove("password");
            return copy;
        }

        public String userForToken(String token) {
            return tokens.get(token);
        }

        public String newSession(String userId) {
            String token = "r:" + UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, userId);
            return token;
        }

        public String sendCode(String channel, String address, String scene) {
            String code = String.format("%06d", random.nextInt(1_000_000));
            codes.put(channel + ":" + address + ":" + scene, code);
            System.out.println("[stub] " + channel + " code for " + address + " (" + scene + "): " + code);
            return code;
        }

        /** The last code sent to the address for the scene, as a person would read it from the log. */
        public String lastCode(String channel, String address, String scene) {
            return codes.get(channel + ":" + address + ":" + scene);
        }

        public boolean checkCode(String channel, String address, String scene, String code) {
            String want = codes.get(channel + ":" + address + ":" + scene);
            if (want == null || !want.equals(code)) return false;
            codes.remove(channel + ":" + address + ":" + scene);
            return true;
        }

        public String newTicket(String channel, String address, String scene) {
            String ticket = UUID.randomUUID().toString();
            tickets.put(ticket, channel + ":" + address + ":" + scene);
            return ticket;
        }

        /** The address a ticket was issued for, if it was for this channel and scene; used once. */
        public String useTicket(String ticket, String channel, String scene) {
            String v = ticket == null ? null : tickets.remove(ticket);
            if (v == null || !v.startsWith(channel + ":") || !v.endsWith(":" + scene)) return null;
            return v.substring(channel.length() + 1, v.length() - scene.length() - 1);
        }
    }
}
