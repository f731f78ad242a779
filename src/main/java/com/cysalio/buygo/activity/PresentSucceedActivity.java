/*
 * Confirmation screen shown after a successful withdrawal. It hides the title's left image, and
 * its acknowledge button opens WalletActivity.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.view.TitleView;

public class PresentSucceedActivity extends BaseActivity {
    TitleView mTitleView;
    TextView mTvKnow;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_present_succeed);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        mTitleView = (TitleView) findViewById(R.id.myTitle);
        mTitleView.setTitle("提现成功");
        mTitleView.goneTitleLeftImage();
        mTvKnow= (TextView) findViewById(R.id.TvKnow);
        mTvKnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the wallet screen without calling finish(), so this screen stays on the
                // back stack beneath it.
                Intent intent=new Intent(PresentSucceedActivity.this,WalletActivity.class);
                startActivity(intent);
            }
        });

    }
}
