/*
 * Drives the on-screen device firmware upgrade as a row of five steps (USB, download, write,
 * upgrade, finish), each drawn by setStateViews, with one progress bar. refreshViewState runs on
 * each resume until an upgrade starts. It checks the device link and compares the server version
 * with AppPrefs.firmwareVersion to decide whether the update button is enabled. A tap runs
 * upgradeDevFirmware, which either reuses a cached package or downloads one through startDownload;
 * writeFirmware then pushes the package to the device and starts a one-second countdown whose
 * ticks (UpgradeTimerTask posting UpgradeTickTask) read and write this activity's package-private
 * fields. The shared int viewState decides which callbacks still act, and the bar runs 0–30 for
 * the download, 30–60 for the write and 60–100 while waiting.
 */
package com.raltelio.mirrors.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.raltelio.mirrors.R;
import com.raltelio.mirrors.base.BaseActivity;
import com.raltelio.mirrors.bean.DeviceUpgradeInfoBean;
import com.raltelio.mirrors.ui.myview.HalfProgressBar;
import com.raltelio.screenrecorder.ctrl.CtrlCenter;
import com.raltelio.screenrecorder.ctrl.AppPrefs;
import com.raltelio.screenrecorder.ctrl.Logger;
import com.raltelio.screenrecorder.util.AppInitializer;
import com.raltelio.screenrecorder.util.ToastUtil;

import app.network.RetrofitClient;

import device.FirmwareManager;
import device.ServerHandler;
import device.UpdateInfoManager;
import device.message.DeviceSyncManager;

import java.util.Timer;

public class DeviceUpgradeActivity extends BaseActivity {
    @BindView(R.id.dev_upgrade_usb_layout)
    LinearLayout devUpgradeUsbLayout;
    @BindView(R.id.dev_upgrade_download_layout)
    LinearLayout devUpgradeDownloadLayout;
    @BindView(R.id.dev_upgrade_write_layout)
    LinearLayout devUpgradeWriteLayout;
    @BindView(R.id.dev_upgrade_in_progress_layout)
    LinearLayout devUpgradeInProgressLayout;
    @BindView(R.id.dev_upgrade_finish_layout)
    LinearLayout devUpgradeFinishLayout;

    @BindView(R.id.dev_firmware_scrollview)
    ScrollView devFirmwareScrollview;

    @BindView(R.id.firmware_update_txt_btn)
    TextView firmwareUpdateTxtBtn;
    @BindView(R.id.progress_num_layout)
    LinearLayout progressNumLayout;
    @BindView(R.id.progress_num_txt)
    TextView progressNumTxt;
    @BindView(R.id.firmware_update_state_txt)
    TextView firmwareUpdateStateTxt;

    @BindView(R.id.back_btn)
    LinearLayout backBtn;
    @BindView(R.id.dev_firmware_back_img)
    ImageView devFirmwareBackImg;
    @BindView(R.id.dev_firmware_back_text)
    TextView devFirmwareBackText;

    @BindView(R.id.dev_firmware_usb_state_img)
    ImageView usbStateImg;
    @BindView(R.id.dev_firmware_download_state_img)
    ImageView downloadStateImg;
    @BindView(R.id.dev_firmware_write_state_img)
    ImageView firmwareWriteStateImg;
    @BindView(R.id.dev_firmware_upgrade_state_img)
    ImageView firmwareUpgradeStateImg;
    @BindView(R.id.dev_firmware_finish_state_img)
    ImageView firmwareFinishStateImg;

    @BindView(R.id.my_progress_view)
    HalfProgressBar myProgressView;

    @BindView(R.id.dev_firmware_usb_title_txt)
    TextView devFirmwareUsbTitleTxt;
    @BindView(R.id.dev_firmware_download_title_txt)
    TextView devFirmwareDownloadTitleTxt;
    @BindView(R.id.dev_firmware_write_title_txt)
    TextView devFirmwareWriteTitleTxt;
    @BindView(R.id.dev_firmware_upgrade_title_txt)
    TextView devFirmwareUpgradeTitleTxt;
    @BindView(R.id.dev_firmware_finish_title_txt)
    TextView devFirmwareFinishTitleTxt;

    @BindView(R.id.dev_firmware_download_hint_txt)
    TextView devFirmwareDownloadHintTxt;
    @BindView(R.id.dev_firmware_write_hint_txt)
    TextView devFirmwareWriteHintTxt;
    @BindView(R.id.dev_firmware_upgrade_hint_txt)
    TextView devFirmwareUpgradeHintTxt;
    @BindView(R.id.dev_firmware_usb_hint_txt)
    TextView devFirmwareUsbHintTxt;

    @BindView(R.id.dev_firmware_download_help_txt)
    TextView devFirmwareDownloadHelpTxt;
    @BindView(R.id.dev_firmware_usb_help_txt)
    TextView devFirmwareUsbHelpTxt;
    @BindView(R.id.dev_firmware_write_help_txt)
    TextView devFirmwareWriteHelpTxt;
    @BindView(R.id.dev_firmware_upgrade_help_txt)
    TextView devFirmwareUpgradeHelpTxt;

    ServerHandler upgradeManager;
    UpdateInfoManager firmwareChecker;
    CtrlCenter deviceController;
    private CtrlCenter.IoStateListener ioStateListener;

    private FirmwareManager firmwareManager;
    private DeviceUpgradeInfoBean upgradeInfo;

    private Context context;
    /**
     * Holds 0 after a reset, plus values from both constant sets below, which overlap: 2 is both
     * viewRunning and stateRunning (writing), 3 is stateWritten and also viewFailed, and 4 is both
     * viewDone and stateFinished. onResume, the IO listener and the tick task compare against
     * these numbers.
     */
    int viewState = 0;

    private final int stateDownloading = 1;
    private final int stateRunning = 2;
    private final int stateWritten = 3;
    private final int stateFinished = 4;

    /**
     * Public static, so it can be read without an instance; it is set true at the end of
     * writeFirmware and cleared by resetBackButton.
     */
    public static boolean isUpgrading = false;
    public static boolean isActive = false;
    private boolean updateErrorFlag = false;
    /**
     * Set when the IO listener reports a disconnect during the write. The next refreshViewState
     * consumes it to show the disconnected hint instead of the mirror-stopped one, and
     * onIoConnected clears it.
     */
    private boolean deviceDisconnected = false;

    String serviceFirmwareVersion = "";
    private int versionDiff = 0;
    /**
     * Last percentage with a "%" suffix, kept current by setProgress and sent with every failure
     * report.
     */
    String progressPercent = "0%";

    /**
     * Style codes for setStateViews; any other value, including 0, falls through to the grey
     * default style.
     */
    private final int viewIdle = 1, viewRunning = 2, viewFailed = 3, viewDone = 4;
    /**
     * stepWeight scales all progress math: 6 × 5 = 30 ends the download share, 12 × 5 = 60 ends
     * the write, and the waiting phase adds up to 8 × 5 = 40. writeTimeoutCount counts ticks since
     * the last write-progress callback.
     */
    int stepWeight = 5, writeTimeoutCount = 0;

    Timer countdownTimer = null;
    /**
     * elapsedSeconds and remainingSeconds are advanced on the timer thread by UpgradeTimerTask and
     * read on the UI thread by UpgradeTickTask. timeoutSeconds starts at 100 and is replaced by
     * writeFirmware when the firmware manager reports more than 40.
     */
    int elapsedSeconds = 0, timeoutSeconds = 100, remainingSeconds = 0;

    /**
     * Nulling the field after cancel matters: tick tasks already posted to the UI thread check
     * countdownTimer for null and return, so no step runs after a stop.
     */
    private void cancelCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    /**
     * Only attaches a download listener. Callers either start the download themselves after this
     * call or rely on one already running, so the listener is in place before the first progress
     * event.
     */
    private void startDownload() {
        setStatusText(getString(R.string.firmware_download_running), false);
        firmwareChecker.setListener(new UpdateInfoManager.UpdateCallback() {
            @Override
            public void onProgress(final float current, final float total) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Maps download progress onto the first 30 points of the bar; e.g. 3 of 6
                        // units gives 0.5 × 30 = 15.
                        float pct = (current / total) * (stepWeight * 6);
                        setProgress((int) pct + "", pct);
                        // On completion the download row gets the finished style and viewState
                        // moves to 2, so onResume no longer resets the screen. The write starts
                        // straight away, and the listener is cleared afterwards so later events
                        // cannot start a second write.
                        if (current == total) {
                            setStateViews(devFirmwareDownloadTitleTxt, devFirmwareDownloadHintTxt, downloadStateImg, viewRunning);
                            viewState = viewRunning;
                            setProgress((stepWeight * 6) + "", stepWeight * 6);
                            writeFirmware();
                            firmwareChecker.setListener(null);
                        }
                    }
                });
            }

            @Override
            public void onFailure() {
                // Releases the updating flags and reports the failure on the callback thread
                // before switching to the UI thread.
                ServerHandler.getInstance().setUpdating(false);
                deviceController.onOtgUpdateState(false);
                reportUpgradeResult(serviceFirmwareVersion, "下载失败", progressPercent);
                Logger.logInfo("setViewState  downloadFailed.. currentState=" + viewState);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The screen is reset only while still in the download phase (viewIdle);
                        // if a write has already started, a late failure leaves the screen alone.
                        if (viewState == viewIdle) {
                            firmwareChecker.setListener(null);
                            refreshViewState();
                            setStatusText(getString(R.string.firmware_download_fail_tips), true);
                        }
                    }
                });
            }
        });
    }

    /**
     * Callable from any thread: the flag and the timer are cleared at once, and the back button is
     * re-enabled on the UI thread. The success, failure and timeout paths of the tick task and
     * handleWriteError all end the countdown through this method.
     */
    final void resetBackButton() {
        isUpgrading = false;
        cancelCountdown();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                devFirmwareBackImg.setImageResource(R.drawable.icon_back);
                devFirmwareBackText.setTextColor(ContextCompat.getColor(DeviceUpgradeActivity.this, R.color.white));
                devFirmwareBackText.setText(getString(R.string.str_back));
                backBtn.setClickable(true);
                backBtn.setEnabled(true);
                backBtn.setFocusable(true);
            }
        });
    }

    /**
     * Picks the title colour, hint colour and icon from stateType; hintTv may be null, as for the
     * finish row, which has no hint. On this screen a finished step is drawn with viewRunning and
     * the step under way with viewDone. For example, writeFirmware marks the write row viewDone
     * when it starts and viewRunning when the write reaches 100%.
     */
    final void setStateViews(TextView titleTv, TextView hintTv, ImageView iconImg, int stateType) {
        int titleColor, hintColor, imgResId;
        if (stateType == viewRunning) {
            titleColor = ContextCompat.getColor(this, R.color.color_12235e);
            hintColor = ContextCompat.getColor(this, R.color.color_6a7588);
            imgResId = R.drawable.icon_upgrading;
        } else if (stateType == viewFailed) {
            titleColor = ContextCompat.getColor(this, R.color.red);
            hintColor = ContextCompat.getColor(this, R.color.color_ef2e2e);
            imgResId = R.drawable.icon_upgrade_fail;
        } else if (stateType == viewDone) {
            titleColor = ContextCompat.getColor(this, R.color.color_upgrade_done_title);
            hintColor = ContextCompat.getColor(this, R.color.color_9ba4b7);
            imgResId = R.drawable.icon_upgrade_success;
        } else {
            titleColor = ContextCompat.getColor(this, R.color.color_353638);
            hintColor = ContextCompat.getColor(this, R.color.color_ef2e2e);
            imgResId = R.drawable.icon_textbox;
        }
        titleTv.setTextColor(titleColor);
        if (hintTv != null) {
            hintTv.setTextColor(hintColor);
        }
        iconImg.setImageResource(imgResId);
    }

    /**
     * Red for errors and white otherwise; each call replaces the previous message.
     */
    final void setStatusText(String status, boolean isError) {
        int color = isError ? ContextCompat.getColor(this, R.color.red) : ContextCompat.getColor(this, R.color.white);
        firmwareUpdateStateTxt.setText(status);
        firmwareUpdateStateTxt.setTextColor(color);
    }

    /**
     * Negative values are ignored. The label shows percent as given, without a sign, while
     * progressPercent keeps it with "%"; e.g. setProgress("", 0) empties the label and zeroes the
     * bar.
     */
    final void setProgress(String percent, float pct) {
        if (pct >= 0) {
            progressPercent = percent + "%";
            progressNumTxt.setText(percent);
            myProgressView.setProgress((int) pct);
        }
    }

    /**
     * showProgress true shows the text button and hides the percentage row, and false does the
     * reverse. enable only changes the button's colour and whether it takes clicks and focus.
     */
    private void setUpdateButton(boolean showProgress, boolean enable) {
        if (showProgress) {
            firmwareUpdateTxtBtn.setVisibility(View.VISIBLE);
            progressNumLayout.setVisibility(View.GONE);
        } else {
            firmwareUpdateTxtBtn.setVisibility(View.GONE);
            progressNumLayout.setVisibility(View.VISIBLE);
        }

        if (enable) {
            firmwareUpdateTxtBtn.setTextColor(ContextCompat.getColor(context, R.color.white));
            firmwareUpdateTxtBtn.setClickable(true);
            firmwareUpdateTxtBtn.setEnabled(true);
            firmwareUpdateTxtBtn.setFocusable(true);
        } else {
            firmwareUpdateTxtBtn.setTextColor(ContextCompat.getColor(context, R.color.color_b3ffffff));
            firmwareUpdateTxtBtn.setClickable(false);
            firmwareUpdateTxtBtn.setEnabled(false);
            firmwareUpdateTxtBtn.setFocusable(false);
        }
    }

    /**
     * Rebuilds the whole step list and decides what the user may do next; it runs from onResume
     * and after a failed download.
     */
    private void refreshViewState() {
        // Reset to 0 first, so a branch that returns early leaves onResume free to rebuild again
        // on the next resume.
        viewState = 0;
        setUpdateButton(true, false);
        setStateViews(devFirmwareUsbTitleTxt, devFirmwareUsbHintTxt, usbStateImg, viewIdle);
        setStateViews(devFirmwareDownloadTitleTxt, devFirmwareDownloadHintTxt, downloadStateImg, viewIdle);
        setStateViews(devFirmwareWriteTitleTxt, devFirmwareWriteHintTxt, firmwareWriteStateImg, viewIdle);
        setStateViews(devFirmwareUpgradeTitleTxt, devFirmwareUpgradeHintTxt, firmwareUpgradeStateImg, viewIdle);
        setStateViews(devFirmwareFinishTitleTxt, null, firmwareFinishStateImg, viewIdle);

        setProgress("", 0);

        devUpgradeUsbLayout.setVisibility(View.VISIBLE);
        devUpgradeDownloadLayout.setVisibility(View.VISIBLE);
        devFirmwareDownloadHintTxt.setText(getString(R.string.firmware_upgrade_download_hint));
        devUpgradeWriteLayout.setVisibility(View.VISIBLE);
        devFirmwareWriteHintTxt.setText(getString(R.string.firmware_upgrade_write_hint));
        devUpgradeInProgressLayout.setVisibility(View.VISIBLE);
        devUpgradeFinishLayout.setVisibility(View.VISIBLE);
        // The USB row is marked up front; the checks below switch it to the failure style if the
        // link or the device version is missing.
        setStateViews(devFirmwareUsbTitleTxt, devFirmwareUsbHintTxt, usbStateImg, viewDone);

        // When not recording, no versions are compared, the button stays disabled and the status
        // text explains why.
        if (CtrlCenter.getInstance().isRecording()) {
            // Below protocol 2 the package download already starts here, before any tap; from
            // protocol 2 on only a reported device version is required.
            if (CtrlCenter.getInstance().getProtocolVersion() < 2) {
                if (TextUtils.isEmpty(AppPrefs.firmwareVersion)) {
                    Logger.logInfo("mirror link is error not return device version..............");
                    setStateViews(devFirmwareUsbTitleTxt, devFirmwareUsbHintTxt, usbStateImg, viewFailed);
                    setStatusText(getString(R.string.connect_device_mirror_disconnect_tips), true);
                    return;
                }
                firmwareChecker.downloadDeviceUpgradePackage();
                setStateViews(devFirmwareUsbTitleTxt, devFirmwareUsbHintTxt, usbStateImg, viewRunning);
                // viewIdle (1) marks the download phase; startDownload's failure handler only
                // resets the screen in this state.
                viewState = viewIdle;
            } else {
                if (TextUtils.isEmpty(AppPrefs.firmwareVersion)) {
                    Logger.logInfo("ble link is error current device version is null...........");
                    setStateViews(devFirmwareUsbTitleTxt, devFirmwareUsbHintTxt, usbStateImg, viewFailed);
                    setStatusText(getString(R.string.dev_version_null_tips), true);
                    return;
                }
                setStateViews(devFirmwareUsbTitleTxt, devFirmwareUsbHintTxt, usbStateImg, viewRunning);
                viewState = viewIdle;
            }

            if (upgradeInfo != null) {
                serviceFirmwareVersion = upgradeInfo.getProductVersion();
                versionDiff = firmwareChecker.getUpdateIndex(serviceFirmwareVersion, AppPrefs.firmwareVersion);
                // isDeviceUpdatable decides between offering the update and showing the
                // latest-version result.
                boolean versionMismatch = firmwareChecker.isDeviceUpdatable(serviceFirmwareVersion, AppPrefs.firmwareVersion);
                if (versionMismatch) {
                    // While the device reports its MCU updating, the button stays disabled and a
                    // different hint is shown in red.
                    if (AppPrefs.isMcuOnUpdate) {
                        setUpdateButton(true, false);
                        setStatusText(getString(R.string.firmware_upgrade_update_btn_hint_2), true);
                    } else {
                        setUpdateButton(true, true);
                        setStatusText(getString(R.string.firmware_upgrade_update_btn_hint), false);
                    }
                } else {
                    // No update needed: every row gets the finished style, the bar shows 100, and
                    // viewState 4 stops onResume from rebuilding.
                    viewState = viewDone;
                    setStateViews(devFirmwareDownloadTitleTxt, devFirmwareDownloadHintTxt, downloadStateImg, viewRunning);
                    setStateViews(devFirmwareWriteTitleTxt, devFirmwareWriteHintTxt, firmwareWriteStateImg, viewRunning);
                    setStateViews(devFirmwareUpgradeTitleTxt, devFirmwareUpgradeHintTxt, firmwareUpgradeStateImg, viewRunning);
                    setStateViews(devFirmwareFinishTitleTxt, null, firmwareFinishStateImg, viewRunning);
                    setUpdateButton(false, false);
                    progressNumLayout.setVisibility(View.VISIBLE);
                    setProgress("100", 100);
                    setStatusText(getString(R.string.firmware_upgrade_latest_hint), false);
                }
            } else {
                // Without upgrade info the screen shows the same latest-version result as for an
                // up-to-date device.
                Logger.logInfo("getCurrentDeviceInfoBean is null...........");
                viewState = viewDone;
                setStateViews(devFirmwareDownloadTitleTxt, devFirmwareDownloadHintTxt, downloadStateImg, viewRunning);
                setStateViews(devFirmwareWriteTitleTxt, devFirmwareWriteHintTxt, firmwareWriteStateImg, viewRunning);
                setStateViews(devFirmwareUpgradeTitleTxt, devFirmwareUpgradeHintTxt, firmwareUpgradeStateImg, viewRunning);
                setStateViews(devFirmwareFinishTitleTxt, null, firmwareFinishStateImg, viewRunning);
                setUpdateButton(false, false);
                progressNumLayout.setVisibility(View.VISIBLE);
                setProgress("100", 100);
                setStatusText(getString(R.string.firmware_upgrade_latest_hint), false);
            }
        } else {
            // The flag is cleared as it is read, so the disconnected message shows once; later
            // resumes show the mirror-stopped hint.
            if (deviceDisconnected) {
                deviceDisconnected = false;
                setStateViews(devFirmwareUsbTitleTxt, devFirmwareUsbHintTxt, usbStateImg, viewFailed);
                setStatusText(getString(R.string.firmware_upgrade_device_disconnected_hint), true);
            } else {
                setStatusText(getString(R.string.firmware_upgrade_mirror_stop_hint), false);
            }
        }
    }

    /**
     * elapsedSeconds starts at 1 and remainingSeconds at timeoutSeconds. The first tick runs at
     * once, giving elapsed 2 and a label of 99s with the default 100. The timeout check
     * elapsedSeconds >= 100 is met on the 99th tick, about 98 seconds after start. The back button
     * stays disabled until resetBackButton.
     */
    private void startCountdown() {
        elapsedSeconds = 1;
        remainingSeconds = timeoutSeconds;
        devFirmwareBackImg.setImageResource(R.drawable.icon_back_none);
        devFirmwareBackText.setTextColor(ContextCompat.getColor(this, R.color.color_98ffffff));
        devFirmwareBackText.setText(getString(R.string.str_back) + "(" + remainingSeconds + "s)");
        backBtn.setClickable(false);
        backBtn.setEnabled(false);
        backBtn.setFocusable(false);
        countdownTimer = new Timer();
        // Schedules one tick per second starting now; each UpgradeTimerTask run posts an
        // UpgradeTickTask to the UI thread.
        countdownTimer.schedule(new UpgradeTimerTask(this), 0, 1000);
    }

    /**
     * Chooses between joining a running download, downloading afresh, or going straight to the
     * write when a valid cached package matches. startDownload is called before each
     * downloadDeviceUpgradePackage so the listener sees the first event.
     */
    private void upgradeDevFirmware() {
        ServerHandler.getInstance().setUpdating(true);
        setStateViews(devFirmwareDownloadTitleTxt, devFirmwareDownloadHintTxt, downloadStateImg, viewDone);
        setUpdateButton(false, false);
        progressNumLayout.setVisibility(View.VISIBLE);

        // A download is already running, so only the listener is attached.
        if (firmwareChecker.isDownloading()) {
            Logger.logInfo("DownloadDevUpdatePackageState  is true");
            startDownload();
            return;
        }

        Logger.logInfo("DownloadDevUpdatePackageState  is false");
        String saveDownloadDeviceInfo = AppPrefs.getDownloadVidpidDeviceVer();
        if (TextUtils.isEmpty(saveDownloadDeviceInfo)) {
            Logger.logInfo("upgradeDevFirmware  saveDownloadDeviceInfo is null.....");
            startDownload();
            firmwareChecker.downloadDeviceUpgradePackage();
            return;
        }

        // The cached record must split into exactly three "_" parts; anything else is wiped and
        // the package is downloaded again. E.g. "a_b_" splits into two parts because Java's split
        // drops trailing empty strings, so it counts as bad.
        String[] arr = saveDownloadDeviceInfo.split("_");
        if (arr == null || arr.length != 3) {
            Logger.logInfo("upgradeDevFirmware  saveDownloadDeviceInfo data is error.....");
            AppPrefs.saveDownloadVidpidDeviceVer("");
            startDownload();
            firmwareChecker.downloadDeviceUpgradePackage();
            return;
        }

        // The first part is the device version stored with the cached package. If the server
        // version is still an update for it, or isAgainDownloadDevice asks for it, the cache is
        // dropped.
        String downloadDeviceVer = arr[0];
        boolean cachedIsOlder = firmwareChecker.isDeviceUpdatable(serviceFirmwareVersion, downloadDeviceVer);
        boolean downloadAgain = firmwareChecker.isAgainDownloadDevice(
                serviceFirmwareVersion, downloadDeviceVer);
        if (cachedIsOlder || downloadAgain) {
            Logger.logInfo("save cache download device firmware version is error............");
            AppPrefs.saveDownloadVidpidDeviceVer("");
            startDownload();
            firmwareChecker.downloadDeviceUpgradePackage();
        } else {
            // Only a file that passes isFirmwareFileValid skips the download; the bar then jumps
            // to 30 as if the download had just finished.
            boolean ok = firmwareChecker.isFirmwareFileValid();
            if (ok) {
                viewState = viewRunning;
                setStateViews(devFirmwareDownloadTitleTxt, devFirmwareDownloadHintTxt, downloadStateImg, viewRunning);
                setProgress((stepWeight * 6) + "", stepWeight * 6);
                writeFirmware();
            } else {
                Logger.logInfo("upgradeDevFirmware isCheckedImageFileAndPatchFileMd5 is error...");
                AppPrefs.saveDownloadVidpidDeviceVer("");
                startDownload();
                firmwareChecker.downloadDeviceUpgradePackage();
            }
        }
    }

    /**
     * Clears the updating flags before the screen shows completion. It also resets
     * AppPrefs.isDeviceUpdateAvailable and sends the change-view broadcast.
     */
    final void finishUpgrade() {
        ServerHandler.getInstance().setUpdating(false);
        this.deviceController.onOtgUpdateState(false);
        // viewState 4 stops onResume from rebuilding the screen and makes the IO listener ignore
        // disconnects.
        viewState = viewDone;
        setStateViews(devFirmwareUpgradeTitleTxt, devFirmwareUpgradeHintTxt, firmwareUpgradeStateImg, viewRunning);
        setStateViews(devFirmwareFinishTitleTxt, null, firmwareFinishStateImg, viewRunning);
        setStatusText(getString(R.string.firmware_upgrade_restart_tips), false);
        setProgress("100", 100);
        AppPrefs.isDeviceUpdateAvailable = false;
        sendBroadcast(new Intent("com.sagetech.mirror.changeview"));
    }

    /**
     * Registers the write-progress listener before starting the write, so no early callback is
     * lost, then starts the countdown. Each progress callback resets writeTimeoutCount on the
     * caller's thread, which is how UpgradeTickTask tells a stalled write from a slow one.
     */
    private void writeFirmware() {
        this.deviceController.onOtgUpdateState(true);
        setStateViews(devFirmwareWriteTitleTxt, devFirmwareWriteHintTxt, firmwareWriteStateImg, viewDone);
        setStatusText(getString(R.string.firmware_writing_tips), false);

        this.deviceController.setProgressListener(new CtrlCenter.ProgressListener() {
            @Override
            public void onProgress(final float current, final float total) {
                writeTimeoutCount = 0;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        float value;
                        // The write fills 30 to 60: e.g. half written gives 30 + 0.5 × 5 × 6 = 45.
                        value = (stepWeight * 6) + (current / total) * stepWeight * 6.0F;
                        setProgress(((int) value) + "", value);

                        if (current == total) {
                            // Clearing AppPrefs.firmwareVersion keeps the tick's version check idle until it is
                            // set again, so a stale value cannot end the upgrade early.
                            AppPrefs.firmwareVersion = "";
                            setStateViews(devFirmwareWriteTitleTxt, devFirmwareWriteHintTxt, firmwareWriteStateImg, viewRunning);
                            // viewState 3 switches the tick task from stall detection to moving
                            // the bar from 60 towards 100 while the device finishes.
                            viewState = stateWritten;
                            setProgress(((stepWeight * 12)) + "", stepWeight * 12);
                            deviceController.setProgressListener(null);
                            setStateViews(devFirmwareUpgradeTitleTxt, devFirmwareUpgradeHintTxt, firmwareUpgradeStateImg, viewDone);
                            setStatusText(getString(R.string.firmware_reboot_tips), false);
                        }
                    }
                });
            }
        });
        firmwareManager.writeFirmware();
        // The timeout from FirmwareManager is used only when it is above 40 seconds; otherwise
        // timeoutSeconds keeps its current value, which is 100 on first use.
        int upgradeTimeout = firmwareManager.getUpgradeTimeout(serviceFirmwareVersion, AppPrefs.firmwareVersion);
        if (upgradeTimeout > 40) {
            timeoutSeconds = upgradeTimeout;
        }
        startCountdown();
        isUpgrading = true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        AppInitializer.init(this);
        Logger.logInfo("DeviceUpgradeActivity onCreate..............");
        updateErrorFlag = getIntent().getBooleanExtra("updateErrorCode", false);
        isActive = true;
    }

    /**
     * Drops the download, write and connection listeners so that late callbacks no longer update
     * this screen's views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ServerHandler.getInstance().setUpdating(false);
        this.deviceController.onOtgUpdateState(false);
        isActive = false;
        cancelCountdown();
        if (firmwareChecker != null) {
            firmwareChecker.setListener(null);
        }
        if (this.deviceController != null) {
            this.deviceController.setProgressListener(null);
            this.deviceController.unregisterIOStateListener(ioStateListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once a write has started (2), has completed (3) or the screen shows a final result (4),
        // returning to the activity keeps the current display instead of rebuilding it.
        if (viewState == stateRunning || viewState == stateWritten || viewState == stateFinished) {
            return;
        }
        Logger.logInfo("setViewState  onResume.. currentState=" + viewState);
        refreshViewState();
    }

    final void reportUpgradeResult(String firmwareVersion, String failReason, String progressPercent) {
        DeviceSyncManager.getInstance().reportUpgradeFail(firmwareVersion, failReason, progressPercent);
    }

    /**
     * Runs its body on the UI thread, so the tick task and the listeners may call it. The
     * resetBackButton call stops the countdown, which ends the stall checks, and the message
     * depends on AppPrefs.isMcuOnUpdate.
     */
    final void handleWriteError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ServerHandler.getInstance().setUpdating(false);
                deviceController.onOtgUpdateState(false);
                resetBackButton();
                deviceController.setProgressListener(null);
                setStateViews(devFirmwareWriteTitleTxt, devFirmwareWriteHintTxt, firmwareWriteStateImg, viewFailed);
                String msg = AppPrefs.isMcuOnUpdate ? getString(R.string.firmware_write_fail_tips_2) : getString(R.string.firmware_write_fail_tips);
                setStatusText(msg, true);
            }
        });
    }

    @OnClick({R.id.back_btn,R.id.dev_firmware_usb_help_txt, R.id.firmware_update_txt_btn, R.id.dev_firmware_download_help_txt, R.id.dev_firmware_write_help_txt,
            R.id.dev_firmware_upgrade_help_txt})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.firmware_update_txt_btn:
                // The update button needs RetrofitClient.enabled; otherwise it only shows a toast.
                if (!RetrofitClient.enabled) {
                    Logger.logInfo("upgrade device is error unsupported app ...........");
                    ToastUtil.getInstance().postToast(getString(R.string.unsupported_app_tips));
                    return;
                }
                upgradeDevFirmware();
                break;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_dev_firmware_upgrade;
    }

    @Override
    public void initData() {
        upgradeManager = ServerHandler.getInstance();
        if (upgradeManager == null) {
            finish();
        }
        firmwareChecker = upgradeManager.getUpdateController();

        upgradeInfo = firmwareChecker == null ? null : firmwareChecker.getDeviceUpgradeInfo();
        this.firmwareManager = FirmwareManager.getInstance();
        // The toast says the app is unsupported only when the upgrade info is missing and
        // RetrofitClient.enabled is false; any other missing piece gets the exit tip before
        // finish().
        if (firmwareChecker == null || upgradeInfo == null || firmwareManager == null) {
            if (upgradeInfo == null && !RetrofitClient.enabled) {
                ToastUtil.getInstance().postToast(getString(R.string.unsupported_app_tips));
                Logger.logInfo("DevFirmwareUpdateActivity deviceUpgradeInfoBean is null and ISUSEINGWEBSERVER is false.............");
            } else {
                ToastUtil.getInstance().postToast(getString(R.string.connect_device_exit_tips));
                Logger.logInfo("DevFirmwareUpdateActivity deviceUpgradeInfoBean is null.............");
            }
            finish();
        }

        deviceController = CtrlCenter.getInstance();
        // The listener is kept in a field so onDestroy can unregister the same instance.
        deviceController.registerIOStateListener(ioStateListener = new CtrlCenter.IoStateListener() {
            @Override
            public void onIoDisconnected() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // After the write has finished (3) or the upgrade has ended (4), a
                        // disconnect is not treated as an error.
                        if (viewState == stateWritten || viewState == stateFinished) {
                            return;
                        }
                        // Only a drop during the write counts as a failure: it is reported with
                        // the current percentage, and the flag makes the next refreshViewState
                        // show the disconnected hint.
                        if (viewState == stateRunning) {
                            deviceDisconnected = true;
                            if (devFirmwareBackImg != null) {
                                Logger.logInfo("writeing to device registerIOStateListener onDisconnected..............");
                                reportUpgradeResult(serviceFirmwareVersion, "设备断开", progressPercent);
                                handleWriteError();
                            }
                        }
                    }
                });
            }

            @Override
            public void onIoConnected() {
                deviceDisconnected = false;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is consumed and does nothing, so the screen can only be left
        // through back_btn, which startCountdown disables during an upgrade.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }
}
