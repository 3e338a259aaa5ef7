/*
 * Asks the user to confirm a mode switch on the shared controller from CtrlCenter. Confirm calls
 * switchMode and closes, cancel only closes, and Back is consumed so the prompt is answered only
 * through its buttons.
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

public class BLESwitchModeDialogActivity extends Activity implements View.OnClickListener{





    private BleController bleConnection;




    Button cancelButton,confirmButton;

    TextView titleTextView;


    public void initViews()
    {
        cancelButton=findViewById(R.id.ble_switch_mode_cancel_btn);
        titleTextView=findViewById(R.id.textview);
        confirmButton=findViewById(R.id.ble_switch_mode_confirm_btn);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);


        // onClick uses this field, so initViews must run before any click can arrive, which
        // onCreate ensures.
        bleConnection= CtrlCenter.getInstance().getBleScanner();
    }


    @Override
    public void onClick(View v) {

        int viewId=v.getId();
        // Cancel leaves the controller untouched; only confirm changes its state.
        if (viewId==R.id.ble_switch_mode_cancel_btn)
        {
            finish();
        }
        else if (viewId==R.id.ble_switch_mode_confirm_btn)
        {

            bleConnection.switchMode();

            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_switch_mode_dialog);


        initViews();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode)
        {
            // Only Back is swallowed; every other key gets the default handling.
            case KeyEvent.KEYCODE_BACK:return true;
            default:return super.onKeyDown(keyCode,event);
        }
    }
}
