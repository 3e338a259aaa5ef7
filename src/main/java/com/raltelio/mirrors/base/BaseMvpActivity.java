package com.raltelio.mirrors.base;

import android.os.Bundle;

import androidx.annotation.Nullable;

import mvp.ProtocolV1;
import mvp.ProtocolV2;

public abstract class BaseMvpActivity<T extends ProtocolV1> extends BaseActivity implements ProtocolV2 {
    protected T presenter;

    @Override
    protected void onDestroy() {
        // presenter may never have been assigned. It is detached before super.onDestroy so it
        // drops its view while the activity still exists.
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
