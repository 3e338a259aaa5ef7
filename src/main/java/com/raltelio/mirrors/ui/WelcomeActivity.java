/*
 * Entry screen that leads into recording. When the AppPrefs check in initData is false it opens
 * OpenPrivacyActivity and waits for a result; otherwise it waits two seconds. Both paths end in
 * enterRecording, which starts the recording side and then closes this screen.
 */
package com.raltelio.mirrors.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.Nullable;

import butterknife.ButterKnife;

import com.raltelio.mirrors.R;
import com.raltelio.mirrors.base.BaseActivity;
import com.raltelio.screenrecorder.ctrl.AppPrefs;
import com.raltelio.screenrecorder.ctrl.CtrlCenter;
import com.raltelio.screenrecorder.service.MainService;
import com.raltelio.screenrecorder.ui.RecordingActivity;
import com.raltelio.screenrecorder.util.AppInitializer;

public class WelcomeActivity extends BaseActivity {

    private Context     context;
    /**
     * Built during construction on the main thread, so its posts run there; kept as a field so
     * onDestroy can clear what it holds.
     */
    private Handler handler = new Handler();

    private void enterRecording() {
        // CtrlCenter receives the application context, which outlives this activity.
        CtrlCenter.getInstance().init(getApplicationContext());
        Intent mainService = new Intent(this, MainService.class);
        // From API 26 startForegroundService is used; the platform then expects the started
        // service to call startForeground shortly afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(mainService);
        } else {
            startService(mainService);
        }
        Intent recordingIntent = new Intent(context, RecordingActivity.class);
        startActivity(recordingIntent);
        // Finishing here means Back from the recording screen does not come back to this screen.
        finish();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_welcome;
    }

    @Override
    public void initData() {
        if (!AppPrefs.isUmengInit()){
            Intent intent = new Intent(context, OpenPrivacyActivity.class);
            // Only resultCode is checked on return, not this request code. Any other result, such
            // as RESULT_CANCELED when the user backs out, leaves this screen up with nothing
            // scheduled.
            startActivityForResult(intent, 174);
        }else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    enterRecording();
                }
            }, 2000);}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the privacy screen answers with 174 once the user has agreed
        if (resultCode == 174) {
            enterRecording();
        }
    }

    /**
     * Activity methods overriding
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        context = this;
        // Here this runs before super.onCreate, while UpdateInfoActivity calls it after.
        AppInitializer.setActivityOption(this, true);
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        AppInitializer.initActivity(this);
    }

    /**
     * Leaving within the two seconds drops the delayed entry, so it neither holds this screen nor
     * starts the service and the recording screen after exit.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
