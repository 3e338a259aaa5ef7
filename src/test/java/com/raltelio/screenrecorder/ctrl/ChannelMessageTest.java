package com.raltelio.screenrecorder.ctrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raltelio.screenrecorder.ctrl.ChannelMessage.AppChannel;
import com.raltelio.screenrecorder.ctrl.ChannelMessage.ChannelType;
import com.raltelio.screenrecorder.ctrl.ChannelMessage.FileChannel;
import com.raltelio.screenrecorder.ctrl.ChannelMessage.SyncChannel;
import com.raltelio.screenrecorder.ctrl.ChannelMessage.TcpChannel;
import com.raltelio.screenrecorder.ctrl.ChannelMessage.TouchChannel;
import com.raltelio.screenrecorder.ctrl.ChannelMessage.UnknownChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChannelMessageTest {

    /** A frame as the receive loop hands it on: at the start of its 100 KiB buffer, more bytes behind it. */
    private static ChannelMessage parse(byte[] frame) {
        byte[] buffer = new byte[100 * 1024];
        Arrays.fill(buffer, (byte) 0x55);
        System.arraycopy(frame, 0, buffer, 0, frame.length);
        return ChannelMessage.parse(buffer, 0, frame.length);
    }

    private static byte[] frame(String reversedToken, ByteBuffer body) {
        byte[] b = body.array();
        return le(16 + b.length).putInt(16 + b.length).put(reversedToken.getBytes(StandardCharsets.US_ASCII))
                .putInt(7).putInt(0).put(b).array();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer le(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** u32 total length (its own 4 bytes included) | token, ASCII reversed | i32 id | i32 extra. */
    @Test
    public void headerAndReversedTokens() {
        SyncChannel reply = new SyncChannel((short) 0, (short) 1, (short) 1);
        reply.extra = 0x11223344;
        byte[] f = reply.encode().toByteArray();
        assertEquals(28, f.length);
        assertEquals(28, le(f).getInt(0));
        assertEquals("CNYS", new String(f, 4, 4, StandardCharsets.US_ASCII));
        assertEquals(reply.id, le(f).getInt(8));
        assertEquals(0x11223344, le(f).getInt(12));
        SyncChannel back = (SyncChannel) parse(f);
        assertEquals(reply.id, back.id);
        assertEquals(0x11223344, back.extra);
        assertEquals(2, back.protocol);
        assertEquals(1, back.sdkVersion);

        for (ChannelType type : ChannelType.values()) {
            byte[] token = type.toArray();
            assertEquals(type, ChannelType.valueOf(token, 0));
            if (type != ChannelType.TYPE_UNKNOWN) {
                byte[] forward = {token[3], token[2], token[1], token[0]};
                assertEquals(ChannelType.TYPE_UNKNOWN, ChannelType.valueOf(forward, 0));
            }
        }
        assertEquals(MirrorData.CommandType.MCMD_START_MIRROR,
                MirrorData.CommandType.valueOf("RATS".getBytes(StandardCharsets.US_ASCII), 0));
        assertEquals(MirrorData.CommandType.MCMD_UNKNOWN,
                MirrorData.CommandType.valueOf("VDAT".getBytes(StandardCharsets.US_ASCII), 0));
    }

    /** A length field may claim exactly the rest of the frame; more, or a negative one, makes an UnknownChannel. */
    @Test
    public void lengthsAreCheckedAgainstTheFrame() {
        byte[] three = {1, 2, 3};
        assertArrayEquals(three, ((AppChannel) parse(frame("_PPA", le(7).putInt(3).put(three)))).payload);
        assertTrue(parse(frame("_PPA", le(7).putInt(4).put(three))) instanceof UnknownChannel);
        assertTrue(parse(frame("_PPA", le(7).putInt(-1).put(three))) instanceof UnknownChannel);
        assertTrue(parse(frame("_GOL", le(7).putInt(4).put(three))) instanceof UnknownChannel);
        // FILE counts its mode and op in the length
        assertArrayEquals(three, ((FileChannel) parse(frame("ELIF", le(11).putInt(7).putInt(0).put(three)))).content);
        assertTrue(parse(frame("ELIF", le(11).putInt(8).putInt(0).put(three))) instanceof UnknownChannel);
        assertTrue(parse(frame("ELIF", le(11).putInt(3).putInt(0).put(three))) instanceof UnknownChannel);
        // TCP_ takes a length of 0 as no payload
        assertNull(((TcpChannel) parse(frame("_PCT", le(16).putInt(2).putInt(1).putInt(1).putInt(0)))).payload);
        assertTrue(parse(frame("_PCT", le(16).putInt(2).putInt(1).putInt(1).putInt(1))) instanceof UnknownChannel);
        assertFalse(parse(frame("_PCT", le(17).putInt(2).putInt(1).putInt(1).putInt(1).put((byte) 9))) instanceof UnknownChannel);
    }

    /** FILE: i32 (n+4) | i16 mode | i16 op | n bytes; TCP_: u8 flag | 3 zeros | i32 source | i32 target | i32 n | n bytes; ADB_: i32 | i16 x | i16 y | u8 (bit 7 pressed, bits 0-6 action). */
    @Test
    public void fileTcpAndTouchFieldLayouts() {
        byte[] file = new FileChannel((short) 1, FileChannel.opThird, new byte[] {9, 8, 7}).encode().toByteArray();
        assertEquals("ELIF", new String(file, 4, 4, StandardCharsets.US_ASCII));
        assertEquals(27, le(file).getInt(0));
        assertEquals(7, le(file).getInt(16));
        assertEquals(1, le(file).getShort(20));
        assertEquals(3, le(file).getShort(22));
        assertArrayEquals(new byte[] {9, 8, 7}, Arrays.copyOfRange(file, 24, 27));
        FileChannel fileBack = (FileChannel) parse(file);
        assertEquals(1, fileBack.mode);
        assertEquals(3, fileBack.flags);

        byte[] tcp = new TcpChannel((byte) 1, 5555, -1, new byte[] {4, 5}, 0, 2).encode().toByteArray();
        assertEquals("_PCT", new String(tcp, 4, 4, StandardCharsets.US_ASCII));
        assertEquals(34, le(tcp).getInt(0));
        assertArrayEquals(new byte[] {1, 0, 0, 0}, Arrays.copyOfRange(tcp, 16, 20));
        assertEquals(5555, le(tcp).getInt(20));
        assertEquals(-1, le(tcp).getInt(24));
        assertEquals(2, le(tcp).getInt(28));
        assertArrayEquals(new byte[] {4, 5}, Arrays.copyOfRange(tcp, 32, 34));
        TcpChannel tcpBack = (TcpChannel) parse(tcp);
        assertEquals(1, tcpBack.flag);
        assertEquals(5555, tcpBack.sourcePort);
        assertEquals(-1, tcpBack.targetPort);
        assertArrayEquals(new byte[] {4, 5}, tcpBack.payload);

        TouchChannel down = (TouchChannel) parse(frame("_BDA", le(9).putInt(77).putShort((short) 300)
                .putShort((short) 1200).put((byte) 0x81)));
        assertEquals(300, down.touchX);
        assertEquals(1200, down.touchY);
        assertEquals(1, down.action);
        assertTrue(down.pressed);
        TouchChannel up = (TouchChannel) parse(frame("_BDA", le(9).putInt(0).putShort((short) 0)
                .putShort((short) 0).put((byte) 0x05)));
        assertEquals(5, up.action);
        assertFalse(up.pressed);
    }
}
