package com.raltelio.mirrors.ui;

import java.util.TimerTask;

// Ticks once per second while the firmware upgrade runs and updates the screen on the UI thread.
class UpgradeTimerTask extends TimerTask {

    final DeviceUpgradeActivity activity;
    float progressValue = 0;
    int progressTicks = 0;
    int versionChecks = 0;

    UpgradeTimerTask(DeviceUpgradeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Counters change on the timer thread, while views are only touched in the posted
        // UpgradeTickTask.
        activity.elapsedSeconds++;
        activity.remainingSeconds--;
        activity.runOnUiThread(new UpgradeTickTask(this));
    }
}
