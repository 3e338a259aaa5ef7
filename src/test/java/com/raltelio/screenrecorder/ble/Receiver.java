/*
 * Records everything the app sends to the simulated receiver and builds the replies the receiver
 * sends back. The constructor prepares the adapter, permissions, GPS, the HID proxy and one scan
 * result. It also installs a GATT interceptor that builds the ffc0 service with ffc5 and ffc6 on
 * each connection, and every value written on ffc5 lands in writes. Tests call startAppWithUsbLink
 * or linkUp first, and call bondAndConnect after the dialog's confirm. notify works only once a
 * GATT connection has set gatt and rx. packets rebuilds app-level packets from writes.
 */
package com.raltelio.screenrecorder.ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.LocationManager;

import com.raltelio.screenrecorder.ctrl.CtrlCenter;
import com.raltelio.screenrecorder.ui.BLEAutoConnectDialogActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import device.message.DeviceSyncManager;
import host.Host;

/**
 * The host's part for the Bluetooth tests: the receiver's radio side played through Robolectric's
 * Bluetooth shadows (its advertisement, bonding, the system HID host, a GATT server with the
 * ffc0 service, notifications on ffc6), and the app started as a launcher would with its USB
 * link up. Everything between these ends is the app's own code.
 */
public class Receiver {
    /**
     * NAME is both the advertised device name and the DevInfo name, so the scan match and the
     * dialog text agree.
     */
    public static final String NAME = "OneBit-a01";

    public final Host host = new Host();
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * devInfo's MAC field carries the same six bytes as this address.
     */
    public final BluetoothDevice device = adapter.getRemoteDevice("C0:FF:EE:00:00:01");
    /** Every value the app wrote on ffc5, in order. */
    public final List<byte[]> writes = Collections.synchronizedList(new ArrayList<>());
    /**
     * The interceptor replaces gatt on each GATT connection, so a test can detect a reconnect by
     * object identity.
     */
    public BluetoothGatt gatt;
    BluetoothGattCharacteristic rx;

    /** The platform's HID host profile as the app reaches it: connect(device) by reflection. */
    public class HidHost implements BluetoothProfile {
        /**
         * connect only broadcasts the input profile's connected state for d and always reports
         * success.
         */
        public boolean connect(BluetoothDevice d) {
            host.app.sendBroadcast(new Intent("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED")
                    .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, d));
            return true;
        }
        /**
         * The query methods return null or 0; only connect is exercised.
         */
        public List<BluetoothDevice> getConnectedDevices() { return null; }
        public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) { return null; }
        public int getConnectionState(BluetoothDevice d) { return 0; }
        public BluetoothAdapter getAdapter() { return adapter; }
        public void onServiceConnected(android.os.IBinder service) { }
        public void onServiceDisconnected() { }
    }

    public Receiver() {
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        adapter.enable();
        // HidHost is registered under the app's own BleController.hidProfileType, so the app's
        // request for that profile gets it.
        shadowOf(adapter).setProfileProxy(BleController.hidProfileType, new HidHost());
        shadowOf(device).setName(NAME);
        // The bond is only marked as created here; the bonded state is set later, in
        // bondAndConnect.
        shadowOf(device).setCreatedBond(true);
        // The interceptor runs on every GATT connection, so each connection gets a fresh service,
        // fresh characteristics and a new gatt.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            BluetoothGattService service = new BluetoothGattService(BleController.OTA_SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.fromString("f000ffc5-0451-4000-b000-000000000000"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0) {
                @Override
                public boolean setValue(byte[] value) {
                    // A clone is stored so that later reuse of the app's array cannot change what
                    // was recorded.
                    writes.add(value.clone());
                    return super.setValue(value);
                }
            };
            rx = new BluetoothGattCharacteristic(UUID.fromString("f000ffc6-0451-4000-b000-000000000000"),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            service.addCharacteristic(tx);
            service.addCharacteristic(rx);
            shadowOf(g).addDiscoverableService(service);
            // Both characteristics allow notifications, so the app's enable call on either one is
            // accepted.
            shadowOf(g).allowCharacteristicNotification(tx);
            shadowOf(g).allowCharacteristicNotification(rx);
        });
        // advertisement: flags, then manufacturer data of company 0x05A7
        byte[] adv = {2, 0x01, 0x06, 5, (byte) 0xFF, (byte) 0xA7, 0x05, 1, 2};
        // The scan reports this single result with RSSI -40 and timestamp 0.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(adv), -40, 0));
    }

    /** Launch, agree to the privacy policy, then the device's USB link and its info over it. */
    public void startAppWithUsbLink(byte[] devInfo) {
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // The source bounds make the launch look like a tap on a launcher icon.
        launch.setSourceBounds(new Rect(0, 0, 96, 96));
        host.start(launch);
        // The 300 ms runs let the privacy screen appear and then close after btn_agree.
        host.run(300);
        host.find("btn_agree").performClick();
        host.run(300);
        // A TYPE_NET io whose writer accepts every length stands in for the USB link's output.
        CtrlCenter.getInstance().registerIo(CtrlCenter.ConnectionType.TYPE_NET, (data, offset, length) -> length);
        // Waits up to 50 steps of 20 ms, 1 s of host time, for streaming to become active. The
        // loop does not fail if it never does.
        for (int i = 0; i < 50 && !CtrlCenter.getInstance().isStreamingActive(); i++) host.run(20);
        // Both replies are processed as arriving on msg_usb, so the device info is seen as coming
        // from the USB side.
        DeviceSyncManager.getInstance().processData(syncInfo(), "msg_usb");
        DeviceSyncManager.getInstance().processData(devInfo, "msg_usb");
    }

    public BLEAutoConnectDialogActivity awaitDialog() {
        // Polls up to 500 steps of 30 ms, 15 s of host time. It returns null rather than failing,
        // so the caller's assert supplies the message.
        for (int i = 0; i < 500 && !(host.front() instanceof BLEAutoConnectDialogActivity); i++) host.run(30);
        return host.front() instanceof BLEAutoConnectDialogActivity ? (BLEAutoConnectDialogActivity) host.front() : null;
    }

    /** The receiver accepts the bond, the system HID host connects it, the GATT link comes up. */
    public void bondAndConnect() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        // The bond broadcast is handled before the GATT connection comes up.
        host.run(100);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** One notification on ffc6, as the stack delivers it. */
    public void notify(byte[] value) {
        rx.setValue(value);
        // The callback is called directly with the value, and rx must already exist, so a GATT
        // connection has to have happened first.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx, value);
    }

    /** Scan, dialog, Confirm, bond, GATT, and the device's SyncInfoResponse on ffc6. */
    public void linkUp() {
        startAppWithUsbLink(devInfo(3, NAME, 0));
        awaitDialog();
        host.find("ble_auto_connect_confirm_btn").performClick();
        host.run(100);
        bondAndConnect();
        notify(syncInfo());
    }

    /** The written values joined and cut again into app-level packets by their length byte. */
    public List<byte[]> packets(int fromWrite) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        List<byte[]> copy = new ArrayList<>(writes);
        for (byte[] w : copy.subList(fromWrite, copy.size())) all.write(w, 0, w.length);
        byte[] b = all.toByteArray();
        List<byte[]> out = new ArrayList<>();
        // Each packet is its length byte plus two. For syncInfo that is 10 + 2 = 12 bytes, so the
        // next packet starts at pos 12. The pos + 1 bound stops the loop when fewer than two bytes
        // remain.
        for (int pos = 0; pos + 1 < b.length; pos += (b[pos] & 0xFF) + 2) {
            out.add(java.util.Arrays.copyOfRange(b, pos, pos + (b[pos] & 0xFF) + 2));
        }
        return out;
    }

    /** SyncInfoResponse v3: protocol 3, param 0, vid 1, pid 0x0201, mode 0, connected 1. */
    public static byte[] syncInfo() {
        // The first byte, 10, counts the bytes after the first two, so the array is 12 bytes in
        // all.
        return new byte[]{10, (byte) 0x81, 3, 0, 0, 0, 1, 0, 0x01, 0x02, 0, 1};
    }

    /**
     * DevInfoResponse: version, MAC, a name (tag 3 BLE side, tag 8 audio side), capability bits
     * (bit 0 full screen), then the check byte.
     */
    public static byte[] devInfo(int nameTag, String name, int caps) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // This first byte holds the place of the length, which is patched in once the size is
        // known.
        b.write(0);
        b.write(0xA4);
        tlv(b, 1, "1.200.7".getBytes());
        tlv(b, 2, new byte[]{(byte) 0xC0, (byte) 0xFF, (byte) 0xEE, 0, 0, 1});
        tlv(b, nameTag, name.getBytes());
        tlv(b, 6, new byte[]{(byte) caps});
        b.write(0);
        byte[] pkt = b.toByteArray();
        // For devInfo(3, NAME, 0) the total is 2 + 9 (version) + 8 (MAC) + 12 (name) + 3 (caps) +
        // 1 = 35 bytes, so the length byte is 33.
        pkt[0] = (byte) (pkt.length - 2);
        return pkt;
    }

    /**
     * Writes the tag, one length byte, then the value; write(int) keeps only the low 8 bits of the
     * tag and length.
     */
    static void tlv(ByteArrayOutputStream b, int tag, byte[] value) {
        b.write(tag);
        b.write(value.length);
        b.write(value, 0, value.length);
    }
}
