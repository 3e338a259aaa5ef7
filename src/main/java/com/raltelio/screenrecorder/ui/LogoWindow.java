/*
 * Keeps a single draggable logo floating above other apps through WindowManager, and a tap opens
 * RecordingActivity in a new task. The constructor inflates the logo and builds the window layout
 * parameters. show and hide add or remove the view, and the hidden flag makes a repeated call do
 * nothing. Dragging changes the layout offsets, and the position at finger lift is stored so the
 * next show places the logo where it was left.
 */
package com.raltelio.screenrecorder.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.raltelio.screenrecorder.R;
import com.raltelio.screenrecorder.ctrl.Logger;

public class LogoWindow extends FrameLayout {




    private WindowManager.LayoutParams layoutParams;
    private ImageView logoImage;
    private WindowManager windowManager;
    /**
     * Offsets in pixels from the bottom-right corner, because gravity is BOTTOM|RIGHT. They start
     * at 50 and are updated on each finger lift.
     */
    private int lastX = 50;
    private int lastY = 50;
    private float touchX;
    private float touchY;
    private long upTime, downTime;
    /**
     * Held statically by getInstance, so the view and its listeners live as long as the class
     * stays loaded.
     */
    private static LogoWindow instance;
    private FrameLayout container;
    /**
     * Static and set from whichever context builds the view; getInstance passes the Application.
     */
    private static Context appContext;
    private int logoSize;

    private View logoView;

    /**
     * Any message sent to this handler hides the window; the message contents are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hide();
        }
    };


    public LogoWindow(Context context) {
        this(context, null);
    }

    public LogoWindow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LogoWindow(Context context, final AttributeSet attrs,
                       final int defStyle) {
        super(context, attrs, defStyle);
        // Must be set before initWindowParams, because initLogoView and the WindowManager lookup
        // read it.
        appContext = context;
        initWindowParams();
    }


    /**
     * Starts true because the view has not yet been added to the window manager.
     */
    private boolean hidden = true;

    private void initLogoView() {
        container = this;
        logoSize = appContext.getResources().getDimensionPixelSize(R.dimen.libtouchmapper_logo);
        logoView = LayoutInflater.from(appContext).inflate(R.layout.window_logo, null);
        logoImage = logoView.findViewById(R.id.window_logo);
        // The inflated layout has no parent, so its size is set here from the dimension resource.
        logoView.setLayoutParams(new FrameLayout.LayoutParams(logoSize,logoSize));



        logoImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.logInfo("cloudLogoWindow  onClick...");

                Intent recordActivity = new Intent(appContext, RecordingActivity.class);
                recordActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(recordActivity);
            }
        });

        // The touch listener sees events before the click handling. Returning false lets the view
        // raise its click; returning true suppresses it.
        logoImage.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int actionId = event.getAction();
                switch (actionId) {
                    case MotionEvent.ACTION_DOWN:
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        downTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The finger movement is subtracted because x and y are measured from the
                        // right and bottom edges. Moving the finger 30 px right lowers x by 30,
                        // which shifts the window 30 px right.
                        layoutParams.x -= (event.getRawX() - touchX);
                        layoutParams.y -= (event.getRawY() - touchY);
                        windowManager.updateViewLayout(container, layoutParams);
                        // The reference point is reset so each move applies only the change since
                        // the previous event.
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        lastX = layoutParams.x;
                        lastY = layoutParams.y;
                        windowManager.updateViewLayout(container, layoutParams);
                        upTime = System.currentTimeMillis();
                        //滑动不搞事
                        if ((upTime - downTime) > 200) {
                            return true;
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Creates the single instance on the first call; later calls ignore the argument and return
     * the same view.
     */
    public static LogoWindow getInstance(Application application) {
        if (instance == null) {
            instance = new LogoWindow(application);
        }
        return instance;
    }


    /**
     * initLogoView runs first. The window type is TYPE_APPLICATION_OVERLAY from Android O onward
     * and TYPE_PHONE before that. FLAG_NOT_FOCUSABLE leaves key input to the app underneath.
     */
    private void initWindowParams() {
        initLogoView();
        windowManager = (WindowManager) appContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        int systemVersion = Build.VERSION.SDK_INT;
        if (systemVersion >= Build.VERSION_CODES.O) {
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    , WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            if (systemVersion >= Build.VERSION_CODES.P) {
                // From Android P, the window may extend into the display cutout on the short
                // edges.
                layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
        } else {
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE
                    , WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        }
        layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        layoutParams.x = lastX;
        layoutParams.y = lastY;
    }



    public void hide()
    {
        // The early return makes repeated hides harmless, since removing a view that is not
        // attached would throw.
        if(hidden)return;

        windowManager.removeViewImmediate(container);
        hidden=true;


    }


    public void show() {
        if(!hidden)return;
        // Clearing first ensures logoView is added only once; adding a view that already has a
        // parent throws IllegalStateException.
        container.removeAllViews();
        container.addView(logoView);
        // Restores the last dragged position.
        layoutParams.x = lastX;
        layoutParams.y = lastY;
        // Adding an overlay window needs the overlay permission. If addView throws, hidden stays
        // true.
        windowManager.addView(container, layoutParams);
        hidden=false;

    }




}
