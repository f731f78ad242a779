/*
 * Shows two pages in a ViewPager, AttentionFragment first and FansFragment second, and keeps two
 * radio buttons, an underline indicator and a tab indicator in step with the pager. The "id" extra
 * is stored in a public static field, and the "check" extra chooses the opening page. Radio clicks
 * move the pager. Page selections check the matching radio button and move the underline, so the
 * controls follow swipes as well as taps.
 */
package com.cysalio.buygo.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.cysalio.buygo.Adapter.MyFragmentPagerAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.base.BaseFragmentActivity;
import com.cysalio.buygo.fragment.AttentionFragment;
import com.cysalio.buygo.fragment.FansFragment;

import java.util.ArrayList;

import viewpagerindicator.TabPageIndicator;
import viewpagerindicator.UnderlinePageIndicatorEx;

public class AttentionAndFansListActivity extends BaseFragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener{

    private MyFragmentPagerAdapter myFragmentPagerAdapter;
    private RadioButton mRbtnAttention, mRbtnFans;
    private ViewPager mVpList;
    private ArrayList<Fragment> mFragments;
    private ImageView mIvBack;
    private View mtop;
    /**
     * Static, so it holds only the id read by the most recently created instance; each initView
     * call overwrites it.
     */
    public static String tagetId;
    private UnderlinePageIndicatorEx underlinePageIndicator;
    private TabPageIndicator mTabPageIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_attention_and_fans_list);
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        tagetId = getIntent().getStringExtra("id");
        mFragments = new ArrayList<>();
        // The order of this list fixes the page indices: 0 is the attention page and 1 is the fans
        // page, which onClick and onPageSelected both rely on.
        mFragments.add(new AttentionFragment());
        mFragments.add(new FansFragment());
        mRbtnAttention = (RadioButton) findViewById(R.id.RbtnAttention);
        mRbtnFans = (RadioButton) findViewById(R.id.RbtnFans);
        mVpList = (ViewPager) findViewById(R.id.VpList);
        mIvBack = (ImageView) findViewById(R.id.IvBack);
        underlinePageIndicator = (UnderlinePageIndicatorEx) findViewById(R.id.underline_indicator);
        mTabPageIndicator = (TabPageIndicator) findViewById(R.id.tab_indicator);
        mRbtnAttention.setOnClickListener(this);
        mRbtnFans.setOnClickListener(this);
        mIvBack.setOnClickListener(this);
        myFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), mFragments);
        mVpList.setAdapter(myFragmentPagerAdapter);
        underlinePageIndicator.setViewPager(mVpList);
        underlinePageIndicator.setFades(false);//设置自动行线滑动条
        mTabPageIndicator.setViewPager(mVpList);
        // The tab indicator passes page changes on to the underline indicator, so the underline
        // moves with the tabs.
        mTabPageIndicator.setOnPageChangeListener(underlinePageIndicator);
        //设置初始项
        if (getIntent().getIntExtra("check", 1) == 2) {
            mRbtnFans.setChecked(true);
            mVpList.setCurrentItem(1);
        } else {
            mRbtnAttention.setChecked(true);
            mVpList.setCurrentItem(0);
        }
        // The listener is registered after the initial page is chosen, so that first
        // setCurrentItem does not reach onPageSelected here; the radio button was already checked
        // by hand just above.
        mVpList.setOnPageChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        // The back image closes the screen, and each radio button jumps the pager to its own page
        // index.
        switch (v.getId()) {
            case R.id.IvBack:
                finish();
                break;
            case R.id.RbtnAttention:
                mVpList.setCurrentItem(0);
                break;
            case R.id.RbtnFans:
                mVpList.setCurrentItem(1);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only positions 0 and 1 are handled, which matches the two-fragment list; any other
        // position would change nothing.
        switch (position) {
            case 0:
                underlinePageIndicator.setCurrentItem(0);
                mRbtnAttention.setChecked(true);
                break;
            case 1:
                underlinePageIndicator.setCurrentItem(1);
                mRbtnFans.setChecked(true);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

}
