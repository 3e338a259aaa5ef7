/*
 * Shows a privacy consent screen that cannot be dismissed without a choice, because touches
 * outside and the back key are both ignored. The content text gets a blue clickable span over the
 * link text, which opens PrivacyPolicyActivity. Agree saves true with AppPrefs.saveUmengInit,
 * calls NoopHooks.onDetach, sets result code 0xAE and finishes. Disagree saves false, finishes
 * every activity MainApplication tracks, and then finishes this one.
 */
package com.raltelio.mirrors.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltelio.mirrors.MainApplication;
import com.raltelio.mirrors.R;
import com.raltelio.screenrecorder.ctrl.AppPrefs;
import com.raltelio.screenrecorder.ui.PrivacyPolicyActivity;

import device.NoopHooks;

/**
 * 隐私弹框
 */
public class OpenPrivacyActivity extends Activity{

    /**
     * Holds this activity so the anonymous listeners and the inner span can start activities and
     * call helpers with it.
     */
    private Context context;
    private TextView privacyTextView;
    private Button agreeButton;
    private Button disagreeButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFinishOnTouchOutside(false);//在触点之外设为不结束
        setContentView(R.layout.activity_privacy);
        context = this;
        // bindViews must run before initViews, which dereferences all three views.
        bindViews();
        initViews();

    }

    private void bindViews(){
        privacyTextView = findViewById(R.id.tv_privacy);
        agreeButton = findViewById(R.id.btn_agree);
        disagreeButton = findViewById(R.id.btn_disagree);
    }

    private void initViews(){
        String text = getString(R.string.dialog_privacy_content);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);

        String privacyLink = getString(R.string.privacy_link_text);
        // indexOf finds the first match only, and the link text must occur in the content.
        // Example: content "Read the Privacy Policy" with link "Privacy Policy" gives start 9 and
        // exclusive end 23.
        int indexStart = text.indexOf(privacyLink);
        int indexEnd = indexStart + privacyLink.length();

        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.BLUE);
        spannableStringBuilder.setSpan(foregroundColorSpan, indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//设置字符颜色
        // Without LinkMovementMethod the span would be colored but the ClickableSpan would never
        // receive taps.
        privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        PrivacyLinkSpan ulsSpan = new PrivacyLinkSpan();
        spannableStringBuilder.setSpan(ulsSpan, indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//设置点击跳转
        privacyTextView.setText(spannableStringBuilder);

        agreeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                AppPrefs.saveUmengInit(true);
                NoopHooks.onDetach(context);
                // The caller receives this fixed code only if it started this activity for a
                // result.
                setResult(0xAE);
                finish();
            }
        });

        disagreeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                AppPrefs.saveUmengInit(false);
                //退出程序
                MainApplication.finishAllActivities();
                finish();
            }
        });
    }

    /**
     * Inner, non-static class, so onClick can use the outer context and startActivity.
     */
    class PrivacyLinkSpan extends ClickableSpan{
        @Override
        public void onClick(@NonNull View widget){
            Intent intent = new Intent(context, PrivacyPolicyActivity.class);
            startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds){
            ds.setColor(Color.BLUE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK){
            // Consuming the back key means only the two buttons can close the screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
