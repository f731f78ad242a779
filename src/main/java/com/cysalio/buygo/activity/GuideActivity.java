/*
 * Shows three guide images, in list order, in an AutoScrollViewPager with a CirclePageIndicatorB
 * bound to it, and closes itself once it stops being visible. onCreate sets the activity_guide
 * layout before handing off to the base class. init then finds the pager and indicator in that
 * layout, attaches the adapter, binds the indicator and selects the first page.
 */
package com.cysalio.buygo.activity;

import android.os.Bundle;

import com.cysalio.buygo.Adapter.GuideImageAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.view.AutoScrollViewPager;
import com.cysalio.buygo.view.CirclePageIndicatorB;

import java.util.ArrayList;

public class GuideActivity extends BaseActivity {
	private AutoScrollViewPager mAutoScrollViewPager;
	private GuideImageAdapter mGuideImageAdapter;
	private CirclePageIndicatorB mIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.activity_guide);
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void init() {
		mAutoScrollViewPager = (AutoScrollViewPager) findViewById(R.id.AutoScrollViewPager);
		mIndicator = (CirclePageIndicatorB) this.findViewById(R.id.indicator);

		ArrayList<Integer> imagesid = new ArrayList<Integer>();
		imagesid.add(R.mipmap.guide_page_one);
		imagesid.add(R.mipmap.guide_page_two);
		imagesid.add(R.mipmap.guide_page_three);

		mGuideImageAdapter = new GuideImageAdapter(GuideActivity.this, imagesid);

		mAutoScrollViewPager.setAdapter(mGuideImageAdapter);
		mAutoScrollViewPager.setFocusable(true);
		mAutoScrollViewPager.setFocusableInTouchMode(true);
		mAutoScrollViewPager.requestFocus();
		mAutoScrollViewPager.setInterval(3000);
		mAutoScrollViewPager.setCycle(false);

		mIndicator.setViewPager(this.mAutoScrollViewPager);
		// 跳转到ViewPager特定的item
		mAutoScrollViewPager.setCurrentItem(0);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing in onStop destroys the activity as soon as it is hidden, so pressing Back from
		// the next screen does not show the guide again.
		finish();
	}
}
