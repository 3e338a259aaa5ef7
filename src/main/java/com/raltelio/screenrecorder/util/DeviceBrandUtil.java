/*
 * Tells which device vendor the app runs on by comparing fixed names with Build.MANUFACTURER and
 * Build.BRAND; a match in either field is enough.
 */
package com.raltelio.screenrecorder.util;

import android.os.Build;

public class DeviceBrandUtil {

    // Matches the manufacturer or the brand, ignoring case.
    static boolean isBrand(String name) {
        // equalsIgnoreCase is called on name, so a null build field simply fails to match instead
        // of throwing.
        return name.equalsIgnoreCase(Build.MANUFACTURER) || name.equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isOppo() {
        return isBrand("oppo");
    }

    public static boolean isVivo() {
        return isBrand("vivo");
    }

    public static boolean isXiaomi() {
        return isBrand("xiaomi");
    }

    public static boolean isHuawei() {
        return isBrand("huawei");
    }
}
