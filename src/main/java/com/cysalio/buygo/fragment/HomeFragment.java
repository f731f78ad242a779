/*
 * Hosts the home screen pager and chooses its pages from the stored user's auth type. setFragment
 * gives BIG_V users two pages, BuyFragmentUp and GetTaskFragment, under a radio group and
 * underline indicator kept in step with the pager. Other users get one BuyFragmentUp page under a
 * plain title. setFragment runs once while the view is built and again whenever a "freshenlogin"
 * or "loginout" broadcast arrives, so a change in login state rebuilds the pager without
 * recreating the fragment. A double tap on the title bar sends a "freshehome" broadcast.
 */
package com.cysalio.buygo.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cysalio.buygo.Adapter.MyFragmentPagerAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.SearchActivity;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.view.MyViewPager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONException;

import viewpagerindicator.TabPageIndicator;
import viewpagerindicator.UnderlinePageIndicatorEx;

/**
 * @描述：主页Fragment
 */
@SuppressLint("ValidFragment")
public class HomeFragment extends Fragment implements View.OnClickListener,ViewPager.OnPageChangeListener {
    private RadioButton mRbtnHomeBuy;
    private RadioButton mRbtnHomeJointTask;
    private MyViewPager mVpHomePager;
    /**
     * Created once in initView with an empty list; setFragment later swaps which page list it
     * shows.
     */
    private MyFragmentPagerAdapter myFragmentPagerAdapter;
    private boolean isBuyer;//是否是买手，大V对应的true。
    /**
     * Pages for BIG_V users: index 0 is the buy page, index 1 the task page, matching the radio
     * buttons and onPageSelected.
     */
    private ArrayList<Fragment> mFragments1;
    /**
     * Pages for all other users: only a buy page.
     */
    private ArrayList<Fragment> mFragments2;
    /**
     * Registered in onCreate for both actions and unregistered in onDestroy, so it outlives any
     * single view.
     */
    private FreshenBroadcast mFreshenBroadcast;
    private TextView mTvTitle;
    View rootView;
    private ImageView mIvSearch;
    private RadioGroup mRadioGroup;
    private UnderlinePageIndicatorEx underlinePageIndicator;
    private TabPageIndicator mTabPageIndicator;
    private LinearLayout mLlayTitle;
    /**
     * Time of the last title-bar tap in milliseconds; starting at 0 means the first tap can never
     * count as a double tap.
     */
    private long time = 0;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //广播
        mFreshenBroadcast = new FreshenBroadcast();
        //动态注册广播接收器
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("freshenlogin");
        getContext().registerReceiver(mFreshenBroadcast, intentFilter);
        //退出登录时刷新页面
        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("loginout");
        getContext().registerReceiver(mFreshenBroadcast, intentFilter1);

    }

    @Override
    public void onDestroy() {
        // One unregister call removes the receiver from both filters registered in onCreate.
        getContext().unregisterReceiver(mFreshenBroadcast);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each list gets its own BuyFragmentUp instance, so switching page sets never shares a
        // fragment object.
        mFragments1 = new ArrayList<>();
        mFragments2 = new ArrayList<>();
        mFragments1.add(new BuyFragmentUp());
        mFragments1.add(new GetTaskFragment());
        mFragments2.add(new BuyFragmentUp());
        rootView = inflater.inflate(R.layout.fragment_home, null);
        mRbtnHomeBuy = (RadioButton) rootView.findViewById(R.id.RbtnHomeBuy);
        mRbtnHomeJointTask = (RadioButton) rootView.findViewById(R.id.RbtnHomeJointTask);
        mVpHomePager = (MyViewPager) rootView.findViewById(R.id.VpHomePager);
        mTvTitle = (TextView) rootView.findViewById(R.id.TvTitle);
        mIvSearch = (ImageView) rootView.findViewById(R.id.IvSearch);
        mRadioGroup = (RadioGroup) rootView.findViewById(R.id.RgHome);
        underlinePageIndicator = (UnderlinePageIndicatorEx) rootView.findViewById(R.id.underline_indicator);
        mTabPageIndicator = (TabPageIndicator)rootView.findViewById(R.id.tab_indicator);
        mLlayTitle = (LinearLayout)rootView.findViewById(R.id.LlayTitle);
        // initView must run after every view is found, because it calls setFragment, which uses
        // them.
        initView();
        return rootView;
    }

    /*
    * 设置Fragment
    * */
    private void setFragment() {
        //买手界面
        try {
            // A missing auth_type key throws, and the catch falls through to the non-buyer setup
            // below.
            if (SharedPreferencesKit.getJsonObject(getContext(), "userinfor").getString("auth_type") != null) {
                if (SharedPreferencesKit.getJsonObject(getContext(), "userinfor").getString("auth_type").equals("BIG_V")) {
                    isBuyer = true;
                    mTvTitle.setVisibility(View.GONE);
                    mRadioGroup.setVisibility(View.VISIBLE);
                    underlinePageIndicator.setVisibility(View.VISIBLE);
                    // Linking the indicators, the tab listener and this fragment as page listener
                    // keeps the radio buttons, underline and pager in step.
                    myFragmentPagerAdapter.setFragments(mFragments1);
                    mRbtnHomeBuy.setChecked(true);
                    //关连
                    underlinePageIndicator.setViewPager(mVpHomePager);
                    underlinePageIndicator.setFades(false);
                    mTabPageIndicator.setViewPager(mVpHomePager);
                    mTabPageIndicator.setOnPageChangeListener(underlinePageIndicator);
                    mVpHomePager.setOnPageChangeListener(this);
                    //左右切换：
                    mVpHomePager.setScanScroll(true);
                    myFragmentPagerAdapter.notifyDataSetChanged();
                    // Returning here skips the non-buyer setup that follows.
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        //其他用户
        isBuyer = false;
        // Reached for any type other than BIG_V, a missing key or a parse failure.
        mTvTitle.setVisibility(View.VISIBLE);
        mRadioGroup.setVisibility(View.GONE);
        underlinePageIndicator.setVisibility(View.GONE);
        myFragmentPagerAdapter.setFragments(mFragments2);
        myFragmentPagerAdapter.notifyDataSetChanged();
    }

    private void initView() {

        mRbtnHomeBuy.setOnClickListener(this);
        mRbtnHomeJointTask.setOnClickListener(this);
        mIvSearch.setOnClickListener(this);

        // The adapter must be set on the pager before setFragment, which calls setFragments and
        // notifyDataSetChanged on it.
        myFragmentPagerAdapter = new MyFragmentPagerAdapter(getChildFragmentManager(), new ArrayList<Fragment>());
        mVpHomePager.setAdapter(myFragmentPagerAdapter);
        setFragment();
        mLlayTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps at 1000 ms and 1300 ms are 300 ms apart, under 500, so the second sends the
                // broadcast; time updates on every tap, so a third at 1700 ms sends again.
                if (System.currentTimeMillis() - time < 500){
                    //发送广播
                    Intent mIntent = new Intent("freshehome");
                    getContext().sendBroadcast(mIntent);
                }
                time = System.currentTimeMillis();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The radio buttons move the pager; swipes travel the other way through onPageSelected.
        switch (v.getId()) {
            case R.id.RbtnHomeBuy:
                mVpHomePager.setCurrentItem(0);
                break;
            case R.id.RbtnHomeJointTask:
                mVpHomePager.setCurrentItem(1);
                // Records analytics event "011" when the task tab is chosen.
                MobclickAgent.onEvent(getContext(),"011");
                break;
            //点击搜索
            case R.id.IvSearch:
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                getContext().startActivity(intent);
                break;
        }
    }


    /**
     * Required by the page listener; scrolling needs no handling here.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Mirrors the pager position to the underline and radio buttons, and logs the same
        // task-tab event when the task page is reached by swiping.
        switch (position) {
            case 0:
                underlinePageIndicator.setCurrentItem(0);
                mRbtnHomeBuy.setChecked(true);
                break;
            case 1:
                underlinePageIndicator.setCurrentItem(1);
                mRbtnHomeJointTask.setChecked(true);
                MobclickAgent.onEvent(getContext(),"011");
                break;
        }
    }

    /**
     * Required by the page listener; state changes need no handling here.
     */
    @Override
    public void onPageScrollStateChanged(int state) {

    }
    //登录或退出登录时刷新页面
    public class FreshenBroadcast extends BroadcastReceiver{
        /**
         * Runs on both registered actions and calls setFragment, which reads user info again and
         * rebuilds the pager.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            //处理事件
            setFragment();
        }
    }
}
