/*
 * Binds UpdateLogInfoActivity's back row, title and recycler view by id and forwards back-row
 * clicks to its onClick through a debouncing listener. unbind clears those fields and detaches the
 * listener, and may be called only once.
 */
package com.raltelio.mirrors.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.raltelio.mirrors.R;

public class UpdateLogInfoActivity_ViewBinding implements Unbinder {
  private UpdateLogInfoActivity target;

  /**
   * Kept only so unbind can remove the click listener set on the back row.
   */
  private View updateLogBackView;

  @UiThread
  public UpdateLogInfoActivity_ViewBinding(final UpdateLogInfoActivity target, View source) {
    this.target = target;

    View view;
    // A missing id or a view of the wrong type throws here, at bind time, with the quoted
    // description.
    view = Utils.findRequiredView(source, R.id.update_log_back, "field 'updateLogBack' and method 'onClick'");
    target.updateLogBack = Utils.castView(view, R.id.update_log_back, "field 'updateLogBack'", LinearLayout.class);
    updateLogBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    target.updateLogTitle = Utils.findRequiredViewAsType(source, R.id.update_log_title, "field 'updateLogTitle'", TextView.class);
    target.updateLogRecyclerView = Utils.findRequiredViewAsType(source, R.id.update_log_recycler_view, "field 'updateLogRecyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UpdateLogInfoActivity target = this.target;
    // A null target means unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.updateLogBack = null;
    target.updateLogTitle = null;
    target.updateLogRecyclerView = null;

    updateLogBackView.setOnClickListener(null);
    updateLogBackView = null;
  }
}
