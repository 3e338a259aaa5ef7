/*
 * Shows a blocking two-button prompt asking whether to connect to a Bluetooth device whose name
 * arrives in the "BleName" intent extra, using the shared controller from CtrlCenter. onCreate
 * reads the name before initViews formats it into the hint. Confirm connects the pending device
 * and cancel calls cancelUsbAutoConnect; both then close the screen. The Back key is consumed, so
 * one of the buttons must be chosen.
 */
package com.raltelio.screenrecorder.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.raltelio.screenrecorder.R;
import com.raltelio.screenrecorder.ble.BleController;
import com.raltelio.screenrecorder.ctrl.CtrlCenter;

public class BLEAutoConnectDialogActivity extends Activity implements View.OnClickListener{





    private BleController bleConnection;

    private String bleName;


    Button cancelButton,confirmButton;

    TextView hintTextView;


    public void initViews()
    {
        cancelButton=findViewById(R.id.ble_auto_connect_cancel_btn);
        hintTextView=findViewById(R.id.ble_auto_connect_textview);
        confirmButton=findViewById(R.id.ble_auto_connect_confirm_btn);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);


        // onClick dereferences this field, so initViews must have run before any click arrives, as
        // onCreate ensures.
        bleConnection= CtrlCenter.getInstance().getBleScanner();
        // The hint resource is a format string. If the extra is missing, bleName is null and
        // String.format prints "null" in its place.
        hintTextView.setText(String.format(getString(R.string.ble_auto_connect_hint),
                bleName));




    }


    @Override
    public void onClick(View v) {

        int viewId=v.getId();
        if (viewId==R.id.ble_auto_connect_cancel_btn)
        {
            bleConnection.cancelUsbAutoConnect();
            finish();
        }
        else if (viewId==R.id.ble_auto_connect_confirm_btn)
        {

            bleConnection.connectPendingDevice();

            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_auto_connect_dialog);
        // Must be read before initViews, which puts it into the hint text.
        bleName=getIntent().getStringExtra("BleName");


        initViews();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode)
        {
            // Returning true consumes Back, so the dialog cannot be dismissed without a choice.
            case KeyEvent.KEYCODE_BACK:return true;
            default:return super.onKeyDown(keyCode,event);
        }
    }
}
