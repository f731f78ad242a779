/*
 * Shows the buy screen: an auto-scrolling banner pager with a page indicator above a grid of goods
 * on sale, and opens the detail screen for a tapped good. onCreate loads the goods list cached
 * under the key "selfgood" and starts two server requests. onCreateView finds the views, and init
 * builds both adapters from the current arrays. When a request succeeds with code 0, its callback
 * replaces the matching array field and hands it to the adapter, and the goods list is also
 * written back to the cache for the next start.
 */
package com.cysalio.buygo.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;

import com.cysalio.buygo.Adapter.AdvertImagePagerAdapter;
import com.cysalio.buygo.Adapter.BuyGridViewAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.GoodDetalisActivity;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.view.AKGridView;
import com.cysalio.buygo.view.AutoScrollViewPager;
import com.cysalio.buygo.view.CirclePageIndicatorB;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("ValidFragment")
public class BuyFragment extends Fragment {
    private AutoScrollViewPager mAutoScrollViewPager;
    private CirclePageIndicatorB mIndicator;
    private AKGridView mAKGridView;
    private BuyGridViewAdapter mBuyGridViewAdapter;
    private AdvertImagePagerAdapter mAdvertImagePagerAdapter;
    private ScrollView mSvBuyScroll;
    /**
     * Goods list read by both the grid adapter and the click handler, which looks up goods_id by
     * grid position in this field.
     */
    private JSONArray mJSONArrayRvData;
    /**
     * Banner entries; stays empty until the banner request succeeds.
     */
    private JSONArray mJSONArrayTop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mJSONArrayTop = new JSONArray();
        // Placeholder only; the next statement overwrites it with whatever the cache holds for
        // "selfgood".
        mJSONArrayRvData = new JSONArray();

        //获取缓存数据
        mJSONArrayRvData = SharedPreferencesKit.getJsonArray(getContext(), "selfgood");

        //请求顶部banner栏
        getTopBanner();
        //请求在售商品列表
        getSelfGoods();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 设置根View
        View view = inflater.inflate(R.layout.fragment_buy, container, false);


        // 获得UI空间
        mAutoScrollViewPager = (AutoScrollViewPager) view.findViewById(R.id.AutoScrollViewPager);
        mIndicator = (CirclePageIndicatorB) view.findViewById(R.id.indicator);
        mAKGridView = (AKGridView) view.findViewById(R.id.AGvbuy);
        mSvBuyScroll = (ScrollView) view.findViewById(R.id.SvBuyScroll);

        //设置适配器并监听事件
        init();
        // 顶部广告栏获取焦点
        mAutoScrollViewPager.setFocusable(true);
        mAutoScrollViewPager.setFocusableInTouchMode(true);
        mAutoScrollViewPager.requestFocus();
        return view;
    }

    private void init() {
        // 顶部广告栏
        mAdvertImagePagerAdapter = new AdvertImagePagerAdapter(getContext(), mJSONArrayTop);
        mAutoScrollViewPager.setAdapter(mAdvertImagePagerAdapter);//设置适配器
        mAutoScrollViewPager.setCycle(true);//循环,自动滚动必须设置
        mIndicator.setViewPager(mAutoScrollViewPager);//绑定指示器
        // 5 * 1000 gives 5000 ms between automatic page changes.
        mAutoScrollViewPager.setInterval(5 * 1000);//设置自动滚动时间间隔
        mAutoScrollViewPager.setCurrentItem(0);
        mAutoScrollViewPager.startAutoScroll(); //开始自动滚动模式


        // 在售商品
        mBuyGridViewAdapter = new BuyGridViewAdapter(getContext(), mJSONArrayRvData);
        mAKGridView.setAdapter(mBuyGridViewAdapter);
        // Tapping the third cell (position 2) reads goods_id from object 2 of mJSONArrayRvData and
        // sends it as the "goodId" extra; a missing key or out-of-range index throws
        // JSONException, which is only logged, and no screen opens.
        mAKGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getContext(), GoodDetalisActivity.class);
                try {
                    intent.putExtra("goodId", mJSONArrayRvData.getJSONObject(position).getString("goods_id"));
                    getContext().startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    //获取在售商品列表
    private void getSelfGoods(){
        ApiParam apiPram = ApiParam.create();
        apiPram.addParam("service", "Goods_Goods.GetList");
        // Both requests start in onCreate, but their success callbacks update adapters that init
        // creates only in onCreateView.
        Api.get("", apiPram, new ApiCallback(getContext(), true) {

            @Override
            public void handleSuccess(ApiResult apiResult) {

                // Only code 0 counts as success; any other code or a failure leaves the cached
                // list on screen.
                if (apiResult.getCode() == 0) {
                    try {
                        // Expects data.info.goods_list; if any level is missing, JSONException
                        // skips the assignment, so the field and the cache keep their old
                        // contents.
                        mJSONArrayRvData = apiResult.getdata().getJSONObject("info").getJSONArray("goods_list");
                        //缓存在服务器端获取的数据
                        SharedPreferencesKit.putJsonArray(BuyFragment.this.getContext(), "selfgood", mJSONArrayRvData);

                        // Passing the same array the field now holds keeps the adapter's positions
                        // aligned with what the click handler reads.
                        mBuyGridViewAdapter.setData(mJSONArrayRvData);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void handleFailure(Exception e, String desc) {
            }
        },getContext());
    }


    //获取顶部banner栏
    private void getTopBanner(){
        ApiParam apiPram = ApiParam.create();
        apiPram.addParam("service", "Banner.GetTopList");
        Api.get("", apiPram, new ApiCallback(getContext(),true) {

            @Override
            public void handleSuccess(ApiResult apiResult) {

                if (apiResult.getCode() == 0) {
                    try {
                        // Expects data.info.banner_top_list; a missing level leaves the banner
                        // array and pager unchanged.
                        mJSONArrayTop = apiResult.getdata().getJSONObject("info").getJSONArray("banner_top_list");
                        mAdvertImagePagerAdapter.setData(mJSONArrayTop);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void handleFailure(Exception e, String desc) {
            }
        },getContext());
    }
}
