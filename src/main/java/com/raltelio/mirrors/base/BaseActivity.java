/*
 * Base for screens that wires layout inflation, view binding and two optional setup hooks into
 * onCreate.
 */
package com.raltelio.mirrors.base;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

/**
 * Sets the layout from getLayoutId, binds the views, then runs initPresenter and initData, in that
 * order, so both hooks see bound views. A screen overrides only the hooks it needs.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Must follow setContentView, since binding looks up views in the layout just set.
        ButterKnife.bind(this);
        initPresenter();
        initData();
    }

    /**
     * The layout resource passed to setContentView.
     */
    public abstract int getLayoutId();

    public void initPresenter() {
    }

    public void initData() {
    }
}
