/*
 * Applies window settings to an activity. Every screen gets a portrait lock, init adds the
 * keep-screen-on flag, and setActivityOption switches full screen on or off.
 */
package com.raltelio.screenrecorder.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;

/**
 * Per-screen window setup.
 */
public class AppInitializer {

    // For the screens that run long jobs (mirroring, firmware upgrade): portrait, and the display
    // stays on while they are in front.
    public static void init(Activity activity) {
        initActivity(activity);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Sets only the orientation and adds no window flags, so the screen dims and sleeps as usual.
     */
    public static void initActivity(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // Only touches window flags, so it may run before or after super.onCreate.
    public static void setActivityOption(Activity activity, boolean fullScreen) {
        // The flag is cleared explicitly rather than just not added, because an earlier call may
        // already have set it on the same window.
        if (fullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
