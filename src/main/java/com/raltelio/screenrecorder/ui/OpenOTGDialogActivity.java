/*
 * Shows a modal prompt with an animated GIF asking the user to turn on OTG. Both buttons store the
 * current time with AppPrefs.saveOtgUseTime before closing; the settings button first opens the
 * system settings screen. The checkbox saves its state through saveOtgNoImportant whenever it
 * changes.
 */
package com.raltelio.screenrecorder.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;

import com.raltelio.screenrecorder.R;
import com.raltelio.screenrecorder.ctrl.AppPrefs;

import pl.droidsonroids.gif.GifImageView;

public class OpenOTGDialogActivity extends Activity{


    private GifImageView gifImage;
    private Button setButton;
    private Button closeButton;

    private CheckBox otgCheckBox;


    public void initViews(){
        gifImage = findViewById(R.id.open_otg_hint_img);
        closeButton = findViewById(R.id.open_otg_close_btn);
        setButton = findViewById(R.id.open_otg_set_btn);
        otgCheckBox =  findViewById(R.id.open_otg_check);


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPrefs.saveOtgUseTime(System.currentTimeMillis());
                finish();
            }
        });

        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPrefs.saveOtgUseTime(System.currentTimeMillis());
                // Opens the general settings screen by its action string. FLAG_ACTIVITY_NEW_TASK
                // starts it in its own task.
                Intent intent= new Intent("android.settings.SETTINGS");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // The dialog finishes right after launching settings, so it is not shown again
                // when the user returns.
                finish();
            }
        });

        otgCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved on every toggle, not only when a button is pressed, so unchecking reverses
                // it.
                AppPrefs.saveOtgNoImportant(isChecked);
            }
        });
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before super.onCreate, so touches outside the prompt never close it.
        setFinishOnTouchOutside(false);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_open_otg);
        initViews();
    }
}
