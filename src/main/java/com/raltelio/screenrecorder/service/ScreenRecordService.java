/*
 * Foreground service that turns a screen-capture permission result into a MediaProjection and
 * hands it to the CtrlCenter singleton. onStartCommand reads the result code and the data Intent
 * from the "code" and "data" extras, posts the notification, gets the projection and registers it
 * with the controller. If no projection comes back, the service stops and asks the controller's
 * requester for a new grant. As an IoStateListener registered in onCreate and removed in
 * onDestroy, it rewrites the notification text on connect and disconnect and broadcasts a
 * view-change action.
 */
package com.raltelio.screenrecorder.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.raltelio.screenrecorder.R;
import com.raltelio.screenrecorder.ctrl.AppPrefs;
import com.raltelio.screenrecorder.ctrl.CtrlCenter;
import com.raltelio.screenrecorder.ctrl.Logger;
import com.raltelio.screenrecorder.ui.LogoWindow;
import com.raltelio.screenrecorder.ui.RecordingActivity;

/**
 * 录屏前台服务:
 * 根据传入的录屏授权结果创建MediaProjection，并交给控制中心
 */
public class ScreenRecordService extends Service implements CtrlCenter.IoStateListener {
    private String TAG = ScreenRecordService.class.getSimpleName();
    /**
     * The process id is the notification id, so every showForegroundNotification call replaces the
     * same notification.
     */
    private static final int processId = android.os.Process.myPid();
    private MediaProjectionManager projectionManager;
    private CtrlCenter controller;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void showForegroundNotification(String text) {
        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        Intent intent = new Intent(this, RecordingActivity.class);
        int flags = 0;
        // Android S and later require an explicit mutability flag, so FLAG_IMMUTABLE is used
        // there; older versions use FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);
        builder.setContentIntent(pendingIntent)
                //设置下拉菜单中的图标
                .setSmallIcon(R.drawable.logo_icon)
                //设置下拉菜单中的内容
                .setContentText(text)
                // 设置下拉菜单事件的时间
                .setWhen(System.currentTimeMillis());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Android O 之后必需
            builder.setChannelId("notification_id");
        }

        // Creating a channel that already exists keeps its first importance. This LOW setting
        // therefore applies only if MainService has not already created the same id with HIGH.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Android 8 之后必需
            NotificationChannel channel = new NotificationChannel("notification_id",
                    "notification_name",
                    NotificationManager.IMPORTANCE_LOW
            );
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        Notification notification = builder.build();
        notification.defaults = Notification.DEFAULT_SOUND;
        // Called at start and again on every connection change; repeated calls with the same id
        // update the notification already shown.
        startForeground(processId, notification);
    }

    @Override
    public void onIoDisconnected() {
        Logger.logInfo(TAG + " Service on disconnected.");
        showForegroundNotification(this.getString(R.string.dev_disconnect));
        // A disconnect also clears the device-update flag before the view is told to change.
        AppPrefs.isDeviceUpdateAvailable = false;
        sendBroadcast(new Intent("com.sagetech.mirror.changeview"));
    }

    @Override
    public void onIoConnected() {
        Logger.logInfo(TAG + "  Service on onConnected.");
        showForegroundNotification(this.getString(R.string.recordering));
        sendBroadcast(new Intent("com.sagetech.mirror.changeview"));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logInfo(TAG + "  onCreate");
        controller = CtrlCenter.getInstance();
        // Registering makes onIoConnected and onIoDisconnected fire; onDestroy unregisters to
        // balance it.
        controller.registerIOStateListener(this);
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo(TAG + "  Service onDestroy.");
        stopForeground(true);
        controller.unregisterIOStateListener(this);
        LogoWindow.getInstance(getApplication()).hide();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Logger.logInfo(TAG + " onStartCommand.....");
            // The notification is posted before getMediaProjection, since recent Android versions
            // require a running foreground service to obtain a projection.
            showForegroundNotification(getString(R.string.recordering));
            int resultCode = intent.getIntExtra("code", -1);
            Intent data = intent.getParcelableExtra("data");
            MediaProjection mediaProjection = projectionManager.getMediaProjection(resultCode, data);
            // A null projection stops the service and, if a requester is set, asks it to request
            // permission again.
            if (mediaProjection == null) {
                Logger.logInfo(TAG + " mediaProjection is null.....");
                stopSelf();
                if (controller.getProjectionRequester() != null) {
                    controller.getProjectionRequester().requestProjection();
                }
            } else {
                // The callback does nothing beyond the default onStop, so a stopped projection is
                // not passed on to the controller.
                mediaProjection.registerCallback(new MediaProjection.Callback() {
                    @Override
                    public void onStop() {
                        super.onStop();
                    }
                }, null);
                controller.registerProjection(mediaProjection);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
