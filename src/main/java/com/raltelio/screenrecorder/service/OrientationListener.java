/*
 * Turns sensor orientation events into display rotation changes. Each event that is not unknown
 * reads the default display's rotation through the WindowManager and maps it to 0, 90, 180 or 270
 * degrees. The registered listener is notified only when that value differs from the last one
 * seen.
 */
package com.raltelio.screenrecorder.service;

import android.content.Context;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

public class OrientationListener extends OrientationEventListener {
    private static final String TAG = OrientationListener.class.getSimpleName();

    private Context context;
    private OnOrientationChangedListener listener;
    /**
     * Starts at 0, so a device that is already at 0 degrees produces no first callback.
     */
    private int lastOrientation;

    public OrientationListener(Context context) {
        super(context);
        this.context = context;
    }


    public int getRotationDegrees(Context appContext){
        int rotationDegrees = 0;
        WindowManager windowManager = (WindowManager)appContext.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            switch (windowManager.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    rotationDegrees = 90;
                    break;
                case Surface.ROTATION_180:
                    rotationDegrees = 180;
                    break;
                case Surface.ROTATION_270:
                    rotationDegrees = 270;
                    break;
                case Surface.ROTATION_0:
                // Unknown rotation values and a missing WindowManager both give 0.
                default:
                    rotationDegrees = 0;
                    break;
            }
        }

        return rotationDegrees;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // The sensor angle itself is not used beyond this check; it only triggers a read of the
        // display rotation.
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }

        int newOrientation= getRotationDegrees(context);
        if (lastOrientation != newOrientation) {
            // Updated even when there is no listener, so a listener set later hears only about the
            // next change.
            lastOrientation = newOrientation;
            if (listener != null) {
                listener.onRotationChanged(newOrientation);
                Log.d(TAG, "ScreenOrientationListener onOrientationChanged orientation=" + lastOrientation);
            }
        }
    }

    public void setOnOrientationChangedListener(OnOrientationChangedListener listener) {
        this.listener = listener;
    }

    public interface OnOrientationChangedListener {
        void onRotationChanged(int rotationDegrees);
    }
}
