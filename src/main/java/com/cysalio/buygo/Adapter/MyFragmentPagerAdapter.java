/*
 * Pages through a list of Fragments that can be swapped as a whole with setFragments, after which
 * the caller calls notifyDataSetChanged.
 */
package com.cysalio.buygo.Adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Fragment 列表的页面适配器；setFragments 换一组 Fragment 后 notifyDataSetChanged 生效
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<Fragment> mFragments;

    public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.mFragments = fragments;
    }

    public void setFragments(ArrayList<Fragment> fragments) {
        this.mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    /**
     * 以 Fragment 本身区分页面，换了一组后不会沿用 FragmentManager 里缓存的旧 Fragment
     */
    @Override
    public long getItemId(int position) {
        return System.identityHashCode(mFragments.get(position));
    }

    @Override
    public int getItemPosition(Object object) {
        // Fragments still in the new list keep their page at their new index; fragments no longer
        // present return POSITION_NONE so the ViewPager removes them.
        int index = mFragments.indexOf(object);
        return index < 0 ? POSITION_NONE : index;
    }
}
