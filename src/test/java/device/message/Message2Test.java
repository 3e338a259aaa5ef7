package device.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app-level packet codec: [bodyLen][type | 0x80][body](checksum). */
@RunWith(RobolectricTestRunner.class)
public class Message2Test {

    /** The length byte counts the bytes after the type byte; phone packets go out without the 0x80 flag. */
    @Test
    public void builtPacketsCarryLengthAndType() {
        assertArrayEquals(new byte[] {2, 0x2a, 2, 3}, new Message2.SetMirrorModeMessage(2, 3).buildBody());
        assertArrayEquals(new byte[] {1, 0x2c, 1}, new Message2.SetFullScreenMessage(true).buildBody());
        // LogConfig: level, module, i32 interval, then tag and filter each length-prefixed (empty: one 0)
        assertArrayEquals(new byte[] {8, 0x2e, 1, 0, 5, 0, 0, 0, 0, 0},
                new Message2.SetLogConfigMessage(1, 0, 5, "", null).buildBody());
    }

    /** The 0x80 flag is masked off before the type lookup; an unknown type parses as UnknownMessage. */
    @Test
    public void flagMaskedAndUnknownTypes() {
        byte[] status = {6, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0, 0x2b, 0x08};
        Message2.DeviceStatus m = (Message2.DeviceStatus) Message2.parse(status, 0, status.length);
        assertTrue(m.powerOn && m.recording && m.streaming && m.gpsEnabled);
        assertEquals(1, m.modeCode);
        assertEquals(1, m.screenCode);
        byte[] other = {1, (byte) 0xf0};
        assertTrue(Message2.parse(other, 0, other.length) instanceof Message2.UnknownMessage);
    }

    /** DevInfoResponse TLVs (type, len, value) up to the trailing checksum byte. */
    @Test
    public void devInfoTlvFields() {
        byte[] p = {17, (byte) 0xa4, 1, 3, '1', '.', '2', 4, 2, 0x0e, 0, 5, 2, 0x15, 0x04, 6, 1, 1, 0};
        Message2.DevInfoResponse m = (Message2.DevInfoResponse) Message2.parse(p, 0, p.length);
        assertEquals("1.2", m.model);
        assertEquals(0x0e, m.screenWidth);
        assertEquals(0x415, m.screenHeight);
        assertTrue(m.touchSupported);
    }

    /** An empty ResolutionList gives an empty list (never null); a truncated one keeps the entries read. */
    @Test
    public void resolutionListEmptyAndTruncated() {
        byte[] empty = {5, (byte) 0xb7, 0, 0, 0, 0};
        assertEquals(0, ((Message2.ResolutionListResponse) Message2.parse(empty, 0, empty.length)).resolutions.size());
        byte[] cut = {13, (byte) 0xb7, 2, 0, 0, 0, 0, 0, (byte) 0x80, 7, 0x38, 4, 60, 0, 1};
        Message2.ResolutionListResponse r = (Message2.ResolutionListResponse) Message2.parse(cut, 0, cut.length);
        assertEquals(1, r.resolutions.size());
        assertEquals(1920, r.resolutions.get(0).width);
    }
}
