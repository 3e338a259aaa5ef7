/*
 * Runs the app's server requests as a process-wide singleton and receives their results through
 * the UpgradeCallback methods. The first getInstance call builds the ApiClient and
 * UpdateInfoManager, sets the RetrofitClient base URLs, and at once requests app info, device info
 * and the update log. onUpgradeResponse checks each response's runtime type and passes it to the
 * matching UpdateInfoManager setter, or acts on it directly. Failed requests land in onError,
 * which records them in the static loadFailed flag. Log upload and the device upgrade check start
 * only when their methods are called.
 */
package device;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.network.RetrofitClient;
import com.raltelio.mirrors.MainApplication;
import com.raltelio.mirrors.bean.DeviceUpgradeInfoBean;
import com.raltelio.mirrors.bean.HistoryDevVerBean;
import com.raltelio.mirrors.bean.ResponseBean;
import com.raltelio.mirrors.bean.UpdateAppInfoBean;
import com.raltelio.mirrors.bean.UpdateDeviceInfoBean;
import com.raltelio.mirrors.bean.UpdateLogBean;
import com.raltelio.mirrors.bean.UploadLogBean;
import com.raltelio.screenrecorder.ctrl.AppPrefs;
import com.raltelio.screenrecorder.ctrl.Logger;
import com.raltelio.screenrecorder.util.LogFileUtil;
import com.raltelio.screenrecorder.util.ScreenUtil;

import api.ApiClient;

import upgrade.api.UpgradeCallback;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ServerHandler implements UpgradeCallback {
    private static final String TAG = "b";
    private static volatile ServerHandler instance;
    private static Context appContext;
    private ApiClient apiClient;
    /**
     * Set to true by onError and never reset in this class.
     */
    public static boolean loadFailed;
    private boolean updating;

    private UpdateInfoManager updateController;

    /**
     * Double-checked locking on a volatile field. init runs before the instance is published, so
     * other threads never see a half-built handler. Because init calls refreshAll, the first call
     * also fires three network requests.
     */
    public static ServerHandler getInstance() {
        if (instance == null) {
            synchronized (ServerHandler.class) {
                if (instance == null) {
                    ServerHandler handler = new ServerHandler();
                    handler.init(MainApplication.getAppContext());
                    instance = handler;
                }
            }
        }
        return instance;
    }

    @Override
    public void onUpgradeResponse(ResponseBean responseBean, String platform, String version, String appVersion) {
        // errorCode is read for every response type. The UpdateLogBean and UploadLogBean branches
        // call equals on it, so it must not be null there.
        String errorCode=responseBean.getErrorCode();
        String errorMessage=responseBean.getErrorMessage();
        if (responseBean instanceof UpdateAppInfoBean) {
            // Only the first Android entry is used, and an empty list counts the same as a missing
            // entry.
            UpdateAppInfoBean.AppInfoBean android = ((UpdateAppInfoBean) responseBean).getAndroid().isEmpty() ? null : ((UpdateAppInfoBean) responseBean).getAndroid().get(0);
            if (android != null) {
                int currCode = ScreenUtil.getVersionCode();
                UpdateAppInfoBean.AppInfoBean.AppDataBean appData = android.getData();
                int webSerMinCode = appData.getMinServiceSupportVersion();
                // For example, a version code of 12 against a minimum of 15 turns the web server
                // off and leaves the stored app data unchanged.
                if (currCode < webSerMinCode) {
                    RetrofitClient.enabled = false;
                    Logger.logInfo("current app code is old not using webserver.......currCode=="+currCode+",webSerMinCode="+webSerMinCode);
                    return;
                }
                // initialized is cleared before the new app data is stored and the web server is
                // turned back on.
                RetrofitClient.initialized = false;
                updateController.setAppDataBean(appData);
                RetrofitClient.enabled = true;
            }else{
                Logger.logInfo("currentAppInfo is null...... ");
            }

        } else if (responseBean instanceof UpdateDeviceInfoBean) {
            UpdateDeviceInfoBean deviceInfoBean = (UpdateDeviceInfoBean) responseBean;
            updateController.setUpdateDeviceInfo(deviceInfoBean);
        } else if (responseBean instanceof DeviceUpgradeInfoBean) {
            // Any non-empty error code drops the response, so the controller keeps its previous
            // upgrade info.
            if (!TextUtils.isEmpty(errorCode)) {
                Logger.logInfo("DeviceUpgradeInfoBean  errorCode: "+errorCode+ ", errorMessage: "+errorMessage);
                return;
            }
            DeviceUpgradeInfoBean deviceInfoBean = (DeviceUpgradeInfoBean) responseBean;
            updateController.setDeviceUpgradeInfo(deviceInfoBean);
        } else if (responseBean instanceof HistoryDevVerBean) {
            HistoryDevVerBean devVerBean = (HistoryDevVerBean) responseBean;
            updateController.setHistoryDevVer(devVerBean);
        } else if (responseBean instanceof UpdateLogBean) {
            UpdateLogBean updateLogBean = (UpdateLogBean) responseBean;
            if (errorCode.equals("OK")) {
                updateController.setUpdateLog(updateLogBean);
            }else{
                Logger.logInfo("--updateLogBean--result---"+errorMessage);
            }
        }else if (responseBean instanceof UploadLogBean) {
            // A successful upload deletes all local log files. This ends the chain that
            // uploadLogFile started.
            if (errorCode.equals("OK")) {
                boolean isDeleteLog = LogFileUtil.clearAllLogs();
                Log.e(TAG, "deleteAllLogFile......" + isDeleteLog);
            } else {
                Logger.logInfo("UploadLogBean---errorCode=" +errorCode + "--errorMsg---" +errorMessage);
            }
        }else {
            Logger.logInfo(TAG + "   onSuccess msg : error=" +errorCode + "--msg---" +errorMessage);
        }
    }

    /**
     * The controller and client must exist before refreshAll, because responses go straight to
     * updateController.
     */
    public void init(Context context) {
        appContext = context;
        updateController = new UpdateInfoManager();
        apiClient = new ApiClient();
        apiClient.setCallback(this);
        // -Dbackend.url=http://host:port points the app at another backend
        RetrofitClient.mirrorUrl = System.getProperty("backend.url", "http://svc2.service.example");
        RetrofitClient.defaultUrl = RetrofitClient.mirrorUrl;
        RetrofitClient.gameUrl = System.getProperty("backend.url", "http://svc2.service.example");
        // Unlike the other URLs, the update URL is fixed and ignores the system property.
        RetrofitClient.updateUrl = "https://gamestore.fr.service.example:8342";
        refreshAll();
    }

    public void refreshAll() {
        apiClient.requestAppInfo();
        apiClient.requestDeviceInfo();
        apiClient.requestUpdateLog();
    }

    /**
     * Both the setter and the getter lock on the instance, so the flag reads consistently across
     * threads.
     */
    public synchronized void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public void shutdown() {
        Logger.logInfo(TAG + "-------------GAMEHALL shutdown-------------");
        // Only the static reference is cleared. The next getInstance builds a fresh handler and
        // runs init again, which repeats the three startup requests.
        instance = null;
    }

    /**
     * Runs on a new thread because flushing and uploading do file and network work. The upload is
     * skipped when no log files exist or the directory path is empty. The server's answer comes
     * back as an UploadLogBean.
     */
    public void uploadLogFile(final boolean keepLog) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogFileUtil.flushLogs(keepLog, "google play");
                if (LogFileUtil.hasLogFiles()) {
                    String logPath = LogFileUtil.logcatDir;
                    Logger.logInfo("log file path:" + logPath);
                    if (TextUtils.isEmpty(logPath)) {
                        return;
                    }
                    apiClient.uploadLog(logPath);
                }
            }
        }).start();
    }

    @Override
    public void onError(Throwable e) {
        Logger.logInfo(TAG + "    error :  " + e.getMessage());
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        // The whole stack trace is logged, not just the message.
        Logger.logError(sw.toString() + "\n");
        loadFailed = true;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    /**
     * Only app info is requested again; device info and the update log are not.
     */
    public void reloadInfo() {
        apiClient.requestAppInfo();
    }

    public UpdateInfoManager getUpdateController() {
        return updateController;
    }

    public synchronized boolean isUpdating() {
        return updating;
    }

    /**
     * The firmware version comes from AppPrefs, which FirmwareManager fills when device info
     * arrives. Calling this earlier sends whatever value is already stored.
     */
    public void checkUpdate() {
        apiClient.requestDeviceUpgradeInfo(AppPrefs.deviceVid, AppPrefs.devicePid, AppPrefs.firmwareVersion);
    }
}
