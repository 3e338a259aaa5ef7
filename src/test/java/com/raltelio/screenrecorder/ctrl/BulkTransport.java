/*
 * Plays the USB device at the far end of the app's host link, for tests. The Shadow takes over
 * UsbDeviceConnection's bulk, control and close calls. A bulk IN read takes one frame that send
 * queued, and a bulk OUT write lands in fromPhone, from which receive rebuilds length-prefixed
 * frames. The link's state lives in static fields because Robolectric creates the shadow instance
 * itself. Tests read outTransfers, controlRequests and closes directly, and set detached to make
 * every later bulk transfer fail. A DeviceSession drives the BulkTransport instance through its
 * FrameTransport methods.
 */
package com.raltelio.screenrecorder.ctrl;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.device.DeviceSession;
import stubs.device.FrameTransport;

/**
 * The receiving device's end of a USB-host link, for tests: each frame the device sends is one
 * bulk IN transfer; the phone's bulk OUT transfers (zero-length ones included) are kept in order
 * and joined back into frames. Once detached, every transfer fails.
 */
class BulkTransport implements FrameTransport {
    /**
     * Frames waiting for the app's next bulk IN transfer, one frame per transfer; the shadow
     * reaches it only because it is static.
     */
    static final BlockingQueue<byte[]> toPhone = new LinkedBlockingQueue<>();
    /**
     * A copy of each OUT transfer's bytes, in arrival order; receive concatenates them, so frame
     * boundaries come from the length prefixes, not from transfer boundaries.
     */
    static final BlockingQueue<byte[]> fromPhone = new LinkedBlockingQueue<>();
    /** The length of each bulk OUT transfer, in order. */
    static final List<Integer> outTransfers = new CopyOnWriteArrayList<>();
    /**
     * Each control transfer, recorded as requestType shifted left 8 bits and ORed with request;
     * for example, type 0x40 with request 0x33 is kept as 0x4033.
     */
    static final List<Integer> controlRequests = new CopyOnWriteArrayList<>();
    static volatile boolean detached;
    /** Device connections the app has closed. */
    static volatile int closes;
    /**
     * Bytes from the phone not yet returned as a frame; after a frame is cut off, this may hold
     * the start of the next one.
     */
    private byte[] pending = new byte[0];
    /**
     * Set by close; receive notices it within one 100 ms poll and returns null.
     */
    private volatile boolean closed;

    /** Routes the app's bulk transfers to and from this link. */
    @Implements(UsbDeviceConnection.class)
    public static class Shadow extends ShadowUsbDeviceConnection {
        /**
         * Direction comes from bit 7 of the endpoint address. An IN call hands over one whole
         * queued frame, whatever length asks for, so the caller's buffer from offset must hold it.
         * An OUT call always reports all length bytes as written.
         */
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            if (detached) {
                return -1;
            }
            // With the endpoints built in the test, 0x81 has bit 7 set and reads toPhone; 0x01
            // falls through to the OUT path.
            if ((endpoint.getAddress() & UsbConstants.USB_DIR_IN) != 0) {
                byte[] transfer;
                try {
                    transfer = toPhone.poll(timeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // An interrupted wait is reported like a timeout, as a failed transfer.
                    return -1;
                }
                if (transfer == null) {
                    return -1;
                }
                System.arraycopy(transfer, 0, buffer, offset, transfer.length);
                return transfer.length;
            }
            // Zero is recorded too, so tests can see the zero-length packet that follows a write
            // whose size is a multiple of the packet size.
            outTransfers.add(length);
            // Copied, because the caller may reuse its buffer once the call returns.
            fromPhone.add(Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }

        /**
         * Every control request succeeds with 0 bytes transferred; only its type and request code
         * are kept.
         */
        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                int offset, int length, int timeout) {
            controlRequests.add(requestType << 8 | request);
            return 0;
        }

        /**
         * Only counts; the connection keeps working, so tests wait on the count rather than on any
         * state change.
         */
        @Implementation
        protected void close() {
            closes++;
        }
    }

    /**
     * When set, frames the device sends are dropped, so the app's IN reads time out.
     */
    volatile boolean muted;

    @Override
    public void send(byte[] frame) {
        if (!muted) {
            toPhone.add(frame);
        }
    }

    /**
     * Frames are cut from pending by the 4-byte length at their start, which counts itself. For
     * example, if pending holds 24 bytes whose length reads 20, a 20-byte frame is returned and 4
     * bytes stay pending.
     */
    @Override
    public byte[] receive() throws IOException {
        while (!closed) {
            if (pending.length >= 4) {
                // A length below 4, a zero heartbeat for instance, is raised to 4, so a 4-byte
                // frame is cut and the loop always moves forward.
                int len = Math.max(4, DeviceSession.i32(pending, 0));
                if (pending.length >= len) {
                    byte[] frame = Arrays.copyOf(pending, len);
                    pending = Arrays.copyOfRange(pending, len, pending.length);
                    return frame;
                }
            }
            try {
                // A bounded poll rather than take, so that a close is seen even when nothing
                // arrives.
                byte[] transfer = fromPhone.poll(100, TimeUnit.MILLISECONDS);
                if (transfer != null) {
                    byte[] joined = Arrays.copyOf(pending, pending.length + transfer.length);
                    System.arraycopy(transfer, 0, joined, pending.length, transfer.length);
                    pending = joined;
                }
            } catch (InterruptedException e) {
                // The reader sees an interruption as an IOException.
                throw new IOException(e);
            }
        }
        return null;
    }

    @Override
    public void close() {
        // Ends only receive's loop; the static queues and counters keep their contents for later
        // tests in the same JVM.
        closed = true;
    }
}
