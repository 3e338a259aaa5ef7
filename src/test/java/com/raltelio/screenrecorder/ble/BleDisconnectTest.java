/*
 * Checks what follows when the simulated receiver drops a GATT link that had come up. The app must
 * close the old BluetoothGatt, later sync messages must produce no writes, and a later scan must
 * open a new GATT connection. The receiver's interceptor replaces r.gatt on every connection,
 * which is how the reconnect is seen.
 */
package com.raltelio.screenrecorder.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.message.DeviceSyncManager;

@RunWith(RobolectricTestRunner.class)
public class BleDisconnectTest {

    @Test
    public void peripheralGoingAwayClosesGattAndClearsTheBleSync() {
        Receiver r = new Receiver();
        r.linkUp();
        // This first connection is kept so the close and the later replacement are both checked
        // against it.
        BluetoothGatt gatt = r.gatt;

        shadowOf(r.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        r.host.run(50);
        assertTrue(shadowOf(gatt).isClosed());

        // Counts writes from here on, because sends after the disconnect must leave the count
        // unchanged.
        int from = r.writes.size();
        DeviceSyncManager.getInstance().sendSetMode();
        DeviceSyncManager.getInstance().sendDefinitionByMode(1, 2);
        r.host.run(50);
        assertEquals("nothing goes out once the link is gone", from, r.writes.size());

        // Waits up to 100 steps of 30 ms, which is 3 s of host time, for the interceptor to
        // install a different gatt.
        for (int i = 0; i < 100 && r.gatt == gatt; i++) r.host.run(30);
        assertNotSame("the next scan that sees it links it again", gatt, r.gatt);
    }
}
