/*
 * Runs the app's USB host path against devices built by device(), with BulkTransport's shadow
 * standing in for the connection. It checks that one vendor and product pair gets a control
 * request, that a device without a vendor-specific interface is closed, and that an accessory-mode
 * device carries a full mirroring session until it is detached. It also checks how UsbHostReader
 * splits a large write. The test waits with host.runUntil on BulkTransport's static counters.
 */
package com.raltelio.screenrecorder.ctrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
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
@Config(shadows = BulkTransport.Shadow.class)
public class UsbHostReaderTest {

    /**
     * 05ac:12ad gets the mode switch; one without a vendor interface is closed again; 18d1:2d04 mirrors
     * over bulk transfers, heartbeats answered with zeros, until detached; then writes fail.
     */
    @Test
    public void hostLinkMirrorsUntilDetached() throws Exception {
        Host host = new Host();
        host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        host.run(300);
        host.find("btn_agree").performClick();
        host.run(300);

        ShadowUsbManager usb = shadowOf((UsbManager) host.app.getSystemService(Context.USB_SERVICE));
        UsbDevice apple = device(0x05ac, 0x12ad, UsbConstants.USB_CLASS_VENDOR_SPEC);
        usb.addOrUpdateUsbDevice(apple, true);
        // Waits for the control request that the shadow records as 0x6151, its type and request
        // packed together.
        host.runUntil(() -> BulkTransport.controlRequests.contains(0x6151));
        host.runUntil(() -> BulkTransport.closes == 1);
        usb.removeUsbDevice(apple);
        UsbDevice plain = device(0x18d1, 0x2d04, UsbConstants.USB_CLASS_COMM);
        usb.addOrUpdateUsbDevice(plain, true);
        // Above 1, because the first device already counted one close.
        host.runUntil(() -> BulkTransport.closes > 1);
        usb.removeUsbDevice(plain);

        // The device side starts before the device is attached, so its session is running when the
        // app opens the link.
        BulkTransport link = new BulkTransport();
        Properties values = Device.load("stubs/data/device.properties");
        values.setProperty("status.mode", "0");
        DeviceSession device = new DeviceSession(link, values, new ByteArrayOutputStream(), System.out);
        device.start();
        // Same ids as plain, but with a vendor-specific interface.
        UsbDevice accessoryMode = device(0x18d1, 0x2d04, UsbConstants.USB_CLASS_VENDOR_SPEC);
        usb.addOrUpdateUsbDevice(accessoryMode, true);
        TextView state = host.activity(RecordingActivity.class).findViewById(R.id.mirror_state_txt);
        String mirroring = host.app.getString(R.string.recordering_wired);
        host.runUntil(() -> device.star != null && state.getText().toString().equals(mirroring));
        assertArrayEquals(new short[] {2, 0, 1, 1}, device.syncReply);
        // heartbeats are answered with one 4-byte transfer
        host.runUntil(() -> BulkTransport.outTransfers.contains(4));

        // 16 KiB chunks, then a zero-length packet as the total is a multiple of 512
        byte[] frame = DeviceSession.frame("LOG_", 0, 0, new byte[16 * 1024 + 512 - DeviceSession.HEADER]);
        assertEquals(frame.length, UsbHostReader.getInstance().write(frame, 0, frame.length));
        // The last 16384 transfer is this write's first chunk.
        int at = BulkTransport.outTransfers.lastIndexOf(16 * 1024);
        assertEquals(512, (int) BulkTransport.outTransfers.get(at + 1));
        assertEquals(0, (int) BulkTransport.outTransfers.get(at + 2));

        // Recorded before the detach, so the wait below sees a new close.
        int closed = BulkTransport.closes;
        // Set before removal, so every bulk transfer from here on returns -1.
        BulkTransport.detached = true;
        usb.removeUsbDevice(accessoryMode);
        host.runUntil(() -> state.getText().toString().equals(host.app.getString(R.string.dev_disconnect)));
        host.runUntil(() -> BulkTransport.closes > closed);
        assertEquals(-1, UsbHostReader.getInstance().write(frame, 0, frame.length));
        device.close();
    }

    private static UsbDevice device(int vendorId, int productId, int interfaceClass) {
        // One interface with bulk OUT 0x01 and bulk IN 0x81, both with 512-byte packets.
        UsbInterface vendor = new UsbInterface(0, 0, "mirror", interfaceClass, 0, 0);
        vendor.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "mirror", 0, 0);
        config.setInterfaces(new UsbInterface[] {vendor});
        // The path ends in vendorId & 7: 0x05ac gives 4 and 0x18d1 gives 1, so plain and
        // accessoryMode share a path.
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + (vendorId & 7), vendorId, productId, 0, 0, 0,
                "maker", "device", "1.0", new UsbConfiguration[] {config}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }
}
