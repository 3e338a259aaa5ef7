/*
 * Keeps an accessory device in step with the phone over two links, BLE and USB, by building
 * Message2 packets and routing them to the raw BLE callback or to CtrlCenter.sendData. Each link
 * runs a handshake. sendBleSyncInfo or sendUsbSyncInfo resends a sync request on a 1 s retry timer
 * until processData receives a SyncInfoResponse. That response starts a 2 s live timer, which
 * sends live and screen info, and a 1 s watchdog, which drops the sync and restarts the handshake
 * when status replies stop. Until a link is synced, processData ignores everything from it except
 * the sync response; after that it copies device status, identity, MTU and other data into
 * AppPrefs static fields, calls the listeners and broadcasts state changes. The public send and
 * set methods use USB when CtrlCenter reports it is synced, and BLE otherwise.
 */
package device.message;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.raltelio.screenrecorder.R;
import com.raltelio.screenrecorder.ble.BleController;
import com.raltelio.screenrecorder.ctrl.AoaReader;
import com.raltelio.screenrecorder.ctrl.AppPrefs;
import com.raltelio.screenrecorder.ctrl.CtrlCenter;
import com.raltelio.screenrecorder.ctrl.Logger;
import com.raltelio.screenrecorder.ui.HintDialogActivity;
import com.raltelio.screenrecorder.util.LogFileUtil;
import com.raltelio.screenrecorder.util.ScreenUtil;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceSyncManager {

    /**
     * Single shared instance. It is created on the first getInstance call and kept afterwards.
     */
    private static DeviceSyncManager instance;
    /**
     * Each link has three Timers: a sync retry timer, a live sender and a live watchdog. Their
     * tasks run on each Timer's own thread, so the flags and counters below are read and written
     * both from those threads and from whoever calls processData. Of these fields, only infoSent
     * is volatile.
     */
    private Timer bleSyncTimer;
    private Timer bleLiveTimer;
    private Timer bleLiveTimeoutTimer;
    private Timer usbSyncTimer;
    private Timer usbLiveTimer;
    private Timer usbLiveTimeoutTimer;
    /**
     * Read once in the constructor and written into every sync request.
     */
    private int appVersionCode = 0;
    /**
     * Set by startBleLiveInfo when a SyncInfoResponse arrives on BLE. Cleared by the watchdog, by
     * reset and by clearBleSyncOk. While it is false, processData drops every BLE packet except a
     * sync response.
     */
    private boolean bleSyncOk = false;
    private int bleSyncRetries = 0;
    /**
     * The live timer sets this after each send, and a DeviceStatus on the same link clears it. The
     * watchdog only counts ticks while it is set, so its count measures time since the last status
     * reply.
     */
    private boolean bleLiveInfoReceived = false;
    private int bleLiveTimeoutCount = 0;
    /**
     * Cleared when a USB sync starts and set when dispatchConnectionState reports an audio
     * connection. isInfoSent reads it from other threads.
     */
    private volatile boolean infoSent = false;
    private int usbSyncRetries = 0;
    private boolean usbSyncOk = false;
    private boolean usbLiveInfoReceived = false;
    private int usbLiveTimeoutCount = 0;
    /**
     * Last live flags that were logged, so sendLiveInfo writes a log line only when one of them
     * changes.
     */
    private boolean lastOnEdit = false;
    private boolean lastPauseTouch = false;
    private boolean lastOnTest = false;
    private boolean lastMiracast = false;
    /**
     * Last screen size and angle that were logged. sendScreenInfo uses them only to decide whether
     * to log.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    private int screenAngle;
    /**
     * The string "0" marks an unknown value in these fields; reset restores it and
     * dispatchConnectionState tests for it. Because lastDeviceKey starts as "0", the first
     * DevInfoResponse always counts as a new device.
     */
    private String lastDeviceKey = "0";
    private String bleName = "0";
    private String bleMac = "0";
    private String audioName = "0";
    private String audioMac = "0";
    private int lastState = -1;
    /**
     * Counts of DeviceStatus reports with a part offline, one count per offline pattern. Each
     * count sets AppPrefs.syncErrorCode when it reaches 10 and then restarts from 0.
     */
    private int lcdCount = 0;
    private int mcuCount = 0;
    private int mcuOfflineCount = 0;
    /**
     * Allows the hint dialog to open only once until reset clears this flag.
     */
    private boolean hintShown = false;
    private ModeCallback modeListener;
    private RawCallback rawListener;
    private ChangeCallback changeListener;
    private ExitCallback exitListener;
    private DataCallback dataListener;
    private ReportCallback reportListener;
    private CtrlCenter settings;
    /**
     * List from the last ResolutionListResponse. setResolutions empties the old list in place
     * before replacing it.
     */
    public List<Message2.Resolution> resolutions;

    /**
     * Private, so getInstance is the only way to create the manager. The version code and the
     * CtrlCenter reference are fetched once here.
     */
    private DeviceSyncManager() {
        appVersionCode = ScreenUtil.getVersionCode();
        settings = CtrlCenter.getInstance();
    }

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static DeviceSyncManager getInstance() {
        if (instance == null) {
            instance = new DeviceSyncManager();
        }
        return instance;
    }

    /**
     * Requests the device's identity. The reply arrives as a DevInfoResponse; processData sends
     * this request right after a sync response.
     */
    private void sendDeviceInfo(String msgType, boolean connected) {
        byte[] pkt = new Message2.DevInfoRequest().buildBody();
        sendMessage(pkt, msgType, connected, "getDeviceInfo");
    }

    /**
     * When mcuLevel is 1, two file paths are built under LogFileUtil.devLogDir from the current
     * time, with suffixes _1 and _2, and the _2 path fills the earlier constructor slot. Each path
     * calls currentTimeMillis separately, so their stamps can differ by a millisecond. Any other
     * mcuLevel sends two empty paths.
     */
    private void sendDeviceLog(int level, int mcuLevel, int logTag, String msgType, boolean connected) {
        String logPath1, logPath2;
        String devLogDir;
        if (mcuLevel == 1) {
            devLogDir = LogFileUtil.devLogDir;
            logPath1 = devLogDir + File.separator + "log-" + System.currentTimeMillis() + "_1.txt";
            logPath2 = devLogDir + File.separator + "log-" + System.currentTimeMillis() + "_2.txt";
        }else{
            logPath1 = "";
            logPath2 = "";
        }
        byte[] pkt = new Message2.SetLogConfigMessage(level, mcuLevel, logTag, logPath2,logPath1).buildBody();
        sendMessage(pkt, msgType, connected, "getDeviceLog");
    }

    /**
     * Looks up a stored name for the vid/pid pair and falls back to "vid.pid". For example, vid 1
     * and pid 1030 with no stored entry gives "1.1030".
     */
    private String getDeviceType(int vid, int pid) {
        String deviceType = AppPrefs.getDeviceEntry(vid, pid);
        if(TextUtils.isEmpty(deviceType)){
            deviceType = vid + "."+ pid;
        }
        return deviceType;
    }

    /**
     * Compares the dot-separated numeric parts from left to right and returns true when version1
     * is lower. Examples: "1.188.200" against "1.188.216" is true at the third part, and "1.189"
     * against "1.188.216" is false at the second. Equal versions, and a shorter version1 whose
     * parts all match, reach the end of the loop and return true. A longer version1 with matching
     * leading parts returns false. A part that fails to parse is logged and the method returns
     * true.
     */
    private boolean isOlderVersion(String version1, String version2) {
        try {
            String[] v1parts = version1.split("\\.");
            String[] v2parts = version2.split("\\.");
            for (int i = 0; i < v1parts.length; i++) {
                if (i == v2parts.length)
                    return false;
                int p1 = Integer.parseInt(v1parts[i]);
                int p2 = Integer.parseInt(v2parts[i]);
                if (p1 > p2)
                    return false;
                if (p1 < p2)
                    return true;
            }
        } catch (Exception e) {
            Logger.logError("isOldDeviceVer is error  " + e.getMessage());
            Logger.logException(e);
        }
        return true;
    }

    private void sendDefinition(int definition, int quality, String msgType, boolean connected) {
        byte[] pkt = new Message2.SetMirrorModeMessage(definition, quality).buildBody();
        sendMessage(pkt, msgType, connected, "sendDefinition");
    }

    /**
     * Sent on every live tick. Unlike the other senders, it always passes connected true, so it
     * goes out without checking the sync flag.
     */
    private void sendLiveInfo(String msgType) {
        boolean isMiracast = AppPrefs.isHdmiConnected;
        // AppPrefs.isMiracast is overwritten from isHdmiConnected before it is read below, so the last
        // flag sent is isHdmiConnected.
        AppPrefs.isMiracast = isMiracast;

        boolean isOnEdit = AppPrefs.isOnEdit;
        boolean isPauseTouch = AppPrefs.isPauseTouch;
        boolean isOnTest = AppPrefs.isOnTest;
        boolean isOnMiracast = AppPrefs.isMiracast;

        byte[] pkt = new Message2.LiveRequest(isOnEdit, isPauseTouch, isOnTest, isOnMiracast).buildBody();
        sendMessage(pkt, msgType, true, "sendLiveInfo");
        // Only logging and the last* fields depend on this check; the packet above has already
        // been sent.
        if (lastOnEdit != isOnEdit || lastPauseTouch != isPauseTouch || lastOnTest != isOnTest || lastMiracast != isOnMiracast) {
            Logger.logInfo("sendLiveInfo----isOnEdit==" + isOnEdit + ",isPauseTouch==" + isPauseTouch + ",isOnTest==" + isOnTest + ",isMiracast==" + isOnMiracast);
            lastOnEdit = isOnEdit;
            lastPauseTouch = isPauseTouch;
            lastOnTest = isOnTest;
            lastMiracast = isOnMiracast;
        }
    }

    /**
     * Only the strings "msg_ble" and "msg_usb" route anywhere. Any other msgType with connected
     * true is dropped without a log. When connected is false, the packet is only logged as failed.
     * The from argument serves only as the label in that log line.
     */
    private void sendMessage(byte[] pkt, String msgType, boolean connected, String from) {
        if (connected) {
            if (msgType.equals("msg_ble")) {
                sendToBle(pkt);
            } else if (msgType.equals("msg_usb")) {
                sendToUsb(pkt);
            }
        } else {
            Logger.logInfo("msgType=" + msgType + " sendMsg " + from + " fail,because syncOk is false...");
        }
    }

    private void sendRebootDevice(String msgType, boolean connected) {
        byte[] pkt = new Message2.RebootRequest().buildBody();
        sendMessage(pkt, msgType, connected, "sendRebootDevice");
    }

    /**
     * The connected argument only goes into the request body. The packet is always sent with true,
     * because a sync request has to go out before the link counts as synced.
     */
    private void sendSyncInfo(String msgType, boolean connected) {
        byte[] pkt = new Message2.SyncRequest(3, appVersionCode, connected).buildBody();
        sendMessage(pkt, msgType, true, "sendSyncInfo");
    }

    /**
     * Routed by the caller's msgType and connected flag. sendUpdateFirmwareUsb is the only caller
     * and it passes USB and true.
     */
    private void sendUpdateFirmware(int firmwareType, String firmwareFileName, String msgType, boolean connected) {
        Logger.logInfo("sendUpdateFirmware .......");
        byte[] pkt;
        pkt = new Message2.UpdateFirmwareMessage(firmwareType, firmwareFileName).buildBody();
        sendMessage(pkt, msgType, connected, "sendUpdateFirmware");
    }

    private void sendForceLandscape(boolean isOn, String msgType, boolean connected) {
        byte[] pkt = new Message2.ForceLandscapeMessage(isOn).buildBody();
        sendMessage(pkt, msgType, connected, "setIsForceLandscape");
    }

    private void sendFullScreen(boolean isOn, String msgType, boolean connected) {
        byte[] pkt = new Message2.SetFullScreenMessage(isOn).buildBody();
        sendMessage(pkt, msgType, connected, "setIsFullScreen");
    }

    /**
     * The index goes to the device unchanged; processData later reads the value back from
     * DeviceStatus as outputResolutionIndex.
     */
    private void sendOutputResolution(int idx, String msgType, boolean connected) {
        byte[] pkt = new Message2.SetResolutionMessage(idx).buildBody();
        sendMessage(pkt, msgType, connected, "setOutputResolution");
    }

    /**
     * The width is read from the adjusted height and the height from the adjusted width. Only the
     * swap below decides which is larger, so the two reads being crossed does not change the
     * result for most models.
     */
    private void sendScreenInfo(String msgType, boolean connected) {
        int width = ScreenUtil.getAdjustedHeight();
        int height = ScreenUtil.getAdjustedWidth();

        // Normalizes to landscape so that width holds the larger side. For example, a 1200 by 1920
        // reading becomes width 1920 and height 1200.
        if (width <= height) {
            int temp = height;
            height = width;
            width = temp;
        }
        int angle = ScreenUtil.getRotationDegrees();
        String mode = Build.MODEL;
        // This model with this exact size at angle 0 is sent as 2560 by 1600 at angle 90 instead.
        if (mode.equals("SCM-W09") && width == 1446 && height == 767 && angle == 0) {
            width = 2560;
            height = 1600;
            angle = 90;
        }else if (mode.equals("WGR-W09") || mode.equals("Lenovo TB-J706F")) {
            // These tablets report rotation offset by 90 degrees
            if (angle == 0 || angle == 180) {
                // The rotation is remapped as 0 to 270, 180 to 90, 90 to 0 and 270 to 180. Any
                // other angle is left unchanged.
                if (angle == 0)
                    angle = 270;
                else
                    angle = 90;
            } else if (angle == 90 || angle == 270) {
                if (angle == 90)
                    angle = 0;
                else if (angle == 270)
                    angle = 180;
            }
            Logger.logInfo("HUAWEI WGR-W09  angle==" + angle + ",curAngle==" + ScreenUtil.readDisplayRotation() + ",w=" + height + ",h=" + width);
            // After the remap, width and height are swapped back, so height holds the larger side.
            // For example, 1920 by 1200 at angle 0 goes out as width 1200, height 1920, angle 270.
            int temp = height;
            height = width;
            width = temp;
        }
        // The cached values only control logging; the screen info packet is built and sent on
        // every call.
        if (screenWidth != width || screenHeight != height || screenAngle != angle) {
            screenWidth = width;
            screenHeight = height;
            screenAngle = angle;
            Logger.logInfo("setScreenInfo :width=" + width + ",height=" + height + ",angle=" + angle);
        }
        byte[] pkt = new Message2.ScreenInfoMessage(width, height, angle).buildBody();
        sendMessage(pkt, msgType, connected, "setScreenInfo");
    }

    /**
     * Opens one hint activity from the application context. Later calls do nothing until reset
     * clears hintShown.
     */
    private void showHintDialog(String hintMsg) {
        if (!hintShown) {
            hintShown = true;
            Intent intent = new Intent(AppPrefs.getAppContext(), HintDialogActivity.class);
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("title", AppPrefs.getAppContext().getString(R.string.hint));
            intent.putExtra("hintMsg", hintMsg);
            AppPrefs.getAppContext().startActivity(intent);
        }
    }

    /**
     * Called when a BLE SyncInfoResponse arrives. It stops the sync retries, marks BLE as synced,
     * and replaces any running live timers so that only one live pair exists. The counters are
     * zeroed before the new timers start so the watchdog does not inherit an old count.
     */
    private void startBleLiveInfo() {
        Logger.logInfo("startSendBLELiveInfo........");
        cancelBleSyncTimer();
        bleSyncOk = true;

        cancelBleLiveTimers();
        bleLiveTimeoutCount = 0;
        bleLiveInfoReceived = false;
        bleLiveTimer = new Timer();
        // Runs at once and then every 2 s. Each run sends live and screen info over BLE and sets
        // the flag the watchdog checks.
        bleLiveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendLiveInfo("msg_ble");
                sendScreenInfo("msg_ble", bleSyncOk);
                bleLiveInfoReceived = true;
            }
        }, 0, 2000);

        bleLiveTimeoutTimer = new Timer();
        // Watchdog that ticks every second from time 0. It counts only while a live send has gone
        // unanswered, and a DeviceStatus zeroes both the flag and the count.
        bleLiveTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (bleLiveInfoReceived) {
                    // The check comes before the increment, so the timeout fires on the tick after
                    // the count reaches 7. That is about 8 s of unanswered sends; the watchdog
                    // then cancels both live timers, clears the sync flag and restarts the sync
                    // handshake.
                    if (bleLiveTimeoutCount > 6) {
                        Logger.logInfo("sendBLELiveInfo  timeout...........");
                        bleLiveTimeoutCount = 0;
                        cancelBleLiveTimers();
                        bleSyncOk = false;
                        sendBleSyncInfo();
                    }
                    bleLiveTimeoutCount++;
                }
            }
        }, 0, 1000);
    }

    /**
     * USB twin of startBleLiveInfo with the same 2 s send period and the same timeout of about 8
     * s, ending in sendUsbSyncInfo.
     */
    private void startUsbLiveInfo() {
        Logger.logInfo("startSendUSBLiveInfo......");
        cancelUsbSyncTimer();
        usbSyncOk = true;
        cancelUsbLiveTimers();

        usbLiveTimeoutCount = 0;
        usbLiveInfoReceived = false;

        usbLiveTimer = new Timer();
        usbLiveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendLiveInfo("msg_usb");
                sendScreenInfo("msg_usb", usbSyncOk);
                usbLiveInfoReceived = true;
            }
        }, 0, 2000);

        usbLiveTimeoutTimer = new Timer();
        usbLiveTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (usbLiveInfoReceived) {
                    if (usbLiveTimeoutCount > 6) {
                        Logger.logInfo("startSendUSBLiveInfo  timeout...........");
                        usbLiveTimeoutCount = 0;
                        cancelUsbLiveTimers();
                        usbSyncOk = false;
                        sendUsbSyncInfo();
                    }
                    usbLiveTimeoutCount++;
                }
            }
        }, 0, 1000);
    }

    /**
     * BLE output goes only through rawListener. When no listener is set, the packet is dropped
     * without a log.
     */
    private void sendToBle(byte[] pkt) {
        if (rawListener != null) {
            rawListener.onRawData(pkt);
        }
    }

    /**
     * Stops and drops both USB live timers. A field that is already null is skipped, so a repeated
     * call only does work for timers still present.
     */
    public void cancelUsbLiveTimers() {
        if (usbLiveTimer != null) {
            Logger.logInfo("cancel usbLiveTimer.....");
            usbLiveTimer.cancel();
            usbLiveTimer.purge();
            usbLiveTimer = null;
        }
        if (usbLiveTimeoutTimer != null) {
            Logger.logInfo("cancel usbLiveInfoTimeoutTimer.....");
            usbLiveTimeoutTimer.cancel();
            usbLiveTimeoutTimer.purge();
            usbLiveTimeoutTimer = null;
        }
    }

    /**
     * Stops the USB sync retry timer, if one is set, and nulls the field so a later sync can
     * create a new one.
     */
    public void cancelUsbSyncTimer() {
        if (usbSyncTimer != null) {
            Logger.logInfo("cancelUSBSyncTimer....");
            usbSyncTimer.cancel();
            usbSyncTimer.purge();
            usbSyncTimer = null;
        }
    }

    /**
     * Reports the current link identity to modeListener using the "0" sentinels. With only a BLE
     * name known, it reports BLE, or audio for one device and firmware case. With only an audio
     * name known, it reports audio. With both known, it reports both. With neither known, nothing
     * is called, and nothing happens when no listener is set.
     */
    public void dispatchConnectionState() {
        if (modeListener != null) {
            // Takes copies of the fields so that all the checks below work on a single snapshot.
            String tempBleName = bleName;
            String tempBleMac = bleMac;
            String tempAudioName = audioName;
            String tempAudioMac = audioMac;
            String version = AppPrefs.firmwareVersion;
            if (!tempBleName.equals("0") && tempAudioName.equals("0")) {
                // A BLE name containing this text stops the method after logging, so no callback
                // is made.
                if (tempBleName.contains("OneBit-i")) {
                    Logger.logInfo("bleName is error mode is IOS--" + tempBleName);
                    return;
                }
                // True for vid 1 and pid 1030 with firmware at or below 1.188.216, where
                // isOlderVersion also counts an equal version as older. In that case the BLE mac
                // and name are reported through onConnectAudio, and only when the device reported
                // Bluetooth audio support; otherwise nothing is reported.
                boolean isBleV5 = AppPrefs.deviceVid == 1 && AppPrefs.devicePid == 1030 && isOlderVersion(AppPrefs.firmwareVersion, "1.188.216");
                if (isBleV5) {
                    if (AppPrefs.supportsBtAudio) {
                        infoSent = true;
                        modeListener.onConnectAudio(tempBleMac, tempBleName, version);
                    }
                } else {
                    modeListener.onConnectBle(tempBleMac, tempBleName, version);
                }
            } else if (tempBleName.equals("0") && !tempAudioName.equals("0")) {
                infoSent = true;
                modeListener.onConnectAudio(tempAudioMac, tempAudioName, version);
            } else if (!tempBleName.equals("0") && !tempAudioName.equals("0")) {
                // With both names known, BLE is connected before Bluetooth audio. With neither
                // known, nothing is dispatched.
                infoSent = true;
                modeListener.onConnectBle(tempBleMac, tempBleName, version);
                modeListener.onConnectAudio(tempAudioMac, tempAudioName, version);
            }
        }
    }

    /**
     * Uses USB with the USB sync flag when CtrlCenter reports it is synced, and otherwise uses BLE
     * with the BLE sync flag. The same choice is made by every other *ByMode method and by the
     * public setters.
     */
    public void sendDeviceLogByMode(int level, int mcuLevel, int logTag) {
        if (settings.isSynced()) {
            sendDeviceLog(level, mcuLevel, logTag, "msg_usb", usbSyncOk);
        } else {
            sendDeviceLog(level, mcuLevel, logTag, "msg_ble", bleSyncOk);
        }
    }

    /**
     * Entry point for every packet received on either link; msgType names the link. The method
     * parses the packet, applies the sync gate, then handles the packet by its type, writing
     * results into AppPrefs and fields and calling listeners. A parse failure is logged and the
     * packet is dropped.
     */
    public void processData(byte[] data, String msgType) {
        // Read before parsing, so data must hold at least two bytes. The byte is signed, so msgId
        // >> 7 is 0 for 0 to 127 and -1 when the high bit is set.
        int msgId = data[1];
        Message2 pkt = null;
        try {
            pkt = Message2.parse(data, 0, data.length);
        } catch (Exception e) {
            Logger.hexDump("processData msgType=" + msgType + " is error ", data, 0, data.length);
            Logger.logException(e);
        }
        if (pkt == null) {
            Logger.logInfo("pkt is null....");
            return;
        }
        boolean isSync = false;
        if (msgType.equals("msg_ble")) {
            isSync = bleSyncOk;
        } else if (msgType.equals("msg_usb")) {
            isSync = usbSyncOk;
        }
        // Before a link is synced, only a sync response gets past this point. A msgType other than
        // the two links is never synced, so it can pass only with a sync response.
        if (!isSync && !(pkt instanceof Message2.SyncInfoResponse)) {
            Logger.hexDump(msgType + " is not sync ----", data, 0, data.length);
            return;
        }
        if (pkt instanceof Message2.SyncInfoResponse) {
            // A USB sync packet with the high bit of byte 1 clear is treated as a sync request
            // from the device. It is answered with a sync request and nothing else is done.
            if (msgType.equals("msg_usb") && (msgId >> 7) == 0) {
                Logger.logInfo(msgType + " reciver Sync req.............");
                sendSyncInfo(msgType, true);
                return;
            }
            Message2.SyncInfoResponse m = (Message2.SyncInfoResponse) pkt;
            short currentProtocolVersion = m.protocolVersion;
            // The vid, pid, device name and protocol version from the sync response become the
            // current device for all later packets on both links.
            AppPrefs.deviceVid = m.vid;
            AppPrefs.devicePid = m.pid;
            String deviceType = getDeviceType(m.vid,m.pid);
            AppPrefs.deviceName = deviceType;
            AppPrefs.saveOtgDevName(deviceType);
            AppPrefs.protocolVersion = currentProtocolVersion;
            Logger.logInfo(msgType + " SyncInfoRsp vid=" + m.vid + ",pid==" + m.pid + ",deviceType==" + deviceType + ",currentProtocolVersion=" + currentProtocolVersion);
            // Live reporting starts before the device info request is sent, so the link is already
            // marked synced when the DevInfoResponse comes back.
            if (msgType.equals("msg_ble")) {
                startBleLiveInfo();
            } else if (msgType.equals("msg_usb")) {
                startUsbLiveInfo();
            }
            sendDeviceInfo(msgType, true);
        } else if (pkt instanceof Message2.DeviceStatus) {
            // A status reply answers the live sends, so the watchdog count for this link restarts.
            if (msgType.equals("msg_ble")) {
                bleLiveTimeoutCount = 0;
                bleLiveInfoReceived = false;
            } else if (msgType.equals("msg_usb")) {
                usbLiveTimeoutCount = 0;
                usbLiveInfoReceived = false;
            }

            Message2.DeviceStatus m = (Message2.DeviceStatus) pkt;
            int oldDpi = AppPrefs.getResolutionDpi();
            int oldMode = AppPrefs.getVideoLevel().ordinal();
            int oldQuality = AppPrefs.getQuality();
            int currentProtocolVersion = AppPrefs.protocolVersion;
            if (currentProtocolVersion == 3) {
                // A state code is only raised after 10 consecutive offline reports
                if ((AppPrefs.devicePid & 0xf00) == 512) {
                    Logger.logInfo(msgType + " have screen device....");
                    if (!m.mcuOnline) {
                        if (!m.lcdOnline) {
                            if (++mcuOfflineCount == 10) {
                                mcuOfflineCount = 0;
                                AppPrefs.syncErrorCode = 3;
                                if(msgType.equals("msg_ble")) {
                                    sendLiveBroadcast();
                                }
                            }
                        } else if (++lcdCount == 10) {
                            lcdCount = 0;
                            AppPrefs.syncErrorCode = 1;
                            if(msgType.equals("msg_ble")) {
                                sendLiveBroadcast();
                            }
                        }
                    } else if (!m.lcdOnline) {
                        if (++mcuCount == 10) {
                            mcuCount = 0;
                            AppPrefs.syncErrorCode = 2;
                            if(msgType.equals("msg_ble")) {
                                sendLiveBroadcast();
                            }
                        }
                    }
                } else {
                    // For other pids, only the MCU flag is checked. Ten offline reports lead to
                    // code 1.
                    if (!m.mcuOnline) {
                        if (++lcdCount == 10) {
                            lcdCount = 0;
                            AppPrefs.syncErrorCode = 1;
                            if(msgType.equals("msg_ble")) {
                                sendLiveBroadcast();
                            }
                        }
                    }
                }
            }

            // Copied on every status report, outside the change check below, so it never triggers
            // logging or a broadcast by itself.
            AppPrefs.isFullScreen = m.fullScreen;
            // Compares the stored values with the report, including the stored resolution, mode
            // and quality read above. Any single difference leads to copying the whole set,
            // logging it and broadcasting.
            boolean isChanged = AppPrefs.isMobileConnected != m.mobileConnected
                    || AppPrefs.isKeyboardConnected != m.keyboardConnected
                    || AppPrefs.isGamepadConnected != m.gamepadConnected
                    || AppPrefs.isMouseConnected != m.mouseConnected
                    || AppPrefs.isBleModeIos != m.bleModeIos
                    || oldDpi != m.outputResolutionIndex
                    || oldMode != m.mirrorMode
                    || oldQuality != m.mirrorQuality
                    || AppPrefs.isAoaEnabled != m.aoaEnabled
                    || AppPrefs.showMapperButtons != m.showMapperButtons
                    || AppPrefs.showDevStatusIcon != m.showDevStatIcon
                    || AppPrefs.isBleOnUpdate != m.bleOnUpdate
                    || AppPrefs.isMcuOnline != m.mcuOnline
                    || AppPrefs.isMcuOnUpdate != m.mcuOnUpdate
                    || AppPrefs.isLcdOnline != m.lcdOnline
                    || AppPrefs.isLcdOnUpdate != m.lcdOnUpdate
                    || AppPrefs.isMiracast != m.miracast
                    || AppPrefs.isForceLandscape != m.forceLandscape
                ;
            if (isChanged) {
                AppPrefs.isMobileConnected = m.mobileConnected;
                AppPrefs.isKeyboardConnected = m.keyboardConnected;
                AppPrefs.isGamepadConnected = m.gamepadConnected;
                AppPrefs.isMouseConnected = m.mouseConnected;
                AppPrefs.isBleModeIos = m.bleModeIos;


                AppPrefs.isBleOnUpdate = m.bleOnUpdate;
                AppPrefs.isMcuOnline = m.mcuOnline;
                AppPrefs.isMcuOnUpdate = m.mcuOnUpdate;
                AppPrefs.isLcdOnline = m.lcdOnline;
                AppPrefs.isLcdOnUpdate = m.lcdOnUpdate;
                AppPrefs.isForceLandscape = m.forceLandscape;
                AppPrefs.isAoaEnabled = m.aoaEnabled;
                // Saved through AppPrefs methods rather than by field assignment, which is why the
                // old values were read through getters earlier.
                AppPrefs.saveResolutionDpi(m.outputResolutionIndex);
                AppPrefs.saveQuality(m.mirrorQuality);

                // mirrorMode must be a valid VideoQuality ordinal; any other value throws here.
                AppPrefs.saveVideoLevel(CtrlCenter.VideoQuality.values()[m.mirrorMode]);

                AppPrefs.showDevStatusIcon = m.showDevStatIcon;
                AppPrefs.showMapperButtons = m.showMapperButtons;

                Logger.logInfo(msgType + " device state:");
                Logger.logInfo("\tmobileConnected  :" + m.mobileConnected);
                Logger.logInfo("\tkeyboardConnected:" + m.keyboardConnected);
                Logger.logInfo("\tgamepadConnected :" + m.gamepadConnected);
                Logger.logInfo("\tmouseConnected   :" + m.mouseConnected);
                Logger.logInfo("\tisBLEModeIOS     :" + m.bleModeIos);
                Logger.logInfo("\tenableAoa        :" + m.aoaEnabled);
                Logger.logInfo("\tenableAoaCtrl    :" + m.aoaCtrlEnabled);
                Logger.logInfo("\toutputResolutionIndex    :" + m.outputResolutionIndex);
                Logger.logInfo("\tisShowDevStatIcon        :" + m.showDevStatIcon);
                Logger.logInfo("\tisShowMapperBtnsView     :" + m.showMapperButtons);
                Logger.logInfo("\tisBleOnUpdate  :" + m.bleOnUpdate);

                Logger.logInfo("\tisMCUOnline    :" + m.mcuOnline);
                Logger.logInfo("\tisMCUOnUpdate  :" + m.mcuOnUpdate);
                Logger.logInfo("\tisLCDOnline    :" + m.lcdOnline);
                Logger.logInfo("\tisLCDOnUpdate  :" + m.lcdOnUpdate);
                Logger.logInfo("\tisEnableADB    :" + m.adbEnabled);
                Logger.logInfo("\tisForceLandscape    :" + m.forceLandscape);
                Logger.logInfo("\tstate.isMiracast    :" + m.miracast + ",  MirrorPreferenceHelper.isMiracast : " + AppPrefs.isMiracast);
                Logger.logInfo("\tisMirrorMode    :" + m.mirrorMode);
                Logger.logInfo("\tmirrorQuality    :" + m.mirrorQuality);
                Logger.logInfo("\tisFullScreen    :" + m.fullScreen);
                Logger.logInfo("\tisPicRecognizer    :" + m.picRecognizer);

                // The offline counters and syncErrorCode go back to 0 only here, when a changed
                // report shows the parts online again. A report that changes nothing leaves them
                // as they are.
                if (currentProtocolVersion == 3) {
                    if ((AppPrefs.devicePid & 0xf00) == 512) {
                        if (AppPrefs.isMcuOnline && AppPrefs.isLcdOnline) {
                            mcuCount = 0;
                            mcuOfflineCount = 0;
                            AppPrefs.syncErrorCode = 0;
                        }
                    } else {
                        if (AppPrefs.isMcuOnline) {
                            lcdCount = 0;
                            AppPrefs.syncErrorCode = 0;
                        }
                    }
                }

                // Sent on any change, for both BLE and USB, unlike the threshold broadcasts above,
                // which are sent only on BLE.
                sendLiveBroadcast();
            }
        } else if (pkt instanceof Message2.DetectMtuMessage) {
            Message2.DetectMtuMessage m = (Message2.DetectMtuMessage) pkt;
            byte[] buffer = m.response;
            // Packet size used when the device sends no probe buffer or an empty one.
            int actsize = 118;
            boolean isSize = false;
            if (buffer != null) {
                // The device echoes a run of increasing bytes; the run length gives the usable packet size
                for (int i = 0; i < buffer.length - 1; i++) {
                    // For example, the buffer 0,1,2,3,5 breaks at i = 3, which gives 3 + 2 = 5.
                    // The byte values are signed, so the arithmetic uses the values as Java reads
                    // them.
                    if (buffer[i] + 1 != buffer[i + 1]) {
                        actsize = buffer[i] + 2;
                        isSize = true;
                        break;
                    }
                }
                // A buffer that increases all the way, such as 0 to 99, uses its last byte, which
                // gives 101.
                if (!isSize && buffer.length > 0) {
                    actsize = buffer[buffer.length - 1] + 2;
                }
            }
            // Stored in a static field of Message2, so the value applies to all later packets
            // built by Message2.
            Message2.blePacketSize = actsize;
            Logger.logInfo("--------get max ble packet len: " + Message2.blePacketSize);
        } else if (pkt instanceof Message2.DevInfoResponse) {
            Message2.DevInfoResponse m = (Message2.DevInfoResponse) pkt;
            String version = m.firmwareVersion;
            // These locals shadow the fields of the same names. Writes to the fields below use this.
            String bleMac = m.mac;
            String bleName =m.bleName;
            String audioMac = m.audioMac;
            String audioName = m.audioName;
            AppPrefs.supportsFullScreen = m.fullScreenSupported;
            AppPrefs.supportsBtAudio = m.btAudioSupported;
            short vid = m.vid;
            short pid = m.pid;
            // The vid and pid are stored only when both are positive, so a reply without them
            // keeps the values taken from the sync response.
            if(vid > 0 && pid >0) {
                // For this vid/pid pair, the AOA reader is interrupted and exitListener is told to
                // exit. The rest of the reply is still processed afterwards.
                if (vid == 0x0e && pid == 0x415){
                    Logger.logInfo("cur device is tcl ar need download tcl apk and exit mirroring........");
                    AoaReader.getInstance().interrupt();
                    if(exitListener!= null){
                        exitListener.onExit();
                    }
                }
                AppPrefs.deviceVid = vid;
                AppPrefs.devicePid = pid;
            }
            Logger.logInfo(msgType + " DeviceInfoRsp devVer=" + version + ",bleMac=" + bleMac + ",bleID=" + bleName + ",vid=" + vid + ",pid=" + pid + ",isHaveFullScreen=" + AppPrefs.supportsFullScreen + ",isHaveBtAudio=" + AppPrefs.supportsBtAudio + ",audioBleMAC=" + audioMac + ",audioBleID=" + audioName);

            AppPrefs.firmwareVersion = version;
            // A device info reply clears any error code raised by earlier status counting.
            AppPrefs.syncErrorCode = 0;
            String deviceMac;
            // The BLE MAC is preferred, then the audio MAC, else an empty string.
            if(!TextUtils.isEmpty(bleMac)){
                deviceMac = bleMac;
            }else if(!TextUtils.isEmpty(audioMac)){
                deviceMac = audioMac;
            }else{
                deviceMac = "";
            }
            AppPrefs.deviceMac = deviceMac;
            // Key made of firmware version, vid and pid, for example "1.2.3_1_1030". A new key
            // reports the device when its mac is known and broadcasts the state when the reply
            // came over BLE.
            String deviceKey = version + "_" + AppPrefs.deviceVid + "_" + AppPrefs.devicePid;
            if (!lastDeviceKey.equals(deviceKey)) {
                lastDeviceKey = deviceKey;
                if(!TextUtils.isEmpty(deviceMac)) {
                    reportDeviceInfo(AppPrefs.deviceName, version, deviceMac);
                }
                if(msgType.equals("msg_ble")) {
                    sendLiveBroadcast();
                }
            }
            // A pending projection request from CtrlCenter is cancelled whenever device info
            // arrives.
            if (settings.getProjectionRequester() != null) {
                settings.getProjectionRequester().cancelRequest();
            }

            // Stores the identity according to which names the reply carries. AppPrefs.saveDevMac
            // receives the name, and deviceId receives the mac. A reply with both names empty
            // changes nothing here.
            if (!TextUtils.isEmpty(bleName) && TextUtils.isEmpty(audioName)) {
                AppPrefs.saveDevMac(bleName);
                // The stored identity is replaced, and changeListener called, only when both the
                // name and the mac differ from the stored ones. A reply that changes only one of
                // them leaves the old pair in place.
                if (!this.bleName.equals(bleName) && !this.bleMac.equals(bleMac)) {
                    this.bleName = bleName;
                    this.bleMac = bleMac;
                    AppPrefs.deviceId = bleMac;
                    if (changeListener != null) {
                        changeListener.onChanged();
                    }
                }
            } else if (TextUtils.isEmpty(bleName) && !TextUtils.isEmpty(audioName)) {
                AppPrefs.saveDevMac(audioName);
                if (!this.audioName.equals(audioName) && !this.audioMac.equals(audioMac)) {
                    this.audioName = audioName;
                    this.audioMac = audioMac;
                    AppPrefs.deviceId = audioMac;
                    if (changeListener != null) {
                        changeListener.onChanged();
                    }
                }
            } else if (!TextUtils.isEmpty(bleName) && !TextUtils.isEmpty(audioName)) {

                AppPrefs.saveDevMac(bleName);
                // With both names present, all four values must differ from the stored ones before
                // any of them is replaced.
                if (!this.bleName.equals(bleName) && !this.bleMac.equals(bleMac)
                        && !this.audioName.equals(audioName) && !this.audioMac.equals(audioMac)) {
                    this.audioName = audioName;
                    this.audioMac = audioMac;
                    this.bleName = bleName;
                    this.bleMac = bleMac;
                    AppPrefs.deviceId = bleMac;
                    if (changeListener != null) {
                        changeListener.onChanged();
                    }
                }
            }
        } else if (pkt instanceof Message2.UpdateProgressResponse) {
            Message2.UpdateProgressResponse m = (Message2.UpdateProgressResponse) pkt;
            int type = m.type;
            int progress = m.progress;
            // type selects the field (1 to 3) and progress carries the value; any other selector
            // is ignored.
            if (type == 1) {
                AppPrefs.sampleRate = progress;
            } else if (type == 2) {
                AppPrefs.sessionId = progress;
            } else if (type == 3) {
                AppPrefs.errorCode = progress;
            }
        } else if (pkt instanceof Message2.DevScreenSetMessage) {
            Message2.DevScreenSetMessage m = (Message2.DevScreenSetMessage) pkt;
            AppPrefs.brightness = m.brightness;
            AppPrefs.volume = m.volume;
            AppPrefs.contrast = m.contrast;
            Logger.logInfo(msgType + " DevSceenSetReq  brightness=" + m.brightness + ",volume=" + m.volume + ",contrast=" + m.contrast);
        }
 else if (pkt instanceof Message2.RemoteInfoResponse) {
            Message2.RemoteInfoResponse m = (Message2.RemoteInfoResponse) pkt;
            String remoteName = m.deviceName;
            String remoteMac = m.mac;
            AppPrefs.remoteName = remoteName;
            AppPrefs.remoteMac = remoteMac;
            Logger.logInfo(msgType + " USBRemoteInfoRsp  remoteName=" + remoteName + ",remoteMac=" + remoteMac + ",phoneBleName==" + AppPrefs.phoneBleName + ",phoneBleMac==" + AppPrefs.phoneBleMac);
            // Compares the name and mac of the phone the device reports as connected with this
            // phone's own Bluetooth name and mac, which are filled from BleController when empty.
            // A differing name, or the same name with a differing known mac, opens the hint
            // dialog. An unknown phone name or mac marks the device state valid instead. A full
            // match does neither.
            if(!TextUtils.isEmpty(remoteName) && !TextUtils.isEmpty(remoteMac)) {
                String hintMsg = String.format(AppPrefs.getAppContext().getString(R.string.ble_already_connect_hint), remoteName);
                if(TextUtils.isEmpty(AppPrefs.phoneBleName)){
                    AppPrefs.phoneBleName = BleController.getBluetoothName();
                }
                if(TextUtils.isEmpty(AppPrefs.phoneBleMac)){
                    AppPrefs.phoneBleMac = BleController.getBluetoothAddress();
                }
                if (!TextUtils.isEmpty(AppPrefs.phoneBleName)) {
                    if(!remoteName.equals(AppPrefs.phoneBleName)) {
                        Logger.logInfo(msgType + " USBRemoteInfoRsp show phoneBleName....");
                        showHintDialog(hintMsg);
                    }else{
                        if (!TextUtils.isEmpty(AppPrefs.phoneBleMac)) {
                            if (!remoteMac.equals(AppPrefs.phoneBleMac)) {
                                Logger.logInfo(msgType + " USBRemoteInfoRsp show phoneBleMac....");
                                showHintDialog(hintMsg);
                            }
                        }else{
                            Logger.logInfo(msgType + " phoneBleMac is null....");
                            AppPrefs.isDeviceStateValid = true;
                        }
                        Logger.logInfo(msgType + " remoteName == " + remoteName + ",phoneBleName=" + AppPrefs.phoneBleName);
                    }
                } else {
                    Logger.logInfo(msgType + " phoneBleName is null....");
                    AppPrefs.isDeviceStateValid = true;
                }
            }
        }
 else if (pkt instanceof Message2.ResolutionListResponse) {
            Message2.ResolutionListResponse m = (Message2.ResolutionListResponse) pkt;
            // Replaces the held list; the previous list is emptied in place by setResolutions.
            setResolutions(m.resolutions);

        } else if (pkt instanceof Message2.GetLogResponse) {
            Message2.GetLogResponse m = (Message2.GetLogResponse) pkt;
            Message2.LogEntry logEntry = m.info;
            // Log entries are passed on only to dataListener; without a listener they are dropped.
            if (dataListener != null) {
                dataListener.onDataReceived(logEntry);
            }
        } else if (pkt instanceof Message2.UnknownMessage) {
            Logger.logInfo(msgType + " Unknown pkt, buf: " + ((Message2.UnknownMessage) pkt).hexDump);
        } else {
            // A parsed packet type that has no branch above reaches here and throws
            // RuntimeException to the caller of processData.
            throw new RuntimeException("FIXME!!!Parse error.");
        }
    }

    /**
     * Calls onDeviceInfo only when a listener is set and both the name and the version are
     * non-empty. The mac may be empty.
     */
    public void reportDeviceInfo(String deviceName, String deviceVersion, String deviceMac) {
        if (reportListener != null) {
            Logger.logInfo("reportedDeviceInfo : deviceModel:" + deviceName + ",deviceVersion: " + deviceVersion + ",deviceMac: " + deviceMac);
            if(!TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(deviceVersion)) {
                reportListener.onDeviceInfo(deviceName, deviceVersion, deviceMac);
            }
        }
    }

    /**
     * Takes the model, version and mac from AppPrefs and passes the failure details through. It
     * skips the call when the model or version is empty.
     */
    public void reportUpgradeFail(String deviceUpgradeVersion, String failureCause, String downloadProgress) {
        if (reportListener != null) {
            String deviceModel = AppPrefs.deviceName;
            String deviceVersion = AppPrefs.firmwareVersion;
            String deviceMac = AppPrefs.deviceMac;
            Logger.logInfo("reportedDeviceUpgradeFail : deviceModel:" + deviceModel + ",deviceVersion: " + deviceVersion + ",deviceMac: " + deviceMac + ",deviceUpgradeVersion: " + deviceUpgradeVersion + ",failureCause: " + failureCause + ",downloadProgress: " + downloadProgress);
            if(!TextUtils.isEmpty(deviceModel) && !TextUtils.isEmpty(deviceVersion)) {
                reportListener.onUpgradeFail(deviceModel, deviceVersion, deviceMac, deviceUpgradeVersion, failureCause, downloadProgress);
            }
        }
    }

    /**
     * The duration is cast to int, so a value outside the int range wraps before it reaches
     * onUseTime.
     */
    public void reportUseTime(long useTime) {
        if (reportListener != null) {
            String deviceModel = AppPrefs.deviceName;
            String deviceVersion = AppPrefs.firmwareVersion;
            String deviceMac = AppPrefs.deviceMac;
            Logger.logInfo("reportedDeviceUseTime : deviceModel:" + deviceModel + ",deviceVersion: " + deviceVersion + ",deviceMac: " + deviceMac + ",useTime: " + useTime);
            if(!TextUtils.isEmpty(deviceModel) && !TextUtils.isEmpty(deviceVersion)) {
                reportListener.onUseTime(deviceModel, deviceVersion, deviceMac, (int) useTime);
            }
        }
    }

    public void reportReset() {
        if (reportListener != null) {
            reportListener.onReset();
        }
    }

    /**
     * Returns the link identity to the "0" sentinels, clears both sync flags, the offline counters
     * and the hint flag, and empties the resolution list and the remote info. It does not touch
     * the timers, infoSent or the cached screen and live values; the cancel methods stop the
     * timers.
     */
    public void reset() {
        lastState = -1;
        lcdCount = 0;
        mcuCount = 0;
        mcuOfflineCount = 0;
        lastDeviceKey = "0";
        bleName = "0";
        bleMac = "0";
        audioName = "0";
        audioMac = "0";
        usbSyncOk = false;

        bleSyncOk = false;

        hintShown = false;

        setResolutions(null);
        AppPrefs.remoteName = "";
        AppPrefs.remoteMac = "";
        AppPrefs.supportsBtAudio = false;
        AppPrefs.isDeviceStateValid = false;
    }

    /**
     * Does nothing when BLE is already synced. Otherwise it sends one sync request and starts a 1
     * s retry timer. The loop ends when a SyncInfoResponse makes startBleLiveInfo cancel this
     * timer.
     */
    public void sendBleSyncInfo() {
        if (bleSyncOk) {
            Logger.logInfo("sendBLESyncInfo isBLESendSyncInfoOK is OK");
            return;
        }
        Logger.logInfo("sendBLESyncInfo...........");
        boolean syncOk = false;
        sendSyncInfo("msg_ble", syncOk);
        cancelBleSyncTimer();
        bleSyncRetries = 0;
        bleSyncTimer = new Timer();
        bleSyncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Tested before the increment, so the resend happens on the eighth tick, about 7 s
                // after the last send.
                if (bleSyncRetries > 6) {
                    Logger.logInfo("sendSyncInfo  timeout...........");
                    bleSyncRetries = 0;
                    cancelBleSyncTimer();
                    // Called from the timer's own thread after the timer is cancelled. It sends
                    // again and creates a fresh retry timer, which begins its count again from 0.
                    sendBleSyncInfo();
                }
                bleSyncRetries++;
            }
        }, 0, 1000);
    }

    public void sendDefinitionByMode(int definition, int quality) {
        if (settings.isSynced()) {
            sendDefinition(definition, quality, "msg_usb", usbSyncOk);
        } else {
            sendDefinition(definition, quality, "msg_ble", bleSyncOk);
        }
    }

    public void sendRebootByMode() {
        if (settings.isSynced()) {
            sendRebootDevice("msg_usb", usbSyncOk);
        } else {
            sendRebootDevice("msg_ble", bleSyncOk);
        }
    }

    public void sendUsbSyncInfo() {
        if (usbSyncOk) {
            Logger.logInfo("sendUSBSyncInfo isUSBSendSyncInfoOK is OK");
            return;
        }
        Logger.logInfo("sendUSBSyncInfo...........");
        // Cleared on every USB sync attempt, so isInfoSent reports false until
        // dispatchConnectionState sets it again.
        infoSent = false;
        boolean syncOk = false;
        sendSyncInfo("msg_usb", syncOk);
        cancelUsbSyncTimer();
        usbSyncRetries = 0;
        usbSyncTimer = new Timer();
        usbSyncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (usbSyncRetries > 6) {
                    Logger.logInfo("sendUSBSyncInfo  timeout...........");
                    usbSyncRetries = 0;
                    cancelUsbSyncTimer();
                    sendUsbSyncInfo();
                }
                usbSyncRetries++;
            }
        }, 0, 1000);
    }

    public void setForceLandscape(boolean isLandscapeOn) {
        if (settings.isSynced()) {
            sendForceLandscape(isLandscapeOn, "msg_usb", usbSyncOk);
        } else {
            sendForceLandscape(isLandscapeOn, "msg_ble", bleSyncOk);
        }
    }

    public void setFullScreen(boolean isFullScreen) {
        if (settings.isSynced()) {
            sendFullScreen(isFullScreen, "msg_usb", usbSyncOk);
        } else {
            sendFullScreen(isFullScreen, "msg_ble", bleSyncOk);
        }
    }

    /**
     * BLE only, and sent only once BLE is synced. The packet goes straight to sendToBle without
     * going through sendMessage.
     */
    public void sendSetMode() {
        if (bleSyncOk) {
            Message2.SetModeMessage message = new Message2.SetModeMessage();
            sendToBle(message.buildBody());
        } else {
            Logger.logInfo("setMode is error ,SendSyncInfo is not response...");
        }
    }

    public void setOutputResolution(int index) {
        if (settings.isSynced()) {
            sendOutputResolution(index, "msg_usb", usbSyncOk);
        } else {
            sendOutputResolution(index, "msg_ble", bleSyncOk);
        }
    }

    public void setResolutions(List<Message2.Resolution> resolutions) {
        // The previous list is cleared before it is replaced, so anyone holding it from getResolutions
        // sees it emptied. Passing the list already held leaves it empty.
        if (this.resolutions != null) {
            this.resolutions.clear();
            this.resolutions = null;
        }
        this.resolutions = resolutions;
    }

    /**
     * Lets callers push the screen size and angle at once, outside the 2 s live timer.
     */
    public void sendScreenInfoByMode() {
        if (settings.isSynced()) {
            sendScreenInfo("msg_usb", usbSyncOk);
        } else {
            sendScreenInfo("msg_ble", bleSyncOk);
        }
    }

    public void cancelBleLiveTimers() {
        if (bleLiveTimer != null) {
            Logger.logInfo("cancel bleLiveTimer....");
            bleLiveTimer.cancel();
            bleLiveTimer.purge();
            bleLiveTimer = null;
        }
        if (bleLiveTimeoutTimer != null) {
            Logger.logInfo("cancel bleLiveInfoTimeoutTimer....");
            bleLiveTimeoutTimer.cancel();
            bleLiveTimeoutTimer.purge();
            bleLiveTimeoutTimer = null;
        }
    }

    public void cancelBleSyncTimer() {
        if (bleSyncTimer != null) {
            Logger.logInfo("cancelBLESyncTimer......");
            bleSyncTimer.cancel();
            bleSyncTimer.purge();
            bleSyncTimer = null;
        }
    }

    /**
     * USB output is delegated to CtrlCenter.sendData.
     */
    private void sendToUsb(byte[] pkt) {
        settings.sendData(pkt);
    }

    public boolean isInfoSent() {
        return infoSent;
    }

    public List<Message2.Resolution> getResolutions() {
        return resolutions;
    }

    /**
     * Broadcasts the state action with no extras through the application context.
     */
    public void sendLiveBroadcast() {
        Intent intent = new Intent(AppPrefs.deviceStateAction);
        AppPrefs.getAppContext().sendBroadcast(intent);
    }

    /**
     * Always uses USB with connected true, so the update is sent even when the USB sync flag is
     * false.
     */
    public void sendUpdateFirmwareUsb(int firmwareType, String firmwareFileName) {
        sendUpdateFirmware(firmwareType, firmwareFileName, "msg_usb", true);
    }

    public void setModeListener(ModeCallback listener) {
        this.modeListener = listener;
    }

    public void setRawListener(RawCallback listener) {
        this.rawListener = listener;
    }

    public void setChangeListener(ChangeCallback listener) {
        this.changeListener = listener;
    }

    public void setExitListener(ExitCallback listener) {
        this.exitListener = listener;
    }

    public void setDataListener(DataCallback listener) {
        this.dataListener = listener;
    }

    public void setReportListener(ReportCallback listener) {
        this.reportListener = listener;
    }

    /**
     * Clears only the BLE flag. Live timers that are still running keep sending, and incoming BLE
     * packets other than a sync response are dropped from then on.
     */
    public void clearBleSyncOk() {
        bleSyncOk = false;
    }

    /**
     * Receives every packet addressed to the BLE link; without it, BLE output is lost.
     */
    public interface RawCallback {
        void onRawData(byte[] pkt);
    }

    /**
     * Called by dispatchConnectionState with the mac, name and firmware version of the link being
     * reported.
     */
    public interface ModeCallback {
        void onConnectAudio(String mac, String name, String version);

        void onConnectBle(String mac, String name, String version);
    }

    /**
     * Called by processData when a DevInfoResponse replaces the stored BLE or audio identity.
     */
    public interface ChangeCallback {
        void onChanged();
    }

    /**
     * Called when a DevInfoResponse carries the vid/pid pair that ends mirroring.
     */
    public interface ExitCallback {
        void onExit();
    }

    /**
     * Receives the log entry from each GetLogResponse.
     */
    public interface DataCallback {
        void onDataReceived(Message2.LogEntry logEntry);
    }

    /**
     * Receives the device reports made by the report* methods, which skip the call when the model
     * or version is empty.
     */
    public interface ReportCallback {
        void onDeviceInfo(String deviceModel, String deviceVersion, String deviceMac);
        void onUpgradeFail(String deviceModel, String deviceVersion, String deviceMac, String deviceUpgradeVersion, String failureCause, String downloadProgress);
        void onUseTime(String deviceModel, String deviceVersion, String deviceMac, int useTime);

        void onReset();
    }
}
