/*
 * Decides whether to fetch a device firmware package, downloads it with DownloadManager, and
 * checks it by matching the local size to the remote Content-Length and the file's MD5 to the
 * server value. After both checks pass, the key "version_vid_pid" is saved in AppPrefs.
 * checkDeviceUpdateState and downloadDeviceUpgradePackage compare that key with the server's data
 * to choose between downloading again, showing or hiding the red dot, or opening the forced-update
 * screen. The download callback and the check methods share the isDownLoading flag, so a check
 * made during a download returns early. Versions are compared as dot-separated integers, one
 * segment at a time.
 */
package device;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.raltelio.mirrors.R;
import com.raltelio.mirrors.bean.DeviceUpgradeInfoBean;
import com.raltelio.mirrors.bean.HistoryDevVerBean;
import com.raltelio.mirrors.bean.UpdateAppInfoBean;
import com.raltelio.mirrors.bean.UpdateDeviceInfoBean;
import com.raltelio.mirrors.bean.UpdateLogBean;
import com.raltelio.mirrors.ui.DevForceUpdateDialogActivity;
import com.raltelio.screenrecorder.ctrl.AppPrefs;
import com.raltelio.screenrecorder.ctrl.CtrlCenter;
import com.raltelio.screenrecorder.ctrl.Logger;
import com.raltelio.screenrecorder.util.DeviceInfo;
import com.raltelio.screenrecorder.util.ScreenUtil;
import com.raltelio.screenrecorder.util.StoragePaths;
import com.raltelio.screenrecorder.util.ToastUtil;

import app.network.RetrofitClient;
import download.DownloadInfo;
import download.DownloadManager;
import progress.ProgressCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds the server beans set through the setters. Every decision reads the connected device's vid
 * and pid and its current firmware version from AppPrefs at call time.
 */
public class UpdateInfoManager {
    private AlertDialog.Builder dialogBuilder;
    /**
     * Written by startAppUpdateCheck. checkAppVersion reads it to show the "already newest" dialog
     * only when no newer app version exists.
     */
    private boolean forceUpdate = false;
    /**
     * Stays null until setAppDataBean is called. getMinSupportVersion then returns an empty
     * result, and startAppUpdateCheck only marks the check as pending.
     */
    private UpdateAppInfoBean.AppInfoBean.AppDataBean appDataBean;
    /**
     * Set when an app check is requested before appDataBean has arrived. setAppDataBean clears it.
     */
    private boolean isCheckUpdate = false;
    private int retryDownloadIndex = 0;
    private int retryUpdateIndex = 0;
    /**
     * Set by onStart and cleared by onFinish, onError and the same-version branch of
     * downloadDeviceUpgradePackage. checkDeviceUpdateState uses it to avoid starting a second
     * download.
     */
    private boolean isDownLoading = false;
    /**
     * Used only by getRemoteFileSize, which makes a blocking call through it.
     */
    private OkHttpClient client = new OkHttpClient();
    private UpdateCallback listener;
    private HistoryDevVerBean historyDevVer;
    private UpdateLogBean updateLog;

    /**
     * One instance is created per download. It carries the expected MD5 and the "version_vid_pid"
     * key, and saves that key only after the file passes validation.
     */
    class PackageDownloadCallback extends ProgressCallback<DownloadInfo> {

        private String md5Value;
        private String savedDeviceInfo;

        public PackageDownloadCallback(String md5Value, String savedDeviceInfo) {
            this.md5Value = md5Value;
            this.savedDeviceInfo = savedDeviceInfo;
        }

        /**
         * 下载失败
         */
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            // Clearing the flag lets the next checkDeviceUpdateState call start a new download
            // instead of returning 1.
            isDownLoading = false;
            if (listener != null) {
                listener.onFailure();
            }
            Logger.logInfo("downloadUpgradPackage failed..." + e.getMessage());
        }

        /**
         * 下载进度
         *
         * @param current
         * @param total
         */
        @Override
        public void onProgress(long current, long total) {
            // The final report (current equals total) is held back here. onSuccess sends it only
            // after validation, so the listener never sees completion for a file that is then
            // rejected.
            if (listener != null && current != total) {
                listener.onProgress(current, total);
            }
            Logger.logInfo("UpdateInfoManager----downloadUpgradPackage：" + current + ",totalSize=" + total);
        }

        /**
         * 下载成功
         *
         * @param info
         */
        @Override
        public void onSuccess(final DownloadInfo info) {
            // Runs on a new thread because getRemoteFileSize does a blocking HTTP request and the
            // MD5 check reads the whole file. The listener calls below therefore arrive on this
            // background thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // If the remote request fails, getRemoteFileSize returns 0. The size check
                    // then passes only if the recorded total is also 0, and the MD5 check still
                    // has to pass.
                    boolean isFull = isFileComplete(info.getUrl(), (int) info.getTotalBytes());
                    if (isFull && isFileMd5Matched(info.getSavePath(), md5Value)) {
                        Logger.logInfo("downloadUpgradPackage success.....");
                        //保存已下载固件对应的设备信息
                        if (!TextUtils.isEmpty(savedDeviceInfo)) {
                            // This saved key is what later calls compare against. Writing it only
                            // after both checks means a corrupt or partial file never counts as
                            // downloaded.
                            AppPrefs.saveDownloadVidpidDeviceVer(savedDeviceInfo);
                        }
                        if (listener != null) {
                            listener.onProgress(info.getCurrentBytes(), info.getTotalBytes());
                        }
                        // AppPrefs.firmwareVersion is passed as the device's current firmware version. An empty
                        // value skips the red-dot check entirely.
                        String currentDeviceVersion = AppPrefs.firmwareVersion;
                        Logger.logInfo("currentDeviceVersion==" + currentDeviceVersion + ",saveDownloadDeviceInfo==" + savedDeviceInfo);
                        if (!TextUtils.isEmpty(currentDeviceVersion) && !TextUtils.isEmpty(savedDeviceInfo)) {
                            //固件版本_vid_pid
                            String[] arrays = savedDeviceInfo.split("_");
                            if (arrays != null && arrays.length == 3) {
                                String serviceFirmwareVersion = arrays[0];
                                Logger.logInfo("isSendBroadcast serviceFirmwareVersion==" + serviceFirmwareVersion);
                                boolean isSendBroadcast = isDeviceUpdatable(serviceFirmwareVersion, currentDeviceVersion);
                                if (isSendBroadcast) {
                                    Logger.logInfo("isSendBroadcast show red round......");
                                    notifyViewChanged(true);
                                }
                            }
                        }

                    } else {
                        Logger.logInfo("downloadUpgradPackage fail  download file totalSize is not full delete file.....");
                        // The save path contains ".gz" for patches and ".zip" for the vid 1/pid
                        // 769 package. deleteOldFiles therefore clears the whole storage directory
                        // for a patch, or only the .zip files for that package.
                        deleteOldFiles(info.getSavePath());
                        if (listener != null) {
                            listener.onFailure();
                        }
                    }
                }
            }).start();
        }

        /**
         * 任务开始
         */
        @Override
        public void onStart() {
            isDownLoading = true;
        }

        /**
         * 任务结束
         */
        @Override
        public void onFinish() {
            isDownLoading = false;
        }
    }


    /**
     * 远程文件大小和本地文件大小 是否一致
     *
     * @param url
     * @param totalBytes
     * @return
     */
    private boolean isFileComplete(String url, int totalBytes) {
        // Any exception counts as incomplete. OkHttp reports an unknown body length as -1, which
        // also fails the comparison unless totalBytes is -1.
        boolean result = false;
        try {
            long remoteFileSize = getRemoteFileSize(url);
            if (totalBytes == remoteFileSize) {
                result = true;
            }
        } catch (Exception e) {
            Logger.logInfo("checkDownloadFileIsFull error.....");
            Logger.logException(e);
        }

        return result;
    }

    /**
     * 文件 md5校验
     *
     * @param savePath
     * @param fileMd5Value
     * @return
     */
    private boolean isFileMd5Matched(String savePath, String fileMd5Value) {
        // Reads the whole file into memory before hashing, so memory use grows with the package
        // size. A missing file or read error is logged and gives false.
        boolean result = false;
        if (TextUtils.isEmpty(fileMd5Value)) {
            Logger.logInfo("checkDownloadFileMd5IsEquals fileMd5Value is empty.....");
            return false;
        }
        try {
            File file = new File(savePath);
            FileInputStream fis = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int numRead;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((numRead = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, numRead);
            }
            byte[] data = bos.toByteArray();
            bos.close();
            fis.close();
            String md5HexString = DeviceInfo.md5Hex(data);
            // String.equals is case-sensitive, so the server's MD5 must use the same hex letter
            // case that DeviceInfo.md5Hex produces.
            result = md5HexString.equals(fileMd5Value);
            Logger.logInfo("md5=" + md5HexString + ",  fileMd5Value=" + fileMd5Value + ",isResult=" + result);

        } catch (Exception e) {
            Logger.logInfo("checkDownloadFileMd5IsEquals error.....");
            Logger.logException(e);
        }

        return result;
    }

    private void checkAppVersion(UpdateAppInfoBean.AppInfoBean.AppDataBean appDataBean, Context context) {
        // Compares the server versionCode with the installed app's versionCode. Only a strictly
        // greater server value counts as an update.
        int assistantVersionCode = ScreenUtil.getVersionCode();//获取软件的版本号
        if (appDataBean.getVersionCode() > assistantVersionCode) {
            // A newer version without a download URL returns early and leaves AppPrefs.isAppUpdateAvailable
            // unchanged.
            if (TextUtils.isEmpty(appDataBean.getUrl())) {
                return;
            }
            AppPrefs.isAppUpdateAvailable = true;
            appDataBean.getUpdateInfo();
        } else {
            // An equal or older server version clears the availability flag. The dialog only tells
            // the user they already have the newest version.
            AppPrefs.isAppUpdateAvailable = false;
            if (forceUpdate) {
                showForceUpdateDialog(context);
            }
        }
    }

    private void downloadPatch(String url, String patchVersion, String fileMd5) {
        Logger.logInfo("start downloadPatch......");
        // The red dot is hidden for the whole download. onSuccess shows it again only if the
        // verified package is newer than the device firmware.
        notifyViewChanged(false);//不显示红点
        DownloadInfo patchDownloadInfo = new DownloadInfo(url);
        Logger.logInfo("downloadPatch url==" + url);
        String savePath = null;
        savePath = patchVersion + ".gz";
        savePath = StoragePaths.storageDir + File.separator + savePath;
        patchDownloadInfo.setSavePath(savePath);
        Logger.logInfo("downloadPatch save path==" + savePath);
        patchDownloadInfo.setNotifyProgress(true);
        // The same key is passed as the value to save, so the file name and the saved key always
        // match.
        patchDownloadInfo.setListener(new PackageDownloadCallback(fileMd5, patchVersion));
        DownloadManager.getInstance().startDownload(patchDownloadInfo);

    }

    /**
     * vid为1且pid为769时下载XS1升级包，否则下载补丁包
     *
     * @param downloadUrl
     * @param patchVersion
     * @param md5Value
     */
    private void downloadPackage(String downloadUrl, String patchVersion, String md5Value) {
        // The choice is made from the device ids at call time. isFirmwareFileValid and
        // deleteOldFiles rely on the same split between .zip and .gz names.
        if (AppPrefs.deviceVid == 1 && AppPrefs.devicePid == 769){
             downloadXs1Package(downloadUrl,patchVersion,md5Value);
        }else{
            downloadPatch(downloadUrl,patchVersion,md5Value);
        }
    }

    /**
     * 下载XS1固件升级包
     * @param downloadUrl
     * @param patchVersion
     * @param md5Value
     */

    private void downloadXs1Package(String downloadUrl, String patchVersion, String md5Value) {
        Logger.logInfo("start download XS1UpgradePackage......");
        notifyViewChanged(false);//不显示红点
        DownloadInfo patchDownloadInfo = new DownloadInfo(downloadUrl);
        Logger.logInfo("XS1UpgradePackage url==" + downloadUrl);
        String savePath = "XS_UPDATE_"+patchVersion+".zip";
        savePath = StoragePaths.storageDir + File.separator + savePath;
        patchDownloadInfo.setSavePath(savePath);
        Logger.logInfo("XS1UpgradePackage save path==" + savePath);
        patchDownloadInfo.setNotifyProgress(true);
        patchDownloadInfo.setListener(new PackageDownloadCallback(md5Value, patchVersion));
        DownloadManager.getInstance().startDownload(patchDownloadInfo);
    }


    /**
     * Returns the version of the first entry whose vid and pid match the current device. It
     * returns an empty string when there is no bean, no list, or no match, and
     * checkDeviceUpdateState treats that as no minimum.
     */
    private String getMinSupportVersion() {
        String webMainSupportDevVer = "";
        if (appDataBean != null) {
            List<UpdateAppInfoBean.AppInfoBean.AppDataBean.SupportDeviceInfoBean> deviceList = appDataBean.getMinSupportDevice();
            if (deviceList != null && deviceList.size() > 0) {
                for (UpdateAppInfoBean.AppInfoBean.AppDataBean.SupportDeviceInfoBean supportDeviceInfoBean : deviceList) {
                    int localVid = supportDeviceInfoBean.getVid();
                    int localPid = supportDeviceInfoBean.getPid();
                    if (localVid == AppPrefs.deviceVid && localPid == AppPrefs.devicePid) {
                        webMainSupportDevVer = supportDeviceInfoBean.getVersion();
                        break;
                    }
                }
            }

        }

        return webMainSupportDevVer;
    }

    private void showForceUpdateDialog(Context context) {
        // Each call builds and shows a new dialog, which has a single button that only dismisses
        // it. The Context must be able to show a dialog.
        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(context.getString(R.string.toast_title));
        dialogBuilder.setMessage(context.getString(R.string.has_newest_version));
        dialogBuilder.setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

            }
        }).create().show();

    }

    public void setDeviceUpgradeInfo(DeviceUpgradeInfoBean deviceUpgradeInfo) {
        // Setting the bean immediately runs the download decision, so a new server response can
        // start a download with no further call.
        this.deviceUpgradeInfo = deviceUpgradeInfo;
        downloadDeviceUpgradePackage();
    }

    private DeviceUpgradeInfoBean deviceUpgradeInfo;

    public void setUpdateDeviceInfo(UpdateDeviceInfoBean updateDeviceInfo) {
        // Saves each listed vid, pid and name through AppPrefs.saveDeviceEntry. A null device list
        // is only logged.
        List<UpdateDeviceInfoBean.DeviceInfoBean> devices = updateDeviceInfo.getDevice();
        if (devices != null) {
            Iterator it = devices.iterator();
            while (it.hasNext()) {
                UpdateDeviceInfoBean.DeviceInfoBean deviceInfo = (UpdateDeviceInfoBean.DeviceInfoBean) it.next();
                int vid = deviceInfo.getVid();
                int pid = deviceInfo.getPid();
                String deviceName = deviceInfo.getName();
                Logger.logInfo("vid=" + vid + ",pid=" + pid + ",deviceName=" + deviceName);
                AppPrefs.saveDeviceEntry(vid, pid, deviceName);
            }
        } else {
            Logger.logInfo("setUpdateDeviceInfoBean  getDevices is null.....");
        }

    }

    /**
     * 启动强制更新界面
     */
    public void startForceUpdateActivity() {
        Intent intent = new Intent(AppPrefs.getAppContext(), DevForceUpdateDialogActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context, not from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppPrefs.getAppContext().startActivity(intent);
    }

    /**
     * 开始更新（检测App更新）
     *
     * @param forceUpdate 已是最新版本时是否弹出提示
     * @param context
     */
    public void startAppUpdateCheck(boolean forceUpdate, Context context) {
        // If the app data has not arrived yet, the request is only marked pending. setAppDataBean
        // later notifies CtrlCenter's stop listener but does not run checkAppVersion itself.
        this.forceUpdate = forceUpdate;
        if (appDataBean != null) {
            checkAppVersion(appDataBean, context);
        } else {
            isCheckUpdate = true;
            Logger.logInfo("appDataBean is null.....");
        }

    }

    /**
     * 　检查设备固件版本更新
     *
     * @param devCurrentFirmwareVersion
     * @param isForceUpdate
     */
    public int checkDeviceUpdateState(String devCurrentFirmwareVersion, boolean isForceUpdate) {
        // The result codes are: 8 updates disabled, 0 no device version, 1 download in progress, 2
        // nothing saved so a download starts, 3 saved key differs from the server key so a
        // download starts, 4 update available, 6 below the minimum so the forced screen opens, 5
        // up to date, and 7 no server info so a reload is requested.
        if (!RetrofitClient.enabled){
            Logger.logInfo("checkedDeviceUpdateState unsupported app ...........");
            return 8;
        }
        if (TextUtils.isEmpty(devCurrentFirmwareVersion)) {
            ToastUtil.getInstance().postToast("current device version is null......");
            Logger.logInfo("checkedDeviceUpdateState-- devCurrentFirmwareVersion is null....");
            return 0;
        }
        if (isDownloading()) {
            Logger.logInfo("Downloading device updatepackage............");
            return 1;
        }
        String saveDownloadDeviceInfo = AppPrefs.getDownloadVidpidDeviceVer();
        Logger.logInfo("saveDownloadDeviceInfo......=" + saveDownloadDeviceInfo);
        //本地没有0.0.0.1_0_0这种格式的字符串,下载固件
        if (TextUtils.isEmpty(saveDownloadDeviceInfo)) {
            Logger.logInfo("local not  save download deviceInfo  start download device update package.....");
            // With no saved key, the download decision is delegated. That method also returns
            // silently if deviceUpgradeInfo is null, yet code 2 is returned anyway.
            downloadDeviceUpgradePackage();
            return 2;
        }
        if (deviceUpgradeInfo != null) {
            String webServerDeviceVersion = deviceUpgradeInfo.getProductVersion();
            String webDownloadDeviceInfo = webServerDeviceVersion + "_" + AppPrefs.deviceVid + "_" + AppPrefs.devicePid;
            //判断本地保存下载的固件的对应 vid-pid 和web update info返回json对应的信息是否一致
            boolean isEqualToDownloadVidPid = saveDownloadDeviceInfo.equals(webDownloadDeviceInfo);
            //不一致，就下载当前设备对应的包
            if (!isEqualToDownloadVidPid) {
                Logger.logInfo("local save download deviceInfo is not equals web deviceInfo............");
                downloadDeviceUpgradePackage();
                return 3;
            } else {
                Logger.logInfo("webDownloadDeviceInfo......=" + webDownloadDeviceInfo);
                Logger.logInfo("check devCurrentFirmwareVersion------" + devCurrentFirmwareVersion);
                // Once the stored package matches the server, the red dot depends only on whether
                // the server version is newer than the device's current firmware.
                boolean isUpdate = isDeviceUpdatable(webServerDeviceVersion, devCurrentFirmwareVersion);
                //设备需要更新时，显示红点
                if (isUpdate) {
                    notifyViewChanged(true);
                    if (isForceUpdate) {
                        //判断当前设备支持的最小版本
                        String webMainSupportDevVer = getMinSupportVersion();
                        Logger.logInfo("webMainSupportDevVer ==" + webMainSupportDevVer);
                        if (!TextUtils.isEmpty(webMainSupportDevVer)) {
                            boolean isBelowMinVersion = isDeviceUpdatable(webMainSupportDevVer, devCurrentFirmwareVersion);
                            //设备版本太低，强制升级
                            if (isBelowMinVersion) {
                                //显示强制升级界面
                                Logger.logInfo("currentDeviceVer=" + devCurrentFirmwareVersion + " is too low need force update...");
                                startForceUpdateActivity();
                                return 6;
                            }
                        }

                    }

                    return 4;
                } else {
                    //固件不需要更新时，去掉红点
                    notifyViewChanged(false);
                    return 5;
                }
            }

        } else {
            ToastUtil.getInstance().postToast("UpdateInfoBean is null Please check the network......");
            // Every path inside the non-null branch returns, so 7 is reached only when
            // deviceUpgradeInfo is null, after asking ServerHandler to reload.
            ServerHandler.getInstance().reloadInfo();
            Logger.logInfo("checkedDeviceUpdateState updateDeviceInfoBean is null......");
        }

        return 7;
    }

    /**
     * 删除下载文件所在目录中的文件（.gz 时删除全部，否则删除同扩展名的文件）
     *
     * @param downloadFileName
     */
    public void deleteOldFiles(String downloadFileName) {
        try {
            String fileExtension = "";
            // The extension is the first of .gz, .img or .zip that appears anywhere in the path,
            // checked in that order. A null name throws inside the try and is only logged.
            if (downloadFileName.contains(".gz")) {
                fileExtension = ".gz";
            } else if (downloadFileName.contains(".img")) {
                fileExtension = ".img";
            } else if (downloadFileName.contains(".zip")) {
                fileExtension = ".zip";
            }
            if (TextUtils.isEmpty(fileExtension)) {
                Logger.logInfo("UpdateInfoManager  downloadFileName is error  ==" + downloadFileName);
                return;
            }

            File oldfile = new File(downloadFileName);
            File parentFile = oldfile.getParentFile();//父目录
            if (parentFile.isDirectory()) {
                File[] files = parentFile.listFiles();//系统保存目录下所有文件
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];
                        if (fileExtension.equals(".gz")) {
                            file.delete();
                        } else {
                            String fileName = file.getName();
                            if (fileName.endsWith(fileExtension)) {
                                file.delete();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logInfo("UpdateInfoManager file delete is error.." + e.getMessage());
            Logger.logException(e);
        }

    }


    /**
     * 下载设备升级包
     */
    public void downloadDeviceUpgradePackage() {
        if (!RetrofitClient.enabled){
            Logger.logInfo("downloadDeviceUpgradePackage unsupported app ...........");
            return;
        }
        if (deviceUpgradeInfo != null) {
            String deviceUrl = deviceUpgradeInfo.getImgFileUrl();
            String imageFileMd5Value = deviceUpgradeInfo.getImgMd5Value();
            String webServerDeviceVersion = deviceUpgradeInfo.getProductVersion();
            // The URL, MD5 and version from the server are all required. If any is empty, nothing
            // is downloaded and the red dot is left as it was.
            if (TextUtils.isEmpty(deviceUrl) || TextUtils.isEmpty(imageFileMd5Value) || TextUtils.isEmpty(webServerDeviceVersion)) {
                Logger.logInfo("downloadDeviceUpgradePackage==deviceUrl:" + deviceUrl + ",imageFileMd5Value: " + imageFileMd5Value + ",webServerDeviceVersion:" + webServerDeviceVersion);
                return;
            }
            int vid = AppPrefs.deviceVid;
            int pid = AppPrefs.devicePid;
            String saveDownloadDeviceInfo = AppPrefs.getDownloadVidpidDeviceVer();
            // The key for this server version and device, used both as the download's save name
            // and as the value saved after verification.
            String webserviceDeviceInfo = webServerDeviceVersion + "_" + vid + "_" + pid;
            Logger.logInfo("webserviceDeviceInfo===" + webserviceDeviceInfo);
            Logger.logInfo("saveDownloadDeviceInfo==" + saveDownloadDeviceInfo);
            //第一次开始下载device固件的时候走到这里
            if (TextUtils.isEmpty(saveDownloadDeviceInfo)) {
                downloadPackage(deviceUrl, webserviceDeviceInfo, imageFileMd5Value);
            } else {
                String[] vidpidArrays = saveDownloadDeviceInfo.split("_");
                // A saved key without exactly three parts is treated as unknown, and the package
                // is downloaded again.
                if (vidpidArrays != null && vidpidArrays.length == 3) {
                    //本地保存的版本信息
                    String saveServiceVersion = vidpidArrays[0];
                    int saveVid = Integer.parseInt(vidpidArrays[1]);
                    int savePid = Integer.parseInt(vidpidArrays[2]);
                    boolean isSameVidpid = (saveVid == vid && savePid == pid);
                    if (isSameVidpid) {
                        boolean isDowningDeviceFile = isDeviceUpdatable(webServerDeviceVersion, saveServiceVersion);
                        if (isDowningDeviceFile) {
                            downloadPackage(deviceUrl, webserviceDeviceInfo, imageFileMd5Value);
                        } else {
                            boolean isAgainDownloadDevice = isAgainDownloadDevice(webServerDeviceVersion, saveServiceVersion);
                            if (isAgainDownloadDevice) {
                                Logger.logInfo("webservice deviceInfo is lesser than saveDownloadDeviceInfo......");
                                // The saved key is cleared before the download, so a failed or
                                // interrupted download does not leave a key pointing to the newer
                                // file.
                                AppPrefs.saveDownloadVidpidDeviceVer("");
                                downloadPackage(deviceUrl, webserviceDeviceInfo, imageFileMd5Value);
                            } else {
                                // The versions are equal, so the verified package is already
                                // present. Only the red dot is updated, and only if the device is
                                // older. A saved version with extra segments and the same prefix
                                // does nothing.
                                if (webServerDeviceVersion.equals(saveServiceVersion)) {
                                    //判断是否大于目前设备版本，发送广播 显示红点
                                    boolean isSendBroadcast = isDeviceUpdatable(webServerDeviceVersion, AppPrefs.firmwareVersion);
                                    if (isSendBroadcast) {
                                        Logger.logInfo("isSendBroadcast serviceXS1Version show red round......");
                                        isDownLoading = false;
                                        notifyViewChanged(true);
                                    }
                                }
                            }
                        }
                    } else {
                        //vid-pid和保存的不一致，下载新版本固件
                        downloadPackage(deviceUrl, webserviceDeviceInfo, imageFileMd5Value);

                    }
                } else {
                    downloadPackage(deviceUrl, webserviceDeviceInfo, imageFileMd5Value);
                }

            }
        } else {
            Logger.logInfo("downloadDeviceUpgradePackage deviceUpgradeInfoBean is null .........");
        }

    }

    /**
     * 获取远程文件大小
     *
     * @param url
     * @return
     */
    public long getRemoteFileSize(String url) {
        // "identity" asks the server not to compress, so Content-Length matches the raw bytes
        // written to disk. This is a full GET whose body is closed without being read.
        Request request = new Request.Builder()
                .url(url)
                .header("Accept-Encoding", "identity")
                .build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
            long contentLength = response.body().contentLength();
            Logger.logInfo("getRemoteFileSize===" + contentLength);
            response.close();
            return contentLength;
        } catch (IOException e) {
            if (response != null) {
                response.close();
            }
            e.printStackTrace();
            Logger.logInfo("getRemoteFileSize error.....");
            Logger.logException(e);
        }
        // An IOException gives 0, which callers treat as a size mismatch unless the local total is
        // also 0.
        return 0;
    }


    /**
     * 比较两个版本号的大小
     * 四段版本号：第四段第一个大返回 1
     * 五段版本号：第四段和第五段第一个都大返回 2，否则返回 1
     * 其他情况返回 0
     *
     * @param v1 服务器版本
     * @param v2 当前软件版本
     * @return
     */
    public int getUpdateIndex(String v1, String v2) {
        try {
            String[] versions1 = v1.split("\\.");//截取点之间的数字
            String[] versions2 = v2.split("\\.");
            boolean isFirstLarge = false;
            boolean isSecondLarge = false;
            if (versions1.length == versions2.length && versions1.length==4){
                isFirstLarge = Integer.parseInt(versions1[3]) > Integer.parseInt(versions2[3]);
                if (isFirstLarge) {
                    return 1;
                }
            }else if (versions1.length == versions2.length && versions1.length==5) {
                isFirstLarge = Integer.parseInt(versions1[3]) > Integer.parseInt(versions2[3]);
                isSecondLarge = Integer.parseInt(versions1[4]) > Integer.parseInt(versions2[4]);
                if (isFirstLarge && isSecondLarge) {
                    return 2;
                }
                // With five segments the result is always at least 1. For example, "1.0.0.3.3"
                // against "1.0.0.2.2" gives 2, and "1.0.0.1.1" against "1.0.0.2.2" gives 1.
                return 1;

            }
        } catch (Exception e) {
            Logger.logError("getUpdateIndex is error  " + e.getMessage());
            Logger.logException(e);
        }
        return 0;

    }

    /**
     * 是否需要重新下载设备固件
     * 服务器版本低于本地保存的版本，或本地保存的版本段数较少时返回 true
     * @param v1 服务器版本
     * @param v2 本地保存的下载版本
     * @return
     */
    public boolean isAgainDownloadDevice(String v1, String v2) {
        boolean result = false;
        try {
            String[] versions1 = v1.split("\\.");//截取点之间的数字
            String[] versions2 = v2.split("\\.");
            // The loop never stops on a larger segment, so a later smaller segment still gives
            // true. For example, "2.0" against "1.5" gives true at index 1. A non-numeric segment
            // is logged and gives false.
            for (int i = 0; i < versions1.length; i++) {
                if (i == versions2.length) {
                    result = true;
                    break;
                }
                if (Integer.parseInt(versions1[i]) < Integer.parseInt(versions2[i])) {
                    result = true;
                    break;
                }

            }
        } catch (Exception e) {
            Logger.logError("isAgainDownloadDevice is error  " + e.getMessage());
        }
        return result;

    }

    //校验本地保存的固件文件是否存在且md5一致
    public boolean isFirmwareFileValid() {
        boolean result = false;
        try {
            String savedDownloadInfo = AppPrefs.getDownloadVidpidDeviceVer();
            // A null saved key, or a null deviceUpgradeInfo at the MD5 step, throws inside the try
            // and gives false.
            String saveServiceFirmwareVersion = savedDownloadInfo.split("_")[0];
            // The path follows downloadPackage's naming in the storage directory:
            // "XS_UPDATE_<version>_<vid>_<pid>.zip" for vid 1 with pid 769, else "<version>_<vid>_<pid>.gz".
            String savePath = StoragePaths.storageDir + File.separator + (AppPrefs.deviceVid == 1 && AppPrefs.devicePid == 769 ? "XS_UPDATE_" + savedDownloadInfo + ".zip" : savedDownloadInfo + ".gz");
            File file = new File(savePath);
            boolean isExists = file.exists();
            if (isExists) {
                // The file is checked against the current server MD5, not one saved at download
                // time. A stored file therefore stops being valid once the server publishes a
                // different package.
                boolean imgFileMd5IsEquals = isFileMd5Matched(savePath, deviceUpgradeInfo.getImgMd5Value());
                Logger.logInfo("isCheckedImageFileAndPatchFileMd5 ,imgFileMd5IsEquals====" + imgFileMd5IsEquals);
                if (imgFileMd5IsEquals) {
                    result = true;
                }
            } else {
                Logger.logInfo("local save device firmware file is delete...");
            }
        } catch (Exception e) {
            Logger.logInfo("isCheckedImageFileAndPatchFileMd5 error.....");
            Logger.logException(e);
        }
        return result;
    }

    /**
     * 是否需要升级设备固件包
     * 服务器固件版本高于设备版本（或设备版本段数较少）时返回 true
     *
     * @param serviceFirmwareVersion
     * @param devFirmwareVersion
     * @return
     */
    public boolean isDeviceUpdatable(String serviceFirmwareVersion, String devFirmwareVersion) {
        Logger.logInfo("isUpateDevice ,serviceFirmwareVersion:" + serviceFirmwareVersion + " ,devFirmwareVersion:" + devFirmwareVersion);
        // Either version empty gives false, so a missing device version never shows the red dot or
        // forces an update.
        if (TextUtils.isEmpty(serviceFirmwareVersion) || TextUtils.isEmpty(devFirmwareVersion)) {
            return false;
        }
        boolean result = false;
        try {
            String[] versions1 = serviceFirmwareVersion.split("\\.");//截取点之间的数字
            String[] versions2 = devFirmwareVersion.split("\\.");
            for (int i = 0; i < versions1.length; i++) {
                if (i == versions2.length) {
                    result = true;
                    break;
                }
                int versionInt = Integer.parseInt(versions1[i]);
                int currentDeviceVersionInt = Integer.parseInt(versions2[i]);
                if (versionInt > currentDeviceVersionInt) {
                    result = true;
                    break;
                } else if (versionInt < currentDeviceVersionInt) {
                    result = false;
                    break;
                }
            }
        } catch (Exception e) {
            Logger.logError("isUpateDevice is error  " + e.getMessage());
            Logger.logException(e);
        }
        return result;
    }

    //设置红点标志并发送广播，true就显示红点，
    // false就隐藏
    public void notifyViewChanged(boolean showRedDot) {
        // The flag is set before the broadcast. The broadcast has no extras, so receivers must
        // read AppPrefs.isDeviceUpdateAvailable.
        AppPrefs.isDeviceUpdateAvailable = showRedDot;
        Intent rotateIntent = new Intent("com.sagetech.mirror.changeview");
        AppPrefs.getAppContext().sendBroadcast(rotateIntent);
    }

    public void setAppDataBean(UpdateAppInfoBean.AppInfoBean.AppDataBean appDataBean) {
        Logger.logInfo("setAppDataBean ......isCheckUpdate.." + isCheckUpdate);
        // Both branches store the bean. The second branch runs only when an app check was waiting
        // and no bean was held before. It notifies CtrlCenter's stop listener and clears the
        // pending flag.
        if (!isCheckUpdate || this.appDataBean != null) {
            this.appDataBean = appDataBean;
        } else {
            this.appDataBean = appDataBean;
            CtrlCenter.StopListener listener = CtrlCenter.getInstance().getStopListener();
            if (listener != null)
                listener.onStopped();
            isCheckUpdate = false;
        }
    }

    public void setListener(UpdateCallback listener) {
        // Only one listener is kept, and a new call replaces it. Progress and failure calls can
        // arrive on the background validation thread.
        this.listener = listener;
    }

    /**
     * 升级回调接口
     */
    public interface UpdateCallback {

        /**
         * Receives the byte counts as floats. A call with progress equal to total is made only
         * after the downloaded file has been verified.
         */
        void onProgress(float progress, float total);

        void onFailure();
    }

    public void setHistoryDevVer(HistoryDevVerBean historyDevVer) {
        this.historyDevVer = historyDevVer;
    }

    public void setUpdateLog(UpdateLogBean updateLog) {
        this.updateLog = updateLog;
    }

    public DeviceUpgradeInfoBean getDeviceUpgradeInfo() {
        return deviceUpgradeInfo;
    }

    /**
     * True between a download's onStart and its onFinish or onError, unless the same-version
     * branch of downloadDeviceUpgradePackage has cleared it.
     */
    public boolean isDownloading() {
        return isDownLoading;
    }

    public UpdateLogBean getUpdateLog() {
        return updateLog;
    }
}
