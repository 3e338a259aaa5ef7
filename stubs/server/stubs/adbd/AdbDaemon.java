// Stand-in for the phone's own adb daemon (adbd listening on TCP, as after "adb tcpip 5555"),
// which adb.AdbFactory reaches to inject the device's touches. It speaks the adb wire protocol far
// enough for com.tananaev:adblib to connect and open a "shell:" stream: CNXN, AUTH (the client's
// signature or public key is accepted unchecked), OPEN, OKAY, WRTE, CLSE, each a 24-byte
// little-endian header (command, arg0, arg1, payload length, payload checksum, command ^ ~0) and
// its payload. It prints each command line written to a shell; nothing is run.
// Usage: AdbDaemon [port=5555]
package stubs.adbd;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdbDaemon {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257;
    static final int VERSION = 0x01000000, MAX_DATA = 4096;
    static final int AUTH_TOKEN = 1, AUTH_SIGNATURE = 2, AUTH_RSAPUBLICKEY = 3;

    private final ServerSocket server;
    private final PrintStream out;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    public AdbDaemon(ServerSocket server, PrintStream out) {
        this.server = server;
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5555;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("adbd stand-in listening on " + server.getLocalSocketAddress());
        new AdbDaemon(server, System.out).run();
    }

    /** Accepts clients until the server socket is closed, each on its own thread. */
    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket client = server.accept();
                clients.add(client);
                new Thread(() -> serve(client), "adbd client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        String peer = String.valueOf(client.getRemoteSocketAddress());
        Map<Integer, Integer> remoteIds = new HashMap<>();
        Map<Integer, StringBuilder> lines = new HashMap<>();
        int nextId = 1;
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream os = s.getOutputStream();
            byte[] header = new byte[24];
            while (true) {
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int command = h.getInt(), arg0 = h.getInt(), arg1 = h.getInt(), length = h.getInt();
                int checksum = h.getInt(), magic = h.getInt();
                byte[] payload = new byte[length];
                in.readFully(payload);
                if (magic != ~command || (length != 0 && checksum != checksum(payload))) {
                    out.println("adbd: dropped a malformed message from " + peer);
                    continue;
                }
                switch (command) {
                    case CNXN:
                        out.println("adbd: CNXN from " + peer + " (" + text(payload) + ")");
                        byte[] token = new byte[20];
                        new SecureRandom().nextBytes(token);
                        send(os, AUTH, AUTH_TOKEN, 0, token);
                        break;
                    case AUTH:
                        if (arg0 == AUTH_SIGNATURE || arg0 == AUTH_RSAPUBLICKEY) {
                            out.println("adbd: AUTH " + (arg0 == AUTH_SIGNATURE ? "signature" : "public key")
                                    + " accepted");
                            send(os, CNXN, VERSION, MAX_DATA, "device::\0".getBytes(StandardCharsets.UTF_8));
                        }
                        break;
                    case OPEN:
                        String service = text(payload);
                        if (service.startsWith("shell:")) {
                            int local = nextId++;
                            remoteIds.put(local, arg0);
                            lines.put(local, new StringBuilder());
                            out.println("adbd: OPEN " + service);
                            // A real adbd answers once it has started the shell process. adblib 1.3's
                            // open() starts waiting for the OKAY only after sending OPEN and misses an
                            // OKAY that comes sooner, so this stand-in, which starts no process, pauses
                            // likewise.
                            pause(50);
                            send(os, OKAY, local, arg0, null);
                        } else {
                            out.println("adbd: OPEN " + service + " refused");
                            send(os, CLSE, 0, arg0, null);
                        }
                        break;
                    case WRTE:
                        StringBuilder line = lines.get(arg1);
                        if (line == null) {
                            send(os, CLSE, 0, arg0, null);
                            break;
                        }
                        for (char c : new String(payload, StandardCharsets.UTF_8).toCharArray()) {
                            if (c == '\n') {
                                out.println("adbd: shell command: " + line.toString().trim());
                                line.setLength(0);
                            } else {
                                line.append(c);
                            }
                        }
                        send(os, OKAY, arg1, arg0, null);
                        break;
                    case CLSE:
                        if (remoteIds.remove(arg1) != null) {
                            lines.remove(arg1);
                            out.println("adbd: CLSE shell");
                            send(os, CLSE, arg1, arg0, null);
                        }
                        break;
                    default:
                        // OKAY: the client is ready for more of a stream's output; the shell writes none.
                        break;
                }
            }
        } catch (IOException e) {
            out.println("adbd: " + peer + " disconnected");
        }
        clients.remove(client);
    }

    /** Stops listening and drops every client, as a daemon restart does. */
    public void close() throws IOException {
        server.close();
        for (Socket c : clients) {
            c.close();
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String text(byte[] payload) {
        String s = new String(payload, StandardCharsets.UTF_8);
        int end = s.indexOf('\0');
        return end < 0 ? s : s.substring(0, end);
    }

    /** The payload checksum: the sum of its unsigned bytes. */
    static int checksum(byte[] payload) {
        int sum = 0;
        for (byte b : payload) {
            sum += b & 0xff;
        }
        return sum;
    }

    private static void send(OutputStream os, int command, int arg0, int arg1, byte[] payload) throws IOException {
        int length = payload == null ? 0 : payload.length;
        ByteBuffer m = ByteBuffer.allocate(24 + length).order(ByteOrder.LITTLE_ENDIAN);
        m.putInt(command).putInt(arg0).putInt(arg1).putInt(length)
                .putInt(payload == null ? 0 : checksum(payload)).putInt(~command);
        if (payload != null) {
            m.put(payload);
        }
        synchronized (os) {
            os.write(m.array());
            os.flush();
        }
    }
}
