/*
 * Static values that other classes write and read directly. Helpers reduce the stored size to
 * orientation-free short and long sides, and read rotation and version data live through the
 * application context.
 */
package com.raltelio.screenrecorder.util;

import com.raltelio.screenrecorder.ctrl.AppPrefs;
import com.raltelio.screenrecorder.service.OrientationListener;

/**
 * Phone screen state shared by the mirroring code. The size is the real display size as last
 * stored; rotationDegrees is kept current by MainService.
 */
public class ScreenUtil {
    /**
     * screenWidth and screenHeight may be stored in either orientation; the getAdjusted methods
     * make them comparable.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int rotationDegrees;
    public static String orientation;

    // The shorter side, whatever the current rotation.
    public static int getAdjustedWidth() {
        // For a display stored as 2400 wide and 1080 high, this still gives 1080.
        return Math.min(screenWidth, screenHeight);
    }

    // The longer side, whatever the current rotation.
    public static int getAdjustedHeight() {
        return Math.max(screenWidth, screenHeight);
    }

    public static int getRotationDegrees() {
        return rotationDegrees;
    }

    // Reads the display's rotation now (0, 90, 180 or 270) instead of the stored value.
    public static int readDisplayRotation() {
        // Builds a new OrientationListener on every call, and rotationDegrees is not assigned
        // here.
        return new OrientationListener(AppPrefs.getAppContext()).getRotationDegrees(AppPrefs.getAppContext());
    }

    public static int getVersionCode() {
        return DeviceInfo.getVersionCode(AppPrefs.getAppContext());
    }

    public static String getVersionName() {
        return DeviceInfo.getVersionName(AppPrefs.getAppContext());
    }
}
