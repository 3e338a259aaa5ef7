/*
 * Drives the app's Bluetooth controller end to end against the simulated receiver in Receiver. The
 * USB link starts a scan, the scan opens the auto-connect dialog, and confirming it bonds the
 * device and opens GATT. The tests then read back the packets the app wrote on ffc5 and feed
 * replies on ffc6. Two smaller tests use BleController directly: one checks that release cancels
 * its retry timer, the other checks the name fallback when the adapter has no service.
 */
package com.raltelio.screenrecorder.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.raltelio.screenrecorder.R;
import com.raltelio.screenrecorder.ctrl.AppPrefs;
import com.raltelio.screenrecorder.ui.BLEAutoConnectDialogActivity;
import com.raltelio.screenrecorder.ui.BLESwitchModeDialogActivity;
import com.raltelio.screenrecorder.ui.RecordingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class BleControllerTest {

    @Test
    public void scanDialogConfirmBondGattSyncRequestAndResponses() {
        Receiver r = new Receiver();
        r.startAppWithUsbLink(Receiver.devInfo(3, Receiver.NAME, 0));
        BLEAutoConnectDialogActivity dialog = r.awaitDialog();
        assertNotNull("the scan finds " + Receiver.NAME + " and offers it", dialog);
        assertTrue(r.host.visibleText(), r.host.visibleText().contains(Receiver.NAME));

        r.host.find("ble_auto_connect_confirm_btn").performClick();
        r.host.run(100);
        r.bondAndConnect();
        // packets(0) rejoins every write since the link came up and cuts the bytes at each length
        // byte, so index 0 is the first app-level packet and byte 1 is its type.
        List<byte[]> sent = r.packets(0);
        assertEquals("SyncRequest on ffc5", 0x01, sent.get(0)[1]);

        // Replies arrive as notifications. The DevInfo request is found with anyMatch rather than
        // by index because timer-driven packets can land in between.
        r.notify(Receiver.syncInfo());
        // other packets (screen info, live) may be sent on their timers in between
        assertTrue("DevInfo request follows the sync", r.packets(0).stream().anyMatch(p -> p[1] == 0x24));
        // The full-screen row stays hidden until a DevInfoResponse with capability bit 0 set
        // arrives; the USB-side devInfo above used caps 0.
        View fullScreenRow = r.host.activity(RecordingActivity.class).findViewById(R.id.mirror_full_screen_switch_layout);
        assertEquals(View.GONE, fullScreenRow.getVisibility());
        r.notify(Receiver.devInfo(3, Receiver.NAME, 1));
        r.host.run(100);
        assertTrue("full-screen capability", AppPrefs.supportsFullScreen);
        assertEquals(View.VISIBLE, fullScreenRow.getVisibility());

        // The switch-mode dialog is started directly rather than through the UI, and its confirm
        // must end in a SetMode as the last packet written.
        r.host.start(new Intent(r.host.app, BLESwitchModeDialogActivity.class));
        r.host.activity(BLESwitchModeDialogActivity.class).findViewById(R.id.ble_switch_mode_confirm_btn).performClick();
        r.host.run(100);
        assertArrayEquals("SetMode on ffc5", new byte[]{1, 7, 0}, last(r.packets(0)));
    }

    @Test
    public void releaseWhileAUsbRequestedLinkIsPendingStopsItsRetries() {
        Receiver r = new Receiver();
        BleController ble = new BleController(r.host.app);
        assertEquals(0, ble.initBluetooth());
        ble.createUsbBleIdLink(Receiver.NAME);
        // The timer is read by reflection before release, so the same Timer object can be checked
        // afterwards.
        Timer retries = ReflectionHelpers.getField(ble, "retryTimer");

        ble.release();
        // java.util.Timer.schedule throws IllegalStateException once the timer is cancelled, so
        // this throw shows that release cancelled this very timer.
        assertThrows("the 30 s retries are cancelled", IllegalStateException.class, () -> retries.schedule(new TimerTask() {
            public void run() { }
        }, 0));
    }

    @Test
    public void anAdapterWithoutItsServiceGivesTheNameFromSettings() {
        Host host = new Host();
        // With the adapter's mService field cleared, the test expects getBluetoothName to return
        // the bluetooth_name entry from Settings.Secure.
        ReflectionHelpers.setField(BluetoothAdapter.getDefaultAdapter(), "mService", null);
        Settings.Secure.putString(host.app.getContentResolver(), "bluetooth_name", Host.BLUETOOTH_NAME);
        assertEquals(Host.BLUETOOTH_NAME, BleController.getBluetoothName());
    }

    /**
     * Expects a non-empty list; on an empty one get(-1) throws.
     */
    static byte[] last(List<byte[]> l) {
        return l.get(l.size() - 1);
    }
}
