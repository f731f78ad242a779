/*
 * Shows a paged list of system notices fetched from the server, under a fixed header with two rows
 * that open other message screens and carry unread-count badges. onCreateView fills the adapter at
 * once from the page-1 array cached in SharedPreferences, then getData asks for page 1.
 * Pull-to-refresh, load-more and two broadcasts all go through getData, which shares currentPage,
 * maxTime, noData, isload and loadGeneration with its async reply. Tapping a notice marks it read
 * and opens a screen chosen by its "type". Long-pressing a notice opens a confirm popup whose OK
 * button deletes it on the server and then from the list.
 */
package com.cysalio.buygo.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cysalio.buygo.Adapter.MessageSystemAdapter;
import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.CardActivity;
import com.cysalio.buygo.activity.DynamicDetailsActivity;
import com.cysalio.buygo.activity.GoodDetalisActivity;
import com.cysalio.buygo.activity.MainActivity;
import com.cysalio.buygo.activity.MatchingActivity;
import com.cysalio.buygo.activity.MessageDynamicActivity;
import com.cysalio.buygo.activity.MessageNotifictionActivity;
import com.cysalio.buygo.activity.MyBuyOrderInfoupActivity;
import com.cysalio.buygo.activity.MyTaskOrderInforupActivity;
import com.cysalio.buygo.activity.NeedDetailsActivity;
import com.cysalio.buygo.activity.OrderDetailsActivity;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.RefreshLayout;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;

import io.rong.imkit.RongIM;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("ValidFragment")
public class MessageSystemFragment extends Fragment implements View.OnClickListener{

    /**
     * Header row whose click opens MessageDynamicActivity; its badge mTvCountD shows
     * moments_unread_count.
     */
    private AutoRelativeLayout mARlayMessageD;
    //系统消息
    private AutoRelativeLayout mARlayMessage;
    /**
     * One receiver instance handles both "freshenlogin" and "messageSystemMessage"; it is
     * registered in onCreate and unregistered in onDestroy.
     */
    private FreshenBroadcast mFreshenBroadcast;
    /**
     * Holds the cached array that seeds the adapter; after that the adapter's own data is the list
     * that clicks, mark-read and delete work on.
     */
    private JSONArray mJSONArray;
    /**
     * Set true when a later page comes back empty, so load-more stops calling the server; a
     * successful reply and pull-to-refresh both clear it.
     */
    private boolean noData=false;
    /**
     * True while a load-more request is in flight, so a second onLoad does not start a duplicate
     * request for the same page.
     */
    private boolean isload=false;
    /**
     * Bumped on every page-1 request; each reply compares the value it captured with this one and
     * is dropped if they differ. Example: a load-more for page 3 goes out with generation 2, the
     * user refreshes (generation 3), and the page-3 reply sees 2 != 3 and does nothing.
     */
    private int loadGeneration=0;
    private RefreshLayout mLayRefresh;
    MessageSystemAdapter mMessageAdapter;
    private ListView mSRvMessage;
    /**
     * Next page to request; starts at 1 and advances after a successful page 1 or a non-empty
     * later page.
     */
    private int currentPage=1;
    TextView mTvCount,mTvCountD;
    /**
     * "0" for a first page; otherwise the max_time from the last accepted reply, sent with the
     * next page so later pages follow on from the list the user already has.
     */
    String maxTime="0";
    private LinearLayout mLayParent;
    private PopupWindow popupWindow;
    /**
     * Index into the adapter data (header excluded), set by the long-press and read when TvSure is
     * tapped.
     */
    private int deletePosition;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both filters point at the same receiver, so either action ends in onReceive, which
        // reloads page 1.
        mFreshenBroadcast = new FreshenBroadcast();
        IntentFilter intentFilterFreshen = new IntentFilter();
        intentFilterFreshen.addAction("freshenlogin");
        getContext().registerReceiver(mFreshenBroadcast, intentFilterFreshen);

        IntentFilter intentFilterMM = new IntentFilter();
        intentFilterMM.addAction("messageSystemMessage");
        getContext().registerReceiver(mFreshenBroadcast, intentFilterMM);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_system, container, false);
        mSRvMessage = (ListView) view.findViewById(R.id.SRvMessage);
        mLayRefresh = (RefreshLayout) view.findViewById(R.id.LayRefresh);
        mLayParent = (LinearLayout) view.findViewById(R.id.LayParent);
        // The header is added as the ListView's first row, so ListView positions run one ahead of
        // adapter indexes; both item listeners correct for this.
        View headView = inflater.inflate(R.layout.view_message_head, null);
        mSRvMessage.addHeaderView(headView);
        mTvCountD = (TextView) headView.findViewById(R.id.TvCountD);
        mTvCount = (TextView) headView.findViewById(R.id.TvCount);
        mARlayMessageD = (AutoRelativeLayout) headView.findViewById(R.id.ARlayMessageD);
        mARlayMessage = (AutoRelativeLayout) headView.findViewById(R.id.ARlayMessage);

        // Paging restarts whenever the view is rebuilt, so the getData at the end of this method
        // always asks for page 1.
        currentPage=1;
        mJSONArray = new JSONArray();
        // The last cached page 1 is shown before the network reply arrives; getData later replaces
        // it and rewrites the cache.
        mJSONArray = SharedPreferencesKit.getJsonArray(getContext(),"systemMessage");
         mMessageAdapter = new MessageSystemAdapter(mJSONArray, getContext());
        mSRvMessage.setAdapter(mMessageAdapter);
        mLayRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {


            @Override
            public void onRefresh() {
                // Clearing noData re-enables load-more; because currentPage is 1, getData also
                // starts a new generation, so replies for older pages are ignored.
                noData=false;
                currentPage=1;
                maxTime="0";
               getData();
            }
        });

        mLayRefresh.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {

                // When the list is exhausted the loading spinner is stopped at once instead of
                // calling the server.
                if(!noData) {
                    if(!isload) {
                        isload=true;
                        getData();
                    }
                }else {
                    mLayRefresh.setLoading(false);
                }
            }
        });
        /*
           动态
         */
        mARlayMessageD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MessageDynamicActivity.class);
                getContext().startActivity(intent);
            }
        });



        /**
         * 系统消息
         */
        mARlayMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MessageNotifictionActivity.class);
                getContext().startActivity(intent);
            }
        });

        mSRvMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 列表头不是消息
                if (position == 0){
                    return;
                }
                // Converts the ListView position to an adapter index; e.g. tapping ListView row 3
                // opens data item 2.
                position -=1;
                JSONArray mJSONArray = mMessageAdapter.getData();
                // The mark-read request goes out on every tap, including notices already read, and
                // runs separately from the navigation below.
                isRead(mJSONArray,position);

                  try {
                         // mix_id is the target id, and what it names depends on type: a moment, a
                         // requirement order, a goods item or a goods order. A notice without
                         // "mix_id" or "type" throws JSONException and opens nothing; an unmatched
                         // type opens nothing but is still marked read.
                         String mix_id = mJSONArray.getJSONObject(position).getString("mix_id");

                          if (mJSONArray.getJSONObject(position).getString("type").equals("MOMENTS_LIKE")){
                              Intent intent = new Intent(getContext(), DynamicDetailsActivity.class);
                              intent.putExtra("id",  mix_id);
                              startActivity(intent);
                          }else if (mJSONArray.getJSONObject(position).getString("type").equals("MOMENTS_COMMENT")){
                              Intent intent = new Intent(getContext(), DynamicDetailsActivity.class);
                              intent.putExtra("id",  mix_id);
                              startActivity(intent);
                          }else if (mJSONArray.getJSONObject(position).getString("type").equals("REQ_REPORT_COMMISSION")){

                              // For REQ_REPORT_COMMISSION the screen depends on the order's
                              // current server status, so choseintent fetches it before opening
                              // anything.
                              choseintent(mix_id);
                          }else if (mJSONArray.getJSONObject(position).getString("type").equals("REQ_NEW_ASSIGN")){
                              // The global Const.SENDPRICE flag is set to 1 before
                              // NeedDetailsActivity opens.
                              Const.SENDPRICE=1;
                              Intent intent = new Intent(getContext(), NeedDetailsActivity.class);
                              intent.putExtra("requirement_order_id",  mix_id);
                              startActivity(intent);
                          }else if (mJSONArray.getJSONObject(position).getString("type").equals("REQ_ACCEPT_REPORTED_COMMISSION")){
                              Intent intent = new Intent(getContext(), MyTaskOrderInforupActivity.class);
                              intent.putExtra("reqOrderId",  mix_id);
                              startActivity(intent);
                          }else if (mJSONArray.getJSONObject(position).getString("type").equals("REQ_CREATE_SUCCESS")){
                              Intent intent = new Intent(getContext(), MyBuyOrderInfoupActivity.class);
                              intent.putExtra("reqOrderId",  mix_id);
                              startActivity(intent);
                          }else if (mJSONArray.getJSONObject(position).getString("type").equals("REQ_DELIVER")){
                              Intent intent = new Intent(getContext(), MyBuyOrderInfoupActivity.class);
                              intent.putExtra("reqOrderId",  mix_id);
                              startActivity(intent);
                          }else if (mJSONArray.getJSONObject(position).getString("type").equals("REQ_AUTO_CONFIRM_RECEIPT_TIPS")){
                              Intent intent = new Intent(getContext(), MyBuyOrderInfoupActivity.class);
                              intent.putExtra("reqOrderId",  mix_id);
                              startActivity(intent);
                          }else if (mJSONArray.getJSONObject(position).getString("type").equals("REQ_AUTO_CONFIRM_RECEIPT")){
                              Intent intent = new Intent(getContext(), MyBuyOrderInfoupActivity.class);
                              intent.putExtra("reqOrderId",  mix_id);
                              startActivity(intent);
                          }else if (mJSONArray.getJSONObject(position).getString("type").equals("GOODS_SEC_KILL_START_REMIND")){
                              Intent intent = new Intent(getContext(), GoodDetalisActivity.class);
                              intent.putExtra("goodId",  mix_id);
                              startActivity(intent);
                          }else if (mJSONArray.getJSONObject(position).getString("type").equals("REQ_CREATE_IM")){
                              // REQ_CREATE_IM opens the order's group chat, which needs an extra
                              // detail request first.
                              toIM(mix_id);
                          }else if (mJSONArray.getJSONObject(position).getString("type").equals("COUPON_ISSUE")){
                              // COUPON_ISSUE opens the card screen with no id; mix_id is not used.
                              Intent intent = new Intent(getContext(), CardActivity.class);
                              startActivity(intent);
                          }else if (mJSONArray.getJSONObject(position).getString("type").equals("GOODS_DELIVER")){
                              Intent intent = new Intent(getContext(), OrderDetailsActivity.class);
                              intent.putExtra("goods_order_id",  mix_id);
                              startActivity(intent);
                          }else if (mJSONArray.getJSONObject(position).getString("type").equals("GOODS_AUTO_CONFIRM_RECEIPT_TIPS")){
                              Intent intent = new Intent(getContext(), OrderDetailsActivity.class);
                              intent.putExtra("goods_order_id",  mix_id);
                              startActivity(intent);
                          }else if (mJSONArray.getJSONObject(position).getString("type").equals("GOODS_AUTO_CONFIRM_RECEIPT")){
                              Intent intent = new Intent(getContext(), OrderDetailsActivity.class);
                              intent.putExtra("goods_order_id",  mix_id);
                              startActivity(intent);
                          }
                   } catch (JSONException e) {
                        e.printStackTrace();
                   }


            }
        });
        mSRvMessage.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                 // Returning false on the header leaves the long-press unhandled there.
                 if (position == 0){
                     return  false;
                 }
                // Returning true below consumes the long-press, so the item click (and its
                // mark-read) does not also fire.
                deletePosition = position -1;

                showPopwindowLocation();
                return true;
            }
        });
        getData();
        return view;
    }

    /**
     * Builds a new full-screen popup on each long-press, replacing the field, and centres it over
     * mLayParent. The activity window is dimmed to 0.3 alpha while it shows, and the dismiss
     * listener sets it back to 1.0.
     */
    public void showPopwindowLocation() {
        View contentView = LayoutInflater.from(getContext()).inflate(
                R.layout.popview_delete_im, null);
        popupWindow = new PopupWindow();
        popupWindow.setContentView(contentView);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAtLocation(mLayParent, Gravity.CENTER, 0, 0);
        backgroundAlpha(0.3f);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //设置透明度
                backgroundAlpha(1.0f);
            }
        });
        initPopwindowLocation(contentView);
    }
    /**用来设置背景透明度*/
    public void backgroundAlpha(float bgAlpha){
        // The alpha is set on the whole activity window, so everything behind the popup dims; this
        // needs the fragment to be attached to an activity.
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getActivity().getWindow().setAttributes(lp);
    }

    private void initPopwindowLocation(View contentView) {
        AutoLinearLayout mALlay = (AutoLinearLayout) contentView.findViewById(R.id.ALlay);
        TextView mTvCancel = (TextView) contentView.findViewById(R.id.TvCancel);
        TextView mTvSure = (TextView) contentView.findViewById(R.id.TvSure);
        // All three views send clicks to the fragment's onClick. Its switch only matches TvSure
        // and TvCancel, so tapping ALlay has no effect and does not dismiss the popup.
        mALlay.setOnClickListener(this);
        mTvSure.setOnClickListener(this);
        mTvCancel.setOnClickListener(this);
    }



        /*
          打开需求订单的群聊
         */
    private void toIM(final String mix_id) {
        // Asks for the requirement order's detail. On code 0 the reply gives the group id
        // (tribe_id) and title (the requirement's product_name) for the chat. Failures and
        // non-zero codes are silent.
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Order.GetDetailById");
        String userId = "";
        try {
            // If reading user_id throws JSONException, the request is sent with an empty userId.
            userId = SharedPreferencesKit.getJsonObject(getContext(), "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("reqOrderId", mix_id);

        Api.get("", param, new ApiCallback(getContext(), true) {

            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {

                int code = result.getCode();
                if (code == 0) {
                    try {
                        // The order id and type 1 go into the global Const fields only on success,
                        // and before the group chat is opened.
                        Const.REQURE_ORDER_ID=mix_id;
                        Const.REQURE_ORDER_YYPE = 1;
                       String  mString = result.getdata().getJSONObject("info").getString("tribe_id");
                        String  groupName=result.getdata().getJSONObject("info").getJSONObject("requirement").getString("product_name");
                        RongIM.getInstance().startGroupChat(getContext(), mString, groupName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }, getContext());


    }


    @Override
    public void onResume() {
      super.onResume();
    }

    /**
     * Fetches the requirement order's status. WAIT_TALK opens MatchingActivity; any other status
     * opens MyBuyOrderInfoupActivity, both with the same reqOrderId. Failures and non-zero codes
     * open nothing.
     */
    private void choseintent(final String mix_id) {

        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Order.GetStatusById");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(getContext(), "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("reqOrderId", mix_id);
        Api.get("", param, new ApiCallback(getContext(), true) {

            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {

                int code = result.getCode();
                if (code == 0) {
                    try {
                        if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_TALK")){
                            Intent intent = new Intent(getContext(), MatchingActivity.class);
                            intent.putExtra("reqOrderId", mix_id);
                            getContext().startActivity(intent);
                        }else {
                            Intent intent = new Intent(getContext(), MyBuyOrderInfoupActivity.class);
                            intent.putExtra("reqOrderId", mix_id);
                            getContext().startActivity(intent);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }, getContext());


    }
    /**
     * Sends Notice.MarkRead for the tapped notice's notice_id. If that id cannot be read, the
     * request goes without noticeIds. On code 0 the item is flagged and the list redrawn.
     */
    private void isRead(final JSONArray mJSONArray, final int position) {

        ApiParam param = ApiParam.create();
        param.addParam("service", "Notice.MarkRead");
        String  userId="";
        try {
            userId = SharedPreferencesKit.getJsonObject(getContext(), "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        try {
            param.addParam("noticeIds", mJSONArray.getJSONObject(position).getString("notice_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Api.get("", param, new ApiCallback(getContext(), true) {

            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {

                int code = result.getCode();
                if (code == 0){
                    try {
                        // The item is marked in the array captured at click time; the adapter
                        // keeps its current data and is only redrawn.
                        mJSONArray.getJSONObject(position).put("is_read","1");
                        mMessageAdapter.setData(mMessageAdapter.getData());
                        Intent intent = new Intent("messagereget");
                        // Tells other listeners of "messagereget" that unread state changed, so
                        // they can fetch it again.
                        getActivity().sendBroadcast(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, getContext());
    }
    /*
     获取系统消息
 */
    private void getData() {
        // Requests one page of MAIN notices, ten per page, anchored by maxTime. A page-1 reply
        // replaces the list, the cache and the header badges; a later page is appended.
        ApiParam param = ApiParam.create();
        param.addParam("service", "Notice.GetListByUserId");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(getContext(), "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("type", "MAIN");
        param.addParam("currentPage", currentPage);
        param.addParam("pageSize", 10);
        // A page-1 request always resets maxTime and starts a new generation, so any reply still
        // pending from before is discarded.
        if (currentPage==1){
            maxTime="0";
            loadGeneration++;
        }
        // Captured per request so the callback can tell whether it still belongs to the current
        // list.
        final int generation = loadGeneration;
        param.addParam("maxTime", maxTime);
        Api.get("", param, new ApiCallback(getContext(), true) {

            @Override
            public void handleFailure(Exception e, String msg) {
                // On network failure both spinners stop and load-more is allowed again;
                // currentPage is unchanged, so the same page is retried next time.
                isload=false;
                mLayRefresh.setRefreshing(false);
                mLayRefresh.setLoading(false);
            }

            @Override
            public void handleSuccess(ApiResult result) {

                int code = result.getCode();
                // The stale check runs before anything else, so a dropped reply touches neither
                // the list nor the spinners nor isload.
                if (generation != loadGeneration) {
                    return;
                }
                try {
                    if (code == 0) {
                        // maxTime is updated from every accepted code-0 reply, including an empty
                        // later page.
                        maxTime = result.getdata().getJSONObject("info").getString("max_time");
                        JSONArray mJSONArrayRvData = result.getdata().getJSONObject("info").getJSONArray("notice_list");

                        if (currentPage == 1) {
                            // Only page 1 is cached, so the next view creation starts from the
                            // newest first page.
                            SharedPreferencesKit.putJsonArray(getContext(),"systemMessage",mJSONArrayRvData);
                            mMessageAdapter.setData(mJSONArrayRvData);
                            // Counts are compared as strings, so only an exact "0" hides a badge.
                            // MainActivity.myUnReadMessageTop is cleared only when both counts are
                            // "0", and gets "m" added when either is non-zero. Example:
                            // notification "0" and moments "5" hides TvCount, shows TvCountD and
                            // adds "m".
                            if (result.getdata().getJSONObject("info").getString("notification_unread_count").equals("0")){
                                mTvCount.setVisibility(View.GONE);
                                if (result.getdata().getJSONObject("info").getString("moments_unread_count").equals("0")){
                                    mTvCountD.setVisibility(View.GONE);
                                    MainActivity.myUnReadMessageTop.clear();
                                }else {
                                    mTvCountD.setVisibility(View.VISIBLE);
                                    MainActivity.myUnReadMessageTop.add("m");
                                }
                            }else {
                                mTvCount.setVisibility(View.VISIBLE);
                                MainActivity.myUnReadMessageTop.add("m");
                                if (result.getdata().getJSONObject("info").getString("moments_unread_count").equals("0")){
                                    mTvCountD.setVisibility(View.GONE);
                                }else {
                                    mTvCountD.setVisibility(View.VISIBLE);
                                }
                            }
                            // The badge text is formatted by CommonUtils.max99 even when the badge
                            // is hidden.
                            mTvCount.setText(CommonUtils.max99(result.getdata().getJSONObject("info").getString("notification_unread_count")));
                            mTvCountD.setText(CommonUtils.max99(result.getdata().getJSONObject("info").getString("moments_unread_count")));
                            // Each page-1 load tells "messagereget" listeners to refresh unread
                            // state.
                            Intent intent = new Intent("messagereget");
                            getContext().sendBroadcast(intent);


                        } else {
                            // An empty later page marks the list exhausted. It returns early, so
                            // currentPage does not advance and the spinners are stopped here
                            // instead.
                            if (mJSONArrayRvData.length() > 0) {
                                mMessageAdapter.appendData(mJSONArrayRvData);

                            } else {
                                ToastKit.showShort(getContext(), "已没有更多数据");
                                noData=true;
                                mLayRefresh.setRefreshing(false);
                                mLayRefresh.setLoading(false);
                                isload=false;
                                return;
                            }
                        }
                        mLayRefresh.setRefreshing(false);
                        mLayRefresh.setLoading(false);
                        // Example: after a refresh currentPage goes from 1 to 2, so the next
                        // load-more asks for page 2 with the stored maxTime.
                        currentPage += 1;
                        noData = false;
                        isload=false;
                    } else {
                        // With a non-zero code the spinners stop and the page stays the same, so
                        // the next pull or load repeats it.
                        isload=false;
                        mLayRefresh.setRefreshing(false);
                        mLayRefresh.setLoading(false);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // On malformed data only isload is cleared, so another load-more can start;
                    // currentPage is not advanced.
                    isload=false;
                }
            }
        }, getContext());
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate, so broadcasts reach this fragment only between
        // onCreate and onDestroy.
        getContext().unregisterReceiver(mFreshenBroadcast);
        super.onDestroy();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.TvSure:
                // The popup stays open until the server confirms the delete; messageDelete
                // dismisses it on success.
                messageDelete(deletePosition);
            break;
            case R.id.TvCancel:
                popupWindow.dismiss();
            break;
        }
    }

    /**
     * Posts Notice.Delete for the notice at position in the current adapter data. On code 0 the
     * popup closes, the item is removed from a copy made by CommonUtils.removeJSONArray, and
     * listeners are notified. Any other code shows the server's message. A network failure is
     * silent and leaves the popup open.
     */
    private void messageDelete(final int position) {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Notice.Delete");

        try {
            String userId = SharedPreferencesKit.getJsonObject(getContext(), "userinfor").getString("user_id");
            param.addParam("userId", userId);
            // If user_id or notice_id cannot be read, the remaining parameters are skipped and the
            // request goes out without them.
            param.addParam("noticeId", mMessageAdapter.getData().getJSONObject(position).getString("notice_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Api.post("", param, new ApiCallback(getContext()) {

            @Override
            public void handleFailure(Exception code, String msg) {
            }
            @Override
            public void handleSuccess(ApiResult result) {
                int code = result.getCode();
                if (code == 0) {

                    popupWindow.dismiss();

                    try {
                        JSONArray array = CommonUtils.removeJSONArray(mMessageAdapter.getData(),position);
                        mMessageAdapter.setData(array);
                        Intent intent = new Intent("messagereget");
                        getContext().sendBroadcast(intent);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    ToastKit.showShort(mContext, result.getMsg());
                }

            }
        }, getContext());
    }


    /**
     * Both actions have the same effect: reset to page 1 and reload. noData is not cleared here; a
     * successful page-1 reply clears it.
     */
    public class FreshenBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("freshenlogin")) {
                // currentPage 1 makes getData start a new generation, so a load-more still pending
                // cannot append to the reloaded list.
                currentPage=1;
                maxTime="0";
                getData();
            }else if (intent.getAction().equals("messageSystemMessage")){
                currentPage=1;
                maxTime="0";
                getData();
            }


        }
    }






}
