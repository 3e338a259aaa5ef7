/*
 * Helpers for keeping the app exempt from battery restrictions. Brand checks are delegated to
 * DeviceBrandUtil. Other helpers query the system power exemption, show the standard request
 * dialog, or open a settings page chosen by brand. Page launches go through SettingsLauncher, so a
 * page that cannot start falls back to the app details page.
 */
package com.raltelio.screenrecorder.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

public class BatteryWhitelistUtil {

    /**
     * True for either of the two names, each compared with the manufacturer and the brand,
     * ignoring case.
     */
    public static boolean isHuaweiOrHonor() {
        return DeviceBrandUtil.isHuawei() || DeviceBrandUtil.isBrand("honor");
    }

    public static boolean isXiaomi() {
        return DeviceBrandUtil.isXiaomi();
    }

    public static boolean isVivo() {
        return DeviceBrandUtil.isVivo();
    }

    public static boolean isOppo() {
        return DeviceBrandUtil.isOppo();
    }

    /**
     * True once this package is already exempt, in which case the request below has nothing to
     * ask.
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    // The system prompt, launched only if some activity resolves it.
    public static void requestIgnoreBatteryOptimizations(Context context) {
        // The package URI makes the dialog ask about this app alone. When no activity resolves the
        // intent, the method returns silently and shows no fallback page.
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Xiaomi opens its battery saver page for this app (it takes the package name and label);
     * other brands open the system battery usage page. A page that fails to start falls back to
     * the app's details page.
     */
    public static void openPowerSettings(Context context, String appName) {
        Intent intent;
        if (isXiaomi()) {
            intent = new Intent();
            intent.setComponent(new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
            intent.putExtra("package_name", context.getPackageName());
            intent.putExtra("package_label", appName);
        } else {
            // The generic battery usage screen. If it fails to start, startOrAppDetails opens the
            // app details page instead.
            intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
        }
        SettingsLauncher.startOrAppDetails(context, intent);
    }
}
