/*
 * Links a device session to the recording screen and walks its settings round trips: the
 * full-screen and force-landscape switches, the mirror-mode, quality and resolution dialogs with
 * the reboot, and reset defaults. Each action is checked by the packets the session records in
 * appPackets, matched on the type byte at index 1, and by the values saved in AppPrefs.
 * device.star changes when the device restarts mirroring. Waits compare it with a copy taken
 * before the action and also wait for CtrlCenter to record again. The helper last picks the newest
 * packet of a type, since sends of one type pile up.
 */
package com.raltelio.screenrecorder.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.raltelio.screenrecorder.R;
import com.raltelio.screenrecorder.ctrl.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

import device.message.DeviceSyncManager;
import host.Host;
import stubs.device.Device;
import stubs.device.FrameTransport;
import stubs.device.DeviceSession;

@RunWith(RobolectricTestRunner.class)
public class RecordingSettingsTest {

    /** Linked to the stand-in: device info and resolution list arrive; the full-screen and force-landscape switches send FullScreen and ForceLandscape; the status the device then reports shows on the switches. */
    @Test
    public void fullScreenSwitchRoundTrip() throws Exception {
        Host host = new Host();
        host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        host.run(300);
        host.find("btn_agree").performClick();
        host.run(300);
        Properties values = Device.load("stubs/data/device.properties");
        FrameTransport link = Device.connect("127.0.0.1", 28329, "TYPE_NET");
        DeviceSession device = new DeviceSession(link, values, new ByteArrayOutputStream(), System.out);
        device.start();
        // Waiting on all three ensures that device info, the resolutions and a first mirroring
        // start have all arrived before any setting is touched.
        host.runUntil(() -> DeviceSyncManager.getInstance().getResolutions() != null && device.star != null
                && com.raltelio.screenrecorder.ctrl.CtrlCenter.getInstance().isRecording());
        assertEquals("1.2.5", AppPrefs.firmwareVersion);
        assertEquals(2, DeviceSyncManager.getInstance().getResolutions().size());
        assertEquals(720, DeviceSyncManager.getInstance().getResolutions().get(1).width);

        RecordingActivity activity = host.activity(RecordingActivity.class);
        Switch fullScreen = activity.findViewById(R.id.mirror_full_screen_switch);
        assertEquals(false, fullScreen.isChecked());
        // The click is wrapped in a press, as a touch would be, and the landscape switch below
        // uses the same pattern.
        fullScreen.setPressed(true);
        fullScreen.performClick();
        fullScreen.setPressed(false);
        host.runUntil(() -> device.appPackets.stream().anyMatch(p -> p[1] == 0x2c));
        assertArrayEquals(new byte[] {1, 0x2c, 1},
                device.appPackets.stream().filter(p -> p[1] == 0x2c).findFirst().get());
        Switch landscape = activity.findViewById(R.id.mirror_force_landscape_switch);
        landscape.setPressed(true);
        landscape.performClick();
        landscape.setPressed(false);
        host.runUntil(() -> device.appPackets.stream().anyMatch(p -> p[1] == 0x10));
        // the device's next status reports both on; the changed force-landscape bit refreshes the screen
        fullScreen.setChecked(false);
        // Unchecking both locally and then waiting for checked proves that the on state comes from
        // the device's status, not from the clicks.
        landscape.setChecked(false);
        host.runUntil(() -> fullScreen.isChecked() && landscape.isChecked());

        // mirror-mode dialog: theatre is refused while force landscape is on; rush sends SetMirrorMode(0, quality)
        int[] star = device.star;
        activity.findViewById(R.id.mirror_definition_layout).performClick();
        android.app.Dialog modes = host.dialog();
        // Theatre then OK must send nothing while force landscape is on, which the count of
        // exactly one 0x2a packet below confirms.
        modes.findViewById(R.id.mirror_mode_theatre).performClick();
        modes.findViewById(R.id.mirror_mode_ok_btn).performClick();
        modes.findViewById(R.id.mirror_mode_rush).performClick();
        modes.findViewById(R.id.mirror_mode_ok_btn).performClick();
        host.runUntil(() -> device.appPackets.stream().anyMatch(p -> p[1] == 0x2a));
        assertEquals(1, device.appPackets.stream().filter(p -> p[1] == 0x2a).count());
        assertArrayEquals(new byte[] {2, 0x2a, 0, 1},
                device.appPackets.stream().filter(p -> p[1] == 0x2a).findFirst().get());
        // the device restarts its mirroring in the new mode: the phone records again
        host.runUntil(() -> device.star != star && com.raltelio.screenrecorder.ctrl.CtrlCenter.getInstance().isRecording());

        // quality dialog: high (2) is saved and sent as SetMirrorMode(mode 0, 2)
        int[] modeStar = device.star;
        activity.findViewById(R.id.mirror_quality_layout).performClick();
        // Each lookup goes through getLatestDialog, the quality dialog the row just opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.quality_high).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.quality_ok_btn).performClick();
        assertEquals(2, AppPrefs.getQuality());
        // Waiting for a count of two makes last return the quality packet rather than the earlier
        // rush one.
        host.runUntil(() -> device.appPackets.stream().filter(p -> p[1] == 0x2a).count() == 2);
        assertArrayEquals(new byte[] {2, 0x2a, 0, 2}, last(device, 0x2a));
        host.runUntil(() -> device.star != modeStar && com.raltelio.screenrecorder.ctrl.CtrlCenter.getInstance().isRecording());

        // resolution dialog lists the device's resolutions; the one picked is saved and sent; reboot sends Reboot
        activity.findViewById(R.id.mirror_dpi_layout).performClick();
        RadioGroup dpis = ShadowDialog.getLatestDialog().findViewById(R.id.dpi_radioGroup);
        assertEquals(2, dpis.getChildCount());
        // the reboot is offered only for a resolution other than the saved one
        int pick = DeviceSyncManager.getInstance().getResolutions().get(1).rate == AppPrefs.getResolutionDpi() ? 0 : 1;
        dpis.getChildAt(pick).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dpi_ok_btn).performClick();
        // rate is read for whichever index was picked, and the byte cast below keeps values above
        // 127 legal in a byte array literal.
        int rate = DeviceSyncManager.getInstance().getResolutions().get(pick).rate;
        assertEquals(rate, AppPrefs.getResolutionDpi());
        // The positive button of the reboot alert is pressed; the wait for the 0x19 packet comes
        // before both packets are checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> device.appPackets.stream().anyMatch(p -> p[1] == 0x19));
        assertArrayEquals(new byte[] {1, 0x0e, (byte) rate}, last(device, 0x0e));
        assertArrayEquals(new byte[] {4, 0x19, 0, 0, 0, 0}, last(device, 0x19));

        // reset defaults sends SetMirrorMode(high_definition = 1, standard = 1) and SetResolution(VIDEO_HD1080_60P = 4)
        activity.findViewById(R.id.mirror_reset_def_set).performClick();
        // A second 0x0e packet marks reset defaults as sent; the newest 0x2a packet is checked
        // after it.
        host.runUntil(() -> device.appPackets.stream().filter(p -> p[1] == 0x0e).count() == 2);
        assertArrayEquals(new byte[] {2, 0x2a, 1, 1}, last(device, 0x2a));
        assertArrayEquals(new byte[] {1, 0x0e, 4}, last(device, 0x0e));
        device.close();
        // The 500 ms after close lets the app handle the disconnect before the test ends.
        host.run(500);
    }

    /**
     * reduce((a, b) -> b) keeps the last matching packet; get throws if no packet of that type was
     * recorded.
     */
    private static byte[] last(DeviceSession device, int type) {
        return device.appPackets.stream().filter(p -> p[1] == type).reduce((a, b) -> b).get();
    }
}
