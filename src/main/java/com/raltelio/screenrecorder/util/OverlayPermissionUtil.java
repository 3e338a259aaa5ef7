/*
 * Checks and requests the permission to draw over other apps. The request opens the system
 * settings page for this package.
 */
package com.raltelio.screenrecorder.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class OverlayPermissionUtil {

    public static boolean canDrawOverlays(Context context) {
        return Settings.canDrawOverlays(context);
    }

    // Opens the system page where the user allows this app to draw over other apps.
    public static void requestOverlayPermission(Context context) {
        // The package URI opens the page on this app's own switch rather than on the list of all
        // apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }
}
