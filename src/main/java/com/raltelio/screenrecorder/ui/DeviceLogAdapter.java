/*
 * Shows each string of a shared list as one row with a text and a divider line, hiding the divider
 * on the last row. Every bind and count reads the list passed to the constructor, so the owner
 * changes that list and then notifies the adapter.
 */
package com.raltelio.screenrecorder.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.raltelio.screenrecorder.R;

import java.util.List;

public class DeviceLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<String> logs;

    /**
     * The list is stored as given, so later changes to it show through getItemCount and
     * onBindViewHolder.
     */
    public DeviceLogAdapter(Context context, List<String> logs) { //初始化添加数据
        this.context = context;
        this.logs = logs;
    }
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        String logText = logs.get(position);

        // The cast holds because onCreateViewHolder creates only LogViewHolder.
        LogViewHolder logHolder = (LogViewHolder) holder;
        // Both branches set visibility because holders are recycled. A holder whose divider was
        // hidden as the last row must show it again when bound to an earlier position.
        if(position == getItemCount()-1){
            logHolder.divider.setVisibility(View.GONE);
        }
        else {
            logHolder.divider.setVisibility(View.VISIBLE);
        }
        logHolder.logText.setText(logText);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //设置一个布局
        View view  = inflateItem(parent, R.layout.item_dev_log);
        LogViewHolder holder =new LogViewHolder(view);

        return  holder;

    }

    private View inflateItem(ViewGroup parent, int resId) {
        // Passing parent with attachToRoot false gives the row layout params from the parent
        // without adding it; RecyclerView attaches it itself.
        return LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
    }


    @Override
    public int getItemCount() {
        return logs.size();
    }

    class LogViewHolder extends RecyclerView.ViewHolder {

        TextView logText;
        View divider;

        public LogViewHolder(View itemView) {
            super(itemView);
            // 子项控件实例
            this.logText = itemView.findViewById(R.id.item_dev_log_txt);
            this.divider = itemView.findViewById(R.id.item_dev_log_line);

        }
    }


}
