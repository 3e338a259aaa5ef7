/*
 * Gives the app one lasting random identifier, created lazily and cached both in a singleton and
 * in a private preferences file. Also copies text to the clipboard.
 */
package com.raltelio.screenrecorder.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.raltelio.screenrecorder.ctrl.AppPrefs;

import java.util.UUID;

public class DeviceIdUtil {
    private static DeviceIdUtil instance;
    private String deviceUuid;

    /**
     * Synchronized so two first callers cannot create two instances.
     */
    public static synchronized DeviceIdUtil getInstance() {
        if (instance == null) {
            instance = new DeviceIdUtil();
        }
        return instance;
    }

    /**
     * A random UUID made on first use and kept in SharedPreferences, so it stays the same across
     * starts until the app data is cleared.
     */
    public synchronized String getDeviceUuid() {
        // The field caches the value, so preferences are read at most once per process. The lock
        // keeps two first callers from writing different UUIDs.
        if (deviceUuid == null) {
            SharedPreferences prefs = AppPrefs.getAppContext().getSharedPreferences("device_id", Context.MODE_PRIVATE);
            deviceUuid = prefs.getString("uuid", null);
            if (deviceUuid == null) {
                deviceUuid = UUID.randomUUID().toString();
                // apply writes in the background. The value is already in the field, so this
                // process returns it even before the write completes.
                prefs.edit().putString("uuid", deviceUuid).apply();
            }
        }
        return deviceUuid;
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces whatever the clipboard held. deviceId is only the clip's label; the copied
        // content is text alone.
        clipboard.setPrimaryClip(ClipData.newPlainText("deviceId", text));
    }
}
