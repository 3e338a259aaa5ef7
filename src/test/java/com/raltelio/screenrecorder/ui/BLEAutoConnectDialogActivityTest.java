/*
 * Checks that Cancel on the BLE auto-connect offer closes BLEAutoConnectDialogActivity and keeps
 * it from coming back. The scan is stopped and restarted so it sees the same receiver again, and
 * the offer must still stay away.
 */
package com.raltelio.screenrecorder.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.raltelio.screenrecorder.ble.BleController;
import com.raltelio.screenrecorder.ble.Receiver;
import com.raltelio.screenrecorder.ctrl.CtrlCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BLEAutoConnectDialogActivityTest {

    @Test
    public void cancelDropsTheAutoConnect() {
        Receiver r = new Receiver();
        r.startAppWithUsbLink(Receiver.devInfo(3, Receiver.NAME, 0));
        // The offer must have appeared from the USB link before Cancel can be tested.
        assertNotNull(r.awaitDialog());

        r.host.find("ble_auto_connect_cancel_btn").performClick();
        r.host.run(100);
        assertFalse(r.host.front() instanceof BLEAutoConnectDialogActivity);

        BleController ble = CtrlCenter.getInstance().getBleScanner();
        ble.stopScan();
        // Without the restart, the second assert could pass only because no new scan result
        // arrived.
        ble.startScan(); // the next scan finds the same receiver
        r.host.run(300);
        assertFalse("no offer after Cancel", r.host.front() instanceof BLEAutoConnectDialogActivity);
    }
}
