/*
 * Lists the buyers who made offers, one row each, from a JSON array of offer objects. Each row
 * shows avatar, alias, commission, gender icon, score, completed orders and, when present, an
 * estimated total price. Subclasses supply startShowPop, which runs when a row's help icon is
 * tapped. Tapping the avatar opens PersonHomeActivity for that buyer. Tapping the buy button calls
 * createIM, which asks the server for a group chat for that offer and opens it through RongIM.
 * setData replaces the rows and appendData adds more after the current ones.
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
import com.cysalio.buygo.activity.PersonHomeActivity;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseApplication;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.XCRoundRectImageView;

import io.rong.imkit.RongIM;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class MatchingAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private Context context;
	private JSONArray mJSONArray;

	/**
	 * Called with no arguments from any row's mIvWhy click; the subclass decides what to show.
	 */
	public abstract void startShowPop();

	public MatchingAdapter(Context context, JSONArray mJSONArray) {
		this.context = context;
		this.mJSONArray = mJSONArray;
		mInflater = LayoutInflater.from(context);
	}

	public void setData(JSONArray mJSONArray) {
		this.mJSONArray = mJSONArray;
		notifyDataSetChanged();
	}

	/**
	 * Returns the same array the adapter draws from.
	 */
	public JSONArray getData() {
		return mJSONArray;
	}

	/**
	 * Joins the new array after the current one with CommonUtils.joinJSONArray. If that throws,
	 * the assignment never happens and the old array stays, but the list is still told to redraw.
	 */
	public void appendData(JSONArray mJSONArray) {
		try {
			this.mJSONArray = CommonUtils.joinJSONArray(this.mJSONArray, mJSONArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mJSONArray.length();
	}

	@Override
	public Object getItem(int position) {
		Object O = null;
		try {
			O = mJSONArray.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return O;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(
			final int position,
			View convertView,
			ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.listitem_matching, null);
			viewHolder.mXIvIcon = (XCRoundRectImageView) convertView.findViewById(R.id.XIvIcon);
			viewHolder.mTvName = (TextView) convertView.findViewById(R.id.TvName);
			viewHolder.mTvMoney = (TextView) convertView.findViewById(R.id.TvMoney);
			viewHolder.mIvSex = (ImageView) convertView.findViewById(R.id.IvSex);
			viewHolder.mTVToBuy = (TextView) convertView.findViewById(R.id.TVToBuy);
			viewHolder.mLayProbublyPrice = (LinearLayout) convertView.findViewById(R.id.LayProbublyPrice);
			viewHolder.mTvProbublyMoney = (TextView) convertView.findViewById(R.id.TvProbublyMoney);
			viewHolder.mTvStar = (TextView) convertView.findViewById(R.id.TvStar);
			viewHolder.mTvOrderCount = (TextView) convertView.findViewById(R.id.TvOrderCount);
			viewHolder.mIvStar = (ImageView) convertView.findViewById(R.id.IvStar);
			viewHolder.mIvWhy = (ImageView) convertView.findViewById(R.id.IvWhy);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		try {
			// Each field is read from the offer object at this position. A missing key throws and
			// skips the rest of the block, so later fields keep whatever a recycled row last
			// showed.
			CommonUtils.showICon(mJSONArray.getJSONObject(position).getString("buyer_user_avatar"), viewHolder.mXIvIcon);
			viewHolder.mTvName.setText(mJSONArray.getJSONObject(position).getString("buyer_user_alias"));
			viewHolder.mTvMoney.setText("¥" + mJSONArray.getJSONObject(position).getString("commission"));
			if (mJSONArray.getJSONObject(position).getString("buyer_gender").equals("FEMALE")) {
				viewHolder.mIvSex.setImageResource(R.mipmap.girl); // 女孩子
			} else {
				viewHolder.mIvSex.setImageResource(R.mipmap.boy); // 男孩子
			}
			if (mJSONArray.getJSONObject(position).getString("score").equals("0.0")) {
				viewHolder.mIvStar.setImageResource(R.mipmap.yao_icon_evaluate_small_gray);
			} else {
				viewHolder.mIvStar.setImageResource(R.mipmap.yao_icon_evaluate_small);
			}
			viewHolder.mTvStar.setText(mJSONArray.getJSONObject(position).getString("score"));
			viewHolder.mTvOrderCount.setText(mJSONArray.getJSONObject(position).getString("completed_order_quantity") + "单");

			// getString returns the text "null" for a JSON null, so an offer with no estimate
			// hides the price layout; any other value shows it with a "约 ¥" prefix.
			if (mJSONArray.getJSONObject(position).getString("estimate_total_price").equals("null")) {
				viewHolder.mLayProbublyPrice.setVisibility(View.GONE);
			} else {
				viewHolder.mLayProbublyPrice.setVisibility(View.VISIBLE);
				viewHolder.mTvProbublyMoney.setText("约 ¥" + mJSONArray.getJSONObject(position).getString("estimate_total_price"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Listeners are set again on every call, so a recycled row's views act on the current
		// position and replace the ones bound for its earlier position.
		viewHolder.mIvWhy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startShowPop();
			}
		});
		viewHolder.mXIvIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PersonHomeActivity.class);
				try {
					// The buyer id is read at click time, from whatever array the adapter holds
					// then.
					intent.putExtra("id", mJSONArray.getJSONObject(position).getString("buyer_user_id"));
					context.startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		viewHolder.mTVToBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					createIM(mJSONArray.getJSONObject(position).getString("requirement_order_offer_id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		return convertView;
	}

	/**
	 * 创建融云IM群群
	 */
	private void createIM(String comOfferId) {
		// Posts service Req_Order.CreateIM with the logged-in user id and the offer id. The user
		// id comes from the userinfor JSON saved through SharedPreferencesKit; if reading it
		// throws JSONException, the request is still sent with an empty userId.
		ApiParam mParam = ApiParam.create();
		mParam.addParam("service", "Req_Order.CreateIM");
		String userId = "";
		try {
			userId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mParam.addParam("userId", userId);
		mParam.addParam("comOfferId", comOfferId);
		Api.post("", mParam, new ApiCallback(context) {
			@Override
			public void handleSuccess(ApiResult result) {
				// Only result code 0 counts as success; any other code shows the server's message
				// as a short toast.
				if (result.getCode() == 0) {
					try {
						// These screens are finished before any data is read from the response, so
						// they close even if reading the title or group id below throws.
						BaseApplication.finishActivity("ConversationActivity");

						BaseApplication.finishActivity("MyBuyOrderInfoupActivity");
						BaseApplication.finishActivity("MyTaskOrderInforupActivity");
						String title = result.getdata().getJSONObject("info").getJSONObject("requirement").getString("product_name");
						String groupId = result.getdata().getJSONObject("info").getString("tribe_id");
						// The order id, order type 0 and IMFROM 1 are written to static fields in
						// Const before the group chat is started, replacing whatever an earlier
						// call left there.
						Const.REQURE_ORDER_ID = result.getdata().getJSONObject("info").getString("requirement_order_id");
						Const.REQURE_ORDER_YYPE = 0;
						Const.IMFROM = 1;
						// The group id is the response's tribe_id and the chat title is the
						// requirement's product_name.
						RongIM.getInstance().startGroupChat(context, groupId, title);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					ToastKit.showShort(context, result.getMsg());// 不成功弹的toast msg
				}
			}

			@Override
			public void handleFailure(Exception e, String msg) {
			}
		}, context);
	}

	/**
	 * View references looked up once per inflated row and kept in its tag.
	 */
	static class ViewHolder {
		public XCRoundRectImageView mXIvIcon;
		public TextView mTvName;
		public TextView mTvMoney;
		public ImageView mIvSex;
		public TextView mTVToBuy;
		public LinearLayout mLayProbublyPrice;
		public TextView mTvProbublyMoney;
		public TextView mTvStar;
		public TextView mTvOrderCount;
		public ImageView mIvStar;
		public ImageView mIvWhy;
	}

}
