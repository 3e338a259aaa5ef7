/*
 * Checks ScanRecordParser.parseManufacturerId on raw advertisement bytes, where each structure
 * starts with a length byte counting the type and data that follow.
 */
package com.raltelio.screenrecorder.ble;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanRecordParserTest {

    @Test
    public void companyIdOfTheFirstManufacturerStructure() {
        // flags, a name, then manufacturer data of company 0x05A7, then a second one
        byte[] adv = {2, 0x01, 0x06, 3, 0x09, 'O', 'B', 4, (byte) 0xFF, (byte) 0xA7, 0x05, 9, 3, (byte) 0xFF, 1, 0};
        // The walk goes {2,1,6}, then {3,9,'O','B'}, then {4,0xFF,0xA7,0x05,9}. The id is read
        // little-endian from 0xA7, 0x05, and the later 0xFF structure is ignored.
        assertEquals(0x05A7, ScanRecordParser.parseManufacturerId("t", adv));
    }

    @Test
    public void noManufacturerDataOrBrokenRecordGivesZero() {
        // Three cases give 0: a zero length byte ends the walk with no manufacturer structure, a
        // 0xFF structure with only one id byte is broken, and null is rejected.
        assertEquals(0, ScanRecordParser.parseManufacturerId("t", new byte[]{2, 0x01, 0x06, 0, 0, 0}));
        assertEquals(0, ScanRecordParser.parseManufacturerId("t", new byte[]{2, (byte) 0xFF, 0x34}));
        assertEquals(0, ScanRecordParser.parseManufacturerId("t", null));
    }
}
