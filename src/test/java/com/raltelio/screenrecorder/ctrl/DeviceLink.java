/*
 * Acts as the device on TCP 28329. The constructor retries the connection, sends the 8-byte link
 * type and reads 8 bytes back. It then starts a heartbeat thread and completes the SYNC before
 * returning, so tests start on a synced link. send and expect carry frames with a 16-byte header
 * and a reversed token. write is synchronized because the heartbeat thread and the test thread
 * share the output stream.
 */
package com.raltelio.screenrecorder.ctrl;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** The receiving device's end of a link to ServerThread's port, speaking protocol-2 frames, for tests. */
class DeviceLink implements Closeable {
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;

    /** Connects as the given link type, keeps the link alive with heartbeats and does the SYNC. */
    DeviceLink(String type) throws Exception {
        Socket s = null;
        // Up to 101 tries, 100 ms apart, then the last ConnectException is rethrown.
        for (int i = 0; s == null; i++) {
            try {
                s = new Socket("127.0.0.1", 28329);
            } catch (ConnectException e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
        socket = s;
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        write(type.getBytes(StandardCharsets.US_ASCII));
        // The server answers the type with 8 bytes, read before any frame.
        in.readFully(new byte[8]);
        Thread beat = new Thread(() -> {
            try {
                while (true) {
                    // A heartbeat is four zero bytes, a zero length field, which expect skips when
                    // it comes back.
                    write(new byte[4]);
                    Thread.sleep(1000);
                }
            } catch (Exception closed) {
                // the link is closed
            }
        });
        // A daemon thread, so it cannot keep the JVM alive; it ends at the first failed write
        // after close.
        beat.setDaemon(true);
        beat.start();
        // Four u16 fields, protocol 2 first, then one zero byte: 9 bytes.
        send("SYNC", le(9).putShort((short) 2).putShort((short) 0).putShort((short) 0).putShort((short) 0)
                .put((byte) 0).array());
        expect("SYNC");
    }

    static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private synchronized void write(byte[] b) throws IOException {
        out.write(b);
        out.flush();
    }

    void send(String token, byte[] body) throws IOException {
        byte[] t = token.getBytes(StandardCharsets.US_ASCII);
        // The token is reversed; id is 0x1234 and extra is 0.
        write(le(16 + body.length).putInt(16 + body.length).put(new byte[] {t[3], t[2], t[1], t[0]})
                .putInt(0x1234).putInt(0).put(body).array());
    }

    /**
     * The body (after the 16-byte header) of the next frame with this token; other frames are skipped.
     * The echoed heartbeats keep the socket's read timeout from firing, so the wait has its own limit.
     */
    ByteBuffer expect(String token) throws IOException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            if (System.currentTimeMillis() > deadline) throw new SocketTimeoutException("no " + token + " frame");
            byte[] head = new byte[4];
            in.readFully(head);
            // The length counts its own 4 bytes: 28 means 24 more bytes follow.
            int len = le(4).put(head).getInt(0);
            if (len == 0) continue;
            byte[] f = new byte[len - 4];
            in.readFully(f);
            if (new String(new byte[] {f[3], f[2], f[1], f[0]}, StandardCharsets.US_ASCII).equals(token)) {
                // f has no length field, so the token sits at f[0..3] and the body starts at 12
                // rather than 16.
                return ByteBuffer.wrap(f, 12, f.length - 12).slice().order(ByteOrder.LITTLE_ENDIAN);
            }
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
