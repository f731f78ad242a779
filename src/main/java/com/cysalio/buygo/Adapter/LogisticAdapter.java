/*
 * Lists shipment tracking steps from a JSON array of objects carrying AcceptStation and
 * AcceptTime, drawing the array from its last element to its first. The top row is styled as the
 * current step, with a red marker and dark text. Every other row gets a grey marker and lighter
 * text. setData replaces the array and redraws.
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

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 物流
 */
public class LogisticAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private Context context;
	private JSONArray mJSONArray;
	private int mSelect;

	public LogisticAdapter(Context context, JSONArray mJSONArray) {
		this.context = context;

		mInflater = LayoutInflater.from(this.context);
		this.mJSONArray = mJSONArray;
	}

	@Override
	public int getCount() {
		// An empty array gives zero rows.
		return mJSONArray.length();
	}

	@Override
	public Object getItem(int position) {
		Object O = null;
		try {
			O = mJSONArray.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return O;
	}

	public void setData(JSONArray mJSONArray){
		this.mJSONArray=mJSONArray;
		notifyDataSetChanged();
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(
			final int index,
			View view,
			ViewGroup parent) {
		ViewHolder viewHolder;
		if (view == null) {
			viewHolder = new ViewHolder();
			view = mInflater.inflate(R.layout.listitem_logistic, null);
			viewHolder.mTvContent = (TextView) view.findViewById(R.id.TvContent);
			viewHolder.mTvTime = (TextView) view.findViewById(R.id.TvTime);
			viewHolder.mIvLogistic = (ImageView) view.findViewById(R.id.IvLogistic);
			viewHolder.mView1 = view.findViewById(R.id.View1);
			viewHolder.mView2 = view.findViewById(R.id.View2);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// Row 0 hides mView1 and shows mView2, and other rows do the reverse. Both branches set
		// every styled view, so a recycled row never keeps the look of its previous position.
		if (index == 0) {
			viewHolder.mIvLogistic.setImageResource(R.mipmap.yao_icon_state_red);
			viewHolder.mTvContent.setTextColor(context.getResources().getColor(R.color.color33));
			viewHolder.mView1.setVisibility(View.GONE);
			viewHolder.mView2.setVisibility(View.VISIBLE);
		} else {
			viewHolder.mIvLogistic.setImageResource(R.mipmap.yao_icon_state_gray);
			viewHolder.mTvContent.setTextColor(context.getResources().getColor(R.color.colortexta));
			viewHolder.mView1.setVisibility(View.VISIBLE);
			viewHolder.mView2.setVisibility(View.GONE);
		}

		try {
			// Rows map to the array in reverse: with 3 entries, row 0 reads element 2 and row 2
			// reads element 0, so the last array entry appears at the top.
			viewHolder.mTvContent.setText(mJSONArray.getJSONObject(mJSONArray.length() - index - 1).getString("AcceptStation"));
			viewHolder.mTvTime.setText(mJSONArray.getJSONObject(mJSONArray.length() - index - 1).getString("AcceptTime"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return view;
	}

	private class ViewHolder {
		public TextView mTvContent;
		public TextView mTvTime;
		public ImageView mIvLogistic;
		public View mView1;
		public View mView2;
	}

}
