// Stand-in for the game's websocket servers (the real ones are not rebuilt): a plain websocket
// server on 127.0.0.1, started with GameServerStandIn, whose address the URL bootstrap hands out
// for both the gameplay and the realtime host. Each path has a handler (handle(path, factory); a
// new handler for each connection); by default the tournament paths play the tournament in the
// data folder (TournamentPlay). It keeps every frame each way, so a run can read what the app sent.
package gameserver;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public class GameSocketStandIn {

    /** What a path does with one connection. Calls come from the server's thread, one at a time. */
    public interface Handler {
        void onOpen(Session session);

        void onText(Session session, String text);

        default void onClose(Session session, int code) {
        }
    }

    /** One connection of the app. */
    public static class Session {
        public final String path;
        private final WebSocket connection;
        private final GameSocketStandIn sockets;
        final Handler handler;

        Session(String path, WebSocket connection, GameSocketStandIn sockets, Handler handler) {
            this.path = path;
            this.connection = connection;
            this.sockets = sockets;
            this.handler = handler;
        }

        public void send(String text) {
            if (!connection.isOpen()) return;
            sockets.frames.add(new Frame(path, false, text));
            connection.send(text);
        }

        public void close(int code) {
            connection.close(code);
        }

        public boolean isOpen() {
            return connection.isOpen();
        }

        /** Runs the task every period ms (on the stand-in's timer thread) until cancelled or closed. */
        public ScheduledFuture<?> every(long periodMs, Runnable task) {
            ScheduledFuture<?>[] future = new ScheduledFuture<?>[1];
            future[0] = sockets.timer.scheduleAtFixedRate(() -> {
                if (!connection.isOpen()) {
                    future[0].cancel(false);
                    return;
                }
                synchronized (this) {
                    task.run();
                }
            }, 0, periodMs, TimeUnit.MILLISECONDS);
            return future[0];
        }
    }

    /** One text frame: fromApp true for what the app sent, false for what the stand-in sent. */
    public static class Frame {
        public final String path;
        public final boolean fromApp;
        public final String text;

        Frame(String path, boolean fromApp, String text) {
            this.path = path;
            this.fromApp = fromApp;
            this.text = text;
        }

        @Override
        public String toString() {
            return (fromApp ? "app> " : "<stand-in ") + path + " " + text;
        }
    }

    private final Map<String, Supplier<Handler>> handlers = new ConcurrentHashMap<>();
    private final List<Frame> frames = Collections.synchronizedList(new ArrayList<>());
    private final List<Session> sessions = Collections.synchronizedList(new ArrayList<>());
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "stand-in websocket timer");
        thread.setDaemon(true);
        return thread;
    });
    private final CountDownLatch started = new CountDownLatch(1);
    private final WebSocketServer socketServer;

    GameSocketStandIn(GameServerStandIn server) {
        handle("/v1.0/mini-tournament/websocket", () -> new TournamentPlay(server, "mini-tournament", "l"));
        handle("/v1.0/on-tournament/websocket", () -> new TournamentPlay(server, "on-tournament", "t"));
        socketServer = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
            @Override
            public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket connection, Draft draft, ClientHandshake request) throws InvalidDataException {
                if (!handlers.containsKey(path(request))) {
                    throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "no websocket at " + path(request));
                }
                return super.onWebsocketHandshakeReceivedAsServer(connection, draft, request);
            }

            @Override
            public void onOpen(WebSocket connection, ClientHandshake handshake) {
                String path = path(handshake);
                Session session = new Session(path, connection, GameSocketStandIn.this, handlers.get(path).get());
                connection.setAttachment(session);
                sessions.add(session);
                synchronized (session) {
                    session.handler.onOpen(session);
                }
            }

            @Override
            public void onMessage(WebSocket connection, String message) {
                Session session = connection.getAttachment();
                frames.add(new Frame(session.path, true, message));
                synchronized (session) {
                    session.handler.onText(session, message);
                }
            }

            @Override
            public void onClose(WebSocket connection, int code, String reason, boolean remote) {
                Session session = connection.getAttachment();
                if (session == null) return;
                synchronized (session) {
                    session.handler.onClose(session, code);
                }
            }

            @Override
            public void onError(WebSocket connection, Exception ex) {
                if (connection == null) started.countDown();
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        socketServer.setReuseAddr(true);
        // The app pings after a quiet spell; the library answers them. The stand-in sends none.
        socketServer.setConnectionLostTimeout(0);
    }

    private static String path(ClientHandshake handshake) {
        return handshake.getResourceDescriptor().split("\\?")[0];
    }

    GameSocketStandIn start() throws IOException {
        socketServer.start();
        try {
            if (!started.await(10, TimeUnit.SECONDS) || socketServer.getPort() == 0) {
                throw new IOException("websocket stand-in did not start");
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return this;
    }

    void stop() {
        timer.shutdownNow();
        try {
            socketServer.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** ws://127.0.0.1:port */
    public String base() {
        return "ws://127.0.0.1:" + socketServer.getPort();
    }

    /** Serves path with a new handler from factory for each connection (replaces the default). */
    public void handle(String path, Supplier<Handler> factory) {
        handlers.put(path, factory);
    }

    /** Every text frame either way, in order. */
    public List<Frame> frames() {
        synchronized (frames) {
            return new ArrayList<>(frames);
        }
    }

    /** The text frames that the app sent on path. */
    public List<String> received(String path) {
        List<String> found = new ArrayList<>();
        for (Frame frame : frames()) {
            if (frame.fromApp && frame.path.equals(path)) found.add(frame.text);
        }
        return found;
    }

    /** The number of connections the app opened on path so far. */
    public int connections(String path) {
        int count = 0;
        synchronized (sessions) {
            for (Session session : sessions) {
                if (session.path.equals(path)) count++;
            }
        }
        return count;
    }

    /** The connections on path that are still open. */
    public int openConnections(String path) {
        int count = 0;
        synchronized (sessions) {
            for (Session session : sessions) {
                if (session.path.equals(path) && session.isOpen()) count++;
            }
        }
        return count;
    }
}
