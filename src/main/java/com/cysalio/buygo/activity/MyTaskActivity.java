/*
 * Screen listing tasks as four fragments in a ViewPager (OrderTaskAllFragment,
 * OrderTaskIngFragment, OrderTaskWaitGetFragment and OrderTaskFiinishFragment), each given this
 * activity, and switched by swiping or by four radio buttons. onClick turns a button id into page
 * 0 to 3 and onPageSelected checks the button for the page shown, so the two stay in step. The
 * title's search icon opens OrderSearchActivity with type 1. Field names and view ids match those
 * of MyBuyActivity, so the button named mRbtnMyBuyALL here is simply the first tab.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;

import com.cysalio.buygo.Adapter.MyFragmentPagerAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.base.BaseFragmentActivity;
import com.cysalio.buygo.fragment.OrderTaskAllFragment;
import com.cysalio.buygo.fragment.OrderTaskFiinishFragment;
import com.cysalio.buygo.fragment.OrderTaskIngFragment;
import com.cysalio.buygo.fragment.OrderTaskWaitGetFragment;
import com.cysalio.buygo.view.TitleView;

import java.util.ArrayList;

/**
 *类描述 : 我接取的任务
 */
public class MyTaskActivity extends BaseFragmentActivity implements View.OnClickListener,ViewPager.OnPageChangeListener {

    private TitleView mTitleView;
    private RadioButton mRbtnMyBuyALL,mRbtnMyBuyWaitinglist,mRbtnMyOrdering,mRbtnReceiptgood;
    private ViewPager mVpMyBuyPager;
    private ArrayList<Fragment> mFragments;
    private MyFragmentPagerAdapter  myFragmentPagerAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so init, called right after, can find its
        // views.
        setContentView(R.layout.activity_my_task);
        super.onCreate(savedInstanceState);
        init();
    }

    protected void init() {
        // The order of this list fixes page indexes 0 to 3, which onClick and onPageSelected
        // hard-code; change all three together.
        mFragments=new ArrayList<>();
        mFragments.add(new OrderTaskAllFragment(this));
        mFragments.add(new OrderTaskIngFragment(this));
        mFragments.add( new OrderTaskWaitGetFragment(this));
        mFragments.add(new OrderTaskFiinishFragment(this));

        mTitleView = (TitleView) findViewById(R.id.myTitle);
        mTitleView.setTitle(R.string.mytask);
        mTitleView.setTitleRightImage(R.mipmap.yao_icon_search, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyTaskActivity.this, OrderSearchActivity.class);
                intent.putExtra("type",1);
                startActivity(intent);
            }
        });
        //分类
        mRbtnMyBuyALL = (RadioButton) findViewById(R.id.RbtnMyBuyALL);
        mRbtnMyBuyWaitinglist = (RadioButton) findViewById(R.id.RbtnMyBuyWaitinglist);
        mRbtnMyOrdering = (RadioButton) findViewById(R.id.RbtnMyOrdering);
        mRbtnReceiptgood = (RadioButton) findViewById(R.id.RbtnReceiptgood);
        //pager

        mVpMyBuyPager = (ViewPager) findViewById(R.id.VpMyBuyPager);
        myFragmentPagerAdapter=new MyFragmentPagerAdapter(getSupportFragmentManager(),mFragments);
        mVpMyBuyPager.setAdapter(myFragmentPagerAdapter);
        mVpMyBuyPager.setOnPageChangeListener(this);

        mRbtnMyBuyALL.setOnClickListener(this);
        mRbtnMyBuyWaitinglist.setOnClickListener(this);
        mRbtnMyOrdering.setOnClickListener(this);
        mRbtnReceiptgood.setOnClickListener(this);
        // On a fresh pager already at page 0 this does not fire onPageSelected, so the first
        // button is checked explicitly on the next line.
        mVpMyBuyPager.setCurrentItem(0);
        mRbtnMyBuyALL.setChecked(true);
        // With four pages, a limit of 3 keeps every fragment alive across tab switches.
        mVpMyBuyPager.setOffscreenPageLimit(3);
    }


    @Override
    public void finish() {
        if(getIntent().getStringExtra("from") != null){

        }
        super.finish();
    }

    @Override
    public void onClick(View v) {
        // Unknown ids fall to default and leave the page as it is.
        switch (v.getId()){
            case R.id.RbtnMyBuyALL:
                mVpMyBuyPager.setCurrentItem(0);
                break;
            case R.id.RbtnMyBuyWaitinglist:
                mVpMyBuyPager.setCurrentItem(1);
                break;
            case R.id.RbtnMyOrdering:
                mVpMyBuyPager.setCurrentItem(2);
                break;
            case R.id.RbtnReceiptgood:
                mVpMyBuyPager.setCurrentItem(3);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * 根据页面切换按钮
     * @param position
     */
    @Override
    public void onPageSelected(int position) {
        // Positions other than 0 to 3 check no button.
        switch (position){
            case 0:
                mRbtnMyBuyALL.setChecked(true);
                break;
            case 1:
                mRbtnMyBuyWaitinglist.setChecked(true);
                break;
            case 2:
                mRbtnMyOrdering.setChecked(true);
                break;
            case 3:
                mRbtnReceiptgood.setChecked(true);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
