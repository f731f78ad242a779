/*
 * Lists the user's valid coupons in a pull-to-refresh list with paging, lets the user redeem a
 * code from the list header, and in picking mode returns the tapped coupon to the caller. The
 * "from" extra sets the mode: 0 only browses, 1 reads the goods extras and 2 reads a reqOrderId,
 * and getdata sends whichever id is present as a filter. Refresh, load-more and a successful
 * redeem all share the paging state held in currentPage, maxTime and noData. A reset sets page 1
 * and maxTime "0", and each successful load with data moves on to the next page. The footer opens
 * HistoryCardActivity.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.cysalio.buygo.Adapter.CardAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.TitleView;
import com.mylhyl.prlayout.SwipeRefreshListView;
import com.mylhyl.prlayout.internal.OnListLoadListener;

import org.json.JSONArray;
import org.json.JSONException;

public class CardActivity extends BaseActivity {
    private SwipeRefreshListView mSListView;

    private TitleView mTitleView;
    private CardAdapter mCardAdapter;
    private EditText mEtConvert;
    private TextView mTvConvert;
    private String price;

    /**
     * The page to request next: it starts at 1 and goes up after each successful load that either
     * replaced the list or appended items.
     */
    private int currentPage = 1;//当前页数
    /**
     * A cursor taken from the last response and sent back with every page request; it is "0" for
     * the first page and after any reset.
     */
    private String maxTime = "0";
    /**
     * Set once a later page comes back empty. After that, load-more stops without sending a
     * request until a refresh or a redeem clears the flag.
     */
    private boolean noData = false;

    /**
     * 0 means plain browsing; any other value turns item taps into a coupon pick. 1 also reads the
     * goods extras and 2 reads reqOrderId.
     */
    private int from = 0;
    /**
     * The empty defaults keep getdata's TextUtils checks false in modes that never set these
     * fields; reqOrderId starts as null, which TextUtils.isEmpty also treats as empty.
     */
    private String reqOrderId, secKillId = "", goodsId = "", quantity = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_card);
        super.onCreate(savedInstanceState);
        // The first page is requested right away with currentPage 1 and maxTime "0".
        getdata();
    }

    @Override
    protected void init() {
        from = getIntent().getIntExtra("from", 0);
        if (from == 1) {
            // goodsId is taken only when secKillId is empty, and getdata also checks secKillId
            // first, so a secKillId always wins over a goodsId.
            if(TextUtils.isEmpty(getIntent().getStringExtra("secKillId"))) {
                goodsId = getIntent().getStringExtra("goodsId");
            }
            price = getIntent().getStringExtra("price");
            secKillId = getIntent().getStringExtra("secKillId");
            quantity = getIntent().getStringExtra("quantity");
        } else if (from == 2) {
            reqOrderId = getIntent().getStringExtra("reqOrderId");
        }
        mTitleView = (TitleView) findViewById(R.id.myTitle);
        mSListView = (SwipeRefreshListView) findViewById(R.id.SListView);
        mTitleView.setTitle("我的优惠券");
        // The header holds the redeem field and button and the footer links to the coupon history.
        // Both become rows of the list, which shifts the item positions by one, as handled in the
        // item click listener.
        View headView = LayoutInflater.from(this).inflate(R.layout.view_card_head, null);
        View footView = LayoutInflater.from(this).inflate(R.layout.view_card_foot, null);
        mSListView.getScrollView().addHeaderView(headView);
        mSListView.getScrollView().addFooterView(footView);
        mEtConvert = (EditText) headView.findViewById(R.id.EtConvert);
        mTvConvert = (TextView) headView.findViewById(R.id.TvConvert);
        footView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CardActivity.this, HistoryCardActivity.class);
                startActivity(intent);
            }
        });
        // The adapter starts empty and receives the mode and price from the extras; price stays
        // null unless from is 1.
        mCardAdapter = new CardAdapter(this, new JSONArray(),from,price);
        mSListView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh resets the paging state, so the next response replaces the list
                // instead of being appended to it.
                noData = false;
                currentPage = 1;
                maxTime = "0";
                getdata();
            }
        });
        mSListView.setOnListLoadListener(new OnListLoadListener() {
            @Override
            public void onListLoad() {
                // When the last page came back empty, this only hides the loading footer instead
                // of sending another request.
                if (!noData) {
                    getdata();
                } else {
                    mSListView.setLoading(false);
                }
            }
        });
        mSListView.setAdapter(mCardAdapter);
        mTvConvert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(mEtConvert.getText().toString())) {
                    ToastKit.showToast(CardActivity.this, "请先输入兑换码");
                } else {
                    exChange();
                }
            }
        });
        mSListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header view, so it is skipped and the other positions move
                // down by one: a tap on row 3 reads coupon index 2. In browse mode (from 0), taps
                // do nothing.
                if (from != 0 && position != 0) {
                    position = position - 1;
                    Intent intent = new Intent();
                    JSONArray mJSONArray = mCardAdapter.getData();
                    try {
                        // Only coupons that the server flags with is_allow_use are returned, with
                        // result code 2 and the extras coupon_id and discount_money. A tap on any
                        // other coupon leaves the screen open.
                        if (mJSONArray.getJSONObject(position).getBoolean("is_allow_use")) {
                            intent.putExtra("coupon_id", mJSONArray.getJSONObject(position).getString("coupon_id"));
                            intent.putExtra("discount_money", mJSONArray.getJSONObject(position).getJSONObject("category").getString("discount_money"));
                            setResult(2, intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    private void exChange() {
        ApiParam params = ApiParam.create();
        params.addParam("service", "Coupon.Exchange");
        String userId = "";
        try {
            // If the stored user info has no "user_id", userId stays empty and the request is
            // still sent.
            userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.addParam("userId", userId);
        params.addParam("redeemCode", mEtConvert.getText().toString());
        Api.post("", params, new ApiCallback(this, true) {
            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    // After a successful redeem, the field is cleared and the list reloads from
                    // page 1. The server message is shown whether the redeem worked or not.
                    mEtConvert.setText("");
                    noData = false;
                    currentPage = 1;
                    maxTime = "0";
                    getdata();
                }
                ToastKit.showToast(CardActivity.this, result.getMsg());
            }

            @Override
            public void handleFailure(Exception e, String msg) {

            }
        }, this);
    }

    private void getdata() {
        ApiParam params = ApiParam.create();
        params.addParam("service", "Coupon.GetListByUserId");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.addParam("userId", userId);
        params.addParam("type", "VALID");
        // At most one filter is sent, in this order: secKillId with quantity, then goodsId with
        // quantity, then reqOrderId. Browse mode sends none.
        if(!TextUtils.isEmpty(secKillId)) {
            params.addParam("secKillId", secKillId);
            params.addParam("quantity",quantity);
        }else if(!TextUtils.isEmpty(goodsId)){
            params.addParam("goodsId", goodsId);
            params.addParam("quantity",quantity);
        } else if(!TextUtils.isEmpty(reqOrderId)){
            params.addParam("reqOrderId",reqOrderId);
        }
        params.addParam("currentPage", currentPage);
        params.addParam("pageSize", 10);
        params.addParam("maxTime", maxTime);
        Api.post("", params, new ApiCallback(this, true) {
            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        // The max_time from this response is kept for the next request, whether or
                        // not this page contains any coupons.
                        maxTime = result.getdata().getJSONObject("info").getString("max_time");
                        JSONArray mJSONArray = result.getdata().getJSONObject("info").getJSONArray("coupon_list");
                        // Page 1 replaces the adapter data and later pages are appended. An empty
                        // later page sets noData and returns early, so currentPage does not go up.
                        if (currentPage == 1) {
                            mCardAdapter.setData(mJSONArray);
                        } else {
                            if (mJSONArray.length() > 0) {
                                mCardAdapter.appendData(mJSONArray);
                            } else {
                                noData = true;
                                mSListView.setRefreshing(false);
                                mSListView.setLoading(false);
                                return;
                            }
                        }
                        mSListView.setRefreshing(false);
                        mSListView.setLoading(false);
                        // For example, after a successful first load currentPage goes from 1 to 2,
                        // and the next load-more asks for page 2.
                        currentPage++;
                        noData = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A non-zero code stops both spinners and shows the server message, without
                    // changing the paging state.
                    mSListView.setRefreshing(false);
                    mSListView.setLoading(false);
                    ToastKit.showToast(CardActivity.this, result.getMsg());
                }
            }

            @Override
            public void handleFailure(Exception e, String msg) {
                // A failed request only stops the spinners. The paging state is left as it was, so
                // the next load-more asks for the same page again.
                mSListView.setRefreshing(false);
                mSListView.setLoading(false);
            }
        }, this);
    }

}
