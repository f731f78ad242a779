/*
 * Binds one RecyclerView row per user object in a JSONArray. Each row shows name, avatar, gender
 * icon, up to three moment pictures and a follow button, plus a score and completed-order count
 * for BIG_V users. Tapping the row opens that user's home page, and the follow button calls
 * attention or cancelAttention depending on the stored is_follow flag. Those methods read the
 * logged-in user's id from shared preferences, open login if it is empty, and post a follow or
 * unfollow request. On success they flip is_follow in the array, refresh the list and broadcast
 * freshenattention and freshenfans.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.LoginUpActivity;
import com.cysalio.buygo.activity.PersonHomeActivity;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.OSSUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.XCRoundRectImageView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zhy.autolayout.AutoRelativeLayout;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchUserAdapter extends
		RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private LayoutInflater mInflater = null;
	/**
	 * Must be non-null, because getItemCount and every bind read it directly; follow results are
	 * also written back into its objects.
	 */
	JSONArray mJSONArray;
	Context context;

	/**
	 * 构造函数传入当前所处activity上下文
	 */
	public SearchUserAdapter(Context context, JSONArray jsonarray) {
		this.mJSONArray = jsonarray;
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
	}

	/**
	 * 设置Json数据，包括了刷新，第一次进入加载
	 */
	public void setData(JSONArray jsonarray) {
		this.mJSONArray = jsonarray;
		notifyDataSetChanged();
	}

	/**
	 * 数组添加
	 */
	public void appendData(JSONArray jsonarray) {
		try {
			// A JSONException here leaves the previous array in place, and the list is refreshed
			// either way.
			mJSONArray = CommonUtils.joinJSONArray(mJSONArray, jsonarray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		notifyDataSetChanged();
	}

	/**
	 * 获取适配器数据
	 */
	public JSONArray getData() {
		// Returns the adapter's own array rather than a copy, so changes a caller makes to it show
		// up on the next bind or refresh.
		return this.mJSONArray;
	}

	@Override
	public int getItemViewType(int position) {
		// There is a single row type, so onCreateViewHolder ignores viewType.
		return 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		View view = mInflater.inflate(R.layout.listitem_hotbuyer,
				parent, false);
		RecyclerView.ViewHolder viewHolder = new MyViewHolder(context, view);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder mholder,
			final int position) {
		MyViewHolder holder = (MyViewHolder) mholder;

		if (mJSONArray.length() == 0) {
			holder.mLaynormal.setVisibility(View.GONE);
			holder.mLayEmpty.setVisibility(View.VISIBLE);
			holder.mIvEmpty.setImageResource(R.mipmap.yao_default_search_empty);
		} else {
			holder.mLaynormal.setVisibility(View.VISIBLE);
			holder.mLayEmpty.setVisibility(View.GONE);
		}
		// One try covers the whole bind, so the first missing key skips every later field of this
		// row. That includes the click listener and gender icon, which then keep a recycled
		// holder's previous state.
		try {

			holder.mTvName.setText(mJSONArray.getJSONObject(position)
					.getString("alias"));

			// This branch also decides which request the button sends: a followed user's button
			// unfollows, and otherwise it follows. Both listeners capture the bind-time position,
			// so the row must be rebound after data changes, which the request callbacks do
			// through notifyDataSetChanged.
			if (mJSONArray.getJSONObject(position).getBoolean("is_follow")) {
				holder.mTvAttention.setText("已关注");
				holder.mTvAttention.setTextColor(context.getResources()
						.getColor(R.color.colortexta));
				holder.mTvAttention
						.setBackgroundResource(R.drawable.back_e8);

				holder.mTvAttention.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cancelAttention(position);
					}
				});
			} else {
				holder.mTvAttention.setText("+关注");
				holder.mTvAttention.setTextColor(context.getResources()
						.getColor(R.color.colorsend));
				holder.mTvAttention
						.setBackgroundResource(R.drawable.price_back);

				holder.mTvAttention.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						attention(position);
					}
				});
			}

			// The avatar URL is passed as stored, while moment pictures get the
			// OSSUtils.ossCut(200, 200) suffix appended.
			CommonUtils.showICon(mJSONArray.getJSONObject(position)
					.getString("avatar_sd_url"), holder.mXIvIcon);

			// momentphoto
			if (mJSONArray.getJSONObject(position)
					.getJSONArray("moments_picture_urls").length() == 0) {
				// With no pictures, all three slots are hidden. With 1 or 2 pictures, the loaded
				// slots are made visible and the rest invisible. With 3 or more, the first three
				// are loaded into the three slots.
				holder.mIvPhoto1.setVisibility(View.GONE);
				holder.mIvPhoto2.setVisibility(View.GONE);
				holder.mIvPhoto3.setVisibility(View.GONE);
			} else if (mJSONArray.getJSONObject(position)
					.getJSONArray("moments_picture_urls").length() == 1) {

				// The tag holds the raw URL last loaded into this view, without the ossCut suffix,
				// so a recycled holder already showing the same picture is not reloaded. For
				// example, if mIvPhoto1 is tagged with URL A and this user's first picture is also
				// A, showBigPhoto is skipped.
				if (!mJSONArray.getJSONObject(position)
						.getJSONArray("moments_picture_urls").getString(0)
						.equals(holder.mIvPhoto1.getTag())) {
					CommonUtils
							.showBigPhoto(
									mJSONArray.getJSONObject(position)
											.getJSONArray(
													"moments_picture_urls")
											.getString(0)
											+ OSSUtils.ossCut(200, 200),
									holder.mIvPhoto1);
					holder.mIvPhoto1.setTag(mJSONArray.getJSONObject(position)
							.getJSONArray("moments_picture_urls").getString(0));
				}

				// INVISIBLE rather than GONE keeps the space of the unused slots, so the row keeps
				// room for all three.
				holder.mIvPhoto1.setVisibility(View.VISIBLE);
				holder.mIvPhoto2.setVisibility(View.INVISIBLE);
				holder.mIvPhoto3.setVisibility(View.INVISIBLE);
			} else if (mJSONArray.getJSONObject(position)
					.getJSONArray("moments_picture_urls").length() == 2) {

				if (!mJSONArray.getJSONObject(position)
						.getJSONArray("moments_picture_urls").getString(0)
						.equals(holder.mIvPhoto1.getTag())) {
					CommonUtils
							.showBigPhoto(
									mJSONArray.getJSONObject(position)
											.getJSONArray(
													"moments_picture_urls")
											.getString(0)
											+ OSSUtils.ossCut(200, 200),
									holder.mIvPhoto1);
					holder.mIvPhoto1.setTag(mJSONArray.getJSONObject(position)
							.getJSONArray("moments_picture_urls").getString(0));
				}
				if (!mJSONArray.getJSONObject(position)
						.getJSONArray("moments_picture_urls").getString(1)
						.equals(holder.mIvPhoto2.getTag())) {
					CommonUtils
							.showBigPhoto(
									mJSONArray.getJSONObject(position)
											.getJSONArray(
													"moments_picture_urls")
											.getString(1)
											+ OSSUtils.ossCut(200, 200),
									holder.mIvPhoto2);
					holder.mIvPhoto2.setTag(mJSONArray.getJSONObject(position)
							.getJSONArray("moments_picture_urls").getString(1));
				}

				holder.mIvPhoto1.setVisibility(View.VISIBLE);
				holder.mIvPhoto2.setVisibility(View.VISIBLE);
				holder.mIvPhoto3.setVisibility(View.INVISIBLE);
			} else if (mJSONArray.getJSONObject(position)
					.getJSONArray("moments_picture_urls").length() >= 3) {

				if (!mJSONArray.getJSONObject(position)
						.getJSONArray("moments_picture_urls").getString(0)
						.equals(holder.mIvPhoto1.getTag())) {
					CommonUtils
							.showBigPhoto(
									mJSONArray.getJSONObject(position)
											.getJSONArray(
													"moments_picture_urls")
											.getString(0)
											+ OSSUtils.ossCut(200, 200),
									holder.mIvPhoto1);
					holder.mIvPhoto1.setTag(mJSONArray.getJSONObject(position)
							.getJSONArray("moments_picture_urls").getString(0));
				}
				if (!mJSONArray.getJSONObject(position)
						.getJSONArray("moments_picture_urls").getString(1)
						.equals(holder.mIvPhoto2.getTag())) {
					CommonUtils
							.showBigPhoto(
									mJSONArray.getJSONObject(position)
											.getJSONArray(
													"moments_picture_urls")
											.getString(1)
											+ OSSUtils.ossCut(200, 200),
									holder.mIvPhoto2);
					holder.mIvPhoto2.setTag(mJSONArray.getJSONObject(position)
							.getJSONArray("moments_picture_urls").getString(1));
				}
				if (!mJSONArray.getJSONObject(position)
						.getJSONArray("moments_picture_urls").getString(2)
						.equals(holder.mIvPhoto3.getTag())) {
					CommonUtils
							.showBigPhoto(
									mJSONArray.getJSONObject(position)
											.getJSONArray(
													"moments_picture_urls")
											.getString(2)
											+ OSSUtils.ossCut(200, 200),
									holder.mIvPhoto3);
					holder.mIvPhoto3.setTag(mJSONArray.getJSONObject(position)
							.getJSONArray("moments_picture_urls").getString(2));
				}
				holder.mIvPhoto1.setVisibility(View.VISIBLE);
				holder.mIvPhoto2.setVisibility(View.VISIBLE);
				holder.mIvPhoto3.setVisibility(View.VISIBLE);
			}

			// 星级
			if (mJSONArray.getJSONObject(position).getString("auth_type")
					.equals("BIG_V")) {
				// The score is compared as text, so only the exact string 0.0 selects the gray
				// star; a score sent as 0 gets the colored one.
				if (mJSONArray.getJSONObject(position)
						.getJSONObject("buyer_info").getString("score")
						.equals("0.0")) {
					holder.mIvStar
							.setImageResource(R.mipmap.yao_icon_evaluate_small_gray);
				} else {
					holder.mIvStar
							.setImageResource(R.mipmap.yao_icon_evaluate_small);
				}
				holder.mTvStar.setText(mJSONArray.getJSONObject(position)
						.getJSONObject("buyer_info").getString("score"));
				// For a completed_order_quantity of 12, the text is 12单.
				holder.mTvOrderCount.setText(mJSONArray.getJSONObject(position)
						.getJSONObject("buyer_info")
						.getString("completed_order_quantity")
						+ "单");

				holder.mIvStar.setVisibility(View.VISIBLE);
				holder.mTvStar.setVisibility(View.VISIBLE);
				holder.mTvOrderCount.setVisibility(View.VISIBLE);
			} else {
				// Rows that are not BIG_V hide all three views, so a score from a recycled BIG_V
				// row does not stay visible.
				holder.mIvStar.setVisibility(View.GONE);
				holder.mTvStar.setVisibility(View.GONE);
				holder.mTvOrderCount.setVisibility(View.GONE);
			}
			holder.mLaynormal.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							PersonHomeActivity.class);
					try {
						// The user_id is read at tap time from the current array, using the
						// position captured at bind time.
						intent.putExtra("id",
								mJSONArray.getJSONObject(position).getString(
										"user_id"));
						context.startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			// Any gender value other than FEMALE shows the boy icon. A missing gender key throws
			// instead and leaves the icon as it was.
			if (mJSONArray.getJSONObject(position).getString("gender")
					.equals("FEMALE")) {
				holder.mIvSex.setImageResource(R.mipmap.girl);
			} else {
				holder.mIvSex.setImageResource(R.mipmap.boy);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public int getItemCount() {
		// There is no header row here: the count equals the array length, so an empty array yields
		// no rows.
		return mJSONArray.length();
	}

	protected static final class MyViewHolder extends RecyclerView.ViewHolder {

		public MyViewHolder(Context context, View convertView) {
			super(convertView);
			mTvName = (TextView) convertView.findViewById(R.id.TvName);
			mTvAttention = (TextView) convertView
					.findViewById(R.id.TvAttention);
			mXIvIcon = (XCRoundRectImageView) convertView
					.findViewById(R.id.XIvIcon);
			mIvPhoto1 = (RoundedImageView) convertView.findViewById(R.id.IvPhoto1);
			mIvPhoto2 = (RoundedImageView) convertView.findViewById(R.id.IvPhoto2);
			mIvPhoto3 = (RoundedImageView) convertView.findViewById(R.id.IvPhoto3);
			mIvSex = (ImageView) convertView.findViewById(R.id.IvSex);
			mIvEmpty = (ImageView) convertView.findViewById(R.id.IvEmpty);
			mTvStar = (TextView) convertView.findViewById(R.id.TvStar);
			mTvOrderCount = (TextView) convertView
					.findViewById(R.id.TvOrderCount);
			mIvStar = (ImageView) convertView.findViewById(R.id.IvStar);
			mLayEmpty = (AutoRelativeLayout) convertView
					.findViewById(R.id.LayEmpty);
			mLaynormal = (AutoRelativeLayout) convertView
					.findViewById(R.id.Laynormal);
		}

		public TextView mTvName; // 名称
		public TextView mTvAttention; // 关注
		public XCRoundRectImageView mXIvIcon; // 头像
		public RoundedImageView mIvPhoto1; // 晒图
		public RoundedImageView mIvPhoto2; // 晒图
		public RoundedImageView mIvPhoto3; // 晒图
		public ImageView mIvSex; // 性别
		public ImageView mIvEmpty; // 空默认图
		// 星级
		public TextView mTvStar;
		public TextView mTvOrderCount;
		public ImageView mIvStar; // 星级图片
		public AutoRelativeLayout mLayEmpty;
		public AutoRelativeLayout mLaynormal;

	}

	/**
	 * 关注
	 */
	private void attention(final int position) {
		// Builds the User.Follow request, where the follower is the logged-in user from shared
		// preferences and the followed user is this row's user_id.
		ApiParam param = ApiParam.create();
		param.addParam("service", "User.Follow");

		// The callback writes into this array as it was when the request was sent, so a setData
		// before the reply arrives leaves the new array untouched.
		final JSONArray data = mJSONArray;
		// userId stays "" when the stored info has no user_id. The login screen opens in that
		// case, and no request is sent.
		String userId = "";
		try {
			userId = SharedPreferencesKit.getJsonObject(context, "userinfor")
					.getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (TextUtils.isEmpty(userId)) {

			Intent intent = new Intent(context, LoginUpActivity.class);
			context.startActivity(intent);
			return;
		}
		param.addParam("userId", userId);
		// If this row has no user_id, the request is still sent without idolUserId.
		try {
			param.addParam("idolUserId",
					mJSONArray.getJSONObject(position).getString("user_id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// handleFailure does nothing, so after a failed request the button keeps its current state
		// and no message is shown.
		Api.post("", param, new ApiCallback(context) {

			@Override
			public void handleFailure(Exception e, String msg) {

			}

			@Override
			public void handleSuccess(ApiResult result) {
				// Code 0 is success: is_follow flips to true and the list rebinds, so the button
				// shows 已关注 and its listener switches to cancelAttention. The two broadcasts then
				// tell other screens to refresh, while any other code shows the server message as
				// a toast.
				if (result.getCode() == 0) {
					try {
						data.getJSONObject(position).put("is_follow",
								true);
						notifyDataSetChanged();
						Intent intent = new Intent("freshenattention");
						context.sendBroadcast(intent);
						Intent intent1 = new Intent("freshenfans");
						context.sendBroadcast(intent1);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {

					ToastKit.showShort(context, result.getMsg());
				}
			}

		}, context);
	}

	/**
	 * 取消关注
	 */
	private void cancelAttention(final int position) {
		// Mirrors attention using User.UnFollow, with the same login check, parameters and
		// broadcasts, and it sets is_follow to false on success.
		ApiParam param = ApiParam.create();
		param.addParam("service", "User.UnFollow");
		final JSONArray data = mJSONArray;

		String userId = "";
		try {
			userId = SharedPreferencesKit.getJsonObject(context, "userinfor")
					.getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (TextUtils.isEmpty(userId)) {

			Intent intent = new Intent(context, LoginUpActivity.class);
			context.startActivity(intent);
			return;
		}
		param.addParam("userId", userId);
		try {
			param.addParam("idolUserId",
					mJSONArray.getJSONObject(position).getString("user_id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Api.post("", param, new ApiCallback(context) {

			@Override
			public void handleFailure(Exception e, String msg) {

			}

			@Override
			public void handleSuccess(ApiResult result) {
				// On success the row rebinds with +关注 and a listener that calls attention again.
				if (result.getCode() == 0) {
					try {
						data.getJSONObject(position).put("is_follow",
								false);
						notifyDataSetChanged();
						Intent intent = new Intent("freshenattention");
						context.sendBroadcast(intent);
						Intent intent1 = new Intent("freshenfans");
						context.sendBroadcast(intent1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					ToastKit.showShort(context, result.getMsg());
				}
			}

		}, context);
	}
}
