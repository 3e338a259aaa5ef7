/*
 * Keeps an LE link to devices whose names contain one of four fixed fragments: it scans, bonds,
 * connects them through a system profile proxy, then opens its own GATT client. Connection runs
 * connectDevice, bonding or a reflective profile connect, the system connection broadcast,
 * connectGatt, service discovery, an MTU request and enableNotifications, which marks the link
 * ready so BleSender writes pass through writeData. One receiver and the GATT callback handle
 * disconnects and adapter or bond changes, resetting shared fields such as gatt, bleDevice and
 * servicesReady and restarting the scan. Static helpers read the phone's own Bluetooth name and
 * address.
 */
package com.raltelio.screenrecorder.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.raltelio.screenrecorder.R;
import com.raltelio.screenrecorder.ctrl.AppPrefs;
import com.raltelio.screenrecorder.ctrl.CtrlCenter;
import com.raltelio.screenrecorder.ctrl.Logger;
import com.raltelio.screenrecorder.ui.BLEAutoConnectDialogActivity;
import com.raltelio.screenrecorder.util.TimerUtil;
import com.raltelio.screenrecorder.util.ToastUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import net.vidageek.mirror.dsl.Mirror;
import device.message.DeviceSyncManager;

/**
 * One instance owns the receiver it registers in its constructor, and release is what unregisters
 * it and closes the GATT client, proxy and timers. initBluetooth must return 0 before scanning can
 * start, because startScan and setNotification need the adapter it sets and the BleSender only
 * gets its transport there.
 */
public class BleController {
    private static final String TAG = "b";
    /**
     * Service holding the data characteristics used by enableNotifications and writeOtaIdentify;
     * GATT traffic on the control and data UUIDs below is routed to broadcasts instead of the data
     * channel.
     */
    public static final UUID OTA_SERVICE_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    public static final UUID OTA_CONTROL_UUID = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public static final UUID OTA_DATA_UUID = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    /**
     * Profile id passed to getProfileProxy and closeProfileProxy and matched in
     * onServiceConnected; being public and static, a change to it affects every instance.
     */
    public static int hidProfileType = 4;
    private Context context;
    /**
     * Both set by enableNotifications from the OTA service and never cleared here, so they keep
     * the last link's objects until the next enableNotifications; writeData sends only through
     * sendCharacteristic.
     */
    private BluetoothGattCharacteristic recvCharacteristic;
    private BluetoothGattCharacteristic sendCharacteristic;
    /**
     * Device of the current GATT client, set in connectGatt and cleared together with gatt; the
     * disconnect handlers copy it into lastDevice before clearing it.
     */
    private BluetoothDevice bleDevice;
    /**
     * Scanned device whose name equals pendingBleName, kept so connectPendingDevice can connect it
     * after the auto-connect dialog is shown.
     */
    private BluetoothDevice pendingDevice;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothManager bluetoothManager = null;
    private BluetoothLeScanner leScanner = null;
    private BluetoothGatt gatt = null;
    private BluetoothProfile profileProxy;
    /**
     * Timer of the USB auto-connect retry loop started by createUsbBleIdLink; cancelRetryTimer
     * stops it and drops the reference.
     */
    private Timer retryTimer;
    /**
     * Key under which TimerUtil holds the 15 s scan timeout, so stopScan can cancel it by name.
     */
    private String scanTaskId = "scan_timer";
    /**
     * Receives notifications and write completions from the GATT callback and sends through the
     * transport that initBluetooth installs.
     */
    private BleSender dataChannel = new BleSender();
    private boolean scanning = false;
    private String oneBitAName = "OneBit-a";
    private String oneBitIName = "OneBit-i";
    private String anywtkAName = "Anywtk-a";
    private String anywtkIName = "Anywtk-i";
    /**
     * Results of the current scan, all cleared by startScan. scannedNames is the duplicate filter,
     * and scannedDeviceTypes maps each name to the id parsed from its advertisement.
     */
    private Set<BluetoothDevice> scannedDevices = new HashSet();
    private HashMap<String, Integer> scannedDeviceTypes = new HashMap();
    private Set<String> scannedNames = new HashSet();
    private ScanCallback scanCallback = new ScanCallback() {
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            ScanRecord scanRecord = result.getScanRecord();
            // Unnamed devices are ignored, since every match here is made on the name fragments.
            if (device != null && !TextUtils.isEmpty(device.getName())) {
                String deviceName = device.getName();
                if (deviceName.contains(oneBitAName) || deviceName.contains(oneBitIName) || deviceName.contains(anywtkAName) || deviceName.contains(anywtkIName)) {
                    // Advertisements repeat during a scan; only the first result for a name is
                    // kept, and later ones, even from another address with the same name, are
                    // dropped.
                    if (scannedNames.contains(deviceName)) {
                        return;
                    }

                    // The raw advertising bytes are parsed together with the name, and the
                    // resulting id is stored for this scan.
                    scannedDeviceTypes.put(deviceName, ScanRecordParser.parseManufacturerId(deviceName, scanRecord.getBytes()));
                    scannedDevices.add(device);
                    scannedNames.add(deviceName);
                    // Each newly found device sends a deviceStateAction broadcast so its receivers
                    // see the new entry.
                    context.sendBroadcast(new Intent(AppPrefs.deviceStateAction));
                    // After a GATT teardown, lastDevice and reconnectPending are set; the first
                    // scanned device with the same name is reconnected and the flag cleared, so
                    // this fires once per disconnect.
                    if (reconnectPending && lastDevice != null) {
                        if (lastDevice.getName().equals(deviceName)) {
                            reconnectPending = false;
                            connectDevice(device);
                        }
                    }

                    // The USB auto-connect name is compared exactly, not by fragment; a match is
                    // stored and the dialog opened instead of connecting at once.
                    if (!TextUtils.isEmpty(pendingBleName) && pendingBleName.equals(deviceName)) {
                        pendingDevice = device;
                        startAutoConnectDialog(deviceName);
                    }
                }
            }

        }
    };
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Only a connect with GATT_SUCCESS proceeds; any other status, including a connected
            // state with an error status, falls into the teardown branch.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                Logger.logInfo(" ble to connect success");
                // Discovery starts the setup chain: onServicesDiscovered requests the MTU and
                // onMtuChanged enables the channels, so the link is not ready until the chain
                // completes.
                gatt.discoverServices();
                AppPrefs.connectedDeviceName = gatt.getDevice().getName();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                dataChannel.setConnected(false);
                Logger.logInfo(" ble device disconnect......");
                // Status 133 only selects which message is logged; the teardown below is the same
                // for every cause.
                if (status == 133) {
                    Logger.logInfo("Bluetooth connection exceeded 6...");
                } else {
                    Logger.logInfo(" device disconnected because device sleep...");
                }

                // The timeout task is cancelled and the client closed before the fields are
                // cleared, so no stale GATT object survives; lastDevice and reconnectPending let
                // the next scan reconnect the same name.
                TimerUtil.cancelTimer(timeoutTaskId);
                gatt.close();
                lastDevice = bleDevice;
                reconnectPending = true;
                BleController.this.gatt = null;
                bleDevice = null;
                // During a mode switch the reconnect is skipped and the receiver's HID disconnect
                // branch takes over. Otherwise connectAlreadyConnectedDevice either reopens GATT
                // to a system-connected device or starts a scan.
                if (!switchingMode) {
                    connectAlreadyConnectedDevice();
                }
            }

        }

        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // MTU is 120 by default and 63 on two specific model strings or when the release
                // string contains "10"; for example release "10" gives 63 and release "12" gives
                // 120.
                int mtu = 120;
                if (Build.MODEL.equals("LIO-AL00") || Build.MODEL.equals("TAS-AL00") || Build.VERSION.RELEASE.contains("10")) {
                    mtu = 63;
                }

                boolean res = gatt.requestMtu(mtu);
                Logger.logInfo("requestMtu result:" + res);
                // A refused request is only logged; no onMtuChanged follows, so
                // enableNotifications never runs and writeData keeps returning 2.
                if (!res) {
                    Logger.logException(new Exception("FIXME!!!requsetMtu failure"));
                }
            } else {
                // A failed discovery leaves servicesReady false, so writeData returns 2 until a
                // new connection completes setup.
                servicesReady = false;
                Logger.logInfo("pair ble onServicesDiscovered fail status: " + status);
            }

        }

        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            byte[] bleWriteRespByte = characteristic.getValue();
            // These two tests give three outcomes. A successful write to the OTA control or data
            // characteristic broadcasts WRITE_SUCCESS (a control write, checkOTA's identify, first
            // enables notifications on the data characteristic), and a failed OTA write broadcasts
            // WRITE_FAIL. Any other characteristic, whatever the status, hands the written value
            // back to the data channel and clears writeBusy.
            if (!OTA_CONTROL_UUID.equals(characteristic.getUuid()) && !OTA_DATA_UUID.equals(characteristic.getUuid()) || status != BluetoothGatt.GATT_SUCCESS) {
                if (!OTA_CONTROL_UUID.equals(characteristic.getUuid()) && !OTA_DATA_UUID.equals(characteristic.getUuid()) || status == BluetoothGatt.GATT_SUCCESS) {
                    dataChannel.onWriteComplete(bleWriteRespByte);
                    writeBusy = false;
                } else {
                    broadcastAction("com.onebit.gamectrl.bluetooth.le.ACTION_DATA_WRITE_FAIL");
                }
            } else {
                if (OTA_CONTROL_UUID.equals(characteristic.getUuid())) {
                    setNotification(otaDataChar, true);
                }
                broadcastAction("com.onebit.gamectrl.bluetooth.le.ACTION_DATA_WRITE_SUCCESS");
            }

        }

        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastCharacteristic("com.onebit.gamectrl.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
            }

        }

        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Any notification counts as activity and refills the timeout counter to timeoutLimit.
            timeoutCounter = timeoutLimit;
            UUID uuid = characteristic.getUuid();
            byte[] value = characteristic.getValue();
            if (!OTA_CONTROL_UUID.equals(characteristic.getUuid()) && !OTA_DATA_UUID.equals(characteristic.getUuid())) {
                // Data-channel notifications are handed to the BleSender whole, from offset 0 over
                // the full length; OTA characteristics are broadcast instead.
                dataChannel.onNotification(value, 0, value.length);
                if (!uuid.equals(UUID.fromString("f000ffc4-0451-4000-b000-000000000000")) && uuid.equals(UUID.fromString("f000ffc3-0451-4000-b000-000000000000"))) {
                    Logger.logInfo("FIXME!!!why i recv a data from sending characteristic.");
                }
            } else {
                broadcastCharacteristic("com.onebit.gamectrl.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
            }

        }

        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Successful descriptor writes are only logged as space-separated hex, e.g. bytes
                // 0x01 0x00 become "01 00 "; nothing else depends on this callback.
                byte[] value = descriptor.getValue();
                if (value != null && value.length > 0) {
                    StringBuilder stringBuilder = new StringBuilder(value.length);
                    int length = value.length;

                    for (int index = 0; index < length; ++index) {
                        byte byteChar = value[index];
                        stringBuilder.append(String.format("%02X ", byteChar));
                    }

                    String hex = stringBuilder.toString();
                    Log.e(TAG, "onDescriptorWrite " + hex + " ");
                }
            } else {
                Log.e(TAG, "onDescriptorWrite is not success");
            }

        }

        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Logger.logInfo("set mtu ret: " + status + ", mtu: " + mtu);
            // Only a successful MTU change continues setup, through enableNotifications, which
            // marks the link ready.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                enableNotifications(gatt);
            }

        }
    };
    /**
     * Number of OTA characteristics found by discoverOtaCharacteristics; OTA counts as supported
     * only when it is exactly 2.
     */
    private int otaCharCount = 0;
    private BluetoothGattCharacteristic otaControlChar = null;
    private BluetoothGattCharacteristic otaDataChar = null;
    /**
     * Reset to timeoutLimit when the link becomes ready and on every notification; timeoutTaskId
     * names the TimerUtil task cancelled on GATT disconnect.
     */
    private int timeoutCounter = 0;
    private int timeoutLimit = 30;
    private String timeoutTaskId = "timeout_check";
    private boolean writePending = false;
    /**
     * Cleared in onCharacteristicWrite for data-channel writes and reset by connectGatt, so a new
     * link never starts busy.
     */
    private boolean writeBusy = false;
    /**
     * True only after enableNotifications succeeds; connectGatt, disconnectGatt, release and
     * failed discovery clear it, and writeData refuses to send while it is false.
     */
    private boolean servicesReady = false;
    /**
     * Set by connectDevice just before the profile connect and cleared on success, on failure, or
     * when the system reports the device connecting; only while it is set does a failure on API 28
     * or later remove the bond.
     */
    private boolean systemConnectPending = false;
    /**
     * Set when that failure removes the bond, so the following BOND_NONE broadcast posts the
     * no-bond hint once.
     */
    private boolean bondRetryPending = false;
    /**
     * Kept across a GATT teardown so onScanResult can reconnect a device with the same name once.
     */
    private BluetoothDevice lastDevice = null;
    private boolean reconnectPending = false;
    /**
     * Device name wanted by the USB auto-connect path, empty when there is no such request;
     * cleared when the link becomes ready or by cancelUsbAutoConnect.
     */
    private String pendingBleName = "";
    /**
     * Counts empty scans in the auto-connect path; at 5 the request is dropped and the counter
     * reset.
     */
    private int scanRetryCount = 0;
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int state;
            BluetoothDevice device;
            // HID connection changes are ignored unless streaming is active in CtrlCenter; bond
            // changes of matching devices are ignored under the same condition.
            switch (action) {
                case "android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED":
                    if (!CtrlCenter.getInstance().isStreamingActive()) {
                        Logger.logInfo(TAG + " INPUTACTION device is no ble.....");
                        return;
                    }

                    state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1);
                    switch (state) {
                        case BluetoothProfile.STATE_DISCONNECTED:
                            // Each state reads the device extra and returns for a broadcast with
                            // no device or no name, since every later check uses the name.
                            device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                            if (device == null) {
                                return;
                            }

                            if (TextUtils.isEmpty(device.getName())) {
                                return;
                            }

                            Logger.logInfo(TAG + "  device: " + device.getName() + " disconnected");
                            if (device.getName().contains(oneBitAName) || device.getName().contains(oneBitIName) || device.getName().contains(anywtkAName) || device.getName().contains(anywtkIName)) {
                                // A disconnect during a mode switch ends the switch: the flag is
                                // cleared, the GATT client dropped, the bond removed and a fresh
                                // scan started.
                                if (switchingMode) {
                                    switchingMode = false;
                                    disconnectGatt();
                                    removeBond(device);
                                    startScan();
                                } else {
                                    // Outside a switch, only a GATT client to the same address is
                                    // dropped; a disconnect of another matching device leaves the
                                    // current link alone.
                                    if (bleDevice == null || !bleDevice.getAddress().equals(device.getAddress())) {
                                        Logger.logInfo("more ble link is disconnect......");
                                    } else {
                                        disconnectGatt();
                                    }

                                    BleController.this.context.sendBroadcast(new Intent(AppPrefs.deviceStateAction));
                                }
                            }
                            break;

                        case BluetoothProfile.STATE_CONNECTING:
                            device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                            if (device == null) {
                                return;
                            }

                            if (TextUtils.isEmpty(device.getName())) {
                                return;
                            }

                            // The system reports it is connecting, so the flag set by
                            // connectDevice is cleared here.
                            systemConnectPending = false;
                            Logger.logInfo(TAG + "  device: " + device.getName() + " connecting");
                            break;

                        case BluetoothProfile.STATE_CONNECTED:
                            device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                            if (device == null) {
                                return;
                            }

                            if (TextUtils.isEmpty(device.getName())) {
                                return;
                            }

                            Logger.logInfo(TAG + "  device: " + device.getName() + " connected");
                            if (device.getName().contains(oneBitAName) || device.getName().contains(oneBitIName) || device.getName().contains(anywtkAName) || device.getName().contains(anywtkIName)) {
                                // Once the system profile reports a matching device connected,
                                // scanning stops and, while streaming is active, the app opens its
                                // own GATT client to it.
                                stopScan();
                                if (CtrlCenter.getInstance().isStreamingActive()) {
                                    connectGatt(device);
                                }
                            }
                            break;

                        case BluetoothProfile.STATE_DISCONNECTING:
                            device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                            if (device == null) {
                                return;
                            }

                            if (TextUtils.isEmpty(device.getName())) {
                                return;
                            }

                            Logger.logInfo(TAG + "  device: " + device.getName() + " disconnecting");
                    }
                    break;

                case "android.bluetooth.device.action.BOND_STATE_CHANGED":
                    state = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", BluetoothDevice.BOND_NONE);
                    device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    if (device == null) {
                        return;
                    }

                    if (TextUtils.isEmpty(device.getName())) {
                        return;
                    }

                    if (device.getName().contains(oneBitAName) || device.getName().contains(oneBitIName) || device.getName().contains(anywtkAName) || device.getName().contains(anywtkIName)) {
                        if (!CtrlCenter.getInstance().isStreamingActive()) {
                            Logger.logInfo(TAG + " ACTION_BOND_STATE_CHANGED device is no ble.....");
                            return;
                        }

                        switch (state) {
                            case BluetoothDevice.BOND_NONE:
                                Logger.logInfo(TAG + "  Device:" + device.getName() + " not bonded.");
                                // bondRequested marks a bond this class started with createBond;
                                // if it ends in BOND_NONE the bond is removed again and a hint is
                                // posted.
                                if (bondRequested) {
                                    bondRequested = false;
                                    removeBond(device);
                                    ToastUtil.getInstance().postToast(BleController.this.context.getString(R.string.ble_no_bond_hint));
                                }

                                if (bondRetryPending) {
                                    bondRetryPending = false;
                                    ToastUtil.getInstance().postToast(BleController.this.context.getString(R.string.ble_no_bond_hint));
                                }

                                BleController.this.context.sendBroadcast(new Intent(AppPrefs.deviceStateAction));
                                break;

                            case BluetoothDevice.BOND_BONDING:
                                Logger.logInfo(TAG + "  Device:" + device.getName() + " bonding.");
                                break;

                            // A finished bond clears bondRequested and goes straight to the
                            // profile connect, continuing the path started in connectDevice.
                            case BluetoothDevice.BOND_BONDED:
                                Logger.logInfo(TAG + "  Device:" + device.getName() + " bonded.");
                                bondRequested = false;
                                connectSystemDevice(device);
                        }
                    }
                    break;

                case "android.bluetooth.adapter.action.STATE_CHANGED":
                    state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            Logger.logInfo(TAG + "  BluetoothAdapter is off.");
                            // Adapter off empties the device list and types and broadcasts so
                            // receivers of deviceStateAction see the emptied list.
                            synchronized (scannedDevices) {
                                scannedDevices.clear();
                                scannedDeviceTypes.clear();
                            }

                            BleController.this.context.sendBroadcast(new Intent(AppPrefs.deviceStateAction));
                            return;

                        case BluetoothAdapter.STATE_TURNING_ON:
                            Logger.logInfo(TAG + "  BluetoothAdapter is turning on.");
                            return;

                        case BluetoothAdapter.STATE_ON:
                            Logger.logInfo(TAG + "  BluetoothAdapter is on.");
                            // When the adapter comes back, initBluetooth refetches the adapter and
                            // scanner, and only on 0 does the controller reattach to a connected
                            // device or scan.
                            if (initBluetooth() == 0) {
                                connectAlreadyConnectedDevice();
                            }
                            break;

                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Logger.logInfo(TAG + "  BluetoothAdapter is turning off.");
                    }
                    break;

                case "android.bluetooth.device.action.PAIRING_REQUEST":
                    Logger.logInfo(TAG + "  pairing request......");
            }

        }
    };
    private boolean switchingMode = false;
    private boolean bondRequested = false;

    /**
     * The receiver is registered at once, so bond and adapter broadcasts can arrive before
     * initBluetooth has run.
     */
    public BleController(Context context) {
        this.context = context;
        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        stateFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        stateFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        stateFilter.addAction("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(this.stateReceiver, stateFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this.stateReceiver, stateFilter);
        }

    }

    /**
     * Nothing is torn down unless initBluetooth obtained a manager. Otherwise the GATT client is
     * closed, the link marked down, scanning and both timers stopped, the proxy closed and the
     * receiver unregistered; with the adapter and manager nulled, initBluetooth must run again
     * before scanning or profile connects work.
     */
    public void release() {
        if (this.bluetoothManager == null) {
            Logger.logInfo("cancelBLEReceiver  mBluetoothManager is null...");
        } else {
            Logger.logInfo("cancelBLEReceiver...............");
            if (this.gatt != null) {
                this.gatt.disconnect();
                if (this.gatt != null) {
                    this.gatt.close();
                }
            }

            this.dataChannel.setConnected(false);
            this.servicesReady = false;
            this.stopScan();
            TimerUtil.cancelTimer("createUsbLink");
            this.cancelRetryTimer();
            if (this.bluetoothAdapter != null) {
                this.bluetoothAdapter.closeProfileProxy(hidProfileType, this.profileProxy);
            }

            if (this.stateReceiver != null) {
                this.context.unregisterReceiver(this.stateReceiver);
            }

            this.gatt = null;
            this.profileProxy = null;
            this.bleDevice = null;
            this.bluetoothAdapter = null;
            this.bluetoothManager = null;
        }
    }

    /**
     * Broadcasts isConnecting=true, stops scanning and drops any current GATT client first. An
     * unbonded device is bonded, and the BOND_BONDED broadcast continues to connectSystemDevice; a
     * bonded device goes there directly. A device already in BOND_BONDING gets neither call and
     * relies on the bond broadcast.
     */
    public void connectDevice(BluetoothDevice device) {
        Intent intent = new Intent(AppPrefs.deviceStateAction);
        intent.putExtra("isConnecting", true);
        this.context.sendBroadcast(intent);
        this.stopScan();
        if (this.gatt != null) {
            Logger.logInfo("ble device is connecting.........");
            this.gatt.disconnect();
            if (this.gatt != null) {
                this.gatt.close();
            }

            this.bleDevice = null;
            this.gatt = null;
        }

        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            this.startBonding(device);
        } else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            this.systemConnectPending = true;
            this.connectSystemDevice(device);
        }

    }

    private void startBonding(BluetoothDevice device) {
        Logger.logInfo("start createBond.... ");
        this.bondRequested = true;
        device.createBond();
    }

    /**
     * Requests the proxy only once: with no adapter or an existing proxy it does nothing. The
     * proxy arrives asynchronously, so connectSystemDevice takes its else branch until
     * onServiceConnected stores it.
     */
    private void connectHidProfile() {
        if (this.bluetoothAdapter == null) {
        } else if (this.profileProxy != null) {
        } else {
            this.bluetoothAdapter.getProfileProxy(this.context, new BluetoothProfile.ServiceListener() {
                public void onServiceConnected(int profileId, BluetoothProfile proxy) {
                    if (profileId == hidProfileType) {
                        Logger.logInfo("mBluetoothProfile  is success...");
                        profileProxy = proxy;
                    }

                }

                public void onServiceDisconnected(int profileId) {
                    Logger.logInfo(" getProfileProxy  hfp onServiceDisconnected....");
                }
            }, hidProfileType);
        }
    }

    private void startAutoConnectDialog(String BleName) {
        Intent intent = new Intent(this.context, BLEAutoConnectDialogActivity.class);
        // The new-task flag lets the activity start from a context that may not be an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("BleName", BleName);
        this.context.startActivity(intent);
    }

    /**
     * Connects only while the stored device still has the wanted name; after cancelUsbAutoConnect
     * both are cleared and this does nothing.
     */
    public void connectPendingDevice() {
        if (this.pendingDevice != null && this.pendingDevice.getName().equals(this.pendingBleName)) {
            this.connectDevice(this.pendingDevice);
        }

    }

    /**
     * Clears the whole auto-connect request, including the retry counter, so a later
     * createUsbBleIdLink starts from zero.
     */
    public void cancelUsbAutoConnect() {
        Logger.logInfo("cancel usb auto connect ble ......");
        this.pendingBleName = "";
        this.pendingDevice = null;
        this.scanRetryCount = 0;
        this.cancelRetryTimer();
    }

    /**
     * Looks up connect(BluetoothDevice) on the proxy's class and invokes it. Failures are logged;
     * on API 28 or later, if connectDevice asked for this connect, the bond is also removed and
     * bondRetryPending set so the coming BOND_NONE shows the hint. Without a device or proxy it
     * only clears the flag and broadcasts.
     */
    private void connectSystemDevice(BluetoothDevice device) {
        if (device != null && this.profileProxy != null) {
            try {
                Logger.logInfo(TAG + "  start system ble connect.......");
                Method connect = this.profileProxy.getClass().getDeclaredMethod("connect", BluetoothDevice.class);
                connect.setAccessible(true);
                boolean returnValue = (Boolean) connect.invoke(this.profileProxy, device);
                Logger.logInfo("systemConnect  connect =" + returnValue);
                this.systemConnectPending = false;
            } catch (Exception e) {
                Logger.logError(TAG + "  connect exception:" + e);
                Logger.logException(e);
                if (Build.VERSION.SDK_INT >= 28 && this.systemConnectPending) {
                    this.systemConnectPending = false;
                    Logger.logInfo("systemConnect  SDK_INT >=28 cancelBond....");
                    this.bondRetryPending = true;
                    this.removeBond(device);
                    this.context.sendBroadcast(new Intent(AppPrefs.deviceStateAction));
                }
            }
        } else {
            this.systemConnectPending = false;
            this.context.sendBroadcast(new Intent(AppPrefs.deviceStateAction));
        }

    }

    /**
     * cancel ends the timer thread and purge drops its cancelled tasks; nulling the field makes
     * the next start create a new Timer.
     */
    private void cancelRetryTimer() {
        if (this.retryTimer != null) {
            this.retryTimer.cancel();
            this.retryTimer.purge();
            this.retryTimer = null;
        }

    }

    /**
     * Invokes removeBond on the device by reflection; failures are only logged, so callers
     * continue whether or not the bond was removed.
     */
    public void removeBond(BluetoothDevice device) {
        Logger.logInfo("cancelBond........");

        try {
            Method removeBond = device.getClass().getMethod("removeBond", (Class[]) null);
            removeBond.setAccessible(true);
            boolean returnValue = (Boolean) removeBond.invoke(device, (Object[]) null);
            Logger.logInfo("cancelBond state = " + returnValue);
        } catch (Exception e) {
            Logger.logError(TAG + "  cancelBond   " + e.toString());
            Logger.logException(e);
        }

    }

    /**
     * Removes the bond of the current device, if any, and one second later starts the auto-connect
     * for bleName under the TimerUtil key that release cancels.
     */
    public void cancelAndCreateUsbLink(final String bleName) {
        if (TextUtils.isEmpty(bleName)) {
            Logger.logInfo("cancleBleAndCreateUSBBleIdLink  bleName is null....");
        } else {
            if (this.bleDevice != null) {
                this.removeBond(this.bleDevice);
            }

            TimerUtil.scheduleTimer("createUsbLink", 1000L, false, new TimerTask() {
                public void run() {
                    createUsbBleIdLink(bleName);
                }
            });
        }

    }

    /**
     * OTA needs both the control and the data characteristic. A single zero byte goes to the
     * control characteristic; notifications on the data characteristic are enabled once that write
     * completes (onCharacteristicWrite), as the stack takes one request at a time.
     */
    public void checkOTA() {
        if (this.isOtaSupported()) {
            boolean returnValue = this.writeOtaIdentify(new byte[]{0});
            Logger.logInfo(TAG + "checkOTA  bbb----------- " + returnValue);
        } else {
            Logger.logInfo(TAG + "checkOTA  Not Support OTA Function");
        }

    }

    /**
     * Blocked while AppPrefs.isBtAudioConnected is set. Any previous GATT client is closed first, and the
     * write and ready flags are reset so no state carries over from the old link.
     */
    public void connectGatt(BluetoothDevice device) {
        if (AppPrefs.isBtAudioConnected) {
            Logger.logInfo("ble device is connected not to again connect........");
            this.context.sendBroadcast(new Intent(AppPrefs.deviceStateAction));
        } else {
            if (this.gatt != null) {
                Logger.logInfo("connectBLE   mBluetoothGatt is not null...");
                this.gatt.disconnect();
                if (this.gatt != null) {
                    this.gatt.close();
                }

                this.gatt = null;
            }

            this.writePending = false;
            this.writeBusy = false;
            this.servicesReady = false;
            this.bleDevice = device;
            Logger.logInfo("start connect...... ");
            // autoConnect false makes a direct connect attempt; every result arrives in
            // gattCallback, starting with onConnectionStateChange.
            this.gatt = device.connectGatt(this.context, false, this.gattCallback);
        }

    }

    private boolean isOtaSupported() {
        return this.otaCharCount == 2;
    }

    /**
     * Asks the adapter to turn on; the STATE_ON broadcast then calls initBluetooth again.
     */
    private void enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
    }

    /**
     * Returns 0 when ready, 1 with no manager, 2 with no adapter, 3 when Bluetooth was off and an
     * enable was requested. The manager is kept across calls while the adapter and scanner are
     * fetched each time, so it can rerun after the adapter turns back on.
     */
    public int initBluetooth() {
        if (this.bluetoothManager == null) {
            this.bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (this.bluetoothManager == null) {
                Logger.logInfo("Unable to initialize BluetoothManager.");
                return 1;
            }
        }

        this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        if (this.bluetoothAdapter == null) {
            Logger.logInfo("Unable to obtain a BluetoothAdapter.");
            return 2;
        } else {
            this.leScanner = this.bluetoothAdapter.getBluetoothLeScanner();
            if (!this.bluetoothAdapter.isEnabled()) {
                Logger.logInfo("blue is off.");
                this.enableBluetooth();
                return 3;
            } else {
                this.connectHidProfile();
                // The transport turns writeData's codes into a boolean: only 0, a queued write,
                // counts as success.
                this.dataChannel.setTransport(new BleSender.Transport() {
                    public boolean write(byte[] buffer, int offset, int len) {
                        int ret = writeData(buffer, offset, len);
                        return ret == 0;
                    }
                });
                return 0;
            }
        }
    }

    /**
     * switchingMode is set before the command is sent, so the disconnect caused by the mode change
     * goes to the receiver's switch branch and not to an automatic reconnect.
     */
    public void switchMode() {
        Logger.logInfo("start switch mode.......");
        this.switchingMode = true;
        DeviceSyncManager.getInstance().sendSetMode();
    }

    /**
     * Repeated calls for the name already pending are ignored; a new name replaces the old one and
     * restarts the retry loop and counter.
     */
    public void createUsbBleIdLink(String bleName) {
        if (TextUtils.isEmpty(bleName)) {
            Logger.logInfo("createUSBBleIdLink  bleName is null....");
        } else if (!TextUtils.isEmpty(this.pendingBleName) && this.pendingBleName.equals(bleName)) {
            Logger.logInfo(this.pendingBleName + " ble is connecting...........");
        } else {
            Logger.logInfo("createUSBBleIdLink  bleName : " + bleName);
            this.pendingBleName = bleName;
            this.cancelRetryTimer();
            this.scanRetryCount = 0;
            // Runs connectAlreadyConnectedDevice at once and then every 30 s, until the link is
            // ready or cancelUsbAutoConnect or release runs.
            this.retryTimer = new Timer();
            this.retryTimer.schedule(new TimerTask() {
                public void run() {
                    connectAlreadyConnectedDevice();
                }
            }, 0L, 30000L);
        }

    }

    /**
     * Reads the adapter's overall connection state by reflection. When connected, it looks through
     * bonded devices for one that is connected and matches a name fragment, stops scanning and
     * opens GATT to it if streaming is active. Otherwise it starts a scan, except when the bonded
     * set is null; a reflection failure skips both and is only printed.
     */
    public void connectAlreadyConnectedDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        try {
            Method getConnectionState = BluetoothAdapter.class.getDeclaredMethod("getConnectionState");
            getConnectionState.setAccessible(true);
            int state = (Integer) getConnectionState.invoke(adapter);
            if (state == BluetoothProfile.STATE_CONNECTED) {
                Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
                if (bondedDevices == null) {
                    return;
                }

                for (BluetoothDevice connectDevice : bondedDevices) {
                    Method isConnected = BluetoothDevice.class.getDeclaredMethod("isConnected");
                    getConnectionState.setAccessible(true);
                    if ((Boolean) isConnected.invoke(connectDevice)) {
                        if (connectDevice.getName().contains(this.oneBitAName) || connectDevice.getName().contains(this.oneBitIName) || connectDevice.getName().contains(this.anywtkAName) || connectDevice.getName().contains(this.anywtkIName)) {
                            Logger.logInfo("SysConnectBle........address==" + connectDevice.getAddress());
                            this.stopScan();
                            if (CtrlCenter.getInstance().isStreamingActive()) {
                                this.connectGatt(connectDevice);
                            }

                            return;
                        }
                    }
                }
            }

            this.startScan();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Drops the GATT client and records its device in lastDevice with reconnectPending, so the
     * next scan reconnects it; servicesReady is cleared even when no client exists.
     */
    public void disconnectGatt() {
        if (this.gatt != null) {
            Logger.logInfo("disConnectBleLink.....");
            this.gatt.disconnect();
            if (this.gatt != null) {
                this.gatt.close();
            }

            this.lastDevice = this.bleDevice;
            this.reconnectPending = true;
            this.dataChannel.setConnected(false);
            this.gatt = null;
            this.bleDevice = null;
        }

        this.servicesReady = false;
    }

    /**
     * Returns silently with no adapter or when it is not on; a second call during a scan only
     * posts a hint. Starting clears the previous results so every device is reported again.
     */
    public void startScan() {
        if (this.bluetoothAdapter == null) {
        } else if (this.bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
        } else if (this.scanning) {
            ToastUtil.getInstance().postToast(this.context.getString(R.string.scan_ble_dev_hint));
        } else {
            Logger.logInfo("start scan ble...");
            this.scanning = true;
            this.scannedDevices.clear();
            this.scannedDeviceTypes.clear();
            this.scannedNames.clear();
            this.leScanner.startScan(this.scanCallback);
            // set timeout
            TimerUtil.scheduleTimer(this.scanTaskId, 15000L, false, new TimerTask() {
                public void run() {
                    // After 15 s the scan is stopped. An empty result counts as a failed attempt
                    // unless the audio flag is set; after five empty scans in a row, about 75 s,
                    // the auto-connect request is cancelled.
                    if (scannedDevices.size() == 0 && !AppPrefs.isBtAudioConnected) {
                        ++scanRetryCount;
                        if (scanRetryCount >= 5) {
                            cancelUsbAutoConnect();
                            Logger.logInfo("auto connect ble more no scan ble.........");
                        }
                        ToastUtil.getInstance().postToast(context.getString(R.string.scan_ble_no_dev_hint));
                    }

                    stopScan();
                    context.sendBroadcast(new Intent(AppPrefs.deviceStateAction));
                }
            });
        }

    }

    /**
     * Cancels the timeout first and calls the scanner only while a scan runs and the adapter is
     * on; scanning is reset to false in every case, even after an exception.
     */
    public void stopScan() {
        TimerUtil.cancelTimer(this.scanTaskId);

        try {
            if (this.scanning && this.scanCallback != null && this.leScanner != null && this.bluetoothAdapter != null && this.bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                Logger.logInfo("stop scan ble.....");
                this.leScanner.stopScan(this.scanCallback);
            }
        } catch (Exception e) {
            Logger.logInfo("stopScanBLE error.....");
            Logger.logException(e);
        }

        this.scanning = false;
    }

    /**
     * Enables local delivery, then writes the client characteristic configuration descriptor with
     * the enable or disable value. Returns whether that descriptor write was queued; its result
     * arrives in onDescriptorWrite.
     */
    public boolean setNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (this.bluetoothAdapter != null && this.gatt != null) {
            Log.e(TAG, characteristic.getUuid().toString());
            this.gatt.setCharacteristicNotification(characteristic, enabled);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            boolean returnValue;
            if (enabled) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                returnValue = this.gatt.writeDescriptor(descriptor);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                returnValue = this.gatt.writeDescriptor(descriptor);
            }

            Logger.logInfo("returnValue====" + returnValue);
            return returnValue;
        } else {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
    }

    /**
     * Resets the OTA state, then checks every characteristic of every service. The control
     * characteristic gets notifications at once; the data one is only stored, and checkOTA's
     * control write later enables it.
     */
    public void discoverOtaCharacteristics(List<BluetoothGattService> gattServices) {
        this.otaCharCount = 0;
        this.otaControlChar = null;
        this.otaDataChar = null;
        if (gattServices == null) {
            Log.e(TAG, "gattService is null");
        } else {
            for (BluetoothGattService gattService : gattServices) {
                for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                    String charUuid = gattCharacteristic.getUuid().toString();
                    if (charUuid.equals(OTA_CONTROL_UUID.toString())) {
                        ++this.otaCharCount;
                        this.otaControlChar = gattCharacteristic;
                        this.setNotification(gattCharacteristic, true);
                    } else if (charUuid.equals(OTA_DATA_UUID.toString())) {
                        ++this.otaCharCount;
                        this.otaDataChar = gattCharacteristic;
                        Log.e(TAG, "find two");
                    }
                }
            }

            if (this.otaCharCount == 2) {
                Log.e(TAG, "can update OTA");
            }

        }
    }

    /**
     * Return codes: 1 no client, 4 empty, 6 longer than 128, 2 not ready or no send
     * characteristic, 5 write refused by the stack, 0 queued. The slice is copied, e.g. offset 10
     * and len 20 sends buffer[10] to buffer[29]; completion comes back through
     * onCharacteristicWrite.
     */
    public int writeData(byte[] buffer, int offset, int len) {
        if (this.gatt == null) {
            Logger.logInfo("gatt is null");
            return 1;
        } else if (len == 0) {
            Logger.logInfo("size ==0");
            return 4;
        } else if (len > 128) {
            Logger.logInfo("size > 128");
            return 6;
        } else if (!this.servicesReady) {
            Logger.logInfo("onServicesDiscovered fail.........");
            return 2;
        } else if (this.sendCharacteristic != null) {
            this.writePending = true;
            this.sendCharacteristic.setValue(java.util.Arrays.copyOfRange(buffer, offset, offset + len));
            boolean status = this.gatt.writeCharacteristic(this.sendCharacteristic);
            if (!status) {
                Logger.logInfo(this.gatt.getDevice().getAddress() + " writeCharacteristic is false");
                return 5;
            } else {
                return 0;
            }
        } else {
            Logger.logInfo("BluetoothGattCharacteristic is null ");
            return 2;
        }
    }

    /**
     * Writes the buffer to the control characteristic without response; returns false with no
     * client, no OTA service or control characteristic, or a refused write.
     */
    public boolean writeOtaIdentify(byte[] buffer) {
        if (this.gatt != null) {
            BluetoothGattService service = this.gatt.getService(OTA_SERVICE_UUID);
            if (service != null) {
                BluetoothGattCharacteristic writeCharacteristic = service.getCharacteristic(OTA_CONTROL_UUID);
                if (writeCharacteristic == null) {
                    Logger.logInfo(TAG + " writeOTAIdentfy   mBluetoothGattCharateristic is null");
                    return false;
                } else {
                    Logger.hexDump("writeOTAIdentfy--", buffer, 0, buffer.length);
                    writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    writeCharacteristic.setValue(buffer);
                    boolean status = this.gatt.writeCharacteristic(writeCharacteristic);
                    if (!status) {
                        Logger.logInfo(TAG + " writeOTAIdentfy  false write");
                        return false;
                    } else {
                        return true;
                    }
                }
            } else {
                Logger.logInfo(TAG + " writeOTAIdentfy  get service fail");
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Only OTA characteristics with data get extras: hex without spaces, e.g. 0x0A 0xFF gives
     * "0AFF", the raw bytes and the UUID string. Any other characteristic, or empty OTA data, is
     * broadcast as the bare action.
     */
    private void broadcastCharacteristic(String action, BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);
        if (OTA_CONTROL_UUID.equals(characteristic.getUuid()) || OTA_DATA_UUID.equals(characteristic.getUuid())) {
            byte[] data = characteristic.getValue();
            Logger.hexDump("uuid==" + characteristic.getUuid().toString() + "-----Received---", data, 0, data.length);
            if (data.length > 0) {
                StringBuilder stringBuilder = new StringBuilder(data.length);
                int length = data.length;

                for (int index = 0; index < length; ++index) {
                    byte byteChar = data[index];
                    stringBuilder.append(String.format("%02X", byteChar));
                }

                Log.e(TAG, "broadcastUpdate " + stringBuilder.toString() + " " + action);
                intent.putExtra("com.onebit.gamectrl.bluetooth.le.EXTRA_DATA", stringBuilder.toString());
                intent.putExtra("com.onebit.gamectrl.bluetooth.le.EXTRA_DATA_BYTE", characteristic.getValue());
                intent.putExtra("com.onebit.gamectrl.bluetooth.le.EXTRA_UUID", characteristic.getUuid().toString());
            }
        }

        this.context.sendBroadcast(intent);
    }

    private void broadcastAction(String action) {
        Intent intent = new Intent(action);
        this.context.sendBroadcast(intent);
    }

    /**
     * Takes the send and receive characteristics from the OTA service and enables local
     * notification on each; a failure or missing receive characteristic returns early with
     * servicesReady still false. Success marks the link ready, ends a pending USB auto-connect,
     * resets the timeout counter, records OTA support and runs checkOTA one second later.
     */
    private void enableNotifications(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(OTA_SERVICE_UUID);
        if (service != null) {
            this.sendCharacteristic = service.getCharacteristic(UUID.fromString("f000ffc5-0451-4000-b000-000000000000"));
            Logger.logInfo("this is V2 channel.");
            boolean returnValue = gatt.setCharacteristicNotification(this.sendCharacteristic, true);
            Logger.logInfo("set ForSendCharacteristicNotification :  " + returnValue);
            if (!returnValue) {
                return;
            }

            this.recvCharacteristic = service.getCharacteristic(UUID.fromString("f000ffc6-0451-4000-b000-000000000000"));
            if (this.recvCharacteristic == null) {
                Logger.logInfo("mCharacteristicForRecv is null ");
                return;
            }

            returnValue = gatt.setCharacteristicNotification(this.recvCharacteristic, true);
            Logger.logInfo("set ForRecvCharacteristicNotification :  " + returnValue);
            if (!returnValue) {
                return;
            }

            Logger.logInfo("####set connected.");
            this.servicesReady = true;
            this.dataChannel.setConnected(true);
            if (!TextUtils.isEmpty(this.pendingBleName)) {
                Logger.logInfo("usb auto ble link success......");
                this.pendingBleName = "";
                this.pendingDevice = null;
                this.cancelRetryTimer();
            }

            this.timeoutCounter = this.timeoutLimit;
            this.discoverOtaCharacteristics(gatt.getServices());
            TimerUtil.scheduleTimer("checkOTA", 1000L, false, new TimerTask() {
                public void run() {
                    checkOTA();
                }
            });
        } else {
            Logger.logInfo("BluetoothGattService is null...... ");
        }

    }

    /**
     * Reads the adapter's private mService field and calls getName on it; returns null when the
     * service or name is missing or any step throws.
     */
    public static String getBluetoothNameFallback() {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        String bleAdapterName = null;

        try {
            // Get the private field 'mService' of the adapter
            Field f = BluetoothAdapter.class.getDeclaredField("mService");
            f.setAccessible(true);
            Object btManagerService = f.get(defaultAdapter);

            if (btManagerService == null) {
                return null;
            }

            // Retrieve the name from the bluetooth service.
            Method nameGetter = btManagerService.getClass().getMethod("getName");

            if (nameGetter == null) {
                return null;
            }

            Object name = nameGetter.invoke(btManagerService);

            if (name != null) {
                return name.toString();
            }

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bleAdapterName;
    }

    /**
     * Uses the Mirror library to read mService and call getAddress on it; returns null when the
     * service is missing, the result is not a String, or anything throws.
     */
    public static String getBluetoothAddress() {
        String btMacAddress = null;

        try {
            BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
            // Obtain the handle to mService
            Object btManagerService = new Mirror().on(ba).get().field("mService");
            if (btManagerService == null) {
                Logger.logInfo(TAG + " couldn't find bluetoothManagerService.... ");

                return null;
            }
            Object addressRet = new Mirror().on(btManagerService).invoke().method("getAddress").withoutArgs();
            if (addressRet != null && addressRet instanceof String) {
                btMacAddress = (String) addressRet;
                Logger.logInfo(TAG + " using reflection to get the BT MAC address: " + btMacAddress);
            }

        } catch (Exception e) {
            e.printStackTrace();
            btMacAddress = null;
        }

        return btMacAddress;
    }

    /**
     * Tries three sources in order: getName on mService through Mirror, the bluetooth_name secure
     * setting, then getBluetoothNameFallback; the first non-null name is returned.
     */
    public static String getBluetoothName() {
        String btDeviceName = null;
        try {
            BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
            // Obtain the handle to mService
            Object btManagerService = new Mirror().on(ba).get().field("mService");
            if (btManagerService == null) {
                Logger.logInfo(TAG + "getPhoneBTName couldn't find bluetoothManagerService.... ");
            }
            // A missing service skips the call, so the settings source is tried next.
            Object nameRet = btManagerService == null ? null : new Mirror().on(btManagerService).invoke().method("getName").withoutArgs();
            if (nameRet != null && nameRet instanceof String) {
                // getName successful
                btDeviceName = (String) nameRet;
                Logger.logInfo(TAG + " using Mirror() to get the BT name: " + btDeviceName);
                return btDeviceName;
            }
        } catch (Exception e) {
            // Did not work. Log and try the fallback methods
            e.printStackTrace();
        }

        try {
            ContentResolver cr = AppPrefs.getAppContext().getContentResolver();
            btDeviceName = Settings.Secure.getString(cr, "bluetooth_name");
            if (btDeviceName != null) {
                Logger.logInfo(TAG + " using Settings.Secure to get the BT name: " + btDeviceName);
                return btDeviceName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return getBluetoothNameFallback();
    }


}// EOF
