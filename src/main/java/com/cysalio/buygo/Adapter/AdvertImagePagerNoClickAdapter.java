/*
 * Pages through an array of image URL strings, reusing ImageViews from RecyclingPagerAdapter's
 * pool and loading each URL through ImageLoader. With the infinite loop turned on, the pager
 * reports a huge page count and getView folds each page back onto a real index. When showBig is
 * set, tapping an image opens the full-size viewer with every URL, starting at the tapped one.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cysalio.buygo.utils.CommonUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * 图片地址数组的轮播（商品、需求的照片）。showBig 为 true 时点图片看大图；
 * setInfiniteLoop(true) 时可以无限向后翻。
 */
public class AdvertImagePagerNoClickAdapter extends RecyclingPagerAdapter {
    private final Context mContext;
    private final boolean mShowBig;
    private JSONArray mUrls;
    /**
     * When true and there are at least two URLs, getCount reports Integer.MAX_VALUE pages and
     * getView wraps the position modulo the real count.
     */
    private boolean isInfiniteLoop = false;

    public AdvertImagePagerNoClickAdapter(Context context, JSONArray urls, boolean showBig) {
        this.mContext = context;
        this.mUrls = urls;
        this.mShowBig = showBig;
    }

    public void setData(JSONArray urls) {
        this.mUrls = urls;
        notifyDataSetChanged();
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public AdvertImagePagerNoClickAdapter setInfiniteLoop(boolean isInfiniteLoop) {
        this.isInfiniteLoop = isInfiniteLoop;
        return this;
    }

    private int size() {
        return mUrls == null ? 0 : mUrls.length();
    }

    @Override
    public int getCount() {
        // A single image never loops, so it cannot be scrolled endlessly past itself.
        return isInfiniteLoop && size() > 1 ? Integer.MAX_VALUE : size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        // Maps a virtual page to a real image: with 3 URLs, position 7 shows index 1. Without
        // looping the position is already below the size, so it maps to itself.
        final int index = position % size();
        ImageView iv = (ImageView) convertView;
        if (iv == null) {
            iv = new ImageView(mContext);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        ImageLoader.getInstance().displayImage(mUrls.optString(index), iv);
        if (mShowBig) {
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> list = new ArrayList<String>();
                    // The whole URL list is rebuilt at click time so the viewer can page through
                    // all images, opening at the tapped index.
                    for (int i = 0; i < mUrls.length(); i++) list.add(mUrls.optString(i));
                    CommonUtils.showBigImageView(mContext, list, index);
                }
            });
        }
        return iv;
    }
}
