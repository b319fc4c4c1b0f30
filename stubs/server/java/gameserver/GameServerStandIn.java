// Stand-in for the game's server (the real one is not rebuilt): a small HTTP server on 127.0.0.1
// that lets the app's code run. It answers each endpoint with JSON read from a data folder that the
// run names, logs in any Google id token, answers the URL bootstrap with its own address, and keeps
// what the app sent so that a run can read it. Its websocket part (GameSocketStandIn) starts with
// it; the same answers are also served over HTTPS (a certificate made for 127.0.0.1 on first use),
// because the app takes tournament assets only from https URLs. Its clock is the machine's (or
// held where it was, holdClock) plus what a run moved it by (advanceClock); {{now+ms}} in data is
// ms after the stand-in started. A run may hold the answers to one path back until it releases them
// (hold, release), to have them come after others.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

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

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{(base|https|ws|now)([+-]\\d+)?\\}\\}");
    private static final char[] KEY_PASSWORD = "stand-in".toCharArray();
    private static KeyStore keyStore;

    private final Path data;
    private final HttpServer server;
    private HttpsServer tls;
    private GameSocketStandIn sockets;
    private final long startedAt = System.currentTimeMillis();
    private final AtomicLong clockOffset = new AtomicLong();
    private volatile long heldAt;
    private final List<Recorded> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Map<String, List<Runnable>> held = new HashMap<>();
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
    private volatile String webSocketBase;
    private volatile boolean loginRefused;
    private volatile boolean newUser;

    public GameServerStandIn(Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public GameServerStandIn start() throws IOException {
        server.start();
        try {
            tls = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            SSLContext context = SSLContext.getInstance("TLS");
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore(), KEY_PASSWORD);
            context.init(keys.getKeyManagers(), null, null);
            tls.setHttpsConfigurator(new HttpsConfigurator(context));
        } catch (Exception e) {
            throw new IOException(e);
        }
        tls.createContext("/", this::handle);
        tls.start();
        sockets = new GameSocketStandIn(this).start();
        setWebSocketBase(sockets.base());
        return this;
    }

    public void stop() {
        server.stop(0);
        tls.stop(0);
        sockets.stop();
    }

    /** The websocket part: its paths, handlers and the frames it got. */
    public GameSocketStandIn sockets() {
        return sockets;
    }

    /** https://127.0.0.1:port, the same answers over TLS. */
    public String httpsBase() {
        return "https://127.0.0.1:" + tls.getAddress().getPort();
    }

    /** The websocket host that the URL bootstrap hands out. */
    public String webSocketBase() {
        return webSocketBase != null ? webSocketBase : base().replace("http", "ws");
    }

    /** When the stand-in started: {{now+ms}} in data is this plus ms. */
    public long startedAt() {
        return startedAt;
    }

    /** The stand-in's clock: the machine's (or where it was held), moved by what advanceClock added. */
    public long now() {
        long held = heldAt;
        return (held != 0 ? held : System.currentTimeMillis()) + clockOffset.get();
    }

    /** Stops the stand-in's clock where it is: from now on only advanceClock moves it. */
    public void holdClock() {
        heldAt = System.currentTimeMillis();
    }

    /** Moves the stand-in's clock (the time it serves and plays tournaments by) ahead. */
    public void advanceClock(long ms) {
        clockOffset.addAndGet(ms);
    }

    /** True for an access token that this stand-in's login handed out. */
    public boolean isToken(String token) {
        return tokens.contains(token);
    }

    /** A socket factory that trusts this stand-in's certificate (and nothing else). */
    public static synchronized SSLSocketFactory trustingSocketFactory() {
        try {
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            return context.getSocketFactory();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A key and certificate for 127.0.0.1, made once with the JDK's keytool. */
    private static synchronized KeyStore keyStore() throws Exception {
        if (keyStore == null) {
            File file = File.createTempFile("stand-in", ".p12");
            file.delete();
            file.deleteOnExit();
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", new String(KEY_PASSWORD), "-keypass", new String(KEY_PASSWORD))
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(file)) {
                store.load(in, KEY_PASSWORD);
            }
            keyStore = store;
        }
        return keyStore;
    }

    /** http://127.0.0.1:port, the BASE_URL that the URL bootstrap hands out. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The websocket host that the URL bootstrap hands out (the websocket part sets its own). */
    public void setWebSocketBase(String webSocketBase) {
        this.webSocketBase = webSocketBase;
    }

    /** Answers method and path (without query) with this JSON instead of the data folder's. */
    public void answer(String method, String path, String json) {
        answers.put(method + " " + path, json);
    }

    /** Holds back the answers to method and path (without query) until release(method, path). */
    public void hold(String method, String path) {
        synchronized (held) {
            held.put(method + " " + path, new ArrayList<>());
        }
    }

    /** Sends the answers held back for method and path; from now on they are answered at once. */
    public void release(String method, String path) {
        List<Runnable> waiting;
        synchronized (held) {
            waiting = held.remove(method + " " + path);
        }
        if (waiting != null) waiting.forEach(Runnable::run);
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
        synchronized (held) {
            List<Runnable> waiting = held.get(method + " " + path);
            if (waiting != null) {
                waiting.add(() -> {
                    try {
                        reply(exchange, method, path, raw, body, authorization);
                    } catch (IOException gone) {
                        // the app stopped waiting
                    }
                });
                return;
            }
        }
        reply(exchange, method, path, raw, body, authorization);
    }

    private void reply(HttpExchange exchange, String method, String path, byte[] raw, String body, String authorization) throws IOException {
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
            String ws = webSocketBase();
            sendJson(exchange, 200, "{\"success\":true,\"data\":{\"BASE_URL\":\"" + base()
                    + "\",\"BASE_REALTIME_WS_URL\":\"" + ws + "\",\"BASE_GAMEPLAY_WS_URL\":\"" + ws + "\"}}");
        } else if (path.equals("/v1.0/timestamp") || path.equals("/timestamp")) {
            send(exchange, 200, "text/plain", String.valueOf(now()).getBytes(StandardCharsets.UTF_8));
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
            String answer = rawAnswer(method, path);
            Path file = data.resolve(path.substring(1));
            byte[] assets;
            if (answer != null) {
                sendJson(exchange, 200, answer);
            } else if (Files.isRegularFile(file)) {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
            } else if ((assets = TournamentPlay.assetsZip(this, data, path)) != null
                    || (assets = TournamentPlay.questionsZip(this, data, path)) != null) {
                send(exchange, 200, "application/zip", assets);
            } else {
                sendJson(exchange, 404, "{\"success\":false,\"error\":\"not found: " + path + "\"}");
            }
        }
    }

    /** What the stand-in answers to method and path (without query), filled in; null if nothing. */
    public String answerFor(String method, String path) throws IOException {
        String answer = rawAnswer(method, path);
        return answer == null ? null : fill(answer);
    }

    private String rawAnswer(String method, String path) throws IOException {
        String answer = answers.get(method + " " + path);
        if (answer == null) {
            Path file = data.resolve(path.substring(1));
            Path json = Paths.get(file + "." + method + ".json");
            if (!Files.isRegularFile(json)) json = Paths.get(file + ".json");
            if (Files.isRegularFile(json)) answer = Files.readString(json);
        }
        return answer;
    }

    /** Fills {{base}}, {{https}}, {{ws}} and {{now}} or {{now+ms}} / {{now-ms}} in an answer. */
    String fill(String json) {
        Matcher m = PLACEHOLDER.matcher(json);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String value;
            if (m.group(1).equals("now")) {
                value = String.valueOf(startedAt + (m.group(2) == null ? 0 : Long.parseLong(m.group(2))));
            } else if (m.group(1).equals("ws")) {
                value = webSocketBase();
            } else if (m.group(1).equals("https")) {
                value = httpsBase();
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
