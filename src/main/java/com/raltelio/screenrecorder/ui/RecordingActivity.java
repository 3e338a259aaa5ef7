/*
 * Runs the main screen of a screen-mirroring recorder. It shows the link state and, while
 * recording, lets the user change mirror mode, quality and output resolution, forwarding each
 * change to the CtrlCenter recorder and DeviceSyncManager singletons. onCreate fetches both
 * singletons, binds views, registers recorder, I/O, projection and state callbacks plus four
 * broadcast receivers, and reads the attached displays; onDestroy undoes these registrations,
 * resets AppPrefs and shuts the recorder down. Most decisions read and write static AppPrefs
 * state, which broadcasts, USB events and dialogs update and refreshAllStates redraws on resume
 * and on each device-state broadcast. Capture consent goes through startActivityForResult with
 * code 101 to onActivityResult, which starts ScreenRecordService with the granted result.
 */
package com.raltelio.screenrecorder.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.raltelio.screenrecorder.R;
import com.raltelio.screenrecorder.ble.BleController;
import com.raltelio.screenrecorder.ctrl.AppPrefs;
import com.raltelio.screenrecorder.ctrl.CtrlCenter;
import com.raltelio.screenrecorder.ctrl.Logger;
import com.raltelio.screenrecorder.service.MainService;
import com.raltelio.screenrecorder.service.ScreenRecordService;
import com.raltelio.screenrecorder.service.ServiceConnector;
import com.raltelio.screenrecorder.util.AppInitializer;
import com.raltelio.screenrecorder.util.DeviceBrandUtil;
import com.raltelio.screenrecorder.util.DeviceIdUtil;
import com.raltelio.screenrecorder.util.DeviceInfo;
import com.raltelio.screenrecorder.util.LogFileUtil;
import com.raltelio.screenrecorder.util.OverlayPermissionUtil;
import com.raltelio.screenrecorder.util.ScreenUtil;
import com.raltelio.screenrecorder.util.ToastUtil;
import com.raltelio.screenrecorder.view.MutilRadioGroup;

import device.message.DeviceSyncManager;
import device.message.Message2;

import java.util.ArrayList;
import java.util.List;

import drawable.SpinnerDrawable;

/**
 * Implements View.OnClickListener so bindViews can hand this one listener to every settings row
 * and question icon; onClick then dispatches on the view id.
 */
public class RecordingActivity extends AppCompatActivity implements View.OnClickListener {

    private final static String TAG = RecordingActivity.class.getSimpleName();
    /**
     * Static, so other code can check it without a reference; it is set true at the top of
     * onCreate and false at the top of onDestroy, so if two instances overlap the later onDestroy
     * clears it.
     */
    public static boolean isRunning = false;
    private ImageView stateImage;
    private TextView stateText;
    private LinearLayout definitionLayout;
    private ImageView definitionQuesIcon;
    private LinearLayout qualityLayout;
    private ImageView qualityQuesIcon;
    private LinearLayout dpiLayout;
    private ImageView dpiQuesIcon;
    private ImageView forceLandscapeQuesIcon;
    private ImageView fullScreenQuesIcon;
    private RelativeLayout forceLandscapeLayout;
    private Toast toast = null;
    private Context context;
    private TextView definitionText;
    private UsbReceiver usbReceiver;
    private TextView dpiText, qualityText;
    private TextView resetButton;
    /**
     * Kept in fields so each show method can dismiss a previous instance before building a new
     * one, and so the button handlers can dismiss and null the exact dialog they belong to.
     */
    private Dialog dpiDialog, mirrorModeDialog, qualityDialog;
    private Switch forceLandscapeSwitch;
    private Switch fullScreenSwitch;
    private LinearLayout fullScreenLayout;
    /**
     * DeviceSyncManager singleton assigned in onCreate; every confirmed setting change, reboot
     * request and output-resolution change is sent through it, so it must be set before any dialog
     * or switch can fire.
     */
    private DeviceSyncManager deviceController;
    private Dialog bleSyncDialog;
    private Dialog openWindowDialog;
    private Dialog gpsDialog;
    /**
     * Counts calls to requestProjection; onCreate resets it to 0, so each new instance gets two
     * capture prompts through that method before it starts returning false.
     */
    private int projectionRetryCount = 0;
    /**
     * Chosen by requestPermissions when SDK_INT is below R (API 30); it is permissionsAbove30
     * without the Bluetooth scan and connect entries.
     */
    protected String[] permissionsBelow30 = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE

    };
    protected String[] permissionsAbove30 = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE

    };

    //屏幕录制相关start-----------------------------------------------------------------------------------------
    private MediaProjectionManager projectionManager;
    /**
     * Obtained in bindViews and released then nulled in onDestroy, so the release runs at most
     * once per instance.
     */
    private ServiceConnector realtimeLogConnector;
    //屏幕录制相关end-----------------------------------------------------------------------------------------
    private static MirrorListener mirrorListener;
    private TextView updateInfoText, appVersionText;
    private LinearLayout updateInfoLayout, permissionSetLayout;
    private LinearLayout shareLayout;
    private View updateInfoRoundView;
    private TextView permissionSetText;
    private ImageView permissionSetQuesIcon;
    /**
     * Localized prefixes read once in bindViews; the rows show them as "label : name".
     */
    private String mirrorModeLabel, dpiLabel, qualityLabel;
    /**
     * Ordered theatre, game, rush, so a VideoQuality ordinal o is shown as modeNames[2 - o];
     * updateDefinitionText relies on this order.
     */
    private String[] modeNames;
    /**
     * Indexed directly by the saved quality value 0..3, the same order as qualityButtons.
     */
    private String[] qualityNames;
    /**
     * CtrlCenter singleton assigned in onCreate before bindViews, which already calls
     * getLifecycleListener and setStopListener on it.
     */
    private CtrlCenter recorder = null;
    /**
     * Set when the ProjectionRequester launches the capture intent and cleared by any
     * onActivityResult, so repeated requestProjection callbacks cannot stack several consent
     * screens while one is pending.
     */
    private boolean projectionRequested = false;
    private ImageView bleStateImage;
    private StateRefreshReceiver stateRefreshReceiver;
    private ChangeViewReceiver changeViewReceiver;
    private CtrlCenter.IoStateListener ioStateListener;
    private LocaleChangedReceiver localeChangeReceiver;
    /**
     * Created at most once per activity instance, in the delayed onResume check, and only after
     * overlay permission is present.
     */
    private LogoWindow logoWindow;
    /**
     * Created on the main thread when the activity is built, so the delayed permission, overlay
     * and GPS checks it posts all run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Sized by the tapCount of the first handleLogTrigger call after each reset; later calls with
     * another count reuse the existing length.
     */
    private long[] tapTimestamps = null; // 延迟初始化
    /**
     * Pending choice in the mirror-mode dialog, seeded from AppPrefs by refreshMirrorModeSelection
     * and saved only when OK is pressed.
     */
    private CtrlCenter.VideoQuality selectedDefinition;
    /**
     * Holds the rate tag of the checked DPI button, which is a VideoResolution index, not the
     * button's position in the list.
     */
    private int selectedDpiIndex = 0;
    /**
     * Position matters: the dialog fills it theatre, game, rush so position i pairs with
     * VideoQuality ordinal 2 - i.
     */
    private List<RadioButton> mirrorModeButtons = new ArrayList<>();
    /**
     * Position equals the stored quality value, so the listener can save the index it finds
     * without any mapping.
     */
    private List<RadioButton> qualityButtons = new ArrayList<>();
    /**
     * Pending quality in the quality dialog, seeded from AppPrefs.getQuality by
     * refreshQualitySelection.
     */
    private int selectedQualityIndex = 0;

    private void shareApp() {
        Intent textIntent = new Intent();
        textIntent.setAction(Intent.ACTION_SEND);
        textIntent.putExtra(Intent.EXTRA_TITLE, "下载APP链接");
        textIntent.putExtra(Intent.EXTRA_TEXT, "https://developer.android.google.cn");
        textIntent.setType("text/*");
        startActivity(Intent.createChooser(textIntent, "Send Text"));
    }

    /**
     * The dialog is rebuilt on each open: an old one is dismissed and the button list cleared
     * first, because both refreshMirrorModeSelection and the change listener look buttons up by
     * list position.
     */
    private void showMirrorModeDialog() {
        if (mirrorModeDialog != null) {
            mirrorModeDialog.dismiss();
            mirrorModeDialog = null;
        }
        mirrorModeButtons.clear();
        mirrorModeDialog = new Dialog(context, R.style.MyDialog);
        mirrorModeDialog.setContentView(R.layout.popup_mirror_mode);
        RadioGroup mirrorRadioGroup = mirrorModeDialog.findViewById(R.id.mirror_mode_radioGroup);
        RadioButton rushMode = mirrorModeDialog.findViewById(R.id.mirror_mode_rush);
        RadioButton gameMode = mirrorModeDialog.findViewById(R.id.mirror_mode_game);
        RadioButton theatreMode = mirrorModeDialog.findViewById(R.id.mirror_mode_theatre);
        Button okBtn = mirrorModeDialog.findViewById(R.id.mirror_mode_ok_btn);
        Button cancelBtn = mirrorModeDialog.findViewById(R.id.mirror_mode_cancel_btn);
        // Added in the order theatre, game, rush, which is the reverse of the VideoQuality
        // ordinals the listener assigns.
        mirrorModeButtons.add(theatreMode);
        mirrorModeButtons.add(gameMode);
        mirrorModeButtons.add(rushMode);
        // Runs before the change listener is attached, so setting the saved selection fires no
        // callback; selectedDefinition is seeded inside it instead.
        refreshMirrorModeSelection();
        mirrorRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Finds the checked button's list position and reverses it into an ordinal; for
                // example, picking game at position 1 yields values()[1], and picking rush at
                // position 2 yields values()[0].
                for (int i = 0; i < mirrorModeButtons.size(); i++) {
                    if (mirrorModeButtons.get(i).getId() == checkedId) {
                        if (i == 0) {
                            selectedDefinition = CtrlCenter.VideoQuality.values()[2];
                        } else if (i == 1) {
                            selectedDefinition = CtrlCenter.VideoQuality.values()[1];
                        } else if (i == 2) {
                            selectedDefinition = CtrlCenter.VideoQuality.values()[0];
                        }
                    }
                }
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Theatre mode (ordinal 2) is refused while AppPrefs.isForceLandscape is set, and the
                // dialog stays open.
                if (selectedDefinition.ordinal() == 2 && AppPrefs.isForceLandscape) {
                    showWarningDialog(getString(R.string.is_landscape_not_theatre_mode_hint));
                } else {
                    // The previous level is read before saving so the comparison below can tell a
                    // real change from re-confirming the same mode.
                    CtrlCenter.VideoQuality defState = AppPrefs.getVideoLevel();
                    AppPrefs.saveVideoLevel(selectedDefinition);
                    updateDefinitionText();
                    // Only a real change sends the command, shows the switch warning, notifies the
                    // listener and logs; confirming the same mode just closes the dialog.
                    if (selectedDefinition != defState) {
                        // Sends the new mode ordinal together with the currently saved quality, so
                        // the device always gets both values in one command.
                        deviceController.sendDefinitionByMode(selectedDefinition.ordinal(), AppPrefs.getQuality());
                        showWarningDialog(getString(R.string.msg_switch_resolution));
                        if (mirrorListener != null) {
                            mirrorListener.onDefinitionChanged(context);
                        }

                        Logger.logInfo("####switch Definition###" + AppPrefs.getVideoLevel() + "###");
                    }
                    if (mirrorModeDialog != null) {
                        mirrorModeDialog.dismiss();
                        mirrorModeDialog = null;
                    }
                }

            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mirrorModeDialog != null) {
                    mirrorModeDialog.dismiss();
                    mirrorModeDialog = null;
                }
            }
        });
        mirrorModeDialog.show();
    }

    /**
     * Hands the title and message to HintDialogActivity through the "title" and "hintMsg" extras;
     * the six question icons all open it this way.
     */
    private void showHintDialog(String msg) {
        Intent hintIntent = new Intent(this, HintDialogActivity.class);
        hintIntent.putExtra("title", getString(R.string.hint));
        hintIntent.putExtra("hintMsg", msg);
        startActivity(hintIntent);
    }

    /**
     * Builds a one-button alert and shows it without blocking, so callers go on right away; the
     * reset row, for example, saves every default right after showing it.
     */
    private void showWarningDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warning");
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        AlertDialog warningDialog = builder.create();

        warningDialog.show();
    }

    /**
     * Dismissing first keeps at most one GPS dialog; outside touches are disabled, so the user has
     * to pick one of the two buttons.
     */
    private void showOpenGpsDialog() {
        Logger.logInfo("showOpenGpsDialog.........");
        dismissGpsDialog();
        gpsDialog = new Dialog(context, R.style.MyDialog);
        gpsDialog.setContentView(R.layout.dialog_open_gps);
        Button okBtn = gpsDialog.findViewById(R.id.open_gps_confirm_btn);
        Button cancelBtn = gpsDialog.findViewById(R.id.open_gps_cancel_btn);
        gpsDialog.setCanceledOnTouchOutside(false);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // openLocationSettings starts the settings screen with request code 2, and
                // onActivityResult rechecks GPS 3000 ms after that result.
                dismissGpsDialog();
                openLocationSettings();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissGpsDialog();
            }
        });
        gpsDialog.show();
    }

    /**
     * Has only a confirm button and turns off outside-touch cancel; the confirm dismisses the
     * dialog before OverlayPermissionUtil opens the overlay permission request.
     */
    private void showOpenWindowDialog() {
        Logger.logInfo("showOpenWindowDialog.........");
        dismissOpenWindowDialog();
        openWindowDialog = new Dialog(context, R.style.MyDialog);
        openWindowDialog.setContentView(R.layout.dialog_open_window);
        Button okBtn = openWindowDialog.findViewById(R.id.open_window_confirm_btn);
        openWindowDialog.setCanceledOnTouchOutside(false);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissOpenWindowDialog();
                OverlayPermissionUtil.requestOverlayPermission(context);
            }
        });
        openWindowDialog.show();
    }

    /**
     * Rebuilt on each open like the mirror-mode dialog: the old dialog is dismissed and
     * qualityButtons cleared so positions start at 0 again.
     */
    private void showQualityDialog() {
        if (qualityDialog != null) {
            qualityDialog.dismiss();
            qualityDialog = null;
        }
        qualityButtons.clear();
        qualityDialog = new Dialog(context, R.style.MyDialog);
        qualityDialog.setContentView(R.layout.popup_quality);
        MutilRadioGroup qualityRadioGroup = qualityDialog.findViewById(R.id.quality_radioGroup);
        RadioButton smoothQuality = qualityDialog.findViewById(R.id.quality_smooth);
        RadioButton standardQuality = qualityDialog.findViewById(R.id.quality_standard);
        RadioButton highQuality = qualityDialog.findViewById(R.id.quality_high);
        RadioButton ultraHighQuality = qualityDialog.findViewById(R.id.quality_ultra_high);
        Button okBtn = qualityDialog.findViewById(R.id.quality_ok_btn);
        Button cancelBtn = qualityDialog.findViewById(R.id.quality_cancel_btn);
        // Order must match qualityNames and the stored values 0..3 (smooth, standard, high, ultra
        // high).
        qualityButtons.add(smoothQuality);
        qualityButtons.add(standardQuality);
        qualityButtons.add(highQuality);
        qualityButtons.add(ultraHighQuality);
        // Checks the saved quality before the group listener exists, so no callback fires during
        // setup.
        refreshQualitySelection();
        // MutilRadioGroup reports the checked button id; its position in qualityButtons becomes
        // the pending quality value.
        qualityRadioGroup.setOnCheckedChangeListener(new MutilRadioGroup.GroupCheckListener() {
            @Override
            public void onRadioChecked(MutilRadioGroup group, int checkedId) {
                for (int i = 0; i < qualityButtons.size(); i++) {
                    if (qualityButtons.get(i).getId() == checkedId) {
                        selectedQualityIndex = i;
                    }
                }
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The old value is read before saving so that re-confirming the same quality sends
                // no command and shows no warning.
                int defState = AppPrefs.getQuality();
                // The row text is updated from the pending index even when nothing changed.
                qualityText.setText(qualityLabel + " : " + qualityNames[selectedQualityIndex]);
                AppPrefs.saveQuality(selectedQualityIndex);
                if (selectedQualityIndex != defState) {
                    CtrlCenter.VideoQuality defStateMode = AppPrefs.getVideoLevel();
                    // Sends the currently saved mode ordinal with the new quality, matching the
                    // mode dialog's combined command.
                    deviceController.sendDefinitionByMode(defStateMode.ordinal(), selectedQualityIndex);
                    showWarningDialog(getString(R.string.msg_switch_quality));
                    if (mirrorListener != null) {
                        mirrorListener.onQualityChanged(context);
                    }
                    Logger.logInfo("####switch quality###" + AppPrefs.getQuality() + "###");
                }
                if (qualityDialog != null) {
                    qualityDialog.dismiss();
                    qualityDialog = null;
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (qualityDialog != null) {
                    qualityDialog.dismiss();
                    qualityDialog = null;
                }
            }
        });
        qualityDialog.show();
    }

    /**
     * The positive button sends the reboot command and the negative one only closes the dialog;
     * the DPI value has already been saved and sent in both cases.
     */
    private void showRebootDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.warning));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.auto_reboot), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                deviceController.sendRebootByMode();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.no_auto_device), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton){
                dialog.dismiss();
            }
        });

        AlertDialog rebootDialog = builder.create();
        rebootDialog.show();
    }

    /**
     * Shown only when AppPrefs.isSuspendedWhileMirroring is set.
     */
    private void showSetErrorHint() {
        if (AppPrefs.isSuspendedWhileMirroring) {
            Logger.logInfo("start show set error hint dialog...");
            Intent errorIntent = new Intent(this, SetHintDialog.class);
            errorIntent.putExtra("errorHint", true);
            errorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(errorIntent);
        }
    }

    /**
     * errorCode -1 means "no code": the dialog shows the plain sync text and keeps the error line
     * hidden. Any other value fills the format string and shows the error line. The BLE icon is
     * hidden while the dialog is up.
     */
    private void showBleSyncDialog(int errorCode) {
        dismissBleSyncDialog();
        bleStateImage.setVisibility(View.GONE);
        bleSyncDialog = new Dialog(context, R.style.MyDialog);
        bleSyncDialog.setContentView(R.layout.dialog_ble_sync_state);
        TextView bleSyncStateText = bleSyncDialog.findViewById(R.id.ble_sync_state_textview);
        TextView bleSyncErrorText = bleSyncDialog.findViewById(R.id.ble_sync_state_error_textview);
        ImageView bleProgressImage = bleSyncDialog.findViewById(R.id.ble_sync_state_progress);
        Button cancelBtn = bleSyncDialog.findViewById(R.id.ble_sync_state_cancel_btn);
        Button confirmBtn = bleSyncDialog.findViewById(R.id.ble_sync_state_confirm_btn);
        // The spinner is started here and animates for as long as the dialog is visible.
        SpinnerDrawable spinnerDrawable = new SpinnerDrawable();
        spinnerDrawable.setColor(0xFF666666);
        bleProgressImage.setImageDrawable(spinnerDrawable);
        spinnerDrawable.start();
        bleSyncErrorText.setVisibility(View.GONE);
        String errorCodeTxt;
        if (errorCode == -1) {
            errorCodeTxt = this.context.getString(R.string.ble_link_sync_info);
        } else {
            bleSyncErrorText.setVisibility(View.VISIBLE);
            // The code is turned into a string before formatting, so the resource placeholder
            // receives text, not a number.
            errorCodeTxt = String.format(this.context.getString(R.string.ble_link_sync_info_error), errorCode + "");
        }
        bleSyncStateText.setText(errorCodeTxt);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissBleSyncDialog();
            }
        });
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // FLAG_ACTIVITY_NEW_TASK launches the Bluetooth settings screen; the dialog is
                // then dismissed either way.
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                dismissBleSyncDialog();
            }
        });
        bleSyncDialog.show();
    }

    /**
     * Delivers a stop action to MainService through startService; onDestroy calls it so the
     * service can leave the foreground when the screen goes away.
     */
    private void stopForegroundService() {
        Intent mainService = new Intent(this, MainService.class);
        mainService.setAction("com.sage.screenrecorder.service.stopforeground");
        startService(mainService);
    }

    /**
     * Also seeds selectedDefinition, even when the list is empty. The checked position is 2 -
     * ordinal: ordinal 0 checks position 2 and ordinal 2 checks position 0. An ordinal outside
     * 0..2 would leave checkedIndex at 0 (theatre).
     */
    private void refreshMirrorModeSelection() {
        CtrlCenter.VideoQuality defStateMode = AppPrefs.getVideoLevel();
        selectedDefinition = defStateMode;
        int checkedIndex = 0;
        if (mirrorModeButtons != null && mirrorModeButtons.size() > 0) {
            if (defStateMode.ordinal() == 0) {
                checkedIndex = 2;
            } else if (defStateMode.ordinal() == 1) {
                checkedIndex = 1;
            } else if (defStateMode.ordinal() == 2) {
                checkedIndex = 0;
            }
            // Every button is set explicitly, not only the checked one, so no earlier check
            // survives in the group.
            for (int i = 0; i < mirrorModeButtons.size(); i++) {
                if (i == checkedIndex) {
                    mirrorModeButtons.get(i).setChecked(true);
                } else {
                    mirrorModeButtons.get(i).setChecked(false);
                }
            }
        }
    }

    /**
     * Seeds selectedQualityIndex from the saved value; a saved value outside 0..3 would leave
     * every button unchecked while the pending index still holds it.
     */
    private void refreshQualitySelection() {
        int defState = AppPrefs.getQuality();
        selectedQualityIndex = defState;
        if (qualityButtons != null && qualityButtons.size() > 0) {
            for (int i = 0; i < qualityButtons.size(); i++) {
                if (i == defState) {
                    qualityButtons.get(i).setChecked(true);
                } else {
                    qualityButtons.get(i).setChecked(false);
                }
            }
        }
    }

    /**
     * The isFinishing guard matters because this runs from a 3000 ms delayed runnable and from the
     * DeviceSyncManager change callback, either of which can arrive after the activity starts
     * closing.
     */
    private void checkGpsAndConnect() {
        if (isFinishing()) return;
        if (!DeviceInfo.isGpsEnabled(this)) {
            Logger.logInfo("gps is not open......");
            // Only the dialog path is posted to the UI thread, since the callback that triggers
            // this check may arrive on another thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showOpenGpsDialog();
                }
            });
        } else {
            Logger.logInfo("gps is open start connect blue device....");
            dismissGpsDialog();
            // The device connection step runs only when location is on; otherwise the user must
            // enable it, and returning from settings rechecks.
            deviceController.dispatchConnectionState();
        }
    }

    /**
     * Only for the isOppo()/isVivo() branches, and skipped while AppPrefs.isOtgDeviceConnected is set. While
     * recording, it only refreshes the last-use time. When idle longer than 600000 ms (isOppo) or
     * 300000 ms (isVivo), it opens the OTG hint. For example, 360000 ms idle shows it on isVivo
     * but not on isOppo.
     */
    private void checkOtgHint() {//长时间检测到没有设备连接就弹出提示,让用户打开otg连接功能
        if (DeviceBrandUtil.isOppo() || DeviceBrandUtil.isVivo()) {
            Logger.logInfo("is oppo or vivo phone.....");
            if (AppPrefs.isOtgDeviceConnected) return;
            // Recording counts as use: the timestamp is moved to now, so the idle timer restarts
            // from the last time this ran during a recording.
            if (recorder.isRecording()) {
                AppPrefs.saveOtgUseTime(System.currentTimeMillis());
                Logger.logInfo("isOTGDeviceConnected==" + AppPrefs.isOtgDeviceConnected + ", isMirroring=" + recorder.isRecording());
            } else {
                long timeInterval = 0;
                if (DeviceBrandUtil.isOppo()) {
                    timeInterval = 10 * 60 * 1000;
                } else if (DeviceBrandUtil.isVivo()) {
                    timeInterval = 5 * 60 * 1000;
                }
                // For example, a saved time 700000 ms ago exceeds both limits, while 200000 ms ago
                // exceeds neither.
                long diffTime = System.currentTimeMillis() - AppPrefs.getOtgUseTime();
                Logger.logInfo("is open otg==" + diffTime+"ms");
                // Even past the threshold, the hint is skipped when the saved name is empty and
                // isUsbAoaConnected is set, or when the name is non-empty and not "TG01".
                if (diffTime > timeInterval) {
                    String devName = AppPrefs.getOtgDevName();
                    if (TextUtils.isEmpty(devName)) {
                       if(AppPrefs.isUsbAoaConnected){
                           Logger.logInfo("isUSBAOAConnect is true...");
                           return;
                       }
                    }else if (!devName.equals("TG01")) {
                        Logger.logInfo("devName is not TG01...");
                        return;
                    }
                    Logger.logInfo("startPluginOtgHintActivity.....");
                    Intent intent = new Intent(this, OpenOTGDialogActivity.class);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Back while recording sends the task to the background only if a lifecycle listener exists;
     * with none, back does nothing. When idle, it finishes the activity.
     */
    private void handleBackOrFinish() {
        if (recorder.isRecording()) {
            if (recorder.getLifecycleListener() != null) {
                moveTaskToBack(true);
            }
        } else {
            finish();
        }
    }

    /**
     * Each dismiss helper nulls its field, so repeated calls are harmless and the next show always
     * builds a fresh dialog.
     */
    private void dismissGpsDialog() {
        if (gpsDialog != null) {
            gpsDialog.dismiss();
            gpsDialog = null;
        }
    }

    private void dismissOpenWindowDialog() {
        if (openWindowDialog != null) {
            openWindowDialog.dismiss();
            openWindowDialog = null;
        }
    }

    private void dismissBleSyncDialog() {
        if (bleSyncDialog != null) {
            bleSyncDialog.dismiss();
            bleSyncDialog = null;
        }
    }

    /**
     * Keeps the last tapCount tap times and fires when the oldest is within windowMs of now. With
     * bindViews' (5, 1000) and taps at 0, 200, 400, 600 and 800 ms, the fifth tap sees 800 - 0 =
     * 800 ≤ 1000 and fires.
     */
    private void handleLogTrigger(int tapCount, int windowMs) {
        // 延迟初始化
        if (tapTimestamps == null) {
            tapTimestamps = new long[tapCount];
        }

        // 数组整体前移一位
        System.arraycopy(tapTimestamps, 1,
                tapTimestamps, 0,
                tapTimestamps.length - 1);

        // 记录新点击时间
        tapTimestamps[tapTimestamps.length - 1] = SystemClock.uptimeMillis();

        // 检查是否快速点击N次
        if (SystemClock.uptimeMillis() - tapTimestamps[0] <= windowMs) {
            // Nulling resets the sequence, so another trigger needs a full new burst of taps.
            tapTimestamps = null;
            ToastUtil.getInstance().postToast("log日志已经保存到本地");
            LogFileUtil.flushLogs(false, "guanwang");
            // After the logs are flushed, the lifecycle listener's onDestroy is called when one is
            // registered.
            if (recorder.getLifecycleListener() != null) {
                recorder.getLifecycleListener().onDestroy();
            }
        }
    }

    /**
     * Scans the displays present at call time and sets the HDMI and Wi-Fi display flags in
     * AppPrefs. STATE_UNKNOWN counts as on. An hdmiDisplayId or wifiDisplayId of -1 means none.
     */
    private void checkConnectedDisplays() {
        // Reads every display the DisplayManager reports at this moment; it does not listen for
        // later changes.
        DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = displayManager.getDisplays();
        for (Display display : displays) {
            if (display == null) {
                Logger.logInfo("getConnectedDisplayType display is null....");
                continue;
            }
            int displayId = display.getDisplayId();
            int displayType = DeviceInfo.getDisplayType(display);
            Logger.logInfo("---getConnectedDisplayType-------displayType---"+displayType);
            // Display states other than unknown, on and off leave the HDMI flags as they were.
            if (displayType == 2) {// HDMI
                int state = display.getState();
                if (state == Display.STATE_UNKNOWN || state == Display.STATE_ON) {
                    // On large screens, a model matching the listed strings or a manufacturer
                    // string match counts as not HDMI, so the flag is cleared and the id set to
                    // -1. isUsbAoaConnected is set only when the display counts as HDMI.
                    if (DeviceInfo.isLargeScreen(this)) {
                        String model = Build.MODEL;
                        if (model.equals("SHT-W09") ||
                                model.equals("SCM-W09") ||
                                model.equals("MRX-W09") ||
                                model.contains("-W09") ||
                                model.equals("MRX-AN19") ||
                                model.equals("MRX-W29") ||
                                model.equals("MRX-AL09") ||
                                model.contains("MRX-") ||
                                model.equals("SCM-AL09")) {
                            Logger.logInfo("huawei ipad m5,m6 is not HDMI.....");
                            AppPrefs.isHdmiConnected = false;
                            AppPrefs.hdmiDisplayId = -1;
                        } else {
                            if (Build.MANUFACTURER.contains("HUAWEI")) {
                                Logger.logInfo("MANUFACTURER is huawei not HDMI.....");
                                AppPrefs.isHdmiConnected = false;
                                AppPrefs.hdmiDisplayId = -1;
                            } else {
                                Logger.logInfo("HDMI Connected.....");
                                AppPrefs.isHdmiConnected = true;
                                AppPrefs.hdmiDisplayId = displayId;
                                AppPrefs.isUsbAoaConnected = true;
                            }
                        }
                    } else {
                        AppPrefs.isUsbAoaConnected = true;
                        Logger.logInfo("HDMI Connected.....");
                        AppPrefs.isHdmiConnected = true;
                        AppPrefs.hdmiDisplayId = displayId;
                    }
                } else if (state == Display.STATE_OFF) {
                    Logger.logInfo("HDMI Disconnected.....");
                    AppPrefs.isHdmiConnected = false;
                    AppPrefs.hdmiDisplayId = -1;
                }
            } else if (displayType == 3) {// Wi-Fi display
                int state = display.getState();
                if (state == Display.STATE_UNKNOWN || state == Display.STATE_ON) {
                    Logger.logInfo("wifiDisplay Connected.....");
                    AppPrefs.isWifiDisplayConnected = true;
                    AppPrefs.wifiDisplayId = displayId;
                    AppPrefs.isUsbAoaConnected = true;
                    // A Wi-Fi display connection also switches the UI to the mirroring state; an
                    // HDMI connection does not touch the UI here.
                    updateMirrorState(true);
                } else if (state == Display.STATE_OFF) {
                    Logger.logInfo("wifiDisplay Disconnected.....");
                    AppPrefs.isWifiDisplayConnected = false;
                    AppPrefs.wifiDisplayId = -1;
                }
            }
        }
    }

    /**
     * Maps Surface.ROTATION_* to degrees; an unknown rotation value or any exception while reading
     * it gives 0.
     */
    private int getRotationAngle() {//获取旋转角度
        int curAngle = 0;
        try {
            int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_0:
                    curAngle = 0;
                    break;
                case Surface.ROTATION_90:
                    curAngle = 90;
                    break;
                case Surface.ROTATION_180:
                    curAngle = 180;
                    break;
                case Surface.ROTATION_270:
                    curAngle = 270;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return curAngle;
    }

    /**
     * getRealMetrics gives the full display size in pixels, not only the app window, and stores it
     * with the rotation in ScreenUtil's static fields for other code to read; onCreate calls it
     * before the rest of setup.
     */
    private void storeScreenMetrics() {
        WindowManager wm = this.getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(dm);
        // 保存手机屏幕分辨率
        ScreenUtil.screenWidth = dm.widthPixels;
        ScreenUtil.screenHeight = dm.heightPixels;
        ScreenUtil.rotationDegrees = getRotationAngle();
        Logger.logInfo("phone screen  width=" + ScreenUtil.screenWidth + ",height=" + ScreenUtil.screenHeight + ",curAngle=" + ScreenUtil.rotationDegrees + ",model:" + Build.MODEL);
    }

    /**
     * Needs recorder to be set already, because it calls getLifecycleListener and setStopListener.
     * It also registers the version-text tap and long-press actions and shows the startup
     * theatre/landscape warning.
     */
    private void bindViews() {
        stateImage = findViewById(R.id.mirror_state_img);
        stateText = findViewById(R.id.mirror_state_txt);
        definitionText = findViewById(R.id.mirror_definition);
        dpiText = findViewById(R.id.mirror_dpi);
        qualityText = findViewById(R.id.mirror_quality);
        resetButton = findViewById(R.id.mirror_reset_def_set);
        forceLandscapeSwitch = findViewById(R.id.mirror_force_landscape_switch);
        fullScreenSwitch = findViewById(R.id.mirror_full_screen_switch);
        forceLandscapeLayout = findViewById(R.id.mirror_force_landscape_switch_layout);
        updateInfoLayout = findViewById(R.id.mirror_update_info_layout);
        fullScreenLayout = findViewById(R.id.mirror_full_screen_switch_layout);
        updateInfoRoundView = findViewById(R.id.mirror_update_info_roundview);
        updateInfoText = findViewById(R.id.mirror_update_info_txt);
        definitionLayout = findViewById(R.id.mirror_definition_layout);
        definitionQuesIcon = findViewById(R.id.mirror_definition_ques);
        qualityLayout = findViewById(R.id.mirror_quality_layout);
        qualityQuesIcon = findViewById(R.id.mirror_quality_ques);
        dpiLayout = findViewById(R.id.mirror_dpi_layout);
        dpiQuesIcon = findViewById(R.id.mirror_dpi_ques);
        forceLandscapeQuesIcon = findViewById(R.id.mirror_force_landscape_ques);
        fullScreenQuesIcon = findViewById(R.id.mirror_full_screen_ques);
        permissionSetQuesIcon = findViewById(R.id.mirror_permission_set_ques);
        permissionSetText = findViewById(R.id.mirror_permission_set_text);
        bleStateImage = findViewById(R.id.mirror_ble_state_img);
        appVersionText = findViewById(R.id.mirror_update_app_ver_txt);
        shareLayout = findViewById(R.id.mirror_share_layout);//初始化分享控件
        String appVersionName = DeviceInfo.getVersionName(this);
        appVersionText.setText(getString(R.string.app_version) + appVersionName);
        definitionLayout.setOnClickListener(this);
        dpiLayout.setOnClickListener(this);
        qualityLayout.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        updateInfoLayout.setOnClickListener(this);
        definitionQuesIcon.setOnClickListener(this);
        qualityQuesIcon.setOnClickListener(this);
        dpiQuesIcon.setOnClickListener(this);
        forceLandscapeQuesIcon.setOnClickListener(this);
        fullScreenQuesIcon.setOnClickListener(this);
        permissionSetQuesIcon.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        forceLandscapeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                // isPressed() is true only for a user touch, so the setChecked calls in
                // syncForceLandscapeSwitch do not re-enter this branch.
                if (!view.isPressed()) return;
                if (recorder.isRecording()) {
                    // For the two vid/pid pairs in isTheatreLandscapeMode, landscape can be set in
                    // any mode; on other devices, turning it on is refused while theatre (ordinal
                    // 2) is saved.
                    if (isTheatreLandscapeMode()) {
                        deviceController.setForceLandscape(isChecked);
                    } else {
                        if (AppPrefs.getVideoLevel().ordinal() == 2 && isChecked) {
                            // The switch snaps back to AppPrefs.isForceLandscape because the change was
                            // not applied.
                            syncForceLandscapeSwitch();
                            showWarningDialog(getString(R.string.is_theatre_mode_not_landscape_hint));
                        } else {
                            deviceController.setForceLandscape(isChecked);
                        }
                    }
                } else {
                    // When not recording, the switch snaps back to the saved value and a hint says
                    // why, chosen by the Wi-Fi display flag.
                    syncForceLandscapeSwitch();
                    if (AppPrefs.isWifiDisplayConnected) {
                        showToast(getString(R.string.wifi_mirror_hint));
                    } else {
                        showToast(getString(R.string.device_link_hint));
                    }
                }
            }
        });
        fullScreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if (!view.isPressed()) return;
                if (recorder.isRecording()) {
                    // Full screen has no mode restriction; while recording, the new state goes
                    // straight to the device.
                    deviceController.setFullScreen(isChecked);
                } else {
                    syncFullScreenSwitch();
                    if (AppPrefs.isWifiDisplayConnected) {
                        showToast(getString(R.string.wifi_mirror_hint));
                    } else {
                        showToast(getString(R.string.device_link_hint));
                    }
                }
            }
        });
        //获取镜像分辨率text
        mirrorModeLabel = getString(R.string.mirror_mode_txt);
        //获取DPItext
        dpiLabel = getString(R.string.dpi_txt);
        //获取Quality text
        qualityLabel = getString(R.string.quality_title_txt);
        modeNames = new String[]{
                getString(R.string.mode_theatre),
                getString(R.string.mode_game),
                getString(R.string.mode_rush)
        };
        qualityNames = new String[]{
                getString(R.string.quality_smooth),
                getString(R.string.quality_standard),
                getString(R.string.quality_high),
                getString(R.string.quality_ultra_high)
        };
        // The lifecycle listener is attached once here, and the stop listener attaches it again
        // after each recording stop.
        if (recorder.getLifecycleListener() != null) {
            recorder.getLifecycleListener().onAttach(this);
        }
        recorder.setStopListener(new CtrlCenter.StopListener() {
            @Override
            public void onStopped() {
                recorder.getLifecycleListener().onAttach(RecordingActivity.this);
            }
        });
        permissionSetLayout = findViewById(R.id.mirror_permission_set_layout);
        permissionSetLayout.setVisibility(View.VISIBLE);
        permissionSetLayout.setOnClickListener(this);
        appVersionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Five taps within 1000 ms flush logs through handleLogTrigger.
                handleLogTrigger(5, 1000);
            }
        });
        // Read once at bind time; the long-press handler copies this captured value to the
        // clipboard.
        String deviceId = DeviceIdUtil.getInstance().getDeviceUuid();

        realtimeLogConnector = ServiceConnector.getInstance(this);
        realtimeLogConnector.checkIsOpenRealLog();
        appVersionText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                DeviceIdUtil.copyToClipboard(RecordingActivity.this, deviceId);
                ToastUtil.getInstance().showSimpleToast(getString(R.string.copy_msg_clip));
                return true;
            }
        });
        // A startup warning is shown when theatre mode is saved, isForceLandscape is set, and the
        // device does not match isTheatreLandscapeMode().
        if (!isTheatreLandscapeMode() && AppPrefs.getVideoLevel().ordinal() == 2 && AppPrefs.isForceLandscape) {
            showWarningDialog(getString(R.string.is_theatre_mode_landscape_hint));
        }
    }

    /**
     * The options come from the device's resolution list, and a two-entry fallback is used when
     * that list is null. Buttons are created in code, so each gets a manual id and its rate as the
     * tag.
     */
    private void showDpiDialog() {
        if (dpiDialog != null) {
            dpiDialog.dismiss();
        }
        dpiDialog = new Dialog(context, R.style.MyDialog);
        dpiDialog.setContentView(R.layout.dpi_dialog);
        RadioGroup dpiRadioGroup = dpiDialog.findViewById(R.id.dpi_radioGroup);
        //获取设备支持输出分辨率列表
        List<Message2.Resolution> dpis = deviceController.getResolutions();
        // The fallback exists so the dialog always has choices; its rate values come from
        // VideoResolution.
        if (dpis == null) {
            dpis = new ArrayList<>();
            Message2.Resolution one = new Message2.Resolution();
            one.index = 1280;
            one.width = 720;
            one.height = 60;
            one.rate = VideoResolution.VIDEO_HD720_60P.index;
            dpis.add(one);
            Message2.Resolution two = new Message2.Resolution();
            two.index = 1920;
            two.width = 1080;
            two.height = 60;
            two.rate = VideoResolution.VIDEO_HD1080_60P.index;
            dpis.add(two);
        }
        //获取DPI value
        int defDPI = AppPrefs.getResolutionDpi();
        // Ids start at 1 and increase per button, because buttons created in code have no layout
        // id.
        int buttonId = 1;
        for (Message2.Resolution resolution : dpis) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setButtonDrawable(R.drawable.radiobtn_bg);
            radioButton.setTextSize(18);
            radioButton.setPadding(20, 0, 0, 0);
            // An entry with index and width both 0 is labelled as the adaptive option instead of
            // "index x width @ height P".
            if (resolution.index == 0 && resolution.width == 0) {//分辨率自适应屏幕
                radioButton.setText(getString(R.string.self_adaption));
            } else {
                radioButton.setText(resolution.index + "x" + resolution.width + "@" + resolution.height + "P");
            }
            radioButton.setTextColor(ContextCompat.getColorStateList(context, R.color.btn_text_color));
            radioButton.setId(buttonId);
            // The tag carries the rate that gets saved; the listener reads it back with an int
            // cast, so it must stay an Integer.
            radioButton.setTag(resolution.rate);
            RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = 30;
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        selectedDpiIndex = (int) buttonView.getTag();
                        Logger.logInfo("tag===" + buttonView.getTag());
                    }
                }
            });
            // The check-change listener is attached before this setChecked, so checking the saved
            // entry fires it and sets selectedDpiIndex to the saved rate. If no entry matches,
            // selectedDpiIndex keeps whatever value it held before.
            if (resolution.rate == defDPI) {//选中默认的Radiobutton Button
                radioButton.setChecked(true);
            }
            dpiRadioGroup.addView(radioButton, layoutParams);
            buttonId++;
        }
        Button confirmBtn = dpiDialog.findViewById(R.id.dpi_ok_btn);
        Button cancelBtn = dpiDialog.findViewById(R.id.dpi_cancel_btn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before the value is compared, so the reboot prompt below
                // appears on its own.
                if (dpiDialog != null) {
                    dpiDialog.dismiss();
                    dpiDialog = null;
                }
                int value = AppPrefs.getResolutionDpi();
                AppPrefs.saveResolutionDpi(selectedDpiIndex);
                // Only a change prompts for reboot, sends the new output resolution and notifies
                // the listener; the value is already saved either way.
                if (value != selectedDpiIndex) {
                    showRebootDialog(getString(R.string.msg_switch_dpi));
                    Logger.logInfo("setOutputResolution  index===" + selectedDpiIndex);
                    deviceController.setOutputResolution(selectedDpiIndex);
                    if (mirrorListener != null) {
                        mirrorListener.onDpiChanged(context);
                    }
                    Logger.logInfo("####switch dpi###" + selectedDpiIndex + "###");
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dpiDialog != null) {
                    dpiDialog.dismiss();
                    dpiDialog = null;
                }
            }
        });
        dpiDialog.show();
    }

    /**
     * 申请权限
     */
    private void requestPermissions() {
        // R is API 30: from there on the list with Bluetooth scan and connect is requested.
        String permissions[] = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? permissionsAbove30 : permissionsBelow30;
        XXPermissions.with(this)
                .permission(permissions)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        Logger.logInfo("hasPermission ...........");
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        // Runs the callback interface's default onDenied before logging whether
                        // the user chose never to be asked again.
                        OnPermissionCallback.super.onDenied(permissions, never);
                        Logger.logInfo("never   noPermission ..........." + never);
                    }
                });
        // 延迟0.5s检测浮窗权限
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!OverlayPermissionUtil.canDrawOverlays(RecordingActivity.this)) {
                    showOpenWindowDialog();
                }
            }
        }, 500);
    }

    /**
     * 请求屏幕录制
     */
    private boolean requestProjection() {
        // Counts before checking: the first call makes it 1 and the second 2, and both launch the
        // capture prompt; the third makes it 3 and returns false without launching.
        projectionRetryCount++;
        if (projectionRetryCount < 3) {
            Intent requestIntent = projectionManager.createScreenCaptureIntent();
            startActivityForResult(requestIntent, 101);
        } else {
            return false;
        }
        return true;
    }

    /**
     * When AppPrefs.isBtAudioConnected is set, the dialog follows AppPrefs.syncErrorCode. Code 0
     * with an empty connectedDeviceVersion shows the generic sync dialog. Code 0 with a version hides the
     * dialog and shows the icon. Any other code shows the dialog with that code.
     */
    private void refreshBleState() {
        // When Bluetooth audio is not connected, the icon is simply hidden and any sync dialog
        // stays as it is.
        if (AppPrefs.isBtAudioConnected) {
            int errorCode = AppPrefs.syncErrorCode;
            switch (errorCode) {
                case 0://无错误码
                    if (TextUtils.isEmpty(AppPrefs.connectedDeviceVersion)) {
                        Logger.logInfo("currentBLEDeviceVersion is null........");
                        showBleSyncDialog(-1);
                    } else {
                        dismissBleSyncDialog();
                        bleStateImage.setVisibility(View.VISIBLE);
                    }
                    break;
                // Codes 1 and 2 fall through to default, so every nonzero code shows the dialog
                // with that code.
                case 1:
                case 2:
                default:
                    showBleSyncDialog(errorCode);
                    break;
            }
        } else {
            bleStateImage.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same 2 - ordinal mapping as the dialog: ordinal 0 shows modeNames[2]. An ordinal
     * outside 0..2 leaves the name empty, so the row reads "label : ".
     */
    private void updateDefinitionText() {
        String defDefinition = "";
        CtrlCenter.VideoQuality vMode = AppPrefs.getVideoLevel();
        if (vMode.ordinal() == 0) {
            defDefinition = modeNames[2];//竞速
        } else if (vMode.ordinal() == 1) {
            defDefinition = modeNames[1];//游戏
        } else if (vMode.ordinal() == 2) {
            defDefinition = modeNames[0];//影音
        }
        definitionText.setText(mirrorModeLabel + " : " + defDefinition);
    }

    /**
     * Mirrors AppPrefs.isForceLandscape. These calls come from code, so the isPressed() check in the
     * switch listener ignores them.
     */
    private void syncForceLandscapeSwitch() {
        if (forceLandscapeSwitch != null) {
            if (AppPrefs.isForceLandscape) {
                forceLandscapeSwitch.setChecked(true);
            } else {
                forceLandscapeSwitch.setChecked(false);
            }
        }
    }

    /**
     * Mirrors AppPrefs.isFullScreen. Like the landscape switch, this is filtered by isPressed().
     */
    private void syncFullScreenSwitch() {
        if (fullScreenSwitch != null) {
            if (AppPrefs.isFullScreen) {
                fullScreenSwitch.setChecked(true);
            } else {
                fullScreenSwitch.setChecked(false);
            }
        }
    }

    /**
     * 跳转到GPS设置界面
     */
    private void openLocationSettings() {
        // Request code 2 routes the result to onActivityResult, which schedules a GPS recheck 3000
        // ms later.
        Intent settingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(settingIntent, 2);
    }

    /**
     * Redraws every row from AppPrefs. The saved quality must be in 0..3 because it indexes
     * qualityNames directly.
     */
    private void refreshAllStates() {
        updateDefinitionText();
        //Quality值
        int qualityValue = AppPrefs.getQuality();
        qualityText.setText(qualityLabel + " : " + qualityNames[qualityValue]);

        // 刷新镜像连接状态
        if (AppPrefs.isWifiDisplayConnected) {
            Logger.logInfo("isWifiDisplayIConnected is true...");
        } else {
            updateMirrorState(recorder.isRecording());
        }
        syncForceLandscapeSwitch();
        syncFullScreenSwitch();
    }

    /**
     * 更新全屏按钮的可见性
     */
    private void updateFullScreenVisibility() {
        // The null guard lets this run before bindViews has bound the layout, for example from the
        // cancelRequest callback.
        if (fullScreenLayout != null) {
            if (AppPrefs.supportsFullScreen) {
                fullScreenLayout.setVisibility(View.VISIBLE);
            } else {
                fullScreenLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on every onResume, but only in the isVivo()/isOppo() branches, so the system prompt
     * reappears until the app is exempted. resolveActivity avoids starting an intent no activity
     * can handle, and any exception is only logged.
     */
    public void ignoreBatteryOptimization() {
        if (DeviceBrandUtil.isVivo() || DeviceBrandUtil.isOppo()) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            String packageName = getPackageName();
            boolean hasIgnored = powerManager.isIgnoringBatteryOptimizations(packageName);
            Logger.logInfo("ignoreBatteryOptimization---hasIgnored====" + hasIgnored);
            if (!hasIgnored) {
                try {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    Logger.logInfo("ignoreBatteryOptimization---noPackage");
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared for every request code, so after any result the ProjectionRequester may launch
        // the capture prompt again.
        projectionRequested = false;
        Logger.logInfo("requestCode= " + requestCode + ", resultCode= " + resultCode + ", data==" + data);
        if (requestCode == 101) {
            // Only consent starts ScreenRecordService, with the result code and data as extras; a
            // refusal starts nothing.
            if (resultCode == RESULT_OK) {
                //启动录屏服务
                Intent intent = new Intent(this, ScreenRecordService.class);
                intent.putExtra("code", resultCode);
                intent.putExtra("data", data);
                // From Android O, a service started this way must be started with
                // startForegroundService and must then call startForeground itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
        } else if (requestCode == 2) {
            // The 3000 ms delay gives the location setting time to take effect before
            // checkGpsAndConnect reads it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkGpsAndConnect();
                }
            }, 3000);
        }
    }

    /**
     * Mirror settings open only while recording. Otherwise a hint is shown, chosen by
     * AppPrefs.isWifiDisplayConnected.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.mirror_definition_layout) {
            if (recorder.isRecording()) {
                showMirrorModeDialog();
            } else {
                if (AppPrefs.isWifiDisplayConnected) {
                    showToast(getString(R.string.wifi_mirror_hint));
                } else {
                    showToast(getString(R.string.device_link_hint));
                }
            }
        } else if (viewId == R.id.mirror_quality_layout) {
            if (recorder.isRecording()) {
                showQualityDialog();
            } else {
                if (AppPrefs.isWifiDisplayConnected) {
                    showToast(getString(R.string.wifi_mirror_hint));
                } else {
                    showToast(getString(R.string.device_link_hint));
                }
            }
        } else if (viewId == R.id.mirror_dpi_layout) {
            if (recorder.isRecording()) {
                showDpiDialog();
            } else {
                if (AppPrefs.isWifiDisplayConnected) {
                    showToast(getString(R.string.wifi_mirror_hint));
                } else {
                    showToast(getString(R.string.device_link_hint));
                }
            }
        } else if (viewId == R.id.mirror_reset_def_set) {//恢复默认设置
            // Resets to quality 1 (standard), high_definition mode and VIDEO_HD1080_60P, saves the
            // show flag, and sends both mode and resolution to the device. The warning dialog is
            // shown first but does not block these steps.
            if (recorder.isRecording()) {
                showWarningDialog(getString(R.string.msg_reset_set));
                AppPrefs.saveQuality(1);
                qualityText.setText(qualityLabel + " : " + qualityNames[1]);
                AppPrefs.saveVideoLevel(CtrlCenter.VideoQuality.high_definition);
                updateDefinitionText();
                VideoResolution vResolution = VideoResolution.VIDEO_HD1080_60P;
                AppPrefs.saveResolutionDpi(vResolution.index);
                AppPrefs.saveIsShow(1);
                AppPrefs.showDevStatusIcon = true;
                deviceController.sendDefinitionByMode(CtrlCenter.VideoQuality.high_definition.ordinal(), 1);
                deviceController.setOutputResolution(vResolution.index);
            } else {
                if (AppPrefs.isWifiDisplayConnected) {
                    showToast(getString(R.string.wifi_mirror_hint));
                } else {
                    showToast(getString(R.string.device_link_hint));
                }
            }
        } else if (viewId == R.id.mirror_update_info_layout) {
            // With a lifecycle listener and an active recording, the listener is detached; with no
            // listener, the tap does nothing.
            if (recorder.getLifecycleListener() != null) {
                if (recorder.isRecording()) {
                    recorder.getLifecycleListener().onDetach(this);
                } else {
                    if (AppPrefs.isWifiDisplayConnected) {
                        showToast(getString(R.string.wifi_mirror_hint));
                    } else {
                        showToast(getString(R.string.device_link_hint));
                    }
                }
            }
        } else if (viewId == R.id.mirror_permission_set_layout) {
            // Permission settings open in any state; unlike the mirror rows, this one needs no
            // active recording.
            startActivity(new Intent(this, PermissionSetActivity.class));
        } else if (viewId == R.id.mirror_definition_ques) {
            showHintDialog(getString(R.string.definition_hint_txt));
        } else if (viewId == R.id.mirror_quality_ques) {
            showHintDialog(getString(R.string.quality_hint_txt));
        } else if (viewId == R.id.mirror_dpi_ques) {
            showHintDialog(getString(R.string.dip_hint_txt));
        } else if (viewId == R.id.mirror_force_landscape_ques) {
            showHintDialog(getString(R.string.force_landscape_hint_txt));
        } else if (viewId == R.id.mirror_full_screen_ques) {
            showHintDialog(getString(R.string.full_screen_hint_txt));
        } else if (viewId == R.id.mirror_permission_set_ques) {
            showHintDialog(getString(R.string.permission_set_q_hint_txt));
        } else if (viewId == R.id.mirror_share_layout) {
            //触发分享
            shareApp();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Logger.logInfo("onRecordingActivity.");
        super.onCreate(savedInstanceState);
        // Set before anything else so isRunning already reads true while the rest of onCreate
        // runs.
        isRunning = true;
        projectionRetryCount = 0;
        setContentView(R.layout.activity_mirror);//设置布局
        // Screen size and rotation are stored before AppInitializer.init and before any recorder
        // setup.
        storeScreenMetrics();//获取屏幕尺寸
        AppInitializer.init(this);
        // context must be set before bindViews, since the dialogs and the color lookups in
        // showDpiDialog use it.
        context = this;
        deviceController = DeviceSyncManager.getInstance();
        // The recorder is fetched and its state listener registered before bindViews, which calls
        // the recorder.
        recorder = CtrlCenter.getInstance();//录屏逻辑
        recorder.registerRecorderStateListener(new CtrlCenter.RecorderStateListener() {
            @Override
            public void onStop() {
            }

            @Override
            public void onStart() {
                updateMirrorState(true);
            }
        });
        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        bindViews();//初始化界面控件
        Logger.logInfo("on RecordingActivity create.");
        // Stored in a field so onDestroy can unregister this same instance.
        ioStateListener = new CtrlCenter.IoStateListener() {
            @Override
            public void onIoDisconnected() {
                // A disconnect clears the OTG and I/O flags, broadcasts the view-change action,
                // then switches the UI to the stopped state.
                AppPrefs.isOtgDeviceConnected = false;
                Logger.logInfo("ioStateListener onDisconnected....");
                AppPrefs.isIoConnected = false;
                sendBroadcast(new Intent("com.sagetech.mirror.changeview"));
                updateMirrorState(false);
            }

            @Override
            public void onIoConnected() {
                // Posted to the UI thread because it may start activities and show dialogs. The
                // capture prompt opens only if the recorder has no projection yet, and permissions
                // are requested unless they were denied before.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!recorder.hasProjection()) {
                            Log.e(TAG, "onConnected-----------------------------");
                            requestProjection();//请求录屏
                        }
                        if (!AppPrefs.isPermissionDenied()) {//是否被权限被拒绝的状态
                            requestPermissions();//请求权限
                        }
                    }
                });
            }
        };
        recorder.registerIOStateListener(ioStateListener);
        stateRefreshReceiver = new StateRefreshReceiver();
        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction(AppPrefs.deviceStateAction);
        // From Android O, this code passes RECEIVER_EXPORTED explicitly; older versions use the
        // plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(stateRefreshReceiver, stateFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(stateRefreshReceiver, stateFilter);
        }
        changeViewReceiver = new ChangeViewReceiver();
        IntentFilter viewFilter = new IntentFilter();
        viewFilter.addAction("com.sagetech.mirror.changeview");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(changeViewReceiver, viewFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(changeViewReceiver, viewFilter);
        }
        // The recorder asks this activity for capture consent when it needs it; the request goes
        // through the same request code 101 path as requestProjection.
        recorder.setProjectionRequester(new CtrlCenter.ProjectionRequester() {
            @Override
            public void requestProjection() {
                if (!projectionRequested) {
                    projectionRequested = true;
                    Log.e(TAG, "requestProjection-----------------------------");
                    Intent intent = projectionManager.createScreenCaptureIntent();
                    startActivityForResult(intent, 101);
                }
            }

            @Override
            public void cancelRequest() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateFullScreenVisibility();
                    }
                });
            }
        });
        recorder.setStateListener(new CtrlCenter.StateListener() {
            @Override
            public void onConnected() {
                updateMirrorState(true);
            }

            @Override
            public void onDisconnected() {
                updateMirrorState(false);
            }
        });
        // Each change reported by DeviceSyncManager triggers a GPS check and then a connection
        // dispatch.
        deviceController.setChangeListener(new DeviceSyncManager.ChangeCallback() {
            @Override
            public void onChanged() {
                checkGpsAndConnect();
            }
        });
        // Runs after all listeners are registered, so a Wi-Fi display found here can update the UI
        // through updateMirrorState.
        checkConnectedDisplays();//物理连接显示设备
        // 注册usb connect receiver
        usbReceiver = new UsbReceiver();
        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(usbReceiver, usbFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(usbReceiver, usbFilter);
        }
        // 监听语言切换
        localeChangeReceiver = new LocaleChangedReceiver();
        IntentFilter localeFilter = new IntentFilter();
        localeFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(localeChangeReceiver, localeFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(localeChangeReceiver, localeFilter);
        }
        // The phone's Bluetooth name and address are cached in AppPrefs for other code to read.
        AppPrefs.phoneBleName = BleController.getBluetoothName();
        AppPrefs.phoneBleMac = BleController.getBluetoothAddress();
        // On first use, a hint about the USB connection opens on top of this screen.
        if (AppPrefs.isFirstUse()) {
            Intent hintIntent = new Intent(this, HintDialogActivity.class);
            hintIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            hintIntent.putExtra("title", getString(R.string.hint));
            hintIntent.putExtra("hintMsg", getString(R.string.fister_install_usb_hint));
            hintIntent.putExtra("showUsbView", true);
            startActivity(hintIntent);
        }
    }

    @Override
    protected void onDestroy() {
        isRunning = false;
        // Every recorder callback this activity registered is removed before the receivers are
        // unregistered. The BLE scanner and client are released and nulled so they are not reused
        // after this activity is gone.
        CtrlCenter center = recorder;
        if (center != null) {
            center.postUnregisterIo();
            center.unregisterRecorderStateListener();
            center.unregisterProjection();
            center.unregisterIOStateListener(ioStateListener);
            if (center.bleScanner != null) {
                center.bleScanner.release();
                center.bleScanner = null;
            }
            if (center.bleClient != null) {
                center.bleClient.closeA2dpProfile();
                center.bleClient = null;
            }
            center.stopTimers();
        }
        // Clearing the callback stops the DeviceSyncManager singleton from calling
        // checkGpsAndConnect on this destroyed activity.
        deviceController.setChangeListener(null);
        super.onDestroy();
        Logger.logInfo("on mirroring onDestroy.");
        // Each receiver is unregistered only if it was created, so an onCreate that failed partway
        // does not make this throw.
        if (stateRefreshReceiver != null) {
            unregisterReceiver(stateRefreshReceiver);
        }
        if (changeViewReceiver != null) {
            unregisterReceiver(changeViewReceiver);
        }
        if (usbReceiver != null) {
            unregisterReceiver(usbReceiver);
        }
        if (localeChangeReceiver != null) {
            unregisterReceiver(localeChangeReceiver);
        }
        if (realtimeLogConnector != null) {
            realtimeLogConnector.release();
            realtimeLogConnector = null;
        }
        // Teardown order: stop the foreground service, reset AppPrefs, shut the recorder down,
        // then call the lifecycle listener's onCreate if one is registered.
        stopForegroundService();
        AppPrefs.resetState();
        recorder.shutdown();
        if (recorder.getLifecycleListener() != null) {
            recorder.getLifecycleListener().onCreate();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume redraws the rows from AppPrefs and shows the set-error hint if the suspended
        // flag is set.
        refreshAllStates();
        showSetErrorHint();

        // The OTG idle hint runs unless AppPrefs marks OTG as not important.
        if (!AppPrefs.isOtgNoImportant()) {
            checkOtgHint();
        }
        ignoreBatteryOptimization();
        Log.d(TAG, "onResume: ");
        // 500 ms later, if overlay permission is present and no logo window exists for this
        // instance, the shared LogoWindow is created from the application context and shown.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (OverlayPermissionUtil.canDrawOverlays(RecordingActivity.this)) {
                    if (logoWindow == null) {
                        logoWindow = LogoWindow.getInstance(getApplication());
                        logoWindow.show();
                    }
                }
            }
        }, 500);
    }

    /**
     * Posts through the ToastUtil singleton.
     */
    private void showToast(String msg) {
        ToastUtil.getInstance().postToast(msg);
    }

    /**
     * True only for these two exact vid/pid pairs.
     */
    private boolean isTheatreLandscapeMode() {//判断是否为影院横屏模式
        return ((AppPrefs.deviceVid == 9 && AppPrefs.devicePid == 268) || (AppPrefs.deviceVid == 1 && AppPrefs.devicePid == 269));
    }

    /**
     * Always posted with runOnUiThread because recorder, I/O and USB callbacks call this from
     * other contexts. Mirroring sets the text by Wi-Fi display state, shows the full-screen row if
     * supported and stops the recorder's timers; stopped hides that row.
     */
    private void updateMirrorState(boolean isMirroring) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isMirroring) {
                    Logger.logInfo("set start mirroring.");
                    // Each switch to the mirroring state broadcasts the view-change action that
                    // ChangeViewReceiver is registered for.
                    sendBroadcast(new Intent("com.sagetech.mirror.changeview"));
                    String text;
                    if (AppPrefs.isWifiDisplayConnected) {
                        text = getResources().getString(R.string.recordering_no_wired);
                    } else {
                        text = getResources().getString(R.string.recordering_wired);
                    }
                    stateText.setText(text);
                    stateImage.setImageResource(R.drawable.dev_connect);
                    updateFullScreenVisibility();
                    recorder.stopTimers();
                } else {
                    Logger.logInfo("set stop mirroring.");
                    stateImage.setImageResource(R.drawable.dev_disconnect);
                    // When stopped but an OTG device is still attached, the text reads "linking"
                    // rather than "disconnected".
                    if (AppPrefs.isOtgDeviceConnected) {
                        stateText.setText(getResources().getString(R.string.ble_device_linking));
                    } else {
                        stateText.setText(getResources().getString(R.string.dev_disconnect));
                    }
                    fullScreenLayout.setVisibility(View.GONE);
                }
            }
        });
    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public void onBackPressed() {
        handleBackOrFinish();
    }

    /**
     * Callbacks fired after a dialog confirm that changed the value: quality, mirror mode, or DPI;
     * each receives this activity's context.
     */
    public interface MirrorListener {
        void onQualityChanged(Context context);//Qaulity切换

        void onDefinitionChanged(Context context);//镜像制式切换

        void onDpiChanged(Context context);//DPI切换
    }

    /**
     * index equals the declaration position 0..8. It is the value saved as the DPI preference and
     * the rate compared against Message2.Resolution.rate in showDpiDialog; the reset row stores
     * VIDEO_HD1080_60P, index 4.
     */
    public enum VideoResolution {
        VIDEO_HD720_60P(0),
        VIDEO_HD720_50P(1),
        VIDEO_HD1080_24P(2),
        VIDEO_HD1080_50P(3),
        VIDEO_HD1080_60P(4),
        VIDEO_HD2160_24P(5),
        VIDEO_HD2160_25P(6),
        VIDEO_HD2160_30P(7),
        VIDEO_HD4096_2160_24P(8);

        public int index;

        VideoResolution(int index) {
            this.index = index;
        }
    }

    /**
     * Registered for AppPrefs.deviceStateAction; each broadcast redraws the rows and the BLE state
     * from AppPrefs.
     */
    class StateRefreshReceiver extends BroadcastReceiver {//设备状态变化的广播
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshAllStates();//刷新所有的状态
            refreshBleState();//刷新蓝牙按钮状态
        }
    }

    class ChangeViewReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Only logs the change; the labels and option names were read once in bindViews, so they keep
     * the old language until the activity is created again.
     */
    private class LocaleChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
                Logger.logInfo("------切换语言了-------");
            }
        }
    }

    /**
     * One vendor/product ID pair is logged and otherwise ignored. Any other attached device sets
     * isOtgDeviceConnected and shows the linking text when not recording. On isOppo()/isVivo(), both events
     * refresh the OTG last-use time, which postpones checkOtgHint().
     */
    private class UsbReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                UsbDevice usbDev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDev.getVendorId() == 1452 && usbDev.getProductId() == 4781) {
                    Logger.logInfo("this is apple devices, do nothing.");
                } else {
                    AppPrefs.isOtgDeviceConnected = true;
                    Logger.logInfo("usb host device connect......");
                    // While recording, attaching a device leaves the state text unchanged.
                    if (!recorder.isRecording()) {
                        stateText.setText(getResources().getString(R.string.ble_device_linking));
                    }
                }
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                // Detach always clears isOtgDeviceConnected and switches the UI to the stopped state.
                AppPrefs.isOtgDeviceConnected = false;
                Logger.logInfo("usb host device disconnect......");
                updateMirrorState(false);
            }
            // This runs for both attach and detach, including the attach that was ignored above.
            if (DeviceBrandUtil.isOppo() || DeviceBrandUtil.isVivo()) {
                AppPrefs.saveOtgUseTime(System.currentTimeMillis());
            }
        }
    }
}
