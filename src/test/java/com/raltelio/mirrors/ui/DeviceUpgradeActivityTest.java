/*
 * Runs a firmware upgrade end to end against a test backend and test devices over TCP. First, a
 * wrong MD5 in the served info fails the download, which is reported. Next, a device that drops
 * the link during the FILE transfer fails the write, which is also reported. Last, a device that
 * stays linked, reached after the screen is reopened, takes the kept package and reboots into
 * 1.2.6. Once that screen is closed, its later link loss sends no further report.
 */
package com.raltelio.mirrors.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.raltelio.mirrors.R;
import com.raltelio.screenrecorder.ctrl.AppPrefs;
import com.raltelio.screenrecorder.ctrl.CtrlCenter;
import com.raltelio.screenrecorder.ui.RecordingActivity;
import com.raltelio.screenrecorder.util.DeviceInfo;
import com.raltelio.screenrecorder.util.FilePaths;
import com.raltelio.screenrecorder.util.StoragePaths;

import device.ServerHandler;
import host.Host;
import stubs.backend.TestBackend;
import stubs.device.Device;
import stubs.device.FrameTransport;
import stubs.device.UpgradingDevice;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class DeviceUpgradeActivityTest {
    private static TestBackend backend;

    @BeforeClass
    public static void serve() throws Exception {
        // backend.url is set before the app starts, so every request in these tests reaches this
        // backend.
        backend = new TestBackend();
        System.setProperty("backend.url", backend.url);
    }

    /** The app started as a launcher does, a stand-in device at 1.2.5 linked on TCP 28329 that drops the link in a FILE transfer, the upgrade screen opened from the update screen. */
    private static UpgradingDevice linkAndOpenUpgradeScreen(Host host) throws Exception {
        // Started with the launch intent, then the consent screen's agree button is tapped so the
        // app goes on to its main flow.
        host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        host.run(300);
        host.find("btn_agree").performClick();
        host.run(300);
        // the UpdateFirmware packet holds the path in 96 bytes: a phone's files folder is short,
        // Robolectric's is not
        StoragePaths.storageDir = FilePaths.upgradeDir = Files.createTempDirectory("fw").toString();
        Properties values = Device.load("stubs/data/device.properties");
        // The test device's reboot.seconds value is set to 2 for this run.
        values.setProperty("reboot.seconds", "2");
        FrameTransport link = Device.connect("127.0.0.1", 28329, "TYPE_NET");
        // The true flag goes with the device that drops the link. The device that reconnects later
        // is built with false and completes the transfer.
        UpgradingDevice device = new UpgradingDevice(link, values, System.out, true);
        device.start();
        // The loop waits until the device-sync code has read the device's firmware version and pid
        // into AppPrefs.
        host.runUntil(() -> "1.2.5".equals(AppPrefs.firmwareVersion) && AppPrefs.devicePid == 257);
        // linked and recording, as the device-sync code sets it (the encoder yields no frames here)
        AppPrefs.mirrorEnabled = true;
        host.activity(RecordingActivity.class).findViewById(R.id.mirror_update_info_layout).performClick();
        host.pump();
        // The firmware entry is tapped only once the upgrade info is loaded, because the upgrade
        // screen is opened from that info.
        host.runUntil(() -> ServerHandler.getInstance().getUpdateController().getDeviceUpgradeInfo() != null);
        host.front().findViewById(R.id.update_info_firmware_layout).performClick();
        host.pump();
        assertTrue(host.front() instanceof DeviceUpgradeActivity);
        return device;
    }

    private static String status(Host host) {
        return ((TextView) host.front().findViewById(R.id.firmware_update_state_txt)).getText().toString();
    }

    private static void tapUpdate(Host host, String until) {
        host.front().findViewById(R.id.firmware_update_txt_btn).performClick();
        host.runUntil(() -> status(host).equals(until));
    }

    @Test
    public void aWrongMd5FailsTheDownloadALostLinkTheWriteThenUpdateRunsToTheNewVersion() throws Exception {
        // An MD5 is added that the served image will not match, so the download must fail.
        backend.edit("suitable.json", "\"forcedUpdating\": 0", "\"forcedUpdating\": 0, \"imgMd5Value\": \"00112233445566778899aabbccddeeff\"");
        Host host = new Host();
        UpgradingDevice device = linkAndOpenUpgradeScreen(host);
        assertEquals(host.app.getString(R.string.firmware_upgrade_update_btn_hint), status(host));

        // The update button is tapped and the test waits until the status shows the download-fail
        // text.
        tapUpdate(host, host.app.getString(R.string.firmware_download_fail_tips));
        // the failed package is neither kept nor recorded
        assertFalse(new File(StoragePaths.storageDir, "1.2.6_2_257.gz").exists());
        // The recorded downloaded-package key stays empty after a failed download.
        assertEquals("", AppPrefs.getDownloadVidpidDeviceVer());
        host.runUntil(() -> backend.reports("upgrade").size() == 1);
        JsonObject report = backend.reports("upgrade").get(0);
        assertEquals("1.2.6", report.get("deviceUpgradeVersion").getAsString());
        // The failure-cause text sent for the failed download.
        assertEquals("下载失败", report.get("failureCause").getAsString());

        // the right MD5 served again: download, then the device leaves in the FILE transfer
        backend.edit("suitable.json", ", \"imgMd5Value\": \"00112233445566778899aabbccddeeff\"", "");
        ServerHandler.getInstance().checkUpdate();
        host.run(1000);
        tapUpdate(host, host.app.getString(R.string.firmware_write_fail_tips));
        host.runUntil(() -> backend.reports("upgrade").size() == 2);
        // The second report records the device drop as its failure cause.
        assertEquals("设备断开", backend.reports("upgrade").get(1).get("failureCause").getAsString());

        // the screen closed, the device back, the screen opened again: the kept package over FILE, reboot wait, done
        host.front().findViewById(R.id.back_btn).performClick();
        host.pump();
        device = new UpgradingDevice(Device.connect("127.0.0.1", 28329, "TYPE_NET"), Device.load("stubs/data/device.properties"), System.out, false);
        device.start();
        // The firmware entry is tapped only once the new device's link is ready.
        host.runUntil(() -> CtrlCenter.getInstance().isIoReady());
        host.front().findViewById(R.id.update_info_firmware_layout).performClick();
        host.pump();
        tapUpdate(host, host.app.getString(R.string.firmware_upgrade_restart_tips));
        byte[] served = Files.readAllBytes(new File(backend.data, "firmware/m2-1.2.6.img").toPath());
        // The device got exactly the bytes the backend served, so the kept package was sent
        // unchanged.
        assertEquals(DeviceInfo.md5Hex(served), device.receivedMd5);
        assertEquals("1.2.6", AppPrefs.firmwareVersion);
        assertEquals("100", ((TextView) host.front().findViewById(R.id.progress_num_txt)).getText().toString());
        device.close();
        // the closed screen hears the link no more: its drop is not reported again
        host.runUntil(() -> !CtrlCenter.getInstance().isIoReady());
        host.run(2000);
        assertEquals(2, backend.reports("upgrade").size());
    }
}
