/*
 * Binds a JSONArray of comment objects into list rows, each showing author, avatar, text, relative
 * time, like state and a nested list of replies. The array is the one source for every row.
 * setData, appendData, addTopData, deleteItem and deleteItemSon replace or edit it and then call
 * notifyDataSetChanged. like and disLike change a row's object in place once the server confirms.
 * The show list holds the positions of rows whose replies are expanded, so every change that moves
 * rows also shifts those positions, and subclasses decide what row taps, reply taps and collapsing
 * do through three abstract hooks.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.PersonHomeActivity;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.AKListView;
import com.cysalio.buygo.view.XCRoundRectImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReqCommentAdapter extends BaseAdapter {
	Context context;
	JSONArray mJSONArray;
	/**
	 * Raw list of Integer row positions whose replies are expanded; the caller's list is kept by
	 * reference when one is passed in, and a null argument gets a fresh empty list.
	 */
	private ArrayList show;
	public ReqCommentAdapter(Context context, JSONArray mJSONArray,ArrayList show) {
		this.mJSONArray = mJSONArray;
		this.context = context;
		mInflater = LayoutInflater.from(context);
		if (show==null) {
			this.show=new ArrayList();
		}else {
			this.show=show;
		}	
	}

	public void setData(JSONArray mJSONArray) {
		this.mJSONArray = mJSONArray;
		notifyDataSetChanged();
	}

	/**
	 * Concatenates the new items after the current ones, so existing rows keep their positions and
	 * show needs no adjustment; if the join throws, the old array stays and the list is still
	 * refreshed.
	 */
	public void appendData(JSONArray mJSONArray) {
		try {
			this.mJSONArray = CommonUtils.joinJSONArray(this.mJSONArray,
					mJSONArray);
		} catch (org.json.JSONException e) {
			e.printStackTrace();
		}

		notifyDataSetChanged();
	}

	/**
	 * Prepends items, so every existing row moves down by the number inserted: with expanded rows
	 * {0, 3} and 2 new items, shiftShow(0, 2) turns them into {2, 5} and the same comments stay
	 * open.
	 */
	public void addTopData(JSONArray mJSONArray) {
		try {
			this.mJSONArray = CommonUtils.joinJSONArray(mJSONArray,
					this.mJSONArray);
			shiftShow(0, mJSONArray.length());
		} catch (org.json.JSONException e) {
			e.printStackTrace();
		}
		notifyDataSetChanged();
	}

	private LayoutInflater mInflater = null;

	@Override
	public int getCount() {
		return mJSONArray.length();
	}

	@Override
	public Object getItem(int position) {
		Object object = null;
		try {
			object = mJSONArray.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses the inflated row and its ViewHolder from the tag when the list recycles a view, then
	 * rebinds every field and listener from the JSON object at this position so nothing from the
	 * previous occupant remains; a missing key throws JSONException, which skips the rest of the
	 * binding for that row, listeners included.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.listitem_req_comment, null);
			viewHolder.mTvPersonName = (TextView) convertView
					.findViewById(R.id.TvPersonName);
			viewHolder.mTvContent = (TextView) convertView
					.findViewById(R.id.TvContent);
			viewHolder.mRlayRoot=(RelativeLayout)convertView.findViewById(R.id.RlayRoot);
			viewHolder.mTvReply=(TextView)convertView.findViewById(R.id.TvReply);
			viewHolder.mTvTime=(TextView)convertView.findViewById(R.id.TvTime);
			viewHolder.mAkLvSon=(AKListView)convertView.findViewById(R.id.AkLvSon);
			viewHolder.mTvSonAll=(TextView)convertView.findViewById(R.id.TvSonAll);
			viewHolder.mTvNiceCount=(TextView)convertView.findViewById(R.id.TvNiceCount);
			viewHolder.mXcIcon=(XCRoundRectImageView)convertView.findViewById(R.id.XcIcon);
			viewHolder.mIvNice=(ImageView)convertView.findViewById(R.id.IvNice);
			viewHolder.mLayNice=(LinearLayout)convertView.findViewById(R.id.LayNice);
			viewHolder.mLaySon=(LinearLayout)convertView.findViewById(R.id.LaySon);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		try {
			viewHolder.mTvPersonName.setText(mJSONArray.getJSONObject(position).getString("user_alias"));
			CommonUtils.showICon(mJSONArray.getJSONObject(position).getString("avatar_url"), viewHolder.mXcIcon);
			viewHolder.mTvContent.setText(mJSONArray.getJSONObject(position).getString("content"));
			viewHolder.mTvTime.setText(CommonUtils.timeToBeforeStr(mJSONArray.getJSONObject(position).getLong("create_time")));
			viewHolder.mTvNiceCount.setText(mJSONArray.getJSONObject(position).getString("like_count"));
			if (mJSONArray.getJSONObject(position).getBoolean("is_like")) {
				viewHolder.mIvNice.setImageResource(R.mipmap.yao_like_red);
			} else {
				viewHolder.mIvNice.setImageResource(R.mipmap.yao_like_gray);
			}
			// Replies are hidden entirely when son_comments is empty, and the expand/collapse
			// toggle only appears when there are more than two replies.
			if (mJSONArray.getJSONObject(position).getJSONArray("son_comments").length()==0) {
				viewHolder.mLaySon.setVisibility(View.GONE);
			}else {
				viewHolder.mLaySon.setVisibility(View.VISIBLE);
				if (mJSONArray.getJSONObject(position).getJSONArray("son_comments").length()>2) {
					viewHolder.mTvSonAll.setVisibility(View.VISIBLE);
				}else {
					viewHolder.mTvSonAll.setVisibility(View.GONE);
				}
				viewHolder.mTvSonAll.setText("查看"+mJSONArray.getJSONObject(position).getJSONArray("son_comments").length()+"条回复"+" ↓");
				// A new SonCommentAdapter is built on each bind and given the parent position; it
				// is also stored as the nested list's tag.
				SonCommentAdapter mSonCommentAdapter=new SonCommentAdapter(context, mJSONArray.getJSONObject(position).getJSONArray("son_comments"),position);
				// expanded rows show all replies
				if (show.contains(position)) {
					mSonCommentAdapter.setOpen(true);
					viewHolder.mTvSonAll.setText("收起所有回复"+" ↑");
				}
				viewHolder.mAkLvSon.setAdapter(mSonCommentAdapter);
				viewHolder.mAkLvSon.setTag(mSonCommentAdapter);
			}
			// users cannot reply to their own comments
			if (CommonUtils.getUserId(context).equals(mJSONArray.getJSONObject(position).getString("user_id"))) {
				viewHolder.mTvReply.setVisibility(View.GONE);
			}else {
				viewHolder.mTvReply.setVisibility(View.VISIBLE);
			}
		// Toggles this row in show and rebinds; the cast to Integer makes remove drop the matching
		// value rather than the element at index position, and only collapsing calls scrollto with
		// the row's position.
		viewHolder.mTvSonAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (show.contains(position)) {
					show.remove((Integer)position);
					notifyDataSetChanged();
					scrollto(position);
				}else {
					show.add(position);
					notifyDataSetChanged();
				}
				
			}
		});
		
		viewHolder.mXcIcon.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(context,PersonHomeActivity.class);
				try {
					intent.putExtra("id", mJSONArray.getJSONObject(position).getString("user_id"));
					context.startActivity(intent);	
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		// Chooses the request from the is_like flag read at click time, so once each response has
		// updated the object, taps alternate between like and unlike.
		viewHolder.mLayNice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					if (mJSONArray.getJSONObject(position).getBoolean("is_like")) {
						disLike(position);
					}else {
						like(position);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
		
		viewHolder.mTvReply.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				replyA(position);
			}
		});
		
		viewHolder.mRlayRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				reply(position);
			}
		});
		

	} catch (JSONException e) {
		e.printStackTrace();
	}
return convertView;
}
    
	/**
	 * Hooks supplied by a subclass: reply runs when the row body is tapped, replyA when the reply
	 * label is tapped, and scrollto after a row's replies are collapsed.
	 */
	protected abstract void reply(int position);
	protected abstract void replyA(int position);
	protected abstract void scrollto(int position);
	
	/**
	 * Posts a Req_Comment.Like request with the stored user id (an empty string if the stored user
	 * info lacks it) and the comment id, and sends nothing if the row or its id can't be read. On
	 * result code 0 the same JSONObject held in mJSONArray is updated in place, e.g. like_count 4
	 * becomes 5 with is_like true, and the list refreshes; any other code shows the server message
	 * as a toast.
	 */
	private void like(final int postion) {
		ApiParam param=ApiParam.create();
		param.addParam("service", "Req_Comment.Like");
		String userId="";
		try {
			userId = SharedPreferencesKit.getJsonObject(context,"userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		param.addParam("userId",userId);
		final JSONObject comment;
		try {
			comment = mJSONArray.getJSONObject(postion);
			param.addParam("commentId",comment.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		Api.post("",param, new ApiCallback(context) {

			@Override
			public void handleSuccess(ApiResult apiResult) {
				if (apiResult.getCode() == 0) {
			 		 try {
					    int likeCount=comment.getInt("like_count")+1;
						comment.put("is_like", true);
						comment.put("like_count", likeCount);
						notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					  ToastKit.showShort(context,apiResult.getMsg());
				}

			}

			@Override
			public void handleFailure(Exception exception, String responseContent) {
			}
		}, context);
		
	}
	
	/**
	 * Mirror of like using Req_Comment.Unlike: on code 0 it sets is_like false and lowers
	 * like_count by one, e.g. 5 becomes 4.
	 */
	private void disLike(final int postion) {
		ApiParam param=ApiParam.create();
		param.addParam("service", "Req_Comment.Unlike");
		String userId="";
		try {
			userId =SharedPreferencesKit.getJsonObject(context,"userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		param.addParam("userId",userId);
		final JSONObject comment;
		try {
			comment = mJSONArray.getJSONObject(postion);
			param.addParam("commentId",comment.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		Api.post("",param, new ApiCallback(context) {

			@Override
			public void handleSuccess(ApiResult apiResult) {
				if (apiResult.getCode() == 0) {
			 		 try {
					    int likeCount=comment.getInt("like_count")-1;
						comment.put("is_like", false);
						comment.put("like_count", likeCount);
						notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					  ToastKit.showShort(context,apiResult.getMsg());
				}

			}

			@Override
			public void handleFailure(Exception exception, String responseContent) {
			}
		}, context);
	}

	/**
	 * Caches a row's child views in its tag so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		public TextView mTvPersonName;
		public TextView mTvContent;
		public RelativeLayout mRlayRoot;
		public TextView mTvReply;
		public TextView mTvTime;
		public AKListView mAkLvSon;
		public TextView mTvSonAll;
		public TextView mTvNiceCount;
		public XCRoundRectImageView mXcIcon;
		public ImageView mIvNice;
		public LinearLayout mLayNice;
		public LinearLayout mLaySon;

	}

	/**
	 * Removes the row and its expanded flag, then moves every expanded position after it up by
	 * one: with show {1, 4} and position 1 deleted, show becomes {4} and then {3}.
	 */
	public void deleteItem(int postiion) {
		try {
			mJSONArray = CommonUtils.removeJSONArray(mJSONArray,postiion);
			show.remove((Integer)postiion);
			shiftShow(postiion + 1, -1);
			notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Adds delta to each stored position at or above from and leaves earlier positions untouched,
	 * so from and delta describe where rows were inserted or removed.
	 */
	private void shiftShow(int from, int delta) {
		for (int i = 0; i < show.size(); i++) {
			int p = (Integer) show.get(i);
			if (p >= from) {
				show.set(i, p + delta);
			}
		}
	}
	
	/**
	 * Replaces the parent's son_comments with the array CommonUtils.removeJSONArray returns for
	 * sonPosition; the parent row's entry in show is left as is.
	 */
	public void deleteItemSon(int parentPosition,int sonPosition) {
		try {
			mJSONArray.getJSONObject(parentPosition).put("son_comments", CommonUtils.removeJSONArray(mJSONArray.getJSONObject(parentPosition).getJSONArray("son_comments"),sonPosition));
			notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Returns the field itself rather than a copy, so a caller's edits change what the rows show
	 * after the next refresh.
	 */
	public JSONArray getData() {
		return mJSONArray;
	}

}
