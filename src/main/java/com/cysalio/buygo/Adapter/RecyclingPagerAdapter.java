/*
 * Subclasses implement only getView. instantiateItem hands getView a view from the LinkedList
 * scrap pool, or null when the pool is empty, and attaches the result; destroyItem detaches a page
 * and returns it to the pool.
 */
package com.cysalio.buygo.Adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

/**
 * 像 ListView 一样复用页面的 PagerAdapter：移出的页面放进回收池，下一页通过 getView 的 convertView 复用。
 * notifyDataSetChanged 后所有页面重新 getView。
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {
    private final LinkedList<View> mScrap = new LinkedList<View>();

    public abstract View getView(int position, View convertView, ViewGroup container);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // poll returns null on an empty pool, which getView takes as its cue to build a new view.
        View view = getView(position, mScrap.poll(), container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        // The pool has no size limit and is shared by all positions, so getView must fully rebind
        // any view it is given.
        mScrap.add(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
