/*
 * Foreground service that ties the mirroring controller to display, orientation and Bluetooth
 * events. onCreate does its setup in order: it posts the notification, hands the USB manager to
 * the AOA and USB-host readers and takes the CtrlCenter singleton. Only then does it register a
 * display listener and a DeviceSyncManager mode callback; onDestroy removes the listeners and
 * shuts the readers down. The display listener keeps the HDMI and wireless-display flags and ids
 * in AppPrefs, with -1 meaning no display, and forwards wireless connects and disconnects to the
 * recorder's state listener. Rotation reaches ScreenUtil.rotationDegrees from OrientationListener,
 * and configuration changes normalize it, refresh the screen size and make the recorder switch
 * screens.
 */
package com.raltelio.screenrecorder.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.raltelio.screenrecorder.ble.BleController;
import com.raltelio.screenrecorder.ble.BluetoothAudioController;
import com.raltelio.screenrecorder.ctrl.AoaReader;
import com.raltelio.screenrecorder.ctrl.AppPrefs;
import com.raltelio.screenrecorder.ctrl.CtrlCenter;
import com.raltelio.screenrecorder.ctrl.Logger;
import com.raltelio.screenrecorder.ctrl.UsbHostReader;
import com.raltelio.screenrecorder.util.DeviceInfo;
import com.raltelio.screenrecorder.util.ScreenUtil;

import device.message.DeviceSyncManager;

public class MainService extends Service {
    /**
     * The process id is also used as the foreground notification id.
     */
    private static final int processId = android.os.Process.myPid();
    private static final String TAG = MainService.class.getSimpleName();
    private static MainService instance;
    public CtrlCenter recorder = null;
    private UsbHostReader usbHostReader;
    private AoaReader aoaReader;
    private OrientationListener orientationListener;
    private String channelId = "notification_id";
    private String channelName = "notification_name";
    private NotificationManager notificationManager;
    private DisplayManager displayManager;

    /**
     * Set in onCreate and cleared in onDestroy. The display listener and onConfigurationChanged
     * read it, so they depend on running between those two calls.
     */
    private static volatile Context appContext;

    /**
     * Callbacks arrive on the main thread's looper, because the listener is registered with a null
     * Handler from onCreate.
     */
    private DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            Logger.logInfo("onDisplayAdded, displayId:" + displayId);
            Display display = displayManager.getDisplay(displayId);
            if (display == null) {
                Logger.logInfo("onDisplayAdded display is null....");
                return;
            }

            int displayType = DeviceInfo.getDisplayType(display);
            Logger.logInfo("----------displayType---" + displayType);

            // 2: HDMI, 3: 无线显示
            if (displayType == 2) {
                Logger.logInfo("HDMI display......");
                // Only UNKNOWN or ON counts as connected. OFF clears the flag but leaves
                // hdmiDisplayId unchanged, and any other state changes nothing.
                int state = display.getState();
                Logger.logInfo("HDMI Connected...display.getState==" + state);
                if (state == Display.STATE_UNKNOWN || state == Display.STATE_ON) {
                    // On large screens, an HDMI report is rejected for the listed model names and
                    // for one manufacturer match, and those devices keep isHdmiConnected false.
                    // Smaller screens always accept the report.
                    if (DeviceInfo.isLargeScreen(appContext)) {
                        /*
                         * huawei 设备m5，m6 系列hdmi 会误判，没有hdmi 口，插入数据线时识别成hdmi
                         */
                        String model = Build.MODEL;
                        if (model.equals("SHT-W09") || model.equals("SCM-W09")
                                || model.equals("MRX-W09") || model.contains("-W09")
                                || model.equals("MRX-AN19") || model.equals("MRX-W29")
                                || model.equals("MRX-AL09") || model.contains("MRX-")||model.equals("SCM-AL09")) {
                            Logger.logInfo("huawei ipad m5,m6 is not HDMI.....");
                            AppPrefs.isHdmiConnected = false;
                        } else if (Build.MANUFACTURER.contains("HUAWEI")) {
                            Logger.logInfo("MANUFACTURER is huawei not HDMI.....");
                            AppPrefs.isHdmiConnected = false;
                        } else {
                            Logger.logInfo("HDMI Connected.....");
                            AppPrefs.isHdmiConnected = true;
                        }
                    } else {
                        Logger.logInfo("HDMI Connected.....");
                        AppPrefs.isHdmiConnected = true;
                    }

                    // The id is kept only for an accepted HDMI display, so onDisplayRemoved can
                    // match it later; a rejected one stores -1.
                    if (AppPrefs.isHdmiConnected) {
                        AppPrefs.hdmiDisplayId = displayId;
                    } else {
                        AppPrefs.hdmiDisplayId = -1;
                    }
                } else if (state == Display.STATE_OFF) {
                    Logger.logInfo("HDMI Disconnected.....");
                    AppPrefs.isHdmiConnected = false;
                }
            } else if (displayType == 3) {
                Logger.logInfo("wifiDisplay display......");
                int state = display.getState();
                Logger.logInfo("wifiDisplay Connected...display.getState==" + state);
                // The wireless id is stored before the state check, so even a display reported as
                // OFF becomes the one onDisplayRemoved will match.
                AppPrefs.wifiDisplayId = displayId;
                if (state == Display.STATE_UNKNOWN || state == Display.STATE_ON) {
                    AppPrefs.isWifiDisplayConnected = true;
                    // The AppPrefs flag and the recorder's state listener are updated together, so
                    // stored state and listener agree.
                    setWifiDisplayConnected(true);
                } else if (state == Display.STATE_OFF) {
                    Logger.logInfo("wifiDisplay Disconnected.....");
                    AppPrefs.isWifiDisplayConnected = false;
                    setWifiDisplayConnected(false);
                }
            }
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            Logger.logInfo("onDisplayRemoved, displayId:" + displayId);
            // Removal is matched against the stored ids, with HDMI checked first; a display that
            // was never stored is only logged.
            if (displayId == AppPrefs.hdmiDisplayId) {
                Logger.logInfo("HDMI Disconnected.....");
                AppPrefs.isHdmiConnected = false;
                AppPrefs.hdmiDisplayId = -1;
            } else if (displayId == AppPrefs.wifiDisplayId) {
                Logger.logInfo("wifiDisplay Disconnected.....");
                AppPrefs.isWifiDisplayConnected = false;
                AppPrefs.wifiDisplayId = -1;
                setWifiDisplayConnected(false);
            }
        }

        @Override
        public void onDisplayChanged(int displayId) {
            // State changes after a display is added are only logged, so the flags set in
            // onDisplayAdded stay until the display is removed.
            Logger.logInfo("onDisplayChanged, displayId:" + displayId);
        }
    };

    private Notification createNotification() {
        // The notification has a small icon and no text. On Android O and later it uses the
        // channel that onCreate creates before calling startForeground.
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(com.raltelio.screenrecorder.R.drawable.ic_notification);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channelId);
        }
        Notification notification = builder.build();
        return notification;
    }

    private void setWifiDisplayConnected(boolean isConnected) {
        // recorder is assigned in onCreate before the display listener is registered. Its state
        // listener may still be null, and then nothing is reported.
        if (recorder.getStateListener() != null) {
            if (isConnected) {
                recorder.getStateListener().onConnected();
            } else {
                recorder.getStateListener().onDisconnected();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The angle is forced to match the new orientation. Landscape keeps only 90 or 270 and
        // otherwise becomes 90; portrait keeps only 0 or 180 and otherwise becomes 0. For example,
        // a stale 0 in landscape becomes 90, while 270 stays 270.
        int angle = ScreenUtil.rotationDegrees;
        String orientation;
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = "LANDSCAPE";
            if (angle == 90 || angle == 270) {
            } else {
                angle = 90;
            }
        } else {
            orientation = "PORTRAIT";
            if (angle == 0 || angle == 180) {
            } else {
                angle = 0;
            }
        }
        ScreenUtil.rotationDegrees = angle;
        ScreenUtil.orientation = orientation;
        int w = ScreenUtil.getAdjustedHeight();
        int h = ScreenUtil.getAdjustedWidth();
        Logger.logInfo(TAG + "  onConfigurationChanged  widht=" + w + ",height=" + h + "--angle=" + angle + ",orientation=" + orientation);

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics gives the full physical size of the default display, including system
        // bars.
        wm.getDefaultDisplay().getRealMetrics(dm);
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        Logger.logInfo(TAG+" widthPixels :"+widthPixels+", heightPixels: "+heightPixels);
        // The screen size is replaced and resent through DeviceSyncManager only when both w and h
        // differ from the real pixel size. If just one of them differs, the old ScreenUtil size is
        // kept.
        if (w!=widthPixels&&h!=heightPixels){
            Logger.logInfo(TAG+" folding screen setScreenSize..........");
            ScreenUtil.screenWidth = widthPixels;
            ScreenUtil.screenHeight = heightPixels;
            DeviceSyncManager.getInstance().sendScreenInfoByMode();
        }
        if (recorder != null) {
            // The recorder gets the normalized angle, not the raw one read at the start of this
            // method.
            recorder.startSwitchScreen(angle);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logInfo("On mirror service start.");
        instance = this;
        // appContext must be set before the display listener is registered below, since
        // onDisplayAdded passes it to DeviceInfo.isLargeScreen.
        appContext = this;


        orientationListener = new OrientationListener(this);
        // Each rotation from OrientationListener overwrites ScreenUtil.rotationDegrees directly;
        // onConfigurationChanged may adjust it again later.
        orientationListener.setOnOrientationChangedListener(orientation -> {
            Logger.logInfo(TAG + " onOrientationChanged --orientation==" + orientation);
            ScreenUtil.rotationDegrees = orientation;
        });
        orientationListener.enable();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later the channel must exist before startForeground, because the
        // notification refers to it by channelId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The service goes foreground with the process id as the notification id.
        startForeground(processId, createNotification());

        aoaReader = AoaReader.getInstance();
        // Both readers get the same USB manager, and onDestroy shuts both of them down.
        aoaReader.setUsbManager((UsbManager) getSystemService(Context.USB_SERVICE));

        usbHostReader = UsbHostReader.getInstance();
        usbHostReader.setUsbManager((UsbManager) getSystemService(Context.USB_SERVICE));

        // Assigned before the display listener is registered, because that listener's wireless
        // branch calls recorder.getStateListener().
        recorder = CtrlCenter.getInstance();

        displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        displayManager.registerDisplayListener(displayListener, null);

        DeviceSyncManager.getInstance().setModeListener(new DeviceSyncManager.ModeCallback() {
            @Override
            public void onConnectAudio(String bleAddress, String bleName, String version) {
                BluetoothAudioController bleClient = recorder.getBleClient();
                // Linking happens only when ensureAdapterReady returns 0. Any other result stores
                // the name and address through setTargetName and logs the code.
                int result = bleClient.ensureAdapterReady();
                if (result == 0) {
                    // If audio is already connected, a different device name resets the link to
                    // the new device, while the same name only updates the stored version.
                    if (AppPrefs.isBtAudioConnected) {
                        if (!AppPrefs.connectedDeviceName.equals(bleName)) {
                            Logger.logInfo("connectBlueAudio currentDevName==" + AppPrefs.connectedDeviceName + ", requestDevName=" + bleName);
                            //建立新链接
                            bleClient.resetBlueLink(bleName, bleAddress);
                        } else {
                            AppPrefs.connectedDeviceVersion = version;
                            Logger.logInfo("bleName --" + bleName + "  is connect.....");
                        }
                    } else {
                        bleClient.createBlueLink(bleName, bleAddress);
                    }
                } else {
                    bleClient.setTargetName(bleName, bleAddress);
                    Logger.logInfo("connectBlueAudio  ble initialize is error  id=" + result);
                }
            }

            @Override
            public void onConnectBle(String bleAddress, String devName, String version) {
                BleController bleScanner = recorder.getBleScanner();

                // This makes the same decision as onConnectAudio, but for the BLE scanner: a
                // result of 0 from initBluetooth allows linking. If the same name is already
                // connected, nothing is done and the version is not stored.
                int result = bleScanner.initBluetooth();
                if (result == 0) {
                    if (AppPrefs.isBtAudioConnected) {
                        if (!AppPrefs.connectedDeviceName.equals(devName)) {
                            Logger.logInfo("currentDevName==" + AppPrefs.connectedDeviceName + ", requestDevName=" + devName);
                            //建立新链接
                            bleScanner.cancelAndCreateUsbLink(devName);
                        }
                    } else {
                        bleScanner.createUsbBleIdLink(devName);
                    }
                } else {
                    Logger.logInfo("connectBLE  ble initialize is error  id=" + result);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        appContext = null;
        if (orientationListener != null) {
            orientationListener.disable();
        }
        if (displayManager != null) {
            // Unregistering stops further display callbacks, which read appContext and recorder.
            displayManager.unregisterDisplayListener(displayListener);
        }
        if (usbHostReader != null) {
            usbHostReader.shutdown();
        }
        if (aoaReader != null) {
            aoaReader.shutdown();
        }
        Logger.logInfo("on mirroring service destroy.");
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        // START_STICKY lets the system restart the service with a null intent, which this check
        // passes over.
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                // Only this action is handled; stopForeground(true) removes the notification
                // before the service stops.
                if (action.equals("com.sage.screenrecorder.service.stopforeground")) {
                    Logger.logInfo(TAG + " Received Stop Foreground Intent");
                    stopForeground(true);
                    // stopSelfResult stops the service only if startId is the latest start, while
                    // the stopSelf that follows stops it regardless.
                    stopSelfResult(startId);
                    stopSelf();
                }
            }
        }
        return START_STICKY;
    }


    @Override
    public boolean onUnbind(Intent intent) {
        Logger.logInfo("on mirroring service unbind");
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns a bare Binder with no methods, so clients can bind but cannot reach the
        // service object.
        return new Binder();
    }
}
