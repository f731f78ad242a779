/*
 * Feeds a RecyclerView with one fixed header row followed by one row per note object in a
 * JSONArray. getItemViewType marks position 0 as type 1, so onCreateViewHolder inflates the header
 * layout there and the note layout everywhere else. onBindViewHolder then shifts the position down
 * by one to index the array. setData swaps the array and appendData merges more items into it, and
 * both refresh the whole list. Tapping a note row opens the note's detail screen with its id and
 * array index.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.NoteDetailsActivity;
import com.cysalio.buygo.utils.CommonUtils;
import com.makeramen.roundedimageview.RoundedImageView;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchNoteEmptyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private LayoutInflater mInflater = null;
	/**
	 * Must be non-null, because getItemCount calls length() on it directly and every bind reads
	 * from it.
	 */
	private JSONArray mJSONArray;
	private Context context;

	/**
	 * 构造函数传入当前所处activity上下文
	 */
	public SearchNoteEmptyAdapter(Context context, JSONArray jsonarray) {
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
			// If joining throws, mJSONArray keeps its old contents and the refresh below still
			// runs.
			mJSONArray = CommonUtils.joinJSONArray(mJSONArray, jsonarray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		// Only position 0 is the header, and the values 1 and 0 here must match the viewType test
		// in onCreateViewHolder.
		if (position == 0) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {

		View view;
		RecyclerView.ViewHolder viewHolder;
		// Type 0 means a note row, and any other type gets the header layout and holder.
		if (viewType == 0) {
			view = mInflater.inflate(R.layout.listitem_search_note,
					parent, false);
			viewHolder = new MyViewHolder(context, view);
		} else {
			view = mInflater.inflate(R.layout.view_head_search_user_empty,
					parent, false);
			viewHolder = new MyViewHolderEmpty(context, view);
		}

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int oldposition) {
		if (oldposition == 0) {
			MyViewHolderEmpty mholder = (MyViewHolderEmpty) holder;
			mholder.mTvTitle.setText("最新提问");
		} else {
			// The array index is one less than the adapter position because of the header; with 3
			// notes the count is 4, and position 3 reads index 2.
			final int position = oldposition - 1;
			MyViewHolder mholder = (MyViewHolder) holder;
			// 为空
			if (mJSONArray.length() == 0) {
				mholder.mLayNormal.setVisibility(View.GONE);
				mholder.mLayEmpty.setVisibility(View.VISIBLE);
			} else {
				mholder.mLayNormal.setVisibility(View.VISIBLE);
				mholder.mLayEmpty.setVisibility(View.GONE);
			}
			// All field lookups share one try, so a missing or mistyped key stops binding this row
			// at that point. Later views keep whatever a recycled holder last showed.
			try {
				mholder.mTvTitle.setText(mJSONArray.getJSONObject(position)
						.getString("post_title"));
				// Posts with author_type ADMIN take their picture from the thumb string, and
				// others use the first entry of image_urls. The image view is hidden when the
				// chosen source is empty.
				if (mJSONArray.getJSONObject(position).getString("author_type")
						.equals("ADMIN")) {
					// 官方帖子
					if (TextUtils.isEmpty(mJSONArray.getJSONObject(position)
							.getString("thumb"))) {
						mholder.mIvImage.setVisibility(View.GONE);
					} else {
						mholder.mIvImage.setVisibility(View.VISIBLE);
						CommonUtils.showBigPhoto(
								mJSONArray.getJSONObject(position).getString(
										"thumb"), mholder.mIvImage);
					}
				} else {
					if (mJSONArray.getJSONObject(position)
							.getJSONArray("image_urls").length() > 0) {
						mholder.mIvImage.setVisibility(View.VISIBLE);
						CommonUtils.showBigPhoto(
								mJSONArray.getJSONObject(position)
										.getJSONArray("image_urls")
										.getString(0), mholder.mIvImage);
					} else {
						mholder.mIvImage.setVisibility(View.GONE);
					}
				}

				int post_hits = mJSONArray.getJSONObject(position).getInt(
						"post_hits");
				int post_like = mJSONArray.getJSONObject(position).getInt(
						"post_like");
				int comment_count = mJSONArray.getJSONObject(position).getInt(
						"comment_count");

				// With hits 120, comments 4 and likes 9, this reads 阅读量120 · 评论4 · 赞9.
				mholder.mTvNumber.setText("阅读量" + post_hits + " · " + "评论"
						+ comment_count + " · " + "赞" + post_like);

				mholder.mLayNormal.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(context,
								NoteDetailsActivity.class);
						try {
							// The listener captures the index at bind time but reads the id from
							// mJSONArray when tapped. The position extra is that array index, not
							// the adapter position.
							intent.putExtra("id", mJSONArray
									.getJSONObject(position).getString("id"));
							intent.putExtra("position", position);
							context.startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int getItemCount() {
		// Plus one for the header, so an empty array still yields one row, the header alone.
		return mJSONArray.length() + 1;
	}

	protected static final class MyViewHolderEmpty extends
			RecyclerView.ViewHolder {
		public TextView mTvTitle;
		public View view;

		public MyViewHolderEmpty(Context context, View view) {
			super(view);
			this.view = view;
			mTvTitle = (TextView) view.findViewById(R.id.TvTitle);

		}

	}

	protected static final class MyViewHolder extends RecyclerView.ViewHolder {

		public MyViewHolder(Context context, View convertView) {
			super(convertView);
			mLayNormal = (RelativeLayout) convertView
					.findViewById(R.id.LayNormal);
			mTvTitle = (TextView) convertView.findViewById(R.id.TvTitle);
			mTvNumber = (TextView) convertView.findViewById(R.id.TvNumber);
			mIvImage = (RoundedImageView) convertView.findViewById(R.id.IvImage);
			mLayEmpty = (LinearLayout) convertView.findViewById(R.id.LayEmpty);
		}

		public RelativeLayout mLayNormal;
		public TextView mTvTitle;
		public TextView mTvNumber;
		public RoundedImageView mIvImage;
		public LinearLayout mLayEmpty;

	}

}
