/*
 * Little-endian conversion between ints or shorts and bytes: the writers put the lowest byte at
 * the lowest index, and the readers rebuild the value from the same order.
 */
package com.raltelio.screenrecorder.ctrl;

public class ByteUtils
{
    public static void writeInt(int value, byte[] buf, int off)
    {
        // Example: 0x01020304 becomes 04 03 02 01 at off through off+3.
        buf[off + 0] = (byte) (value & 0xff);
        buf[off + 1] = (byte) ((value >> 8) & 0xff);
        buf[off + 2] = (byte) ((value >> 16) & 0xff);
        buf[off + 3] = (byte) ((value >> 24) & 0xff);
    }
    
    public static byte[] intToBytes(int value)
    {
        byte[] buf = new byte[4];
        writeInt(value, buf, 0);
        return buf;
    }

    public static byte[] shortToBytes(short value)
    {
        byte[] buf = new byte[2];
        buf[0] = (byte) (value & 0xff);
        buf[1] = (byte) ((value >> 8) & 0xff);
        return buf;
    }

    public static int readInt(byte[] buf, int off)
    {
        // Each byte is masked with 0xff before shifting, so a byte such as 0x80 adds only its own
        // eight bits instead of sign-extending ones into the upper bits.
        return (((buf[off + 3] & 0x000000ff) << 24) & 0xff000000) |
               (((buf[off + 2] & 0x000000ff) << 16) & 0x00ff0000) |
               (((buf[off + 1] & 0x000000ff) << 8) & 0x0000ff00) |
               ((buf[off + 0] & 0x000000ff) & 0x000000ff);
    }

    public static short readShort(byte[] buf, int off)
    {
        // Example: bytes FF 7F give 0x7FFF; a high byte of 0x80 or more yields a negative short
        // after the cast.
        return (short)(((buf[off + 1] & 0x00ff) << 8) & 0xff00 | (buf[off] & 0xff));
    }
}
