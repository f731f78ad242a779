/*
 * Base for support-library fragment activities that adds only getUserInfo, which returns null
 * unless a subclass overrides it.
 */
package com.cysalio.buygo.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import io.rong.imlib.model.UserInfo;

/**
 * 带 support Fragment 的页面基类
 */
public class BaseFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public UserInfo getUserInfo() {
        return null;
    }
}
