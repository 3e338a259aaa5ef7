/*
 * Wires a DeviceUpgradeActivity's views from an inflated view tree into the activity's fields,
 * routes clicks on six of them to target.onClick, and undoes all of this on unbind. The
 * constructor looks up each id under source, checks its type and stores it on the target. Views
 * that get a click listener are also kept in this class's own fields, so unbind can detach their
 * listeners after the activity fields are cleared. The constructor must run once on the UI thread
 * before the activity uses these fields. unbind works only once, because it clears target and a
 * second call throws.
 */
package com.raltelio.mirrors.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.raltelio.mirrors.R;
import com.raltelio.mirrors.ui.myview.HalfProgressBar;

public class DeviceUpgradeActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; unbind sets it to null, and a null value marks the
   * bindings as cleared.
   */
  private DeviceUpgradeActivity target;

  /**
   * This and the five fields below hold the same objects as the matching activity fields. They are
   * kept here because unbind nulls the activity fields before it removes the listeners.
   */
  private View backBtnView;

  private View firmwareUpdateTxtBtnView;

  private View devFirmwareUsbHelpView;

  private View devFirmwareDownloadHelpView;

  private View devFirmwareWriteHelpView;

  private View devFirmwareUpgradeHelpView;

  /**
   * Each required lookup throws if the id is absent under source or the view has the wrong class,
   * and the exception message uses the description string. If an early lookup fails, every field
   * after it stays unset.
   */
  @UiThread
  public DeviceUpgradeActivity_ViewBinding(DeviceUpgradeActivity target, View source) {
    this.target = target;

    View view;
    // Lookup and cast are done in two steps because the same view is needed both as a typed
    // LinearLayout field and as a plain View for the listener and for unbind.
    view = Utils.findRequiredView(source, R.id.back_btn, "field 'backBtn' and method 'onClick'");
    target.backBtn = Utils.castView(view, R.id.back_btn, "field 'backBtn'", LinearLayout.class);
    backBtnView = view;
    // The debouncing listener ignores clicks that arrive before it re-enables itself on a later
    // main-thread post, so a fast double tap reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // All six listeners forward to the same target.onClick, so that method must tell the
        // buttons apart by v.getId().
        target.onClick(v);
      }
    });
    // Fields that need no listener are fetched and type-checked in a single call, and no extra
    // reference is kept for them.
    target.myProgressView = Utils.findRequiredViewAsType(source, R.id.my_progress_view, "field 'myProgressView'", HalfProgressBar.class);
    target.progressNumTxt = Utils.findRequiredViewAsType(source, R.id.progress_num_txt, "field 'progressNumTxt'", TextView.class);
    target.progressNumLayout = Utils.findRequiredViewAsType(source, R.id.progress_num_layout, "field 'progressNumLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.firmware_update_txt_btn, "field 'firmwareUpdateTxtBtn' and method 'onClick'");
    target.firmwareUpdateTxtBtn = Utils.castView(view, R.id.firmware_update_txt_btn, "field 'firmwareUpdateTxtBtn'", TextView.class);
    firmwareUpdateTxtBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.firmwareUpdateStateTxt = Utils.findRequiredViewAsType(source, R.id.firmware_update_state_txt, "field 'firmwareUpdateStateTxt'", TextView.class);
    // The field name and the id differ here (usbStateImg against dev_firmware_usb_state_img). Only
    // the id is used for lookup; the quoted string only labels error messages.
    target.usbStateImg = Utils.findRequiredViewAsType(source, R.id.dev_firmware_usb_state_img, "field 'usbStateImg'", ImageView.class);
    target.downloadStateImg = Utils.findRequiredViewAsType(source, R.id.dev_firmware_download_state_img, "field 'downloadStateImg'", ImageView.class);
    target.firmwareWriteStateImg = Utils.findRequiredViewAsType(source, R.id.dev_firmware_write_state_img, "field 'firmwareWriteStateImg'", ImageView.class);
    target.firmwareUpgradeStateImg = Utils.findRequiredViewAsType(source, R.id.dev_firmware_upgrade_state_img, "field 'firmwareUpgradeStateImg'", ImageView.class);
    target.firmwareFinishStateImg = Utils.findRequiredViewAsType(source, R.id.dev_firmware_finish_state_img, "field 'firmwareFinishStateImg'", ImageView.class);
    target.devFirmwareUsbTitleTxt = Utils.findRequiredViewAsType(source, R.id.dev_firmware_usb_title_txt, "field 'devFirmwareUsbTitleTxt'", TextView.class);
    target.devFirmwareUsbHintTxt = Utils.findRequiredViewAsType(source, R.id.dev_firmware_usb_hint_txt, "field 'devFirmwareUsbHintTxt'", TextView.class);
    target.devFirmwareDownloadTitleTxt = Utils.findRequiredViewAsType(source, R.id.dev_firmware_download_title_txt, "field 'devFirmwareDownloadTitleTxt'", TextView.class);
    target.devFirmwareDownloadHintTxt = Utils.findRequiredViewAsType(source, R.id.dev_firmware_download_hint_txt, "field 'devFirmwareDownloadHintTxt'", TextView.class);
    target.devFirmwareWriteTitleTxt = Utils.findRequiredViewAsType(source, R.id.dev_firmware_write_title_txt, "field 'devFirmwareWriteTitleTxt'", TextView.class);
    target.devFirmwareWriteHintTxt = Utils.findRequiredViewAsType(source, R.id.dev_firmware_write_hint_txt, "field 'devFirmwareWriteHintTxt'", TextView.class);
    target.devFirmwareUpgradeTitleTxt = Utils.findRequiredViewAsType(source, R.id.dev_firmware_upgrade_title_txt, "field 'devFirmwareUpgradeTitleTxt'", TextView.class);
    target.devFirmwareUpgradeHintTxt = Utils.findRequiredViewAsType(source, R.id.dev_firmware_upgrade_hint_txt, "field 'devFirmwareUpgradeHintTxt'", TextView.class);
    target.devFirmwareFinishTitleTxt = Utils.findRequiredViewAsType(source, R.id.dev_firmware_finish_title_txt, "field 'devFirmwareFinishTitleTxt'", TextView.class);
    target.devFirmwareBackImg = Utils.findRequiredViewAsType(source, R.id.dev_firmware_back_img, "field 'devFirmwareBackImg'", ImageView.class);
    target.devFirmwareBackText = Utils.findRequiredViewAsType(source, R.id.dev_firmware_back_text, "field 'devFirmwareBackText'", TextView.class);
    // The four help texts use the same pattern as the back button: cast into a TextView field,
    // keep a plain reference, and attach a listener that calls target.onClick.
    view = Utils.findRequiredView(source, R.id.dev_firmware_usb_help_txt, "field 'devFirmwareUsbHelpTxt' and method 'onClick'");
    target.devFirmwareUsbHelpTxt = Utils.castView(view, R.id.dev_firmware_usb_help_txt, "field 'devFirmwareUsbHelpTxt'", TextView.class);
    devFirmwareUsbHelpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dev_firmware_download_help_txt, "field 'devFirmwareDownloadHelpTxt' and method 'onClick'");
    target.devFirmwareDownloadHelpTxt = Utils.castView(view, R.id.dev_firmware_download_help_txt, "field 'devFirmwareDownloadHelpTxt'", TextView.class);
    devFirmwareDownloadHelpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dev_firmware_write_help_txt, "field 'devFirmwareWriteHelpTxt' and method 'onClick'");
    target.devFirmwareWriteHelpTxt = Utils.castView(view, R.id.dev_firmware_write_help_txt, "field 'devFirmwareWriteHelpTxt'", TextView.class);
    devFirmwareWriteHelpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dev_firmware_upgrade_help_txt, "field 'devFirmwareUpgradeHelpTxt' and method 'onClick'");
    target.devFirmwareUpgradeHelpTxt = Utils.castView(view, R.id.dev_firmware_upgrade_help_txt, "field 'devFirmwareUpgradeHelpTxt'", TextView.class);
    devFirmwareUpgradeHelpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // The scroll view and the five step layouts are bound last. They take no listener and have no
    // retained reference, so unbind only nulls their activity fields.
    target.devFirmwareScrollview = Utils.findRequiredViewAsType(source, R.id.dev_firmware_scrollview, "field 'devFirmwareScrollview'", ScrollView.class);
    target.devUpgradeUsbLayout = Utils.findRequiredViewAsType(source, R.id.dev_upgrade_usb_layout, "field 'devUpgradeUsbLayout'", LinearLayout.class);
    target.devUpgradeDownloadLayout = Utils.findRequiredViewAsType(source, R.id.dev_upgrade_download_layout, "field 'devUpgradeDownloadLayout'", LinearLayout.class);
    target.devUpgradeWriteLayout = Utils.findRequiredViewAsType(source, R.id.dev_upgrade_write_layout, "field 'devUpgradeWriteLayout'", LinearLayout.class);
    target.devUpgradeInProgressLayout = Utils.findRequiredViewAsType(source, R.id.dev_upgrade_in_progress_layout, "field 'devUpgradeInProgressLayout'", LinearLayout.class);
    target.devUpgradeFinishLayout = Utils.findRequiredViewAsType(source, R.id.dev_upgrade_finish_layout, "field 'devUpgradeFinishLayout'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DeviceUpgradeActivity target = this.target;
    // A second unbind finds target already null and throws instead of touching the views again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The guard is cleared before any field is touched, so even a call that fails partway cannot
    // be repeated.
    this.target = null;

    // Every activity field assigned in the constructor is nulled, so the activity stops
    // referencing the view tree once unbound.
    target.backBtn = null;
    target.myProgressView = null;
    target.progressNumTxt = null;
    target.progressNumLayout = null;
    target.firmwareUpdateTxtBtn = null;
    target.firmwareUpdateStateTxt = null;
    target.usbStateImg = null;
    target.downloadStateImg = null;
    target.firmwareWriteStateImg = null;
    target.firmwareUpgradeStateImg = null;
    target.firmwareFinishStateImg = null;
    target.devFirmwareUsbTitleTxt = null;
    target.devFirmwareUsbHintTxt = null;
    target.devFirmwareDownloadTitleTxt = null;
    target.devFirmwareDownloadHintTxt = null;
    target.devFirmwareWriteTitleTxt = null;
    target.devFirmwareWriteHintTxt = null;
    target.devFirmwareUpgradeTitleTxt = null;
    target.devFirmwareUpgradeHintTxt = null;
    target.devFirmwareFinishTitleTxt = null;
    target.devFirmwareBackImg = null;
    target.devFirmwareBackText = null;
    target.devFirmwareUsbHelpTxt = null;
    target.devFirmwareDownloadHelpTxt = null;
    target.devFirmwareWriteHelpTxt = null;
    target.devFirmwareUpgradeHelpTxt = null;
    target.devFirmwareScrollview = null;
    target.devUpgradeUsbLayout = null;
    target.devUpgradeDownloadLayout = null;
    target.devUpgradeWriteLayout = null;
    target.devUpgradeInProgressLayout = null;
    target.devUpgradeFinishLayout = null;

    // Listeners are removed through the retained references because the activity fields are
    // already null at this point. Each anonymous listener captures target, so removing it also
    // removes the view's path back to the activity.
    backBtnView.setOnClickListener(null);
    backBtnView = null;
    firmwareUpdateTxtBtnView.setOnClickListener(null);
    firmwareUpdateTxtBtnView = null;
    devFirmwareUsbHelpView.setOnClickListener(null);
    devFirmwareUsbHelpView = null;
    devFirmwareDownloadHelpView.setOnClickListener(null);
    devFirmwareDownloadHelpView = null;
    devFirmwareWriteHelpView.setOnClickListener(null);
    devFirmwareWriteHelpView = null;
    devFirmwareUpgradeHelpView.setOnClickListener(null);
    devFirmwareUpgradeHelpView = null;
  }
}
