/*
 * A LinearLayout that keeps a single checked RadioButton among buttons nested at any depth inside
 * it, not only among its direct children. Adding a child runs two steps: addView adopts any
 * already checked button as the selection, then the hierarchy relay gives each found button an id
 * and the shared CheckChangeRelay. When a button becomes checked, the relay unchecks the previous
 * one by id and records the new id. The suppressCheckChange flag stops the resulting uncheck event
 * from re-entering that logic. A hierarchy listener set from outside is kept as a delegate and
 * called after the group's own handling.
 */
package com.raltelio.screenrecorder.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

public class MutilRadioGroup extends LinearLayout {
    private int checkedId = -1;
    private CheckChangeRelay checkChangeHandler;
    private GroupCheckListener checkedChangeListener;
    private ChildChangeRelay hierarchyHandler;
    /**
     * Set while the group itself unchecks the previous button, so the checked-change event that
     * this produces is ignored.
     */
    private boolean suppressCheckChange = false;

    private class CheckChangeRelay implements CompoundButton.OnCheckedChangeListener {
        private CheckChangeRelay() {
        }

        @Override
        public void onCheckedChanged(CompoundButton view, boolean isChecked) {
            // Example: with A selected, checking B enters here and unchecks A; A's own event
            // returns early because the flag is set. The flag is then cleared, B is recorded and
            // the group listener is told.
            if (!suppressCheckChange) {
                suppressCheckChange = true;
                if (checkedId != -1) {
                    setRadioChecked(checkedId, false);
                }
                suppressCheckChange = false;
                setCheckedId(view.getId());
            }
        }
    }

    private class ChildChangeRelay implements OnHierarchyChangeListener {
        private OnHierarchyChangeListener delegateListener;

        private ChildChangeRelay() {
        }

        @Override
        @SuppressLint({"NewApi"})
        public void onChildViewAdded(View parent, View child) {
            // Only direct children of this group are handled; the recursive search then reaches
            // buttons inside a child container.
            if (parent == MutilRadioGroup.this) {
                List<RadioButton> buttons = findRadioButtons(child);
                if (buttons != null && buttons.size() > 0) {
                    for (RadioButton b : buttons) {
                        if (b.getId() == View.NO_ID) {
                            // A generated id lets setRadioChecked find this button later through
                            // findViewById.
                            b.setId(View.generateViewId());
                        }
                        b.setOnCheckedChangeListener(checkChangeHandler);
                    }
                }
            }
            if (this.delegateListener != null) {
                this.delegateListener.onChildViewAdded(parent, child);
            }
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
            if (parent == MutilRadioGroup.this) {
                List<RadioButton> buttons = findRadioButtons(child);
                if (buttons != null && buttons.size() > 0) {
                    for (RadioButton b : buttons) {
                        // Detaching the relay stops a removed button from changing this group's
                        // selection.
                        b.setOnCheckedChangeListener(null);
                    }
                }
            }
            if (this.delegateListener != null) {
                this.delegateListener.onChildViewRemoved(parent, child);
            }
        }
    }

    public static class RadioLayoutParams extends LinearLayout.LayoutParams {
        public RadioLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public RadioLayoutParams(int width, int height) {
            super(width, height);
        }

        @Override
        protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {
            // A missing layout_width or layout_height falls back to WRAP_CONTENT instead of being
            // read, so XML may omit them.
            if (a.hasValue(widthAttr)) {
                this.width = a.getLayoutDimension(widthAttr, "layout_width");
            } else {
                this.width = WRAP_CONTENT;
            }
            if (a.hasValue(heightAttr)) {
                this.height = a.getLayoutDimension(heightAttr, "layout_height");
            } else {
                this.height = WRAP_CONTENT;
            }
        }
    }

    public interface GroupCheckListener {
        void onRadioChecked(MutilRadioGroup group, int checkedId);
    }

    public MutilRadioGroup(Context context) {
        super(context);
        // Only this constructor forces vertical orientation; the inflated form takes its
        // orientation from its attributes.
        setOrientation(VERTICAL);
        init();
    }

    public MutilRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        this.checkChangeHandler = new CheckChangeRelay();
        this.hierarchyHandler = new ChildChangeRelay();
        // Calls super because this class overrides setOnHierarchyChangeListener to store a
        // delegate; calling the override would only store the relay as its own delegate, and
        // nothing would be installed.
        super.setOnHierarchyChangeListener(this.hierarchyHandler);
    }

    private void setRadioChecked(int checkedId, boolean checked) {
        View v = findViewById(checkedId);
        if (v != null && (v instanceof RadioButton)) {
            ((RadioButton) v).setChecked(checked);
        }
    }

    private void setCheckedId(int checkedId) {
        this.checkedId = checkedId;
        if (this.checkedChangeListener != null) {
            this.checkedChangeListener.onRadioChecked(this, this.checkedId);
        }
    }

    public int getCheckedRadioButtonId() {
        return this.checkedId;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Runs before super.addView, when the new buttons have no relay yet. Each checked button
        // found replaces the current selection and notifies the listener, so the last checked one
        // in depth-first order ends up as checkedId. ViewGroup's other addView overloads end in
        // this method.
        List<RadioButton> buttons = findRadioButtons(child);
        if (buttons != null && buttons.size() > 0) {
            for (RadioButton b : buttons) {
                if (b.isChecked()) {
                    this.suppressCheckChange = true;
                    if (this.checkedId != -1) {
                        setRadioChecked(this.checkedId, false);
                    }
                    this.suppressCheckChange = false;
                    setCheckedId(b.getId());
                }
            }
        }
        super.addView(child, index, params);
    }

    public void setOnCheckedChangeListener(GroupCheckListener listener) {
        this.checkedChangeListener = listener;
    }

    @Override
    public void setOnHierarchyChangeListener(OnHierarchyChangeListener listener) {
        // The caller's listener is stored as a delegate so the group's own relay stays installed.
        this.hierarchyHandler.delegateListener = listener;
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(MutilRadioGroup.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(MutilRadioGroup.class.getName());
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Params of any other type fail this check, including plain LinearLayout.LayoutParams.
        return p instanceof RadioLayoutParams;
    }

    @Override
    public RadioLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new RadioLayoutParams(getContext(), attrs);
    }

    @Override
    protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
        return new RadioLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCheckWithoutNotification(int id) {
        // Records the id without calling the group listener and without checking the new button;
        // it only unchecks the previous one. Re-selecting the current id returns at once, and -1
        // clears the selection.
        if (id != -1 && id == this.checkedId) {
            return;
        }
        this.suppressCheckChange = true;
        if (this.checkedId != -1) {
            setRadioChecked(this.checkedId, false);
        }
        if (id != -1) {
            this.suppressCheckChange = true;
        }
        this.suppressCheckChange = false;
        this.checkedId = id;
    }

    private List<RadioButton> findRadioButtons(View v) {
        // Collects depth-first in child order and returns an empty list when no RadioButton is
        // found.
        List<RadioButton> result = new ArrayList();
        if (v instanceof RadioButton) {
            result.add((RadioButton) v);
        } else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            int i = 0;
            int count = vg.getChildCount();
            while (i < count) {
                result.addAll(findRadioButtons(vg.getChildAt(i)));
                i++;
            }
        }
        return result;
    }
}
