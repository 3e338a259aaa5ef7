/*
 * Binds update-log entries from a caller-owned list into rows of item_update_log. Each holder
 * looks up its five views once. onBindViewHolder then fills in the text and sets the visibility of
 * the status line, description and divider for the row's position, so the divider depends on the
 * list size at bind time.
 */
package com.raltelio.mirrors.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.raltelio.mirrors.R;
import com.raltelio.mirrors.bean.UpdateLogBean;

import java.util.List;

/**
 * One row per update-log entry: version, update time and description, and with showStatus also
 * the entry's file type and status. Shows the caller's list by reference, so the owner notifies
 * after every change.
 */
public class UpdateLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Fixed at construction, so a given adapter always shows or always hides the status line.
     */
    private boolean showStatus;
    private List<UpdateLogBean.UpdateLogInfoBean> logs;

    public UpdateLogAdapter(Context context, boolean showStatus, List<UpdateLogBean.UpdateLogInfoBean> logs) {
        this.context = context;
        this.showStatus = showStatus;
        this.logs = logs;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UpdateLogBean.UpdateLogInfoBean log = logs.get(position);

        // The cast holds because onCreateViewHolder only ever creates an UpdateLogViewHolder, and
        // there is a single view type.
        UpdateLogViewHolder logHolder = (UpdateLogViewHolder) holder;
        logHolder.versionText.setText(context.getString(R.string.update_log_version, log.getFileVersion()));
        logHolder.timeText.setText(log.getUpdateTime());
        logHolder.describeText.setText(log.getVersionDescribe());
        // Visibility is set in both branches because recycled holders keep what the previous row set.
        if (showStatus) {
            logHolder.statusText.setText(context.getString(R.string.update_log_status, log.getFileType(), log.getFileStatus()));
            logHolder.statusText.setVisibility(View.VISIBLE);
        } else {
            logHolder.statusText.setVisibility(View.GONE);
        }
        // TextUtils.isEmpty treats null as empty, so an entry without a description hides its text
        // view.
        logHolder.describeText.setVisibility(TextUtils.isEmpty(log.getVersionDescribe()) ? View.GONE : View.VISIBLE);
        // Only the last row hides its divider.
        if (position == getItemCount() - 1) {
            logHolder.divider.setVisibility(View.GONE);
        } else {
            logHolder.divider.setVisibility(View.VISIBLE);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the item root's layout params apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_update_log, parent, false);
        return new UpdateLogViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return logs.size();
    }

    /**
     * Caches the row's views so that binding does not search the layout each time.
     */
    class UpdateLogViewHolder extends RecyclerView.ViewHolder {

        TextView versionText;
        TextView timeText;
        TextView statusText;
        TextView describeText;
        View divider;

        public UpdateLogViewHolder(View itemView) {
            super(itemView);
            this.versionText = itemView.findViewById(R.id.item_update_log_version);
            this.timeText = itemView.findViewById(R.id.item_update_log_time);
            this.statusText = itemView.findViewById(R.id.item_update_log_status);
            this.describeText = itemView.findViewById(R.id.item_update_log_describe);
            this.divider = itemView.findViewById(R.id.item_update_log_line);
        }
    }
}
