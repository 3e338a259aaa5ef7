/*
 * A single static path that other classes read directly; it stays null until assigned.
 */
package com.raltelio.screenrecorder.util;

public class StoragePaths {
    // Where device firmware is downloaded; set at start by startup.AppInitializer.
    public static String storageDir;
}
