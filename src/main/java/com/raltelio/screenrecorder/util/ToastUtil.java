/*
 * Shows short toasts through one lazily created instance bound to the application context. A toast
 * is either posted to the main looper or shown directly on the calling thread.
 */
package com.raltelio.screenrecorder.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.raltelio.screenrecorder.ctrl.AppPrefs;

public class ToastUtil {
    private static ToastUtil instance;
    private final Context context;
    /**
     * Bound to the main looper at construction, so postToast works even from a thread that has no
     * looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ToastUtil(Context context) {
        this.context = context;
    }

    public static synchronized ToastUtil getInstance() {
        if (instance == null) {
            // AppPrefs.getAppContext must already return a context on the first call, because that
            // context is kept for the instance's whole lifetime.
            instance = new ToastUtil(AppPrefs.getAppContext());
        }
        return instance;
    }

    public static synchronized void resetInstance() {
        // The next getInstance builds a fresh instance with the context current at that time. Code
        // still holding the old instance keeps using it.
        instance = null;
    }

    /**
     * Safe from any thread: the toast is shown on the main looper.
     */
    public void postToast(final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the toast at once, so it must be called on the main thread.
     */
    public void showSimpleToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
