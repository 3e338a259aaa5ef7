/*
 * Connects UpdateInfoActivity to its inflated layout. For each annotated field it looks the view
 * up by id in source, checks its type and stores it on the activity. For the five clickable rows
 * it also installs a DebouncingOnClickListener that forwards to the activity's onClick, and keeps
 * those rows here. unbind later undoes all of it: it nulls every bound field on the activity,
 * detaches the five listeners, and may run only once.
 */
package com.raltelio.mirrors.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.raltelio.mirrors.R;

public class UpdateInfoActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null here marks the binding as already cleared.
   */
  private UpdateInfoActivity target;

  /**
   * One field per clickable row, kept only so unbind can detach the listener set on it.
   */
  private View updateInfoBackView;

  private View updateInfoAppVersionLayoutView;

  private View updateInfoFirmwareLayoutView;

  private View updateAppLogLayoutView;

  private View updateDeviceLogLayoutView;

  @UiThread
  public UpdateInfoActivity_ViewBinding(final UpdateInfoActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws with this description when the id is missing from the layout, so a
    // layout that drops the view fails at bind time rather than with a null later; the text names
    // both the field and the method that needed it.
    view = Utils.findRequiredView(source, R.id.update_info_back, "field 'updateInfoBack' and method 'onClick'");
    // castView fails with the description if the view is not a LinearLayout.
    target.updateInfoBack = Utils.castView(view, R.id.update_info_back, "field 'updateInfoBack'", LinearLayout.class);
    updateInfoBackView = view;
    // The debouncing listener ignores clicks that arrive in quick succession, so one fast double
    // tap runs onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    // Views without a click handler use findRequiredViewAsType, which does the lookup and the type
    // check in one call.
    target.updateInfoAppVersion = Utils.findRequiredViewAsType(source, R.id.update_info_app_version, "field 'updateInfoAppVersion'", TextView.class);
    // Plain View lookup with no cast, because the badge fields are declared as View.
    target.updateInfoAppRoundview = Utils.findRequiredView(source, R.id.update_info_app_roundview, "field 'updateInfoAppRoundview'");
    target.updateInfoAppUpdateHint = Utils.findRequiredViewAsType(source, R.id.update_info_app_update_hint, "field 'updateInfoAppUpdateHint'", TextView.class);
    view = Utils.findRequiredView(source, R.id.update_info_app_version_layout, "field 'updateInfoAppVersionLayout' and method 'onClick'");
    target.updateInfoAppVersionLayout = Utils.castView(view, R.id.update_info_app_version_layout, "field 'updateInfoAppVersionLayout'", RelativeLayout.class);
    updateInfoAppVersionLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    target.updateInfoFirmwareVersion = Utils.findRequiredViewAsType(source, R.id.update_info_firmware_version, "field 'updateInfoFirmwareVersion'", TextView.class);
    target.updateInfoFirmwareRoundview = Utils.findRequiredView(source, R.id.update_info_firmware_roundview, "field 'updateInfoFirmwareRoundview'");
    target.updateInfoFirmwareUpdateHint = Utils.findRequiredViewAsType(source, R.id.update_info_firmware_update_hint, "field 'updateInfoFirmwareUpdateHint'", TextView.class);
    view = Utils.findRequiredView(source, R.id.update_info_firmware_layout, "field 'updateInfoFirmwareLayout' and method 'onClick'");
    target.updateInfoFirmwareLayout = Utils.castView(view, R.id.update_info_firmware_layout, "field 'updateInfoFirmwareLayout'", RelativeLayout.class);
    updateInfoFirmwareLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.update_app_log_layout, "field 'updateAppLogLayout' and method 'onClick'");
    target.updateAppLogLayout = Utils.castView(view, R.id.update_app_log_layout, "field 'updateAppLogLayout'", RelativeLayout.class);
    updateAppLogLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.update_device_log_layout, "field 'updateDeviceLogLayout' and method 'onClick'");
    target.updateDeviceLogLayout = Utils.castView(view, R.id.update_device_log_layout, "field 'updateDeviceLogLayout'", RelativeLayout.class);
    updateDeviceLogLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    target.deviceInfoLayout = Utils.findRequiredViewAsType(source, R.id.device_info_layout, "field 'deviceInfoLayout'", LinearLayout.class);
    target.deviceVidTxt = Utils.findRequiredViewAsType(source, R.id.device_vid_txt, "field 'deviceVidTxt'", TextView.class);
    target.devicePidTxt = Utils.findRequiredViewAsType(source, R.id.device_pid_txt, "field 'devicePidTxt'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UpdateInfoActivity target = this.target;
    // A second unbind throws rather than quietly clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this point the activity's view fields are null, so any later access to them throws
    // NullPointerException.
    target.updateInfoBack = null;
    target.updateInfoAppVersion = null;
    target.updateInfoAppRoundview = null;
    target.updateInfoAppUpdateHint = null;
    target.updateInfoAppVersionLayout = null;
    target.updateInfoFirmwareVersion = null;
    target.updateInfoFirmwareRoundview = null;
    target.updateInfoFirmwareUpdateHint = null;
    target.updateInfoFirmwareLayout = null;
    target.updateAppLogLayout = null;
    target.updateDeviceLogLayout = null;
    target.deviceInfoLayout = null;
    target.deviceVidTxt = null;
    target.devicePidTxt = null;

    // The listeners are anonymous classes holding target, so they are removed from the saved views
    // as well as dropping the references.
    updateInfoBackView.setOnClickListener(null);
    updateInfoBackView = null;
    updateInfoAppVersionLayoutView.setOnClickListener(null);
    updateInfoAppVersionLayoutView = null;
    updateInfoFirmwareLayoutView.setOnClickListener(null);
    updateInfoFirmwareLayoutView = null;
    updateAppLogLayoutView.setOnClickListener(null);
    updateAppLogLayoutView = null;
    updateDeviceLogLayoutView.setOnClickListener(null);
    updateDeviceLogLayoutView = null;
  }
}
