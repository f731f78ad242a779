/*
 * Base activity whose onCreate runs the subclass's init right after the platform onCreate. Its
 * getUserInfo returns null unless a subclass overrides it.
 */
package com.cysalio.buygo.base;

import android.app.Activity;
import android.os.Bundle;

import io.rong.imlib.model.UserInfo;

/**
 * 页面基类: 子类先 setContentView 再调 super.onCreate, 这里随后调用 init()
 */
public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init runs after super.onCreate, so it sees a created activity with whatever layout the
        // subclass set beforehand.
        init();
    }

    protected abstract void init();

    // 当前登录用户在融云中的信息, 登录类页面覆盖
    public UserInfo getUserInfo() {
        return null;
    }
}
