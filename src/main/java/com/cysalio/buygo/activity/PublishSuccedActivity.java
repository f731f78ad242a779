/*
 * Shows the result screen after a post or a follow. On init it broadcasts "mybuybuyneed" and uses
 * the "type" extra to choose the title, icon, and which navigation button is visible. The buttons
 * open MyBuyActivity or MainActivity. Any finish is redirected to MainActivity.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.view.TitleView;

public class PublishSuccedActivity extends BaseActivity{

    TextView mTvKnow;
    TextView mTvToHome;
    TextView mTvAglin;
    TitleView mTitleView;
    ImageView mIvIcon;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_publish_succed);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        Intent intent = new Intent("mybuybuyneed");
        sendBroadcast(intent);
        mTitleView= (TitleView) findViewById(R.id.myTitle);
        mIvIcon = (ImageView) findViewById(R.id.IvIcon);
        mTvToHome = (TextView) findViewById(R.id.TvToHome);
        mTvAglin = (TextView) findViewById(R.id.TvAglin);
        // Only the exact value "follow" gives the follow layout with the home button. A missing
        // extra or any other value gives the publish layout with the again button.
        if (getIntent().getStringExtra("type")!=null&&getIntent().getStringExtra("type").equals("follow")){
            mTitleView.setTitle("跟单成功");

            mIvIcon.setImageResource(R.mipmap.icon_documentary);
            mTvToHome.setVisibility(View.VISIBLE);
            mTvAglin.setVisibility(View.GONE);
        }else{
            mTitleView.setTitle("发布成功");

            mIvIcon.setImageResource(R.mipmap.icon_finish);
            mTvToHome.setVisibility(View.GONE);
            mTvAglin.setVisibility(View.VISIBLE);
        }

        mTvKnow= (TextView) findViewById(R.id.TvKnow);
        mTvKnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PublishSuccedActivity.this,MyBuyActivity.class);
                intent.putExtra("from","PublishSuccedActivity");
                startActivity(intent);
            }
        });
        mTvToHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PublishSuccedActivity.this,MainActivity.class);
                startActivity(intent);
            }
        });
        mTvAglin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PublishSuccedActivity.this,MainActivity.class);
                // This button differs from the home button only by the from=aglin extra it adds.
                intent.putExtra("from","aglin");
                startActivity(intent);
            }
        });
    }

    /**
     * Every finish() call, including the back key's default path, starts MainActivity and does not
     * go through super.finish().
     */
    @Override
    public void finish() {
        Intent intent = new Intent(this,MainActivity.class);
        startActivity(intent);
    }
}
