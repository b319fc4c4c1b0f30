// Stand-in for the game's server (the real one is not rebuilt): a small HTTP server on 127.0.0.1
// that lets the app's code run. It answers each endpoint with JSON read from a data folder that the
// run names, logs in any Google id token, answers the URL bootstrap with its own address, and keeps
// what the app sent so that a run can read it.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServerStandIn {

    /** The data folder that ships with the stand-in. */
    public static final Path DEFAULT_DATA = Paths.get("stubs/server/data");

    /** One request as the app sent it. */
    public static class Recorded {
        public final String method;
        public final String path;
        public final String body;
        public final String authorization;

        Recorded(String method, String path, String body, String authorization) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.authorization = authorization;
        }

        @Override
        public String toString() {
            return method + " " + path + (body.isEmpty() ? "" : " " + body);
        }
    }

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{(base|ws|now)([+-]\\d+)?\\}\\}");

    private final Path data;
    private final HttpServer server;
    private final List<Recorded> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
    private volatile String webSocketBase;
    private volatile boolean loginRefused;
    private volatile boolean newUser;

    public GameServerStandIn(Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public GameServerStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** http://127.0.0.1:port, the BASE_URL that the URL bootstrap hands out. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The websocket host that the URL bootstrap hands out, once a websocket part runs. */
    public void setWebSocketBase(String webSocketBase) {
        this.webSocketBase = webSocketBase;
    }

    /** Answers method and path (without query) with this JSON instead of the data folder's. */
    public void answer(String method, String path, String json) {
        answers.put(method + " " + path, json);
    }

    /** Login answers 401 while refused. */
    public void setLoginRefused(boolean loginRefused) {
        this.loginRefused = loginRefused;
    }

    /** Login reports a new user (a sign-up). */
    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }

    public List<Recorded> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The requests whose method and path (without query) match. */
    public List<Recorded> requests(String method, String path) {
        List<Recorded> found = new ArrayList<>();
        for (Recorded r : requests()) {
            if (r.method.equals(method) && r.path.split("\\?")[0].equals(path)) found.add(r);
        }
        return found;
    }

    /** The bytes last PUT at this path (without query) outside /v1.0/, or null. */
    public byte[] uploaded(String path) {
        return uploads.get(path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] raw = exchange.getRequestBody().readAllBytes();
        String body = new String(raw, StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        requests.add(new Recorded(method, query == null ? path : path + "?" + query, body, authorization));
        try {
            if (method.equals("PUT") && !path.startsWith("/v1.0/")) {
                uploads.put(path, raw);
                send(exchange, 200, "text/plain", new byte[0]);
                return;
            }
            respond(exchange, method, path, body, authorization);
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void respond(HttpExchange exchange, String method, String path, String body, String authorization) throws IOException {
        if (path.equals("/apiUrl") || path.equals("/url.json")) {
            String ws = webSocketBase != null ? webSocketBase : base().replace("http", "ws");
            sendJson(exchange, 200, "{\"success\":true,\"data\":{\"BASE_URL\":\"" + base()
                    + "\",\"BASE_REALTIME_WS_URL\":\"" + ws + "\",\"BASE_GAMEPLAY_WS_URL\":\"" + ws + "\"}}");
        } else if (path.equals("/v1.0/timestamp") || path.equals("/timestamp")) {
            send(exchange, 200, "text/plain", String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/v1.0/auth/login")) {
            Matcher idToken = Pattern.compile("\"idToken\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
            if (loginRefused || !idToken.find() || idToken.group(1).isEmpty()) {
                sendJson(exchange, 401, "{\"success\":false,\"error\":\"login refused\"}");
                return;
            }
            String token = "access-" + Integer.toHexString(idToken.group(1).hashCode()) + "-" + tokens.size();
            tokens.add(token);
            sendJson(exchange, 200, "{\"success\":true,\"accessToken\":\"" + token
                    + "\",\"validity\":3600000,\"newUser\":" + newUser + "}");
        } else if (path.startsWith("/v1.0/") && !path.startsWith("/v1.0/topic/")
                && !path.equals("/v1.0/payment/mobikwikChecksum") // the app asks for it without a token (Volley)
                && (authorization == null || !tokens.contains(authorization.replace("Bearer ", "")))) {
            sendJson(exchange, 401, "{\"success\":false,\"error\":\"unauthorized\"}");
        } else {
            String answer = answers.get(method + " " + path);
            Path file = data.resolve(path.substring(1));
            if (answer == null) {
                Path json = Paths.get(file + "." + method + ".json");
                if (!Files.isRegularFile(json)) json = Paths.get(file + ".json");
                if (Files.isRegularFile(json)) answer = Files.readString(json);
            }
            if (answer != null) {
                sendJson(exchange, 200, answer);
            } else if (Files.isRegularFile(file)) {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
            } else {
                sendJson(exchange, 404, "{\"success\":false,\"error\":\"not found: " + path + "\"}");
            }
        }
    }

    /** Fills {{base}}, {{ws}} and {{now}} or {{now+ms}} / {{now-ms}} in an answer. */
    private String fill(String json) {
        Matcher m = PLACEHOLDER.matcher(json);
        StringBuffer out = new StringBuffer();
        long now = System.currentTimeMillis();
        while (m.find()) {
            String value;
            if (m.group(1).equals("now")) {
                value = String.valueOf(now + (m.group(2) == null ? 0 : Long.parseLong(m.group(2))));
            } else if (m.group(1).equals("ws")) {
                value = webSocketBase != null ? webSocketBase : base().replace("http", "ws");
            } else {
                value = base();
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    private void sendJson(HttpExchange exchange, int code, String json) throws IOException {
        send(exchange, code, "application/json", fill(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
