/*
 * Shows the screen explaining buyer verification; onCreate sets the layout before calling
 * super.onCreate, and init titles the page.
 */
package com.cysalio.buygo.activity;

import android.os.Bundle;

import com.cysalio.buygo.R;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.view.TitleView;

/**
 * 申请成为买手: 说明认证方式
 */
public class AuthenticationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_authentication);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        TitleView titleView = findViewById(R.id.myTitle);
        titleView.setTitle("买手认证");
    }
}
