/*
 * Base activity that holds a presenter of the generic type and detaches it from its view when the
 * activity is destroyed.
 */
package com.raltelio.mirrors.base;

import android.os.Bundle;

import androidx.annotation.Nullable;

import mvp.BasePresenter;
import mvp.BaseView;

public abstract class BaseMvpActivity<T extends BasePresenter> extends BaseActivity implements BaseView {
    protected T presenter;

    @Override
    protected void onDestroy() {
        // This class never assigns presenter, so the check covers subclasses that leave it unset;
        // detaching runs before super.onDestroy.
        if (null != presenter) {
            presenter.detachView();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

}
