/*
 * Feeds raw device packets to the DeviceSyncManager singleton, each tagged with its channel
 * ("msg_usb" or "msg_ble"), and checks what the screens show or what goes back to the device.
 * Every test sends SYNC on a channel before the answer under test, runs the main looper through
 * Host so that the UI catches up, and cancels that channel's live timers afterwards. log() builds
 * GetLog packets whose time field sets the row they take in the device log list. A raw listener
 * captures outgoing packets, so a button's effect can be checked byte for byte.
 */
package device.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.raltelio.mirrors.ui.TCLApkDownActivity;
import com.raltelio.screenrecorder.R;
import com.raltelio.screenrecorder.ui.DeviceLogActivity;
import com.raltelio.screenrecorder.ui.HintDialogActivity;
import com.raltelio.screenrecorder.ui.RecordingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.Host;

/** Device answers fed to DeviceSyncManager.processData as the USB channel hands them on. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAnswersTest {

    /**
     * Sent first on a channel, before any answer is fed on it; every test does this.
     */
    private static final byte[] SYNC = {10, (byte) 0x81, 3, 0, 0, 0, 2, 0, 1, 1, 0, 1};

    /** GetLog entries show in DeviceLogActivity's list at their time as position; a time outside 0..size appends; spinners hold the resource arrays. */
    @Test
    public void getLogFillsDeviceLog() {
        Host host = new Host();
        host.start(new Intent(host.app, DeviceLogActivity.class));
        // Lets the activity settle and its spinners fill before they are read.
        host.run(300);
        DeviceLogActivity activity = host.activity(DeviceLogActivity.class);
        assertEquals(host.app.getResources().getStringArray(R.array.log_level).length,
                ((Spinner) activity.findViewById(R.id.log_level_spinner)).getAdapter().getCount());
        // Syncs the USB channel, then sends two entries at time 0 and one at time 9.
        DeviceSyncManager.getInstance().processData(SYNC, "msg_usb");
        DeviceSyncManager.getInstance().processData(log(0, "first"), "msg_usb");
        DeviceSyncManager.getInstance().processData(log(0, "second"), "msg_usb");
        DeviceSyncManager.getInstance().processData(log(9, "last"), "msg_usb");
        host.run(300);
        // time 0 goes in at the top, 9 (past the end) at the bottom; the list has room for two rows
        assertTrue(host.visibleText(), host.visibleText().contains("Get log | second | first |"));
        ((RecyclerView) activity.findViewById(R.id.recyclerView)).scrollToPosition(2);
        host.run(100);
        assertTrue(host.visibleText(), host.visibleText().contains("| first | last |"));
        // Stops the USB channel's timers before the BLE part starts.
        DeviceSyncManager.getInstance().cancelUsbLiveTimers();

        // Get sends LogConfig(level, save mode, length "1M" in bytes) on the synced BLE channel
        List<byte[]> sent = new CopyOnWriteArrayList<>();
        // Captures every packet the manager sends out, in send order.
        DeviceSyncManager.getInstance().setRawListener(sent::add);
        // Syncs the BLE channel, so the Get request goes out on it.
        DeviceSyncManager.getInstance().processData(SYNC, "msg_ble");
        ((Spinner) activity.findViewById(R.id.log_level_spinner)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.log_len_spinner)).setSelection(1);
        // Lets the spinner selections reach the activity before Get is clicked.
        host.run(100);
        activity.findViewById(R.id.log_get_btn).performClick();
        // Other packets may also be in the list, so the request is picked out by its type byte
        // 0x2e at index 1; the expected packet is 10 bytes long with a first byte of 8 (10 minus
        // 2).
        DeviceSyncManager.getInstance().cancelBleLiveTimers();
        // the length byte counts the bytes after the type; no save path: tag and filter are each one 0
        assertArrayEquals(new byte[] {8, 0x2e, 2, 0, 0, 0, 0x10, 0, 0, 0},
                sent.stream().filter(p -> p[1] == 0x2e).findFirst().get());
    }

    /** RemoteInfo naming another phone's Bluetooth opens the hint dialog with that name. */
    @Test
    public void remoteInfoOtherPhoneShowsHint() {
        Host host = new Host();
        // Starts the app the way a launcher would, through the manifest's launcher intent.
        host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        host.run(300);
        DeviceSyncManager.getInstance().processData(SYNC, "msg_usb");
        // The first byte, 13, is the packet's 15 bytes less the two header bytes; the name is
        // followed by a zero byte.
        byte[] remote = {13, (byte) 0xad, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 6, 'O', 't', 'h', 'e', 'r', 0};
        DeviceSyncManager.getInstance().processData(remote, "msg_usb");
        host.run(300);
        DeviceSyncManager.getInstance().cancelUsbLiveTimers();
        // The hint dialog activity is now on top of Host's stack.
        assertEquals(HintDialogActivity.class, host.front().getClass());
        // The expected message is the resource string formatted with the name carried in the
        // packet.
        assertEquals(String.format(host.app.getString(R.string.ble_already_connect_hint), "Other"),
                host.front().getIntent().getStringExtra("hintMsg"));
    }

    /** With no device recording, the quality row shows the link hint toast. */
    @Test
    public void noDeviceShowsHintToast() {
        Host host = new Host();
        host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        host.run(300);
        host.find("btn_agree").performClick();
        host.run(300);
        // No SYNC or device info was fed in this test, so no device is linked when the quality row
        // is tapped.
        host.activity(RecordingActivity.class).findViewById(R.id.mirror_quality_layout).performClick();
        host.run(100);
        assertEquals(host.app.getString(R.string.device_link_hint), ShadowToast.getTextOfLatestToast());
    }

    /** The VID/PID pair 0x0e/0x415 in DevInfoResponse opens TCLApkDownActivity. */
    @Test
    public void tclPairOpensTclScreen() {
        Host host = new Host();
        host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        host.run(300);
        DeviceSyncManager.getInstance().processData(SYNC, "msg_usb");
        // The first byte, 9, is the 11 bytes less two, as with the other answers.
        byte[] info = {9, (byte) 0xa4, 4, 2, 0x0e, 0, 5, 2, 0x15, 0x04, 0};
        DeviceSyncManager.getInstance().processData(info, "msg_usb");
        // Gives the app time to start the screen; Host starts it from the recorded intent.
        host.run(500);
        // activity() searches the whole stack, so the check passes even if the screen is no longer
        // in front.
        assertNotNull(host.activity(TCLApkDownActivity.class));
        DeviceSyncManager.getInstance().cancelUsbLiveTimers();
    }

    /**
     * Builds a GetLog packet of 13 fixed bytes plus the text: byte 0 holds the length less two,
     * byte 1 the type, byte 8 the time, byte 10 the text length, and the text starts at byte 12;
     * the last byte stays 0. For example, log(0, "first") gives 18 bytes with p[0] = 16 and p[10]
     * = 5. The text must be one byte per character, since its char count is used as its byte
     * count.
     */
    private static byte[] log(int time, String text) {
        byte[] p = new byte[13 + text.length()];
        p[0] = (byte) (p.length - 2);
        p[1] = (byte) 0xaf;
        p[2] = 1;
        p[8] = (byte) time;
        p[10] = (byte) text.length();
        System.arraycopy(text.getBytes(), 0, p, 12, text.length());
        return p;
    }
}
