/*
 * Dialog-style activity for a forced device upgrade. It hides the title bar, binds its views, and
 * ignores both touches outside the window and the back key, so only its two buttons can close it.
 * Update starts DeviceUpgradeActivity and closes the dialog; cancel just closes it.
 */
package com.raltelio.mirrors.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.raltelio.mirrors.R;
import com.raltelio.mirrors.base.BaseActivity;

import device.FirmwareManager;

/**
 * 固件强制升级对话框
 */
public class DevForceUpdateDialogActivity extends BaseActivity {

    @BindView(R.id.forceUpdateDevUpdateBtn)
    Button forceUpdateDevUpdateBtn;
    @BindView(R.id.textview)
    TextView textview;
    @BindView(R.id.forceUpdateDevCancelBtn)
    Button forceUpdateDevCancelBtn;
    @BindView(R.id.findUpDialogBtnLayout)
    LinearLayout findUpDialogBtnLayout;
    private FirmwareManager firmwareManager;

    @OnClick({R.id.forceUpdateDevCancelBtn, R.id.forceUpdateDevUpdateBtn})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.forceUpdateDevCancelBtn:
                // Cancel closes the dialog without starting anything.
                finish();
                break;
            case R.id.forceUpdateDevUpdateBtn:
                startActivity(new Intent(this, DeviceUpgradeActivity.class));
                // Finishing after startActivity removes the dialog from the back stack, so
                // returning from the upgrade screen does not show it again.
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate because Android rejects window feature requests once
        // content has been added.
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Must run once the content view exists, because the generated binding looks up each view
        // by id and throws if a required one is absent.
        ButterKnife.bind(this);
        setFinishOnTouchOutside(false);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_usb_version_up_up_dialog;
    }

    @Override
    public void initPresenter() {
        firmwareManager =  FirmwareManager.getInstance();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key so the dialog cannot be dismissed that way; every other key falls
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 拦截返回按钮
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
