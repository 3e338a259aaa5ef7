/*
 * Maps controller channels onto TCP connections to ports on this device. dispatch routes incoming
 * messages by flag: an open carrying a port starts a ProxyConnection thread that connects to
 * localhost, data goes to the matching socket, and a close interrupts that connection. Each
 * connection reads its socket on its own thread and sends open, data and close messages through
 * the PacketSink. These use the legacy encoding when the protocol version is below 2. The
 * connections list is shared across threads and guarded by synchronizing on itself.
 */
package com.raltelio.screenrecorder.ctrl;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Random;

/**
 * tcp端口映射:
 * 收到打开请求时连接本机指定端口, 并通过通道转发双方的数据。
 */
public class TcpProxy {

    LinkedList<ProxyConnection> connections = new LinkedList<>();

    PacketSink sink = null;
    Random random = new Random();

    public TcpProxy() {
    }

    /**
     * Sends a flag-2 message with no payload to announce a closed channel. It does nothing when no
     * sink is set, as after stop.
     */
    private void sendStatus(int channelId, int sessionId) {

        if (sink != null) {
            byte[] buffer;
            if (CtrlCenter.getInstance().getProtocolVersion() < 2) {
            buffer = new LegacyMessage.TcpForwardMessage((byte) 2, channelId, sessionId, null, 0, 0)
                    .encode().toByteArray();

            }else {
                buffer = new ChannelMessage.TcpChannel((byte) 2, channelId, sessionId, null, 0, 0)
                        .encode().toByteArray();
            }
            sink.write(buffer, 0, buffer.length);
        }
    }

    /**
     * Linear search by channel id. If ids repeat, the oldest connection wins; null means the
     * channel is unknown or still connecting.
     */
    ProxyConnection findConnection(int channelId) {
        synchronized (connections) {
            for (ProxyConnection conn : connections) {
                if (conn.channelId == channelId) {
                    return conn;
                }
            }
        }
        return null;
    }

    public void dispatch(ChannelMessage.TcpChannel channel) {

        switch (channel.flag) {
            // socket data
            case 0:
                // Data for a channel without a registered connection, including one still
                // connecting, is dropped.
                ProxyConnection connection = findConnection(channel.sourcePort);
                if (connection == null) {
                    break;
                }
                connection.write(channel.payload, 0, channel.payload.length);
                break;
            // open
            case 1:
                // The port is the first two payload bytes, masked so it stays unsigned: a short
                // read as -1 becomes 65535. An existing connection on the same channel is not
                // checked for.
                int port = ByteUtils.readShort(channel.payload, 0) & 0xffff;
                new ProxyConnection(channel.sourcePort, port).start();
                break;
            // close
            case 2:
                connection = findConnection(channel.sourcePort);
                if (connection == null) {
                    break;
                }
                connection.interrupt();
                break;
        }
    }



    class ProxyConnection extends Thread {

        Socket socket;
        byte[] buffer = new byte[4096];
        boolean closed = false;
        boolean running = true;
        int sessionId = -1;

        int channelId, port;

        ProxyConnection(int channelId, int port) {
            this.channelId = channelId;
            this.port = port;
        }

        /**
         * Runs on the dispatching thread. A failed write closes the connection through interrupt,
         * which also sends the close message.
         */
        public void write(byte[] buffer, int pktOffset, int pktLen) {

            try {
                socket.getOutputStream().write(buffer, pktOffset, pktLen);
            } catch (IOException e) {
                Logger.logInfo("tcp proxy send failure.");
                interrupt();
            }
        }


        /**
         * Spins with 1 ms sleeps until run sets running to false, so interrupt returns only after
         * the connection's thread has finished its cleanup.
         */
        public void awaitStop() {

            while (running) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
            }
        }

        @Override
        public void interrupt() {
            closed = true;

            synchronized (this) {
                try {
                    // Closing the socket makes the blocked read in run throw and leave its loop.
                    // The lock keeps run's own cleanup from closing the socket at the same time.
                    socket.close();
                } catch (IOException e) {
                }
                socket = null;
            }

            sendStatus(channelId, -1);

            super.interrupt();
            awaitStop();
        }

        @Override
        public void run() {

            try {
                socket = new Socket("localhost", port);
            } catch (IOException e) {
                Logger.logException(e);
            }

            // A failed connect is reported as a close with session -1, and the connection is never
            // added to the list.
            if (socket == null) {
                sendStatus(channelId, -1);
                Logger.logInfo("tcp proxy connect failure, send close.");
                return;
            }

            this.sessionId = random.nextInt();
            byte[] buffer;
            if (CtrlCenter.getInstance().getProtocolVersion() < 2) {
                buffer = new LegacyMessage.TcpForwardMessage((byte) 1, channelId, sessionId, null, 0, 0)
                        .encode().toByteArray();
            }else {
                buffer = new ChannelMessage.TcpChannel((byte) 1, channelId, sessionId, null, 0, 0)
                        .encode().toByteArray();
            }

            Logger.hexDump("open", buffer, 0, buffer.length);
            synchronized (connections) {
                // Added to the list only after connecting, just before the open reply carrying a
                // new random session id is sent.
                connections.add(this);
            }
            sink.write(buffer, 0, buffer.length);

            Logger.logInfo("tcp proxy connect success.");

            int state;
            while (!closed) {
                try {
                    InputStream inputStream = socket.getInputStream();
                    state = inputStream.read(this.buffer, 0, this.buffer.length);
                    // End of stream sends a close with the real session id; a failed sink write
                    // below stops without sending one.
                    if (state <= 0) {
                        Logger.logInfo("tcp proxy read data from socket failure.");
                        sendStatus(channelId, sessionId);
                        break;
                    }
                    byte[] data;
                    if (CtrlCenter.getInstance().getProtocolVersion() < 2) {
                        data = new LegacyMessage.TcpForwardMessage((byte) 0, channelId, sessionId, this.buffer, 0, state)
                                .encode().toByteArray();

                    }else {
                        data = new ChannelMessage.TcpChannel((byte) 0, channelId, sessionId, this.buffer, 0, state)
                                .encode().toByteArray();
                    }
                    state = sink.write(data, 0, data.length);
                    if (state <= 0) {
                        Logger.logInfo("tcp proxy send data to device failure.");
                        break;
                    }
                } catch (Exception e) {
                    break;
                }
            }

            synchronized (this) {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                    }
                }
            }

            synchronized (connections) {
                connections.remove(this);
            }

            // Set last, after removal from the list, so awaitStop callers see a fully finished
            // connection.
            running = false;
        }
    }

    public void stop() {
        // Clearing the sink first means the interrupts below send no close messages.
        sink = null;

        // connections remove themselves while stopping, so iterate over a copy
        LinkedList<ProxyConnection> snapshot;
        synchronized (connections) {
            snapshot = new LinkedList<>(connections);
        }
        for (ProxyConnection conn : snapshot) {
            conn.interrupt();
        }
    }

    public void setSink(PacketSink sink) {
        this.sink = sink;
    }

    /**
     * Implementations return the number of bytes written; run treats zero or less as failure.
     */
    interface PacketSink {
        int write(byte[] buffer, int offset, int length);
    }
}
