/*
 * Feeds a banner ViewPager from a JSONArray of banner objects, using RecyclingPagerAdapter's pool
 * of reusable views. getView builds a full-size, center-cropped ImageView only when no recycled
 * one is offered, and loads picture_url into it through ImageLoader. A tap opens BanerWebActivity
 * with the page URL plus the share title, subtitle, image and link that its share button reads
 * back.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cysalio.buygo.activity.BanerWebActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 顶部广告轮播：每页显示 banner 的 picture_url，点击打开 content_url 的网页（带分享信息）
 */
public class AdvertImagePagerAdapter extends RecyclingPagerAdapter {
    private final Context mContext;
    private JSONArray mJSONArray;

    public AdvertImagePagerAdapter(Context context, JSONArray jsonArray) {
        this.mContext = context;
        this.mJSONArray = jsonArray;
    }

    public void setData(JSONArray jsonArray) {
        this.mJSONArray = jsonArray;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mJSONArray == null ? 0 : mJSONArray.length();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        // The convertView comes from the base class's scrap pool, which holds only views this
        // method returned, so the cast to ImageView holds.
        ImageView iv = (ImageView) convertView;
        if (iv == null) {
            iv = new ImageView(mContext);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        final JSONObject banner = mJSONArray.optJSONObject(position);
        // An entry that is not a JSON object gets no image load and no click handler from this
        // call.
        if (banner == null) return iv;
        ImageLoader.getInstance().displayImage(banner.optString("picture_url"), iv);
        // Rebound on each call so that a recycled ImageView opens the banner now at this position
        // rather than the one it showed before.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, BanerWebActivity.class);
                intent.putExtra("url", banner.optString("content_url"));
                intent.putExtra("title", banner.optString("share_main_title"));
                intent.putExtra("text", banner.optString("share_sub_title"));
                intent.putExtra("image", banner.optString("share_picture_url"));
                intent.putExtra("shareurl", banner.optString("share_content_url"));
                mContext.startActivity(intent);
            }
        });
        return iv;
    }
}
