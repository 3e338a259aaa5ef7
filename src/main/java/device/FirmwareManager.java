/*
 * Stores device details reported by the device and works out how long a firmware upgrade may take.
 * A device-info message reaches the handler, which saves the device name, a resolution index and
 * the firmware version into AppPrefs. It then passes that version to the update callback. The
 * upgrade timeout depends on the vendor and product ids in AppPrefs and on how the two version
 * strings differ. Starting an upgrade goes through CtrlCenter, and a view-change broadcast
 * announces when the update flag changes. One lazily created instance holds the handler and
 * callback.
 */
package device;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.raltelio.screenrecorder.ctrl.AppPrefs;
import com.raltelio.screenrecorder.ctrl.CtrlCenter;
import com.raltelio.screenrecorder.ctrl.Logger;
import com.raltelio.screenrecorder.ctrl.LegacyMessage;

/**
 * 设备版本升级
 */
public class FirmwareManager {
    private static FirmwareManager instance;
    private UpdateInfoManager callback;

    private Context context = AppPrefs.getAppContext();

    /**
     * Only messages with this what value are handled; the number is matched as it stands.
     */
    private final int firmwareMessageWhat = 5;

    /**
     * The no-argument Handler binds to the looper of the thread that first calls getInstance.
     * Messages with any other what value, or with a null obj, are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == firmwareMessageWhat) {
                Object obj = msg.obj;
                if (obj != null) {
                    // The cast assumes every message with this what value carries a
                    // RetDeviceInfoMessage; any other payload throws ClassCastException.
                    LegacyMessage.RetDeviceInfoMessage deviceInfoMessage = (LegacyMessage.RetDeviceInfoMessage) obj;
                    applyFirmwareInfo(deviceInfoMessage);
                }
            }
        }
    };

    /**
     * The device name becomes the device id, and version is stored as the resolution index.
     * serialNumber is kept as the firmware version that checkUpdate in ServerHandler later sends
     * to the server.
     */
    private void applyFirmwareInfo(LegacyMessage.RetDeviceInfoMessage deviceInfoMessage) {
        String deviceName = deviceInfoMessage.deviceName;
        AppPrefs.setDeviceId(deviceName);
        int resolutionIndex = deviceInfoMessage.version;
        // A negative index falls back to 4, so a missing value still stores something in range.
        if (resolutionIndex < 0) {
            resolutionIndex = 4;
        }
        AppPrefs.saveResolutionDpi(resolutionIndex);
        String deviceVersion = deviceInfoMessage.serialNumber;
        AppPrefs.firmwareVersion = deviceVersion;
        Logger.logInfo("devCurrentFirmwareVersion----------==" + deviceVersion);
        callback.checkDeviceUpdateState(deviceVersion, false);
    }

    private FirmwareManager() {
    }

    public static FirmwareManager getInstance() {
        if (instance == null) {
            instance = new FirmwareManager();
        }
        return instance;
    }

    /**
     * The base timeout in seconds comes from the vendor/product id table, and 60 is used for any
     * pair not listed. A version bonus is then added. With vid 1 and pid 0x106, comparing "2.1.5"
     * to "2.1.3" gives 120 + 20 = 140. Comparing "1.0" to "1.0" gives 120 + 30 = 150.
     */
    public int getUpgradeTimeout(String ver1, String ver2) {
        int baseTimeout = 60;
        if (AppPrefs.deviceVid == 1) {
            if (AppPrefs.devicePid == 0x301) {
                baseTimeout = 300;
            } else if (AppPrefs.devicePid == 0x106) {
                baseTimeout = 120;
            } else if (AppPrefs.devicePid == 0x107) {
                baseTimeout = 260;
            } else if (AppPrefs.devicePid == 0x601) {
                baseTimeout = 410;
            }
        } else if (AppPrefs.deviceVid == 9) {
            if (AppPrefs.devicePid == 0x10C) {
                baseTimeout = 120;
            }
        } else if (AppPrefs.deviceVid == 8) {
            if (AppPrefs.devicePid == 0x602) {
                baseTimeout = 410;
            }
        } else if (AppPrefs.deviceVid == 10) {
            if (AppPrefs.devicePid == 0x10E) {
                baseTimeout = 260;
            }
        }

        try {
            boolean isMajorVerUp = false; //大
            boolean isMiddleVerUp = false;//中

            String[] ver1s = ver1.split("\\.");
            String[] ver2s = ver2.split("\\.");
            // Positions are compared one by one up to the shorter string's length. A position
            // counts only when ver1's part is greater, and positions past index 2 never set a
            // flag.
            for (int i = 0; i < ver1s.length; i++) {
                if (i == ver2s.length) {
                    break;
                }
                if (Integer.parseInt(ver1s[i]) > Integer.parseInt(ver2s[i])) {
                    switch (i) {
                        case 0:
                        case 1:
                            isMajorVerUp = true;
                            break;
                        case 2:
                            isMiddleVerUp = true;
                            break;
                    }
                }
            }
            if (isMajorVerUp) {
                baseTimeout += 40;
            }
            // Exactly one of the three bonuses applies, with the major flag taking priority over
            // the middle flag.
            if (!isMajorVerUp && isMiddleVerUp) {
                baseTimeout += 20;
            }
            if (!isMajorVerUp && !isMiddleVerUp) {
                baseTimeout += 30;
            }
            Logger.logInfo("deviceInfoManage   timeout===" + baseTimeout);
            return baseTimeout;
        } catch (Exception e) {
            Logger.logError("isUpateFirmware is error  " + e.getMessage());
        }
        return baseTimeout;
    }

    /**
     * Stores the flag before broadcasting, so receivers that read AppPrefs see the new value.
     */
    public void notifyViewChange(boolean showRedDot) {
        AppPrefs.isDeviceUpdateAvailable = showRedDot;
        if (context != null) {
            Intent intent = new Intent("com.sagetech.mirror.changeview");
            context.sendBroadcast(intent);
        }
    }

    public void writeFirmware() {
        try {
            CtrlCenter.getInstance().startUpgradeDevice();
        } catch (Exception e) {
            // A failed start clears the update flag and tells the view to drop its indicator.
            notifyViewChange(false);
            Logger.logInfo("writeFirmwareToDevice\n" + e.getMessage());
            Logger.logException(e);
        }
    }
}
