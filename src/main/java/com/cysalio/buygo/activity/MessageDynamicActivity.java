/*
 * Lists the user's MOMENTS notifications (likes, follows, comments and replies) with
 * pull-to-refresh and load-more paging, and routes taps to the matching detail screen. Paging
 * state lives in four fields: currentPage, the server-supplied maxTime, noData once a later page
 * comes back empty, and isload, which keeps onLoad from starting another request while one is
 * pending. Refresh resets these fields and fetches page 1, which replaces the list, while later
 * pages are appended. When the screen stops, all MOMENTS notices are marked read on the server,
 * and after success a "messageSystemMessage" broadcast is sent.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cysalio.buygo.Adapter.MessageSystemAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.RefreshLayout;
import com.cysalio.buygo.view.TitleView;

import org.json.JSONArray;
import org.json.JSONException;

public class MessageDynamicActivity extends BaseActivity{
	private TitleView mTitleView;
	private ListView mLvlist;
	private RefreshLayout mLayRefresh;
	private JSONArray mJSONArray;
	private MessageSystemAdapter mMessageAdapter;
	/**
	 * Set when a page after the first returns no items; it blocks further load-more requests until
	 * a refresh clears it.
	 */
	private boolean noData = false;
	/**
	 * True from the moment onLoad starts a request until its callback finishes, and every callback
	 * path resets it.
	 */
	private boolean isload = false;
	private int currentPage =1;
	/**
	 * Sent with each request and replaced by the max_time of each successful response; a refresh
	 * resets it to "0".
	 */
	private String maxTime="0";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_message_dynamic);
		super.onCreate(savedInstanceState);
	}
	@Override
	protected void init() {
		mTitleView = (TitleView) findViewById(R.id.myTitle);
		mTitleView.setTitle("点赞/关注/评论");
		mLvlist = (ListView) findViewById(R.id.LvList);
		mLayRefresh = (RefreshLayout) findViewById(R.id.LayRefresh);
		// Page numbering starts at 1, and each successful fetch with data advances it.
		currentPage =1;
		mJSONArray=new JSONArray();
		mMessageAdapter=new MessageSystemAdapter(mJSONArray,MessageDynamicActivity.this);
		mLvlist.setAdapter(mMessageAdapter);
		mLayRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				noData = false;
				currentPage = 1;
				maxTime="0";
				getData();
			}
		});
		mLayRefresh.setOnLoadListener(new RefreshLayout.OnLoadListener() {
			@Override
			public void onLoad() {
				// Once noData is set, the loading indicator is simply turned off and no request is
				// made.
				if (noData) {
					mLayRefresh.setLoading(false);
				} else {
					if (!isload) {
						isload = true;
						getData();
					}
				}
			}
		});
		mLvlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Reads the adapter's current array, which after refreshes and appends is no
				// longer the array created in init.
				JSONArray mJSONArray=mMessageAdapter.getData();
				try {
					// The read flag is set locally so the row reflects the tap without waiting for
					// the server.
					mJSONArray.getJSONObject(pos).put("is_read", "1");
					String mix_id=mJSONArray.getJSONObject(pos).getString("mix_id");
					if (mJSONArray.getJSONObject(pos).getString("type").equals("MOMENTS_LIKE")) {
						Intent i  = new Intent(MessageDynamicActivity.this,DynamicDetailsActivity.class);
						i.putExtra("id",mix_id);
						startActivity(i);
					} else if (mJSONArray.getJSONObject(pos).getString("type").equals("MOMENTS_COMMENT")) {
						Intent i  = new Intent(MessageDynamicActivity.this,DynamicDetailsActivity.class);
						i.putExtra("id",mix_id);
						startActivity(i);
					} else if (mJSONArray.getJSONObject(pos).getString("type").equals("MOMENTS_REPLY")) {
						Intent i  = new Intent(MessageDynamicActivity.this,DynamicDetailsActivity.class);
						i.putExtra("id",mix_id);
						startActivity(i);
					}  else if (mJSONArray.getJSONObject(pos).getString("type").equals("USER_FOLLOW")) {
						Intent i  = new Intent(MessageDynamicActivity.this,PersonHomeActivity.class);
						i.putExtra("id",mix_id);
						startActivity(i);
					} else if (mJSONArray.getJSONObject(pos).getString("type").equals("POST_LIKE")) {
					} else if (mJSONArray.getJSONObject(pos).getString("type").equals("POST_COMMENT")) {
						Intent i  = new Intent(MessageDynamicActivity.this,NoteDetailsActivity.class);
						i.putExtra("from", "message");
						i.putExtra("commentId", mix_id);
						startActivity(i);
					} else if (mJSONArray.getJSONObject(pos).getString("type").equals("POST_COMMENT_REPLY")) {
						Intent i  = new Intent(MessageDynamicActivity.this,NoteDetailsActivity.class);
						i.putExtra("commentId", mix_id);
						i.putExtra("from", "message");
						startActivity(i);
					} else if (mJSONArray.getJSONObject(pos).getString("type").equals("REQ_COMMENT_REPLY")) {
						Intent i  = new Intent(MessageDynamicActivity.this,CommentActivity.class);
						i.putExtra("commentId", mix_id);
						startActivity(i);
					} else if (mJSONArray.getJSONObject(pos).getString("type").equals("REQ_COMMENT")) {
						Intent i  = new Intent(MessageDynamicActivity.this,CommentActivity.class);
						i.putExtra("commentId", mix_id);
						startActivity(i);
					} 
					// Hands the modified array back to the adapter so the row picks up the changed
					// is_read value.
					mMessageAdapter.setData(mJSONArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// The first page is requested right after wiring, with currentPage 1 and maxTime "0".
		getData();
	}
	private void getData() {
		ApiParam param = ApiParam.create();
		param.addParam("service", "Notice.GetListByUserId");
		String userId = "";
		try {
			userId = SharedPreferencesKit.getJsonObject(this,"userinfor").getString("user_id");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		param.addParam("userId", userId);
		param.addParam("type", "MOMENTS");
		param.addParam("currentPage", currentPage);
		param.addParam("pageSize", 10);
		param.addParam("maxTime", maxTime);
		Api.get("",param,new ApiCallback(MessageDynamicActivity.this,true) {
			@Override
			public void handleFailure(Exception exception, String msg) {
				isload = false;
				mLayRefresh.setRefreshing(false);
				mLayRefresh.setLoading(false);
			}

			@Override
			public void handleSuccess(ApiResult result) {
				int code = result.getCode();
				try {
					if (code == 0) {
						// max_time is stored before the list is read, so the next page request
						// sends the value from this response.
						maxTime=result.getdata().getJSONObject("info").getString("max_time");
						JSONArray mJSONArrayRvData = result.getdata().getJSONObject("info").getJSONArray("notice_list");
						// Page 1 replaces the adapter contents, which is how a refresh discards
						// older rows.
						if (currentPage == 1) {
							mMessageAdapter.setData(mJSONArrayRvData);
						} else {
							// Example: after page 1, currentPage is 2. A load that returns 10
							// notices appends them and makes it 3. A load that returns none sets
							// noData and returns early, leaving currentPage at 3.
							if (mJSONArrayRvData.length() > 0) {
								mMessageAdapter.appendData(mJSONArrayRvData);
							} else {
								ToastKit.showShort(MessageDynamicActivity.this,"已没有更多数据");
								noData=true;
								mLayRefresh.setRefreshing(false);
								mLayRefresh.setLoading(false);
								isload=false;
								return;
							}
						}
						mLayRefresh.setRefreshing(false);
						mLayRefresh.setLoading(false);
						// Reached after page 1 (even when it is empty) or after a later page with
						// data, so the next load asks for the following page.
						currentPage++;
						noData = false;
						isload = false;
					} else {
						mLayRefresh.setRefreshing(false);
						mLayRefresh.setLoading(false);
						isload = false;
					}
				} catch (JSONException e) {
					// On a parse error only isload is cleared; the refresh and loading indicators
					// stay as they were.
					e.printStackTrace();
					isload = false;
				}
			}
		},this);
	}
	
	@Override
	protected void onStop() {
		// Marking read in onStop means leaving the screen, not merely opening it, clears the
		// MOMENTS unread state on the server.
		isRead("MOMENTS");
		super.onStop();
	}
	//所有消息是否设为已读
		private void isRead(String type) {
			ApiParam param = ApiParam.create();
			param.addParam("service", "Notice.MarkRead");
			String userId = "";
			try {
				userId = SharedPreferencesKit.getJsonObject(this,"userinfor").getString("user_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			param.addParam("userId", userId);
			param.addParam("type", type);
			Api.get("",param,new ApiCallback(MessageDynamicActivity.this,true) {
				@Override
				public void handleFailure(Exception exception, String msg) {
				}
				@Override
				public void handleSuccess(ApiResult result) {
					if (result.getCode() == 0) {
						// Sent only after the server accepts the mark-read, so receivers
						// registered for this action react to a confirmed change.
						Intent intent2 = new Intent("messageSystemMessage");
						sendBroadcast(intent2);
					}
				}
			},this);
		}
}
