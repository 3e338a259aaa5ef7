/*
 * Keeps two independent pipelines under this object's lock. One is an outgoing queue of chunks
 * with a single write in flight, flagged by writing. The other is an incoming buffer that holds
 * any bytes not yet forming a whole packet. setConnected resets both and switches
 * DeviceSyncManager onto or off the BLE path. BleController must call onWriteComplete after each
 * write, or the queue stalls.
 */
package com.raltelio.screenrecorder.ble;

import com.raltelio.screenrecorder.ctrl.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import device.message.DeviceSyncManager;
import device.message.Message2;

/**
 * The BLE data path between BleController and DeviceSyncManager. Outgoing app-level packets are
 * cut into chunks of at most the BLE packet size (Message2.blePacketSize, the size the device reported
 * through DetectMtu, never above the 128 bytes writeData takes) and written one at a time: the
 * next chunk goes out when BleController reports the previous write complete. Incoming
 * notification bytes are joined into whole packets, [bodyLen][type][body] with bodyLen + 2 bytes
 * in all, and handed to DeviceSyncManager as "msg_ble".
 */
public class BleSender {
    private static final int MAX_WRITE = 128;

    private Transport transport;
    private boolean connected = false;
    /**
     * True from the moment a chunk is handed to the transport until onWriteComplete; while it is
     * true, send only queues.
     */
    private boolean writing = false;
    private final LinkedList<byte[]> chunks = new LinkedList<>();
    /**
     * Leftover bytes of an unfinished packet, carried into the next notification.
     */
    private byte[] received = new byte[0];

    public interface Transport {
        /**
         * Returns false when the write could not be started; writeNext then drops the rest of the
         * queue.
         */
        boolean write(byte[] buffer, int offset, int len);
    }

    public synchronized void setTransport(Transport transport) {
        this.transport = transport;
    }

    /**
     * true once the GATT link is ready: hooks the BLE path into DeviceSyncManager and starts its
     * sync handshake. false when the link is gone: drops what was pending and clears the BLE sync.
     */
    public void setConnected(boolean connected) {
        synchronized (this) {
            this.connected = connected;
            writing = false;
            chunks.clear();
            received = new byte[0];
        }
        DeviceSyncManager manager = DeviceSyncManager.getInstance();
        if (connected) {
            // Every packet that DeviceSyncManager hands to this listener goes through send, which
            // cuts it into chunks and queues them.
            manager.setRawListener(new DeviceSyncManager.RawCallback() {
                @Override
                public void onRawData(byte[] pkt) {
                    send(pkt);
                }
            });
            manager.sendBleSyncInfo();
        } else {
            manager.clearBleSyncOk();
        }
    }

    /**
     * The previous write completed (written holds its value); the next chunk goes out.
     */
    public synchronized void onWriteComplete(byte[] written) {
        writing = false;
        writeNext();
    }

    /**
     * Notification bytes from the device. Every packet they complete goes to DeviceSyncManager.
     */
    public void onNotification(byte[] data, int offset, int len) {
        List<byte[]> packets = new ArrayList<>();
        synchronized (this) {
            byte[] joined = new byte[received.length + len];
            System.arraycopy(received, 0, joined, 0, received.length);
            System.arraycopy(data, offset, joined, received.length, len);
            int pos = 0;
            // Two bytes are needed before a packet's length and type can be read. Example: with
            // nothing carried over, a 7-byte notification starting with 03 yields one 5-byte
            // packet. The 2 bytes left over start a packet that needs more bytes than are there,
            // so they wait in received.
            while (joined.length - pos >= 2) {
                // The length byte is read unsigned, so a body is 0 to 255 bytes and a whole packet
                // is 2 to 257 bytes.
                int total = (joined[pos] & 0xFF) + 2;
                if (joined.length - pos < total) {
                    break;
                }
                byte[] pkt = new byte[total];
                System.arraycopy(joined, pos, pkt, 0, total);
                packets.add(pkt);
                pos += total;
            }
            received = new byte[joined.length - pos];
            System.arraycopy(joined, pos, received, 0, received.length);
        }
        // Handed on after the lock is released, so processData never runs while this object is
        // locked.
        for (byte[] pkt : packets) {
            DeviceSyncManager.getInstance().processData(pkt, "msg_ble");
        }
    }

    private synchronized void send(byte[] pkt) {
        if (!connected) {
            Logger.logInfo("ble not connected, drop packet of " + pkt.length + " bytes");
            return;
        }
        // DetectMtu sets Message2.blePacketSize from the device's reply; a reply that gives 0 or less
        // would never advance the loop below.
        int size = Math.max(1, Math.min(MAX_WRITE, Message2.blePacketSize));
        // Example: with size 20, a 45-byte packet is queued as chunks of 20, 20 and 5 bytes.
        for (int pos = 0; pos < pkt.length; pos += size) {
            int len = Math.min(size, pkt.length - pos);
            byte[] chunk = new byte[len];
            System.arraycopy(pkt, pos, chunk, 0, len);
            chunks.add(chunk);
        }
        // When a write is already in flight, the new chunks wait for onWriteComplete.
        if (!writing) {
            writeNext();
        }
    }

    // Caller holds the lock.
    private void writeNext() {
        // With no transport the chunks stay queued and writing stays false, so the next send or
        // onWriteComplete tries again.
        if (transport == null || chunks.isEmpty()) {
            return;
        }
        byte[] chunk = chunks.poll();
        writing = true;
        if (!transport.write(chunk, 0, chunk.length)) {
            // The rest would arrive as a broken packet; the sync and live timers send again.
            Logger.logInfo("ble write failed, drop " + chunks.size() + " pending chunks");
            writing = false;
            chunks.clear();
        }
    }
}
