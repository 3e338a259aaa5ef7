/*
 * Runs the app against the accessory link of AccessoryTransport. After launch and consent,
 * attaching a permitted accessory makes the app open it, and a DeviceSession then plays the device
 * until the screen shows wired mirroring. The test then goes silent and expects a disconnect.
 * Finally it ends the stream twice, each time creating a new transport whose end the next open
 * receives.
 */
package com.raltelio.screenrecorder.ctrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

import com.raltelio.screenrecorder.R;
import com.raltelio.screenrecorder.ui.RecordingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

import host.Host;
import stubs.device.Device;
import stubs.device.DeviceSession;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccessoryTransport.Shadow.class)
public class AoaReaderTest {

    /** An attached accessory is opened, reads before the first 4-byte one are dropped, heartbeats are echoed; 4 s of silence drops the link; an end of stream reopens it. */
    @Test
    public void accessoryLinkMirrorsUntilSilent() throws Exception {
        Host host = new Host();
        host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        host.run(300);
        host.find("btn_agree").performClick();
        host.run(300);

        // The transport is created before the accessory is attached, so phoneEnd is already set
        // when the app opens it.
        AccessoryTransport link = new AccessoryTransport();
        UsbAccessory accessory = new UsbAccessory("maker", "model", "mirror", "1", null, "1");
        ShadowUsbManager usb = shadowOf((UsbManager) host.app.getSystemService(Context.USB_SERVICE));
        usb.setAttachedUsbAccessory(accessory);
        usb.grantPermission(accessory);
        host.runUntil(() -> AccessoryTransport.opened);
        // a read of another length before the first 4-byte one is dropped; the 4-byte one is echoed
        link.send(DeviceSession.frame("SYNC", 1, 0, new byte[9]));
        link.send(new byte[4]);
        assertArrayEquals(new byte[4], link.receive());

        Properties values = Device.load("stubs/data/device.properties");
        values.setProperty("status.mode", "0");
        DeviceSession device = new DeviceSession(link, values, new ByteArrayOutputStream(), System.out);
        device.start();
        TextView state = host.activity(RecordingActivity.class).findViewById(R.id.mirror_state_txt);
        String mirroring = host.app.getString(R.string.recordering_wired);
        // Waits until the session has star and the state text reads wired mirroring; the sync
        // reply must then match.
        host.runUntil(() -> device.star != null && state.getText().toString().equals(mirroring));
        assertArrayEquals(new short[] {2, 0, 1, 1}, device.syncReply);
        // the device's later heartbeats are echoed too
        host.runUntil(() -> link.echoes > 2);

        // Muting stops every frame from the device, its heartbeats included, so the phone hears
        // nothing.
        link.muted = true;
        long silent = System.currentTimeMillis();
        host.runUntil(() -> state.getText().toString().equals(host.app.getString(R.string.dev_disconnect)));
        // The gap is measured in wall-clock time: the disconnect text must not appear before 3.5 s
        // of silence.
        assertTrue(System.currentTimeMillis() - silent >= 3500);

        // an end of stream closes the accessory, after the first heartbeat and before it; it is opened again
        AccessoryTransport.opened = false;
        link.end();
        // The new transport replaces phoneEnd before the reopen, so the app receives the new
        // descriptor.
        AccessoryTransport again = new AccessoryTransport();
        host.runUntil(() -> AccessoryTransport.opened);
        AccessoryTransport.opened = false;
        again.end();
        AccessoryTransport third = new AccessoryTransport();
        host.runUntil(() -> AccessoryTransport.opened);
        // A heartbeat echoed on the third link shows that the reopened accessory is read and
        // answered.
        third.send(new byte[4]);
        assertArrayEquals(new byte[4], third.receive());
        // Detaching the accessory and closing the session end the test's link.
        usb.setAttachedUsbAccessory(null);
        device.close();
    }
}
