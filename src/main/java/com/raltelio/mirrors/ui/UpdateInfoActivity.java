/*
 * Shows the app and firmware update screen: current versions, a badge and hint when an update
 * exists, the device vid and pid, and entries into the app update check, the device upgrade screen
 * and two log screens. initData takes the shared UpdateInfoManager from ServerHandler, attaches a
 * presenter and fires four requests. Replies handled in onUpgradeResponse are sorted by their
 * concrete ResponseBean type and stored on that manager, where the log screens later read them.
 * Both rows are painted from static AppPrefs values at start, and the firmware row is repainted on
 * each matching broadcast until onDestroy unregisters the receiver.
 */
package com.raltelio.mirrors.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import upgrade.api.UpgradeCallback;

import com.raltelio.mirrors.R;
import com.raltelio.mirrors.base.BaseMvpActivity;
import com.raltelio.mirrors.bean.DeviceUpgradeInfoBean;
import com.raltelio.mirrors.bean.ResponseBean;
import com.raltelio.mirrors.bean.UpdateAppInfoBean;
import com.raltelio.mirrors.bean.UpdateDeviceInfoBean;
import com.raltelio.mirrors.bean.UpdateLogBean;
import com.raltelio.screenrecorder.ctrl.AppPrefs;
import com.raltelio.screenrecorder.ctrl.Logger;
import com.raltelio.screenrecorder.ui.RecordingActivity;
import com.raltelio.screenrecorder.util.AppInitializer;
import com.raltelio.screenrecorder.util.ToastUtil;
import com.raltelio.screenrecorder.util.DeviceInfo;

import device.FirmwareManager;
import device.ServerHandler;
import device.UpdateInfoManager;

import presenter.UpdateInfoPresenter;

public class UpdateInfoActivity extends BaseMvpActivity<UpdateInfoPresenter> implements UpgradeCallback {

    @BindView(R.id.update_info_back)
    LinearLayout updateInfoBack;
    @BindView(R.id.update_info_app_version)
    TextView updateInfoAppVersion;
    @BindView(R.id.update_info_app_roundview)
    View updateInfoAppRoundview;
    @BindView(R.id.update_info_app_update_hint)
    TextView updateInfoAppUpdateHint;
    @BindView(R.id.update_info_app_version_layout)
    RelativeLayout updateInfoAppVersionLayout;
    @BindView(R.id.update_info_firmware_version)
    TextView updateInfoFirmwareVersion;
    @BindView(R.id.update_info_firmware_roundview)
    View updateInfoFirmwareRoundview;
    @BindView(R.id.update_info_firmware_update_hint)
    TextView updateInfoFirmwareUpdateHint;
    @BindView(R.id.update_info_firmware_layout)
    RelativeLayout updateInfoFirmwareLayout;
    @BindView(R.id.update_app_log_layout)
    RelativeLayout updateAppLogLayout;
    @BindView(R.id.update_device_log_layout)
    RelativeLayout updateDeviceLogLayout;
    @BindView(R.id.device_info_layout)
    LinearLayout deviceInfoLayout;
    @BindView(R.id.device_vid_txt)
    TextView deviceVidTxt;
    @BindView(R.id.device_pid_txt)
    TextView devicePidTxt;

    /**
     * Assigned in onCreate before super.onCreate, so it is already set for initData and the click
     * handlers.
     */
    private Context context;
    /**
     * Held so onDestroy can unregister the same instance; it stays null if initData never ran.
     */
    private ChangeViewReceiver changeViewReceiver;
    /**
     * Target for every parsed response in onUpgradeResponse; the click handlers fetch the
     * controller from ServerHandler again instead of reading this field.
     */
    private UpdateInfoManager updateAppManager;
    private FirmwareManager updateHelper;

    /**
     * Registered in initData for the change-view action; each broadcast repaints only the firmware
     * row and the vid/pid text, never the app row.
     */
    class ChangeViewReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshFirmwareInfo();
        }
    }

    /**
     * Badge and hint are always shown or hidden together, driven by AppPrefs.isDeviceUpdateAvailable. Can be
     * called any number of times, because each call rewrites all five views.
     */
    private void refreshFirmwareInfo() {
        boolean deviceUpdateAvailable = AppPrefs.isDeviceUpdateAvailable;
        if (deviceUpdateAvailable) {
            updateInfoFirmwareRoundview.setVisibility(View.VISIBLE);
            updateInfoFirmwareUpdateHint.setVisibility(View.VISIBLE);
        }else {
            updateInfoFirmwareRoundview.setVisibility(View.GONE);
            updateInfoFirmwareUpdateHint.setVisibility(View.GONE);
        }
        updateInfoFirmwareVersion.setText(getString(R.string.upgrade_current_version) + " : " + AppPrefs.firmwareVersion);
        // Concatenating with "" always hands setText a String, so an int value is shown as a
        // number rather than being taken by setText(int) as a string resource id.
        deviceVidTxt.setText(""+ AppPrefs.deviceVid);
        devicePidTxt.setText(""+ AppPrefs.devicePid);
    }


    /**
     * Same pattern as the firmware row, but driven by AppPrefs.isAppUpdateAvailable. The version text is
     * prefixed with the localized label.
     */
    private void refreshAppInfo() {
        String versionName = DeviceInfo.getVersionName(context);
        // No separator is added between the label and versionName, so any spacing has to come from
        // the string resource.
        updateInfoAppVersion.setText(getString(R.string.string_version) + versionName);
        boolean appUpdateAvailable = AppPrefs.isAppUpdateAvailable;
        if (appUpdateAvailable) {
            updateInfoAppRoundview.setVisibility(View.VISIBLE);
            updateInfoAppUpdateHint.setVisibility(View.VISIBLE);
        } else {
            updateInfoAppRoundview.setVisibility(View.GONE);
            updateInfoAppUpdateHint.setVisibility(View.GONE);
        }
    }

    @Override
    public void onUpgradeResponse(ResponseBean responseBean, String platform, String version, String appVersion) {
        String errorCode = responseBean.getErrorCode();
        String errorMessage = responseBean.getErrorMessage();
        if (responseBean instanceof UpdateAppInfoBean) {
            UpdateAppInfoBean updateAppInfoBean = (UpdateAppInfoBean) responseBean;
            // Only the first entry of the android list is used; an empty list gives none.
            UpdateAppInfoBean.AppInfoBean currentAppInfo = updateAppInfoBean.getAndroid().isEmpty() ? null : updateAppInfoBean.getAndroid().get(0);
            if (currentAppInfo != null) {
                UpdateAppInfoBean.AppInfoBean.AppDataBean data = currentAppInfo.getData();
                // Only the nested data object of that first entry is kept.
                updateAppManager.setAppDataBean(data);
            } else {
                Logger.logInfo("UpdateInfoActivity  currentAppInfo is null...... ");
            }
        } else if (responseBean instanceof UpdateDeviceInfoBean) {
            UpdateDeviceInfoBean updateDeviceInfoBean = (UpdateDeviceInfoBean) responseBean;
            updateAppManager.setUpdateDeviceInfo(updateDeviceInfoBean);
        } else if (responseBean instanceof DeviceUpgradeInfoBean) {
            DeviceUpgradeInfoBean deviceUpgradeInfoBean = (DeviceUpgradeInfoBean) responseBean;
            updateAppManager.setDeviceUpgradeInfo(deviceUpgradeInfoBean);
        } else if (responseBean instanceof UpdateLogBean) {
            UpdateLogBean updateLogBean = (UpdateLogBean) responseBean;
            // Any code other than "OK" skips setUpdateLog, so the log rows keep depending on
            // whatever the manager already holds.
            if (errorCode.equals("OK")) {
                updateAppManager.setUpdateLog(updateLogBean);
            } else {
                Logger.logInfo("--updateLogBean--result---"+errorMessage);
            }
        } else {
            Logger.logInfo(" onSuccess msg : error=" + errorCode + "--msg---" + errorMessage);
        }
    }

    @Override
    public void onError(Throwable t) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_update_info;
    }

    @Override
    public void initData() {
        updateAppManager = ServerHandler.getInstance().getUpdateController();
        updateHelper = FirmwareManager.getInstance();

        presenter = new UpdateInfoPresenter();
        presenter.attachView(this);
        presenter.requestAppUpdateInfo();
        presenter.requestDeviceUpdateInfo();
        // Vid, pid and firmware version are read from AppPrefs at the moment the request is made.
        presenter.requestDeviceUpgradeInfo(AppPrefs.deviceVid,
                AppPrefs.devicePid,
                AppPrefs.firmwareVersion);
        presenter.requestUpdateLog();

        refreshAppInfo();
        refreshFirmwareInfo();

        changeViewReceiver = new ChangeViewReceiver();
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.sagetech.mirror.changeview");

        // The flags overload of registerReceiver exists from API 26 on; older versions fall back
        // to the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(changeViewReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(changeViewReceiver, filter);
        }
    }

    /**
     * All five clickable rows end up here and are told apart by view id; intent is shared by the
     * two log cases.
     */
    @OnClick({R.id.update_info_back,
            R.id.update_info_app_version_layout,
            R.id.update_info_firmware_layout,
            R.id.update_app_log_layout,
            R.id.update_device_log_layout})
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.update_info_back:      // Back
                // Back does not just pop this screen: it starts RecordingActivity with
                // FLAG_ACTIVITY_NEW_TASK and then finishes.
                Intent intentToHome = new Intent(context, RecordingActivity.class);
                intentToHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentToHome);
                finish();
                break;
            case R.id.update_info_app_version_layout:
                // Passes true and this context to the controller, fetched from ServerHandler
                // rather than from updateAppManager.
                ServerHandler.getInstance().getUpdateController().startAppUpdateCheck(true, context);
                break;
            case R.id.update_info_firmware_layout:
                Intent intentDeviceUpgrade = new Intent(this, DeviceUpgradeActivity.class);
                startActivity(intentDeviceUpgrade);
                break;
            case R.id.update_app_log_layout:
                // The log screen opens only if a log was already stored by onUpgradeResponse;
                // otherwise a toast is shown. The "applog" extra makes UpdateLogInfoActivity show
                // the app list.
                UpdateInfoManager updateController = ServerHandler.getInstance().getUpdateController();
                if (updateController != null) {
                    UpdateLogBean updateLogBean = updateController.getUpdateLog();
                    if (updateLogBean != null){
                        intent = new Intent(this, UpdateLogInfoActivity.class);
                        intent.putExtra("updateType","applog");
                        startActivity(intent);
                    } else {
                        ToastUtil.getInstance().postToast(getString(R.string.update_no_information_toast));
                        Logger.logInfo("UpdateInfoActivity UpdateLogBean is null.............");
                    }
                } else {
                    Logger.logInfo("UpdateInfoActivity updateAppManager is null.............");
                }
                break;
            case R.id.update_device_log_layout:
                // Gated by the same getUpdateLog check as the app log row, because both lists come
                // from one UpdateLogBean; "devicelog" selects the device list.
                UpdateInfoManager updateController1 = ServerHandler.getInstance().getUpdateController();
                if (updateController1 != null) {
                    UpdateLogBean updateLogBean1 = updateController1.getUpdateLog();
                    if (updateLogBean1 != null) {

                        intent = new Intent(this, UpdateLogInfoActivity.class);
                        intent.putExtra("updateType","devicelog");
                        startActivity(intent);

                    } else {
                        ToastUtil.getInstance().postToast(getString(R.string.update_no_information_toast));
                        Logger.logInfo("UpdateInfoActivity UpdateLogBean is null.............");
                    }
                } else {
                    Logger.logInfo("UpdateInfoActivity updateAppManager is null.............");
                }
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        // Fills the @BindView fields and wires the @OnClick rows through
        // UpdateInfoActivity_ViewBinding.
        ButterKnife.bind(this);
        AppInitializer.initActivity(this);
        AppInitializer.setActivityOption(this, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, so the null check covers the case where initData did not run.
        if (changeViewReceiver != null) {
            unregisterReceiver(changeViewReceiver);
        }
    }
}
