/*
 * Walks a BLE advertising record, which is a sequence of length-prefixed fields, looking for the
 * manufacturer-specific field of type 0xFF. It returns that field's first two bytes read
 * little-endian as the manufacturer id. It returns 0 for a null record, a record without that
 * field, or a malformed record.
 */
package com.raltelio.screenrecorder.ble;

import android.os.ParcelUuid;
import android.util.Log;

import com.raltelio.screenrecorder.ctrl.Logger;

import java.util.Arrays;

public class ScanRecordParser {

    // org.bluetooth.base
    public static final ParcelUuid BASE_UUID = ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");


    /**
     * Upper-case hexadecimal digits.
     */
    final static char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    // Returns the manufacturer id from the manufacturer specific data field (type 0xFF), or 0.
    public static int parseManufacturerId(String tag, byte[] scanRecord) {
        int manufacturerId = 0;
        if (scanRecord == null) {
            return manufacturerId;
        }

        try {
            int currentPos = 0;
            while (currentPos < scanRecord.length) {
                // Each field's length byte counts its type byte plus its data, so fieldLength
                // excludes the type byte. A zero length marks trailing padding and ends the walk.
                int length = scanRecord[currentPos++] & 0xFF;
                if (length == 0) {
                    break;
                }
                int fieldLength = length - 1;
                int fieldType = scanRecord[currentPos++] & 0xFF;
                if (fieldType == 0xFF) {
                    // Little-endian: data bytes 0x34 then 0x12 give (0x12 << 8) + 0x34 = 0x1234,
                    // which is 4660.
                    manufacturerId = (((scanRecord[currentPos + 1] & 0xFF) << 8) + (scanRecord[currentPos] & 0xFF));
                    currentPos += fieldLength;
                    Logger.logInfo(tag + "-------manufacturerId-----" + manufacturerId);
                    break;
                } else {
                    currentPos += fieldLength;
                }
            }

        } catch (Exception exception) {
            // A truncated field makes the index go out of range. The exception is caught and
            // reported as 0, the same result as a missing field.
            Log.e("ScanRecordUtil", "unable to parse scan record: " + Arrays.toString(scanRecord));
            return 0;
        }
        return manufacturerId;
    }
}
