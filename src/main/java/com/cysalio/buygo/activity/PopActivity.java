/*
 * Dialog-style screen with two buttons; both close it, and only the look-price button first opens
 * MatchingActivity, passing "reqOrderId" through.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cysalio.buygo.R;
import com.cysalio.buygo.base.BaseActivity;

/**
 * 有买手报价时的弹窗: 去看报价或稍后再看
 */
public class PopActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_pop);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        findViewById(R.id.TvLookPrice).setOnClickListener(this);
        findViewById(R.id.TvLater).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any other click, such as TvLater, skips straight to finish.
        if (v.getId() == R.id.TvLookPrice) {
            Intent intent = new Intent(this, MatchingActivity.class);
            intent.putExtra("reqOrderId", getIntent().getStringExtra("reqOrderId"));
            startActivity(intent);
        }
        finish();
    }
}
