/*
 * Screen with four order-list fragments in a ViewPager, switched either by swiping or by four
 * radio buttons under a title bar whose search icon opens OrderSearchActivity. Page and button
 * stay in step both ways: onClick maps each button id to a page index, and onPageSelected checks
 * the button for the page shown. Leaving the screen goes through finish, which may first open
 * another screen depending on the from extra and the shared Const.PAYFROM value.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;

import com.cysalio.buygo.Adapter.MyFragmentPagerAdapter;
import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.base.BaseApplication;
import com.cysalio.buygo.base.BaseFragmentActivity;
import com.cysalio.buygo.fragment.OrderMyBuyAllFragment;
import com.cysalio.buygo.fragment.OrderMyBuyIngFragment;
import com.cysalio.buygo.fragment.OrderMyBuyRejectedFragfment;
import com.cysalio.buygo.fragment.OrderMyBuyWaitFragment;
import com.cysalio.buygo.view.TitleView;

import java.util.ArrayList;

/**
 *类描述 : 我寻择的报价列表
 */
public class MyBuyActivity extends BaseFragmentActivity implements View.OnClickListener,ViewPager.OnPageChangeListener {

    private TitleView mTitleView;
    private RadioButton mRbtnMyBuyALL,mRbtnMyBuyWaitinglist,mRbtnMyOrdering,mRbtnReceiptgood;
    private ViewPager mVpMyBuyPager;
    private ArrayList<Fragment> mFragments;
    private MyFragmentPagerAdapter  myFragmentPagerAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate runs, so the views exist when init looks them up
        // right after.
        setContentView(R.layout.activity_my_buy);
        super.onCreate(savedInstanceState);
        init();
    }

    protected void init() {
        // The order of this list fixes page indexes 0 to 3; onClick and onPageSelected hard-code
        // the same indexes, so reordering the fragments means changing both switches.
        mFragments=new ArrayList<>();
        mFragments.add(new OrderMyBuyAllFragment());
        mFragments.add(new OrderMyBuyWaitFragment());
        mFragments.add(new OrderMyBuyIngFragment());
        mFragments.add(new OrderMyBuyRejectedFragfment());

        mTitleView = (TitleView) findViewById(R.id.myTitle);
        mTitleView.setTitleRightImage(R.mipmap.yao_icon_search, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyBuyActivity.this, OrderSearchActivity.class);
                // Search opens with type 0 here; MyTaskActivity opens the same screen with type 1.
                intent.putExtra("type",0);
                startActivity(intent);
            }
        });
        mTitleView.setTitle(R.string.mybuy);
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
        mRbtnMyBuyALL.setChecked(true);
        // The page listener is attached before this call, so if Const.SIGN moves the pager off
        // page 0, onPageSelected checks the matching button over the default checked on the line
        // before.
        mVpMyBuyPager.setCurrentItem(Const.SIGN);
        // With four pages, a limit of 3 keeps every fragment alive, so switching tabs does not
        // recreate them.
        mVpMyBuyPager.setOffscreenPageLimit(3);
    }

    /**
     * Every path calls super.finish exactly once; the early returns stop the fall-through to the
     * last call. Example: from equal to PublishSuccedActivity sets Const.MAINTYPE to 4 and opens
     * MainActivity; any other non-null from opens GoodDetalisActivity only when Const.PAYFROM is 0
     * or 6; a null from just finishes.
     */
    @Override
    public void finish() {
        // Runs on every exit path, before any redirect is chosen.
        BaseApplication.finishActivity("FillInDemandForGoods");

        if(getIntent().getStringExtra("from") != null){
            if (getIntent().getStringExtra("from").equals("PublishSuccedActivity")) {
                Const.MAINTYPE = 4;
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                super.finish();
                return;
            } else {
                if (Const.PAYFROM == 0) {
                    Intent intent = new Intent(this, GoodDetalisActivity.class);
                    startActivity(intent);
                    super.finish();
                    return;
                } else if (Const.PAYFROM == 6) {
                    Intent intent = new Intent(this, GoodDetalisActivity.class);
                    startActivity(intent);
                    super.finish();
                    return;
                }
            }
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
