/*
 * Runs on the UI thread once per countdown second and decides how an upgrade attempt ends. It
 * reads and writes the activity's package-private fields through timerTask.activity and keeps its
 * own counters on the shared UpgradeTimerTask. Each tick first checks for a write that has stopped
 * reporting progress and then for the overall timeout. After that it advances the bar during the
 * waiting phase, updates the back-button countdown, and polls AppPrefs.firmwareVersion for an
 * up-to-date device.
 */
package com.raltelio.mirrors.ui;

import android.text.TextUtils;

import com.raltelio.mirrors.R;
import com.raltelio.screenrecorder.ctrl.AppPrefs;
import com.raltelio.screenrecorder.ctrl.Logger;

import device.ServerHandler;

class UpgradeTickTask implements Runnable {

    final UpgradeTimerTask timerTask;

    @Override
    public void run() {
        // A tick queued before cancelCountdown still runs; the null timer makes it do nothing.
        if (timerTask.activity.countdownTimer == null) {
            return;
        }
        // The stall check runs only while writing (viewState 2) and only while elapsedSeconds is
        // below 22. Write progress resets writeTimeoutCount to 0, so the failure fires on the
        // ninth tick in a row without a callback, and handleWriteError then stops the timer.
        if (timerTask.activity.elapsedSeconds < 22 && timerTask.activity.viewState == 2) {
            if (timerTask.activity.writeTimeoutCount >= 8) {
                //写固件长时间无进度反馈，则提示写固件失败
                Logger.logInfo("write firmwate to device timeout......... ");
                timerTask.activity.reportUpgradeResult(timerTask.activity.serviceFirmwareVersion, "写入失败",timerTask.activity. progressPercent);
                timerTask.activity.handleWriteError();
            }
            timerTask.activity.writeTimeoutCount++;
        }

        String currentDevVer = AppPrefs.firmwareVersion;
        // Fires once, since resetBackButton cancels the timer; >= also catches a tick that reads
        // elapsedSeconds after two increments. A version that no longer needs updating counts as
        // success.
        if (timerTask.activity.elapsedSeconds >= timerTask.activity.timeoutSeconds) {
            timerTask.activity.resetBackButton();
            Logger.logInfo("upgrade firmware timeout  currentDevVer=" + currentDevVer + ",serviceFirmwareVer=" + timerTask.activity.serviceFirmwareVersion);
            if (!TextUtils.isEmpty(currentDevVer) && !timerTask.activity.firmwareChecker.isDeviceUpdatable(timerTask.activity.serviceFirmwareVersion, currentDevVer)) {
                timerTask.activity.finishUpgrade();
            } else {
                ServerHandler.getInstance().setUpdating(false);
                timerTask.activity.deviceController.onOtgUpdateState(false);
                // 2 is the viewRunning style, used here as for a finished step, with a timeout
                // hint rather than an error.
                timerTask.activity.setStateViews(timerTask.activity.devFirmwareUpgradeTitleTxt, timerTask.activity.devFirmwareUpgradeHintTxt, timerTask.activity.firmwareUpgradeStateImg, 2);
                timerTask.activity.setStatusText(timerTask.activity.getString(R.string.firmware_upgrade_timeout_hint), false);
                timerTask.activity.setProgress("100", 100);
            }
            return;
        }

        // 3 is stateWritten: the bar moves from 60 to 100 over the timeout, e.g. elapsed 50 of 100
        // gives 60 + 0.5 × 40 = 80.
        if (timerTask.activity.viewState == 3) {
            float addProgress = (timerTask.activity.stepWeight * 12) + ((float) timerTask.activity.elapsedSeconds / timerTask.activity.timeoutSeconds) * (timerTask.activity.stepWeight * 8);
            // The bar never moves backwards; a lower value is only logged.
            if (timerTask.progressValue > addProgress) {
                Logger.logInfo("progress is error   lastProgress  =" + timerTask.progressValue + ",progress=" + addProgress);
            } else {
                timerTask.activity.setProgress("" + (int) addProgress, addProgress);
                timerTask.progressValue = addProgress;
            }
            timerTask.progressTicks++;
        }
        timerTask.activity.devFirmwareBackText.setText(timerTask.activity.getString(R.string.str_back) + "(" + timerTask.activity.remainingSeconds + "s)");
        // Polling starts once the device reports a version again after writeFirmware has cleared
        // it.
        if (!TextUtils.isEmpty(AppPrefs.firmwareVersion)) {
            timerTask.versionChecks++;
            Logger.logInfo("---------checkVersion----------" + timerTask.versionChecks);
            boolean upToDate = !timerTask.activity.firmwareChecker.isDeviceUpdatable(timerTask.activity.serviceFirmwareVersion, AppPrefs.firmwareVersion);
            // At least three ticks with AppPrefs.firmwareVersion set must have passed before a matching version
            // ends the upgrade.
            if (upToDate && timerTask.versionChecks >= 3) {
                Logger.logInfo("upgrade finished");
                timerTask.activity.resetBackButton();
                timerTask.activity.finishUpgrade();
            }
        }
    }

    UpgradeTickTask(UpgradeTimerTask timeTask) {
        timerTask = timeTask;
    }
}
