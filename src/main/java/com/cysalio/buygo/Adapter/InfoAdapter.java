/*
 * Shows one buyer's rating summary as a single list row built from the buyer_info object inside
 * the JSON passed in. The row shows the score three ways: as text, as a star image that is grey
 * when the score reads exactly "0.0", and on a RatingBar. It also shows the completed order count
 * and four tag counts. setData swaps the JSON and asks the list to redraw.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.view.RatingBar;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private Context context;
	private JSONObject data;

	public InfoAdapter(Context context,JSONObject data) {
		this.context=context;
		this.data=data;
		mInflater = LayoutInflater.from(context);
	}
	public void setData(JSONObject data){
		this.data=data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// There is always exactly one row, and it draws the same buyer_info, so position is never
		// used to pick data.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(
			final int position,
			View convertView,
			ViewGroup parent) {
		if (convertView==null){
			ViewHolder mViewHolder = new ViewHolder();
			convertView=mInflater.inflate(R.layout.listitem_info, null);
			mViewHolder.mIvStar=(ImageView)convertView.findViewById(R.id.IvStar);
			mViewHolder.mRbEvaluate=(RatingBar)convertView.findViewById(R.id.RbEvaluate);
			mViewHolder.mTvStar=(TextView)convertView.findViewById(R.id.TvStar);
			mViewHolder.mTvOrderCount=(TextView)convertView.findViewById(R.id.TvOrderCount);
			mViewHolder.mTv1=(TextView)convertView.findViewById(R.id.Tv1);
			mViewHolder.mTv2=(TextView)convertView.findViewById(R.id.Tv2);
			mViewHolder.mTv3=(TextView)convertView.findViewById(R.id.Tv3);
			mViewHolder.mTv4=(TextView)convertView.findViewById(R.id.Tv4);
			convertView.setTag(mViewHolder);
		}
		{
			// Runs for both new and recycled views, reading the holder from the tag set just above
			// or on an earlier call.
			ViewHolder mViewHolder = (ViewHolder)convertView.getTag();
			try {
				// The score is compared as text, so only the exact string "0.0" picks the grey
				// icon; "0" or "0.00" would show the coloured one.
				if (data.getJSONObject("buyer_info").getString("score").equals("0.0")){
					mViewHolder.mIvStar.setImageResource(R.mipmap.yao_icon_evaluate_small_gray);
				}else{
					mViewHolder.mIvStar.setImageResource(R.mipmap.yao_icon_evaluate_small);
				}
				mViewHolder.mRbEvaluate.setStar(Float.valueOf(data.getJSONObject("buyer_info").getString("score")));
				mViewHolder.mTvStar.setText(data.getJSONObject("buyer_info").getString("score"));
				// Each count gets a suffix or a label prefix. A missing key throws JSONException,
				// which stops filling the remaining fields and leaves them showing their earlier
				// values.
				mViewHolder.mTvOrderCount.setText(data.getJSONObject("buyer_info").getString("completed_order_quantity")+"单");
				mViewHolder.mTv1.setText("商品正品  "+data.getJSONObject("buyer_info").getString("genuine_goods_count"));
				mViewHolder.mTv2.setText("人很nice  "+data.getJSONObject("buyer_info").getString("nice_people_count"));
				mViewHolder.mTv3.setText("价格便宜  "+data.getJSONObject("buyer_info").getString("cheapness_count"));
				mViewHolder.mTv4.setText("购物迅速  "+data.getJSONObject("buyer_info").getString("shopping_quickly_count"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}

	/**
	 * Holds the row's views, found once at inflation, so refills skip findViewById.
	 */
	static class ViewHolder {
		public ImageView mIvStar;
		public RatingBar mRbEvaluate;
		public TextView mTvStar;
		public TextView mTvOrderCount;
		public TextView mTv1;
		public TextView mTv2;
		public TextView mTv3;
		public TextView mTv4;
	}
}
