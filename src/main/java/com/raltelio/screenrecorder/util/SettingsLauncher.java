/*
 * Opens settings pages for the app. The vendor component is chosen by brand checks in a fixed
 * order, so a device matching two checks gets the first. Every launch ends in startOrAppDetails,
 * which turns an unmatched brand or a failed start into the app details page.
 */
package com.raltelio.screenrecorder.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.raltelio.screenrecorder.ctrl.Logger;

public class SettingsLauncher {

    /**
     * Opens the vendor's page for letting the app start and run in the background. Other brands,
     * and a vendor page that cannot be started, get the app's details page instead.
     */
    public static void openBackgroundRunSettings(Context context) {
        Intent intent = new Intent();
        if (BatteryWhitelistUtil.isHuaweiOrHonor()) {
            intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
        } else if (DeviceBrandUtil.isXiaomi()) {
            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        } else if (DeviceBrandUtil.isVivo()) {
            intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
        } else if (DeviceBrandUtil.isOppo()) {
            intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"));
        } else {
            // null marks that no vendor page is known, which startOrAppDetails treats as a request
            // for the details page.
            intent = null;
        }
        startOrAppDetails(context, intent);
    }

    // Starts the given page; a null intent or one that fails to start opens the app's details page.
    static void startOrAppDetails(Context context, Intent intent) {
        if (intent != null) {
            try {
                // A component missing on this build throws ActivityNotFoundException, and one that
                // is not exported throws SecurityException. Both are caught below.
                context.startActivity(intent);
                return;
            } catch (Exception e) {
                Logger.logInfo("settings page not started: " + e.getMessage());
            }
        }
        // This start has no try, so if the details page also fails, the exception reaches the
        // caller.
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        context.startActivity(details);
    }
}
