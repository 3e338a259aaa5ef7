/*
 * Shows a modal message dialog whose title and text come from intent extras, with an optional USB
 * install hint image. onCreate binds the views, then calls shouldShowUsbHint, which also picks the
 * image by locale. The hint appears only when that check and the showUsbView extra are both true.
 * Opening the dialog records first use as done; the confirm button only closes it.
 */
package com.raltelio.screenrecorder.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.raltelio.screenrecorder.R;
import com.raltelio.screenrecorder.ctrl.AppPrefs;
import com.raltelio.screenrecorder.util.DeviceBrandUtil;

import java.util.Locale;

/**
 * 提示弹框
 */

public class HintDialogActivity extends Activity{


    private String title;
    private String hintMsg;
    private boolean showUsbView = false;

    private TextView titleView, messageView;

    private LinearLayout usbHintLayout;
    private ImageView usbImage;



    /**
     * Returns true only for an OPPO or vivo device whose release string is an integer above 10.
     * usbImage must be bound first, because the image is set here whatever the result.
     */
    private boolean shouldShowUsbHint(){
        boolean shouldShow = false;
        try {
            // A release such as "11" parses. A value like "8.1.0" throws NumberFormatException,
            // which is caught, so the result stays false and the locale image is never set.
            int sysVersion = Integer.valueOf(Build.VERSION.RELEASE);

            //国际化适配
            Locale curLocal = getResources().getConfiguration().locale;
            // Only an exact match with simplified Chinese (zh_CN) gets the Chinese image; every
            // other locale gets the English one.
            if(curLocal.equals(Locale.SIMPLIFIED_CHINESE)){
                usbImage.setImageResource(R.drawable.fister_install_usb_ch);
            }
            else {
                usbImage.setImageResource(R.drawable.fister_install_usb_en);
            }

            if(sysVersion > 10){
                shouldShow = DeviceBrandUtil.isOppo()||DeviceBrandUtil.isVivo();
            }
        }catch (Exception e){

        }
        return shouldShow;
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touching outside the dialog does not close it.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.dialog_hint);
        title = getIntent().getStringExtra("title");
        hintMsg = getIntent().getStringExtra("hintMsg");
        showUsbView = getIntent().getBooleanExtra("showUsbView", false);


        Button confirmBtn = findViewById(R.id.btn_confirm);
        titleView = findViewById(R.id.tv_hint_title);
        messageView = findViewById(R.id.txt_message);
        titleView.setText(title);
        messageView.setText(hintMsg);

        usbHintLayout = findViewById(R.id.ll_install_usb_hint2);
        usbImage = findViewById(R.id.iv_fister_install_usb);
        // shouldShowUsbHint comes first in the && so it always runs and sets the image, even when
        // showUsbView is false.
        if(shouldShowUsbHint()&&showUsbView){
            usbHintLayout.setVisibility(View.VISIBLE);
        }

        // Saved every time the dialog opens, not only when it is confirmed.
        AppPrefs.saveFirstUse(false);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });




    }
}
