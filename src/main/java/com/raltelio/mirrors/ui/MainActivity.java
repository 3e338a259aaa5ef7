/*
 * Routes a launch to another screen and always finishes without showing UI of its own. A start
 * that only brings the task to the front finishes at once. Otherwise it picks
 * DeviceUpgradeActivity, RecordingActivity or WelcomeActivity from which activities
 * MainApplication reports open and whether ServerHandler is updating. Then it starts one of two
 * CtrlCenter timeouts, depending on whether the intent carries launcher source bounds.
 */
package com.raltelio.mirrors.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.raltelio.mirrors.MainApplication;
import com.raltelio.screenrecorder.ctrl.AppPrefs;
import com.raltelio.screenrecorder.ctrl.CtrlCenter;
import com.raltelio.screenrecorder.ctrl.Logger;
import com.raltelio.screenrecorder.ui.RecordingActivity;

import device.ServerHandler;

public class MainActivity extends AppCompatActivity {

    private void routeLaunchIntent(Intent intent) {
        // Launchers that pass the icon's bounds set this. Any other start is treated as coming
        // from another app, and that path also sets isUsbAoaConnected.
        if (intent.getSourceBounds() != null) {
            // from launcher
            Logger.logInfo("launcher启动");
            CtrlCenter.getInstance().startMirrorTimeout();
        } else {
            // launched by another app
            AppPrefs.isUsbAoaConnected = true;
            Logger.logInfo("未对接的app启动");
            CtrlCenter.getInstance().startUsbTimeout();
        }
    }

    private void openRecordingAndFinish() {
        Intent intent = new Intent(this, RecordingActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This early return skips both the routing and routeLaunchIntent, so no timeout is started
        // for this start.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        //是否是升级模式中
        ServerHandler.getInstance();
        // Routing: if Recording is not open, go to Welcome. If Recording is open, updating and the
        // upgrade screen is open, go to DeviceUpgrade. Every other case goes to Recording.
        if(MainApplication.isActivityOpen(RecordingActivity.class)){
            if (ServerHandler.getInstance().isUpdating()) {
                if(MainApplication.isActivityOpen(DeviceUpgradeActivity.class)){
                    Intent intent = new Intent(this, DeviceUpgradeActivity.class);
                    startActivity(intent);
                    finish();
                }else{
                    openRecordingAndFinish();
                }
            }else{
                openRecordingAndFinish();
            }
        }else {
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
            finish();
        }
        // This runs after finish() has already been called. finish only schedules the close, so
        // the timeout is still started.
        routeLaunchIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent gets no routing or timeout handling; routing happens only in onCreate.
        super.onNewIntent(intent);
    }
}
