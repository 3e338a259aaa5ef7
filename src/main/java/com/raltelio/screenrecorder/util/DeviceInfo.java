/*
 * Static helpers for device and app facts: the display type (read through reflection), the screen
 * size class, whether the GPS provider is enabled, and this package's version data. Two byte-array
 * utilities turn zero-terminated UTF-8 bytes into text and bytes into lowercase MD5 hex. Most
 * failures become fallback values ("" or -1), but the version getters need the package lookup to
 * succeed.
 */
package com.raltelio.screenrecorder.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.view.Display;

import com.raltelio.screenrecorder.ctrl.Logger;

import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;

public class DeviceInfo {
    // Decodes bytes up to the first zero byte; without a zero byte the result is empty.
    public static String decodeNullTerminated(byte[] b) {
        int nullpos;
        try {
            nullpos = 0;
            while (true) {
                if (nullpos >= b.length) {
                    nullpos = 0;
                    break;
                } else if (b[nullpos] != 0) {
                    nullpos = nullpos + 1;
                } else {
                    break;
                }
            }
            // Example: bytes 41 42 00 43 stop the scan at index 2 and decode to "AB". A null array
            // throws inside the try and yields "".
            return new String(b, 0, nullpos, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static int getDisplayType(Display display) {
        try {
            // Looks up a public no-argument method named getType at run time and unboxes its
            // Integer result; each failure path logs the exception and returns -1.
            return ((Integer) display.getClass().getMethod("getType").invoke(display)).intValue();
        } catch (NoSuchMethodException e) {
            Logger.logException(e);
            e.printStackTrace();
            return -1;
        } catch (IllegalAccessException e) {
            Logger.logException(e);
            e.printStackTrace();
            return -1;
        } catch (InvocationTargetException e) {
            Logger.logException(e);
            e.printStackTrace();
            return -1;
        } catch (Exception e) {
            Logger.logException(e);
            e.printStackTrace();
            return -1;
        }
    }

    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits of screenLayout, so the large and xlarge classes pass
        // the >= test while small, normal and undefined fail.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String md5Hex(byte[] bytes) {
        try {
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            byte[] messageDigest = algorithm.digest(bytes);
            StringBuffer md5hex = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // The & 255 turns a signed byte into 0..255, so -1 becomes 255 ("ff"). Values
                // below 16 give one hex digit and get a leading "0" (10 gives "0a"), so a 16-byte
                // digest yields 32 characters.
                if (Integer.toHexString(messageDigest[i] & 255).length() == 1) {
                    md5hex.append("0").append(Integer.toHexString(messageDigest[i] & 255));
                } else {
                    md5hex.append(Integer.toHexString(messageDigest[i] & 255));
                }
            }
            return md5hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Returns null when the lookup throws, so the version getters, which dereference the
            // result, need the lookup to succeed.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isGpsEnabled(Context context) {
        return ((LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }
}
