/*
 * A single static path, read and written directly by other classes; it stays null until assigned.
 */
package com.raltelio.screenrecorder.util;

public class FilePaths {
    // The folder firmware is served to the device from: the same folder as StoragePaths.storageDir.
    public static String upgradeDir;
}
