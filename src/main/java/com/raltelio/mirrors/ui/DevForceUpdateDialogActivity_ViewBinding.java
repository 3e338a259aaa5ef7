/*
 * Butter Knife binding for the forced-upgrade dialog. The constructor finds each required view in
 * the source view, casts it into the activity's field and routes clicks on both buttons to the
 * activity's onClick; unbind undoes all of this and may run only once. The two button views are
 * kept so their listeners can be removed later.
 */
package com.raltelio.mirrors.ui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.raltelio.mirrors.R;

public class DevForceUpdateDialogActivity_ViewBinding implements Unbinder {
  private DevForceUpdateDialogActivity target;

  /**
   * Kept only so unbind can remove the listener, which holds a reference to the target activity.
   */
  private View updateBtnView;

  private View cancelBtnView;

  @UiThread
  public DevForceUpdateDialogActivity_ViewBinding(final DevForceUpdateDialogActivity target,
      View source) {
    this.target = target;

    View view;
    // Throws IllegalStateException, naming the field and method, when the id is missing from the
    // layout.
    view = Utils.findRequiredView(source, R.id.forceUpdateDevUpdateBtn, "field 'forceUpdateDevUpdateBtn' and method 'onClick'");
    target.forceUpdateDevUpdateBtn = Utils.castView(view, R.id.forceUpdateDevUpdateBtn, "field 'forceUpdateDevUpdateBtn'", Button.class);
    updateBtnView = view;
    // DebouncingOnClickListener ignores a click that arrives right after another, so a fast double
    // tap calls onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.textview = Utils.findRequiredViewAsType(source, R.id.textview, "field 'textview'", TextView.class);
    view = Utils.findRequiredView(source, R.id.forceUpdateDevCancelBtn, "field 'forceUpdateDevCancelBtn' and method 'onClick'");
    target.forceUpdateDevCancelBtn = Utils.castView(view, R.id.forceUpdateDevCancelBtn, "field 'forceUpdateDevCancelBtn'", Button.class);
    cancelBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.findUpDialogBtnLayout = Utils.findRequiredViewAsType(source, R.id.findUpDialogBtnLayout, "field 'findUpDialogBtnLayout'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DevForceUpdateDialogActivity target = this.target;
    // Target is cleared on the first call, so a second unbind throws instead of repeating the
    // work.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to its views after unbinding.
    target.forceUpdateDevUpdateBtn = null;
    target.textview = null;
    target.forceUpdateDevCancelBtn = null;
    target.findUpDialogBtnLayout = null;

    // Removing the listener breaks the link from the view back to the activity before the view
    // reference is dropped.
    updateBtnView.setOnClickListener(null);
    updateBtnView = null;
    cancelBtnView.setOnClickListener(null);
    cancelBtnView = null;
  }
}
