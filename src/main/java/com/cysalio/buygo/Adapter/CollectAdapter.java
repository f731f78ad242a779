/*
 * Shows a user's saved items in a staggered grid, built from a JSON array whose elements are goods
 * entries, requirement entries or disabled entries; an empty array yields one full-width
 * placeholder row. getItemViewType and onBindViewHolder classify each element by the same checks
 * in the same order (is_disable first, then type), and onCreateViewHolder builds the matching
 * holder. The two must stay in step or the holder casts fail. Each row's heart icon posts a
 * Favorite.Add or Favorite.Remove request. On success the callback flips is_favorite in the array
 * and redraws the list.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.FlowOrderActivity;
import com.cysalio.buygo.activity.GoodDetalisActivity;
import com.cysalio.buygo.activity.LoginUpActivity;
import com.cysalio.buygo.activity.PersonHomeActivity;
import com.cysalio.buygo.activity.WebActivity;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.OSSUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.utils.Util;
import com.cysalio.buygo.view.CircleImageView;

import org.json.JSONArray;
import org.json.JSONException;

public class CollectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Static, so assigning it through any instance replaces the data for every instance. The
	 * static holder classes read it by adapter position when a row is clicked, since it is the
	 * only adapter state they can reach without a reference to the adapter.
	 */
	public static JSONArray mJsonarray;

	WindowManager wm1;
	/**
	 * Screen width in pixels, read once at construction. Requirement rows use half of it, less a
	 * margin, as their column width.
	 */
	int width;

	View headView0;
	StaggeredGridLayoutManager manager;
	Context mContext;

	private LayoutInflater mInflater;

	/**
	 * Writing through this still sets the shared static array.
	 */
	public CollectAdapter(JSONArray mJsonarray, Context context) {
		super();
		this.mJsonarray = mJsonarray;
		mContext = context;
		mInflater = LayoutInflater.from(context);
		wm1 = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		width = wm1.getDefaultDisplay().getWidth();
	}

	/**
	 * Replaces the data and redraws every row.
	 */
	public void setData(JSONArray mdata) {
		this.mJsonarray = mdata;
		this.notifyDataSetChanged();
	}

	/**
	 * If joinJSONArray throws, the assignment never runs and the old array stays in place, but the
	 * list is still redrawn.
	 */
	public void appendData(JSONArray mdata) {
		try {
			this.mJsonarray = CommonUtils.joinJSONArray(mJsonarray, mdata);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.notifyDataSetChanged();
	}

	public JSONArray getData() {
		return mJsonarray;
	}

	// 1: empty page, 2: goods, 3: requirement, 4: disabled item, 0: unknown
	@Override
	public int getItemViewType(int position) {
		// Stays 0 when a lookup throws (for example a missing is_disable or type key) or when type
		// is neither GOODS nor REQUIREMENT. Such rows get a blank view.
		int type = 0;
		try {
			// getItemCount reports one row for an empty array, so this is position 0, the
			// placeholder.
			if (mJsonarray.length() == 0) {
				type = 1;
			} else {
				// Checked before type, so a disabled entry is shown as disabled whatever its type.
				if (mJsonarray.getJSONObject(position).getInt("is_disable") == 1) {
					type = 4;
				} else if (mJsonarray.getJSONObject(position).getString("type").equals("GOODS")) {
					type = 2;
				} else if (mJsonarray.getJSONObject(position).getString("type").equals("REQUIREMENT")) {
					type = 3;
				}

			}
		} catch (JSONException e) {
		}

		return type;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;
		View view = null;
		if (viewType == 1) {
			view = mInflater.inflate(R.layout.view_empty_image, parent, false);

			holder = new MyViewHolderEmpty(mContext, view);
		} else if (viewType == 2) {
			view = mInflater.inflate(R.layout.listitem_collect_good, parent, false);

			holder = new ViewHolderGood(mContext, view);
		} else if (viewType == 3) {
			view = mInflater.inflate(R.layout.listitem_follow_hall, parent, false);

			holder = new MyViewHolder(mContext, view);
		} else if (viewType == 4) {
			view = mInflater.inflate(R.layout.listitem_collect_good, parent, false);

			holder = new ViewHolderBad(mContext, view);
		} else {
			// Type 0 rows get a bare anonymous holder. onBindViewHolder binds nothing for them,
			// because the same key lookup throws there or no type branch matches.
			holder = new RecyclerView.ViewHolder(new View(mContext)) {
			};
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		try {

			// The placeholder is made full-span so it covers every grid column. The cast needs the
			// list to be laid out by a StaggeredGridLayoutManager.
			if (mJsonarray.length() == 0) {
				MyViewHolderEmpty mholder = (MyViewHolderEmpty) holder;
				StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) mholder.view.getLayoutParams();
				layoutParams.setFullSpan(true);
			} else if (mJsonarray.getJSONObject(position).getInt("is_disable") == 1) {
				final ViewHolderBad mholder = (ViewHolderBad) holder;
				// A fixed deletion notice replaces the product name. Tapping it opens the bundled
				// service agreement page in WebActivity.
				mholder.mTvTitle.setText("抱歉，该商品因不符合示例商城《用户须知》已被删除");
				mholder.mIvGood.setImageResource(R.mipmap.yao_icon_collect_bad);
				mholder.mTvTitle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, WebActivity.class);
						intent.putExtra("url", "file:///android_asset/ServiceAgreement.html");
						intent.putExtra("title", "用户需知");
						mContext.startActivity(intent);
					}
				});
				// A missing is_favorite counts as favorited. The tag records the current state so
				// the click handler can choose which request to send.
				if (mJsonarray.getJSONObject(position).has("is_favorite")) {
					if (mJsonarray.getJSONObject(position).getBoolean("is_favorite")) {
						mholder.mIvCollect.setImageResource(R.mipmap.yao_icon_collect_red);
						mholder.mIvCollect.setTag("collect");
					} else {
						mholder.mIvCollect.setImageResource(R.mipmap.yao_icon_collect);
						mholder.mIvCollect.setTag("disCollect");
					}
				} else {
					mholder.mIvCollect.setImageResource(R.mipmap.yao_icon_collect_red);
					mholder.mIvCollect.setTag("collect");
				}
				mholder.mIvCollect.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Logged-out users are sent to the login screen and no request is made.
						if (CommonUtils.isLogin(mContext)) {
							// "collect" means the item is currently favorited, so a click removes
							// it. Disabled entries use the goods requests.
							if (v.getTag().equals("collect")) {
								disCollectGood(position);
							} else {
								collectGood(position);
							}

						} else {
							Intent intent = new Intent(mContext, LoginUpActivity.class);
							mContext.startActivity(intent);
						}
					}
				});
			} else if (mJsonarray.getJSONObject(position).getString("type").equals("GOODS")) {
				ViewHolderGood mholder = (ViewHolderGood) holder;

				mholder.mTvTitle.setText(mJsonarray.getJSONObject(position).getString("product_name"));
				// Only the first picture is loaded, and only when the pictures array is non-empty.
				if (mJsonarray.getJSONObject(position).getJSONArray("pictures").length() > 0) {
					CommonUtils.showBigPhoto(mJsonarray.getJSONObject(position).getJSONArray("pictures").getJSONObject(0).getString("picture_url"), mholder.mIvGood);
				}
				if (mJsonarray.getJSONObject(position).has("is_favorite")) {
					if (mJsonarray.getJSONObject(position).getBoolean("is_favorite")) {
						mholder.mIvCollect.setImageResource(R.mipmap.yao_icon_collect_red);
						mholder.mIvCollect.setTag("collect");
					} else {
						mholder.mIvCollect.setImageResource(R.mipmap.yao_icon_collect);
						mholder.mIvCollect.setTag("disCollect");
					}
				} else {
					mholder.mIvCollect.setImageResource(R.mipmap.yao_icon_collect_red);
					mholder.mIvCollect.setTag("collect");
				}
				mholder.mIvCollect.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (CommonUtils.isLogin(mContext)) {
							if (v.getTag().equals("collect")) {
								disCollectGood(position);
							} else {
								collectGood(position);
							}

						} else {
							Intent intent = new Intent(mContext, LoginUpActivity.class);
							mContext.startActivity(intent);
						}
					}
				});
			} else if (mJsonarray.getJSONObject(position).getString("type").equals("REQUIREMENT")) {
				final MyViewHolder mholder = (MyViewHolder) holder;
				if (mJsonarray.getJSONObject(position).getJSONArray("picture_url_list").length() > 0) {
					mholder.mIvPhoto.setVisibility(View.VISIBLE);
					mholder.mIvCollect.setVisibility(View.VISIBLE);

					// Example: width 1080, and dip2px(6) returning 18, gives needWidth 522. An 800
					// by 600 picture then gives needHeight 600 * 522 / 800 = 391 after integer
					// division, so the cell keeps the picture's aspect ratio.
					int needWidth = width / 2 - Util.dip2px(mContext, 6);

					int picWidth = mJsonarray.getJSONObject(position).getJSONArray("picture_info_list").getJSONObject(0).getInt("width");
					int picHeight = mJsonarray.getJSONObject(position).getJSONArray("picture_info_list").getJSONObject(0).getInt("height");
					// Guards the division below. A zero width makes the height picHeight *
					// needWidth.
					if (picWidth == 0) {
						picWidth = 1;
					}
					int needHeight = picHeight * needWidth / picWidth;
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(needWidth, needHeight);
					mholder.mIvPhoto.setLayoutParams(params);
					mholder.mIvPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
					// The first URL gets the OSSUtils.ossCut suffix for the computed cell size
					// appended before loading.
					CommonUtils.showBigPhoto(mJsonarray.getJSONObject(position).getJSONArray("picture_url_list").get(0).toString()
							+ OSSUtils.ossCut(needWidth, needHeight), mholder.mIvPhoto);
				} else {

					// With no pictures the cell is a needWidth square showing a local image.
					mholder.mIvPhoto.setVisibility(View.VISIBLE);
					mholder.mIvCollect.setVisibility(View.VISIBLE);
					int needWidth = width / 2 - Util.dip2px(mContext, 6);

					int needHeight = needWidth;
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(needWidth, needHeight);
					mholder.mIvPhoto.setLayoutParams(params);
					mholder.mIvPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
					mholder.mIvPhoto.setImageResource(R.mipmap.yao_icon_collect_bad);
				}
				if (mJsonarray.getJSONObject(position).has("is_favorite")) {
					if (mJsonarray.getJSONObject(position).getBoolean("is_favorite")) {
						mholder.mIvCollect.setImageResource(R.mipmap.yao_icon_collect_red);
						mholder.mIvCollect.setTag("collect");
					} else {
						mholder.mIvCollect.setImageResource(R.mipmap.yao_icon_collect);
						mholder.mIvCollect.setTag("disCollect");
					}
				} else {
					mholder.mIvCollect.setImageResource(R.mipmap.yao_icon_collect_red);
					mholder.mIvCollect.setTag("collect");
				}
				// Requirement rows use the order requests, which send type REQUIREMENT instead of
				// GOODS.
				mholder.mIvCollect.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (CommonUtils.isLogin(mContext)) {
							if (v.getTag().equals("collect")) {
								disCollectOrder(position);
							} else {
								collectOrder(position);
							}

						} else {
							Intent intent = new Intent(mContext, LoginUpActivity.class);
							mContext.startActivity(intent);
						}
					}
				});

				mholder.mTvGoodName.setText(mJsonarray.getJSONObject(position).getString("product_name"));
				mholder.mTvName.setText(mJsonarray.getJSONObject(position).getString("alias"));
				mholder.mTvNumber.setText(mJsonarray.getJSONObject(position).getString("follow_people_amount"));
				mholder.mTvArea.setText(mJsonarray.getJSONObject(position).getString("region"));
				CommonUtils.showICon(mJsonarray.getJSONObject(position).getString("avatar_url"), mholder.mIvIcon);
				// The avatar opens the poster's home page with post_user_id as the id extra.
				mholder.mIvIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, PersonHomeActivity.class);
						try {
							intent.putExtra("id", mJsonarray.getJSONObject(position).getString("post_user_id"));
							mContext.startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		} catch (JSONException e) {
			// Any missing key stops the rest of this row's binding. Views set before the failure
			// keep their new values.
			e.printStackTrace();
		}

	}

	@Override
	public int getItemCount() {
		// Returns 1 for an empty array so the placeholder row exists.
		if (mJsonarray.length() == 0) {
			return 1;
		}
		return mJsonarray.length();
	}

	/**
	 * Requirement row holder. Tapping the whole row opens FlowOrderActivity with the entry's
	 * mix_id as ReqId.
	 */
	protected final static class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		public ImageView mIvPhoto;
		public ImageView mIvCollect;
		public TextView mTvName;
		public CircleImageView mIvIcon;
		public TextView mTvGoodName;
		public TextView mTvNumber;
		public TextView mTvArea;
		private Context context;
		public View view;

		public MyViewHolder(Context context, View itemView) {
			super(itemView);

			view = itemView;
			this.context = context;
			mIvPhoto = (ImageView) itemView.findViewById(R.id.IvPhoto);
			mIvCollect = (ImageView) itemView.findViewById(R.id.IvCollect);
			mTvName = (TextView) itemView.findViewById(R.id.TvName);
			mIvIcon = (CircleImageView) itemView.findViewById(R.id.IvIcon);
			mTvGoodName = (TextView) itemView.findViewById(R.id.TvGoodName);
			mTvNumber = (TextView) itemView.findViewById(R.id.TvNumber);
			mTvArea = (TextView) itemView.findViewById(R.id.TvArea);
			itemView.setOnClickListener(this);

		}

		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent(context, FlowOrderActivity.class);
				// The position is looked up at click time, so it follows the holder's current
				// place in the list.
				intent.putExtra("ReqId", mJsonarray.getJSONObject(getPosition()).getString("mix_id"));
				context.startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Goods row holder. Tapping the row opens GoodDetalisActivity with type 0 and mix_id as
	 * goodId.
	 */
	protected final static class ViewHolderGood extends RecyclerView.ViewHolder implements View.OnClickListener {

		public ImageView mIvGood;
		public ImageView mIvCollect;
		public TextView mTvTitle;
		public TextView mTvContent;
		public View view;
		private Context context;

		public ViewHolderGood(Context context, View itemView) {
			super(itemView);

			view = itemView;
			this.context = context;
			mTvTitle = (TextView) itemView.findViewById(R.id.TvTitle);
			mIvGood = (ImageView) itemView.findViewById(R.id.IvGood);
			mIvCollect = (ImageView) itemView.findViewById(R.id.IvCollect);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent(context, GoodDetalisActivity.class);
				intent.putExtra("type", 0);
				intent.putExtra("goodId", mJsonarray.getJSONObject(getPosition()).getString("mix_id"));
				context.startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Disabled row holder. It registers no row click, so only the title and heart respond to taps.
	 */
	protected final static class ViewHolderBad extends RecyclerView.ViewHolder {

		public ImageView mIvGood;
		public ImageView mIvCollect;
		public TextView mTvTitle;
		public TextView mTvContent;
		public View view;
		private Context context;

		public ViewHolderBad(Context context, View itemView) {
			super(itemView);

			view = itemView;
			this.context = context;
			mTvTitle = (TextView) itemView.findViewById(R.id.TvTitle);
			mIvGood = (ImageView) itemView.findViewById(R.id.IvGood);
			mIvCollect = (ImageView) itemView.findViewById(R.id.IvCollect);
		}

	}

	/**
	 * Placeholder holder. Its image is set once here, since binding only adjusts the span.
	 */
	protected final static class MyViewHolderEmpty extends RecyclerView.ViewHolder {

		public ImageView mIvEmpty;
		public View view;
		private Context context;

		public MyViewHolderEmpty(Context context, View itemView) {
			super(itemView);

			view = itemView;
			this.context = context;
			mIvEmpty = (ImageView) itemView.findViewById(R.id.IvEmpty);
			mIvEmpty.setImageResource(R.mipmap.yao_default_page_no_collection);

		}

	}

	/**
	 * Posts a Favorite.Add request for the goods entry at position, built from the stored user_id
	 * and the entry's mix_id. The position is the one captured when the row was bound.
	 */
	private void collectGood(final int position) {
		ApiParam param = ApiParam.create();
		String userId = "";
		param.addParam("service", "Favorite.Add");
		try {
			// If reading user_id throws, the mixId line is skipped. The request is still posted,
			// with userId left as initialised.
			userId = SharedPreferencesKit.getJsonObject(mContext, "userinfor").getString("user_id");
			param.addParam("mixId", mJsonarray.getJSONObject(position).getString("mix_id"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		param.addParam("userId", userId);

		param.addParam("type", "GOODS");
		// Failures are ignored by this callback. A code of 0 counts as success; any other code
		// shows the server message as a toast.
		Api.post("", param, new ApiCallback(mContext, true) {
			@Override
			public void handleFailure(Exception e, String errorMsg) {
			}

			@Override
			public void handleSuccess(ApiResult result) {

				if (result.getCode() == 0) {
					try {
						mJsonarray.getJSONObject(position).put("is_favorite", true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Redraws the whole list, so the heart's image and tag are rebuilt from the
					// updated is_favorite.
					notifyDataSetChanged();
				} else {
					ToastKit.showShort(mContext, result.getMsg());
				}

			}
		}, mContext);
	}

	/**
	 * Mirror of collectGood: posts Favorite.Remove and, on code 0, sets is_favorite to false.
	 */
	private void disCollectGood(final int position) {
		ApiParam param = ApiParam.create();
		String userId = "";
		param.addParam("service", "Favorite.Remove");
		try {
			userId = SharedPreferencesKit.getJsonObject(mContext, "userinfor").getString("user_id");
			param.addParam("mixId", mJsonarray.getJSONObject(position).getString("mix_id"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		param.addParam("userId", userId);

		param.addParam("type", "GOODS");
		Api.post("", param, new ApiCallback(mContext, true) {
			@Override
			public void handleFailure(Exception e, String errorMsg) {
			}

			@Override
			public void handleSuccess(ApiResult result) {

				if (result.getCode() == 0) {
					try {
						mJsonarray.getJSONObject(position).put("is_favorite", false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					notifyDataSetChanged();
				} else {
					ToastKit.showShort(mContext, result.getMsg());
				}

			}
		}, mContext);
	}

	/**
	 * Same flow as collectGood but with type REQUIREMENT, used by requirement rows.
	 */
	private void collectOrder(final int position) {
		ApiParam param = ApiParam.create();
		String userId = "";
		param.addParam("service", "Favorite.Add");
		try {
			userId = SharedPreferencesKit.getJsonObject(mContext, "userinfor").getString("user_id");
			param.addParam("mixId", mJsonarray.getJSONObject(position).getString("mix_id"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		param.addParam("userId", userId);

		param.addParam("type", "REQUIREMENT");
		Api.post("", param, new ApiCallback(mContext, true) {
			@Override
			public void handleFailure(Exception e, String errorMsg) {
			}

			@Override
			public void handleSuccess(ApiResult result) {

				if (result.getCode() == 0) {
					try {
						mJsonarray.getJSONObject(position).put("is_favorite", true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					notifyDataSetChanged();
				} else {
					ToastKit.showShort(mContext, result.getMsg());
				}

			}
		}, mContext);
	}

	/**
	 * Same flow as disCollectGood but with type REQUIREMENT. It sets is_favorite to false on code
	 * 0.
	 */
	private void disCollectOrder(final int position) {
		ApiParam param = ApiParam.create();
		String userId = "";
		param.addParam("service", "Favorite.Remove");
		try {
			userId = SharedPreferencesKit.getJsonObject(mContext, "userinfor").getString("user_id");
			param.addParam("mixId", mJsonarray.getJSONObject(position).getString("mix_id"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		param.addParam("userId", userId);

		param.addParam("type", "REQUIREMENT");
		Api.post("", param, new ApiCallback(mContext, true) {
			@Override
			public void handleFailure(Exception e, String errorMsg) {
			}

			@Override
			public void handleSuccess(ApiResult result) {

				if (result.getCode() == 0) {
					try {
						mJsonarray.getJSONObject(position).put("is_favorite", false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					notifyDataSetChanged();
				} else {
					ToastKit.showShort(mContext, result.getMsg());
				}

			}
		}, mContext);
	}

	/**
	 * Stores the grid manager on the adapter.
	 */
	public void setLayoutManager(StaggeredGridLayoutManager manager) {
		this.manager = manager;
	}
}
