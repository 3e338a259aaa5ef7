/*
 * Shows a dialog-styled activity that either explains permission setup or, when launched with
 * errorHint, shows a brand-specific error message; both paths lead to PermissionSetActivity.
 * onCreate reads the extra, clears the mirroring-suspended flag in AppPrefs, builds the UI, then
 * records that first use is over. In hint mode a Timer counts down from 5 on the go-to-settings
 * label and posts each update to the UI thread. cancelCountdown stops the Timer when the count
 * reaches zero and in onDestroy.
 */
package com.raltelio.screenrecorder.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.raltelio.screenrecorder.R;
import com.raltelio.screenrecorder.ctrl.AppPrefs;
import com.raltelio.screenrecorder.ctrl.Logger;
import com.raltelio.screenrecorder.util.DeviceBrandUtil;

import java.util.Timer;
import java.util.TimerTask;

public class SetHintDialog extends Activity {
    /**
     * Static and volatile so that other threads see the value once goToSettings sets it; this
     * class only ever writes true.
     */
    public static volatile boolean isGotoSetting = false;

    boolean errorHint = false;
    private Button goSetButton;
    private Button cancelButton;
    private Button confirmButton;
    private TextView titleText;
    private TextView hintText;
    private FrameLayout hintLayout;
    private LinearLayout errorLayout;
    private View hintView;
    /**
     * Seconds left, decremented on the Timer thread and read on the UI thread. It starts at 5, so
     * the label shows 5s, then 4s down to 1s, and plain text at 0.
     */
    private int countdown = 5;
    private Timer countdownTimer = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touching outside the dialog window does not finish the activity; it closes only through
        // its buttons or the system back action.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_set_hint_dialog);
        Logger.logInfo("open set error hint dialog...");
        Intent intent = getIntent();
        // A missing extra defaults to false, which selects the hint layout with the countdown.
        errorHint = intent.getBooleanExtra("errorHint", false);
        AppPrefs.isSuspendedWhileMirroring = false;
        initViews();

        // First use is cleared as soon as the dialog opens, whichever button the user then picks.
        AppPrefs.saveFirstUse(false);
    }

    /**
     * Nulling the field makes repeat calls no-ops, which matters because both the zero tick and
     * onDestroy call this.
     */
    private void cancelCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.logInfo("SetHintDialog  onDestroy.............");
        // Stops the Timer so that no further ticks post UI updates to a destroyed activity.
        cancelCountdown();
    }

    /**
     * Sets the flag before starting PermissionSetActivity, then finishes so this dialog does not
     * stay on the back stack.
     */
    private void goToSettings() {
        isGotoSetting = true;
        Intent setIntent = new Intent(this, PermissionSetActivity.class);
        startActivity(setIntent);
        finish();
    }

    private void initViews() {
        // 确保goSetButton也被初始化
        cancelButton = findViewById(R.id.dialog_cancel_btn);
        confirmButton = findViewById(R.id.dialog_confirm_btn);
        goSetButton = findViewById(R.id.dialog_go_set_btn);
        titleText = findViewById(R.id.dialog_title);
        hintText = findViewById(R.id.dialog_error_hint_txt);
        hintLayout = findViewById(R.id.dialog_set_one_layout);
        errorLayout = findViewById(R.id.dialog_set_two_layout);
        hintView = findViewById(R.id.dialog_set_view);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        goSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToSettings();
            }
        });

        // Confirm and go-set both lead to goToSettings.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToSettings();
            }
        });

        // 根据是否是错误提示来调整UI
        if (errorHint) {
            errorLayout.setVisibility(View.VISIBLE);
            hintLayout.setVisibility(View.GONE);
            titleText.setText(getString(R.string.error_hint_title));
            String errorHintText;
            // Xiaomi is checked first, then Huawei, otherwise the generic text; the hint branch
            // below uses the same order.
            if (DeviceBrandUtil.isXiaomi()) {
                errorHintText = getString(R.string.error_hint_xiaomi_txt);
            } else if (DeviceBrandUtil.isHuawei()) {
                errorHintText = getString(R.string.error_hint_huawei_txt);
            } else {
                errorHintText = getString(R.string.error_hint_txt);
            }
            hintText.setText(errorHintText);
        } else {
            errorLayout.setVisibility(View.GONE);
            hintLayout.setVisibility(View.VISIBLE);
            titleText.setText(getString(R.string.hint_set_title));

            String hintTextStr;
            if (DeviceBrandUtil.isXiaomi()) {
                hintTextStr = getString(R.string.permission_set_xiaomi_hint_txt);
            } else if (DeviceBrandUtil.isHuawei()) {
                hintTextStr = getString(R.string.permission_set_huawei_hint_txt);
            } else {
                hintTextStr = getString(R.string.permission_set_hint_txt);
            }
            hintText.setText(hintTextStr);
            hintView.setVisibility(View.VISIBLE);

            // The first label shows the full 5 seconds, before any tick has run.
            goSetButton.setText(getString(R.string.go_to_set)+ "（" + countdown + "s）");

            // 启动倒计时
            countdownTimer = new Timer();
            // The first tick comes after 1000 ms, then one every 1000 ms. The decrement runs on
            // the Timer thread, and the label is rewritten through runOnUiThread because views may
            // only be touched on the UI thread.
            countdownTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    countdown--;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // At zero the Timer is cancelled inside the UI callback, hintView is
                            // hidden and the seconds suffix is dropped.
                            if (countdown == 0) {
                                cancelCountdown();
                                hintView.setVisibility(View.GONE);
                                goSetButton.setText(getString(R.string.go_to_set));
                            } else {
                                goSetButton.setText(getString(R.string.go_to_set) + "（" + countdown + "s）");
                            }
                        }
                    });
                }
            }, 1000, 1000);
        }
    }
}
