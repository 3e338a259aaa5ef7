/*
 * Reads little-endian integers one after another from a byte array, moving a public cursor past
 * each value; the static helpers decode at a given offset without moving anything.
 */
package com.raltelio.screenrecorder.ctrl;

public class ByteReader {
    byte[] buffer;
    public int offset;
    int lastPos;
    int startPos;

    public ByteReader(byte[] buffer, int offset, int lastPos) {
        this(buffer, offset, lastPos, false);
    }

    /**
     * The test flag is neither stored nor used.
     */
    public ByteReader(byte[] b, int offset, int lastPos, boolean test) {
        buffer = b;
        this.offset = offset;
        startPos = offset;
        this.lastPos = lastPos;
    }

    /**
     * The byte at off is the lowest, so bytes 01 02 00 00 give 0x0201, which is 513; masking after
     * each shift drops the sign extension of Java's signed bytes.
     */
    public static int readIntAt(byte[] bytes, int off) {
        return ((bytes[off + 3] << 24) & 0xFF000000) | ((bytes[off + 2] << 16) & 0xFF0000) |
                ((bytes[off + 1] << 8) & 0x00FF00) | (bytes[off] & 0x0000FF);
    }

    /**
     * The cast keeps the sign, so bytes FF FF read as -1.
     */
    public static short readShortAt(byte[] bytes, int off) {
        return (short) (((bytes[off + 1] << 8) & 0x00FF00) | (bytes[off] & 0x0000FF));
    }


    /**
     * Reads are not checked against lastPos; going past the array end throws
     * ArrayIndexOutOfBoundsException.
     */
    public byte readByte() {
        return buffer[offset++];
    }

    public int readBytes(byte[] buf, int off, int len) {
        System.arraycopy(buffer, offset, buf, off, len);
        offset += len;
        return len;
    }

    public int readInt() {
        int n = readIntAt(buffer, offset);
        offset += 4;
        return n;
    }

    public short readShort() {
        short n = readShortAt(buffer, offset);
        offset += 2;
        return n;
    }

    /**
     * lastPos is a length counted from the starting offset: starting at 10 with lastPos 20, after
     * reading one int this returns 16.
     */
    public int remaining() {
        return lastPos - (offset - startPos);
    }

}
