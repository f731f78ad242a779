/*
 * Runs the search screen: it shows hot keywords, a saved search history and four tabbed result
 * pages for goods, requests, posts and users. Every search path (keyboard search key, search icon,
 * hot keyword, history row) records the keyword in history, hides the keyboard, swaps the cancel
 * button for a back button and calls getData, which fills all four fragments from one response.
 * The field array is the in-memory copy of the persisted history, and type mirrors the selected
 * pager page, with the underline views mv1 to mv4 marking it.
 */
package com.cysalio.buygo.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysalio.buygo.Adapter.HistoryAdapter;
import com.cysalio.buygo.Adapter.MyFragmentPagerAdapter;
import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseFragmentActivity;
import com.cysalio.buygo.fragment.SearchGoodFragment;
import com.cysalio.buygo.fragment.SearchNoteFragment;
import com.cysalio.buygo.fragment.SearchOrderFragment;
import com.cysalio.buygo.fragment.SearchUserFragment;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.FlowLayout;
import com.zhy.autolayout.AutoLinearLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索界面
 */
public class SearchActivity extends BaseFragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private TextView mTvCancel;
    private ImageView mIvBack;
    private ImageView mIvS;
    private ImageView mIvDelete;
    private EditText mEtContent;
    private ListView mLvHistory;
    private TextView mTvClear;
    private FlowLayout mFLay;

    private ViewPager mVpSearch;
    private AutoLinearLayout mLayHistory;
    private AutoLinearLayout mResultLay;
    private AutoLinearLayout mLayHotSrarch;
    private RelativeLayout mRlayGoods, mRlayOrder, mRlayNote, mRlayUser;
    private TextView mTvGoodNumber, mTvOrderNumber, mTvNoteNumber, mTvUserNumber;
    private View mv1, mv2, mv3, mv4;

    private HistoryAdapter mHistoryAdapter;
    private MyFragmentPagerAdapter myFragmentPagerAdapter;

    private InputMethodManager manager;

    private SearchGoodFragment mSearchGoodFragment;
    private SearchOrderFragment mSearchOrderFragment;
    private SearchNoteFragment mSearchNoteFragment;
    private SearchUserFragment mSearchUserFragment;

    private ArrayList<Fragment> mFragments;

    /**
     * Search history as a JSON array of strings, most recent first; loaded in init and replaced on
     * every change, so it must be read back from this field rather than cached elsewhere.
     */
    private JSONArray array;

    private String maxTime;
    //商品 0 求购 1 帖子 2 用户 3
    int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Kept for hiding the soft keyboard after a search starts or when the history area is
        // touched.
        manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        init();
        gethotSearch();
    }

    /**
     * 热门搜索
     */
    private void gethotSearch() {

        // Asks the server for the hot keyword list; the panel stays in its layout default
        // visibility unless at least one keyword arrives.
        ApiParam param = ApiParam.create();
        param.addParam("service", "Config.GetList");

        Api.post("", param, new ApiCallback(this) {
            @Override
            public void handleSuccess(ApiResult result) {

                if (result.getCode() == 0) {

                    try {
                        // The keywords come as a JSON array encoded inside the string field
                        // configs of the first info entry, so it is parsed a second time below.
                        String configsArray = result.getdata().getJSONArray("info").getJSONObject(0).getString("configs");
                        JSONArray array = new JSONArray(configsArray);
                        if (array.length() > 0) {
                            mLayHotSrarch.setVisibility(View.VISIBLE);
                            LayoutInflater mInflater = LayoutInflater.from(SearchActivity.this);
                            for (int i = 0; i < array.length(); i++) {
                                // Inflated with mFLay as parent but not attached, so layout params
                                // come from the flow layout and the view is added explicitly
                                // afterwards.
                                TextView tv = (TextView) mInflater.inflate(R.layout.hot_text, mFLay, false);
                                tv.setText(array.getString(i));
                                // The keyword is stored as the tag so the shared click handler can
                                // read it back from whichever view was tapped.
                                tv.setTag(array.getString(i));
                                tv.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // The text must be set before getData, because getData
                                        // takes the keyword from the edit box, not from the tag.
                                        mEtContent.setText(v.getTag().toString());
                                        changeHistory(mEtContent.getText().toString());
                                        manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                                InputMethodManager.HIDE_NOT_ALWAYS);
                                        mIvBack.setVisibility(View.VISIBLE);
                                        mTvCancel.setVisibility(View.GONE);
                                        getData();
                                    }
                                });
                                mFLay.addView(tv);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // A non-zero code only shows the server message; network failures below are
                    // ignored, leaving the hot panel hidden.
                    ToastKit.showShort(SearchActivity.this, result.getMsg());
                }
            }

            @Override
            public void handleFailure(Exception e, String msg) {

            }
        }, this);

    }

    /**
     * Builds the pager, wires every listener and loads history; the fragment order here fixes the
     * page indices 0 to 3 that type, onClick and onPageSelected all rely on.
     */
    private void init() {

        mFragments = new ArrayList<Fragment>();
        mSearchGoodFragment = new SearchGoodFragment();
        mSearchOrderFragment = new SearchOrderFragment();
        mSearchNoteFragment = new SearchNoteFragment();
        mSearchUserFragment = new SearchUserFragment();
        mFragments.add(mSearchGoodFragment);
        mFragments.add(mSearchOrderFragment);
        mFragments.add(mSearchNoteFragment);
        mFragments.add(mSearchUserFragment);
        mTvCancel = (TextView) findViewById(R.id.TvCancel);
        mIvBack = (ImageView) findViewById(R.id.IvBack);
        mIvS = (ImageView) findViewById(R.id.IvS);
        mIvDelete = (ImageView) findViewById(R.id.IvDelete);
        mEtContent = (EditText) findViewById(R.id.EtContent);
        mLvHistory = (ListView) findViewById(R.id.LvHistory);
        mFLay = (FlowLayout) findViewById(R.id.FLay);
        mRlayGoods = (RelativeLayout) findViewById(R.id.RlayGoods);
        mRlayOrder = (RelativeLayout) findViewById(R.id.RlayOrder);
        mRlayNote = (RelativeLayout) findViewById(R.id.RlayNote);
        mRlayUser = (RelativeLayout) findViewById(R.id.RlayUser);
        mTvGoodNumber = (TextView) findViewById(R.id.TvGoodNumber);
        mTvOrderNumber = (TextView) findViewById(R.id.TvOrderNumber);
        mTvNoteNumber = (TextView) findViewById(R.id.TvNoteNumber);
        mTvUserNumber = (TextView) findViewById(R.id.TvUserNumber);
        mVpSearch = (ViewPager) findViewById(R.id.VpSearch);
        mLayHistory = (AutoLinearLayout) findViewById(R.id.LayHistory);
        mResultLay = (AutoLinearLayout) findViewById(R.id.ResultLay);
        mLayHotSrarch = (AutoLinearLayout) findViewById(R.id.LayHotSrarch);

        myFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), mFragments);
        mVpSearch.setAdapter(myFragmentPagerAdapter);
        mVpSearch.setOnPageChangeListener(this);
        // With four pages, a limit of 3 keeps every page within range of any selected one, so none
        // of the four fragments is destroyed while switching tabs.
        mVpSearch.setOffscreenPageLimit(3);
        mVpSearch.setCurrentItem(0);
        mv1 = findViewById(R.id.v1);
        mv2 = findViewById(R.id.v2);
        mv3 = findViewById(R.id.v3);
        mv4 = findViewById(R.id.v4);

        mRlayGoods.setOnClickListener(this);
        mRlayOrder.setOnClickListener(this);
        mRlayNote.setOnClickListener(this);
        mRlayUser.setOnClickListener(this);
        mTvCancel.setOnClickListener(this);
        mIvBack.setOnClickListener(this);
        mIvDelete.setOnClickListener(this);
        mIvS.setOnClickListener(this);
        mEtContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the search action is handled; it is consumed even when the box is empty, so
                // an empty query does nothing instead of falling through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!TextUtils.isEmpty(mEtContent.getText().toString())) {
                        changeHistory(mEtContent.getText().toString());
                        manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                        mIvBack.setVisibility(View.VISIBLE);
                        mTvCancel.setVisibility(View.GONE);
                        getData();
                    }
                    return true;
                }
                return false;
            }
        });
        mEtContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is shown exactly when the box has text.
                if (TextUtils.isEmpty(mEtContent.getText())) {
                    mIvDelete.setVisibility(View.GONE);
                } else {
                    mIvDelete.setVisibility(View.VISIBLE);
                }
            }
        });
        mEtContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the box returns to the history view; the history list is hidden when
                // there is nothing saved, e.g. after TvClear.
                mResultLay.setVisibility(View.GONE);
                mLayHistory.setVisibility(View.VISIBLE);
                if (array.length() == 0) {
                    mLvHistory.setVisibility(View.GONE);
                } else {
                    mLvHistory.setVisibility(View.VISIBLE);
                }
                mIvBack.setVisibility(View.GONE);
                mTvCancel.setVisibility(View.VISIBLE);
            }
        });

        // Header and footer are inflated without a parent because ListView adds them itself.
        View headView = LayoutInflater.from(this).inflate(R.layout.view_history_head, null);
        View footView = LayoutInflater.from(this).inflate(R.layout.view_history_foot, null);

        mTvClear = (TextView) footView.findViewById(R.id.TvClear);

        // The header takes list position 0, which is why the item click handler subtracts one to
        // index the history array.
        mLvHistory.addHeaderView(headView);
        mLvHistory.addFooterView(footView);

        mHistoryAdapter = new HistoryAdapter(this);
        mLvHistory.setAdapter(mHistoryAdapter);

        // History must be loaded before changeListHisView, which reads its length to decide the
        // list visibility.
        array = SharedPreferencesKit.getJsonArray(this, Const.HISTORY);

        changeListHisView(array);

        mTvClear.setOnClickListener(this);

        mLayHistory.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Hides the keyboard on touch-down anywhere in the history area; returning false
                // lets the list and its children still receive the touch.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                        manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                return false;
            }
        });

        mLvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    // Position 1 is the first history entry because of the header, so position - 1
                    // maps back to array.
                    String s = array.get(position - 1).toString();
                    mEtContent.setText(s);
                    changeHistory(s);
                    manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    mIvBack.setVisibility(View.VISIBLE);
                    mTvCancel.setVisibility(View.GONE);
                    getData();
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });
    }

    /**
     * Runs one search for the current box text across all four categories and hands each fragment
     * its first page of 20 results.
     */
    private void getData() {

        ApiParam param = ApiParam.create();
        String userId = "";
        param.addParam("service", "Search.Search");
        try {
            userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // When no user id could be read, the fixed id 2 is sent instead of an empty value.
        if (TextUtils.isEmpty(userId)) {
            userId = "2";
        }

        param.addParam("userId", userId);
        // Type all returns every category in one response; currentPage 1 and maxTime 0 request the
        // first page, and each fragment later receives its own max_time for further paging.
        param.addParam("type", "all");
        param.addParam("keyword", mEtContent.getText().toString());
        param.addParam("currentPage", 1);
        param.addParam("pageSize", 20);
        param.addParam("maxTime", "0");

        Api.post("", param, new ApiCallback(this) {
            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {

                    // Results replace the history panel only on success; on an error code the
                    // history stays visible and a toast shows the message.
                    mLayHistory.setVisibility(View.GONE);
                    mResultLay.setVisibility(View.VISIBLE);
                    try {
                        JSONObject resultobj = result.getdata().getJSONObject("info");
                        int good = resultobj.getJSONObject("goods").getInt("max_count");
                        // The goods count shown on the tab adds the topic entries to the goods
                        // max_count, e.g. 12 goods and 3 topics show as ·15.
                        int goodtopic = resultobj.getJSONArray("goods_topic").length();
                        int sum = good + goodtopic;
                        mTvGoodNumber.setText("·" + sum);
                        // Each fragment also gets the keyword, taken again from the edit box, so
                        // it matches the query just sent.
                        mSearchGoodFragment.setDefultData(resultobj.getJSONObject("goods").getJSONArray("goods_list"),
                                resultobj.getJSONObject("goods").getJSONArray("recommendations"),
                                resultobj.getJSONArray("goods_topic"),
                                resultobj.getJSONObject("goods").getString("max_time"), mEtContent.getText().toString());
                        mTvOrderNumber.setText("·" + resultobj.getJSONObject("requirement").getInt("max_count"));
                        mSearchOrderFragment.setDefultData(resultobj.getJSONObject("requirement").getJSONArray("requirement_list"),
                                resultobj.getJSONObject("requirement").getJSONArray("recommendations"),
                                resultobj.getJSONObject("requirement").getString("max_time"), mEtContent.getText().toString());
                        mTvNoteNumber.setText("·" + resultobj.getJSONObject("post").getInt("max_count"));
                        mSearchNoteFragment.setDefultData(resultobj.getJSONObject("post").getJSONArray("post_list"),
                                resultobj.getJSONObject("post").getJSONArray("recommendations"),
                                resultobj.getJSONObject("post").getString("max_time"), mEtContent.getText().toString());
                        mTvUserNumber.setText("·" + resultobj.getJSONObject("user").getInt("max_count"));
                        mSearchUserFragment.setDefultData(resultobj.getJSONObject("user").getJSONArray("user_list"),
                                resultobj.getJSONObject("user").getString("max_time"), mEtContent.getText().toString());

                        // Opens the first category with results, checked in the order goods,
                        // requests, posts, users; e.g. counts 0, 0, 4, 2 select page 2. If all are
                        // zero, the current page and type are left as they were.
                        if (sum > 0) {
                            mVpSearch.setCurrentItem(0);
                            type = 0;
                        } else if (resultobj.getJSONObject("requirement").getInt("max_count") > 0) {
                            mVpSearch.setCurrentItem(1);
                            type = 1;
                        } else if (resultobj.getJSONObject("post").getInt("max_count") > 0) {
                            mVpSearch.setCurrentItem(2);
                            type = 2;
                        } else if (resultobj.getJSONObject("user").getInt("max_count") > 0) {
                            mVpSearch.setCurrentItem(3);
                            type = 3;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    ToastKit.showShort(SearchActivity.this, result.getMsg());
                }
            }

            @Override
            public void handleFailure(Exception e, String msg) {

            }
        }, this);
    }


    /**
     * Shows the list only when history is non-empty and always pushes the array to the adapter, so
     * an empty array also clears the rows.
     */
    private void changeListHisView(JSONArray array) {

        if (array.length() > 0) {
            mLvHistory.setVisibility(View.VISIBLE);
        } else {
            mLvHistory.setVisibility(View.GONE);

        }
        mHistoryAdapter.setData(array);
    }

    /**
     * Moves content to the top of the history and persists it: each entry equal to content, and
     * the entry at index 19 when reached, is passed to removeJSONArrayString, the returned array
     * replaces the field, then content is put in front. E.g. history a, b with search b: b is
     * removed at i = 1, then b is added first, giving b, a. The index 19 removal keeps a full list
     * at most 20 entries after the insert.
     */
    private void changeHistory(String content) {

        for (int i = 0; i < array.length(); i++) {
            try {
                if (array.get(i).toString().equals(content)) {
                    array = CommonUtils.removeJSONArrayString(array, i);
                } else if (i == 19) {
                    array = CommonUtils.removeJSONArrayString(array, 19);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        array = CommonUtils.addStringInTop(array, content);
        // Saved immediately so the history survives the activity being closed.
        SharedPreferencesKit.putJsonArray(this, Const.HISTORY, array);

        changeListHisView(array);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.TvCancel:
                finish();
                break;
            case R.id.IvS:
                // Same sequence as the keyboard search key: record history, hide keyboard, show
                // back, then query.
                if (!TextUtils.isEmpty(mEtContent.getText().toString())) {
                    changeHistory(mEtContent.getText().toString());
                    manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    mIvBack.setVisibility(View.VISIBLE);
                    mTvCancel.setVisibility(View.GONE);
                    getData();
                }
                break;
            case R.id.IvDelete:
                // Clearing the text fires the text watcher, which hides this delete icon; the
                // screen also drops back to history.
                mEtContent.setText("");
                mIvBack.setVisibility(View.GONE);
                mTvCancel.setVisibility(View.VISIBLE);
                mLayHistory.setVisibility(View.VISIBLE);
                mResultLay.setVisibility(View.GONE);
                break;
            // Back leaves the typed keyword in place and only returns to the history view.
            case R.id.IvBack:
                mIvBack.setVisibility(View.GONE);
                mTvCancel.setVisibility(View.VISIBLE);
                mLayHistory.setVisibility(View.VISIBLE);
                mResultLay.setVisibility(View.GONE);
                break;
            case R.id.TvClear:
                // A fresh empty array replaces the field and the saved value, so later history
                // additions start from nothing.
                array = new JSONArray();
                SharedPreferencesKit.putJsonArray(this, Const.HISTORY, array);
                changeListHisView(array);
                break;
            case R.id.RlayOrder:
                // The type check skips work when the tab is already selected; setCurrentItem also
                // triggers onPageSelected, which repeats the underline update and sets type.
                if (type != 1) {
                    clearAll();
                    mv2.setBackgroundResource(R.color.colorsend);
                    mVpSearch.setCurrentItem(1);
                    type = 1;
                }
                break;
            case R.id.RlayGoods:
                if (type != 0) {
                    clearAll();
                    mv1.setBackgroundResource(R.color.colorsend);
                    mVpSearch.setCurrentItem(0);
                    type = 0;
                }
                break;
            case R.id.RlayNote:
                if (type != 2) {
                    clearAll();
                    mv3.setBackgroundResource(R.color.colorsend);
                    mVpSearch.setCurrentItem(2);
                    type = 2;
                }
                break;
            case R.id.RlayUser:
                if (type != 3) {
                    clearAll();
                    mv4.setBackgroundResource(R.color.colorsend);
                    mVpSearch.setCurrentItem(3);
                    type = 3;
                }
                break;
        }
    }

    /**
     * Resets all four underlines to the unselected color; callers then highlight one, so exactly
     * one is marked.
     */
    private void clearAll() {
        mv1.setBackgroundResource(R.color.colorwrite);
        mv2.setBackgroundResource(R.color.colorwrite);
        mv3.setBackgroundResource(R.color.colorwrite);
        mv4.setBackgroundResource(R.color.colorwrite);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        switch (position) {
            case 0:
                clearAll();
                type = 0;
                mv1.setBackgroundResource(R.color.colorsend);
                break;
            case 1:
                clearAll();
                type = 1;
                mv2.setBackgroundResource(R.color.colorsend);
                break;
            case 2:
                clearAll();
                type = 2;
                mv3.setBackgroundResource(R.color.colorsend);
                break;
            case 3:
                clearAll();
                type = 3;
                mv4.setBackgroundResource(R.color.colorsend);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
