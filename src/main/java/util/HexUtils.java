/*
 * Turns a byte array into a lowercase hex string with two digits per byte.
 */
package util;

public class HexUtils {

    // Two lowercase digits per byte, no separators: {0x0a, 0xff} gives "0aff".
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff stops sign extension, so byte -1 prints as "ff" and not as a
            // longer negative form.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
