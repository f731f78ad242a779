/*
 * Confirmation screen shown after a quote is sent, with the title's left image hidden. The shared
 * Const.SENDPRICE value picks where the button leads. A value of 0 returns to the orders hall. Any
 * other value opens MainActivity and resets the value to 0, so the next confirmation goes back to
 * the hall.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.view.TitleView;

public class SendPriceSuccedActivity extends BaseActivity {
    TitleView mTitleView;
    TextView mTvKnow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_send_price_succed);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        mTitleView = (TitleView) findViewById(R.id.myTitle);
        mTitleView.setTitle("报价成功");
        mTitleView.goneTitleLeftImage();
        mTvKnow = (TextView) findViewById(R.id.TvKnow);
        mTvKnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Const.SENDPRICE == 0) {
                    Intent intent = new Intent(SendPriceSuccedActivity.this, OrdersHallActivity.class);
                    // If a hall instance is already in the task, CLEAR_TOP with SINGLE_TOP brings
                    // it back and removes the activities above it, instead of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);//回到原来的大厅
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(SendPriceSuccedActivity.this, MainActivity.class);
                    startActivity(intent);
                    Const.SENDPRICE = 0;
                }
            }
        });
    }
}
