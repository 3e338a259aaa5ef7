/*
 * Lets the user pick a log level, save mode and size, request logs from the device, and list the
 * returned lines. The spinners write their selections into levelIndex, saveIndex and logSize. The
 * button clears logList and passes those values to DeviceSyncManager. Entries come back through
 * the data listener set in onCreate, which inserts them on the UI thread into the same list the
 * adapter reads.
 */
package com.raltelio.screenrecorder.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raltelio.screenrecorder.R;
import com.raltelio.screenrecorder.ctrl.Logger;

import java.util.ArrayList;
import java.util.List;

import device.message.DeviceSyncManager;
import device.message.Message2;

/**
 * 设备日志获取界面
 */
public class DeviceLogActivity extends AppCompatActivity {

    private LinearLayout backLayout;

    private Spinner levelSpinner;
    private Spinner saveSpinner;
    private Spinner lenSpinner;
    private Button getButton;

    private RecyclerView recyclerView;
    private DeviceLogAdapter adapter;


    /**
     * levelIndex and saveIndex are spinner positions sent as they are, while logSize ends up as a
     * byte count.
     */
    private int levelIndex = 0;
    private int saveIndex =0 ;
    /**
     * Holds position 0 until initViews converts it with parseLogSize; from then on it is a byte
     * count.
     */
    private int logSize =0;



    private DeviceSyncManager logController;


    /**
     * Handed to DeviceLogAdapter by reference, so changes made here appear after
     * notifyDataSetChanged.
     */
    private List<String> logList = new ArrayList<>();




    private void fetchLogs(){
        // Earlier results are dropped. The new lines are added later by the data listener, not by
        // this method.
        logList.clear();
        logController.sendDeviceLogByMode(levelIndex,saveIndex,logSize);
        adapter.notifyDataSetChanged();
    }

    /**
     * Converts the entry at index in log_file_len to bytes. A value containing K is multiplied by
     * 1024 and one containing M by 1024*1024, so "512K" gives 524288 and "2M" gives 2097152. An
     * entry with neither letter gives 0, and any other extra text makes parseInt throw
     * NumberFormatException.
     */
    private int parseLogSize(int index){
        int size =0;
        String[] sizeText = getResources().getStringArray(R.array.log_file_len);
        String value = sizeText[index];
        if(value.contains("K")){
            size = Integer.parseInt(value.replace("K","")); // KB
            size *=1024;
        }
        else if(value.contains("M")){
            size = Integer.parseInt(value.replace("M","")); // MB
            size *=1024*1024;
        }
        Logger.logInfo("log size : "+size);

        return size;
    }

    private void initViews(){
        backLayout = findViewById(R.id.dev_log_back);
        levelSpinner = findViewById(R.id.log_level_spinner);
        getButton = findViewById(R.id.log_get_btn);


        ArrayAdapter<CharSequence> levelAdapter = ArrayAdapter.createFromResource(this, R.array.log_level, R.layout.support_simple_spinner_dropdown_item);
        levelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        levelSpinner.setAdapter(levelAdapter);
        levelSpinner.setSelection(levelIndex);
        levelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                levelIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        saveSpinner = findViewById(R.id.log_save_spinner);
        ArrayAdapter<CharSequence> saveAdapter = ArrayAdapter.createFromResource(this, R.array.log_save_mode, R.layout.support_simple_spinner_dropdown_item);
        saveAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        saveSpinner.setAdapter(saveAdapter);
        saveSpinner.setSelection(saveIndex);
        saveSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                saveIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



        lenSpinner = findViewById(R.id.log_len_spinner);
        ArrayAdapter<CharSequence> lenAdapter = ArrayAdapter.createFromResource(this, R.array.log_file_len, R.layout.support_simple_spinner_dropdown_item);
        lenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        lenSpinner.setAdapter(lenAdapter);
        // logSize is still 0 here, so the first entry is selected before the index is replaced by
        // its byte size.
        lenSpinner.setSelection(logSize);
        // Converted once at startup, so a fetch without touching the spinner still sends a byte
        // count rather than an index.
        logSize = parseLogSize(logSize);
        lenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each new position is converted, so logSize keeps holding bytes, never the raw
                // position.
                logSize = parseLogSize(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        getButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchLogs();
            }
        });


        recyclerView = findViewById(R.id.recyclerView);
        adapter = new DeviceLogAdapter(this, logList);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_log);

        logController = DeviceSyncManager.getInstance();
        logController.setDataListener(new DeviceSyncManager.DataCallback() {
            @Override
            public void onDataReceived(Message2.LogEntry entry) {
                // Copied into finals so the runnable posted to the UI thread can use them.
                final int time = entry.time;
                final String text = entry.text;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The entry's time is used as an insert position: a value from 0 to size
                        // places the text there, and anything else appends it. For example, with 3
                        // lines, time 1 inserts at index 1, while time 7 or -1 appends at index 3.
                        int index = (time >= 0 && time <= logList.size()) ? time : logList.size();
                        logList.add(index,text);
                        // A full refresh is used because an insert in the middle shifts later rows
                        // and may change which row is last, and so which divider is hidden.
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });

        initViews();




    }




}
