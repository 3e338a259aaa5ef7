/*
 * Parses hand-built packets with Message2.parse(bytes, offset, length) and checks the typed
 * results: the flag bit is masked, unknown or unparseable packets fall back to UnknownMessage, and
 * ResolutionListResponse handles empty and truncated bodies.
 */
package device.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app-level packet codec: [bodyLen][type | 0x80][body](checksum). */
@RunWith(RobolectricTestRunner.class)
public class Message2Test {

    /** The 0x80 flag is masked off before the type lookup; an unknown type or a packet that fails to parse gives UnknownMessage. */
    @Test
    public void flagMaskedAndUnknownTypes() {
        // The first byte, 6, is the 7 bytes less two; the type byte 0x80 is type 0 with the flag
        // set.
        byte[] status = {6, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0, 0x2b, 0x08};
        Message2.DeviceStatus m = (Message2.DeviceStatus) Message2.parse(status, 0, status.length);
        assertTrue(m.mobileConnected && m.forceLandscape && m.fullScreen && m.lcdOnline);
        assertEquals(1, m.mirrorMode);
        assertEquals(1, m.mirrorQuality);
        // 0xf0 masks to 0x70, a type that parse has no message for.
        byte[] other = {1, (byte) 0xf0};
        assertTrue(Message2.parse(other, 0, other.length) instanceof Message2.UnknownMessage);
        // a DeviceStatus too short to parse comes back as UnknownMessage too
        byte[] cut = {2, (byte) 0x80, 0, 0};
        assertTrue(Message2.parse(cut, 0, cut.length) instanceof Message2.UnknownMessage);
    }

    /** An empty ResolutionList gives an empty list (never null); a truncated one keeps the entries read. */
    @Test
    public void resolutionListEmptyAndTruncated() {
        // The first byte, 5, is the 6 bytes less two; the body holds no entries.
        byte[] empty = {5, (byte) 0xb7, 0, 0, 0, 0};
        assertEquals(0, ((Message2.ResolutionListResponse) Message2.parse(empty, 0, empty.length)).resolutions.size());
        // The first byte, 13, matches the 15 bytes less two, but the body ends after its first
        // entry.
        byte[] cut = {13, (byte) 0xb7, 2, 0, 0, 0, 0, 0, (byte) 0x80, 7, 0x38, 4, 60, 0, 1};
        Message2.ResolutionListResponse r = (Message2.ResolutionListResponse) Message2.parse(cut, 0, cut.length);
        assertEquals(1, r.resolutions.size());
        assertEquals(1920, r.resolutions.get(0).width);
    }
}
