package com.raltelio.mirrors;

import startup.AppInitializer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.raltelio.mirrors.ui.TCLApkDownActivity;
import com.raltelio.mirrors.ui.UpdateInfoActivity;
import com.raltelio.screenrecorder.ctrl.AppPrefs;
import com.raltelio.screenrecorder.ctrl.CtrlCenter;
import com.raltelio.screenrecorder.ctrl.Logger;
import com.raltelio.screenrecorder.ui.SetHintDialog;
import com.raltelio.screenrecorder.util.ToastUtil;

import device.NoopHooks;
import device.ServerHandler;
import device.message.DeviceSyncManager;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import me.weishu.reflection.Reflection;

/**
 * Tracks every live activity and the count of started ones, watches for the process being
 * suspended while in the background, and wires controller and bridge callbacks.
 */
public class MainApplication extends Application {

    private static MainApplication instance;
    private CtrlCenter controller;
    private DeviceSyncManager bridge;
    /**
     * Static, so finishAllActivities and isActivityOpen work without an instance; entries are
     * added on create and removed on destroy.
     */
    private static Stack<Activity> activityStack = new Stack();
    private static Context appContext;
    private static WeakReference<Activity> resumedActivity;
    /**
     * Number of started but not yet stopped activities; zero means the app is in the background.
     */
    private int startedCount;
    private long lastReportTime = 0L;
    private long lastCheckTime = 0L;
    /**
     * Volatile because the Timer thread reads and writes it while the main thread also sets it.
     */
    private volatile boolean mirroring = false;
    private Timer backgroundTimer = null;

    public MainApplication() {
    }

    /**
     * Dropped after cancelling because a cancelled Timer cannot take new tasks; the next
     * background switch creates a fresh one.
     */
    private void cancelBackgroundTimer() {
        if (this.backgroundTimer != null) {
            this.backgroundTimer.cancel();
            this.backgroundTimer = null;
        }
    }

    /**
     * finish only requests the close; removal from the stack happens later in onActivityDestroyed,
     * not during this loop.
     */
    public static void finishAllActivities() {
        if (activityStack != null && !activityStack.isEmpty()) {
            Iterator e = activityStack.iterator();

            while (e.hasNext()) {
                Activity act = (Activity) e.next();
                act.finish();
            }
        }

    }

    /**
     * Matches the exact class only; a subclass instance does not count.
     */
    public static boolean isActivityOpen(Class<?> cls) {
        if (activityStack == null || activityStack.isEmpty()) {
            return false;
        } else {
            Iterator e = activityStack.iterator();

            Activity act;
            do {
                if (!e.hasNext()) {
                    return false;
                }

                act = (Activity) e.next();
            } while (!act.getClass().equals(cls));

            return true;
        }
    }

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Done as soon as the base context is attached, before onCreate runs.
        Reflection.unseal(base);
    }
    private String language = "";

    /**
     * Any font scale other than 1.0 resets the configuration to defaults, so text ignores the
     * system font size.
     */
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (config.fontScale != 1.0F) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }

        return res;
    }

    public void onConfigurationChanged(Configuration config) {
        if (config.fontScale != 1.0F) {
            // Reapplies the font reset before the superclass hands the new configuration on.
            this.getResources();
        }

        super.onConfigurationChanged(config);
        String newLanguage = Locale.getDefault().getLanguage();
        if (!this.language.equals(newLanguage)) {
            Logger.logInfo("onConfigurationChanged  语言切换了");
            this.language = newLanguage;
        }

    }

    public void onCreate() {
        super.onCreate();
        appContext = this;
        AppPrefs.setAppContext(this);
        this.controller = CtrlCenter.getInstance();
        instance = this;
        AppPrefs.isAoaEnabled = true;
        this.bridge = DeviceSyncManager.getInstance();
        // Registered in Application.onCreate, before any activity is created, so every activity
        // reaches the stack and the started count.
        this.registerLifecycleCallbacks();
        ToastUtil.resetInstance();
        this.language = Locale.getDefault().getLanguage();
        AppInitializer.getInstance().init(this);

        NoopHooks.onAttach(this);
        this.controller.setLifecycleListener(new CtrlCenter.LifecycleListener() {
            public void onCreate() {
                ServerHandler.getInstance().shutdown();
                MainApplication.finishAllActivities();
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                am.killBackgroundProcesses(getPackageName());
                // Ends the process; the shutdown and finish calls above must come first or they
                // never run.
                System.exit(0);
            }

            public void onDetach(Context context) {
                Intent mintent = new Intent(context, UpdateInfoActivity.class);
                mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mintent);
            }

            public void onAttach(Context context) {
                if (ServerHandler.getInstance() != null && ServerHandler.getInstance().getUpdateController() != null) {
                    ServerHandler.getInstance().getUpdateController().startAppUpdateCheck(false, context);
                }

            }

            public void onDestroy() {
                if (ServerHandler.getInstance() != null) {
                    ServerHandler.getInstance().uploadLogFile(false);
                }

            }
        });
        this.bridge.setReportListener(new DeviceSyncManager.ReportCallback() {
            public void onDeviceInfo(String deviceModel, String deviceVersion, String deviceMac) {
                // Reports at most once per 60000 ms; lastReportTime starts at 0, so the first call
                // always passes.
                if (System.currentTimeMillis() - lastReportTime > 60000L) {
                    // Set before the handler checks, so a call dropped for a missing handler still
                    // starts a new 60-second window.
                    lastReportTime = System.currentTimeMillis();
                    if (ServerHandler.getInstance() != null && ServerHandler.getInstance().getUpdateController() != null) {
                        Logger.logInfo("requestNewDeviceUpgradeInfo and reportedData......");
                        ServerHandler.getInstance().checkUpdate();
                        ServerHandler.getInstance().getApiClient().reportDeviceInfo(deviceModel, deviceVersion, deviceMac);
                    }
                }

            }

            public void onReset() {
                if (AppPrefs.isUmengInit()) {
                    ServerHandler.getInstance().getApiClient().reportReset();
                }

            }

            public void onUseTime(String deviceModel, String deviceVersion, String deviceMac, int useTime) {
                ServerHandler.getInstance().getApiClient().reportUseTime(deviceModel, deviceVersion, deviceMac, useTime);
            }

            public void onUpgradeFail(String deviceModel, String deviceVersion, String deviceMac, String deviceUpgradeVersion, String failureCause, String downloadProgress) {
                ServerHandler.getInstance().getApiClient().reportUpgradeFail(deviceModel, deviceVersion, deviceMac, deviceUpgradeVersion, failureCause, downloadProgress);
            }
        });
        this.bridge.setExitListener(new DeviceSyncManager.ExitCallback() {
            public void onExit() {
                Intent mintent = new Intent(MainApplication.appContext, TCLApkDownActivity.class);
                mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mintent);
            }
        });
    }

    public static MainApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    private void registerLifecycleCallbacks() {
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (MainApplication.activityStack != null) {
                    MainApplication.activityStack.add(activity);
                }

            }

            public void onActivityStarted(Activity activity) {
                // A zero count with a live timer means the app is coming back from the background.
                if (startedCount == 0 && backgroundTimer != null) {
                    Logger.logInfo("切换到前台了");
                    SetHintDialog.isGotoSetting = false;
                }

                ++startedCount;
                // Any start stops suspension polling.
                cancelBackgroundTimer();
            }

            public void onActivityResumed(Activity activity) {
                setResumedActivity(activity);
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
                --startedCount;
                if (isInBackground()) {
                    Logger.logInfo("切换到后台了");
                    // Snapshot of whether recording was active when the app left the foreground.
                    mirroring = controller.isRecording();
                    // Zero makes the first tick only record the time without measuring a gap.
                    lastCheckTime = 0L;
                    backgroundTimer = new Timer();
                    // Ticks every 100ms; a gap over 200ms between ticks means the process was suspended
                    backgroundTimer.schedule(new TimerTask() {
                        public void run() {
                            // For example, ticks at 1000 and 1450 give a 450 ms gap, above 200, so
                            // the app counts as suspended.
                            if (lastCheckTime > 0L) {
                                long duration = System.currentTimeMillis() - lastCheckTime;
                                if (duration > 200L) {
                                    Logger.logInfo("应用被挂起了" + "--isMirroring---" + mirroring + ",isGotoSeting" + SetHintDialog.isGotoSetting);
                                    if (mirroring && !SetHintDialog.isGotoSetting) {
                                        Logger.logInfo("同屏过程中应用被挂起超过" + duration + "ms" + " 约等于" + duration / 1000L + "秒,要显示异常提示框");
                                        // Set only when recording was on and the user did not
                                        // leave for the settings screen.
                                        AppPrefs.isSuspendedWhileMirroring = true;
                                    }
                                } else {
                                    // A normal tick refreshes the snapshot, so recording that
                                    // stopped while in the background is not flagged later.
                                    mirroring = controller.isRecording();
                                }
                            }

                            lastCheckTime = System.currentTimeMillis();
                        }
                    }, 0L, 100L);
                }

            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
                if (activity != null || !MainApplication.activityStack.isEmpty()) {
                    if (MainApplication.activityStack.contains(activity)) {
                        MainApplication.activityStack.remove(activity);
                    }

                }
            }
        });
    }

    public boolean isInBackground() {
        return this.startedCount == 0;
    }

    public void setResumedActivity(Activity activity) {
        // Held weakly so a destroyed activity can still be collected.
        resumedActivity = new WeakReference(activity);
    }
}
