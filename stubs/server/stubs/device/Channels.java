// Stand-in for the receiving device's use of the link's other protocol-2 channels, as the phone's
// CtrlCenter and TcpProxy read and write them: it sends a touch on ADB_, opens a TCP_ forward to
// a loopback echo server it starts itself and sends bytes through it, or pulls a file on FILE in
// chunks, checking each chunk's checksum. Around the command it runs a DeviceSession (SYNC and the
// app-level sync). It names its link TYPE_AOA: CtrlCenter gives the phone's TcpProxy a way back to
// the device only on that link type.
// Usage: Channels <phone address> <port> touch <x> <y>
//        Channels <phone address> <port> forward <text>
//        Channels <phone address> <port> pull <path on the phone>
package stubs.device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Channels extends DeviceSession {
    private static final int CHUNK = 4096;
    private final BlockingQueue<ByteBuffer> tcp = new LinkedBlockingQueue<>();
    private final BlockingQueue<ByteBuffer> file = new LinkedBlockingQueue<>();
    private final PrintStream out;

    public Channels(FrameTransport link, Properties values, PrintStream out) {
        super(link, values, OutputStream.nullOutputStream(), out);
        this.out = out;
    }

    @Override
    protected void onFrame(String token, int extra, ByteBuffer b) throws IOException {
        if (token.equals("TCP_")) {
            tcp.add(b);
        } else if (token.equals("FILE")) {
            file.add(b);
        } else {
            super.onFrame(token, extra, b);
        }
    }

    private static ByteBuffer next(BlockingQueue<ByteBuffer> q, String what) throws Exception {
        ByteBuffer b = q.poll(10, TimeUnit.SECONDS);
        if (b == null) {
            throw new IOException("no " + what + " answer from the phone within 10 s");
        }
        return b;
    }

    /** ADB_: i32 ignored | i16 x | i16 y | u8 (bit7 pressed, bits0-6 action); a down, then an up. */
    public void touch(short x, short y) throws Exception {
        send("ADB_", 0, le(9).putInt(0).putShort(x).putShort(y).put((byte) 0x80).array());
        out.printf("ADB_ -> touch down at (%d, %d)%n", x, y);
        Thread.sleep(100);
        send("ADB_", 0, le(9).putInt(0).putShort(x).putShort(y).put((byte) 0x01).array());
        out.printf("ADB_ -> touch up at (%d, %d)%n", x, y);
    }

    /** TCP_: u8 flag | 3 zero bytes | i32 sourcePort | i32 targetPort | i32 n | n bytes. */
    private void sendTcp(int flag, int channel, int session, byte[] payload) throws IOException {
        send("TCP_", 0, le(16 + payload.length).put((byte) flag).put(new byte[3]).putInt(channel).putInt(session)
                .putInt(payload.length).put(payload).array());
    }

    public void forward(String text) throws Exception {
        ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread server = new Thread(() -> {
            try (Socket s = echo.accept()) {
                InputStream in = s.getInputStream();
                OutputStream os = s.getOutputStream();
                byte[] buf = new byte[4096];
                int total = 0;
                for (int n; (n = in.read(buf)) > 0; total += n) {
                    os.write(buf, 0, n);
                }
                out.println("echo server: " + total + " bytes echoed, the phone closed the connection");
            } catch (IOException e) {
                out.println("echo server: " + e);
            }
        });
        server.start();
        out.println("echo server listening on " + echo.getLocalSocketAddress());
        int channel = 1;
        sendTcp(1, channel, 0, le(2).putShort((short) echo.getLocalPort()).array());
        out.println("TCP_ -> open channel " + channel + " to localhost:" + echo.getLocalPort());
        ByteBuffer a = next(tcp, "TCP_ open");
        int flag = a.get(0), session = a.getInt(8);
        out.printf("TCP_ <- flag %d, channel %d, session %d%n", flag, a.getInt(4), session);
        if (flag != 1) {
            out.println("forward refused");
            echo.close();
            return;
        }
        byte[] sent = text.getBytes(StandardCharsets.UTF_8);
        sendTcp(0, channel, session, sent);
        out.println("TCP_ -> " + sent.length + " bytes: " + text);
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        while (back.size() < sent.length) {
            ByteBuffer d = next(tcp, "TCP_ data");
            byte[] p = new byte[d.getInt(12)];
            d.position(16);
            d.get(p);
            back.write(p);
        }
        out.println("TCP_ <- " + back.size() + " bytes echoed: " + back.toString("UTF-8")
                + (Arrays.equals(sent, back.toByteArray()) ? " (same bytes)" : " (DIFFERENT bytes)"));
        sendTcp(2, channel, session, new byte[0]);
        out.println("TCP_ -> close channel " + channel);
        ByteBuffer c = next(tcp, "TCP_ close");
        out.printf("TCP_ <- flag %d, channel %d, session %d%n", c.get(0), c.getInt(4), c.getInt(8));
        server.join(2000);
        echo.close();
    }

    /** FILE: i32 (n+4) | i16 mode | i16 op | n bytes; the answer's n bytes, after checking its op. */
    protected ByteBuffer fileOp(int op, byte[] content) throws Exception {
        send("FILE", 0, le(8 + content.length).putInt(content.length + 4).putShort((short) 0).putShort((short) op)
                .put(content).array());
        ByteBuffer b = next(file, "FILE op " + op);
        b.getInt();
        b.getShort();
        short answered = b.getShort();
        if (answered != op) {
            throw new IOException("FILE answer for op " + answered + ", expected op " + op);
        }
        return b.slice().order(b.order());
    }

    public byte[] pull(String path) throws Exception {
        int fileId = fileOp(1, (path + "\0").getBytes(StandardCharsets.UTF_8)).getInt();
        out.println("FILE -> open " + path + ", file id " + fileId);
        int length = fileOp(2, new byte[0]).getInt();
        out.println("FILE <- length " + length);
        File onDisk = new File(path);
        if (length == 0) {
            out.println("FILE: nothing to pull: the phone refused " + path + " or it is empty"
                    + (onDisk.canRead() ? " (it holds " + onDisk.length() + " bytes on disk)" : ""));
            return new byte[0];
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        long sumAll = 0;
        int chunks = 0;
        while (data.size() < length) {
            ByteBuffer b = fileOp(3, le(12).putInt(fileId).putInt(data.size()).putInt(CHUNK).array());
            int checksum = b.getInt();
            byte[] chunk = new byte[b.getInt()];
            b.get(chunk);
            int sum = 0;
            for (byte x : chunk) {
                sum += x & 0xff;
            }
            if (sum != checksum || chunk.length == 0) {
                throw new IOException("chunk at " + data.size() + ": " + chunk.length + " bytes, checksum "
                        + checksum + ", computed " + sum);
            }
            sumAll += sum;
            chunks++;
            data.write(chunk);
        }
        int result = fileOp(4, new byte[0]).getInt();
        byte[] bytes = data.toByteArray();
        if (bytes.length != length) {
            throw new IOException("pulled " + bytes.length + " bytes, the phone announced " + length);
        }
        out.printf("FILE <- %d bytes in %d chunks, each chunk's checksum matched; sum of bytes %d; finish answer %d%n",
                bytes.length, chunks, sumAll, result);
        out.println("SHA-256 of the pulled bytes: " + sha256(bytes));
        if (onDisk.canRead()) {
            byte[] disk = Files.readAllBytes(onDisk.toPath());
            out.println("SHA-256 of " + path + " on disk: " + sha256(disk)
                    + (Arrays.equals(disk, bytes) ? " (same bytes)" : " (DIFFERENT bytes)"));
        }
        return bytes;
    }

    private static String sha256(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    public static void main(String[] args) throws Exception {
        String host = args[0];
        int port = Integer.parseInt(args[1]);
        String command = args[2];
        Properties values = Device.load("stubs/data/device.properties");
        FrameTransport link = Device.connect(host, port, "TYPE_AOA");
        Channels session = new Channels(link, values, System.out);
        Thread t = session.start();
        try {
            for (int i = 0; i < 100 && session.syncReply == null; i++) {
                Thread.sleep(100);
            }
            switch (command) {
                case "touch":
                    session.touch(Short.parseShort(args[3]), Short.parseShort(args[4]));
                    break;
                case "forward":
                    session.forward(args[3]);
                    break;
                case "pull":
                    session.pull(args[3]);
                    break;
                default:
                    System.out.println("unknown command: " + command);
            }
            Thread.sleep(500);
        } finally {
            session.close();
            t.join();
        }
    }
}
