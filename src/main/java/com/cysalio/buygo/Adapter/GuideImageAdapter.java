/*
 * Shows onboarding pages from a list of drawable resource ids, creating a fresh full-size
 * ImageView for each page and adding it to or removing it from the ViewPager container directly.
 * Only the last page responds to taps: it starts MainActivity and, when the context is an
 * Activity, finishes that Activity so Back does not return to the guide.
 */
package com.cysalio.buygo.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cysalio.buygo.activity.MainActivity;

import java.util.ArrayList;

/**
 * 引导页：每页一张图；点最后一页进入首页
 */
public class GuideImageAdapter extends PagerAdapter {
    private final Context mContext;
    private final ArrayList<Integer> mImages;

    public GuideImageAdapter(Context context, ArrayList<Integer> images) {
        this.mContext = context;
        this.mImages = images;
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView iv = new ImageView(mContext);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setImageResource(mImages.get(position));
        // Checked against the list size, so whichever image is last gets the exit tap.
        if (position == mImages.size() - 1) {
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.startActivity(new Intent(mContext, MainActivity.class));
                    // The instanceof guard skips finish for a context that is not an Activity.
                    if (mContext instanceof Activity) ((Activity) mContext).finish();
                }
            });
        }
        container.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return iv;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Each page is a new view, so destroyed pages are simply dropped, not recycled.
        container.removeView((View) object);
    }
}
