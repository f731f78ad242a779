/*
 * Feeds a horizontal pager of flash-sale cards, with one card for each JSON object in the array. A
 * layout is inflated for every item up front and kept in viewList by index. instantiateItem looks
 * up that view, points the shared widget fields at its children, then calls setdata, which fills
 * them from the item copied into data. Because data and the widget fields are shared by all pages,
 * setdata must run right after those lookups for the same position. Tapping a card logs an
 * analytics event and opens the detail screen for that item's goods_sec_kill_id.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.GoodDetalisActivity;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.view.XCRoundRectImageView;
import com.umeng.analytics.MobclickAgent;

import countdownview.CountdownView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MypagerAdapter extends PagerAdapter {

    Context context;
    JSONArray array;
    /**
     * Holds one pre-inflated card per array index; after the constructor or setData its size
     * matches array.length(), which getCount and instantiateItem rely on.
     */
    ArrayList<View> viewList;
    private XCRoundRectImageView mIvPhoto;
    private TextView mTvStart;
    private TextView mTvTitle;
    private TextView mTvDiscribe;
    private TextView mTvPriceF;
    private TextView mTvPriceT;
    private LinearLayout mLlayTimeSpike;
    /**
     * Item being bound; each instantiateItem call overwrites it, so it is only meaningful during
     * that call's setdata.
     */
    private JSONObject data;
    private TextView mTvTopTitle;
    private TextView mTvTopTitleEnglish;
    private CountdownView mCvTime;
    private ImageView mIvSaleOut;

    public MypagerAdapter(Context context, JSONArray array) {
        this.array = array;
        this.context = context;
        viewList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            View view = LayoutInflater.from(context).inflate(R.layout.fragment_time_spike, null);
            viewList.add(view);
        }
    }

    public void setData(JSONArray mJSONArray) {

        // Throws away the old per-index views and inflates fresh ones for the new array before
        // telling the pager the count may have changed.
        this.array = mJSONArray;
        viewList.clear();
        for (int i = 0; i < array.length(); i++) {
            View view = LayoutInflater.from(context).inflate(R.layout.fragment_time_spike, null);
            viewList.add(view);
        }
//        初始化完毕
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public float getPageWidth(int position) {

        // Each page takes 70% of the pager's width, so part of the neighbouring card shows beside
        // the current one.
        return 0.7f;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        try {
            data = array.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mTvPriceF = ((TextView) viewList.get(position).findViewById(R.id.TvPriceF));
        mTvPriceF.getPaint().setAntiAlias(true);
        // ORs the strike-through bit into the existing flags, so the original price is crossed out
        // without dropping the other paint flags.
        mTvPriceF.getPaint().setFlags(mTvPriceF.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        mLlayTimeSpike = ((LinearLayout) viewList.get(position).findViewById(R.id.LlayTimeSpike));

//        点击限时抢购
        mLlayTimeSpike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
//                友盟统计
                if (position == 1) {
                    MobclickAgent.onEvent(context, "005");
                } else {
                    MobclickAgent.onEvent(context, "006");
                }
                Intent intent = new Intent(context, GoodDetalisActivity.class);
                try {
                    intent.putExtra("type", 1);
                    intent.putExtra("goodId", array.getJSONObject(position).getString("goods_sec_kill_id"));
                    context.startActivity(intent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        mTvTopTitle = ((TextView) viewList.get(position).findViewById(R.id.TvTopTitle));
        mTvTopTitleEnglish = ((TextView) viewList.get(position).findViewById(R.id.TvTopTitleEnglish));
        mTvStart = ((TextView) viewList.get(position).findViewById(R.id.TvStart));
        mTvTitle = ((TextView) viewList.get(position).findViewById(R.id.TvTitle));
        mTvDiscribe = ((TextView) viewList.get(position).findViewById(R.id.TvDiscribe));
        mTvPriceT = ((TextView) viewList.get(position).findViewById(R.id.TvPriceT));
        mIvPhoto = ((XCRoundRectImageView) viewList.get(position).findViewById(R.id.IvPhoto));
        mCvTime = ((CountdownView) viewList.get(position).findViewById(R.id.CvTime));
        mIvSaleOut = (ImageView) viewList.get(position).findViewById(R.id.IvSaleOut);

        setdata();


        // The pre-inflated view is reused, so the same View object is added back whenever the
        // pager recreates this page; destroyItem removes it from the container when the page is
        // dropped.
        container.addView(viewList.get(position));
        return viewList.get(position);
    }

    private void setdata() {
        try {
            mTvTopTitle.setText(data.getString("top_chinese_title"));
            // Titles starting with that character colour the sale price with color33, and all
            // other titles use colorsend.
            if (data.getString("top_chinese_title").startsWith("明")) {

                mTvPriceT.setTextColor(context.getResources().getColor(R.color.color33));

            } else {
                mTvPriceT.setTextColor(context.getResources().getColor(R.color.colorsend));
            }
            mTvTopTitleEnglish.setText("· " + data.getString("top_english_title"));
            mTvTitle.setText(data.getString("title"));
            mTvDiscribe.setText(data.getJSONObject("goods").getString("brief"));
            mTvPriceT.setText("¥" + data.getJSONObject("goods").getString("sec_kill_price"));
            mTvPriceF.setText("¥" + data.getJSONObject("goods").getString("price"));


            // A stock_quantity of exactly 0 shows the sold-out badge and any other value hides it.
            // This also resets a badge left visible by an earlier bind of this reused view.
            if (data.getJSONObject("goods").getInt("stock_quantity") == 0) {
                mIvSaleOut.setVisibility(View.VISIBLE);
            } else {
                mIvSaleOut.setVisibility(View.GONE);
            }


            // Only the first banner picture is shown; an empty list leaves the image view as it
            // was.
            if (data.getJSONObject("goods").getJSONArray("banner_picture_list").length() > 0) {
                CommonUtils.showBigPhoto(data.getJSONObject("goods").getJSONArray("banner_picture_list").getString(0), mIvPhoto);
            }
            // start_time and end_time are in seconds and are scaled to milliseconds here. Example:
            // start_time 1700 and a current time of 1,600,000 ms gives 1,700,000 - 1,600,000 =
            // 100,000 ms, so the view counts down 100 seconds to the start, and then the end
            // listener restarts it toward end_time.
            if (System.currentTimeMillis() < data.getLong("start_time") * 1000) {
                // 倒计时结束时使用本页面自己的控件和数据
                final TextView tvStart = mTvStart;
                // The fields may point at another page's widgets by the time the countdown ends,
                // so the listener only uses these captured locals.
                final CountdownView cvTime = mCvTime;
                final JSONObject item = data;
                mTvStart.setText("距离开始还有:");
                mCvTime.start(data.getLong("start_time") * 1000 - System.currentTimeMillis());
                mCvTime.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
                    @Override
                    public void onEnd(CountdownView cv) {
                        tvStart.setText("距离结束还有:");
                        try {
                            // The remaining time is computed when the start countdown finishes, so
                            // it is end_time minus the actual moment of the switch.
                            cvTime.start(item.getLong("end_time") * 1000 - System.currentTimeMillis());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                if (System.currentTimeMillis() < data.getLong("end_time") * 1000) {
                    mTvStart.setText("距离结束还有:");
                    mCvTime.start(data.getLong("end_time") * 1000 - System.currentTimeMillis());
                } else {
                    // Once end_time has passed, the label still reads as time until the end, and
                    // the countdown is started at zero.
                    mTvStart.setText("距离结束还有:");
                    mCvTime.start(0);
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
