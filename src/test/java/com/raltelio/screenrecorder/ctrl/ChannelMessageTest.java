/*
 * Checks ChannelMessage's frame codec. It covers the 16-byte header with its reversed four-letter
 * token, the rejection of body length fields that overrun the frame, FACT's type-length-value
 * fields, and the full encoding of video pictures larger than 1 MiB. Test frames are built with
 * frame() and le() and decoded through parse(). parse places each frame at the start of a large
 * filled buffer, so the decoder must honour the given length rather than the array's end.
 */
package com.raltelio.screenrecorder.ctrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raltelio.screenrecorder.ctrl.ChannelMessage.AppChannel;
import com.raltelio.screenrecorder.ctrl.ChannelMessage.ChannelType;
import com.raltelio.screenrecorder.ctrl.ChannelMessage.FactoryChannel;
import com.raltelio.screenrecorder.ctrl.ChannelMessage.FileChannel;
import com.raltelio.screenrecorder.ctrl.ChannelMessage.MirrorChannel;
import com.raltelio.screenrecorder.ctrl.ChannelMessage.SyncChannel;
import com.raltelio.screenrecorder.ctrl.ChannelMessage.TcpChannel;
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
        // Far larger than any frame here and filled with a nonzero byte, so a parse that ignored
        // the length would read filler rather than zeros or an array bound.
        byte[] buffer = new byte[100 * 1024];
        Arrays.fill(buffer, (byte) 0x55);
        System.arraycopy(frame, 0, buffer, 0, frame.length);
        return ChannelMessage.parse(buffer, 0, frame.length);
    }

    /**
     * Writes the total length (16 plus body), the token bytes as given, id 7, extra 0 and the
     * body. The body must be an array-backed buffer filled to its capacity, because array()
     * returns the whole backing array. A 7-byte APP_ body, for example, gives a 23-byte frame
     * starting with 23.
     */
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
        // A 16-byte header plus a 12-byte SYNC body; the length field includes its own 4 bytes.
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

        // Every type must round-trip through toArray and valueOf, and the same bytes in forward
        // order must not match any type, which shows the wire order is reversed.
        for (ChannelType type : ChannelType.values()) {
            byte[] token = type.toArray();
            assertEquals(type, ChannelType.valueOf(token, 0));
            if (type != ChannelType.TYPE_UNKNOWN) {
                byte[] forward = {token[3], token[2], token[1], token[0]};
                assertEquals(ChannelType.TYPE_UNKNOWN, ChannelType.valueOf(forward, 0));
            }
        }
        // Mirror commands use the same reversed scheme: reversed bytes decode to the command, and
        // a token in forward order decodes to MCMD_UNKNOWN.
        assertEquals(MirrorData.CommandType.MCMD_START_MIRROR,
                MirrorData.CommandType.valueOf("RATS".getBytes(StandardCharsets.US_ASCII), 0));
        assertEquals(MirrorData.CommandType.MCMD_UNKNOWN,
                MirrorData.CommandType.valueOf("VDAT".getBytes(StandardCharsets.US_ASCII), 0));
    }

    /** A length field may claim exactly the rest of the frame; more, or a negative one, makes an UnknownChannel. */
    @Test
    public void lengthsAreCheckedAgainstTheFrame() {
        byte[] three = {1, 2, 3};
        // APP_ body is an i32 length, then the payload: 3 over 3 bytes fits exactly, 4 overruns by
        // one byte, and -1 is negative.
        assertArrayEquals(three, ((AppChannel) parse(frame("_PPA", le(7).putInt(3).put(three)))).payload);
        assertTrue(parse(frame("_PPA", le(7).putInt(4).put(three))) instanceof UnknownChannel);
        assertTrue(parse(frame("_PPA", le(7).putInt(-1).put(three))) instanceof UnknownChannel);
        // LOG_ with a length of 4 over 3 bytes is rejected the same way.
        assertTrue(parse(frame("_GOL", le(7).putInt(4).put(three))) instanceof UnknownChannel);
        // FILE counts its mode and op in the length
        assertArrayEquals(three, ((FileChannel) parse(frame("ELIF", le(11).putInt(7).putInt(0).put(three)))).content);
        // 4 bytes of mode and op plus 3 of content make 7; 8 overruns by one, and 3 would leave -1
        // bytes of content.
        assertTrue(parse(frame("ELIF", le(11).putInt(8).putInt(0).put(three))) instanceof UnknownChannel);
        assertTrue(parse(frame("ELIF", le(11).putInt(3).putInt(0).put(three))) instanceof UnknownChannel);
        // TCP_ takes a length of 0 as no payload
        assertNull(((TcpChannel) parse(frame("_PCT", le(16).putInt(2).putInt(1).putInt(1).putInt(0)))).payload);
        // TCP_ body is flag, channel, session and payload length, 16 bytes in all. A length of 1
        // with nothing behind it is rejected, while the same header followed by one byte parses.
        assertTrue(parse(frame("_PCT", le(16).putInt(2).putInt(1).putInt(1).putInt(1))) instanceof UnknownChannel);
        assertFalse(parse(frame("_PCT", le(17).putInt(2).putInt(1).putInt(1).putInt(1).put((byte) 9))) instanceof UnknownChannel);
    }

    /** FACT: 2 skipped bytes, then fields of u8 type, u8 length (up to 255), value. */
    @Test
    public void factoryFieldsOf128BytesOrMore() {
        // 200 is above 127, so the u8 length must be read unsigned; read as a signed byte it would
        // be -56.
        byte[] text = new byte[200];
        Arrays.fill(text, (byte) 'a');
        // 2 skipped bytes, then field 3 (1 + 1 + 200 bytes), then field 4 (1 + 1 + 2 bytes): 2 +
        // 202 + 4 = 208.
        FactoryChannel f = (FactoryChannel) parse(frame("TCAF", le(208).putShort((short) 0).put((byte) 3)
                .put((byte) 200).put(text).put((byte) 4).put((byte) 2).putShort((short) 0x0102)));
        assertEquals(new String(text, StandardCharsets.US_ASCII), f.description);
        // The short was put little-endian, so the decoder reads it in the same order as the rest
        // of the frame.
        assertEquals(0x0102, f.version);
    }

    /** A picture over 1 MiB goes out whole in its MIRR/VDAT (or SDAT) frame, also when the pool holds a 1 MiB buffer. */
    @Test
    public void picturesOverOneMebibyteAreEncodedWhole() {
        // 1.5 MiB, with its last byte set so that a truncated copy fails the last-byte check.
        byte[] big = new byte[1536 * 1024];
        big[big.length - 1] = 9;
        // Big, small, big: recycling the small picture's writer puts a 1 MiB buffer in the pool
        // before the second big picture is encoded.
        for (byte[] picture : new byte[][] {big, new byte[300 * 1024], big}) {
            ByteWriter w = new MirrorChannel(new MirrorData.VideoDataMessage(ByteBuffer.wrap(picture), 0)).encode();
            byte[] f = w.toByteArray();
            // 32 header bytes precede the picture; for 1536 KiB that is 1572864 + 32 = 1572896.
            assertEquals(32 + picture.length, le(f).getInt(0));
            assertEquals(picture.length, le(f).getInt(28));
            assertEquals(picture[picture.length - 1], f[f.length - 1]);
            if (picture != big) w.recycle(); // its 1 MiB buffer goes to the pool
        }
        // protocol 1's SDAT frame: a 32-byte header, then the picture
        LegacyMessage.StreamDataMessage sdat = new LegacyMessage.StreamDataMessage(ByteBuffer.wrap(big), 1, 2, 3);
        assertEquals(32 + big.length, sdat.getSize());
        assertEquals(9, sdat.getBuffer()[sdat.getSize() - 1]);
    }
}
