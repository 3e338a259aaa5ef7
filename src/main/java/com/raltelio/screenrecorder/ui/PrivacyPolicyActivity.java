/*
 * A screen that shows a fixed layout and closes itself when its back control is tapped. It reads
 * no intent data and keeps no state of its own.
 */
package com.raltelio.screenrecorder.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.raltelio.screenrecorder.R;
import com.raltelio.screenrecorder.util.AppInitializer;

/**
 * Shows the privacy policy text (opened from the consent screen and the permission settings; no
 * extras). The back row closes it.
 */
public class PrivacyPolicyActivity extends Activity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        // Portrait only. Unlike AppInitializer.init, this leaves the display free to turn off
        // while the page is open.
        AppInitializer.initActivity(this);

        findViewById(R.id.privacy_policy_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
