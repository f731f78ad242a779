/*
 * Hosts five bottom tabs as fragments that are all added once and then switched only by hide and
 * show, with the field selected recording the visible tab (0 home, 1 fly, 2 message, 3 person, 4
 * add order). Deep-link query parameters and push extras are turned into starts of detail
 * activities, on first launch in onCreate and later in onNewIntent. A RongIM receive listener
 * sorts incoming messages by object name, updates the two static order-conversation JSONArrays
 * that onCreate loads from SharedPreferences and onStop writes back, and announces changes by
 * broadcast. FreshenBroadcast handles broadcasts that adjust red dots, tabs and data. Server calls
 * through Api and ApiCallback check the app version, patches, coupons and chat users.
 */
package com.cysalio.buygo.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysalio.buygo.Adapter.CardAdapter;
import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseApplication;
import com.cysalio.buygo.base.BaseFragmentActivity;
import com.cysalio.buygo.beans.CustomizeMyBuyMessage;
import com.cysalio.buygo.beans.CustomizeMyTaskMessage;
import com.cysalio.buygo.beans.MyBuyOrderStateChangeMessage;
import com.cysalio.buygo.beans.MyTaskOrderStateChangeMessage;
import com.cysalio.buygo.beans.OrderCountChangeMessage;
import com.cysalio.buygo.beans.ReportPriceMessage;
import com.cysalio.buygo.db.UserInforManager;
import com.cysalio.buygo.fragment.AddOrderFragment;
import com.cysalio.buygo.fragment.BuyFragmentUp;
import com.cysalio.buygo.fragment.FlyCycleFragment;
import com.cysalio.buygo.fragment.MessageFragment;
import com.cysalio.buygo.fragment.PersonFragment;
import com.cysalio.buygo.iface.MyConnectionStatusListener;
import com.cysalio.buygo.iface.MyReceiveMessageListener;
import com.cysalio.buygo.service.HotFixService;
import com.cysalio.buygo.service.UpdateService;
import com.cysalio.buygo.utils.BadgeUtil;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.LoginOutUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.zhy.autolayout.AutoLinearLayout;
import com.zxinsight.mlink.annotation.MLinkRouter;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes the listed link keys to this activity; the link's own query parameters are read in
 * onCreate and onNewIntent.
 */
@MLinkRouter(keys = {"momentsKey", "goodsKey", "followKey" , "Aare"})
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {
    private ImageView mIvHomePage, mIvHomeM, mIvHome, mIvHomeFly, mIvHomeMessage, mIvHomePerson, mIvMB, mIvHomeMy;
    private RelativeLayout mLlayHomePage, mLlayHomeFly, mLlayHomeMessage, mLlayHomePerson, mRlayParent;
    private TextView mTvHomePage, mTvHomeFly, mTvHomeMessage, mTvHomeperson, mTvHomeSend;
    private BuyFragmentUp mBuyFragmentUp;
    private FlyCycleFragment mFlyCycleFragment;
    private AddOrderFragment mAddOrderFragment;
    private MessageFragment mMessageFragment;
    private PersonFragment mPersonFragment;
    private PopupWindow popupWindow;
    // Unread markers for buy-side conversations: each unread chat message in a matching
    // conversation adds one "s", and only the list's size is read here, by the red-dot check in
    // FreshenBroadcast.
    public static ArrayList<String> myBuyMessageList;
    // Same marker scheme as myBuyMessageList, filled by MyTaskchangeIM for task-side
    // conversations.
    public static ArrayList<String> myTaskMessageList;
    // Gets one "s" for each BG:SYS_NOTICE message; its size also feeds the message-tab red dot.
    public static ArrayList<String> myUnReadMessageList;
    // Only its size is read here, as one of the four counts behind the message-tab red dot.
    public static ArrayList<String> myUnReadMessageTop;
    // Order conversation lists, newest first. They are mostly swapped for new arrays by addInTop,
    // MybuychangeIM, MyTaskchangeIM and the server fetches, so readers should read the static
    // field again rather than keep an old reference.
    public static JSONArray myBuyMessageJSONArray, myTaskMessageJSONArray;
    private FreshenBroadcast mFreshenBroadcast;
    // Played together on the send button each time it is tapped; see their setup in onCreate.
    ObjectAnimator anim1, anim2, anim4;
    private ImageView mIvHomeSend;
    private View mViewTop;
    // Starts at 4 because onCreate shows mAddOrderFragment first; every tab switch sets it, and a
    // tap on the already selected tab sends a refresh broadcast instead of switching.
    int selected = 4;
    private long exitTime = 0;
    // Step of the first-launch guide overlay: 1 shows the first image, a tap moves to 2 and the
    // second image, and the next tap hides the overlay.
    int mMB = 1;
    // True means the coupon request still has to run on the next onResume; a successful response
    // clears it and the "freshenlogin" broadcast sets it again.
    private Boolean checkCard = true;

    // Does not call super, so nothing goes into the bundle; when the activity is recreated,
    // onCreate adds all five fragments new.
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set and deep links are acted on before super.onCreate, so the target
        // activity is started before the tabs are built.
        setContentView(R.layout.activity_main);
        // Only the first query parameter present, in the order below, is used: a link carrying
        // both momentsId and postId opens DynamicDetailsActivity only.
        if (getIntent().getData() != null) {
            Log.d("MainActivity", getIntent().getData().toString());
            if (getIntent().getData().getQueryParameter("momentsId")
                    != null) {
                Intent intent = new Intent(this, DynamicDetailsActivity.class);
                intent.putExtra("id", getIntent().getData().getQueryParameter("momentsId"));
                startActivity(intent);
            } else if (getIntent().getData().getQueryParameter("secKillId")
                    != null) {
                Intent intent = new Intent(this, GoodDetalisActivity.class);
                // GoodDetalisActivity gets type 1 for a secKillId and type 0 for a subjectGoodsId,
                // both with the id under "goodId".
                intent.putExtra("type", 1);
                intent.putExtra("goodId", getIntent().getData().getQueryParameter("secKillId"));
                startActivity(intent);
            } else if (getIntent().getData().getQueryParameter("reqId")
                    != null) {
                Intent intent = new Intent(this, FlowOrderActivity.class);
                intent.putExtra("ReqId", getIntent().getData().getQueryParameter("reqId"));
                startActivity(intent);
            } else if (getIntent().getData().getQueryParameter("subjectGoodsId")
                    != null) {
                Intent intent = new Intent(this, GoodDetalisActivity.class);
                intent.putExtra("type", 0);
                intent.putExtra("goodId", getIntent().getData().getQueryParameter("subjectGoodsId"));
                startActivity(intent);
            } else if (getIntent().getData().getQueryParameter("subjectDetailUrl")
                    != null) {
                // 只打开接口服务器上的专题页
                if (getIntent().getData().getQueryParameter("subjectDetailUrl").startsWith(Api.url())) {
                    // A URL that fails the prefix check is dropped with no fallback, and no later
                    // parameter is tried because the else-if chain has already matched.
                    Intent intent = new Intent(this, WebActivity.class);
                    intent.putExtra("from", 2);
                    intent.putExtra("url", getIntent().getData().getQueryParameter("subjectDetailUrl"));
                    startActivity(intent);
                }
            } else if (getIntent().getData().getQueryParameter("postId")
                    != null) {
                Intent intent = new Intent(this, NoteDetailsActivity.class);
                intent.putExtra("id", getIntent().getData().getQueryParameter("postId"));
                startActivity(intent);
            } else if (getIntent().getData().getQueryParameter("orderId")
                    != null) {
                Intent intent = new Intent(this, NeedDetailsActivity.class);
                intent.putExtra("requirement_order_id", getIntent().getData().getQueryParameter("orderId"));
                startActivity(intent);
            } else if (getIntent().getData().getQueryParameter("invite")
                    != null) {
                // The invite link only opens InvitationActivity for a logged-in user; otherwise
                // the link does nothing.
                if (CommonUtils.isLogin(this)) {
                    Intent intent = new Intent(this, InvitationActivity.class);
                    startActivity(intent);
                }
            }

        }
        super.onCreate(savedInstanceState);
        // The static lists and arrays are reset on each creation, so contents from an earlier
        // instance are dropped before the stored arrays are reloaded below.
        myBuyMessageList = new ArrayList<String>();
        myTaskMessageList = new ArrayList<String>();
        myUnReadMessageList = new ArrayList<String>();
        myBuyMessageJSONArray = new JSONArray();
        myTaskMessageJSONArray = new JSONArray();
        myUnReadMessageTop = new ArrayList<String>();
        try {
            // getString throws when user_id is missing, which jumps to the catch and skips
            // loading; an empty id also skips it, so a logged-out user starts with empty arrays.
            String userId = SharedPreferencesKit.getJsonObject(MainActivity.this, "userinfor").getString("user_id");
            if (!TextUtils.isEmpty(userId)) {
                myBuyMessageJSONArray = SharedPreferencesKit.getJsonArray(MainActivity.this, "mybuyMessage");
                myTaskMessageJSONArray = SharedPreferencesKit.getJsonArray(MainActivity.this, "mytaskMessage");
                // A list is fetched from the server only when its stored copy is empty; the fetch
                // replaces the array later, from its callback.
                if (myBuyMessageJSONArray.length() == 0) {
                    getMyBuyMessage();
                }
                if (myTaskMessageJSONArray.length() == 0) {
                    getMyTaskMessage();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // One receiver is registered six times with one action each; the single unregisterReceiver
        // call in onDestroy removes all of these filters together.
        mFreshenBroadcast = new FreshenBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("imFreshen");
        registerReceiver(mFreshenBroadcast, filter);

        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("messageFreshen");
        registerReceiver(mFreshenBroadcast, filter2);

        IntentFilter filter3 = new IntentFilter();
        filter3.addAction("freshenlogin");
        registerReceiver(mFreshenBroadcast, filter3);

        IntentFilter filter4 = new IntentFilter();
        filter4.addAction("tohome");
        registerReceiver(mFreshenBroadcast, filter4);

        IntentFilter filter5 = new IntentFilter();
        filter5.addAction(Const.MYREDPOINT);
        registerReceiver(mFreshenBroadcast, filter5);

        IntentFilter filter6 = new IntentFilter();
        filter6.addAction("homeredpoint");
        registerReceiver(mFreshenBroadcast, filter6);

        mIvHomeM = (ImageView) findViewById(R.id.IvHomeM);
        mIvHomeMy = (ImageView) findViewById(R.id.IvHomeMy);
        mIvHome = (ImageView) findViewById(R.id.IvHome);
        mRlayParent = (RelativeLayout) findViewById(R.id.container);
        mLlayHomePage = (RelativeLayout) findViewById(R.id.LlayHomePage);
        mLlayHomeFly = (RelativeLayout) findViewById(R.id.LlayHomeFly);
        mLlayHomeMessage = (RelativeLayout) findViewById(R.id.LlayHomeMessage);
        mLlayHomePerson = (RelativeLayout) findViewById(R.id.LlayHomePerson);
        mIvHomePage = (ImageView) findViewById(R.id.IvHomePage);
        mIvHomeFly = (ImageView) findViewById(R.id.IvHomeFly);
        mIvHomeMessage = (ImageView) findViewById(R.id.IvHomeMessage);
        mIvHomePerson = (ImageView) findViewById(R.id.IvHomePerson);
        mIvMB = (ImageView) findViewById(R.id.IvMB);
        mTvHomePage = (TextView) findViewById(R.id.TvHomePage);
        mTvHomeFly = (TextView) findViewById(R.id.TvHomeFly);
        mTvHomeMessage = (TextView) findViewById(R.id.TvHomeMessage);
        mTvHomeperson = (TextView) findViewById(R.id.TvHomeperson);
        mIvHomeSend = (ImageView) findViewById(R.id.IvHomeSend);
        // Each animator runs 1000 ms. Scale goes 1, 1.2, 0.9, 1.1, 1.03, back to 1. Rotation ends
        // at 90 degrees, so the button stays turned 90 degrees after a tap, and the next tap
        // starts again from 0.
        anim1 = ObjectAnimator.ofFloat(mIvHomeSend, "scaleX", 1f, 1.2f, 0.9f, 1.1f, 1.03f, 1f);
        anim2 = ObjectAnimator.ofFloat(mIvHomeSend, "scaleY", 1f, 1.2f, 0.9f, 1.1f, 1.03f, 1f);
        anim4 = ObjectAnimator.ofFloat(mIvHomeSend, "rotation", 0, 10, 50, 90, 100, 85, 90);
        anim4.setDuration(1000);
        anim1.setDuration(1000);
        anim2.setDuration(1000);
        mTvHomeSend = (TextView) findViewById(R.id.TvHomeSend);
        // The invitation red dot shows until a Const.MYREDPOINT broadcast hides it; the stored
        // flag defaults to true, so it shows when nothing was saved.
        if (SharedPreferencesKit.getBoolean(MainActivity.this, Const.INVITATIONREDPOINT, true)) {
            mIvHomeMy.setVisibility(View.VISIBLE);
            mLlayHomePerson.invalidate();
        }

        // The flag is written false at once, so the guide overlay appears only on the first launch
        // that reaches this line.
        if (SharedPreferencesKit.getBoolean(MainActivity.this, "isfirstmain", true)) {
            SharedPreferencesKit.putBoolean(MainActivity.this, "isfirstmain", false);
            mIvMB.setVisibility(View.VISIBLE);
            mIvMB.setImageResource(R.mipmap.glide_one);
        }

        mIvMB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMB == 1) {
                    mIvMB.setImageResource(R.mipmap.glide_two);
                    mMB = 2;
                } else if (mMB == 2) {
                    mIvMB.setVisibility(View.GONE);
                }
            }
        });
        mLlayHomePage.setOnClickListener(this);
        mLlayHomeFly.setOnClickListener(this);
        mIvHomeSend.setOnClickListener(this);
        mLlayHomeMessage.setOnClickListener(this);
        mLlayHomePerson.setOnClickListener(this);

        // All five fragments are added in one transaction, then a second transaction hides four
        // and shows mAddOrderFragment to match selected = 4. Later switches only hide and show, so
        // each fragment keeps its views and state between tabs.
        mBuyFragmentUp = new BuyFragmentUp();
        mFlyCycleFragment = new FlyCycleFragment();
        mAddOrderFragment = new AddOrderFragment();
        mMessageFragment = new MessageFragment();
        mPersonFragment = new PersonFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.FlayHome, mBuyFragmentUp).add(R.id.FlayHome, mFlyCycleFragment)
                .add(R.id.FlayHome, mAddOrderFragment).add(R.id.FlayHome, mMessageFragment).add(R.id.FlayHome, mPersonFragment).commit();
        getSupportFragmentManager().beginTransaction().hide(mPersonFragment).hide(mMessageFragment).hide(mFlyCycleFragment).hide(mBuyFragmentUp).show(mAddOrderFragment).commit();
        // When the same account logs in on another client, the local login is cleared, the IM
        // connection is dropped and "loginout" is broadcast for other screens.
        RongIM.setConnectionStatusListener(new MyConnectionStatusListener() {
            @Override
            public void loginOnOtherClint() {
                LoginOutUtils.loginOut(MainActivity.this);
                RongIM.getInstance().disconnect();
                sendBroadcast(new Intent("loginout"));
            }
        });
        RongIM.setOnReceiveMessageListener(new MyReceiveMessageListener() {
            @Override
            public void receive(Message message, int i) {
                Log.d("IM", "收到消息" + message.getObjectName());
                // A new order conversation is parsed from the message content and put at the front
                // of the buy list. If parsing fails the list is left unchanged, but the broadcast
                // still goes out.
                if (message.getObjectName().equals("BG:REQ_IM_CREATED_USER")) {
                    Log.d("IM", "我的买买买来电" + ((CustomizeMyBuyMessage) message.getContent()).getContent());
                    try {
                        synchronized (this) {
                            myBuyMessageJSONArray = addInTop(myBuyMessageJSONArray, new JSONObject(((CustomizeMyBuyMessage) message.getContent()).getContent()));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent("messageMyBuy");
                    sendBroadcast(intent);
                } else if (message.getObjectName().equals("BG:REQ_IM_CREATED_BUYER")) {
                    Log.d("IM", "我的任务来电:" + ((CustomizeMyTaskMessage) message.getContent()).getContent());
                    try {
                        synchronized (this) {
                            myTaskMessageJSONArray = addInTop(myTaskMessageJSONArray, new JSONObject(((CustomizeMyTaskMessage) message.getContent()).getContent()));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent("messageMyTask");
                    sendBroadcast(intent);
                } else if (message.getObjectName().equals("BG:REQ_STATUS_CHANGE_USER")) {
                    Log.d("IM", "我的买买买状态更新:" + ((MyBuyOrderStateChangeMessage) message.getContent()).getContent());
                    try {
                        synchronized (this) {
                            myBuyMessageJSONArray = imStatusUpdate(myBuyMessageJSONArray, new JSONObject(((MyBuyOrderStateChangeMessage) message.getContent()).getContent()));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent("messageMyBuy");
                    sendBroadcast(intent);
                } else if (message.getObjectName().equals("BG:REQ_STATUS_CHANGE_BUYER")) {
                    Log.d("IM", "我的任务状态更新:" + ((MyTaskOrderStateChangeMessage) message.getContent()).getContent());
                    try {
                        synchronized (this) {
                            myTaskMessageJSONArray = imStatusUpdate(myTaskMessageJSONArray, new JSONObject(((MyTaskOrderStateChangeMessage) message.getContent()).getContent()));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent("messageMyTask");
                    sendBroadcast(intent);
                } else if (message.getObjectName().equals("BG:SYS_NOTICE")) {
                    Log.d("IM", "系统通知");
                    // Each system notice adds one unread marker; the mark-read notice below only
                    // broadcasts, so receivers can recount.
                    myUnReadMessageList.add("s");
                    Intent intent = new Intent("messageSystemMessage");
                    sendBroadcast(intent);
                } else if (message.getObjectName().equals("BG:SYS_NOTICE_MARK_READ")) {
                    Log.d("IM", "后台标为已读通知");
                    Intent intent = new Intent("messageSystemMessage");
                    sendBroadcast(intent);
                } else if (message.getObjectName().equals("BG:REQ_DELETE_TALK")) {
                    Log.d("IM", "对方删除");
                    Intent intent = new Intent("freshenOrderDetail");
                    sendBroadcast(intent);
                } else if (message.getObjectName().equals("BG:REQ_REPORT_COMMISSION")) {
                    Log.d("message", "有人报价");
                    try {
                        JSONObject obj = new JSONObject(((ReportPriceMessage) message.getContent()).getContent());
                        // The quote popup is skipped when the quote is for the order in
                        // Const.MATCHORDERID; any other order id opens PopActivity with it.
                        if (!obj.getString("reqOrderId").equals(Const.MATCHORDERID)) {
                            Intent intent = new Intent(getApplicationContext(), PopActivity.class);
                            intent.putExtra("reqOrderId", obj.getString("reqOrderId"));
                            startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (message.getObjectName().equals("BG:REQ_WAIT_GRAB_ORDER_INFO")){
                    Log.d("orderNumber","订单数量变化");
                    try {
                        // Sends the new waiting-order total from
                        // message.sum_of_wait_grab_order_count as the int extra "number" of
                        // "orderCountChange".
                        OrderCountChangeMessage ms = (OrderCountChangeMessage)message.getContent();
                        JSONObject object = new JSONObject(ms.getContent());
                        Intent intent = new Intent("orderCountChange");
                        intent.putExtra("number",object.getJSONObject("message").getInt("sum_of_wait_grab_order_count"));
                        sendBroadcast(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Any other object name counts as a chat message. In both lists, the
                    // conversation whose tribe_id equals the target id moves to the top, gets the
                    // received time in seconds (12345678 ms gives "12345") and adds an unread
                    // marker. The sender's profile is then fetched.
                    Log.d("IMreceivetime", message.getConversationType().getName());
                    MyTaskchangeIM(message.getTargetId(), String.valueOf(message.getReceivedTime() / 1000), "R");
                    MybuychangeIM(message.getTargetId(), String.valueOf(message.getReceivedTime() / 1000), "R");
                    Intent intent = new Intent("imFreshen");
                    sendBroadcast(intent);
                    getUserInfoByImid(message.getSenderUserId());
                }
                // "messagereget" goes out after every branch, including ones whose JSON parse
                // failed.
                Intent intent = new Intent("messagereget");
                sendBroadcast(intent);

            }
        });

        //android 6.0权限
        int requestCode = 0;
        // The version and patch checks run only once write access to storage is granted: right
        // away if it already is, otherwise from onRequestPermissionsResult after the user allows
        // it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestCode = REQUEST_STORAGE_WRITE_ACCESS_PERMISSION;
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);

        } else {

            getVersonInfo();
            getHotFixInfo();
        }


        // The prompt shows at most once: Const.NOTIFICATION is set to 1 right after showing,
        // whichever button is pressed.
        if (SharedPreferencesKit.getInt(this, Const.NOTIFICATION, 0) == 0 && !isNotificationEnabled(this)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("打开消息通知").setMessage("买手消息、购物动态、快递详情等，再也不会错啦~").setPositiveButton("打开通知", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    goToSet();
                    dialog.dismiss();
                }
            }).setNegativeButton("暂时不要", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.show();
            SharedPreferencesKit.putInt(this, Const.NOTIFICATION, 1);
        }

    }

    // Opens the general system Settings screen, not a notification page for this app.
    private void goToSet() {
        if (Build.VERSION.SDK_INT >= 1) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            startActivity(intent);
        } else if (Build.VERSION.SDK_INT >= 21) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            startActivity(intent);
        }
    }
    // On KitKat and later, asks AppOpsManager whether this app's uid and package may post
    // notifications and returns true only for MODE_ALLOWED; earlier versions return true.
    private boolean isNotificationEnabled(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String CHECK_OP_NO_THROW = "checkOpNoThrow";
                String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

                AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                ApplicationInfo appInfo = context.getApplicationInfo();
                String pkg = context.getApplicationContext().getPackageName();
                int uid = appInfo.uid;

                // checkOpNoThrow and OP_POST_NOTIFICATION are hidden, so they are reached by reflection
                Class appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

                // OP_POST_NOTIFICATION is a static field, so the argument passed to get is ignored
                // and the op code itself is read.
                int value = (int)opPostNotificationValue.get(Integer.class);
                return ((int)checkOpNoThrowMethod.invoke(mAppOps,value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
            }
            return true;

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Any reflection failure lands here and returns false, so onCreate treats notifications as
        // off and shows the prompt.
        return false;
    }

    // Request code shared by the requestPermissions call in onCreate and the check in
    // onRequestPermissionsResult.
    private int REQUEST_STORAGE_WRITE_ACCESS_PERMISSION = 123;
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // On a denial or an empty result, neither check runs, and nothing asks again until the
        // next onCreate.
        if (requestCode == REQUEST_STORAGE_WRITE_ACCESS_PERMISSION) {
            //如果结果码和授予命令的长度>0，成功获取权限
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getVersonInfo();
                getHotFixInfo();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 获取热修复信息
     *
     */
    private void getHotFixInfo() {
        // Sends the installed version code and name; a successful reply's info.patch_url.patch_url
        // is handed to HotFixService to download as patch_buygo.apk.
        ApiParam params = ApiParam.create();
        params.addParam("service", "SysService.GetPatchInfo");
        params.addParam("versionCode", CommonUtils.getAppVersionCode(this));
        params.addParam("versionName", CommonUtils.getAppVersionName(this));
        Api.post("", params, new ApiCallback(this, true) {
            @Override
            public void handleFailure(Exception e, String msg) {
            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (0 == result.getCode()) {
                    try {
                        String fixURL = result.getdata().getJSONObject("info").getJSONObject("patch_url").getString("patch_url");
                        // An empty URL, or one equal to the value stored under Const.HOTFIXPATH,
                        // starts no download.
                        if (!TextUtils.isEmpty(fixURL) && !fixURL.equals(SharedPreferencesKit.getString(MainActivity.this, Const.HOTFIXPATH))) {
                            Intent fixIntent = new Intent(MainActivity.this, HotFixService.class);
                            fixIntent.putExtra("fileName", "patch_buygo.apk");
                            fixIntent.putExtra("downurl", fixURL);
                            startService(fixIntent);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, this);
    }




    // Asks the coupon service for the OPEN_APP coupons of the current user and shows them in a
    // popup when the reply code is 0.
    private void getCardInfo() {
        ApiParam params = ApiParam.create();
        params.addParam("service", "Coupon.Receive");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(MainActivity.this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(userId)) {
            // With no stored user id, the fixed id "2" is sent in its place.
            userId = "2";
        }
        params.addParam("userId", userId);
        params.addParam("type", "OPEN_APP");
        Api.post("", params, new ApiCallback(this, true) {
            @Override
            public void handleFailure(Exception e, String msg) {
            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (0 == result.getCode()) {
                    try {
                        JSONObject mJSONObj = result.getdata().getJSONObject("info");
                        showPopwindowLocation(mJSONObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Cleared after any response that reaches handleSuccess, even a non-zero code; a
                // failed request leaves it true, so the next onResume asks again.
                checkCard = false;
            }
        }, this);
    }

    // Shows a full-screen popup over mRlayParent, dims the window to alpha 0.3 while it is open
    // and restores 1 on any dismiss, then fills it from the coupon JSON.
    public void showPopwindowLocation(JSONObject mJSONObj) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.popview_get_card, null);
        popupWindow = new PopupWindow();
        popupWindow.setContentView(contentView);
        popupWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAtLocation(mRlayParent, Gravity.CENTER, 0, 0);
        backgroundAlpha(0.3f);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        initPopwindowLocation(contentView,mJSONObj);
    }

    // Sets the alpha of the whole activity window, not only the background: 0.3 dims it and 1
    // restores it.
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    private void initPopwindowLocation(View contentView,JSONObject mJSONObj) {
        AutoLinearLayout mALlay = (AutoLinearLayout) contentView.findViewById(R.id.ALlay);
        TextView mTvTitle = (TextView) contentView.findViewById(R.id.TvTitle);
        TextView mTvContent = (TextView) contentView.findViewById(R.id.TvContent);
        ListView mLvCard = (ListView) contentView.findViewById(R.id.LvCard);
        // Title and content come from coupon_activity and the list from coupon_list. A missing key
        // stops filling at that point, and fields already set stay as they are.
        try {
            mTvTitle.setText(mJSONObj.getJSONObject("coupon_activity").getString("receive_title"));
            mTvContent.setText(mJSONObj.getJSONObject("coupon_activity").getString("receive_content"));
            CardAdapter mCardAdapter = new CardAdapter(this,mJSONObj.getJSONArray("coupon_list"),1);
            mLvCard.setAdapter(mCardAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView mTvIKnow = (TextView) contentView.findViewById(R.id.TvIKnow);
        // The card area is given this activity as its click listener, but onClick has no case for
        // R.id.ALlay, so those taps change nothing; TvIKnow dismisses the popup.
        mALlay.setOnClickListener(this);
        mTvIKnow.setOnClickListener(this);
    }
    // Posts a "new message" notification that opens MainActivity when tapped.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        long when = System.currentTimeMillis();
        Notification notification = new Notification.Builder(this)
                .setContentTitle("您有新消息")
                .setContentText("八哥航购")
                .setSmallIcon(R.mipmap.icon)
                .setContentIntent(pi).build();
        // The notification is removed when tapped; DEFAULT_ALL adds the default sound, vibration
        // and lights.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
//添加声音提示
        notification.defaults = Notification.DEFAULT_ALL;
        // The fixed id 1 means each new post replaces the one before instead of stacking.
        mNotificationManager.notify(1, notification);
    }


    // Finds the first entry whose requirement_order_id equals the message's, sets its status in
    // place, broadcasts "freshenOrderDetail" with that id and stops. With no match, the array
    // comes back unchanged and nothing is broadcast; a missing key also ends the search early.
    private JSONArray imStatusUpdate(JSONArray array, JSONObject jsonObject) {
        try {
            String id = jsonObject.getString("requirement_order_id");
            String Status = jsonObject.getString("status");
            for (int i = 0; i < array.length(); i++) {
                if (array.getJSONObject(i).getString("requirement_order_id").equals(id)) {
                    array.getJSONObject(i).put("status", Status);
                    Intent intent = new Intent("freshenOrderDetail");
                    intent.putExtra("requirement_order_id", id);
                    sendBroadcast(intent);
                    break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    // Returns a new array with the object first and the old entries after it: old [A, B] plus N
    // gives [N, A, B]. Any entry that is not a JSONObject is skipped after its stack trace is
    // printed.
    private JSONArray addInTop(JSONArray oldArray, JSONObject jsonObject) {
        JSONArray array = new JSONArray();
        array.put(jsonObject);
        for (int i = 0; i < oldArray.length(); i++) {
            try {
                array.put(oldArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    // Loads the SHOPPING conversation list for the stored user, replaces myBuyMessageJSONArray
    // with it and broadcasts "messagereget"; it does nothing without a user id.
    private void getMyBuyMessage() {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Order.GetIMListByUserId");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(MainActivity.this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(userId)) {
            param.addParam("userId", userId);
            param.addParam("type", "SHOPPING");
            param.addParam("currentPage", 1);
            param.addParam("pageSize", 0);
            Api.get("", param, new ApiCallback(this, true) {
                @Override
                public void handleFailure(Exception e, String msg) {
                }

                @Override
                public void handleSuccess(ApiResult result) {
                    if (0 == result.getCode()) {
                        try {
                            myBuyMessageJSONArray = result.getdata().getJSONObject("info").getJSONArray("requirement_im_order_list");
                            Intent intent = new Intent("messagereget");
                            sendBroadcast(intent);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, this);
        }
    }

    // Moves the conversation whose tribe_id equals targetId to the front and stamps its
    // create_time. Slot 0 holds an empty placeholder that a match overwrites, and other entries
    // are appended in order: [A(t1), B(t2), C(t3)] with t2 gives [B, A, C]. Type "R" also adds an
    // unread marker.
    private void MybuychangeIM(String targetId, String time, String type) {
        JSONArray newArray = new JSONArray();
        newArray.put(new JSONObject());
        for (int i = 0; i < myBuyMessageJSONArray.length(); i++) {
            try {
                if (myBuyMessageJSONArray.getJSONObject(i).getString("tribe_id").equals(targetId)) {
                    // A later match would overwrite slot 0 again, and the earlier matched entry is
                    // not kept.
                    newArray.put(0, myBuyMessageJSONArray.getJSONObject(i));
                    newArray.getJSONObject(0).put("create_time", time);
                    if (type.equals("R")) {
                        myBuyMessageList.add("s");
                    }
                } else {
                    newArray.put(myBuyMessageJSONArray.getJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            // If nothing matched, slot 0 is still the empty placeholder and getString throws; the
            // catch passes index 0 to CommonUtils.RemoveJSONArray and keeps the result.
            newArray.getJSONObject(0).getString("tribe_id");
        } catch (JSONException e) {
            newArray = CommonUtils.RemoveJSONArray(newArray, 0);
            e.printStackTrace();
        }
        myBuyMessageJSONArray = newArray;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A push arrives as a JSON string extra with "type" and "mix_id"; each known type opens
        // the matching screen with mix_id, and unknown types do nothing.
        if (intent.getStringExtra("push") != null) {
            try {
                JSONObject pushObj = new JSONObject(intent.getStringExtra("push"));
                String mix_id = pushObj.getString("mix_id");
                if (pushObj.getString("type").equals("MOMENTS_COMMENT")) {
                    intent = new Intent(MainActivity.this, DynamicDetailsActivity.class);
                    intent.putExtra("id", mix_id);
                    startActivity(intent);
                } else if (pushObj.getString("type").equals("REQ_REPORT_COMMISSION")) {
                    choseintent(mix_id);
                } else if (pushObj.getString("type").equals("REQ_NEW_ASSIGN")) {
                    // Const.SENDPRICE is set to 1 before NeedDetailsActivity opens, for both the
                    // new-assign and the new-order push types.
                    Const.SENDPRICE = 1;
                    intent = new Intent(MainActivity.this, NeedDetailsActivity.class);
                    intent.putExtra("requirement_order_id", mix_id);
                    startActivity(intent);
                } else if (pushObj.getString("type").equals("REQ_ACCEPT_REPORTED_COMMISSION")) {
                    intent = new Intent(MainActivity.this, MyTaskOrderInforupActivity.class);
                    intent.putExtra("reqOrderId", mix_id);
                    startActivity(intent);
                } else if (pushObj.getString("type").equals("REQ_CREATE_SUCCESS")) {
                    intent = new Intent(MainActivity.this, MyBuyOrderInfoupActivity.class);
                    intent.putExtra("reqOrderId", mix_id);
                    startActivity(intent);
                } else if (pushObj.getString("type").equals("REQ_CREATE_IM")) {
                    toIM(mix_id);
                } else if (pushObj.getString("type").equals("REQ_PAY_REMAIN_MONEY")) {
                    intent = new Intent(MainActivity.this, MyTaskOrderInforupActivity.class);
                    intent.putExtra("reqOrderId", mix_id);
                    startActivity(intent);
                } else if (pushObj.getString("type").equals("REQ_REPORT_REMAIN_MONEY")) {
                    intent = new Intent(MainActivity.this, MyBuyOrderInfoupActivity.class);
                    intent.putExtra("reqOrderId", mix_id);
                    startActivity(intent);
                } else if (pushObj.getString("type").equals("REQ_ACCEPT_REPORTED_COMMISSION")) {
                    intent = new Intent(MainActivity.this, MyTaskOrderInforupActivity.class);
                    intent.putExtra("reqOrderId", mix_id);
                    startActivity(intent);
                } else if (pushObj.getString("type").equals("GOODS_SEC_KILL_START_REMIND")) {
                    intent = new Intent(MainActivity.this, GoodDetalisActivity.class);
                    intent.putExtra("goodId", mix_id);
                    startActivity(intent);
                }else if (pushObj.getString("type").equals("REQ_NEW_ORDER")) {
                    Const.SENDPRICE = 1;
                    intent = new Intent(MainActivity.this, NeedDetailsActivity.class);
                    intent.putExtra("requirement_order_id", mix_id);
                    startActivity(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The push branches above reassign intent to the activity they start, so this deep-link
        // check sees the original link data only when no push branch started an activity.
        if (intent.getData() != null) {
            Log.d("MainActivity", intent.getData().toString());
            if (intent.getData().getQueryParameter("momentsId")
                    != null) {
                Intent intent1 = new Intent(this, DynamicDetailsActivity.class);
                intent1.putExtra("id", intent.getData().getQueryParameter("momentsId"));
                startActivity(intent1);
            } else if (intent.getData().getQueryParameter("secKillId")
                    != null) {
                Intent intent1 = new Intent(this, GoodDetalisActivity.class);
                intent1.putExtra("type", 1);
                intent1.putExtra("goodId", intent.getData().getQueryParameter("secKillId"));
                startActivity(intent1);
            } else if (intent.getData().getQueryParameter("reqId")
                    != null) {
                Intent intent1 = new Intent(this, FlowOrderActivity.class);
                intent1.putExtra("ReqId", intent.getData().getQueryParameter("reqId"));
                startActivity(intent1);
            } else if (intent.getData().getQueryParameter("subjectGoodsId")
                    != null) {
                Intent intent1 = new Intent(this, GoodDetalisActivity.class);
                intent1.putExtra("type", 0);
                intent1.putExtra("goodId", intent.getData().getQueryParameter("subjectGoodsId"));
                startActivity(intent1);
            } else if (intent.getData().getQueryParameter("subjectDetailUrl")
                    != null) {
                // 只打开接口服务器上的专题页
                if (intent.getData().getQueryParameter("subjectDetailUrl").startsWith(Api.url())) {
                    Intent intent1 = new Intent(this, WebActivity.class);
                    intent1.putExtra("from", 2);
                    intent1.putExtra("url", intent.getData().getQueryParameter("subjectDetailUrl"));
                    startActivity(intent1);
                }
            } else if (intent.getData().getQueryParameter("postId")
                    != null) {
                Intent intent1 = new Intent(this, NoteDetailsActivity.class);
                intent1.putExtra("id", intent.getData().getQueryParameter("postId"));
                startActivity(intent1);
            } else if (intent.getData().getQueryParameter("orderId")
                    != null) {
                Intent intent1 = new Intent(this, NeedDetailsActivity.class);
                intent1.putExtra("requirement_order_id", intent.getData().getQueryParameter("orderId"));
                startActivity(intent1);
            } else if (intent.getData().getQueryParameter("invite")
                    != null) {
                if (CommonUtils.isLogin(this)) {
                    Intent intent1 = new Intent(this, InvitationActivity.class);
                    startActivity(intent1);
                }
            }
        }
    }

    // Fetches the order status and opens MatchingActivity while it is WAIT_TALK, otherwise the
    // buyer's order page; a failure or a non-zero code opens nothing.
    private void choseintent(String mix_id) {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Order.GetStatusById");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(MainActivity.this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("reqOrderId", mix_id);
        Api.get("", param, new ApiCallback(this, true) {
            @Override
            public void handleFailure(Exception e, String msg) {
            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (0 == result.getCode()) {
                    try {
                        if (result.getdata().getJSONObject("info").getString("status").equals("WAIT_TALK")) {
                            Intent intent = new Intent(MainActivity.this, MatchingActivity.class);
                            intent.putExtra("reqOrderId", mix_id);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(MainActivity.this, MyBuyOrderInfoupActivity.class);
                            intent.putExtra("reqOrderId", mix_id);
                            startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }, this);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    // Same reordering as MybuychangeIM, applied to myTaskMessageJSONArray and myTaskMessageList.
    private void MyTaskchangeIM(String targetId, String time, String type) {
        JSONArray newArray = new JSONArray();
        newArray.put(new JSONObject());
        for (int i = 0; i < myTaskMessageJSONArray.length(); i++) {
            try {
                if (myTaskMessageJSONArray.getJSONObject(i).getString("tribe_id").equals(targetId)) {
                    newArray.put(0, myTaskMessageJSONArray.getJSONObject(i));
                    newArray.getJSONObject(0).put("create_time", time);
                    if (type.equals("R")) {
                        myTaskMessageList.add("s");
                    }
                } else {
                    newArray.put(myTaskMessageJSONArray.getJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            // A failing lookup means the placeholder is still in slot 0, so it is removed the same
            // way as for the buy list.
            newArray.getJSONObject(0).getString("tribe_id");
        } catch (JSONException e) {
            newArray = CommonUtils.RemoveJSONArray(newArray, 0);
            e.printStackTrace();
        }
        myTaskMessageJSONArray = newArray;
    }

    // Loads the TASK conversation list for the stored user, replaces myTaskMessageJSONArray with
    // it and broadcasts "messagereget"; it does nothing without a user id.
    private void getMyTaskMessage() {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Order.GetIMListByUserId");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(MainActivity.this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(userId)) {
            param.addParam("userId", userId);
            param.addParam("type", "TASK");
            param.addParam("currentPage", 1);
            param.addParam("pageSize", 0);
            Api.get("", param, new ApiCallback(this, true) {
                @Override
                public void handleFailure(Exception e, String msg) {

                }

                @Override
                public void handleSuccess(ApiResult result) {
                    if (0 == result.getCode()) {
                        try {
                            myTaskMessageJSONArray = result.getdata().getJSONObject("info").getJSONArray("requirement_im_order_list");
                            Intent intent = new Intent("messagereget");
                            sendBroadcast(intent);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, this);
        }
    }


    @Override
    protected void onResume() {
        // Clears the launcher badge count each time the activity comes to the front.
        BadgeUtil.resetBadgeCount(this);
        // Const.MAINTYPE lets other screens ask for a tab on return: 1 gives home, 4 gives person
        // and 5 gives add order. It is reset to 0 only when a switch happens, so a request for the
        // tab already shown stays set.
        if (Const.MAINTYPE == 1) {
            if (selected != 0) {
                getSupportFragmentManager().beginTransaction().show(mBuyFragmentUp).hide(mFlyCycleFragment).hide(mAddOrderFragment).hide(mMessageFragment)
                        .hide(mPersonFragment).commit();
                clean();
                mIvHomePage.setImageResource(R.mipmap.icon_home_red);
                mTvHomePage.setTextColor(getResources().getColor(R.color.colorsend));
                selected = 0;
                Const.MAINTYPE = 0;
            }
        } else if (Const.MAINTYPE == 4) {
            if (selected != 3) {
                getSupportFragmentManager().beginTransaction().hide(mBuyFragmentUp).hide(mFlyCycleFragment).hide(mAddOrderFragment).hide(mMessageFragment)
                        .show(mPersonFragment).commit();
                clean();
                mIvHomePerson.setImageResource(R.mipmap.icon_personal_red);
                mTvHomeperson.setTextColor(getResources().getColor(R.color.colorsend));
                selected = 3;
                Const.MAINTYPE = 0;
            }
        } else if (Const.MAINTYPE == 5) {
            if (selected != 4) {
                getSupportFragmentManager().beginTransaction().hide(mBuyFragmentUp).hide(mFlyCycleFragment).show(mAddOrderFragment).hide(mMessageFragment)
                        .hide(mPersonFragment).commit();
                clean();
                mTvHomeSend.setTextColor(getResources().getColor(R.color.colorsend));
                selected = 4;
                Const.MAINTYPE = 0;
            }
        }
        super.onResume();
        // Runs after super.onResume, and only while checkCard is true; see getCardInfo for when it
        // is cleared.
        if (checkCard) {
            getCardInfo();
        }
    }

    @Override
    protected void onStop() {
        // The coupon popup is dismissed before the activity stops, which also restores the window
        // alpha through its dismiss listener.
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }
        // Both conversation lists are saved here, and onCreate reads them back; changes made after
        // the last onStop are lost if the process ends.
        SharedPreferencesKit.putJsonArray(MainActivity.this, "mybuyMessage", myBuyMessageJSONArray);
        SharedPreferencesKit.putJsonArray(MainActivity.this, "mytaskMessage", myTaskMessageJSONArray);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mFreshenBroadcast);
        super.onDestroy();
        // 旋转、换语言等重建页面时不退出应用
        if (!isChangingConfigurations()) {
            // Outside a configuration change, destroying this activity finishes every activity in
            // BaseApplication and ends the process with System.exit(0).
            BaseApplication.finishall();
            System.exit(0);
        }
    }

    // Bottom-bar and popup clicks. Each tab switch hides the other four fragments, resets every
    // tab's look with clean and highlights the chosen one.
    @Override
    public void onClick(View v) {
        String userId = "";
        switch (v.getId()) {
            case R.id.LlayHomePage:
                // Tapping home always hides the home red dot; tapping it again while selected
                // broadcasts "freshehome" instead of switching.
                mIvHome.setVisibility(View.INVISIBLE);
                if (selected != 0) {
                    getSupportFragmentManager().beginTransaction().show(mBuyFragmentUp).hide(mFlyCycleFragment).hide(mAddOrderFragment).hide(mMessageFragment)
                            .hide(mPersonFragment).commit();
                    clean();
                    mIvHomePage.setImageResource(R.mipmap.icon_home_red);
                    mTvHomePage.setTextColor(getResources().getColor(R.color.colorsend));
                    selected = 0;
                } else {
                    Intent intent = new Intent("freshehome");
                    sendBroadcast(intent);
                }
                break;
            case R.id.LlayHomeFly:
                if (selected != 1) {
                    getSupportFragmentManager().beginTransaction().hide(mBuyFragmentUp).show(mFlyCycleFragment).hide(mAddOrderFragment).hide(mMessageFragment)
                            .hide(mPersonFragment).commit();
                    clean();
                    mIvHomeFly.setImageResource(R.mipmap.icon_plane_red);
                    mTvHomeFly.setTextColor(getResources().getColor(R.color.colorsend));
                    selected = 1;
                } else {
                    // A repeated tap on the already selected fly tab broadcasts "freshefly" for
                    // its content to refresh.
                    Intent intent = new Intent("freshefly");
                    sendBroadcast(intent);
                }
                break;
            case R.id.IvHomeSend:
                // The animation plays on every tap, but switching and the "gotosend" broadcast
                // happen only when another tab was selected.
                anim1.start();
                anim2.start();
                anim4.start();
                if (selected != 4) {
                    getSupportFragmentManager().beginTransaction().hide(mBuyFragmentUp).hide(mFlyCycleFragment).hide(mMessageFragment).hide(mPersonFragment)
                            .show(mAddOrderFragment).commit();
                    clean();
                    selected = 4;
                    mTvHomeSend.setTextColor(getResources().getColor(R.color.colorsend));
                    Intent intent = new Intent("gotosend");
                    sendBroadcast(intent);
                }
                break;
            case R.id.LlayHomePerson:
                try {
                    userId = SharedPreferencesKit.getJsonObject(MainActivity.this, "userinfor").getString("user_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The person and message tabs need a logged-in user; without one, LoginUpActivity
                // opens and the tab stays as it was.
                if (TextUtils.isEmpty(userId)) {
                    Intent intent = new Intent(MainActivity.this, LoginUpActivity.class);
                    startActivity(intent);
                    break;
                }
                if (selected != 3 && !TextUtils.isEmpty(userId)) {
                    getSupportFragmentManager().beginTransaction().hide(mBuyFragmentUp).hide(mFlyCycleFragment).hide(mMessageFragment).hide(mAddOrderFragment)
                            .show(mPersonFragment).commit();
                    clean();
                    mIvHomePerson.setImageResource(R.mipmap.icon_personal_red);
                    mTvHomeperson.setTextColor(getResources().getColor(R.color.colorsend));
                    selected = 3;
                }
                break;
            case R.id.LlayHomeMessage:
                try {
                    userId = SharedPreferencesKit.getJsonObject(MainActivity.this, "userinfor").getString("user_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (TextUtils.isEmpty(userId)) {
                    Intent intent = new Intent(MainActivity.this, LoginUpActivity.class);
                    startActivity(intent);
                    break;
                }
                if (selected != 2 && !TextUtils.isEmpty(userId)) {
                    getSupportFragmentManager().beginTransaction().hide(mBuyFragmentUp).hide(mFlyCycleFragment).show(mMessageFragment)
                            .hide(mAddOrderFragment).hide(mPersonFragment).commit();
                    clean();
                    mIvHomeMessage.setImageResource(R.mipmap.icon_information_red);
                    mTvHomeMessage.setTextColor(getResources().getColor(R.color.colorsend));
                    selected = 2;
                }
                break;
            // Reached only from the coupon popup's button, which exists once showPopwindowLocation
            // has created popupWindow.
            case R.id.TvIKnow:
                popupWindow.dismiss();
                break;
        }
    }

    // Fetches the profile for an IM id and caches it in UserInforManager under the returned im_id;
    // it is skipped when no user id is stored.
    private void getUserInfoByImid(String imid) {
        ApiParam param = ApiParam.create();
        String userId = "";
        param.addParam("service", "User.GetBaseInfoByImId");
        try {
            userId = SharedPreferencesKit.getJsonObject(MainActivity.this, "userinfor").getString("user_id");
            param.addParam("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(userId)) {
            param.addParam("imId", imid);
            Api.post("", param, new ApiCallback(this, true) {
                @Override
                public void handleFailure(Exception e, String msg) {
                }

                @Override
                public void handleSuccess(ApiResult result) {
                    if (0 == result.getCode()) {
                        try {
                            UserInforManager.getInstance().addUser(
                                    result.getdata().getJSONObject("info").getString("im_id"),
                                    new UserInfo(result.getdata().getJSONObject("info").getString("im_id"), result.getdata().getJSONObject("info").getString("alias"),
                                            Uri.parse(result.getdata().getJSONObject("info").getString("avatar_sd_url"))));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, this);
        }
    }

    private void getVersonInfo() {
        ApiParam param = ApiParam.create();
        param.addParam("service", "SysService.getUpdateInfo");
        param.addParam("deviceType", "ANDROID");
        Api.post("", param, new ApiCallback(this, true) {
            @Override
            public void handleFailure(Exception e, String msg) {
            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (0 == result.getCode()) {
                    try {
                        // version_code comes as a string and is parsed: a server value of "35"
                        // against an installed code of 34 shows the update dialog, while 34 or
                        // less shows nothing.
                        if (Integer.valueOf(result.getdata().getJSONObject("info").getString("version_code")) > CommonUtils.getAppVersionCode(MainActivity.this)) {
                            // need_force_update 0 gives the optional dialog; any other value gives
                            // the forced one.
                            if (result.getdata().getJSONObject("info").getInt("need_force_update") == 0) {
                                update(false);
                            } else {
                                update(true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A non-zero reply code shows the server's message as a short toast.
                    ToastKit.showShort(MainActivity.this, result.getMsg());
                }
            }
        }, this);
    }

    // Shows the update dialog; "Update" starts UpdateService with the fixed download URL. The
    // forced version has no cancel button.
    private void update(Boolean isMust) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        if (isMust) {
            alert.setTitle("软件升级").setMessage("发现新版本,建议立即更新使用").setPositiveButton("更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent updateIntent = new Intent(MainActivity.this, UpdateService.class);
                    updateIntent.putExtra("app_name", "八哥航购");
                    updateIntent.putExtra("downurl", "https://downloads.example/app.apk");
                    startService(updateIntent);
                }
            });
        } else {
            alert.setTitle("软件升级").setMessage("发现新版本,建议立即更新使用").setPositiveButton("更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent updateIntent = new Intent(MainActivity.this, UpdateService.class);
                    updateIntent.putExtra("app_name", "八哥航购");
                    updateIntent.putExtra("downurl", "https://downloads.example/app.apk");
                    startService(updateIntent);
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        // Neither version can be closed with the back key or an outside tap.
        alert.setCancelable(false);
        alert.create().show();
    }


    // Resets every tab icon to gray and every label to the title color; callers then highlight the
    // chosen tab. The send tab changes only its text color.
    private void clean() {
        mIvHomePage.setImageResource(R.mipmap.icon_home_gray);
        mTvHomePage.setTextColor(getResources().getColor(R.color.colortitle));
        mIvHomeFly.setImageResource(R.mipmap.icon_plane_gray);
        mTvHomeFly.setTextColor(getResources().getColor(R.color.colortitle));
        mIvHomeMessage.setImageResource(R.mipmap.icon_information_gray);
        mTvHomeMessage.setTextColor(getResources().getColor(R.color.colortitle));
        mIvHomePerson.setImageResource(R.mipmap.icon_personal_gray);
        mTvHomeperson.setTextColor(getResources().getColor(R.color.colortitle));
        mTvHomeSend.setTextColor(getResources().getColor(R.color.colortitle));
    }

    // Back sends the user to the home screen instead of finishing, so back never reaches onDestroy
    // and its process exit.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("MainActivity", "onKeyDown");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    // Handles the app's broadcasts. "imFreshen" is registered in onCreate but matches no branch
    // here, so it is received and ignored.
    public class FreshenBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("messageFreshen")) {
                // The message-tab red dot hides only when all four unread lists are empty; one
                // entry in any of them shows it.
                if (myBuyMessageList.size() == 0 && myTaskMessageList.size() == 0 && myUnReadMessageList.size() == 0 && myUnReadMessageTop.size() == 0) {
                    mIvHomeM.setVisibility(View.GONE);
                } else {
                    mIvHomeM.setVisibility(View.VISIBLE);
                    mLlayHomeMessage.invalidate();
                }
                Log.d("Main", "MESSAGENUMBER");
            } else if (intent.getAction().equals("freshenlogin")) {
                // After a login, the coupon check is armed for the next onResume, and both
                // conversation lists are fetched again for the new user.
                checkCard = true;
                getMyTaskMessage();
                getMyBuyMessage();
            } else if (intent.getAction().equals("tohome")) {
                if (selected != 0) {
                    getSupportFragmentManager().beginTransaction().show(mBuyFragmentUp).hide(mFlyCycleFragment).hide(mAddOrderFragment).hide(mMessageFragment)
                            .hide(mPersonFragment).commit();
                    clean();
                    mIvHomePage.setImageResource(R.mipmap.icon_home_red);
                    mTvHomePage.setTextColor(getResources().getColor(R.color.colorsend));
                    selected = 0;
                }
            } else if (intent.getAction().equals(Const.MYREDPOINT)) {
                mIvHomeMy.setVisibility(View.GONE);
                mLlayHomePerson.invalidate();
            } else if (intent.getAction().equals("homeredpoint")) {
                isShowHomepoint(intent.getBooleanExtra("needshow", false));
            }
        }
    }

    // Shows or hides the home-tab red dot; a "homeredpoint" broadcast with no "needshow" extra
    // hides it.
    private void isShowHomepoint(boolean b) {
        if (b) {
            mIvHome.setVisibility(View.VISIBLE);
        } else {
            mIvHome.setVisibility(View.GONE);
        }
        mLlayHomePage.invalidate();
    }


    // Connects to RongIM with a token and, on success, sets the current user from getUserInfo; a
    // bad token sets Const.LIVELY to true.
    private void connect(String token) {
        // The connection is made only in the app's main process, where the process name equals the
        // package name.
        if (getApplicationInfo().packageName.equals(BaseApplication.getCurProcessName(getApplicationContext()))) {
            io.rong.imkit.RongIM.connect(token, new RongIMClient.ConnectCallback() {
                @Override
                public void onTokenIncorrect() {
                    Const.LIVELY = true;
                    Log.d("LoginActivity", "--onTokenIncorrect");
                }

                @Override
                public void onSuccess(String userid) {
                    io.rong.imkit.RongIM.getInstance().setCurrentUserInfo(getUserInfo());
                    Log.d("OnSuccess", "--onSuccess" + userid);
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    Log.d("LoginActivity", "--onError" + errorCode);
                }
            });
        }
    }

    // Fetches the order detail and opens its group chat, using tribe_id as the group id and the
    // product name as the title.
    private void toIM(String mix_id) {
        ApiParam param = ApiParam.create();
        param.addParam("service", "Req_Order.GetDetailById");
        String userId = "";
        try {
            userId = SharedPreferencesKit.getJsonObject(MainActivity.this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("reqOrderId", mix_id);
        Api.get("", param, new ApiCallback(this, true) {
            @Override
            public void handleFailure(Exception e, String msg) {
            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (0 == result.getCode()) {
                    try {
                        // Const.REQURE_ORDER_ID and Const.REQURE_ORDER_YYPE are set before the
                        // chat opens, so screens opened from the chat can read which order it
                        // belongs to.
                        Const.REQURE_ORDER_ID = mix_id;
                        Const.REQURE_ORDER_YYPE = 1;
                        String groupId = result.getdata().getJSONObject("info").getString("tribe_id");
                        String title = result.getdata().getJSONObject("info").getJSONObject("requirement").getString("product_name");
                        io.rong.imkit.RongIM.getInstance().startGroupChat(MainActivity.this, groupId, title);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, this);

    }

    // Builds the current IM user from the stored im_id, alias and avatar_hd_url; if any key is
    // missing it returns null.
    @Override
    public  UserInfo getUserInfo() {
        UserInfo user = null;
        try {
            String imid = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("im_id");
            String name = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("alias");
            String photo = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("avatar_hd_url");

            user = new UserInfo(imid, name, Uri.parse(photo));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return user;
    }
}
