/*
 * Drives CtrlCenter's ADB_, TCP_ and FILE channels end to end through DeviceLink. ADB_ touches
 * reach a stub AdbDaemon, and the test polls the daemon's log for the shell command it ran. TCP_
 * open, data and close frames reach real loopback sockets, and the phone's answers are read back
 * off the link. FILE opens a firmware file under FilePaths.upgradeDir, gives its size, reads it in
 * checksummed chunks, closes it, and refuses paths outside that folder. CtrlCenter is a shared
 * singleton, so the static started flag makes init run once per JVM.
 */
package com.raltelio.screenrecorder.ctrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.raltelio.screenrecorder.util.FilePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.adbd.AdbDaemon;

/** The link's ADB_, TCP_ and FILE channels, driven by a device on ServerThread's port. */
@RunWith(RobolectricTestRunner.class)
public class CtrlCenterChannelsTest {
    /**
     * Static because JUnit creates a new test instance for each test method.
     */
    private static boolean started;

    @Before
    public void startCtrlCenter() {
        if (!started) {
            // as WelcomeActivity starts it
            CtrlCenter.getInstance().init(RuntimeEnvironment.getApplication());
            started = true;
        }
    }

    private static byte[] touch(int x, int y, int action) {
        // Body of 9 bytes: i32 0, u16 x, u16 y, u8 action; below, 0x80 leads to motionevent DOWN
        // and 0x01 to UP.
        return DeviceLink.le(9).putInt(0).putShort((short) x).putShort((short) y).put((byte) action).array();
    }

    private static AdbDaemon daemon(ServerSocket server, ByteArrayOutputStream log) {
        // The log stream flushes on every line, so awaitText sees lines while the daemon's own
        // thread is still running.
        AdbDaemon d = new AdbDaemon(server, new PrintStream(log, true));
        new Thread(d::run).start();
        return d;
    }

    private static void awaitText(ByteArrayOutputStream log, String text) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart (10 s), then asserts with the whole log as the
        // failure message.
        for (int i = 0; i < 200 && !log.toString().contains(text); i++) Thread.sleep(50);
        assertTrue(log.toString(), log.toString().contains(text));
    }

    /** The closed daemon's port, once its accept thread has let go of it (close() returns before that). */
    private static ServerSocket rebind(int port) throws Exception {
        // Tries up to 101 times, 50 ms apart, then rethrows the last BindException.
        for (int i = 0; ; i++) {
            try {
                return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            } catch (BindException e) {
                if (i == 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void touchReachesAdbShellAndReconnectsAfterDrop() throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        int port = server.getLocalPort();
        System.setProperty("adb.port", String.valueOf(port));
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        AdbDaemon first = daemon(server, log);
        try (DeviceLink link = new DeviceLink("TYPE_NET")) {
            link.send("ADB_", touch(100, 200, 0x80));
            awaitText(log, "shell command: input motionevent DOWN 100 200");
            // bit 7 is pressed: an action other than down, up or move is a tap when pressed
            link.send("ADB_", touch(100, 205, 0x85));
            awaitText(log, "shell command: input tap 100 205");
            // the daemon restarts: the shell is gone (-2) and the touch goes over a new connection
            first.close();
            ByteArrayOutputStream log2 = new ByteArrayOutputStream();
            // Same port number, so the app's next connection reaches the new daemon.
            AdbDaemon second = daemon(rebind(port), log2);
            link.send("ADB_", touch(100, 210, 0x01));
            awaitText(log2, "shell command: input motionevent UP 100 210");
            CtrlCenter.getInstance().closeAdb();
            // closeAdb makes the daemon log the end of its connection.
            awaitText(log2, "disconnected");
            second.close();
        }
    }

    private static byte[] tcp(int flag, int channel, int session, byte[] payload) {
        // The u8 flag is padded to 4 bytes, followed by i32 channel, i32 session, i32 payload
        // length and the payload. In these tests flag 1 opens, 0 carries data and 2 closes.
        return DeviceLink.le(16 + payload.length).put((byte) flag).put(new byte[3]).putInt(channel).putInt(session)
                .putInt(payload.length).put(payload).array();
    }

    private static byte[] openTo(int port) {
        // An open's payload is just the u16 target port.
        return DeviceLink.le(2).putShort((short) port).array();
    }

    /** An answer on TCP_: {flag, sourcePort, targetPort} and its payload. */
    private static int[] answer(DeviceLink link, ByteArrayOutputStream payload) throws Exception {
        ByteBuffer b = link.expect("TCP_");
        int[] a = {b.getInt(), b.getInt(), b.getInt()}; // the u8 flag's 3 zero bytes read with it
        // A length, then the payload, which is appended to the caller's stream so that data split
        // over several answers adds up.
        byte[] p = new byte[b.getInt()];
        b.get(p);
        payload.write(p);
        return a;
    }

    @Test
    public void forwardCarriesBytesBothWaysAndCloses() throws Exception {
        ServerSocket echo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Echoes one connection until the far side closes it.
        new Thread(() -> {
            try (Socket s = echo.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                byte[] buf = new byte[256];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            } catch (Exception e) {
                // closed
            }
        }).start();
        // the phone's proxy writes back only on the link types the code gives it a sink for
        try (DeviceLink link = new DeviceLink("TYPE_AOA")) {
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            // Channel 7 with session 0; the answer's third field is the session id used from then
            // on.
            link.send("TCP_", tcp(1, 7, 0, openTo(echo.getLocalPort())));
            int[] open = answer(link, got);
            assertEquals(1, open[0]);
            assertEquals(7, open[1]);
            link.send("TCP_", tcp(0, 7, open[2], "hello through the link".getBytes(StandardCharsets.UTF_8)));
            int[] data = answer(link, got);
            assertArrayEquals(new int[] {0, 7, open[2]}, data);
            assertEquals("hello through the link", got.toString("UTF-8"));
            // An empty payload is enough for a close; the answer carries flag 2 and session -1.
            link.send("TCP_", tcp(2, 7, open[2], new byte[0]));
            assertArrayEquals(new int[] {2, 7, -1}, answer(link, got));
        }
        echo.close();
    }

    @Test
    public void forwardAnswersRefusedOpenAndFarSideClose() throws Exception {
        // Bound and closed straight away, so that a connection to this port is refused.
        ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        int refusedPort = closed.getLocalPort();
        closed.close();
        ServerSocket hangUp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                hangUp.accept().close();
            } catch (Exception e) {
                // closed
            }
        }).start();
        try (DeviceLink link = new DeviceLink("TYPE_AOA")) {
            ByteArrayOutputStream ignored = new ByteArrayOutputStream();
            link.send("TCP_", tcp(1, 8, 0, openTo(refusedPort)));
            // A refused open gets a close answer with session -1 and no open answer before it.
            assertArrayEquals(new int[] {2, 8, -1}, answer(link, ignored));
            link.send("TCP_", tcp(1, 9, 0, openTo(hangUp.getLocalPort())));
            int[] open = answer(link, ignored);
            assertEquals(1, open[0]);
            assertNotEquals(-1, open[2]);
            // the far side hung up: the phone closes the forward with its session id
            assertArrayEquals(new int[] {2, 9, open[2]}, answer(link, ignored));
        }
        hangUp.close();
    }

    private static byte[] file(int op, byte[] content) {
        // Body: an i32 length covering mode, op and content, then u16 mode 1, u16 op and the
        // content. Ops here are 1 open, 2 size, 3 read chunk, 4 close.
        return DeviceLink.le(8 + content.length).putInt(content.length + 4).putShort((short) 1).putShort((short) op)
                .put(content).array();
    }

    /** Sends a FILE op and returns the answer's content after the op check. */
    private static ByteBuffer fileOp(DeviceLink link, int op, byte[] content) throws Exception {
        link.send("FILE", file(op, content));
        ByteBuffer b = link.expect("FILE");
        // n leaves out the 4 bytes of mode and op, so it must equal what remains after reading
        // them.
        int n = b.getInt() - 4;
        assertEquals(1, b.getShort()); // the mode, as sent
        assertEquals(op, b.getShort());
        assertEquals(n, b.remaining());
        return b;
    }

    private static byte[] path(File f) {
        // Paths are sent as NUL-terminated UTF-8.
        return (f.getPath() + "\0").getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void firmwareIsServedInChunksWithChecksumsAndProgress() throws Exception {
        byte[] firmware = new byte[10000];
        // Values run through every byte, 0x80 (128) first, so the checksum must add bytes as
        // unsigned.
        for (int i = 0; i < firmware.length; i++) firmware[i] = (byte) (i * 7 + 0x80);
        File f = new File(FilePaths.upgradeDir, "1.2_100_200.gz");
        Files.write(f.toPath(), firmware);
        List<Float> progress = new CopyOnWriteArrayList<>();
        CtrlCenter.getInstance().setProgressListener((p, max) -> progress.add(p / max));
        try (DeviceLink link = new DeviceLink("TYPE_NET")) {
            // The open answer's first int is the file id that the chunk reads must carry.
            int fileId = fileOp(link, 1, path(f)).getInt();
            assertEquals(firmware.length, fileOp(link, 2, new byte[0]).getInt());
            ByteArrayOutputStream pulled = new ByteArrayOutputStream();
            while (pulled.size() < firmware.length) {
                // File id, offset and at most 4096 bytes; the 10000 bytes come back as 4096, 4096
                // and 1808.
                ByteBuffer b = fileOp(link, 3, DeviceLink.le(12).putInt(fileId).putInt(pulled.size()).putInt(4096).array());
                // An answer holds an i32 checksum, an i32 length and that many bytes.
                int sum = b.getInt();
                byte[] chunk = new byte[b.getInt()];
                b.get(chunk);
                int expected = 0;
                // Unsigned sum: byte 0x80 adds 128, not -128.
                for (byte x : chunk) expected += x & 0xff;
                assertEquals(expected, sum);
                pulled.write(chunk);
            }
            assertArrayEquals(firmware, pulled.toByteArray());
            assertEquals(0, fileOp(link, 4, new byte[0]).getInt());
        }
        // Progress is reported off the test thread, so the test waits up to 1 s for six reports.
        for (int i = 0; i < 50 && progress.size() < 6; i++) Thread.sleep(20);
        assertEquals(6, progress.size());
        // Only the order of reports 2 to 4 and a final 1.0 are checked.
        assertTrue(progress.toString(), progress.get(3) > progress.get(2) && progress.get(4) > progress.get(3));
        assertEquals(1.0f, progress.get(5), 0f);
    }

    @Test
    public void pathsOutsideTheUpgradeFolderAreRefused() throws Exception {
        File dir = new File(FilePaths.upgradeDir);
        File outside = new File(dir.getParentFile(), "secret.bin");
        // A folder whose path starts with the upgrade folder's path string but is another folder.
        File sibling = new File(dir.getPath() + "-other", "fw.gz");
        sibling.getParentFile().mkdirs();
        Files.write(outside.toPath(), new byte[100]);
        Files.write(sibling.toPath(), new byte[100]);
        // Named like a firmware file but a directory.
        File unreadable = new File(dir, "folder.gz");
        unreadable.mkdir();
        try (DeviceLink link = new DeviceLink("TYPE_NET")) {
            // The first path goes up out of the folder through "..", reaching the same file as
            // outside.
            for (File f : new File[] {new File(dir, "../secret.bin"), outside, sibling, unreadable}) {
                fileOp(link, 1, path(f));
                assertEquals(f.getPath(), 0, fileOp(link, 2, new byte[0]).getInt());
                // a chunk asked for anyway comes back empty: checksum 0, length 0
                ByteBuffer chunk = fileOp(link, 3, DeviceLink.le(12).putInt(0).putInt(0).putInt(4096).array());
                // Reads checksum and length together as one long, so 0 means both are 0.
                assertEquals(0, chunk.getLong());
            }
        }
    }
}
