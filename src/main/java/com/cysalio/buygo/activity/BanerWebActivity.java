/*
 * Adds a share button to the web page screen. After WebActivity's init, a share icon is placed at
 * the right of the title bar; tapping it builds a ShareBean from the title, text, image and
 * shareurl extras that AdvertImagePagerAdapter sets, then hands it to the share utility.
 */
package com.cysalio.buygo.activity;

import android.view.View;

import com.cysalio.buygo.R;
import com.cysalio.buygo.beans.ShareBean;
import com.cysalio.buygo.utils.UmengShareUtils;
import com.umeng.socialize.media.UMImage;

/**
 * 首页横幅的网页(url, title), 右上角分享(title, text, image, shareurl)
 */
public class BanerWebActivity extends WebActivity {

    @Override
    protected void init() {
        super.init();
        mTitleView.setTitleRightImage(R.mipmap.icon_share_glary, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareBean shareBean = new ShareBean();
                shareBean.setTitle(getIntent().getStringExtra("title"));
                shareBean.setContent(getIntent().getStringExtra("text"));
                shareBean.setUmImage(new UMImage(BanerWebActivity.this, getIntent().getStringExtra("image")));
                shareBean.setUrl(getIntent().getStringExtra("shareurl"));
                UmengShareUtils.defultShare(BanerWebActivity.this, shareBean);
            }
        });
    }
}
