/*
 * Links a network device session to the app and follows the dialogs it raises in order. With
 * location off the GPS dialog appears, without overlay permission the overlay dialog, and with the
 * permission the floating LogoWindow. Each confirm button is checked by the settings intent it
 * records in host.outside. The first-use flag is cleared and btn_agree clicked before the link, so
 * the session meets the screen the dialogs hang on.
 */
package com.raltelio.screenrecorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;

import com.raltelio.screenrecorder.ctrl.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

import host.Host;
import stubs.device.Device;
import stubs.device.DeviceSession;

/**
 * The recording screen as a device links to it. A class, so a JVM, of its own: when the recording screen goes, the app
 * shuts its CtrlCenter down and ends its process (Host stops the exit short), and DeviceSyncManager keeps that
 * CtrlCenter, so a later recording screen in the same JVM gets no app-level answers from a device.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkDialogsTest {

    /**
     * A device linked whose info names a BLE receiver, location off: the GPS dialog; the link comes up without the
     * overlay permission: the overlay dialog; with the permission, the floating logo.
     */
    @Test
    public void gpsAndOverlayDialogsThenTheFloatingLogo() throws Exception {
        Host host = new Host();
        // Clearing the first-use flag keeps the first-use hint out of the dialog sequence checked
        // below.
        AppPrefs.saveFirstUse(false);
        host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        host.run(300);
        host.find("btn_agree").performClick();
        host.run(300);
        shadowOf(host.app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowSettings.setCanDrawOverlays(false);
        Properties values = Device.load("stubs/data/device.properties");
        // A bleName in the device info is what makes the link name a BLE receiver and so brings in
        // the location check.
        values.setProperty("bleName", "OneBit-a01");
        DeviceSession device = new DeviceSession(Device.connect("127.0.0.1", 28329, "TYPE_NET"), values,
                new ByteArrayOutputStream(), System.out);
        device.start();
        // the looper's clock stands still until the GPS dialog shows: the overlay check, due 0.5 s after the link
        // came up, waits
        for (int i = 0; i < 500 && host.find("open_gps_confirm_btn") == null; i++) {
            host.pump();
            Thread.sleep(20);
        }
        host.find("open_gps_confirm_btn").performClick();
        host.pump();
        // The last outside intent is the one the GPS confirm button just sent.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.outside.get(host.outside.size() - 1).getAction());

        // Running 700 ms passes the 0.5 s delay of the overlay check, which can now run.
        host.run(700);
        host.find("open_window_confirm_btn").performClick();
        host.pump();
        Intent overlay = null;
        // The loop keeps the last matching intent, because other settings intents may sit after it
        // in host.outside.
        for (Intent i : host.outside) if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(i.getAction())) overlay = i;
        assertEquals(Uri.parse("package:" + host.app.getPackageName()), overlay.getData());

        ShadowSettings.setCanDrawOverlays(true);
        // Going home and reopening makes the app check the overlay permission again, now granted.
        host.home();
        host.reopen();
        host.run(700);
        ShadowWindowManagerImpl windows = Shadow.extract(host.app.getSystemService(WindowManager.class));
        LogoWindow logo = LogoWindow.getInstance(host.app);
        assertTrue(windows.getViews().contains(logo));
        // its window takes touches: a tap opens the recording screen, a drag moves it
        assertEquals(0, ((WindowManager.LayoutParams) logo.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        logo.hide();
        assertFalse(windows.getViews().contains(logo));
        device.close();
    }
}
