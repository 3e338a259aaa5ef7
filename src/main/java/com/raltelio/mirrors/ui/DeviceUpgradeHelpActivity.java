/*
 * Shows a help screen for device upgrades. It reads an int extra under helpTypeKey and, for type 2
 * only, fills the message text from a string resource. Tapping the back button finishes the
 * activity.
 */
package com.raltelio.mirrors.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.raltelio.mirrors.R;
import com.raltelio.mirrors.base.BaseActivity;

/**
 *@desc:设备升级帮助详情
 */

public class DeviceUpgradeHelpActivity extends BaseActivity {
    /**
     * Extra key that callers use to pass the help type in the launching intent. It is a public
     * mutable static, so any code can change the key.
     */
    public static String helpTypeKey = "helpType";
    @BindView(R.id.helpBackBtn)
    LinearLayout helpBackBtn;
    @BindView(R.id.helpMsgTxt)
    TextView helpMsgTxt;//帮助信息

    private int helpType = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
    }
    @Override
    public int getLayoutId() {
        return R.layout.activity_devupgradehelp;
    }

    @Override
    public void initData() {
        // help type defaults to 1; type 2 shows the help message
        helpType = getIntent().getIntExtra(helpTypeKey, 1);
        // Any other value, including the default 1, leaves helpMsgTxt with whatever text the
        // layout gives it.
        if (helpType == 2) {
            showHelpMessage();
        }
    }
    //显示帮助信息
    private void showHelpMessage(){
        String msgStr=getString(R.string.CZTC_ReceiveUpgrade_Help_Out_Title);
        helpMsgTxt.setText(msgStr);
    }
    @OnClick(R.id.helpBackBtn)
    public void onClick(View view) {
        int viewId = view.getId();
        // The id check means that any other view passed to this method is ignored and does not
        // close the screen.
        if (viewId == R.id.helpBackBtn) {
            finish();
        }
    }
}
