/*
 * Shows a two-column staggered feed of follow-hall requirements under banner and seckill headers,
 * all fetched from the server and handed to FollowHallListAdapter. The feed pages by currentPage
 * and the server's maxTime: pull-to-refresh and the "freshehome"/"tohome" broadcasts reset both
 * and reload page 1, and scrolling to the last item while moving down fetches the next page.
 * Scroll distance also fades a search bar in or out over 200 px from a baseline taken where the
 * direction turns. A draggable task button is clamped to the screen and snaps to a side. It is
 * shown only for "BIG_V" users. A pending-order badge shows counts up to "999+" and is mirrored to
 * other screens through the "homeredpoint" broadcast.
 */
package com.cysalio.buygo.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysalio.buygo.Adapter.FollowHallListAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.GetTaskActivity;
import com.cysalio.buygo.activity.SearchActivity;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.utils.Util;
import com.cysalio.buygo.view.VpSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 购物大厅（买手跟随大厅)
 */

public class BuyFragmentUp extends Fragment implements View.OnClickListener {
    /**
     * Rows loaded so far: replaced by page 1 and joined with each later non-empty page.
     */
    private JSONArray mJSONArrayRvData;
    private View mViewBack;//底色
    private RecyclerView mRvOrders;
    private VpSwipeRefreshLayout mSwLay;//下拉刷新
    /**
     * Set when a later page comes back empty, which stops load-more until a reset or a successful
     * page clears it.
     */
    private Boolean noData = false; //是否已无更多数据
    /**
     * Next page to request; starts at 1 and rises by one only after a page that loaded rows.
     */
    private int currentPage = 1;
    /**
     * The "max_time" from the last list response, sent back with the next page; returns to "0"
     * whenever paging resets to page 1.
     */
    private String maxTime = "0";
    private ArrayList<Fragment> mFragments;
    private FollowHallListAdapter mFollowHallListAdapter;//适配器
    private LinearLayout mLayAdd;
    private RelativeLayout mRlayGetTask;//进去获取任务页面
    private ImageView mIvClose;
    /**
     * Gates the "addOrder" counter; onPause clears it at the same time it hides mLayAdd.
     */
    private Boolean isShowAdd = false;
    /**
     * Derived in init from the stored finishTimes: true once that count has reached 2.
     */
    private Boolean hasShow = false;
    private FreshenBroadcast mFreshenBroadcast;
    /**
     * Persisted under the key "finishTimes"; the "addOrder" broadcast raises it by one per event,
     * up to 2.
     */
    private int finishTimes;

    private LinearLayout mLaySearch;
    /**
     * Scroll offset that the search bar's fade distance is measured from; it is re-captured when
     * the scroll direction turns.
     */
    private int baseLine = 0;
    /**
     * True while a fade-out is part-way (1 to 199 px from baseLine), so later scroll events keep
     * driving that fade even if the direction flips.
     */
    private Boolean upShowSearch = false;
    /**
     * Mirror of upShowSearch for a fade-in that is part-way.
     */
    private Boolean downShowSearch = false;
    /**
     * Direction of the previous scroll event: 0 after a downward scroll (dy >= 0), 1 after an
     * upward one.
     */
    private int previous = 0;
    private TextView mTvOrderCount;
    private Timer mTimer;
    private TimerTask task2;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //获取广播
        mFreshenBroadcast = new FreshenBroadcast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("freshehome");
        getContext().registerReceiver(mFreshenBroadcast, intentFilter);
        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("tohome");
        getContext().registerReceiver(mFreshenBroadcast, intentFilter1);
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("addOrder");
        getContext().registerReceiver(mFreshenBroadcast, intentFilter2);
        IntentFilter intentFilter3 = new IntentFilter();
        intentFilter3.addAction("orderCountChange");
        getContext().registerReceiver(mFreshenBroadcast, intentFilter3);
        IntentFilter intentFilter4 = new IntentFilter();
        intentFilter4.addAction("freshenlogin");
        getContext().registerReceiver(mFreshenBroadcast, intentFilter4);
        IntentFilter intentFilter5 = new IntentFilter();
        intentFilter5.addAction("loginout");
        getContext().registerReceiver(mFreshenBroadcast, intentFilter5);

        // Starts empty so the first page always has a base array to replace or join with.
        mJSONArrayRvData = new JSONArray();

        mFragments = new ArrayList<>();
        // The timer is cancelled in onDestroy.
        mTimer = new Timer();
        task2 = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(292);
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.fragment_buy_up, container, false);
        mSwLay = (VpSwipeRefreshLayout) view.findViewById(R.id.SwLay);
        mRvOrders = (RecyclerView) view.findViewById(R.id.RvOrders);
        mLaySearch = (LinearLayout) view.findViewById(R.id.LaySearch);
        mViewBack = view.findViewById(R.id.ViewBack);
        mRlayGetTask = (RelativeLayout) view.findViewById(R.id.RlayGetTask);
        mTvOrderCount = (TextView) view.findViewById(R.id.TvOrderCount);
        mViewBack.setAlpha(0);

        // Two vertical columns. The adapter starts with no rows and gets the layout manager too;
        // rows arrive later through setData/appendData, and headers through setTop and
        // setTimeSpike.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mRvOrders.setLayoutManager(layoutManager);
        mFollowHallListAdapter = new FollowHallListAdapter(new JSONArray(), getContext());
        mFollowHallListAdapter.setLayoutManager(layoutManager);
        mLayAdd = (LinearLayout) view.findViewById(R.id.LayAdd);
        mIvClose = (ImageView) view.findViewById(R.id.IvClose);
        mRvOrders.setAdapter(mFollowHallListAdapter);
        // Must run after every view above is found, because it attaches listeners to them and
        // fires requests whose callbacks write into them.
        init();

        return view;
    }

    /**
     * Fires the badge, banner, seckill and first-page requests, checks the user type, then wires
     * the click, refresh, scroll and drag listeners.
     */
    private void init() {
        getOrderCount();
        checkType();
        getTopBanner();
        getTimeSpike();
        getData();
        mIvClose.setOnClickListener(this);
        mLaySearch.setOnClickListener(this);

        // Pull-to-refresh clears the red dot, then resets paging so the getData response takes the
        // page-1 branch and replaces the rows.
        mSwLay.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Intent intent = new Intent("homeredpoint");
                intent.putExtra("needshow", false);
                getContext().sendBroadcast(intent);
                noData = false;
                currentPage = 1;
                maxTime = "0";
                getTopBanner();
                getTimeSpike();
                getData();

            }
        });

        // Load-more runs only when scrolling stops (state 0), the furthest last-visible position
        // over both spans is the last index, and the last move was downward. Example: 20 items
        // with spans ending at 18 and 19 gives max 19 = 20 - 1, so the next page loads unless
        // noData is set.
        mRvOrders.setOnScrollListener(new RecyclerView.OnScrollListener() {
            boolean isSlidingToLast = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                //newState == 0 刚停止滚动 ， 1 手触摸屏幕 ， 2 手离开屏幕
                StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                if (newState == 0) {
                    int[] lastVisiblePositions = manager.findLastVisibleItemPositions(new int[manager.getSpanCount()]);
                    int lastVisiblePos = getMaxElem(lastVisiblePositions);
                    int totalItemCount = manager.getItemCount();
                    if (lastVisiblePos == (totalItemCount - 1) && isSlidingToLast) {
                        if (!noData) {
                            getData();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Zero dy counts as downward, so a still or horizontal event keeps the downward
                // branch.
                isSlidingToLast = dy >= 0;
                // Finishes a fade-out already under way. Example: baseLine 500 and offset 600
                // gives h = 100 and alpha 1 - 100/200 = 0.5. At 700 or more the alpha becomes 0
                // and the flag clears.
                if (upShowSearch) {
                    int top_bottom = mRvOrders.computeVerticalScrollOffset();
                    int h = Math.abs(top_bottom - baseLine);
                    if (h == 0) {
                        mLaySearch.setAlpha(1);
                        upShowSearch = false;
                    } else if (h > 0 && h < 200) {
                        mLaySearch.setAlpha((float) (1 - (h / 200f)));
                        upShowSearch = true;
                    } else {
                        mLaySearch.setAlpha(0);
                        upShowSearch = false;
                    }

                } else if (downShowSearch) {
                    int top_bottom = mRvOrders.computeVerticalScrollOffset();
                    int h = Math.abs(top_bottom - baseLine);
                    if (h == 0) {
                        mLaySearch.setAlpha(0);
                        downShowSearch = false;
                    } else if (h > 0 && h < 200) {
                        mLaySearch.setAlpha((float) ((h / 200f)));
                        downShowSearch = true;
                    } else {
                        mLaySearch.setAlpha(1);
                        downShowSearch = false;
                    }
                } else if (isSlidingToLast) {
                    if (previous == 1 && !downShowSearch) {
                        baseLine = mRvOrders.computeVerticalScrollOffset();
                    }
                    int top_bottom = mRvOrders.computeVerticalScrollOffset();
                    int h = Math.abs(top_bottom - baseLine);
                    if (h == 0) {
                        mLaySearch.setAlpha(1);
                        upShowSearch = false;
                    } else if (h > 0 && h < 200) {
                        mLaySearch.setAlpha((float) (1 - (h / 200f)));
                        upShowSearch = true;
                    } else {
                        mLaySearch.setAlpha(0);
                        upShowSearch = false;
                    }
                } else {
                    if (previous == 0 && !upShowSearch) {
                        baseLine = mRvOrders.computeVerticalScrollOffset();
                    }
                    int top_bottom = mRvOrders.computeVerticalScrollOffset();
                    int h = Math.abs(top_bottom - baseLine);
                    if (h == 0) {
                        mLaySearch.setAlpha(0);
                        downShowSearch = false;
                    } else if (h > 0 && h < 200) {
                        mLaySearch.setAlpha((float) ((h / 200f)));
                        downShowSearch = true;
                    } else {
                        mLaySearch.setAlpha(1);
                        downShowSearch = false;
                    }
                }
                //如果大于0，就是往上。否则往下滑
                if (isSlidingToLast) {
                    previous = 0;
                } else {
                    previous = 1;
                }
            }


        });
        // The stored count is read with a default of 0, so a first run gives hasShow false.
        finishTimes = SharedPreferencesKit.getInt(getContext(), "finishTimes", 0);
        if (finishTimes < 2) {
            hasShow = false;
        } else {
            hasShow = true;
        }
        mRlayGetTask.setOnClickListener(this);
        // Drag handler: coordinates are raw screen values, and the screen size is read once, when
        // the listener is created.
        mRlayGetTask.setOnTouchListener(new View.OnTouchListener() {
            int lastX, lastY;
            long startTime;
            DisplayMetrics dm = getResources().getDisplayMetrics();
            final int screenWidth = dm.widthPixels;
            final int screenHeight = dm.heightPixels;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int ea = event.getAction();
                switch (ea) {
                    case MotionEvent.ACTION_DOWN:
                        //当手指按下的时候
                        startTime = System.currentTimeMillis();
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        //移动到需要的距离，则图片与手指实时移动，形成拖拽的效果
                        int dx = (int) event.getRawX() - lastX;
                        int dy = (int) event.getRawY() - lastY;
                        int left = v.getLeft() + dx;
                        int top = v.getTop() + dy;
                        int right = v.getRight() + dx;
                        int bottom = v.getBottom() + dy;
                        if (left < 0) {
                            left = 0;
                            right = left + v.getWidth();
                        }
                        if (right > screenWidth) {
                            right = screenWidth;
                            left = right - v.getWidth();
                        }
                        if (top < Util.dip2px(getContext(), 44)) {
                            top = Util.dip2px(getContext(), 44);
                            bottom = top + v.getHeight();
                        }
                        if (bottom > screenHeight - Util.dip2px(getContext(), 72)) {
                            bottom = screenHeight - Util.dip2px(getContext(), 72);
                            top = bottom - v.getHeight();
                        }
                        v.layout(left, top, right, bottom);
                        // The reference point is updated after each move so that every delta is
                        // incremental rather than measured from the press.
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        break;
                    // A press shorter than 200 ms returns false, so the view's click listener
                    // still opens GetTaskActivity. A longer press counts as a drag: the view snaps
                    // to the side where the finger lifted and returns true to swallow the click.
                    // Example: 1080 px wide, lift at x 700 > 540, so it snaps right with left =
                    // 1080 - width.
                    case MotionEvent.ACTION_UP:
                        long endTime = System.currentTimeMillis();
                        //当从点击到弹起小于200毫秒的时候,则判断为点击,如果超过则不响应点击事件
                        if ((endTime - startTime) < 200) {
                            return false;
                        } else {
                            if (event.getRawX() > screenWidth / 2) {//靠右吸附
                                v.layout(screenWidth - v.getWidth(), v.getTop(), screenWidth, v.getBottom());
                            } else {
                                v.layout(0, v.getTop(), v.getWidth(), v.getBottom());
                            }
                            return true;//不响应click事件
                        }
                    default:
                        break;
                }
                // Returning false for the other actions lets the view's own touch handling run,
                // which is what produces the click on a short press.
                return false;
            }
        });
    }

    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Fetches the count of orders waiting to be grabbed. It is applied only while the badge text
     * is empty, so a count already set by an "orderCountChange" broadcast is not overwritten.
     * Failures are ignored.
     */
    private void getOrderCount() {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Requirement.GetWaitGrabOrderInfo");
        Api.get("", param, new ApiCallback(getContext(), true) {
            @Override
            public void handleFailure(Exception e, String errorMsg) {
            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        if (TextUtils.isEmpty(mTvOrderCount.getText())) {
                            changeOrderCount(result.getdata().getJSONObject("info").getInt("sum_of_wait_grab_order_count"));
                        }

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
     * "freshehome" and "tohome" do the same thing: reset paging, show the spinner, reload headers
     * and page 1, and scroll to the top. "orderCountChange" sets the badge from the "number"
     * extra, where a missing extra gives 0 and hides it. "addOrder" bumps the stored finishTimes.
     * The remaining registered actions, "freshenlogin" and "loginout", fall through to re-check
     * the user type.
     */
    public class FreshenBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            //freshehome、tohome 刷新列表
            if (intent.getAction().equals("freshehome")) {
                noData = false;
                currentPage = 1;
                maxTime = "0";
                mSwLay.setRefreshing(true);
                getTopBanner();
                getTimeSpike();
                getData();
                mRvOrders.smoothScrollToPosition(0);
            } else if (intent.getAction().equals("tohome")) {
                noData = false;
                currentPage = 1;
                maxTime = "0";
                mSwLay.setRefreshing(true);
                getTopBanner();
                getTimeSpike();
                getData();
                mRvOrders.smoothScrollToPosition(0);
            } else if (intent.getAction().equals("orderCountChange")) {
                changeOrderCount(intent.getIntExtra("number", 0));
            } else if (intent.getAction().equals("addOrder")) {
                // Counts only while isShowAdd is set and stops at 2, the same threshold init uses
                // for hasShow.
                if (isShowAdd && finishTimes < 2) {
                    finishTimes++;
                    SharedPreferencesKit.putInt(getContext(), "finishTimes", finishTimes);

                }
            } else {
                checkType();
            }
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen hides the add panel and stops "addOrder" events from being counted.
        mLayAdd.setVisibility(View.GONE);
        isShowAdd = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; the timer is stopped at the same point.
        getContext().unregisterReceiver(mFreshenBroadcast);
        mTimer.cancel();
    }

    /**
     * Returns the largest last-visible position across spans, for example 19 from {18, 19}; an
     * empty array yields Integer.MIN_VALUE.
     */
    private int getMaxElem(int[] arr) {
        int size = arr.length;
        int maxVal = Integer.MIN_VALUE;
        for (int i = 0; i < size; i++) {
            if (arr[i] > maxVal)
                maxVal = arr[i];
        }
        return maxVal;
    }

    //获取顶部横幅
    private void getTopBanner() {
        // Loads both header lists from the same "info" object into the adapter; a parse error is
        // only logged, and the current header is kept.
        ApiParam param = ApiParam.create();
        param.addParam("service", "Banner.GetTopList_V2");
        Api.get("", param, new ApiCallback(getContext(), true) {
            @Override
            public void handleFailure(Exception e, String errorMsg) {
            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        JSONArray mJSONArrayTop = result.getdata().getJSONObject("info").getJSONArray("banner_top_list");
                        mFollowHallListAdapter.setTop(mJSONArrayTop, result.getdata().getJSONObject("info").getJSONArray("banner_topic_list"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, getContext());
    }


    //获取秒杀
    private void getTimeSpike() {
        // Loads "sec_kill_list" into the adapter's seckill section; failures and parse errors
        // leave the current section unchanged.
        ApiParam param = ApiParam.create();
        param.addParam("service", "Goods_SecKill.GetList");
        Api.get("", param, new ApiCallback(getContext(), true) {
            @Override
            public void handleFailure(Exception e, String errorMsg) {
            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        JSONArray array = result.getdata().getJSONObject("info").getJSONArray("sec_kill_list");
                        mFollowHallListAdapter.setTimeSpike(array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }, getContext());
    }

    //获取数据
    private void getData() {
        // Requests currentPage with 15 rows per page, plus the maxTime from the previous response,
        // so later pages follow on from the same listing.
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Requirement.GetFollowHallList");
        param.addParam("currentPage", currentPage);
        param.addParam("pageSize", 15);
        param.addParam("maxTime", maxTime);
        Api.post("", param, new ApiCallback(getContext(), true) {
            @Override
            public void handleFailure(Exception e, String errorMsg) {
                mSwLay.setRefreshing(false);
            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        // maxTime is stored before the row check, so an empty final page still
                        // updates it.
                        maxTime = result.getdata().getJSONObject("info").getString("max_time");
                        JSONArray mJSONArray = result.getdata().getJSONObject("info").getJSONArray("requirement_list");
                        // Page 1 replaces the rows. A later non-empty page is appended, and an
                        // empty one sets noData and returns early, so currentPage is not advanced.
                        // Example: page 3 returns 15 rows, so they are appended and currentPage
                        // becomes 4.
                        if (currentPage == 1) {//第一页，替换数据
                            mFollowHallListAdapter.setData(mJSONArray);
                            mJSONArrayRvData = mJSONArray;
                        } else {
                            if (mJSONArray.length() > 0) {//添加数据
                                mFollowHallListAdapter.appendData(mJSONArray);
                                mJSONArrayRvData = CommonUtils.joinJSONArray(mJSONArrayRvData, mJSONArray);
                            } else {//没有更多数据
                                ToastKit.showShort(getContext(), "已没有更多数据");
                                noData = true;
                                mSwLay.setRefreshing(false);
                                return;
                            }
                        }
                        mSwLay.setRefreshing(false);
                        currentPage = currentPage + 1;
                        noData = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    mSwLay.setRefreshing(false);
                    ToastKit.showShort(getContext(), result.getMsg());
                }
            }
        }, getContext());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.LaySearch:
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                getContext().startActivity(intent);
                break;
            case R.id.IvClose:
                mLayAdd.setVisibility(View.GONE);
                break;
            // Reached only on a short press, because the touch listener swallows the release after
            // a drag.
            case R.id.RlayGetTask:
                Intent intentTask = new Intent(getActivity(), GetTaskActivity.class);
                startActivity(intentTask);
                break;
        }
    }

    /**
     * Shows the task button only when the stored "userinfor" has auth_type "BIG_V". A null value,
     * any other value or a JSON error hides it and broadcasts "homeredpoint" with needshow false.
     */
    private void checkType() {
        try {
            if (SharedPreferencesKit.getJsonObject(getContext(), "userinfor").getString("auth_type") != null) {
                if (SharedPreferencesKit.getJsonObject(getContext(), "userinfor").getString("auth_type").equals("BIG_V")) {
                    mRlayGetTask.setVisibility(View.VISIBLE);
                } else {
                    Intent intent = new Intent("homeredpoint");
                    intent.putExtra("needshow", false);
                    getContext().sendBroadcast(intent);
                    mRlayGetTask.setVisibility(View.GONE);
                }
            } else {
                Intent intent = new Intent("homeredpoint");
                intent.putExtra("needshow", false);
                getContext().sendBroadcast(intent);
                mRlayGetTask.setVisibility(View.GONE);

            }
        } catch (JSONException e) {
            e.printStackTrace();
            Intent intent = new Intent("homeredpoint");
            intent.putExtra("needshow", false);
            getContext().sendBroadcast(intent);
            mRlayGetTask.setVisibility(View.GONE);
        }

    }

    /**
     * 0 clears and hides the badge and turns the red dot off. Clearing the text also lets a later
     * getOrderCount fill it again. Any other value shows the badge and turns the red dot on.
     * Counts above 999 show as "999+", so 1500 displays "999+" and 42 displays "42".
     */
    private void changeOrderCount(int num) {
        if (num == 0) {
            mTvOrderCount.setText("");
            mTvOrderCount.setVisibility(View.GONE);
            Intent intent = new Intent("homeredpoint");
            intent.putExtra("needshow", false);
            getContext().sendBroadcast(intent);
        } else {
            if (num > 999) {
                mTvOrderCount.setText("999+");
                mTvOrderCount.setVisibility(View.VISIBLE);
            } else {
                mTvOrderCount.setText(num + "");
                mTvOrderCount.setVisibility(View.VISIBLE);
            }
            Intent intent = new Intent("homeredpoint");
            intent.putExtra("needshow", true);
            getContext().sendBroadcast(intent);
        }
    }
}
