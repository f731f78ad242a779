/*
 * Hosts four order-list fragments in a ViewPager under a title bar, with four radio buttons acting
 * as tabs: MyBuyAllFragment, MyBuyWaitFragment, MyBuyIngFragment and MyBuyRejectedFragment. The
 * position of each fragment in mFragments is the page index that onClick maps buttons to and
 * onPageSelected maps back to buttons, so init and both switches must change together. Tapping a
 * button moves the pager, and swiping checks the matching button. finish can open
 * GoodDetalisActivity on the way out, depending on an extra in the launching intent.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;

import com.cysalio.buygo.Adapter.MyFragmentPagerAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.fragment.MyBuyAllFragment;
import com.cysalio.buygo.fragment.MyBuyIngFragment;
import com.cysalio.buygo.fragment.MyBuyRejectedFragment;
import com.cysalio.buygo.fragment.MyBuyWaitFragment;
import com.cysalio.buygo.view.TitleView;

import java.util.ArrayList;

public class SelfOrderActivity extends FragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    /**
     * Page list handed to the adapter; the order of its entries fixes page indices 0 to 3.
     */
    private ArrayList<Fragment> mFragments;
    private RadioButton mRbtnMyBuyALL;
    private RadioButton mRbtnMyBuyWaitinglist;
    private RadioButton mRbtnMyOrdering;
    private RadioButton mRbtnReceiptgood;
    private ViewPager mVpMyBuyPager;
    private MyFragmentPagerAdapter myFragmentPagerAdapter;

    private TitleView mTitleView;

    /**
     * The translucent status and navigation flags are added before the layout is set, so the
     * content can draw behind those system bars.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // 透明状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // 透明导航栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        setContentView(R.layout.activity_self_order);
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * Each fragment receives this activity as its context. The order of the add calls must match
     * the indices used in onClick and onPageSelected.
     */
    protected void init() {
        mFragments = new ArrayList<>();
        mFragments.add(new MyBuyAllFragment(this));
        mFragments.add(new MyBuyWaitFragment(this));
        mFragments.add(new MyBuyIngFragment(this));
        mFragments.add(new MyBuyRejectedFragment(this));

        mTitleView = (TitleView) findViewById(R.id.myTitle);
        mTitleView.setTitle("自营订单");

        mRbtnMyBuyALL = (RadioButton) findViewById(R.id.RbtnMyBuyALL);
        mRbtnMyBuyWaitinglist = (RadioButton) findViewById(R.id.RbtnMyBuyWaitinglist);
        mRbtnMyOrdering = (RadioButton) findViewById(R.id.RbtnMyOrdering);
        mRbtnReceiptgood = (RadioButton) findViewById(R.id.RbtnReceiptgood);
        mVpMyBuyPager = (ViewPager) findViewById(R.id.VpMyBuyPager);
        myFragmentPagerAdapter = new
                MyFragmentPagerAdapter(getSupportFragmentManager(),
                mFragments);
        mVpMyBuyPager.setAdapter(myFragmentPagerAdapter);
        // Swipes are reported back here so onPageSelected can check the matching tab.
        mVpMyBuyPager.setOnPageChangeListener(this);

        mRbtnMyBuyALL.setOnClickListener(this);
        mRbtnMyBuyWaitinglist.setOnClickListener(this);
        mRbtnMyOrdering.setOnClickListener(this);
        mRbtnReceiptgood.setOnClickListener(this);
        // Page 0 and the first button are both set explicitly, so the tab row and the pager start
        // in step.
        mVpMyBuyPager.setCurrentItem(0);
        mRbtnMyBuyALL.setChecked(true);

    }

    @Override
    public void onClick(View view) {
        // Maps each tab button to a page index, and any other view id is ignored. For example,
        // RbtnMyOrdering moves the pager to page 2, which holds the MyBuyIngFragment.
        switch (view.getId()) {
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

    /**
     * Only the settled page matters here, so scroll progress is ignored.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Mirrors onClick in the other direction. setChecked does not trigger the buttons' click
        // listeners, so checking a button here never calls setCurrentItem again.
        switch (position) {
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
            default:
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    @Override
    public void finish() {
        // When the activity was opened with a "from" extra, closing it starts GoodDetalisActivity
        // as well. super.finish() is called on that path too, so this activity leaves the back
        // stack.
        if (getIntent().getStringExtra("from") != null) {
            Intent mIntent = new Intent(this, GoodDetalisActivity.class);
            startActivity(mIntent);
            super.finish();
        } else {
            super.finish();
        }
    }
}
