/*
 * Plays the receiving device over the app's USB accessory link. The constructor builds a connected
 * loopback pair and publishes the phone's end in phoneEnd. The Shadow hands that end out when the
 * app opens the accessory, and sets opened. Tests then drive the device end through send, receive,
 * end and close, and a DeviceSession can use the transport as its FrameTransport. phoneEnd and
 * opened are static, so each new instance replaces the end that the next open returns.
 */
package com.raltelio.screenrecorder.ctrl;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import stubs.device.DeviceSession;
import stubs.device.FrameTransport;

/**
 * The receiving device's end of an open-accessory link, for tests: the accessory's file descriptor
 * is one end of a loopback socket pair. Each send is one USB transfer: sends are spaced so that the
 * phone reads them one at a time. Closing resets the socket, so the phone's read fails as on a
 * detached accessory.
 */
class AccessoryTransport implements FrameTransport {
    static volatile ParcelFileDescriptor phoneEnd;
    static volatile boolean opened;
    private static SocketChannel phoneChannel;
    private final Socket device;
    private final DataInputStream in;
    private final OutputStream out;
    volatile boolean muted;
    /** Heartbeats the phone has echoed. */
    volatile int echoes;

    /** Hands the phone its end of this link when the app opens the accessory. */
    @Implements(UsbManager.class)
    public static class Shadow extends ShadowUsbManager {
        @Implementation
        protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
            opened = true;
            return phoneEnd;
        }
    }

    AccessoryTransport() throws Exception {
        ServerSocketChannel server = ServerSocketChannel.open()
                .bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        device = new Socket(InetAddress.getLoopbackAddress(), server.socket().getLocalPort());
        // receive throws SocketTimeoutException after 10 s without data, so a silent phone fails
        // the test instead of hanging it.
        device.setSoTimeout(10000);
        phoneChannel = server.accept();
        server.close();
        // The phone side needs a ParcelFileDescriptor, so the FileDescriptor inside the accepted
        // channel is read from its fd field.
        Field fd = Class.forName("sun.nio.ch.SocketChannelImpl").getDeclaredField("fd");
        Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        phoneEnd = new ParcelFileDescriptor(
                (FileDescriptor) unsafe.getObject(phoneChannel, unsafe.objectFieldOffset(fd)));
        in = new DataInputStream(device.getInputStream());
        out = device.getOutputStream();
    }

    @Override
    public synchronized void send(byte[] frame) throws IOException {
        // While muted, frames are dropped without error, so the phone just sees silence.
        if (muted) {
            return;
        }
        out.write(frame);
        try {
            // The 40 ms pause spaces the frames so the phone reads each one separately.
            Thread.sleep(40);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    @Override
    public byte[] receive() throws IOException {
        byte[] head = new byte[4];
        in.readFully(head);
        // A zero length is a heartbeat echo: it is counted and its 4 bytes are returned. Otherwise
        // len is the whole frame including these 4 bytes, so len - 4 more bytes are read.
        int len = DeviceSession.i32(head, 0);
        if (len == 0) {
            echoes++;
            return head;
        }
        byte[] frame = new byte[len];
        System.arraycopy(head, 0, frame, 0, 4);
        in.readFully(frame, 4, len - 4);
        return frame;
    }

    /** Ends the device's stream as a clean shutdown does: the phone's read returns end of stream. */
    void end() throws IOException {
        device.shutdownOutput();
    }

    @Override
    public void close() throws IOException {
        // Linger enabled with a 0 timeout makes close reset the connection rather than shut it
        // down in order.
        device.setSoLinger(true, 0);
        device.close();
    }
}
