/*
 * Shows the user's requirement orders from a JSONArray in a list, one row per element, plus a
 * single placeholder row when the array is empty. getView binds each row from the JSON object at
 * its position and uses the "status" string to pick the state label and which action views are
 * visible. Clicks open a group chat, or, after a confirmation dialog, call sureBuy or deleteOrder.
 * Those post a request and on success change the row's status in place or remove the row, then
 * call notifyDataSetChanged. Shared state is mJSONArray, the static order fields on Const and
 * MainActivity.myTaskMessageJSONArray.
 */
package com.cysalio.buygo.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.MainActivity;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zhy.autolayout.AutoLinearLayout;

import io.rong.imkit.RongIM;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTaskAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater = null;
	/**
	 * Every method assumes this array is non-null, since getCount and getView call length() on it.
	 * setData, appendData and deleteOrder replace the reference; sureBuy edits an element in
	 * place.
	 */
	private JSONArray mJSONArray;

	/**
	 * The array is stored as given, so later changes the caller makes to it show on the next
	 * redraw.
	 */
	public MyTaskAdapter(Context context, JSONArray mJSONArray) {
		this.context = context;
		this.mJSONArray = mJSONArray;
		this.mInflater = LayoutInflater.from(context);
	}

	public void setData(JSONArray data) {
		this.mJSONArray = data;
		notifyDataSetChanged();
	}

	/**
	 * Returns the live array, so a caller sees sureBuy's status edits but not a later replacement
	 * by deleteOrder or appendData.
	 */
	public JSONArray getData() {
		return mJSONArray;
	}

	public void appendData(JSONArray data) {
		try {
			// If joining throws, the old array is kept and the list is still refreshed.
			mJSONArray = CommonUtils.joinJSONArray(mJSONArray, data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		notifyDataSetChanged();
	}

	public int getCount() {
		// An empty array reports one row, so the list shows the empty-state layout: 0 orders gives
		// 1 row, 3 orders give 3.
		if (mJSONArray.length() == 0)
			return 1;
		return mJSONArray.length();
	}

	/**
	 * For the placeholder row of an empty array, getJSONObject throws; the exception is caught and
	 * null is returned.
	 */
	public Object getItem(int position) {
		JSONObject object = null;
		try {
			object = mJSONArray.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated without a parent, so the item layout's root layout params are not applied
			// from the list.
			convertView = mInflater.inflate(R.layout.listitem_mytask_order,
					null);

			holder.mIvItemIcon = (RoundedImageView) convertView
					.findViewById(R.id.IvItemIcon);
			holder.mTvItemOrderNumber = (TextView) convertView
					.findViewById(R.id.TvItemOrderNumber);
			holder.mTvItemOrderState = (TextView) convertView
					.findViewById(R.id.TvItemOrderState);
			holder.mTvItemName = (TextView) convertView
					.findViewById(R.id.TvItemName);
			holder.mTvItemCount = (TextView) convertView
					.findViewById(R.id.TvItemCount);
			holder.mTvWaitPay = (TextView) convertView
					.findViewById(R.id.TvWaitPay);
			holder.mTvBuyHand = (TextView) convertView
					.findViewById(R.id.TvBuyHand);
			holder.mTvToIm = (TextView) convertView.findViewById(R.id.TvToIm);
			holder.mTvSureBuy = (TextView) convertView
					.findViewById(R.id.TvSureBuy);
			holder.mTvDeleteOrder = (TextView) convertView
					.findViewById(R.id.TvDeleteOrder);
			holder.mTvOtherPrice = (TextView) convertView
					.findViewById(R.id.TvOtherPrice);
			holder.mTvSendGood = (TextView) convertView
					.findViewById(R.id.TvSendGood);
			holder.mLlayNormal = (AutoLinearLayout) convertView
					.findViewById(R.id.LlayNormal);
			holder.mLlayEmpty = (LinearLayout) convertView
					.findViewById(R.id.LlayEmpty);

			// The holder rides on the row view, so recycled rows skip the findViewById calls.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// For the placeholder row, the try block below fails on getJSONObject(0) and is caught, so
		// only these visibilities are set for it.
		if (mJSONArray.length() == 0) {
			holder.mLlayEmpty.setVisibility(View.VISIBLE);
			holder.mLlayNormal.setVisibility(View.GONE);
			// The listener makes the empty layout clickable, but a tap does nothing.
			holder.mLlayEmpty.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

				}
			});

		} else {
			holder.mLlayEmpty.setVisibility(View.GONE);
			holder.mLlayNormal.setVisibility(View.VISIBLE);

		}

		// 数据显示

		try {
			// Every field is read inside one try: a missing key skips the rest of this row's
			// binding, listeners included. A demand without photos shows no picture.
			ImageLoader.getInstance().displayImage(
					mJSONArray.getJSONObject(position)
							.getJSONArray("picture_url_list").optString(0), holder.mIvItemIcon);
			holder.mTvItemOrderNumber.setText(mJSONArray.getJSONObject(position)
					.getString("requirement_order_no"));

			// Each known status sets the label and the visibility of the action views. A status
			// not listed here leaves the label and visibility from the row this view showed
			// before, because views are recycled.
			if (mJSONArray.getJSONObject(position).getString("status")
					.equals("WAIT_REPORT_COMMISSION")
					|| mJSONArray.getJSONObject(position).getString("status")
							.equals("WAIT_TALK")) {
				// WAIT_REPORT_COMMISSION and WAIT_TALK share one label and hide every action view.
				holder.mTvItemOrderState.setText("待抢单");
				holder.mTvToIm.setVisibility(View.GONE);
				holder.mTvOtherPrice.setVisibility(View.GONE);
				holder.mTvSendGood.setVisibility(View.GONE);
				holder.mTvSureBuy.setVisibility(View.GONE);
				holder.mTvDeleteOrder.setVisibility(View.GONE);
			} else if (mJSONArray.getJSONObject(position).getString("status")
					.equals("TALKING")) {
				holder.mTvItemOrderState.setText("聊一聊");
				holder.mTvToIm.setVisibility(View.GONE);
				holder.mTvOtherPrice.setVisibility(View.GONE);
				holder.mTvSendGood.setVisibility(View.GONE);
				// Only TALKING shows the confirm-purchase view, which leads to sureBuy.
				holder.mTvSureBuy.setVisibility(View.VISIBLE);
				holder.mTvDeleteOrder.setVisibility(View.GONE);
			} else if (mJSONArray.getJSONObject(position).getString("status")
					.equals("TALK_CANCELED")) {
				holder.mTvItemOrderState.setText("对话取消");
				holder.mTvToIm.setVisibility(View.GONE);
				holder.mTvOtherPrice.setVisibility(View.GONE);
				holder.mTvSendGood.setVisibility(View.GONE);
				holder.mTvSureBuy.setVisibility(View.GONE);
				// TALK_CANCELED and CANCELED are the two statuses that show the delete view, which
				// leads to deleteOrder.
				holder.mTvDeleteOrder.setVisibility(View.VISIBLE);
			} else if (mJSONArray.getJSONObject(position).getString("status")
					.equals("APPLYING_FOR_CANCEL")) {

				holder.mTvItemOrderState.setText("订单取消中");
				holder.mTvToIm.setVisibility(View.VISIBLE);
				holder.mTvOtherPrice.setVisibility(View.GONE);
				holder.mTvSendGood.setVisibility(View.GONE);
				holder.mTvSureBuy.setVisibility(View.GONE);
				holder.mTvDeleteOrder.setVisibility(View.GONE);
			} else if (mJSONArray.getJSONObject(position).getString("status")
					.equals("CANCELED")) {
				holder.mTvItemOrderState.setText("订单取消");
				holder.mTvToIm.setVisibility(View.GONE);
				holder.mTvOtherPrice.setVisibility(View.GONE);
				holder.mTvSendGood.setVisibility(View.GONE);
				holder.mTvSureBuy.setVisibility(View.GONE);
				holder.mTvDeleteOrder.setVisibility(View.VISIBLE);
			} else if (mJSONArray.getJSONObject(position).getString("status")
					.equals("WAIT_PAY_COMMISSION")) {
				holder.mTvItemOrderState.setText("待付跑腿费");
				holder.mTvToIm.setVisibility(View.VISIBLE);
				holder.mTvOtherPrice.setVisibility(View.GONE);
				holder.mTvSendGood.setVisibility(View.GONE);
				holder.mTvSureBuy.setVisibility(View.GONE);
				holder.mTvDeleteOrder.setVisibility(View.GONE);
			} else if (mJSONArray.getJSONObject(position).getString("status")
					.equals("WAIT_PURCHASE")) {
				holder.mTvItemOrderState.setText("购物中");
				holder.mTvToIm.setVisibility(View.GONE);
				holder.mTvSendGood.setVisibility(View.GONE);
				holder.mTvSureBuy.setVisibility(View.GONE);
				holder.mTvDeleteOrder.setVisibility(View.GONE);
			} else if (mJSONArray.getJSONObject(position).getString("status")
					.equals("WAIT_PAY_REMAIN_MONEY")) {
				holder.mTvItemOrderState.setText("待付余款");
				holder.mTvToIm.setVisibility(View.VISIBLE);
				holder.mTvOtherPrice.setVisibility(View.GONE);
				holder.mTvSendGood.setVisibility(View.GONE);
				holder.mTvSureBuy.setVisibility(View.GONE);
				holder.mTvDeleteOrder.setVisibility(View.GONE);
			} else if (mJSONArray.getJSONObject(position).getString("status")
					.equals("WAIT_DELIVER")) {
				holder.mTvItemOrderState.setText("待发货");
				holder.mTvToIm.setVisibility(View.GONE);
				holder.mTvOtherPrice.setVisibility(View.GONE);
				holder.mTvSendGood.setVisibility(View.VISIBLE);
				holder.mTvSureBuy.setVisibility(View.GONE);
				holder.mTvDeleteOrder.setVisibility(View.GONE);
			} else if (mJSONArray.getJSONObject(position).getString("status")
					.equals("WAIT_RECEIVE")) {
				holder.mTvItemOrderState.setText("待收货");
				holder.mTvToIm.setVisibility(View.VISIBLE);
				holder.mTvOtherPrice.setVisibility(View.GONE);
				holder.mTvSendGood.setVisibility(View.GONE);
				holder.mTvSureBuy.setVisibility(View.GONE);
				holder.mTvDeleteOrder.setVisibility(View.GONE);
			} else if (mJSONArray.getJSONObject(position).getString("status")
					.equals("DONE")) {
				holder.mTvItemOrderState.setText("完成");
				holder.mTvToIm.setVisibility(View.VISIBLE);
				holder.mTvOtherPrice.setVisibility(View.GONE);
				holder.mTvSendGood.setVisibility(View.GONE);
				holder.mTvSureBuy.setVisibility(View.GONE);
				holder.mTvDeleteOrder.setVisibility(View.GONE);
			} else if (mJSONArray.getJSONObject(position).getString("status")
					.equals("WAIT_CUSTOMER_SERVICE")) {
				// Shares the CANCELED label but keeps the chat view visible and the delete view
				// hidden.
				holder.mTvItemOrderState.setText("订单取消");
				holder.mTvToIm.setVisibility(View.VISIBLE);
				holder.mTvOtherPrice.setVisibility(View.GONE);
				holder.mTvSendGood.setVisibility(View.GONE);
				holder.mTvSureBuy.setVisibility(View.GONE);
				holder.mTvDeleteOrder.setVisibility(View.GONE);
			}

			// An empty alias is shown as "--" so the field never looks blank.
			if (mJSONArray.getJSONObject(position).getString("post_user_alias")
					.equals("")) {
				holder.mTvBuyHand.setText("--");
			} else {
				holder.mTvBuyHand.setText(mJSONArray.getJSONObject(position)
						.getString("post_user_alias"));
			}
			holder.mTvItemName.setText(mJSONArray.getJSONObject(position)
					.getString("product_name"));
			holder.mTvItemCount.setText(mJSONArray.getJSONObject(position)
					.getString("quantity"));

			// Handlers capture position at bind time but read mJSONArray when clicked, so they act
			// on whatever element sits at that index then.
			holder.mTvToIm.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					try {
						String groupId = mJSONArray.getJSONObject(position)
								.getString("tribe_id");
						String title = mJSONArray.getJSONObject(position)
								.getString("product_name");
						// These static fields are written before the chat starts and stay set
						// afterwards; the type value 1 is fixed here.
						Const.REQURE_ORDER_ID = mJSONArray
								.getJSONObject(position).getString(
										"requirement_order_id");
						Const.REQURE_ORDER_YYPE = 1;

						RongIM.getInstance().startGroupChat(context, groupId,
								title);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			holder.mTvSureBuy.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setMessage("确认购买吗？");
					builder.setTitle("提示");
					builder.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

									// Runs only after the user confirms; cancelling just closes
									// the dialog.
									sureBuy(position);

								}
							});

					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

								}
							});
					builder.create().show();

				}
			});

			holder.mTvDeleteOrder.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setMessage("确认删除吗？");
					builder.setTitle("提示");
					builder.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

									// As with purchase, the request is sent only after
									// confirmation.
									deleteOrder(position);

								}
							});

					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

								}
							});
					builder.create().show();

				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	// 重新加入到对话
	private void reconnection(final String reqOrderId, final String groupId,
			final String title) {
		// Asks the server to rejoin the order's chat and opens the group chat only when the reply
		// code is 0.
		ApiParam param = ApiParam.create();
		param.addParam("service", "Req_Order.ReConnectIM");

		try {
			String userId = SharedPreferencesKit.getJsonObject(context,
					"userinfor").getString("user_id");

			param.addParam("userId", userId);
			param.addParam("reqOrderId", reqOrderId);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		Api.post("", param, new ApiCallback(context) {

			@Override
			public void handleFailure(Exception e, String msg) {
				// Transport failures and non-zero codes both end as a short toast; no state
				// changes.
				ToastKit.showShort(context, msg);
			}

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {

					RongIM.getInstance().startGroupChat(context, groupId, title);

				} else {
					ToastKit.showShort(context, result.getMsg());
				}
			}
		}, context);
	}

	// 删除订单
	private void deleteOrder(final int position) {
		ApiParam param = ApiParam.create();
		param.addParam("service", "Req_Order.Delete");
		// The row object is kept so the success handler can find the order by id rather than by
		// index. An out-of-range position gives null here, and the handler then removes nothing.
		final JSONObject row = mJSONArray.optJSONObject(position);

		try {
			String userId = SharedPreferencesKit.getJsonObject(context,
					"userinfor").getString("user_id");

			param.addParam("userId", userId);
			param.addParam("reqOrderId",
					mJSONArray.getJSONObject(position).getString(
							"requirement_order_id"));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		Api.post("", param, new ApiCallback(context) {

			@Override
			public void handleFailure(Exception e, String msg) {
				ToastKit.showShort(context, msg);
			}

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {

					// The order is looked up again, because an earlier removal may have shifted it.
					int current = row == null ? -1 : CommonUtils.indexOf(mJSONArray, "requirement_order_id", row.optString("requirement_order_id"));
					// Example: rows A, B, C; the user deletes B from index 1, and A is removed
					// before B's reply arrives. B is now at index 0, so the lookup finds 0 and
					// removes the right row. A negative result, as when the row is already gone,
					// ends here.
					if (current < 0) {
						return;
					}
					// Must run before the array removal, because removeIM reads the order id from
					// mJSONArray at this index.
					removeIM(current);

					try {
						mJSONArray = CommonUtils.removeJSONArray(mJSONArray,
								current);
						// The list is redrawn only when the removal succeeds; on an exception the
						// row stays.
						notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					ToastKit.showShort(context, result.getMsg());
				}
			}
		}, context);
	}

	// 删除统一结构里面的IM
	private void removeIM(final int position) {
		// Scans the shared message array for the first entry with the same requirement_order_id.
		// It removes at most that one entry and announces it with one broadcast. With no match,
		// nothing changes and no broadcast is sent. A JSON error on one entry is caught, and the
		// scan moves on to the next index.
		for (int i = 0; i < MainActivity.myTaskMessageJSONArray.length(); i++) {
			try {
				if (MainActivity.myTaskMessageJSONArray.getJSONObject(i)
						.getString("requirement_order_id")
						.equals(mJSONArray.getJSONObject(position).getString(
								"requirement_order_id"))) {
					// The static field is replaced with the shortened array, so other holders of
					// the old reference keep the removed entry.
					MainActivity.myTaskMessageJSONArray = CommonUtils
							.removeJSONArray(
									MainActivity.myTaskMessageJSONArray, i);

					// 刷新IM
					Intent intent = new Intent("imFreshen");
					context.sendBroadcast(intent);
					// Returning right away also avoids reading past the removed entry while i
					// still counts from the old length.
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	// 确认购买
	private void sureBuy(final int position) {
		ApiParam param = ApiParam.create();
		// Tells the server the buyer accepts, moving the order to waiting for commission payment.
		param.addParam("service", "Req_Order.InformPayCommission");

		try {
			String userId = SharedPreferencesKit.getJsonObject(context,
					"userinfor").getString("user_id");

			param.addParam("userId", userId);
			// If the user id or order id cannot be read, the exception is caught and the request
			// is sent without those parameters.
			param.addParam("reqOrderId",
					mJSONArray.getJSONObject(position).getString(
							"requirement_order_id"));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		Api.post("", param, new ApiCallback(context, true) {

			@Override
			public void handleFailure(Exception e, String msg) {
				ToastKit.showShort(context, msg);
			}

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {

					try {
						// The row at the click-time index gets its status set in place, so the
						// redraw takes the WAIT_PAY_COMMISSION branch. That branch shows the chat
						// view and hides the confirm view.
						mJSONArray.getJSONObject(position).put("status",
								"WAIT_PAY_COMMISSION");
						notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					// A non-zero code leaves the row unchanged and shows the server's message.
					ToastKit.showShort(context, result.getMsg());
				}
			}
		}, context);
	}

	/**
	 * Holds the views found once per inflated row, so rebinding a recycled row only sets values.
	 */
	static class ViewHolder {
		public RoundedImageView mIvItemIcon;
		public TextView mTvItemOrderNumber;
		public TextView mTvItemOrderState;
		public TextView mTvItemName;
		public TextView mTvItemCount;
		public TextView mTvWaitPay;
		public TextView mTvBuyHand;
		public TextView mTvToIm;
		public TextView mTvSureBuy;

		public TextView mTvDeleteOrder;
		public TextView mTvOtherPrice;
		public TextView mTvSendGood;// 发货
		/**
		 * Shown alone for the placeholder row; the normal layout is hidden then.
		 */
		public LinearLayout mLlayEmpty;
		public AutoLinearLayout mLlayNormal;

	}
}
