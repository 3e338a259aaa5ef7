/*
 * Informational screen whose only behavior is closing itself from a button.
 */
package com.raltelio.mirrors.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.raltelio.mirrors.R;
import com.raltelio.mirrors.base.BaseActivity;
import com.raltelio.screenrecorder.util.AppInitializer;

/**
 * Shown when the connected device reports itself as a model this app does not mirror (the TCL AR
 * device, vid 0x0e pid 0x415); DeviceSyncManager has already interrupted the accessory link by
 * then. Tells the user to use the device maker's own app; the button closes the screen.
 */
public class TCLApkDownActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_tcl_apk_down;
    }

    @Override
    public void initData() {
        // Runs inside super.onCreate, so the listener is set before AppInitializer.initActivity
        // runs.
        findViewById(R.id.tcl_apk_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after BaseActivity.onCreate has already set the layout, bound the views and run
        // initData.
        AppInitializer.initActivity(this);
    }
}
