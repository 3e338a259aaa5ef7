/*
 * Connects a TCP socket to the local adb daemon, authenticates with a process-wide RSA key, and
 * opens a "shell:" stream that it wraps in an AdbConnection. A daemon thread reads and discards
 * the shell's output for as long as the stream stays open. Each instance holds at most one socket
 * and connection at a time. connect always closes the previous pair first, and every failure path
 * closes the new pair and returns null, so callers retry by calling connect again.
 */
package adb;

import android.util.Base64;

import com.raltelio.screenrecorder.ctrl.Logger;
import com.tananaev.adblib.AdbBase64;
import com.tananaev.adblib.AdbCrypto;
import com.tananaev.adblib.AdbStream;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyPairGenerator;
import java.util.concurrent.TimeUnit;

/**
 * Opens a shell on the phone's own adb daemon (adb over TCP must be enabled on the phone), through
 * which AdbConnection injects the device's touches. The daemon's address is read once from the
 * system properties adb.host and adb.port, localhost:5555 by default. The RSA key is made once per
 * process; the phone asks the user to allow it on the first connection.
 */
public class AdbFactory {
    private static final String HOST = System.getProperty("adb.host", "localhost");
    private static final int PORT = Integer.getInteger("adb.port", 5555);
    private static final int CONNECT_TIMEOUT_MS = 3000;
    // How long the phone's "allow USB debugging" prompt may take to be answered.
    private static final long AUTH_TIMEOUT_S = 30;
    /**
     * Created lazily by getCrypto and shared by all instances. The static synchronized getter
     * keeps two threads from generating two keys.
     */
    private static AdbCrypto crypto;

    private Socket socket;
    private com.tananaev.adblib.AdbConnection connection;

    /**
     * Drops any earlier connection first. Returns null when the daemon cannot be reached or does
     * not accept the key.
     */
    public AdbConnection connect() {
        // Closing first means a second connect never keeps the earlier socket open or leaves two
        // shells running.
        close();
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(HOST, PORT), CONNECT_TIMEOUT_MS);
            connection = com.tananaev.adblib.AdbConnection.create(socket, getCrypto());
            // Waits up to AUTH_TIMEOUT_S for the handshake, which includes the user's answer on
            // the phone; false means it did not finish in time.
            if (!connection.connect(AUTH_TIMEOUT_S, TimeUnit.SECONDS, false)) {
                Logger.logInfo("adb connect to " + HOST + ":" + PORT + " timed out");
                close();
                return null;
            }
            final AdbStream stream = connection.open("shell:");
            Logger.logInfo("adb shell opened on " + HOST + ":" + PORT);
            // The shell echoes each command; its output is read and dropped so it does not pile up.
            Thread drain = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (!stream.isClosed()) {
                            stream.read();
                        }
                    } catch (Exception e) {
                        // the stream was closed
                    }
                }
            }, "adb-shell-drain");
            // A daemon thread does not keep the process alive once the other threads have ended.
            drain.setDaemon(true);
            drain.start();
            return new AdbConnection(stream);
        } catch (Exception e) {
            Logger.logInfo("adb connect to " + HOST + ":" + PORT + " failed: " + e);
            close();
            return null;
        }
    }

    public void close() {
        try {
            if (connection != null) {
                connection.close();
            } else if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Logger.logException(e);
        }
        // Cleared even when close threw, so the next connect starts from nothing.
        connection = null;
        socket = null;
    }

    private static synchronized AdbCrypto getCrypto() throws Exception {
        if (crypto == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            crypto = AdbCrypto.loadAdbKeyPair(new AdbBase64() {
                @Override
                public String encodeToString(byte[] data) {
                    // NO_WRAP keeps the encoded key on one line, without line breaks.
                    return Base64.encodeToString(data, Base64.NO_WRAP);
                }
            }, generator.generateKeyPair());
        }
        return crypto;
    }
}
