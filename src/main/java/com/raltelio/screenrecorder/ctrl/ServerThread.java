/*
 * Runs a TCP listener that serves one client at a time and passes its length-framed data to
 * CtrlCenter. The run loop opens the server socket on demand, accepts with a two-second timeout
 * and broadcasts discovery while idle. It then reads the session type handshake, registers itself
 * as CtrlCenter's output sink and closes the listener until the client goes away. write sends on
 * the current client from other threads, and both write and run lock on this object when they tear
 * the client down.
 */
package com.raltelio.screenrecorder.ctrl;

import android.os.Looper;

import com.raltelio.screenrecorder.ctrl.CtrlCenter.ConnectionType;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class ServerThread extends Thread implements CtrlCenter.DataSink {


    private ServerSocket serverSocket;
    /**
     * Checked on each pass of the run and receive loops; set by interrupt and shutdown.
     */
    private volatile boolean stopRequested = false;
    private CtrlCenter callback;
    private CtrlCenter.ConnectionType sessionType = null;
    /**
     * Set only while a session is active; write sends through it, and both write's failure path
     * and run's cleanup clear it.
     */
    private Socket clientSocket = null;

    public ServerThread(CtrlCenter callb) {
        callback = callb;
    }

    /**
     * Returns null on accept timeout, on error and whenever the listener had to be opened, and run
     * then sleeps two seconds; an idle listener therefore broadcasts about every four seconds.
     */
    private Socket acceptSocket() {
        try {
            if (serverSocket != null) {
                try {
                    return serverSocket.accept();
                } catch (SocketTimeoutException e) {
                    if (clientSocket == null) {
                        DiscoveryService.getInstance().broadcast();
                    }
                } catch (IOException x) {
                    Logger.logException(x);
                    // Dropping the listener after an accept error makes the next call open a new
                    // one.
                    closeServer();
                }
            } else {
                Logger.logInfo("serversocket is null");
                // A failed open waits 200 ms here, on top of run's two-second sleep, before the
                // next attempt.
                if (!openServer()) {
                    Thread.sleep(200);
                }
            }
        } catch (InterruptedException ie) {
        }
        return null;
    }


    private void closeClient() {
        try {
            clientSocket.close();
        } catch (Exception e) {
        }
        sessionType = null;
        clientSocket = null;
    }

    private void closeServer() {
        try {
            serverSocket.close();
        } catch (Exception e) {
        }
        serverSocket = null;
    }

    /**
     * Reads at most 8 bytes in one read and echoes them back before parsing. All 8 array bytes are
     * decoded, so a type name must be exactly 8 characters, as TYPE_ADB is; a short read leaves
     * zero bytes in the string, valueOf throws and TYPE_UNKNOWN is returned, as it also is at end
     * of stream.
     */
    private ConnectionType readSessionType(Socket s) {
        byte[] buf = new byte[8];
        try {
            int n = s.getInputStream().read(buf, 0, buf.length);
            if (n > 0) {
                String str = new String(buf, 0, buf.length, "utf-8");
                s.getOutputStream().write(buf);
                s.getOutputStream().flush();
                return ConnectionType.valueOf(str);
            }
        } catch (Exception e) {
            Logger.logException(e);
            Logger.logInfo("error session type.");
            Logger.hexDump("session type", buf, 0, buf.length);
            return ConnectionType.TYPE_UNKNOWN;
        }
        return ConnectionType.TYPE_UNKNOWN;
    }

    private boolean openServer() {
        try {
            serverSocket = new ServerSocket(28329);
            serverSocket.setReuseAddress(true);
            // The two-second accept timeout lets run see stopRequested and lets acceptSocket
            // broadcast on each timeout.
            serverSocket.setSoTimeout(2000);
            DiscoveryService.getInstance().broadcast();
            return true;
        } catch (IOException e) {
            Logger.logException(e);
        }
        return false;
    }

    /**
     * Each frame's four-byte length counts the whole frame including that header, since onReceive
     * gets bytes 0 to len and len bytes are consumed. If 30 bytes are read and the header says 20,
     * one frame is delivered, the other 10 move to the start of a fresh buffer, and the header
     * check runs again.
     */
    private void receiveLoop(Socket clientSocket) {
        int offset = 0;
        byte[] buffer = new byte[100 * 1024];
        try {
            while (!stopRequested) {
                // The socket's read timeout applies here: on a non-ADB session, 3.5 seconds with
                // no data makes read throw and ends the session, so the client has to keep sending
                // data or heartbeats.
                int nBytes = clientSocket.getInputStream().read(buffer, offset, buffer.length - offset);
                Logger.logInfo("##recv ret:" + nBytes);
                if (nBytes < 0) {
                    Logger.logInfo("CtrlCenter: client exit.");
                    break;
                }
                offset += nBytes;
                while (offset >= 4) {
                    int len = ByteUtils.readInt(buffer, 0);
                    Logger.logInfo("###offset:" + offset + ",len==" + len);
                    // A frame that cannot fit the buffer ends the session through the catch below.
                    if (len < 0 || len > buffer.length) {
                        throw new RuntimeException("invalid length: " + len);
                    }
                    if (len == 0) {
                        // a zero length header is a heartbeat and is echoed back
                        clientSocket.getOutputStream().write(buffer, 0, 4);
                        offset -= 4;
                        Logger.logInfo("heartbeat package......");
                        if (offset > 0) {
                            byte[] left = new byte[(100 * 1024)];
                            System.arraycopy(buffer, 4, left, 0, offset);
                            buffer = left;
                        }
                        continue;
                    } else if (offset < len) {
                        break;
                    }
                    Logger.logInfo("recv data len: " + len);
                    // When no bytes are left over, the same array is read into again, so onReceive
                    // cannot keep a reference to it.
                    callback.onReceive(buffer, 0, len);
                    offset -= len;
                    if (offset > 0) {
                        byte[] left = new byte[(100 * 1024)];
                        System.arraycopy(buffer, len, left, 0, offset);
                        buffer = left;
                    } else if (offset < 0) {
                        throw new RuntimeException("remain<0? remain:" + offset);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }

        Logger.logInfo("receiver task exit.");
    }

    @Override
    public int write(byte[] buffer, int offset, int length) {
        try {
            if (clientSocket != null) {
                clientSocket.getOutputStream().write(buffer, offset, length);
                return length;
            } else {
                Logger.logInfo("can't send, io is not ready yet");
                return 0;
            }
        } catch (Exception e) {
            Logger.logException(e);
            synchronized (this) {
                if (clientSocket != null) {
                    try {
                        clientSocket.close();
                    } catch (IOException e1) {
                    }
                    clientSocket = null;
                }
                return -1;
            }
        }
    }

    @Override
    public void interrupt() {
        // Interrupting does not wake a thread blocked in socket accept or read, so the loop
        // notices the flag only after that call returns or times out.
        super.interrupt();
        stopRequested = true;
    }

    @Override
    public void run() {
        Looper.prepare();
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        stopRequested = false;
        while (!stopRequested) {
            Socket client = acceptSocket();
            try {
                if (client != null) {
                    Logger.logInfo("got a socket.");
                    // The 3.5-second timeout covers the handshake and, except for ADB sessions,
                    // every later read.
                    client.setSoTimeout(1000 * 3 + 500);
                    ConnectionType sessionType = readSessionType(client);
                    if (sessionType != ConnectionType.TYPE_UNKNOWN) {
                        this.sessionType = sessionType;
                        this.clientSocket = client;
                        if (sessionType == ConnectionType.TYPE_ADB) {
                            Logger.logInfo("adb connection close timeout setting.");
                            client.setSoTimeout(0);
                        }
                        Logger.logInfo("#setIO. type:" + this.sessionType);
                        callback.registerIo(sessionType, this);
                        // The listener is closed after registering, so no second client can
                        // connect until this session ends and acceptSocket reopens it.
                        serverSocket.close();
                        serverSocket = null;
                        receiveLoop(client);
                    } else {
                        client.close();
                        throw new Exception("unknown session type");
                    }
                } else {
                    Thread.sleep(2000);
                    continue;
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
            // Cleanup takes the same lock as write's failure path, so the two never close the
            // client at the same time.
            synchronized (this) {
                if (sessionType != null) {
                    callback.postUnregisterIo();
                }
                if (clientSocket != null) {
                    closeClient();
                }
            }
        }
        synchronized (this) {
            closeServer();
            closeClient();
        }
        // nothing else quits this thread's looper: loop() delivers what is already queued, then returns
        Looper.myLooper().quitSafely();
        Looper.loop();
    }

    public void shutdown() {
        // Unlike interrupt, only sets the flag; the thread exits after its current accept, read or
        // sleep returns.
        stopRequested = true;
    }
}
