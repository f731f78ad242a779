/*
 * Shows a user's goods orders from a JSONArray as a list, one row per order object, or a single
 * empty-state row when the array is empty. getView reads each order's status to choose the price
 * label and which of three action views to show. The pay action opens PayActivity with the order
 * id and amount, and the confirm action calls sureGet. sureGet posts a receipt confirmation and,
 * on code 0, rewrites that order's status to DONE in the shared array and refreshes, so the row
 * redraws through the DONE branch. setData and appendData replace or extend the same array that
 * the click handlers read by position.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.PayActivity;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelfOrderListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Backing order list. Click handlers and sureGet read it by row position at click time, so
	 * after setData an older listener sees whatever order now sits at its captured position.
	 */
	private JSONArray mJSONArray;
	private LayoutInflater mInflater = null;

	public SelfOrderListAdapter(Context contex, JSONArray data) {
		this.context = contex;
		this.mJSONArray = data;
		mInflater = LayoutInflater.from(context);
	}

	public void setData(JSONArray data) {
		this.mJSONArray = data;
		this.notifyDataSetChanged();
	}

	public JSONArray getData() {
		return this.mJSONArray;
	}

	public void appendData(JSONArray data) {
		try {
			// If the join throws a JSONException, the old array stays in place and the list still
			// refreshes.
			this.mJSONArray = CommonUtils.joinJSONArray(mJSONArray, data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Returns 1 for an empty array so the list still draws one row, which getView turns into
		// the empty-state layout; for example, 0 orders gives a count of 1 and 3 orders gives 3.
		return mJSONArray.length() == 0 ? 1 : mJSONArray.length();
	}

	@Override
	public Object getItem(int i) {
		// Returns null when i is out of range, including for the placeholder row of an empty
		// array.
		JSONObject jsonObject = null;
		try {
			jsonObject = mJSONArray.getJSONObject(i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override

	public View getView(final int position, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		// Only a new row is inflated and has its child views looked up into a ViewHolder tag. A
		// recycled row reuses the tag, so every field below must be set again for each row.
		if (view == null) {
			holder = new ViewHolder();
			view = mInflater.inflate(R.layout.listitem_self_order, null);
			holder.mIvItemIcon = (ImageView) view.findViewById(R.id.IvItemIcon);
			holder.mTvItemOrderNumber = (TextView) view.findViewById(R.id.TvItemOrderNumber);
			holder.mTvItemOrderState = (TextView) view.findViewById(R.id.TvItemOrderState);
			holder.mTvItemName = (TextView) view.findViewById(R.id.TvItemName);
			holder.mTvItemCount = (TextView) view.findViewById(R.id.TvItemCount);
			holder.mTvItemP = (TextView) view.findViewById(R.id.TvItemP);
			holder.mTvItemPrice = (TextView) view.findViewById(R.id.TvItemPrice);
			holder.mTvToPay = (TextView) view.findViewById(R.id.TvToPay);
			holder.mTvSure = (TextView) view.findViewById(R.id.TvSure);
			holder.mTvDated = (TextView) view.findViewById(R.id.TvDated);
			holder.mLlayNormal = (LinearLayout) view.findViewById(R.id.LlayNormal);
			holder.mLlayEmpty = (LinearLayout) view.findViewById(R.id.LlayEmpty);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Both layouts are toggled on every bind because a recycled view may have shown the other
		// one.
		if (mJSONArray.length() == 0) {
			holder.mLlayEmpty.setVisibility(View.VISIBLE);
			holder.mLlayNormal.setVisibility(View.GONE);
		} else {
			holder.mLlayEmpty.setVisibility(View.GONE);
			holder.mLlayNormal.setVisibility(View.VISIBLE);
		}
		// For the placeholder row of an empty array, getJSONObject(position) throws and the catch
		// skips all binding, leaving only the empty layout visible.
		try {
			JSONArray banners = mJSONArray.getJSONObject(position).getJSONObject("goods").optJSONArray("banner_picture_list");
			// Uses the first banner URL; a missing or empty banner list passes null to
			// ImageLoader.
			ImageLoader.getInstance().displayImage(banners != null && banners.length() > 0 ? banners.get(0).toString() : null, holder.mIvItemIcon);
			holder.mTvItemOrderNumber.setText(mJSONArray.getJSONObject(position).getString("order_no"));
			// Each status branch sets the visibility of all three action views, so a recycled row
			// never keeps another status's button visible. WAIT_PAY shows the amount still due
			// (should_pay_money), and the other statuses show paid_money.
			if (mJSONArray.getJSONObject(position).getString("status").equals("WAIT_PAY")) {
				holder.mTvItemOrderState.setText(R.string.waitpay);
				holder.mTvItemP.setText("待支付:");
				holder.mTvItemPrice.setText("￥" + mJSONArray.getJSONObject(position).getString("should_pay_money"));
				holder.mTvToPay.setVisibility(View.VISIBLE);
				holder.mTvSure.setVisibility(View.GONE);
				holder.mTvDated.setVisibility(View.GONE);
				// The listener is attached again on each bind with the current position captured.
				holder.mTvToPay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
					Intent intent = new Intent(context, PayActivity.class);
					try {
						intent.putExtra("orderId", mJSONArray.getJSONObject(position).getString("goods_order_id"));
						intent.putExtra("money", mJSONArray.getJSONObject(position).getString("should_pay_money"));
						// Sets the shared Const.PAYFROM value to 4 just before PayActivity starts.
						Const.PAYFROM = 4;
						context.startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					}
				});
			} else if (mJSONArray.getJSONObject(position).getString("status").equals("WAIT_DELIVER")) {
				holder.mTvItemOrderState.setText("待发货");
				holder.mTvItemP.setText("已付:");
				holder.mTvItemPrice.setText("￥" + mJSONArray.getJSONObject(position).getString("paid_money"));
				holder.mTvToPay.setVisibility(View.GONE);
				holder.mTvSure.setVisibility(View.GONE);
				holder.mTvDated.setVisibility(View.GONE);
			} else if (mJSONArray.getJSONObject(position).getString("status").equals("WAIT_RECEIVE")) {
				holder.mTvItemOrderState.setText(R.string.receiptgood);
				holder.mTvItemP.setText("已付:");
				holder.mTvItemPrice.setText("￥" + mJSONArray.getJSONObject(position).getString("paid_money"));
				holder.mTvToPay.setVisibility(View.GONE);
				holder.mTvSure.setVisibility(View.VISIBLE);
				holder.mTvDated.setVisibility(View.GONE);
				// Confirm receipt passes the row position to sureGet, which updates this row once
				// the server accepts.
				holder.mTvSure.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sureGet(position);
					}
				});
			} else if (mJSONArray.getJSONObject(position).getString("status").equals("DONE")) {
				holder.mTvItemOrderState.setText(R.string.mis_action_done);
				holder.mTvItemP.setText("已付:");
				holder.mTvItemPrice.setText("￥" + mJSONArray.getJSONObject(position).getString("paid_money"));
				holder.mTvToPay.setVisibility(View.GONE);
				holder.mTvSure.setVisibility(View.GONE);
				holder.mTvDated.setVisibility(View.VISIBLE);
			}
			// Name and quantity are bound after the status branch for every order.
			holder.mTvItemName.setText(mJSONArray.getJSONObject(position).getJSONObject("goods").getString("name"));
			holder.mTvItemCount.setText(mJSONArray.getJSONObject(position).getString("purchase_quantity"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return view;
	}

	/**
	 * Caches a row's child views so findViewById runs only once per inflated view.
	 */
	static class ViewHolder {
		public ImageView mIvItemIcon;
		public TextView mTvItemName;
		public TextView mTvItemP;
		public TextView mTvItemCount;
		public TextView mTvItemPrice;
		public TextView mTvItemOrderState;
		public TextView mTvItemOrderNumber;
		public TextView mTvToPay;
		public TextView mTvSure;
		public TextView mTvDated;
		public LinearLayout mLlayNormal;
		public LinearLayout mLlayEmpty;
	}

	/**
	 * 确认收货
	 */
	private void sureGet(final int position) {
		// Builds the ConfirmReceipt request from the user_id in the stored userinfor object and
		// the order's goods_order_id.
		ApiParam param = ApiParam.create();
		param.addParam("service", "Goods_Order.ConfirmReceipt");
		try {
			JSONObject userinfor = SharedPreferencesKit.getJsonObject(context, "userinfor");
			String user_id = userinfor.getString("user_id");//用户id
			param.addParam("userId", user_id);//用户id
			param.addParam("orderId", mJSONArray.getJSONObject(position).getString("goods_order_id"));//订单id
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Api.post("", param, new ApiCallback(context, true) {
			@Override
			public void handleFailure(Exception e, String responseString) {

			}

			@Override
			public void handleSuccess(ApiResult result) {
				//成功调接口，code==0
				if (result.getCode() == 0) {
					try {
						// Marks the order DONE in place, so the redraw hides the confirm action
						// and shows the DONE state without fetching the list again.
						mJSONArray.getJSONObject(position).put("status","DONE");
						notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// A non-zero code shows the server's message; a transport failure does
					// nothing, since handleFailure is empty.
					ToastKit.showShort(context, result.getMsg());
				}
			}
		}, context);
	}
}
