/*
 * Binds a JSON array of flash-sale entries to list rows, each showing titles, the goods name, sale
 * price and struck-through original price, a sold-out marker, the first banner picture and a
 * countdown. getView inflates a row once and keeps its child views in a ViewHolder stored as the
 * view tag, so recycled rows only rebind data. The countdown first runs to the start time, then
 * restarts toward the end time; both times are read as seconds and multiplied by 1000 to compare
 * with System.currentTimeMillis(). Tapping a row opens GoodDetalisActivity with the entry's
 * sec-kill id.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.GoodDetalisActivity;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.view.XCRoundRectImageView;
import com.zhy.autolayout.AutoLinearLayout;

import countdownview.CountdownView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeSpikeHlistAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	/**
	 * Backing data for getCount, getItem and every row bind.
	 */
	JSONArray mJSONArray;
	Context context;

	public TimeSpikeHlistAdapter(Context context, JSONArray mJSONArray) {
		super();
		this.mJSONArray = mJSONArray;
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
	}

	/**
	 * Replaces the whole array; notifyDataSetChanged makes the list re-query getCount and rebind
	 * the visible rows.
	 */
	public void setData(JSONArray mJSONArray) {
		this.mJSONArray = mJSONArray;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mJSONArray.length();
	}

	@Override
	public Object getItem(int position) {
		// Stays null and is returned as null when the JSON lookup throws for this position.
		Object o = null;
		try {
			o = mJSONArray.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id names a slot in the current array, not a
		// particular entry.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.fragment_time_spike, null);
			holder.mTvPriceF = (TextView) convertView
					.findViewById(R.id.TvPriceF);
			// The strike-through flag is OR-ed into the existing paint flags so anti-aliasing and
			// other flags survive; this runs only on inflation because a recycled row keeps the
			// same paint.
			holder.mTvPriceF.getPaint().setAntiAlias(true);
			holder.mTvPriceF.getPaint().setFlags(
					holder.mTvPriceF.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			holder.mLlayTimeSpike = (AutoLinearLayout) convertView
					.findViewById(R.id.LlayTimeSpike);
			holder.mTvTopTitle = (TextView) convertView
					.findViewById(R.id.TvTopTitle);
			holder.mTvTopTitleEnglish = (TextView) convertView
					.findViewById(R.id.TvTopTitleEnglish);
			holder.mTvStart = (TextView) convertView
					.findViewById(R.id.TvStart);
			holder.mTvTitle = (TextView) convertView
					.findViewById(R.id.TvTitle);
			holder.mTvDiscribe = (TextView) convertView
					.findViewById(R.id.TvDiscribe);
			holder.mTvPriceT = (TextView) convertView
					.findViewById(R.id.TvPriceT);
			holder.mIvPhoto = (XCRoundRectImageView) convertView
					.findViewById(R.id.IvPhoto);
			holder.mCvTime = (CountdownView) convertView
					.findViewById(R.id.CvTime);
			holder.mIvSaleOut = (ImageView) convertView
					.findViewById(R.id.IvSaleOut);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		try {
			final JSONObject data = mJSONArray.getJSONObject(position);
			// A new listener is set on each bind so a recycled row opens the entry at its current
			// position; the id is read from the array when clicked, with type 1 passed alongside.
			holder.mLlayTimeSpike.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							GoodDetalisActivity.class);
					try {
						intent.putExtra("type", 1);
						intent.putExtra("goodId",mJSONArray.getJSONObject(position).getString("goods_sec_kill_id"));
						context.startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			holder.mTvTopTitle.setText(data.getString("top_chinese_title"));
			holder.mTvTopTitleEnglish.setText("· "
					+ data.getString("top_english_title"));
			holder.mTvTitle.setText(data.getString("title"));
			holder.mTvDiscribe.setText(data.getJSONObject("goods").getString(
					"name"));
			holder.mTvPriceT.setText("¥"
					+ data.getJSONObject("goods").getString("sec_kill_price"));
			holder.mTvPriceF.setText("¥"
					+ data.getJSONObject("goods").getString("price"));
			// A stock of exactly 0 shows the sold-out image; the else branch hides it again
			// because a recycled row may still have it visible.
			if (data.getJSONObject("goods").getInt("stock_quantity") == 0) {
				holder.mIvSaleOut.setVisibility(View.VISIBLE);
			} else {
				holder.mIvSaleOut.setVisibility(View.GONE);
			}
			// Only the first banner picture is loaded; with an empty list the image view is left
			// as it was.
			if (data.getJSONObject("goods").getJSONArray("banner_picture_list")
					.length() > 0) {
				CommonUtils.showBigPhoto(data.getJSONObject("goods")
						.getJSONArray("banner_picture_list").getString(0),
						holder.mIvPhoto);
			}
			// Clears the end listener of a previous bind so a recycled row cannot switch its label
			// using another entry's end time.
			holder.mCvTime.setOnCountdownEndListener(null);
			// Before start the countdown length is start_time*1000 minus now, e.g. start_time 1000
			// s gives 1,000,000 ms, and at now = 999,400 ms it counts 600 ms.
			if (System.currentTimeMillis() < data.getLong("start_time") * 1000) {
				holder.mTvStart.setText("距离开始还有:");
				holder.mCvTime.start(data.getLong("start_time") * 1000
						- System.currentTimeMillis());
				// Final copy so the anonymous listener can reach the holder bound here.
				final ViewHolder holder1 = holder;
				holder1.mCvTime
						.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {

							@Override
							public void onEnd(CountdownView cv) {
								// When the start countdown finishes, the label switches and the
								// view restarts with end_time*1000 minus the current time.
								holder1.mTvStart.setText("距离结束还有:");
								try {
									holder1.mCvTime.start(data
											.getLong("end_time") * 1000
											- System.currentTimeMillis());
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
			} else if (System.currentTimeMillis() < data.getLong("end_time") * 1000) {
				holder.mTvStart.setText("距离结束还有:");
				holder.mCvTime.start(data.getLong("end_time") * 1000
						- System.currentTimeMillis());
			} else {
				// Past the end time the countdown is started at 0.
				holder.mTvStart.setText("距离结束还有:");
				holder.mCvTime.start(0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;

	}

	static class ViewHolder {
		public AutoLinearLayout mLlayTimeSpike;
		public TextView mTvTopTitle;
		public TextView mTvDiscribe;
		public TextView mTvPriceT;
		public TextView mTvTitle;
		public TextView mTvStart;
		public TextView mTvPriceF;
		public TextView mTvTopTitleEnglish;
		public ImageView mIvSaleOut;
		public XCRoundRectImageView mIvPhoto;
		public CountdownView mCvTime;
	}

}
