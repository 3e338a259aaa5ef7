/*
 * Lists either the app or the device update log entries held by the shared UpdateInfoManager,
 * chosen by the "updateType" extra. initData attaches the adapter to an empty list first, then
 * fills that same list from the stored UpdateLogBean and notifies the adapter; no request is sent
 * from here.
 */
package com.raltelio.mirrors.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.raltelio.mirrors.R;
import com.raltelio.mirrors.base.BaseActivity;
import com.raltelio.mirrors.bean.UpdateLogBean;
import com.raltelio.mirrors.ui.adapter.UpdateLogAdapter;
import com.raltelio.screenrecorder.util.AppInitializer;

import device.ServerHandler;
import device.UpdateInfoManager;

import java.util.ArrayList;
import java.util.List;

public class UpdateLogInfoActivity extends BaseActivity {
    @BindView(R.id.update_log_back)
    LinearLayout    updateLogBack;
    @BindView(R.id.update_log_title)
    TextView        updateLogTitle;
    @BindView(R.id.update_log_recycler_view)
    RecyclerView    updateLogRecyclerView;
    private String  updateType = "";
    /**
     * The adapter receives this exact list and it is filled in place, so putting a new list in
     * this field would leave the adapter showing the old one.
     */
    private List<UpdateLogBean.UpdateLogInfoBean> updateLogs = new ArrayList<>();
    private UpdateLogAdapter adapter;

    @Override
    public void initData() {
        updateType = getIntent().getStringExtra("updateType");
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        updateLogRecyclerView.setLayoutManager(linearLayoutManager);
        adapter = new UpdateLogAdapter(this, false, updateLogs);
        updateLogRecyclerView.setAdapter(adapter);
        UpdateInfoManager updateController = ServerHandler.getInstance().getUpdateController();
        if (updateController != null) {
            UpdateLogBean updateLogBean = updateController.getUpdateLog();
            if (updateLogBean != null) {
                // A type other than the two known strings leaves the title as the layout sets it
                // and the list empty.
                if (updateType.equals("applog")){
                    updateLogTitle.setText(getString(R.string.update_app_log));
                    List<UpdateLogBean.UpdateLogInfoBean> applog = updateLogBean.getApps().getData();
                    // Null or empty data leaves the list empty and skips the notify; no
                    // empty-state text is shown.
                    if (applog != null && applog.size()>0){
                        updateLogs.addAll(applog);
                        adapter.notifyDataSetChanged();
                    }
                }else if (updateType.equals("devicelog")) {
                    updateLogTitle.setText(getString(R.string.update_device_log));
                    List<UpdateLogBean.UpdateLogInfoBean> devicelog = updateLogBean.getDevices().getData();
                    if (devicelog != null && devicelog.size()>0){
                        updateLogs.addAll(devicelog);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @OnClick({R.id.update_log_back})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.update_log_back:
                // UpdateInfoActivity did not finish when it opened this screen, so finishing
                // returns to it.
                finish();
            break;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_update_log_info;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        AppInitializer.initActivity(this);
    }
}
