/*
 * Searches the user's orders by keyword and pages the results into a pull-to-refresh list, keeping
 * a saved history of past keywords. Three triggers start a search: the keyboard's search key, the
 * IvS button and a tap on a history entry. Each one records the keyword with changeHistory, hides
 * the keyboard, resets the paging fields and calls getData. currentPage, maxTime and noData are
 * shared between getData's callback and the refresh and load-more listeners, which page forward
 * from them. The screen switches between the history list and the result list by toggling
 * visibilities together with the back and cancel controls.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cysalio.buygo.Adapter.HistoryAdapter;
import com.cysalio.buygo.Adapter.OrderSearchAdapter;
import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.RefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderSearchActivity extends BaseActivity implements View.OnClickListener{
    private TextView mTvCancel;            //取消文字
    private ImageView mIvBack;             //返回按钮
    private ImageView mIvS;
    /**
     * Clears the input. The TextWatcher shows it only while the field has text.
     */
    private ImageView mIvDelete;
    private EditText mEtContent;           //输入搜索内容
    private ListView mLvHistory;            //搜索历史，热搜
    private ListView mLvOrder;             //搜索历史列表中点击或者按钮后显示的订单列表
    private TextView mTvClear;             //搜索历史list的清空按钮
    /**
     * Saved search keywords. They are loaded in init, replaced by changeHistory and by the clear
     * button, and shown in mLvHistory one row below its header.
     */
    private JSONArray array;
    /**
     * getData sends 0 as SHOPPING, 1 as TASK and any other value as REQUIREMENT.
     */
    private int type=0;                   //用于判断哪个订单列表 商品订单:0，任务订单:1，求购订单:2
    private RefreshLayout mRFlay;
    private OrderSearchAdapter mOrderSearchAdapter;
    private HistoryAdapter mHistoryAdapter;
    private InputMethodManager manager;
    /**
     * Next page to request. It is reset to 1 for each new keyword or refresh and incremented only
     * after a page that loaded rows.
     */
    private int currentPage=1;
    /**
     * Set when a later page comes back empty, so load-more stops calling getData until a refresh
     * or a loaded page clears it.
     */
    private Boolean noData=false;
    /**
     * Value returned by the server with each page and sent back with the next request. It is reset
     * to "0" whenever paging restarts.
     */
    private String maxTime="0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout and keyboard manager are set before the base onCreate. init() relies on both:
        // it calls findViewById, and its listeners hide the keyboard through manager.
        setContentView(R.layout.activity_order_search);
        manager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void init() {
        // With no "type" extra, the screen searches requirement orders (2).
        type = getIntent().getIntExtra("type", 2);
        mTvCancel = (TextView) findViewById(R.id.TvCancel);
        mIvBack = (ImageView) findViewById(R.id.IvBack);
        mIvS = (ImageView) findViewById(R.id.IvS);
        mIvDelete = (ImageView) findViewById(R.id.IvDelete);
        mEtContent = (EditText) findViewById(R.id.EtContent);
        mLvHistory = (ListView) findViewById(R.id.LvHistory);
        mLvOrder = (ListView) findViewById(R.id.LvOrder);
        mRFlay = (RefreshLayout) findViewById(R.id.RFLay);
        mTvCancel.setOnClickListener(this);
        mOrderSearchAdapter = new OrderSearchAdapter(this,new JSONArray());
        mIvBack.setOnClickListener(this);
        mIvDelete.setOnClickListener(this);
        mIvS.setOnClickListener(this);
        //监听软键盘搜索按钮
        mEtContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The search key is consumed even when the field is empty, so the IME does not
                // fall back to its default handling. In that case no request is sent.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!TextUtils.isEmpty(mEtContent.getText().toString())) {
                        changeHistory(mEtContent.getText().toString());
                        manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        mIvBack.setVisibility(View.VISIBLE);
                        mTvCancel.setVisibility(View.GONE);
                        currentPage=1;
                        maxTime="0";
                        getData();
                    }
                    return true;
                }
                return false;
            }
        });
        //监听输入框里面内容的变化 随时改变x的显示与隐藏
        mEtContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(mEtContent.getText())) {
                    mIvDelete.setVisibility(View.GONE);
                } else {
                    mIvDelete.setVisibility(View.VISIBLE);
                }

            }
        });
        //为搜索框添加点击事件 点击后更换布局和listview显示
        mEtContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // array is loaded later in init, but before the field can be clicked. An empty
                // history stays hidden here.
                if (array.length() == 0) {
                    mLvHistory.setVisibility(View.GONE);
                } else {
                    mLvHistory.setVisibility(View.VISIBLE);
                }
                mIvBack.setVisibility(View.GONE);
                mTvCancel.setVisibility(View.VISIBLE);
                mRFlay.setVisibility(View.GONE);
            }
        });
        // The history list gets a header and a footer. Item positions are therefore shifted by one
        // against array, and the footer holds the clear button.
        View headView = (View) LayoutInflater.from(this).inflate(R.layout.view_history_head, null);
        View footView = (View) LayoutInflater.from(this).inflate(R.layout.view_history_foot, null);
        mTvClear = (TextView) footView.findViewById(R.id.TvClear);
        mLvHistory.addHeaderView(headView);
        mLvHistory.addFooterView(footView);
        mHistoryAdapter = new HistoryAdapter(this);
        mLvHistory.setAdapter(mHistoryAdapter);
        array = SharedPreferencesKit.getJsonArray(this, Const.HISTORY);
        changeListHisView(array);
        mTvClear.setOnClickListener(this);
        //当手指按在搜索历史列表的时候收起键盘
        mLvHistory.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The keyboard is hidden only on the initial touch. The getCurrentFocus and
                // window-token checks prevent a call without a focused window.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (OrderSearchActivity.this.getCurrentFocus()!=null) {
                        if (OrderSearchActivity.this.getCurrentFocus().getWindowToken() != null) {
                            manager.hideSoftInputFromWindow(OrderSearchActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                }
                // Returning false lets the list still scroll and deliver item clicks.
                return false;
            }
        });
        //给历史记录里面的每一项添加点击事件
        mLvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // Position i - 1 skips the header row. For example, the first keyword at
                    // position 1 reads array.get(0).
                    String value=array.get(i - 1).toString();
                    mEtContent.setText(value);
                    changeHistory(value);
                    //输入法隐藏
                    manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    mIvBack.setVisibility(View.VISIBLE);
                    mTvCancel.setVisibility(View.GONE);
                    currentPage=1;
                    maxTime="0";
                    getData();
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });
       mRFlay.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
           @Override
           public void onRefresh() {
               // With no keyword there is nothing to reload, so only the spinner is stopped.
               if(TextUtils.isEmpty(mEtContent.getText().toString())){
                   mRFlay.setRefreshing(false);
               }else{
                   noData=false;
                   currentPage=1;
                   maxTime="0";
                   getData();
               }
           }
       });
        mRFlay.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // Once a later page has come back empty, further load-more gestures just end the
                // loading state.
                if(noData){
                    mRFlay.setLoading(false);
                }else{
                    getData();
                }

            }
        });
        mLvOrder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // The adapter's view type picks the detail screen: 0 opens
                    // OrderDetailsActivity with the order id and position, 1 opens
                    // MyBuyOrderInfoupActivity and 2 opens MyTaskOrderInforupActivity. The result
                    // list has no header, so i indexes the adapter data directly.
                    if (mOrderSearchAdapter.getItemViewType(i) == 0) {
                        Intent intent = new Intent(OrderSearchActivity.this, OrderDetailsActivity.class);
                        intent.putExtra("goods_order_id", mOrderSearchAdapter.getData().getJSONObject(i).getString("order_id"));
                        intent.putExtra("position", i);
                        startActivity(intent);
                    } else if (mOrderSearchAdapter.getItemViewType(i) == 1) {
                        Intent intent = new Intent(OrderSearchActivity.this, MyBuyOrderInfoupActivity.class);
                        intent.putExtra("reqOrderId", mOrderSearchAdapter.getData().getJSONObject(i).getString("order_id"));
                        startActivity(intent);
                    } else if (mOrderSearchAdapter.getItemViewType(i) == 2) {
                        Intent intent = new Intent(OrderSearchActivity.this, MyTaskOrderInforupActivity.class);
                        intent.putExtra("reqOrderId", mOrderSearchAdapter.getData().getJSONObject(i).getString("order_id"));
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     *为历史搜索list添加显示文字（需要搜索的内容）
     * @param jsonArray
     */
    private void changeListHisView(JSONArray jsonArray) {
        // The history list is hidden whenever there are no keywords, and the adapter always
        // receives the current array.
        if (jsonArray.length() > 0) {
            mLvHistory.setVisibility(View.VISIBLE);
        } else {
            mLvHistory.setVisibility(View.GONE);
        }
        mHistoryAdapter.setData(jsonArray);
    }
    //改变历史栈里面的数据
    private void changeHistory(String valuse) {
        // array.length() is read on every pass because array is replaced inside the loop. An entry
        // equal to the new keyword is passed for removal, and so is index 19 when the loop reaches
        // it.
        for (int i = 0; i < array.length(); i++) {
            try {
                if (array.get(i).toString().equals(valuse)) {
                    array = CommonUtils.removeJSONArrayString(array, i);
                } else if (i == 19) {
                    array = CommonUtils.removeJSONArrayString(array, 19);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // The new keyword is then added at the front through CommonUtils.addStringInTop and saved
        // under Const.HISTORY, so it survives restarts and reloads in init.
        array = CommonUtils.addStringInTop(array, valuse);
        SharedPreferencesKit.putJsonArray(this, Const.HISTORY, array);
        changeListHisView(array);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Returns to the history view and keeps the typed keyword. Unlike a tap on the field,
            // this shows the history list even when it is empty.
            case R.id.IvBack:
                mIvBack.setVisibility(View.GONE);
                mTvCancel.setVisibility(View.VISIBLE);
                mLvHistory.setVisibility(View.VISIBLE);
                mRFlay.setVisibility(View.GONE);
                break;
            case R.id.IvDelete:
                // Clearing the text also hides this delete icon through the TextWatcher.
                mEtContent.setText("");
                mIvBack.setVisibility(View.GONE);
                mTvCancel.setVisibility(View.VISIBLE);
                mLvHistory.setVisibility(View.VISIBLE);
                mRFlay.setVisibility(View.GONE);
                break;
            case R.id.IvS:
                // Same sequence as the keyboard search key: record the keyword, hide the keyboard,
                // restart paging at page 1 and request.
                if (!TextUtils.isEmpty(mEtContent.getText().toString())) {
                    changeHistory(mEtContent.getText().toString());
                    manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    mIvBack.setVisibility(View.VISIBLE);
                    mTvCancel.setVisibility(View.GONE);
                    currentPage=1;
                    maxTime="0";
                    getData();
                }

                break;
            case R.id.TvCancel:
                finish();
                break;
            case R.id.TvClear:
                //清空搜索历史
                array = new JSONArray();
                SharedPreferencesKit.putJsonArray(this, Const.HISTORY, array);
                changeListHisView(array);
                break;
        }

    }
    /**
     * 获取接口
     */
    private void getData() {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Order.Search");
        // userId stays empty if the stored "userinfor" object has no "user_id". The request is
        // still sent.
        String userId = "";
        try {
            JSONObject jsonObject = SharedPreferencesKit.getJsonObject(this, "userinfor");
            userId = jsonObject.getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        // Maps the screen's type to the server's order category.
        if (type == 0) {
            param.addParam("type", "SHOPPING");
        } else if (type == 1) {
            param.addParam("type", "TASK");
        } else {
            param.addParam("type", "REQUIREMENT");
        }
        // The keyword is read from the field at request time, so load-more pages use whatever text
        // is currently shown.
        param.addParam("keyword", mEtContent.getText().toString());
        param.addParam("currentPage", currentPage);
        // Ten orders per page.
        param.addParam("pageSize",  10);
        param.addParam("maxTime", maxTime);
        Api.post("", param, new ApiCallback(this) {

            @Override
            public void handleFailure(Exception e, String error) {
                mRFlay.setRefreshing(false);
                mRFlay.setLoading(false);
            }

            @Override
            public void handleSuccess(ApiResult apiResult) {
                // Any code other than 0 shows the server's message, stops the spinners and leaves
                // the paging state unchanged.
                if (apiResult.getCode() == 0) {
                    // A successful response always switches from history to the result list.
                    mLvHistory.setVisibility(View.GONE);
                    mRFlay.setVisibility(View.VISIBLE);
                    try {
                        // maxTime is saved before the list is parsed, so the next page sends the
                        // value from this response.
                        maxTime=apiResult.getdata().getJSONObject("info").getString("max_time");
                        JSONArray mJSONArray = apiResult.getdata().getJSONObject("info").getJSONArray("order_list");
                        // Page 1 replaces the adapter's data and reattaches it to the list, which
                        // also covers the first search, when mLvOrder has no adapter yet.
                        if(currentPage==1){
                            mOrderSearchAdapter.setData(mJSONArray);
                            mLvOrder.setAdapter(mOrderSearchAdapter);
                        }else{
                            if (mJSONArray.length() > 0) {
                                mOrderSearchAdapter.appendData(mJSONArray);
                            } else {
                                // An empty later page returns before currentPage++, so the page
                                // number stays where it was and only noData changes.
                                noData=true;
                                mRFlay.setRefreshing(false);
                                mRFlay.setLoading(false);
                                return;
                            }
                        }
                        mRFlay.setRefreshing(false);
                        mRFlay.setLoading(false);
                        // For example, after a new search loads page 1, currentPage becomes 2, and
                        // the next load-more asks for page 2.
                        currentPage++;
                        noData=false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    mRFlay.setRefreshing(false);
                    mRFlay.setLoading(false);
                    ToastKit.showShort(OrderSearchActivity.this, apiResult.getMsg());
                }
            }
        }, this);
    }

}
