/*
 * Keeps one WebSocket open to a log server path built from the device UUID, and checks it every 10
 * seconds while the service lives. onCreate builds the client and posts the heartbeat runnable on
 * the main-thread Handler. Each tick reconnects a closed client, builds a new one if the field is
 * null, or sends a "Heartbeat" text, then reposts itself. The webSocketClient field is shared by
 * the heartbeat, the socket's own thread and callers of sendText and closeConnect, so readers copy
 * it into a local before use. closeConnect stops the cycle and nulls the field; it runs from
 * onDestroy, from a "CloseConnect" server message or from a caller holding the LocalBinder.
 */
package com.raltelio.screenrecorder.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.raltelio.screenrecorder.ctrl.Logger;
import com.raltelio.screenrecorder.util.DeviceIdUtil;

import java.net.URI;

import websocket.JWebSocketClient;

/**
 * websocket服务
 */
public class JWebSocketClientService extends Service {
    private String TAG = JWebSocketClientService.class.getSimpleName();
    public volatile JWebSocketClient webSocketClient;
    public LocalBinder binder = new LocalBinder();

    // 心跳检测
    private Handler handler = new Handler();
    private Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            // The local copy keeps one client for both the null check and the call, even if
            // closeConnect nulls the field on another thread in between.
            JWebSocketClient client = webSocketClient;
            if (client != null) {
                if (client.isClosed()) {
                    Logger.logInfo(TAG + " heartBeat websocket is closed  reconnectWs.....");
                    reconnectWs();
                } else {
                    sendText("Heartbeat");
                }
            } else {
                Logger.logInfo(TAG + " heartBeat client is null  initSocketClient.....");
                webSocketClient = null;
                // With no client at all, a new one is built and connected instead of reconnecting.
                initSocketClient();
            }
            // Rescheduling happens on every path, including right after reconnectWs, so the
            // 10-second cycle keeps going until closeConnect removes the callback.
            handler.postDelayed(this, 10 * 1000);
        }
    };

    private void initSocketClient() {
        Logger.logInfo(TAG + " initSocketClient ........");
        String deviceId = DeviceIdUtil.getInstance().getDeviceUuid();
        Logger.logInfo(TAG + " getDeviceUniqueId  : " + deviceId);
        // The host comes from the log.host system property, with a built-in default. The path ends
        // in the device id, so each device gets its own channel.
        URI uri = URI.create("ws://" + System.getProperty("log.host", "realtime-log.example") + "/sls/websocket/" + deviceId);
        webSocketClient = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                super.onMessage(message);
                Log.e(TAG, "  onMessage:" + message);
                // A "CloseConnect" text from the server closes the link and stops the heartbeat;
                // nothing in this service opens it again afterwards.
                if (message.equals("CloseConnect")) {
                    closeConnect();
                }
            }
        };

        webSocketClient.setConnectionLostTimeout(110000);
        // connectBlocking waits for the handshake, so it runs on its own thread rather than on the
        // main thread that calls onCreate.
        new Thread() {
            public void run() {
                try {
                    webSocketClient.connectBlocking();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void reconnectWs() {
        // When called from the heartbeat, this finds nothing pending, because that runnable is
        // still running and reposts itself after this returns.
        handler.removeCallbacks(heartbeatRunnable);
        new Thread() {
            @Override
            public void run() {
                try {
                    Logger.logInfo(TAG + " reconnectWs.......");
                    webSocketClient.reconnectBlocking();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }


    public class LocalBinder extends Binder {
        public JWebSocketClientService getService() {
            // 返回当前服务对象，供外部获取
            return JWebSocketClientService.this;
        }
    }

    public void closeConnect() {
        Logger.logInfo(TAG + " closeConnect.......");
        try {
            if (null != webSocketClient) {
                // The field is cleared in finally, so it ends up null even if close or
                // removeCallbacks throws.
                webSocketClient.close();
            }

            if (handler != null) {
                handler.removeCallbacks(heartbeatRunnable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            //置空
            webSocketClient = null;
        }
    }

    public void sendText(String msg) {
        JWebSocketClient client = webSocketClient;
        // Messages are dropped silently when there is no client or it is not open yet.
        if (client != null && client.isOpen()) {
            client.send(msg);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initSocketClient();
        //开启心跳检测
        handler.postDelayed(heartbeatRunnable, 10 * 1000);
    }

    @Override
    public void onDestroy() {
        closeConnect();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
