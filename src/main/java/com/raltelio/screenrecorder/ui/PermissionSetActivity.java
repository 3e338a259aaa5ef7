/*
 * Guides the user through battery-whitelist, power-saving and background-run settings, with the
 * copy chosen by device brand. onCreate sets the context field and the layout, then initViews
 * binds the views, fills the three hint sections and wires each button to a system settings
 * screen. For Chinese locales each section highlights one phrase with spans placed by searching
 * for marker text. On Huawei/Honor the background-run button first opens a two-page illustrated
 * dialog held in huaweiDialog, which is dismissed before any replacement and in onDestroy.
 * onResume re-reads the whitelist state every time the user comes back.
 */
package com.raltelio.screenrecorder.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.raltelio.screenrecorder.R;
import com.raltelio.screenrecorder.util.BatteryWhitelistUtil;
import com.raltelio.screenrecorder.util.SettingsLauncher;
import com.raltelio.screenrecorder.util.AppInitializer;

import java.util.Locale;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class PermissionSetActivity extends Activity {

    /**
     * Set to the activity itself in onCreate; every helper reads resources and launches settings
     * through it, so none of them may run before onCreate assigns it.
     */
    private Context context;
    LinearLayout backLayout;
    TextView batteryOkText;
    Button ignoreBatteryButton, forkRunningButton, powerButton;
    TextView batteryHintText, forkHintText, powerHintText;
    LinearLayout privacyLayout, forkLayout;
    TextView powerText, ignoreText, forkText;
    /**
     * Bound only while the Huawei dialog is being built; they point at views inside the current
     * dialog and are reassigned on each showHuaweiDialog call.
     */
    private TextView huaweiHintText1;
    private TextView huaweiHintText2;
    private String appName;
    /**
     * Holds at most one guide dialog; dismissDialog clears it so a repeated tap or onDestroy never
     * leaves an old window showing.
     */
    private Dialog huaweiDialog;

    /**
     * The null check plus resetting the field lets the close button, the set button,
     * showHuaweiDialog and onDestroy all call this in any order, any number of times.
     */
    private void dismissDialog() {
        if (huaweiDialog != null) {
            huaweiDialog.dismiss();
            huaweiDialog = null;
        }
    }

    /**
     * Chooses the battery-whitelist copy by brand and also toggles forkLayout, so the separate
     * background-run section appears only on Huawei/Honor. For Chinese the phrase between the two
     * markers is recolored, enlarged 1.2x and bolded. Other locales skip the spans and show plain
     * text, because the index lookups rely on Chinese marker text.
     */
    private void updateBatteryHint() {
        String lan = Locale.getDefault().getLanguage();
        String str;
        int startPos = 0;
        int endPos = 0;
        if (BatteryWhitelistUtil.isHuaweiOrHonor()) {
            str = context.getString(R.string.permission_set_hint_text_3);
            // startPos is the first occurrence of the opening marker and endPos the first
            // occurrence of the closing one; SPAN_EXCLUSIVE_EXCLUSIVE covers [startPos, endPos).
            // The zh resource must contain both markers, with the start before the end, or setSpan
            // throws.
            startPos = str.indexOf("允许");
            endPos = str.indexOf("忽");
            batteryHintText.setText(String.format(context.getString(R.string.permission_set_hint_text_4), appName));
            forkLayout.setVisibility(View.VISIBLE);
        } else {
            str = context.getString(R.string.permission_set_hint_text_5);
            startPos = str.indexOf("允许");
            endPos = str.indexOf("后");
            batteryHintText.setText(String.format(context.getString(R.string.permission_set_hint_text_6), appName, appName));
            forkLayout.setVisibility(View.GONE);
        }
        // Only the language code is compared, so zh-CN and zh-TW both take the highlighted branch.
        if (lan.equals("zh")) {
            SpannableString spannableString = new SpannableString(str);
            ForegroundColorSpan fcs = new ForegroundColorSpan(context.getColor(R.color.hint_txt_main));
            spannableString.setSpan(fcs, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.2f);
            spannableString.setSpan(sizeSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ignoreText.setText(spannableString);
        } else {
            ignoreText.setText(str);
        }
    }

    /**
     * Formats the first dialog step with appName. For Chinese it then highlights the phrase
     * between the markers and replaces the characters from the dash up to the full-width comma
     * with the small logo drawable.
     */
    private void updateHuaweiHint() {
        String lan = Locale.getDefault().getLanguage();

        String str = String.format(context.getString(R.string.dialog_huawei_hint_text_1), appName);
        if (lan.equals("zh")) {
            int startPos = str.indexOf("关闭");
            int endPos = str.indexOf("】");
            SpannableString spannableString = new SpannableString(str);
            ForegroundColorSpan fcs = new ForegroundColorSpan(context.getColor(R.color.hint_txt_main));
            spannableString.setSpan(fcs, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.2f);
            spannableString.setSpan(sizeSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Bounds must be set before wrapping the drawable in an ImageSpan; a freshly loaded
            // drawable has empty bounds and would draw nothing. The intrinsic size keeps the logo
            // at its resource dimensions.
            Drawable drawable = context.getResources().getDrawable(R.drawable.small_mirroring_logo);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // ALIGN_BASELINE rests the logo's bottom on the text baseline. The replaced range is
            // [index of '-', index of '，'), so the comma itself stays visible.
            spannableString.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), str.indexOf("-"), str.indexOf("，"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            huaweiHintText1.setText(spannableString);
        } else {
            huaweiHintText1.setText(str);
        }
    }

    /**
     * Uses the same highlight pattern as the first step, for the second dialog page; no appName is
     * formatted into this text.
     */
    private void updateHuaweiSecondHint() {
        String lan = Locale.getDefault().getLanguage();

        String str = context.getString(R.string.dialog_huawei_hint_text_2);
        if (lan.equals("zh")) {
            int startPos = str.indexOf("打开");
            int endPos = str.indexOf("【");
            SpannableString spannableString = new SpannableString(str);
            ForegroundColorSpan fcs = new ForegroundColorSpan(context.getColor(R.color.hint_txt_main));
            spannableString.setSpan(fcs, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.2f);
            spannableString.setSpan(sizeSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            huaweiHintText2.setText(spannableString);
        } else {
            huaweiHintText2.setText(str);
        }
    }

    /**
     * Fills the background-run section with the same two resources that updateBatteryHint uses off
     * Huawei/Honor. The section is only visible when updateBatteryHint has shown forkLayout.
     */
    private void updateForkHint() {
        String lan = Locale.getDefault().getLanguage();

        forkHintText.setText(String.format(context.getString(R.string.permission_set_hint_text_6), appName, appName));
        String str = context.getString(R.string.permission_set_hint_text_5);
        if (lan.equals("zh")) {
            int startPos = str.indexOf("允许");
            int endPos = str.indexOf("后");
            SpannableString spannableString = new SpannableString(str);
            ForegroundColorSpan fcs = new ForegroundColorSpan(context.getColor(R.color.hint_txt_main));
            spannableString.setSpan(fcs, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.2f);
            spannableString.setSpan(sizeSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            forkText.setText(spannableString);
        } else {
            forkText.setText(str);
        }
    }

    /**
     * Whitelisted shows the OK label and hides the request button; otherwise the reverse. Called
     * from onResume, so the result of the system prompt shows when the user returns.
     */
    private void updateIgnoreBatteryState() {
        if (BatteryWhitelistUtil.isIgnoringBatteryOptimizations(context)) {
            batteryOkText.setVisibility(View.VISIBLE);
            ignoreBatteryButton.setVisibility(View.GONE);
        } else {
            batteryOkText.setVisibility(View.GONE);
            ignoreBatteryButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks the power-saving copy by brand: Xiaomi is tested first, then Huawei/Honor, then a
     * generic title. The generic title's detail line is extended for vivo or Oppo, or formatted
     * with appName for every other brand. Each branch sets its own marker pair for the zh
     * highlight, while powerHintText always gets the detail line unstyled.
     */
    private void updatePowerHint() {
        String lan = Locale.getDefault().getLanguage();
        String str, str2;
        int startPos = 0;
        int endPos = 0;
        if (BatteryWhitelistUtil.isXiaomi()) {
            str = context.getString(R.string.permission_set_xiaomi_hint1_text);
            str2 = String.format(context.getString(R.string.permission_set_xiaomi_hint2_text), appName);
            startPos = str.indexOf("开启");
            endPos = str.indexOf("【");
        } else if (BatteryWhitelistUtil.isHuaweiOrHonor()) {
            str = context.getString(R.string.permission_set_huawei_hint_text_1);
            str2 = String.format(context.getString(R.string.permission_set_huawei_hint_text_2), appName);
            startPos = str.indexOf("开启");
            endPos = str.indexOf("电");
        } else {
            str = context.getString(R.string.permission_set_hint_text_1);
            if (BatteryWhitelistUtil.isVivo()) {
                // vivo and Oppo join a shared prefix with a brand-specific suffix instead of
                // formatting appName into the text.
                str2 = context.getString(R.string.permission_set_backrun_hint_text_2) + context.getString(R.string.permission_set_vivo_backrun_hint_text_2);
            } else if (BatteryWhitelistUtil.isOppo()) {
                str2 = context.getString(R.string.permission_set_backrun_hint_text_2) + context.getString(R.string.permission_set_oppo_backrun_hint_text_2);
            } else {
                str2 = String.format(context.getString(R.string.permission_set_hint_text_2), appName);
            }
            startPos = str.indexOf("关闭");
            endPos = str.indexOf("电");
        }
        powerHintText.setText(str2);
        if (lan.equals("zh")) {
            SpannableString spannableString = new SpannableString(str);
            ForegroundColorSpan fcs = new ForegroundColorSpan(context.getColor(R.color.hint_txt_main));
            spannableString.setSpan(fcs, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.2f);
            spannableString.setSpan(sizeSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            powerText.setText(spannableString);
        } else {
            powerText.setText(str);
        }
    }

    /**
     * Builds a two-page guide: page one shows first, Next swaps to page two, and Set closes the
     * dialog before opening background-run settings. Any earlier dialog is dismissed first so that
     * only one exists.
     */
    private void showHuaweiDialog() {
        dismissDialog();
        huaweiDialog = new Dialog(context, R.style.MyDialog);

        huaweiDialog.setContentView(R.layout.dialog_huawei_fork_run);
        ImageView closeImage = huaweiDialog.findViewById(R.id.dialog_huawei_close_img);
        LinearLayout oneLayout = huaweiDialog.findViewById(R.id.dialog_huawei_one_layout);
        GifImageView gifImageView1 = huaweiDialog.findViewById(R.id.dialog_huawei_hint_img1);
        Button nextButton = huaweiDialog.findViewById(R.id.dialog_huawei_next_btn);
        LinearLayout twoLayout = huaweiDialog.findViewById(R.id.dialog_huawei_two_layout);
        GifImageView gifImageView2 = huaweiDialog.findViewById(R.id.dialog_huawei_hint_img2);
        Button setButton = huaweiDialog.findViewById(R.id.dialog_huawei_set_btn);
        // These fields must be bound before updateHuaweiHint and updateHuaweiSecondHint run, since
        // both write into them.
        huaweiHintText1 = huaweiDialog.findViewById(R.id.dialog_huawei_hint_txt_1);
        huaweiHintText2 = huaweiDialog.findViewById(R.id.dialog_huawei_hint_txt_2);
        updateHuaweiHint();
        updateHuaweiSecondHint();
        // The casts assume the layout gives both GifImageViews a GIF resource; any other drawable
        // would throw ClassCastException. Each animation is limited to 6 loops.
        GifDrawable gifDrawable1 = (GifDrawable) gifImageView1.getDrawable();
        GifDrawable gifDrawable2 = (GifDrawable) gifImageView2.getDrawable();
        gifDrawable1.setLoopCount(6);
        gifDrawable2.setLoopCount(6);

        // Page one is forced visible whatever the layout defaults are.
        oneLayout.setVisibility(View.VISIBLE);
        twoLayout.setVisibility(View.GONE);

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                oneLayout.setVisibility(View.GONE);
                twoLayout.setVisibility(View.VISIBLE);
            }
        });

        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before launching, so it is already gone when the user
                // returns from settings.
                dismissDialog();
                SettingsLauncher.openBackgroundRunSettings(context);
            }
        });

        huaweiDialog.show();
    }

    /**
     * Binds the views, fills all three hint sections, then wires the buttons. It relies on
     * setContentView and the context assignment in onCreate having run first.
     */
    public void initViews() {
        appName = getString(R.string.app_name);
        backLayout = findViewById(R.id.permission_set_back);
        ignoreBatteryButton = findViewById(R.id.permission_set_ignore_battery);
        batteryOkText = findViewById(R.id.permission_set_battery_ok);
        forkRunningButton = findViewById(R.id.permission_set_fork_running);
        powerButton = findViewById(R.id.permission_set_power_btn);

        powerHintText = findViewById(R.id.permission_set_power_hint_txt);
        batteryHintText = findViewById(R.id.permission_set_battery_hint_txt);
        forkHintText = findViewById(R.id.permission_set_fork_hint_txt);
        powerText = findViewById(R.id.permission_set_power_txt);
        ignoreText = findViewById(R.id.permission_set_ignore_text);
        forkText = findViewById(R.id.permission_set_fork_txt);

        forkLayout = findViewById(R.id.permission_set_fork_layout);
        privacyLayout = findViewById(R.id.permission_set_privacy_layout);

        updatePowerHint();
        updateBatteryHint();
        updateForkHint();

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BatteryWhitelistUtil.openPowerSettings(context, appName);
            }
        });

        forkRunningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Huawei/Honor get the illustrated guide before settings open; other brands go
                // straight to the settings launcher.
                if (BatteryWhitelistUtil.isHuaweiOrHonor()) {
                    showHuaweiDialog();
                } else {
                    SettingsLauncher.openBackgroundRunSettings(context);
                }
            }
        });

        ignoreBatteryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BatteryWhitelistUtil.requestIgnoreBatteryOptimizations(context);
            }
        });

        privacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, PrivacyPolicyActivity.class));
            }
        });
    }

    /**
     * The context and the layout must be set before initViews, which looks up views and reads
     * resources through them.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.activity_permission_set);
        AppInitializer.initActivity(this);

        initViews();
    }

    /**
     * Battery state is re-read on every resume rather than once, because the whitelist can change
     * while the user is in system settings.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateIgnoreBatteryState();
    }

    /**
     * Dismissing before super.onDestroy keeps the dialog's window from staying attached to a
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        dismissDialog();
        super.onDestroy();
    }
}
