/*
 * Drives an automatic Bluetooth audio (A2DP) connection to one wearable-headset or hands-free
 * device chosen by exact name, and publishes the outcome through AppPrefs fields followed by a
 * broadcast. createBlueLink stores the target name and starts a repeating 15-second timer that
 * calls connectConnectedDevice. Each call opens a 12-second discovery window and checks whether a
 * matching device is already connected on a system profile. Discovery, bond and A2DP
 * connection-state broadcasts reach the receiver registered in the constructor, which bonds a
 * found device, connects its A2DP profile through reflection, and retries once when its own
 * attempt ends in disconnection. ensureAdapterReady fills the adapter and requests the A2DP proxy,
 * which connectA2dp, disconnect and the discovery methods depend on.
 */
package com.raltelio.screenrecorder.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.hjq.permissions.XXPermissions;
import com.raltelio.screenrecorder.R;
import com.raltelio.screenrecorder.ctrl.AppPrefs;
import com.raltelio.screenrecorder.ctrl.Logger;
import com.raltelio.screenrecorder.ui.HintDialogActivity;
import com.raltelio.screenrecorder.util.ToastUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import device.message.DeviceSyncManager;

@SuppressLint("MissingPermission")
public class BluetoothAudioController {
    /**
     * One-shot timer that closes a discovery window after 12 seconds. startScanTimer creates it
     * and cancelScanTimer clears it.
     */
    private Timer scanTimer;
    /**
     * Repeating timer from createBlueLink that calls connectConnectedDevice every 15 seconds until
     * cancelLinkTimer runs.
     */
    private Timer linkTimer;
    /**
     * A2DP proxy delivered later by the getProfileProxy callback in requestA2dpProfile. It is null
     * before that callback and after closeApdpProfile, and while it is null connectA2dp and
     * disconnect return early.
     */
    private BluetoothA2dp a2dpProfile;
    /**
     * Device currently being bonded or connected. The receiver and the connected-device check set
     * it, and onAudioDisconnected clears it.
     */
    private BluetoothDevice bluetoothDevice;

    private String logTag = BluetoothAudioController.class.getSimpleName();
    private Context context;

    /**
     * Filled lazily by ensureAdapterReady from the default adapter; it stays null until that call
     * succeeds.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Counts 12-second scan windows that ended without an audio connection; the scan timer gives
     * up when it passes 2. createBlueLink resets it, and so does cancelLinkTimer when a link timer
     * existed.
     */
    private int connectRetryCount = 0;
    /**
     * Every receiver branch and the connected-device check compare device names exactly against
     * this value. Empty means no target, because devices with empty names are filtered out before
     * the comparison.
     */
    private String targetDeviceName = "";
    /**
     * True from the moment connectA2dp invokes connect until onAudioConnected, a failed reflective
     * call, or disconnect. It blocks a second connect attempt and marks a later disconnection of
     * the target as a failed attempt that deserves one retry.
     */
    private boolean connecting = false;

    /**
     * The receiver is registered at construction, so broadcasts can arrive before
     * ensureAdapterReady has set the adapter or the proxy.
     */
    public BluetoothAudioController(Context context) {
        this.context = context;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        intentFilter.addAction("android.bluetooth.a2dp.profile.action.PLAYING_STATE_CHANGED");
        intentFilter.addAction("android.bluetooth.device.action.FOUND");
        intentFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(stateReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(stateReceiver, intentFilter);
        }
    }

    /**
     * Requests the A2DP proxy at most once: it returns when there is no adapter or a proxy is
     * already held. The proxy arrives in a later callback, so connectA2dp calls made before that
     * callback return at their null check.
     */
    private void requestA2dpProfile() {

        if (bluetoothAdapter == null) {
            Logger.logInfo(logTag + "getBluetoothA2DP  mBluetoothAdapter is null...");
            return;
        }

        if (a2dpProfile != null) {
            Logger.logInfo(logTag + "getBluetoothA2DP  mBluetoothA2dp===" + a2dpProfile);
            return;
        }

        Logger.logInfo(logTag + "  getBluetoothA2DP....");
        bluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // Only the A2DP profile is kept. onServiceDisconnected does nothing, so only
                // closeA2dpProfile clears a2dpProfile.
                if (profile == BluetoothProfile.A2DP) {
                    a2dpProfile = (BluetoothA2dp) proxy;
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {

            }
        }, BluetoothProfile.A2DP);
    }

    /**
     * Records a connection: it stops discovery and the link retry timer, publishes the connected
     * flag, the firmware version ("Unknown" when empty) and the device name, then broadcasts.
     * bluetoothDevice must already be set because its name is read here. connecting is cleared
     * last.
     */
    private void onAudioConnected() {
        Logger.logInfo("audio BT is connected...........");
        cancelDiscovery();
        cancelLinkTimer();
        AppPrefs.isBtAudioConnected = true;
        AppPrefs.syncErrorCode = 0;
        if (TextUtils.isEmpty(AppPrefs.firmwareVersion)) {
            AppPrefs.connectedDeviceVersion = "Unknown";
        } else {
            AppPrefs.connectedDeviceVersion = AppPrefs.firmwareVersion;
        }
        AppPrefs.connectedDeviceName = bluetoothDevice.getName();
        sendStateBroadcast();
        connecting = false;
    }

    /**
     * Undoes onAudioConnected's published state, sets syncErrorCode to -1 and broadcasts. It
     * touches neither the timers nor connecting, so callers handle those themselves.
     */
    private void onAudioDisconnected() {
        bluetoothDevice = null;
        AppPrefs.connectedDeviceVersion = "";
        AppPrefs.isBtAudioConnected = false;
        AppPrefs.syncErrorCode = -1;
        AppPrefs.connectedDeviceName = "";
        sendStateBroadcast();
    }

    private void showHintDialog(String hintMsg) {
        Intent intent = new Intent(context, HintDialogActivity.class);
        // NEW_TASK is required because the context is the controller's context rather than an
        // activity, and the scan timer calls this from its own thread.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String title = context.getString(R.string.hint);
        intent.putExtra("title", title);
        intent.putExtra("hintMsg", hintMsg);
        context.startActivity(intent);
    }

    /**
     * Every device branch filters the same way: the device must be non-null, have a non-empty
     * name, have the wearable-headset or hands-free class, and have a name equal to
     * targetDeviceName. All other devices are ignored.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                    switch (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)) {
                        case BluetoothProfile.STATE_CONNECTED:
                            // A matching device that reaches STATE_CONNECTED becomes
                            // bluetoothDevice, and the connection is recorded.
                            BluetoothDevice deviceConnect = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if (deviceConnect != null && !TextUtils.isEmpty(deviceConnect.getName())) {

                                int deviceClass = deviceConnect.getBluetoothClass().getDeviceClass();
                                if ((deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)
                                        && deviceConnect.getName().equals(targetDeviceName)) {
                                    Logger.logInfo(logTag + " device: " + deviceConnect.getName() + " connected");
                                    bluetoothDevice = deviceConnect;
                                    onAudioConnected();
                                }
                            }

                            break;
                        case BluetoothProfile.STATE_CONNECTING:
                            //当设备被连接的时候
                            BluetoothDevice deviceConnecting = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if (deviceConnecting != null && !TextUtils.isEmpty(deviceConnecting.getName())) {
                                int deviceClass = deviceConnecting.getBluetoothClass().getDeviceClass();
                                if ((deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)
                                        && deviceConnecting.getName().equals(targetDeviceName)) {
                                    Logger.logInfo(logTag + " device: " + deviceConnecting.getName() + " connecting");
                                }
                            }

                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            BluetoothDevice deviceDisconnet = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if (deviceDisconnet != null && !TextUtils.isEmpty(deviceDisconnet.getName())) {
                                Logger.logInfo(logTag + "  device: " + deviceDisconnet.getName() + " disconnected");
                                int deviceClass = deviceDisconnet.getBluetoothClass().getDeviceClass();
                                if ((deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)
                                        && deviceDisconnet.getName().equals(targetDeviceName)) {
                                    // onAudioDisconnected nulls bluetoothDevice, so the device is
                                    // put back before the retry. connecting must be cleared first,
                                    // or connectA2dp would return at its guard.
                                    onAudioDisconnected();
                                    if (connecting) {
                                        Logger.logInfo("auto connect is fail again connect...");
                                        bluetoothDevice = deviceDisconnet;
                                        connecting = false;
                                        connectA2dp();
                                    }
                                }
                            }
                            break;
                        case BluetoothProfile.STATE_DISCONNECTING:
                            BluetoothDevice deviceDisconnecting = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if (deviceDisconnecting != null && !TextUtils.isEmpty(deviceDisconnecting.getName())) {
                                int deviceClass = deviceDisconnecting.getBluetoothClass().getDeviceClass();
                                if ((deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)
                                        && deviceDisconnecting.getName().equals(targetDeviceName)) {
                                    Logger.logInfo(logTag + " device: " + deviceDisconnecting.getName() + " disconnecting");
                                }
                            }
                            break;
                    }

                    break;
                // Playback state changes are only logged.
                case BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED:
                    switch (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)) {
                        case BluetoothA2dp.STATE_PLAYING:
                            Logger.logInfo(logTag + " state: playing.");
                            break;
                        case BluetoothA2dp.STATE_NOT_PLAYING:
                            Logger.logInfo(logTag + " state: not playing");
                            break;
                        default:
                            Logger.logInfo(logTag + " state: unkown");
                            break;
                    }

                    break;

                case BluetoothDevice.ACTION_FOUND:

                    BluetoothDevice foundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (foundDevice == null || TextUtils.isEmpty(foundDevice.getName())) {
                        // Returning ends onReceive early, which has the same effect as break
                        // because nothing follows the switch.
                        return;
                    }

                    int deviceClass = foundDevice.getBluetoothClass().getDeviceClass();
                    if ((deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)
                            && foundDevice.getName().equals(targetDeviceName)) {
                        Logger.logInfo(logTag + " Found device:" + foundDevice.getName());
                        bluetoothDevice = foundDevice;
                        // An unbonded device is paired first, and the connection follows from the
                        // BOND_BONDED broadcast. An already bonded device is connected directly.
                        // BOND_BONDING does nothing here and waits for the bond broadcast.
                        int bondState = foundDevice.getBondState();
                        if (bondState == BluetoothDevice.BOND_NONE) {
                            createBond();
                        } else if (bondState == BluetoothDevice.BOND_BONDED) {
                            connectA2dp();
                        }
                    }

                    break;

                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    // A missing extra defaults to BOND_NONE, which only logs.
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                    BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    if (bondDevice == null || TextUtils.isEmpty(bondDevice.getName())) {
                        return;
                    }

                    int bondDeviceClass = bondDevice.getBluetoothClass().getDeviceClass();
                    if ((bondDeviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE || bondDeviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)
                            && bondDevice.getName().equals(targetDeviceName)) {
                        switch (bondState) {
                            case BluetoothDevice.BOND_NONE:
                                Logger.logInfo(logTag + " Device:" + bondDevice.getName() + " not bonded.");
                                break;
                            case BluetoothDevice.BOND_BONDING:
                                Logger.logInfo(logTag + " Device:" + bondDevice.getName() + " bonding.");
                                break;
                            case BluetoothDevice.BOND_BONDED:
                                Logger.logInfo(logTag + " Device:" + bondDevice.getName() + " bonded.");
                                // connectA2dp uses bluetoothDevice, which ACTION_FOUND set
                                // earlier; this branch does not assign bondDevice.
                                connectA2dp();
                                break;
                        }
                    }
                    break;

                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_OFF:
                            Logger.logInfo(logTag + " BluetoothAdapter is off.");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Logger.logInfo(logTag + " BluetoothAdapter is turning off.");
                            break;
                        // When the adapter comes on (for example after ensureAdapterReady enabled
                        // it and returned 2), readiness is checked again. A result of 0 means the
                        // proxy was requested. With a target set, one connected-device check
                        // follows.
                        case BluetoothAdapter.STATE_ON:
                            Logger.logInfo(logTag + " BluetoothAdapter is on.");
                            if (ensureAdapterReady() == 0 && !TextUtils.isEmpty(targetDeviceName)) {
                                connectConnectedDevice();
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Logger.logInfo(logTag + " BluetoothAdapter is turning on.");
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Runs once on the timer thread 12 seconds after the call. Each time no audio connection
     * exists it counts a failed window. On the third one, cancelAutoConnect drops the target and
     * the link timer, and a hint naming AppPrefs.remoteName is shown if that name is set.
     * Discovery is cancelled in every case. If the link ticks at 0, 15 and 30 seconds each open a
     * window, the windows end at 12, 27 and 42 seconds, and the count reaches 3 at 42 seconds.
     */
    private synchronized void startScanTimer() {
        Logger.logInfo("startSacnTimer.......");
        scanTimer = new Timer();

        scanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!AppPrefs.isBtAudioConnected) {
                    connectRetryCount++;
                    if (connectRetryCount > 2) {
                        Logger.logInfo("auto connect audio bluetooth timeout....");
                        cancelAutoConnect();
                        if (!AppPrefs.isBtAudioConnected && !TextUtils.isEmpty(AppPrefs.remoteName)) {
                            Logger.logInfo("found device timeout show remoteName....");
                            String hintMsg = String.format(context.getString(R.string.ble_already_connect_hint), AppPrefs.remoteName);
                            showHintDialog(hintMsg);
                        }
                    }
                }
                cancelDiscovery();
            }

        }, 12000);
    }

    /**
     * API 30 and below need no runtime check. From API 31, both BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT must be granted.
     */
    private boolean hasBluetoothPermission(Context context) {
        if (Build.VERSION.SDK_INT <= 30) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * With the name emptied, every receiver branch and connected-device check ignores all devices
     * until createBlueLink sets a new target.
     */
    private void cancelAutoConnect() {
        Logger.logInfo("cancel auto connect audio BT timer ......");
        targetDeviceName = "";
        connectRetryCount = 0;
        cancelLinkTimer();
    }

    /**
     * cancel stops future runs and purge drops the cancelled tasks. Nulling the field matters
     * because a cancelled Timer cannot schedule again, so createBlueLink must build a fresh one.
     */
    private synchronized void cancelLinkTimer() {
        if (linkTimer != null) {
            connectRetryCount = 0;
            linkTimer.cancel();
            linkTimer.purge();
            linkTimer = null;
        }
    }

    /**
     * The 12-second timeout is stopped first so it cannot fire after discovery has ended. This
     * method dereferences bluetoothAdapter, so ensureAdapterReady must already have set it.
     */
    private void cancelDiscovery() {
        cancelScanTimer();
        if (bluetoothAdapter.isDiscovering()) {
            Logger.logInfo(logTag + " cancelDiscovery ....");
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Synchronized like startScanTimer so that creating and clearing scanTimer do not interleave.
     */
    private synchronized void cancelScanTimer() {
        if (scanTimer != null) {
            Logger.logInfo("cancelScanTimer.......");
            scanTimer.cancel();
            scanTimer.purge();
            scanTimer = null;
        }
    }

    /**
     * Needs the proxy and a target device, and refuses while an attempt is pending. The connect
     * call is invoked by reflection on the proxy's runtime class. Discovery is cancelled before
     * the call. The result arrives later as a CONNECTION_STATE_CHANGED broadcast, and connecting
     * stays true until then. A reflection failure resets connecting so a later call can try again.
     */
    private void connectA2dp() {
        if (a2dpProfile == null) {
            Logger.logInfo(logTag + " connect" + " mBluetoothA2dp is null..");
            return;
        }

        if (bluetoothDevice == null) {
            Logger.logInfo(logTag + " connect" + " mBluetoothDevice is null..");
            return;
        }

        if (connecting) {
            Logger.logInfo("cancelDiscovery is timeout  device is connecting...");
            return;
        }

        try {
            Logger.logInfo(logTag + " connect.....");
            cancelDiscovery();
            connecting = true;
            Method connect = a2dpProfile.getClass().getDeclaredMethod("connect", BluetoothDevice.class);
            connect.setAccessible(true);
            connect.invoke(a2dpProfile, bluetoothDevice);

        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            Logger.logInfo(logTag + " connect exception:" + e);
            e.printStackTrace();
            connecting = false;
        }
    }

    /**
     * Pairing runs asynchronously. Progress arrives as BOND_STATE_CHANGED, where BOND_BONDED leads
     * on to connectA2dp.
     */
    private void createBond() {

        if (bluetoothDevice == null) {
            Logger.logInfo(logTag + " createBond  mBluetoothDevice is null...");
            return;
        }

        Logger.logInfo(logTag + "  createBond");
        bluetoothDevice.createBond();
    }

    /**
     * Discovery is stopped, then the proxy is released and nulled, so the next ensureAdapterReady
     * requests a new one.
     */
    public void closeA2dpProfile() {
        Logger.logInfo(logTag + " disableAdapter");

        if (bluetoothAdapter == null) {
            Logger.logInfo(logTag + " disableAdapter mBluetoothAdapter is null");
            return;
        }

        cancelDiscovery();

        bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
        a2dpProfile = null;

    }

    /**
     * Discovery, the target name, the link timer and connecting are all cleared before the guards,
     * so auto-connect stops even when there is no proxy or device. State is published as
     * disconnected right after the reflective call. The later DISCONNECTED broadcast then matches
     * nothing because the target is empty.
     */
    public void disconnect() {
        cancelDiscovery();
        cancelAutoConnect();
        connecting = false;

        if (a2dpProfile == null) {
            Logger.logInfo(logTag + " disconnect mBluetoothA2dp is null..");
            return;
        }

        if (bluetoothDevice == null) {
            Logger.logInfo(logTag + " disconnect mBluetoothDevice is null..");
            return;
        }

        try {
            Logger.logInfo(logTag + " disconnect....");
            Method disconnect = a2dpProfile.getClass().getDeclaredMethod("disconnect", BluetoothDevice.class);
            disconnect.setAccessible(true);
            disconnect.invoke(a2dpProfile, bluetoothDevice);
            onAudioDisconnected();
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            Logger.logInfo(logTag + " connect exception:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Called by the link timer on its thread every 15 seconds and once when the adapter turns on.
     * It opens a discovery window, then picks the first profile in the order A2DP, HEADSET, HEALTH
     * whose adapter-level state is connected. For that profile it opens a temporary proxy and
     * looks for the target name among the proxy's connected devices. For example, a device
     * connected only on HEADSET is found through a HEADSET proxy.
     */
    public void connectConnectedDevice() {

        if (!hasBluetoothPermission(context)) {
            Logger.logInfo(logTag + " bluePermission is fail...");
            return;
        }

        startDiscovery();

        try {
            int a2dbStatus = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
            int headSetStatus = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            int healthStatus = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
            // the first profile with a connected device, whose proxy lists it
            int connectedProfile = -1;
            if (a2dbStatus == BluetoothProfile.STATE_CONNECTED) {
                connectedProfile = BluetoothProfile.A2DP;
            } else if (headSetStatus == BluetoothProfile.STATE_CONNECTED) {
                connectedProfile = BluetoothProfile.HEADSET;
            } else if (healthStatus == BluetoothProfile.STATE_CONNECTED) {
                connectedProfile = BluetoothProfile.HEALTH;
            }
            if (connectedProfile != -1) {
                bluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {

                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        List<BluetoothDevice> mDevices = proxy.getConnectedDevices();
                        if (mDevices != null && mDevices.size() > 0) {
                            for (BluetoothDevice device : mDevices) {
                                String name = device.getName();
                                Logger.logInfo("name  =" + name);
                                if (!TextUtils.isEmpty(targetDeviceName)) {
                                    if (name.equals(targetDeviceName)) {
                                        Logger.logInfo(logTag + "  SysConnectBle........" + "address==" + device.getAddress());
                                        cancelDiscovery();
                                        // A name match always stops discovery and the search. The
                                        // device is recorded as connected only when
                                        // DeviceSyncManager reports isInfoSent; otherwise nothing
                                        // is recorded, and the link timer keeps ticking.
                                        if (DeviceSyncManager.getInstance().isInfoSent()) {
                                            bluetoothDevice = device;
                                            onAudioConnected();
                                        }
                                        break;
                                    }
                                }
                            }
                        } else {
                            Logger.logInfo("mDevices size==" + mDevices.size());
                        }
                        // Each check closes its proxy, so every tick opens a new one.
                        bluetoothAdapter.closeProfileProxy(profile, proxy);

                    }

                    @Override
                    public void onServiceDisconnected(int profile) {

                    }
                }, connectedProfile);
            }
        } catch (Exception e) {
            // An exception here ends only this attempt; the link timer calls again 15 seconds
            // later.
            e.printStackTrace();
        }
    }

    /**
     * Returns 1 when there is no adapter. It returns 2 when the adapter is off: on API 31 and
     * above without BLUETOOTH_CONNECT it returns without enabling, otherwise it requests enabling
     * and shows a toast. It returns 0 once the adapter is enabled and the A2DP proxy has been
     * requested. A successful enable produces STATE_ON, which calls this method again.
     */
    public int ensureAdapterReady() {

        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                Logger.logInfo(logTag + "  Unable to obtain a BluetoothAdapter.");
                return 1;
            }
        }

        if (!bluetoothAdapter.isEnabled()) {
            Logger.logInfo(logTag + "  blue is off.");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                boolean granted = XXPermissions.isGranted(context, Manifest.permission.BLUETOOTH_CONNECT);
                if (!granted) {
                    return 2;
                }
            }

            bluetoothAdapter.enable();
            ToastUtil.getInstance().postToast(context.getString(R.string.open_bluetooth_txt));
            return 2;
        }
        requestA2dpProfile();
        return 0;
    }

    /**
     * Returns quietly when the adapter is missing, off, or already discovering, so an ongoing scan
     * never gets a second window timer. The timer is started before discovery so the 12-second
     * limit always applies.
     */
    public void startDiscovery() {

        if (bluetoothAdapter == null) {
            Logger.logInfo(logTag + " startDiscovery mBluetoothAdapter is null.");
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            Logger.logInfo(logTag + " startDiscovery mBluetoothAdapter unEnabled ");
            return;
        }

        if (bluetoothAdapter.isDiscovering()) {
            Logger.logInfo("startDiscovery  isScaning.........");
            return;
        }

        Logger.logInfo(logTag + " startDiscovery.");
        startScanTimer();
        bluetoothAdapter.startDiscovery();
    }


    public void cancelBond(BluetoothDevice device) {
        boolean state;
        Logger.logInfo(logTag + "  cancelBond........");
        try {
            // removeBond is looked up with getMethod and invoked reflectively. Its Boolean result
            // is only logged, and any failure is logged rather than thrown.
            Method removeBond = device.getClass().getMethod("removeBond");
            removeBond.setAccessible(true);
            state = (Boolean) removeBond.invoke(device);
            Logger.logInfo(logTag + " cancelBond state = " + state);
        } catch (Exception e) {
            Logger.logError(logTag + "   cancelBond   " + e.toString());
            Logger.logException(e);
        }
    }

    /**
     * Removes the bond of the current device, if there is one, and then restarts the link with the
     * new target.
     */
    public void resetBlueLink(String deviceName, String deviceAddress) {
        if (bluetoothDevice != null) {
            cancelBond(bluetoothDevice);
        }
        createBlueLink(deviceName, deviceAddress);
    }

    /**
     * Synchronized like cancelLinkTimer, so replacing the timer happens as one step. A delay of 0
     * runs the first connectConnectedDevice at once on the timer thread, then every 15 000 ms
     * until the timer is cancelled by a connection, cancelAutoConnect or disconnect.
     */
    public synchronized void createBlueLink(String deviceName, String deviceAddress) {
        Logger.logInfo(logTag + "  createBlueLink....");
        setTargetName(deviceName, deviceAddress);
        cancelLinkTimer();
        connectRetryCount = 0;

        linkTimer = new Timer();
        linkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                connectConnectedDevice();
            }
        }, 0, 15 * 1000);

    }

    /**
     * The broadcast carries no extras; the state is in the AppPrefs fields set before each call.
     */
    public void sendStateBroadcast() {
        Intent i = new Intent(AppPrefs.deviceStateAction);
        context.sendBroadcast(i);
    }

    /**
     * Only the name is stored, and all matching uses that exact name.
     */
    public void setTargetName(String deviceName, String deviceAddress) {
        this.targetDeviceName = deviceName;
    }
}
