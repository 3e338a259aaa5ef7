/*
 * Decides whether to start live log streaming and manages the binding to JWebSocketClientService.
 * checkIsOpenRealLog queries a per-device URL on a background thread and passes any non-empty body
 * to logHandler. logHandler parses the body as JSON and binds the service when its boolean "data"
 * field is true. Once bound, the service instance is handed to LogFileUtil; release unbinds,
 * closes the socket and clears that reference.
 */
package com.raltelio.screenrecorder.service;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.raltelio.screenrecorder.ctrl.Logger;
import com.raltelio.screenrecorder.util.DeviceIdUtil;
import com.raltelio.screenrecorder.util.LogFileUtil;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceConnector {
    private static final String TAG = "a";
    private static ServiceConnector instance;
    /**
     * Set only by the first getInstance call; contexts passed later are ignored.
     */
    private static Context appContext;

    private JWebSocketClientService service;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.e("MainActivity", "服务与活动成功绑定");
            // The cast works only for a same-process bind, where the IBinder is the service's own
            // LocalBinder.
            JWebSocketClientService.LocalBinder binder = (JWebSocketClientService.LocalBinder) iBinder;
            service = binder.getService();
            LogFileUtil.setSocketService(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e("MainActivity", "服务与活动成功断开");
        }
    };

    private boolean bound = false;

    //绑定服务
    private void bindWebSocketService(Context context) {
        // Set before bindService is called. BIND_AUTO_CREATE creates the service if needed, and
        // its onCreate opens the socket and starts the heartbeat.
        bound = true;
        //绑定JWebSocketClientService
        Intent bindIntent = new Intent(context, JWebSocketClientService.class);
        context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Not synchronized, and the first caller's context is kept. The first call must come from a
     * thread with a Looper, because creating the instance builds logHandler with the no-argument
     * Handler constructor.
     */
    public static ServiceConnector getInstance(Context context) {
        if (null == instance) {
            appContext = context;
            instance = new ServiceConnector();
        }

        return instance;
    }

    //检查是否打开实时日志
    public void checkIsOpenRealLog() {
        Log.e(TAG, "checkIsOpenRealLog......");
        // The HTTP request blocks, so it runs on a new thread, and the result comes back through
        // logHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String deviceId = DeviceIdUtil.getInstance().getDeviceUuid();
                // -Dlog.host=host:port points both log URLs at another log server
                String reqUrl = "http://" + System.getProperty("log.host", "realtime-log.example") + "/sls/ws/query/" + deviceId;
                Log.e(TAG, "reqUrl: " + reqUrl);
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(reqUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // Only the connect timeout is set, at 6000 ms; reading uses the connection's
                    // default timeout.
                    conn.setConnectTimeout(6000);
                    int responseCode = conn.getResponseCode();
                    Log.e(TAG, "request code: " + responseCode);
                    // Only a 200 response is read; other codes are logged and dropped.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        StringBuffer resutlBuffer = new StringBuffer();
                        int len = 0;
                        byte[] buffer = new byte[4096];
                        InputStream in = new BufferedInputStream(conn.getInputStream());
                        // The body is read in 4096-byte chunks, each appended as a string, until
                        // read returns -1.
                        while ((len = in.read(buffer)) != -1) {
                            resutlBuffer.append(new String(buffer, 0, len));
                        }
                        in.close();

                        String resultData = resutlBuffer.toString();
                        // An empty body sends no message, so the service is not bound.
                        if (!TextUtils.isEmpty(resultData)) {
                            Log.e(TAG, "resultData: " + resultData);
                            Message message = logHandler.obtainMessage();
                            message.what = 0;
                            message.obj = resultData;
                            logHandler.sendMessage(message);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logInfo("checkIsOpenRealLog error.....");
                    Logger.logException(e);
                } finally {
                    // The connection is disconnected on every path, including after an exception.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    @SuppressLint("HandlerLeak")
    private Handler logHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            try {
                String resultData = (String) msg.obj;
                // A body that is not JSON, or has no boolean "data" field, throws JSONException.
                // The exception is printed and the service stays unbound.
                JSONObject obj = new JSONObject(resultData);
                boolean isLog = obj.getBoolean("data");
                Log.e(TAG, "isLog : " + isLog);
                if (isLog) {
                    bindWebSocketService(appContext);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    //释放资源
    public void release() {
        // Unbinds only if bindWebSocketService ran, because unbinding a connection that was never
        // bound throws.
        if (bound) {
            appContext.unbindService(serviceConnection);
        }

        if (null != service) {
            // closeConnect closes the socket and stops the heartbeat directly, and then
            // LogFileUtil's reference to the service is cleared.
            service.closeConnect();
            LogFileUtil.setSocketService(null);
        }
    }
}
