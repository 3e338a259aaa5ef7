/*
 * Builds a length-prefixed message in a growable byte array. Writes append little-endian values
 * after a four-byte header slot, and toBytes fills that slot with the total size, header included.
 * Buffers of 200 KiB or more come from a small static pool that recycle refills, so large frames
 * can reuse memory.
 */
package com.raltelio.screenrecorder.ctrl;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;

public class ByteWriter {
    private static LinkedList<byte[]> pool = new LinkedList<>();
    private byte[] buffer;
    private byte[] lastWritten;
    private int position;

    public ByteWriter(int size) {
        buffer = allocate(size);
        // the first four bytes are reserved for the length header written by toBytes()
        position = 4;
    }

    private byte[] allocate(int size) {
         // Small buffers are always fresh; a large request takes the pooled head only if it is big
         // enough, otherwise gets at least 1 MiB, so a 300 KiB request with an empty pool receives
         // 1 MiB.
         if (size < 200 * 1024) {
             return new byte[size];
         } else if (pool.size() == 0 || pool.peek().length < size){
            return new byte[Math.max(size, 1024 * 1024)];
        } else {
            return pool.remove();
        }
    }

    private void ensureCapacity(int n) {
        // Grows with 64 bytes of slack and copies only the bytes written so far: at position 62 in
        // a 64-byte buffer, writeInt reallocates to 130 bytes.
        if (position + n > buffer.length) {
            byte[] newBuffer = allocate(position + n + 64);
            System.arraycopy(buffer, 0, newBuffer, 0, position);
            buffer = newBuffer;
        }
    }

    /**
     * Returns the internal array itself, which can be longer than size(); the header value is
     * position, so a message holding one int carries 8.
     */
    public byte[] toBytes() {
        byte[] header = ByteUtils.intToBytes(position);
        System.arraycopy(header, 0, buffer, 0, header.length);
        return buffer;
    }

    public byte[] toByteArray() {
        // Trims to exactly position bytes in a fresh copy.
        return Arrays.copyOf(toBytes(), position);
    }

    public ByteWriter() {
        this(64);
    }

    public void writeByte(byte b) {
        ensureCapacity(1);
        buffer[position + 0] = b;
        ++position;
    }

    public void writeInt(int i) {
        ensureCapacity(4);
        buffer[position + 0] = (byte) (i & 0xFF);
        buffer[position + 1] = (byte) ((i >> 8) & 0xFF);
        buffer[position + 2] = (byte) ((i >> 16) & 0xFF);
        buffer[position + 3] = (byte) ((i >> 24) & 0xFF);
        position += 4;
    }

    public void writeBuffer(ByteBuffer src) {
        // Consumes all of src's remaining bytes and also keeps a separate copy of them in
        // lastWritten.
        int n = src.remaining();
        ensureCapacity(n);
        src.get(buffer, position, n);
        lastWritten = new byte[n];
        System.arraycopy(buffer, position, lastWritten, 0, n);
        position += n;
    }

    public void writeShort(short n) {
        ensureCapacity(2);
        buffer[position + 0] = (byte) (n & 0xFF);
        buffer[position + 1] = (byte) ((n >> 8) & 0xFF);
        position += 2;
    }

    public int size() {
        return position;
    }

    public void writeBytes(byte[] b, int offset, int length) {
        lastWritten = new byte[length];
        System.arraycopy(b, offset, lastWritten, 0, length);
        ensureCapacity(length);
        System.arraycopy(b, offset, buffer, position, length);
        position += length;
    }

    public void recycle() {
        synchronized (pool) {
            // Only buffers over 200 KiB are pooled, and at most two; this writer still refers to
            // the buffer afterwards, so it must not be written to once recycled.
            if (pool.size() < 2 && buffer.length > 200 * 1024) {
                pool.add(buffer);
            }
        }
    }

    public void writeAll(byte[] b) {
        writeBytes(b, 0, b.length);
    }
}
