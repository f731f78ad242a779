/*
 * Starts the barcode scanner as soon as the screen is set up and returns the decoded text under
 * "number" with result code 2, then closes.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;

import com.cysalio.buygo.R;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.view.TitleView;

import scan.BarcodeScanner;

/**
 * 扫描快递单号, 识别后以结果码 2 和 number 返回
 */
public class ScanActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_scan);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        TitleView titleView = findViewById(R.id.myTitle);
        titleView.setTitle("扫描快递单号");
        BarcodeScanner.start(this, new BarcodeScanner.Callback() {
            @Override
            public void onDecoded(String text) {
                Intent data = new Intent();
                data.putExtra("number", text);
                // The result is set before finish so the caller receives the code and text.
                setResult(2, data);
                finish();
            }
        });
    }
}
