/*
 * Drives the app's search, notice, order-chat, IM-event and push flows end to end under
 * Robolectric, seeding data straight into the backend inherited from AppTest and then building the
 * real screens to check their lists, badges and started intents. Each test first creates users,
 * demands, quotes and chats through the private wrappers (ok, post, quote, talk), and only then
 * builds MainActivity or another screen. Keywords carry a nanoTime suffix, so searches match only
 * rows the same test made. opened() and next() read the queue of started intents in order, so
 * helpers drain it before a checked tap.
 */
package com.cysalio.buygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cysalio.buygo.Adapter.SearchFlowAdapter;
import com.cysalio.buygo.Adapter.SearchUserAdapter;
import com.cysalio.buygo.activity.AddOrderActivity;
import com.cysalio.buygo.activity.CardActivity;
import com.cysalio.buygo.activity.ConversationActivity;
import com.cysalio.buygo.activity.MainActivity;
import com.cysalio.buygo.activity.MatchingActivity;
import com.cysalio.buygo.activity.MessageDynamicActivity;
import com.cysalio.buygo.activity.MessageNotifictionActivity;
import com.cysalio.buygo.activity.MyBuyActivity;
import com.cysalio.buygo.activity.MyBuyOrderInfoupActivity;
import com.cysalio.buygo.activity.MyTaskActivity;
import com.cysalio.buygo.activity.MyTaskOrderInforupActivity;
import com.cysalio.buygo.activity.NeedDetailsActivity;
import com.cysalio.buygo.activity.OrderSearchActivity;
import com.cysalio.buygo.activity.PersonHomeActivity;
import com.cysalio.buygo.activity.SearchActivity;
import com.cysalio.buygo.beans.CustomizeMyBuyMessage;
import com.cysalio.buygo.beans.MyBuyOrderStateChangeMessage;
import com.cysalio.buygo.broadcastreceiver.NotificationReceiver;
import com.cysalio.buygo.fragment.BuyFragmentUp;
import com.cysalio.buygo.fragment.FlyCycleFragment;
import com.cysalio.buygo.fragment.MessageFragment;
import com.cysalio.buygo.fragment.MessageMyBuyFragment;
import com.cysalio.buygo.fragment.MessageMyTaskFragment;
import com.cysalio.buygo.fragment.MessageSystemFragment;
import com.cysalio.buygo.fragment.SearchGoodFragment;
import com.cysalio.buygo.fragment.SearchOrderFragment;
import com.cysalio.buygo.fragment.SearchUserFragment;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.view.TitleView;
import com.mylhyl.prlayout.SwipeRefreshRecyclerView;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;
import io.rong.push.notification.PushMessageReceiver;

/** Search, notices, order chats, IM events and pushes. */
public class MessagesJobsTest extends AppTest {

    /**
     * Mobile of the seeded buyer account, whose password is the md5 of "123456". buyerId() maps it
     * to a user id, and quote() and talk() act as this user.
     */
    private static final String BUYER = "13800000002";

    // ---------------------------------------------------------------- search

    @Test
    public void searchFromHomeAndMomentsShowsEachTabAndKeepsHistory() throws Exception {
        // The suffix is nanoTime mod 100000. A nanoTime ending in 1234567 gives "口红34567".
        // substring(2) drops the two-character prefix, so the poster alias "小34567" holds the
        // digits but not k. A user search for k therefore matches only "爱" + k, which the
        // user-count assertion below relies on.
        String k = "口红" + (System.nanoTime() % 100000);
        String poster = register("小" + k.substring(2));
        // Only this demand's product name contains k, so the demand count for k comes out as one.
        post(poster, "迪奥" + k + "号");
        register("爱" + k);
        signInNew("搜索者");
        MainActivity main = main();
        // Both the Moments page and the Home page have a search entry. The first started intent is
        // only checked; the second is kept to build SearchActivity.
        main.findViewById(R.id.LlayHomeFly).performClick();
        settle();
        fragment(main, FlyCycleFragment.class).getView().findViewById(R.id.LaySearch).performClick();
        opened(main, SearchActivity.class);
        main.findViewById(R.id.LlayHomePage).performClick();
        settle();
        fragment(main, BuyFragmentUp.class).getView().findViewById(R.id.LaySearch).performClick();
        Intent searchIntent = opened(main, SearchActivity.class);

        final SearchActivity s = Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();
        // Typing starts only after the hot-word layout has children, so the screen's first load
        // cannot overwrite the results.
        waitFor(() -> ((android.view.ViewGroup) s.findViewById(R.id.FLay)).getChildCount() > 0); // hot words
        type(s, k);
        s.findViewById(R.id.IvS).performClick();
        // Result counts arrive asynchronously, so this waits on the demand count before reading
        // the others.
        waitFor(() -> "·1".equals(text(s, R.id.TvOrderNumber)));
        // The keyword just searched is stored in shared preferences under Const.HISTORY, newest at
        // index 0.
        assertEquals(k, SharedPreferencesKit.getJsonArray(s, Const.HISTORY).getString(0));
        assertEquals("·0", text(s, R.id.TvGoodNumber));
        assertEquals("·1", text(s, R.id.TvUserNumber));
        final ViewPager vp = s.findViewById(R.id.VpSearch);
        assertEquals(1, vp.getCurrentItem()); // first tab with hits: demands
        // recycler() reaches the adapter whether the id names a plain RecyclerView or a
        // SwipeRefreshRecyclerView wrapper.
        JSONArray reqs = ((SearchFlowAdapter) recycler(fragment(s, SearchOrderFragment.class), R.id.RvCollect)).getData();
        assertEquals("迪奥" + k + "号", reqs.getJSONObject(0).getString("product_name"));

        // Pager indices seen here are 0 for goods, 1 for demands and 3 for users.
        s.findViewById(R.id.RlayUser).performClick();
        assertEquals(3, vp.getCurrentItem());
        JSONArray users = ((SearchUserAdapter) recycler(fragment(s, SearchUserFragment.class), R.id.LvList)).getData();
        assertEquals("爱" + k, users.getJSONObject(0).getString("alias"));

        // no goods: the goods tab shows recommendations and offers to post a demand
        s.findViewById(R.id.RlayGoods).performClick();
        assertEquals(0, vp.getCurrentItem());
        View goods = fragment(s, SearchGoodFragment.class).getView();
        assertEquals(View.VISIBLE, goods.findViewById(R.id.RvRecommend).getVisibility());
        goods.findViewById(R.id.TvSend).performClick();
        opened(s, AddOrderActivity.class);

        // a history entry searches again
        s.findViewById(R.id.EtContent).performClick();
        type(s, "面膜");
        s.findViewById(R.id.IvS).performClick();
        // "面膜" is expected to have goods hits, so the pager lands on index 0 rather than on
        // demands.
        waitFor(() -> !"·0".equals(text(s, R.id.TvGoodNumber)));
        assertEquals(0, vp.getCurrentItem());
        ListView history = s.findViewById(R.id.LvHistory);
        history.performItemClick(null, 2, 0); // header, "面膜", k
        waitFor(() -> "·1".equals(text(s, R.id.TvOrderNumber)) && vp.getCurrentItem() == 1);
        // A history tap writes its keyword back into the field as well as switching the pager to
        // the tab with hits.
        assertEquals(k, text(s, R.id.EtContent));
    }

    @Test
    public void newSearchLoadsItsNextPageAfterAnEarlierSearchReachedItsEnd() throws Exception {
        // Twenty demands contain "绿" + k and one contains "红" + k, and all 21 contain k. The first
        // pass, for "绿" + k, fills exactly 20 rows, and pulling finds nothing more. The second
        // pass, for k, shows 20 of 21 and pulling loads the last row. The end-of-list state from
        // pass one must not block pass two.
        String k = "茶" + (System.nanoTime() % 100000);
        String poster = register("茶客");
        for (int i = 0; i < 21; i++) post(poster, (i < 20 ? "绿" : "红") + k + "-" + i); // 20 绿, 21 in all
        signInNew("翻页");
        final SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
        final SearchOrderFragment demands = fragment(s, SearchOrderFragment.class);
        final SearchFlowAdapter list = (SearchFlowAdapter) recycler(demands, R.id.RvCollect);
        RecyclerView rv = demands.getView().findViewById(R.id.RvCollect);
        for (String key : new String[] {"绿" + k, k}) {
            s.findViewById(R.id.EtContent).performClick();
            type(s, key);
            s.findViewById(R.id.IvS).performClick();
            // Both keywords show 20 rows on their first page, and the drag only starts once they
            // are in.
            waitFor(() -> list.getData().length() == 20);
            settle();
            // the user drags the list up to its end to load more
            long t = SystemClock.uptimeMillis();
            // Down at 800, then moves to 700 and 600, then a huge negative y that drags far past
            // the last row. The final entry is released there.
            int[] ys = {800, 700, 600, -50000, -50000};
            for (int i = 0; i < ys.length; i++) {
                // With five entries the actions are DOWN, MOVE, MOVE, MOVE, UP.
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                // Events share down time t and are spaced 1000 ms apart at x 100 with no meta
                // state.
                rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 1000, action, 100, ys[i], 0));
            }
            if (key.equals(k)) {
                waitFor(() -> list.getData().length() == 21);
            } else {
                // The first pass already had every match, so the pull only produces the
                // no-more-data toast.
                waitForToast("已没有更多数据");
            }
        }
    }

    @Test
    public void searchMyOrdersAsRequesterAndAsBuyer() throws Exception {
        // substring(1) keeps just the digits, so the new user's alias cannot itself match k.
        String k = "包" + (System.nanoTime() % 100000);
        String me = signInNew("买家" + k.substring(1));
        String order = post(me, "手提" + k);
        // The seeded buyer's quote makes the buyer a party to the order, so the same keyword also
        // finds it from the buyer's task list.
        quote(order);

        searchOrders(MyBuyActivity.class, k, MyBuyOrderInfoupActivity.class, order);
        signIn(BUYER, CommonUtils.md5("123456"));
        // Same search from the task side, after switching the session to the seeded buyer.
        searchOrders(MyTaskActivity.class, k, MyTaskOrderInforupActivity.class, order);
    }

    // ---------------------------------------------------------------- notices and order chats

    @Test
    public void systemNoticeOpensItsTargetMarksReadAndDeletes() throws Exception {
        String me = signInNew("通知");
        String order = post(me, "保温杯");                // REQ_CREATE_SUCCESS
        quote(order);                                     // REQ_REPORT_COMMISSION
        MainActivity main = main();
        final ListView lv = messageTab(main).getView().findViewById(R.id.SRvMessage);
        // The list's row 0 is a header, so two notices make a count of 3, and notice rows start at
        // position 1.
        waitFor(() -> lv.getAdapter().getCount() == 1 + 2);
        // newest first: the quote, then the posting
        JSONObject quoted = row(lv, 1), created = row(lv, 2);
        assertEquals("REQ_REPORT_COMMISSION", quoted.getString("type"));
        assertEquals("0", created.getString("is_read"));

        // Position 2 is the creation notice, which opens the requester's order detail with the
        // order id.
        lv.performItemClick(null, 2, 0);
        Intent i = opened(main, MyBuyOrderInfoupActivity.class);
        assertEquals(order, i.getStringExtra("reqOrderId"));
        // The read flag changes both in the list row and in the backend, where the creation notice
        // is at index 1 because the list is newest first.
        waitFor(() -> "1".equals(row(lv, 2).getString("is_read")));
        assertEquals("1", notices(me, "MAIN").getJSONObject(1).getString("is_read"));

        lv.performItemClick(null, 1, 0);                  // status WAIT_TALK: open the quotes
        // This tap's start is awaited, unlike the creation notice's, because the activity is only
        // started some time after the tap.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        i = opened(main, MatchingActivity.class);
        assertEquals(order, i.getStringExtra("reqOrderId"));

        // The listener is called directly with a null view; the confirm button in the popup it
        // shows performs the delete.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 0);
        popup().getContentView().findViewById(R.id.TvSure).performClick();
        // Only the header and the older creation notice remain.
        waitFor(() -> lv.getAdapter().getCount() == 1 + 1);
        assertEquals("REQ_CREATE_SUCCESS", row(lv, 1).getString("type"));
        assertEquals(1, notices(me, "MAIN").length());
    }

    @Test
    public void deletingAGoneNoticeKeepsTheRowAndSaysSo() throws Exception {
        String me = signInNew("删除");
        post(me, "围巾");
        MainActivity main = main();
        final ListView lv = messageTab(main).getView().findViewById(R.id.SRvMessage);
        waitFor(() -> lv.getAdapter().getCount() == 2);
        // The notice is deleted in the backend behind the app's back, so the app's own delete then
        // refers to a notice that no longer exists.
        backend.invoke("Notice.Delete", me, params("userId", me, "noticeId", row(lv, 1).getString("notice_id")));
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 0);
        PopupWindow p = popup();
        p.getContentView().findViewById(R.id.TvSure).performClick();
        waitForToast("消息不存在");
        // On that failure the confirm popup stays open and the row is kept.
        assertTrue(p.isShowing());
        assertEquals(2, lv.getAdapter().getCount());
    }

    @Test
    public void interactionNoticesAndNotificationsOpenTheirTargets() throws Exception {
        String me = signInNew("被关注");
        String fan = register("粉丝");
        // A follow yields an interaction notice and a coupon exchange yields a notification
        // notice, so both message groups have something unread.
        backend.invoke("User.Follow", fan, params("userId", fan, "idolUserId", me));
        backend.invoke("Coupon.Exchange", me, params("userId", me, "redeemCode", "BUYGO20"));
        MainActivity main = main();
        final View head = messageTab(main).getView();
        // The interaction badge shows the single follow, and the notification badge is visible
        // alongside it.
        waitFor(() -> head.findViewById(R.id.TvCountD).getVisibility() == View.VISIBLE);
        assertEquals("1", text(head, R.id.TvCountD));
        assertEquals(View.VISIBLE, head.findViewById(R.id.TvCount).getVisibility());

        head.findViewById(R.id.ARlayMessageD).performClick();
        // The screen is built from the intent the header tap started.
        ActivityController<MessageDynamicActivity> dc = Robolectric.buildActivity(MessageDynamicActivity.class, next(main)).setup();
        final ListView dl = dc.get().findViewById(R.id.LvList);
        // row() returns null until a JSON row is loaded, which the wait relies on.
        waitFor(() -> row(dl, 0) != null);
        assertEquals("粉丝 关注了你", row(dl, 0).getString("title"));
        dl.performItemClick(null, 0, 0);
        Intent i = opened(dc.get(), PersonHomeActivity.class);
        assertEquals(fan, i.getStringExtra("id"));
        dc.pause().stop();                                 // leaving marks the group read
        // Polls the backend until the interaction group's unread count is "0", then waits for the
        // badge to hide.
        waitFor(() -> "0".equals(mainInfo(me).getString("moments_unread_count")));
        waitFor(() -> head.findViewById(R.id.TvCountD).getVisibility() == View.GONE);

        head.findViewById(R.id.ARlayMessage).performClick();
        ActivityController<MessageNotifictionActivity> nc = Robolectric.buildActivity(MessageNotifictionActivity.class, next(main)).setup();
        final ListView nl = nc.get().findViewById(R.id.LvList);
        waitFor(() -> row(nl, 0) != null && nl.getAdapter().getCount() >= 2);
        // Picks the row whose title starts with the exchange-success text, since its position
        // among the notices is not fixed.
        int coupon = -1;
        for (int p = 0; p < nl.getAdapter().getCount(); p++) {
            if (row(nl, p).getString("title").startsWith("兑换成功")) coupon = p;
        }
        nl.performItemClick(null, coupon, 0);
        opened(nc.get(), CardActivity.class);
        // Leaving this screen likewise clears the backend's notification unread count.
        nc.pause().stop();
        waitFor(() -> "0".equals(mainInfo(me).getString("notification_unread_count")));
    }

    // ---------------------------------------------------------------- IM events

    @Test
    public void orderChatsOpenAndDeleteOnBothSides() throws Exception {
        String me = signInNew("聊天");
        String order = post(me, "香水");
        // talk() quotes as the buyer and accepts the offer, which creates the order's group chat
        // and returns its tribe id.
        String tribe = talk(me, order);
        MainActivity main = main();
        final ListView lv = chats(main, R.id.TvMessageMyBuy, MessageMyBuyFragment.class);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        assertEquals("香水", text(lv.getAdapter().getView(0, null, lv), R.id.TvProductName));
        // A freshly created chat row shows the status "聊一聊".
        assertEquals("聊一聊", text(lv.getAdapter().getView(0, null, lv), R.id.TvStatus));

        lv.performItemClick(null, 0, 0);
        Intent chat = next(main);
        // The chat is opened through a "rong" URI whose targetId query parameter is the tribe id.
        assertEquals("rong", chat.getData().getScheme());
        assertEquals(tribe, chat.getData().getQueryParameter("targetId"));
        ConversationActivity c = Robolectric.buildActivity(ConversationActivity.class, chat).setup().get();
        assertEquals("香水", text(c.findViewById(R.id.myTitle), R.id.tvtitletitle));
        // Building the conversation screen leaves the static Const.REQURE_ORDER_ID set to this
        // order.
        assertEquals(order, Const.REQURE_ORDER_ID);

        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        popup().getContentView().findViewById(R.id.TvSure).performClick();
        waitFor(() -> lv.getAdapter().getCount() == 0);
        // Deleting the row also removes the chat from the backend's SHOPPING list.
        assertEquals(0, imList(me, "SHOPPING").length());

        // the buyer's side still lists the talk and opens it as a task
        signIn(BUYER, CommonUtils.md5("123456"));
        main = main();
        final ListView tl = chats(main, R.id.TvMessageMyTask, MessageMyTaskFragment.class);
        waitFor(() -> tl.getAdapter().getCount() > 0);
        int p = 0;
        while (!order.equals(row(tl, p).getString("requirement_order_id"))) p++;
        tl.performItemClick(null, p, 0);
        assertEquals(tribe, next(main).getData().getQueryParameter("targetId"));
        // Opening from the task side leaves the static order type at 1.
        assertEquals(1, Const.REQURE_ORDER_YYPE);
    }

    // ---------------------------------------------------------------- pushes

    @Test
    public void imEventsUpdateTheChatListsAndTheBadge() throws Exception {
        String me = signInNew("来电");
        // Receiving the open-app coupon and marking notifications read leaves no unread notices,
        // so the badge starts hidden.
        ok("Coupon.Receive", me, "userId", me, "type", "OPEN_APP");   // no unread notices left
        ok("Notice.MarkRead", me, "userId", me, "type", "NOTIFICATION");
        MainActivity main = main();
        // The MyBuy list is built while another page is visible, so its red dot can light up
        // later.
        final ListView lv = chats(main, R.id.TvMessageSystem, MessageMyBuyFragment.class);  // notices page shown
        MessageFragment mf = fragment(main, MessageFragment.class);
        // Everything starts hidden: no chat rows, no MyBuy dot and no home badge.
        assertEquals(0, lv.getAdapter().getCount());
        assertEquals(View.GONE, mf.getView().findViewById(R.id.VPointMyBuy).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.IvHomeM).getVisibility());

        String order = post(me, "刀具");
        String tribe = talk(me, order);
        JSONObject entry = imList(me, "SHOPPING").getJSONObject(0);
        // A private message from "system" carries the backend's own IM-list entry as JSON, and the
        // app adds it as a row without reloading.
        RongIM.getInstance().receive(Message.obtain("system", Conversation.ConversationType.PRIVATE,
                CustomizeMyBuyMessage.obtain(entry.toString())));
        waitFor(() -> lv.getAdapter().getCount() == 1);
        assertEquals("刀具", text(lv.getAdapter().getView(0, null, lv), R.id.TvProductName));

        String b = buyerId();                              // the buyer asks for the commission
        // The buyer asks for the commission, which moves the order to a new status in the backend.
        ok("Req_Order.InformPayCommission", b, "userId", b, "reqOrderId", order);
        // The state-change message carries the order id and the status read back from the backend.
        // The row's status text follows it.
        RongIM.getInstance().receive(Message.obtain("system", Conversation.ConversationType.PRIVATE,
                MyBuyOrderStateChangeMessage.obtain(new JSONObject().put("requirement_order_id", order)
                        .put("status", imList(me, "SHOPPING").getJSONObject(0).getString("status")).toString())));
        waitFor(() -> "待付跑腿费".equals(text(lv.getAdapter().getView(0, null, lv), R.id.TvStatus)));

        // a chat message in the order's group lights the red dots
        RongIM.getInstance().receive(Message.obtain(tribe, Conversation.ConversationType.GROUP, TextMessage.obtain("在吗")));
        waitFor(() -> main.findViewById(R.id.IvHomeM).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, mf.getView().findViewById(R.id.VPointMyBuy).getVisibility());
        mf.getView().findViewById(R.id.TvMessageMyBuy).performClick();   // looking clears it
        settle();
        assertEquals(View.GONE, mf.getView().findViewById(R.id.VPointMyBuy).getVisibility());
    }

    @Test
    public void pushArrivesAsBadgeAndClickOpensItsTargetThroughMain() throws Exception {
        signIn(BUYER, CommonUtils.md5("123456"));
        // With the op mode set to ignored, the app sees notifications as turned off for its uid
        // and package.
        AppOpsManager ops = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(11 /* OP_POST_NOTIFICATION */, app().getApplicationInfo().uid, app().getPackageName(),
                AppOpsManager.MODE_IGNORED);                // the user has turned notifications off
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        MainActivity main = mc.get();
        // The latest alert dialog is the one MainActivity showed at start.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();   // so the start offers the settings
        assertEquals("打开消息通知", shadowOf(ask).getTitle().toString());
        while (next(main) != null) ;
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Settings.ACTION_SETTINGS, next(main).getAction());

        // The receiver is called directly with push intents carrying targetId and pushContent
        // extras.
        NotificationReceiver r = new NotificationReceiver();
        Intent arrived = new Intent(PushMessageReceiver.ACTION_ARRIVED);
        arrived.putExtra("targetId", "123");
        arrived.putExtra("pushContent", "新订单");
        r.onReceive(app(), arrived);
        // lastBadge() reads the newest badge broadcast: arrival sets 1 and a click resets it to 0.
        assertEquals(1, lastBadge());
        r.onReceive(app(), new Intent(PushMessageReceiver.ACTION_CLICKED).putExtras(arrived.getExtras()));
        assertEquals(0, lastBadge());
        // The click starts an activity through a push URI that the package manager resolves to
        // MainActivity.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("rong://com.cysalio.buygo/push", open.getData().toString());
        ResolveInfo ri = app().getPackageManager().resolveActivity(open, 0);
        assertEquals(MainActivity.class.getName(), ri.activityInfo.name);
        mc.newIntent(open);                                // brings the app forward, opens nothing else
        assertEquals(null, next(main));

        // a tapped push (the push SDK's click handler, the notice as its custom payload): an order assigned
        // to the buyer opens its detail through Main
        String poster = register("求购");
        // Unlike post(), this demand is assigned to one named buyer rather than shared for
        // competing buyers, so the buyer gets an assignment notice.
        String addr = ok("ShippingAddress.Add", poster, "userId", poster, "receiver", "Li", "mobile", "13800138000",
                "provinceId", "110000", "cityId", "110100", "districtId", "110105", "shippingAddress", "1 Road")
                .getString("shipping_address_id");
        String order = ok("Req_Requirement.Post", poster, "userId", poster, "productName", "面包机", "quantity", "1",
                "region", "日本", "shippingAddressId", addr, "picAmount", "0", "buyerMode", "ASSIGN",
                "buyerUserId", buyerId()).getString("requirement_order_id");
        // Finds the buyer's notice whose mix_id is this order; if several match, the last one
        // wins.
        JSONObject notice = null;
        JSONArray l = notices(buyerId(), "MAIN");
        for (int i = 0; i < l.length(); i++) {
            if (order.equals(l.getJSONObject(i).getString("mix_id"))) notice = l.getJSONObject(i);
        }
        assertEquals("REQ_NEW_ASSIGN", notice.getString("type"));
        // The payload sets after_open to go_custom with the whole notice JSON as custom, the form
        // the app's click handler reads.
        UMessage msg = new UMessage(new JSONObject().put("msg_id", "m1").put("display_type", "notification")
                .put("body", new JSONObject().put("after_open", "go_custom").put("custom", notice.toString())));
        msg.clickOrDismiss = true;                         // a click, not a swipe
        PushAgent.getInstance(app()).getNotificationClickHandler().handleMessage(app(), msg);
        // The handler starts MainActivity rather than the target screen, with
        // FLAG_ACTIVITY_NEW_TASK since it starts from an application context.
        Intent tapped = opened(main, MainActivity.class);
        assertTrue((tapped.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        mc.newIntent(tapped);                              // singleTask: the running Main takes it
        // Main routes the notice to the demand detail with the order id.
        Intent i = opened(main, NeedDetailsActivity.class);
        assertEquals(order, i.getStringExtra("requirement_order_id"));
    }

    // ---------------------------------------------------------------- helpers

    private String signInNew(String alias) throws Exception {
        // Signs in with the stored mobile and the md5 of "abc123", so this relies on register
        // creating accounts with that password.
        String id = register(alias);
        signIn(backend.user(id).mobile, CommonUtils.md5("abc123"));
        return id;
    }

    private MainActivity main() throws Exception {
        // setup() runs create, start and resume; settle() then lets work queued during start
        // finish before the intent queue is drained.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        while (next(main) != null) ; // the start's own requests (permissions)
        return main;
    }

    /** Opens the Messages tab and returns its notices page. */
    private MessageSystemFragment messageTab(MainActivity main) throws Exception {
        // Returns the notices page nested as a child of MessageFragment, not a top-level fragment.
        main.findViewById(R.id.LlayHomeMessage).performClick();
        settle();
        return child(fragment(main, MessageFragment.class), MessageSystemFragment.class);
    }

    /** Opens the Messages tab, then one of its chat pages; returns that page's list. */
    private ListView chats(MainActivity main, int tab, Class<? extends Fragment> page) throws Exception {
        // The chat page list also has the id SRvMessage, but it is looked up under the chosen
        // child page.
        main.findViewById(R.id.LlayHomeMessage).performClick();
        MessageFragment mf = fragment(main, MessageFragment.class);
        mf.getView().findViewById(tab).performClick();
        settle();
        return (ListView) child(mf, page).getView().findViewById(R.id.SRvMessage);
    }

    /**
     * Returns the first child fragment of the wanted class and fails the test if none is attached.
     */
    private static <T extends Fragment> T child(Fragment parent, Class<T> c) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (c.isInstance(f)) return c.cast(f);
        }
        throw new AssertionError("no " + c.getSimpleName());
    }

    /**
     * Any view other than these two types makes the cast fail.
     */
    private static RecyclerView.Adapter recycler(Fragment f, int id) {
        View v = f.getView().findViewById(id);
        return (v instanceof RecyclerView ? (RecyclerView) v : ((SwipeRefreshRecyclerView) v).getScrollView()).getAdapter();
    }

    /**
     * Header rows and other non-JSON items come back as null instead of throwing.
     */
    private static JSONObject row(ListView lv, int position) {
        Object o = lv.getAdapter().getItem(position);
        return o instanceof JSONObject ? (JSONObject) o : null;
    }

    private static PopupWindow popup() {
        // The latest popup shown anywhere in the application; a null result fails at once.
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(p);
        return p;
    }

    /** From a list screen's title search: the keyword finds the one order, a tap opens its detail. */
    private void searchOrders(Class<? extends Activity> list, String k, Class<?> detail, String order) throws Exception {
        Activity a = Robolectric.buildActivity(list).setup().get();
        ((TitleView) a.findViewById(R.id.myTitle)).getRightView().performClick();
        final OrderSearchActivity s = Robolectric.buildActivity(OrderSearchActivity.class, next(a)).setup().get();
        type(s, k);
        s.findViewById(R.id.IvS).performClick();
        // RFLay only becomes visible once results are shown, so the count is read after that.
        waitFor(() -> s.findViewById(R.id.RFLay).getVisibility() == View.VISIBLE);
        ListView lv = s.findViewById(R.id.LvOrder);
        assertEquals(1, lv.getAdapter().getCount());
        lv.performItemClick(null, 0, 0);
        assertEquals(order, opened(s, detail).getStringExtra("reqOrderId"));
    }

    private static Intent opened(Activity a, Class<?> screen) {
        // Consumes the next started intent and fails unless its component class is the expected
        // screen.
        Intent i = next(a);
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    /** The user taps the search field and types. */
    private static void type(Activity a, String text) {
        EditText et = a.findViewById(R.id.EtContent);
        // Focus is set on the view and recorded on the shadow activity, so code that asks for the
        // current focus finds the field.
        et.requestFocus();
        shadowOf(a).setCurrentFocus(et);
        et.setText(text);
    }

    private int lastBadge() {
        // Scans broadcasts newest to oldest; with no badge broadcast, or no badge_count extra, the
        // result is -1.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        return -1;
    }

    private static String buyerId() {
        for (backend.User u : backend.users()) {
            // Looks the seeded buyer up by mobile, and fails if no user has that mobile.
            if (BUYER.equals(u.mobile)) return u.id;
        }
        throw new AssertionError("no seeded buyer");
    }

    private static JSONObject ok(String service, String uid, String... kv) throws Exception {
        // Fails with the whole response when the code is not 0, and otherwise returns its info
        // object, or null if absent.
        JSONObject d = backend.invoke(service, uid, params(kv));
        assertEquals(d.toString(), 0, d.getInt("code"));
        return d.optJSONObject("info");
    }

    /** The user posts a shared demand (competing buyers); returns its order id. */
    private static String post(String uid, String name) throws Exception {
        // Each post adds a fresh shipping address, then posts a shared demand with buyer mode
        // COMPETE.
        String addr = ok("ShippingAddress.Add", uid, "userId", uid, "receiver", "Li", "mobile", "13800138000",
                "provinceId", "110000", "cityId", "110100", "districtId", "110105", "shippingAddress", "1 Road")
                .getString("shipping_address_id");
        return ok("Req_Requirement.Post", uid, "userId", uid, "productName", name, "quantity", "1", "region", "日本",
                "shippingAddressId", addr, "isShare", "true", "picAmount", "0", "buyerMode", "COMPETE")
                .getString("requirement_order_id");
    }

    /** The seeded buyer quotes on the order. */
    private static void quote(String order) throws Exception {
        String b = buyerId();
        // Reports a commission of 10 on the single order id.
        ok("Req_Order.ReportCommission", b, "userId", b, "reqOrderIds", order, "commission", "10");
    }

    /** The buyer quotes and the requester takes the offer: the order's group chat opens; returns its tribe id. */
    private static String talk(String uid, String order) throws Exception {
        quote(order);
        // Takes the first offer on page 1, which is the seeded buyer's quote made just before.
        String offer = ok("Req_Order.GetReportedCommissionList", uid, "userId", uid, "reqOrderId", order,
                "currentPage", "1", "pageSize", "10").getJSONArray("commission_offer_list").getJSONObject(0)
                .getString("requirement_order_offer_id");
        return ok("Req_Order.CreateIM", uid, "userId", uid, "comOfferId", offer).getString("tribe_id");
    }

    private static JSONArray imList(String uid, String type) throws Exception {
        // Lists the user's IM orders of the given type, asking for page 1 with pageSize 0.
        return ok("Req_Order.GetIMListByUserId", uid, "userId", uid, "type", type, "currentPage", "1", "pageSize", "0")
                .getJSONArray("requirement_im_order_list");
    }

    private static JSONObject mainInfo(String uid) throws Exception {
        // Returns the whole info object rather than the list, since callers read its
        // moments_unread_count and notification_unread_count.
        return ok("Notice.GetListByUserId", uid, "userId", uid, "type", "MAIN", "currentPage", "1", "pageSize", "10",
                "maxTime", "0");
    }

    private static JSONArray notices(String uid, String type) throws Exception {
        // Returns up to ten notices of the type; callers expect the newest first.
        return ok("Notice.GetListByUserId", uid, "userId", uid, "type", type, "currentPage", "1", "pageSize", "10",
                "maxTime", "0").getJSONArray("notice_list");
    }
}
