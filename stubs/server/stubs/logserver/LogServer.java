// Stand-in for the realtime log server (realtime-log.example): answers the app's query
// GET /sls/ws/query/<uuid> with {"data":true|false} from the setting given at start, accepts the
// websocket /sls/websocket/<uuid>, prints every text it receives, and sends "CloseConnect" when a
// line "close" is typed on stdin, or N seconds after a socket opens. The app builds both URLs from
// one host, so both are served on one port: a small front passes websocket upgrades to the
// Java-WebSocket server and every other request to the JDK's HTTP server.
// Usage: LogServer <port, 0 = any> [answers=true] [closeAfterSeconds=0]
//   answers: true, false, or per device with a default, e.g. default=false,<uuid>=true
package stubs.logserver;

import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LogServer {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private final Map<String, Boolean> answers = new HashMap<>();
    private boolean byDefault;
    private final int closeAfterSeconds;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final CountDownLatch wsStarted = new CountDownLatch(1);
    private final HttpServer http;
    private final WebSocketServer ws;
    private final ServerSocket front;
    /** The last 10000 texts received, as "<uuid>: <text>", and queries, as "query <uuid>: <answer>". */
    public final List<String> received = Collections.synchronizedList(new LinkedList<String>());

    public LogServer(int port, String answerSetting, int closeAfterSeconds) throws IOException {
        for (String a : answerSetting.split(",")) {
            int eq = a.indexOf('=');
            if (eq < 0 || a.startsWith("default=")) {
                byDefault = Boolean.parseBoolean(a.substring(eq + 1));
            } else {
                answers.put(a.substring(0, eq), Boolean.parseBoolean(a.substring(eq + 1)));
            }
        }
        this.closeAfterSeconds = closeAfterSeconds;
        http = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        http.createContext("/sls/ws/query/", ex -> {
            String uuid = lastSegment(ex.getRequestURI().getPath());
            boolean open = answers.containsKey(uuid) ? answers.get(uuid) : byDefault;
            log("query " + uuid + ": " + open);
            byte[] body = ("{\"data\":" + open + "}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        ws = new WebSocketServer(new InetSocketAddress(LOOPBACK, 0)) {
            @Override
            public void onStart() {
                wsStarted.countDown();
            }

            @Override
            public void onOpen(final WebSocket conn, ClientHandshake handshake) {
                System.out.println("open " + conn.getResourceDescriptor());
                if (LogServer.this.closeAfterSeconds > 0) {
                    timer.schedule(() -> close(conn), LogServer.this.closeAfterSeconds, TimeUnit.SECONDS);
                }
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                log(lastSegment(conn.getResourceDescriptor()) + ": " + message);
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                System.out.println("closed " + conn.getResourceDescriptor() + " (" + code + (remote ? ", by the app)" : ")"));
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                System.out.println("error " + ex);
            }
        };
        front = new ServerSocket(port, 50, LOOPBACK);
    }

    /** Starts serving; returns the port. */
    public int start() throws InterruptedException {
        http.start();
        ws.start();
        wsStarted.await();
        Thread accept = new Thread(() -> {
            while (!front.isClosed()) {
                try {
                    Socket client = front.accept();
                    new Thread(() -> route(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return front.getLocalPort();
    }

    public void stop() throws Exception {
        front.close();
        ws.stop();
        http.stop(0);
        timer.shutdownNow();
    }

    /** The sockets open now. */
    public int openSockets() {
        return ws.getConnections().size();
    }

    /** Sends "CloseConnect" on every open socket. */
    public void closeAll() {
        for (WebSocket conn : ws.getConnections()) {
            close(conn);
        }
    }

    private void close(WebSocket conn) {
        if (conn.isOpen()) {
            System.out.println("sending CloseConnect to " + conn.getResourceDescriptor());
            conn.send("CloseConnect");
        }
    }

    private void log(String line) {
        System.out.println(line);
        received.add(line);
        if (received.size() > 10000) {
            received.remove(0);
        }
    }

    // Reads the request head, then joins the connection to the websocket server when it asks
    // for an upgrade, else to the HTTP server.
    private void route(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int b, crlf = 0; crlf < 4; ) {
                if ((b = in.read()) < 0) {
                    client.close();
                    return;
                }
                head.write(b);
                crlf = (b == '\r' || b == '\n') ? crlf + 1 : 0;
            }
            boolean upgrade = head.toString("ISO-8859-1").toLowerCase().contains("upgrade: websocket");
            Socket back = new Socket(LOOPBACK, upgrade ? ws.getPort() : http.getAddress().getPort());
            back.getOutputStream().write(head.toByteArray());
            new Thread(() -> pipe(in, back, client)).start();
            pipe(back.getInputStream(), client, back);
        } catch (IOException e) {
            System.out.println("front: " + e);
        }
    }

    private static void pipe(InputStream from, Socket to, Socket source) {
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = from.read(buf)) > 0; ) {
                to.getOutputStream().write(buf, 0, n);
            }
        } catch (IOException ignored) {
            // the other direction closed the pair
        }
        try {
            to.close();
            source.close();
        } catch (IOException ignored) {
        }
    }

    private static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static void main(String[] args) throws Exception {
        LogServer server = new LogServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "true",
                args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("log server stand-in on 127.0.0.1:" + server.start());
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = stdin.readLine()) != null; ) {
            if (line.trim().equals("close")) {
                server.closeAll();
            }
        }
    }
}
