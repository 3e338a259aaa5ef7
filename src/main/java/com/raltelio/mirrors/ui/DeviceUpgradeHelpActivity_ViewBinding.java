/*
 * Binds DeviceUpgradeHelpActivity's back button and message text from the view tree and forwards
 * back-button clicks to its onClick. unbind reverses this once and throws on any later call.
 */
package com.raltelio.mirrors.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.raltelio.mirrors.R;

public class DeviceUpgradeHelpActivity_ViewBinding implements Unbinder {
  private DeviceUpgradeHelpActivity target;

  /**
   * Same object as target.helpBackBtn, kept here so unbind can still remove the listener after
   * that field is nulled.
   */
  private View helpBackBtnView;

  @UiThread
  public DeviceUpgradeHelpActivity_ViewBinding(DeviceUpgradeHelpActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.helpBackBtn, "field 'helpBackBtn' and method 'onClick'");
    target.helpBackBtn = Utils.castView(view, R.id.helpBackBtn, "field 'helpBackBtn'", LinearLayout.class);
    helpBackBtnView = view;
    // The debouncing listener drops clicks that come before it re-enables itself, so a double tap
    // calls onClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.helpMsgTxt = Utils.findRequiredViewAsType(source, R.id.helpMsgTxt, "field 'helpMsgTxt'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DeviceUpgradeHelpActivity target = this.target;
    // The binding is single-use: unbind nulls target, so a second call ends here with an
    // exception.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.helpBackBtn = null;
    target.helpMsgTxt = null;

    helpBackBtnView.setOnClickListener(null);
    helpBackBtnView = null;
  }
}
