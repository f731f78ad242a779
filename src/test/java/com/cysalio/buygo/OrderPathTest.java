/*
 * Robolectric tests of the requester's side of an order: lists by tab, the order detail at each
 * status, quotes, chat, payment, coupons, tracking, rating, cancelling and republishing. The buyer
 * is played through backend service calls. advance() moves an order along the main status path by
 * calling, in turn, the services the buyer and the payment provider would call, so each test
 * starts at the status it needs. refresh() sends the broadcast that makes an open detail refetch.
 * The static PayProvider paid flag is shared across tests and reset after each one. Order
 * creation, clicks, confirms and popups use DemandJobsTest's static helpers.
 */
package com.cysalio.buygo;

import static com.cysalio.buygo.DemandJobsTest.click;
import static com.cysalio.buygo.DemandJobsTest.confirm;
import static com.cysalio.buygo.DemandJobsTest.demand;
import static com.cysalio.buygo.DemandJobsTest.open;
import static com.cysalio.buygo.DemandJobsTest.popup;
import static com.cysalio.buygo.DemandJobsTest.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.cysalio.buygo.Adapter.CardAdapter;
import com.cysalio.buygo.Adapter.MyBuyListAdapter;
import com.cysalio.buygo.activity.*;
import com.cysalio.buygo.fragment.*;
import com.cysalio.buygo.utils.CommonUtils;
import com.mylhyl.prlayout.SwipeRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import pay.PayProvider;

/** The requester's orders and one order's whole path; the buyer's side goes through the backend. */
public class OrderPathTest extends AppTest {

    /**
     * setPaid is static, so it is reset after every test; otherwise a test that turned it on would
     * make the next test's payments succeed.
     */
    @After
    public void unpaid() {
        PayProvider.setPaid(false);
    }

    @Test
    public void mainPathFromPostToDoneAndAWrongStateRefused() throws Exception {
        // The second element of demand()'s result is the order id.
        String me = signedIn("Requester"), order = demand(me, "Green tea")[1];
        // advance returns the statuses it left, not the one it stopped at.
        List<String> seen = advance(me, order, "WAIT_DELIVER");
        MyBuyOrderInfoupActivity d = detail(order);
        waitFor(() -> text(d, R.id.TvString).startsWith("买手正在抓紧发货"));
        // The second walk starts at WAIT_DELIVER and stops at DONE, so the joined list holds eight
        // statuses and ends with WAIT_RECEIVE.
        seen.addAll(advance(me, order, "DONE"));
        assertEquals(Arrays.asList("WAIT_REPORT_COMMISSION", "WAIT_TALK", "TALKING", "WAIT_PAY_COMMISSION",
                "WAIT_PURCHASE", "WAIT_PAY_REMAIN_MONEY", "WAIT_DELIVER", "WAIT_RECEIVE"), seen);
        // the stale screen still offers the reminder; the server refuses it in the new state
        click(d, R.id.TvRemindedSend);
        waitForToast("订单当前状态不能进行此操作");
        // After the refresh broadcast the same detail shows the finished state and offers rating.
        refresh(order);
        see(d, R.id.TvString, "交易完成啦！");
        shown(d, R.id.TvEvaluate);
    }

    @Test
    public void myPurchasesByTab() throws Exception {
        String me = signedIn("Shopper");
        // Three orders are left at different statuses so each tab's row count can be told apart.
        String waiting = demand(me, "Waiting")[1], talking = demand(me, "Talking")[1], coming = demand(me, "Coming")[1];
        advance(me, talking, "TALKING");
        advance(me, coming, "WAIT_RECEIVE");
        MyBuyActivity a = Robolectric.buildActivity(MyBuyActivity.class).setup().get();
        // All holds all three orders; Wait holds only the untouched one; Ing holds only the
        // talking one.
        waitFor(() -> rows(a, OrderMyBuyAllFragment.class).length() == 3 && rows(a, OrderMyBuyWaitFragment.class)
                .length() == 1 && rows(a, OrderMyBuyIngFragment.class).length() == 1);
        assertEquals(waiting, rows(a, OrderMyBuyWaitFragment.class).getJSONObject(0).getString("order_id"));
        // The order waiting for receipt is the only row of this tab.
        assertEquals(coming, rows(a, OrderMyBuyRejectedFragfment.class).getJSONObject(0).getString("order_id"));
        click(a, R.id.RbtnMyOrdering);
        // Tapping the radio button moves the pager to page 2.
        assertEquals(2, ((android.support.v4.view.ViewPager) a.findViewById(R.id.VpMyBuyPager)).getCurrentItem());
        ListView ing = list(a, OrderMyBuyIngFragment.class);
        assertEquals("聊一聊", text(row(ing, 0), R.id.TvItemOrderState));
        // The item click uses no view. It must start the order detail with the talking order's id.
        ing.performItemClick(null, 0, 0);
        assertEquals(talking, next(a).getStringExtra("reqOrderId"));
    }

    @Test
    public void seeTheQuotesAndPickOneOpensTheChat() throws Exception {
        String me = signedIn("Picker"), order = demand(me, "Camera")[1];
        // A second buyer quotes lower and adds an estimated total. The offers' order in the list
        // is not fixed, so the row is chosen by buyer id.
        String b2 = buyer("13800000002");
        call("Req_Order.ReportCommission", buyer("13800000001"), "reqOrderIds", order, "commission", "30");
        call("Req_Order.ReportCommission", b2, "reqOrderIds", order, "commission", "25", "estimateTotalPrice", "900");
        MyBuyOrderInfoupActivity d = detail(order);
        shown(d, R.id.TvLooKPrice);
        click(d, R.id.TvLooKPrice);
        MatchingActivity m = open(MatchingActivity.class, next(d));
        ListView offers = m.findViewById(R.id.AKLvMatching);
        waitFor(() -> offers.getAdapter().getCount() == 2);
        int pick = ((JSONObject) offers.getAdapter().getItem(0)).getString("buyer_user_id").equals(b2) ? 0 : 1;
        // Choosing the quote creates the chat on the server and then starts the chat screen, which
        // started() waits for.
        row(offers, pick).findViewById(R.id.TVToBuy).performClick();
        Intent chat = started(m);
        JSONObject info = info(me, order);
        assertEquals("TALKING", info.getString("status"));
        assertEquals(b2, info.getString("buyer_user_id"));
        // The chat target is the order's tribe id, and the chat screen's title is the product
        // name.
        assertEquals(info.getString("tribe_id"), chat.getData().getQueryParameter("targetId"));
        assertEquals("Camera", text(open(ConversationActivity.class, chat), R.id.tvtitletitle));
        // a quote push opens PopActivity, whose 去看报价 leads to the same list
        PopActivity pop = open(PopActivity.class, new Intent(app(), PopActivity.class).putExtra("reqOrderId", order));
        click(pop, R.id.TvLookPrice);
        Intent look = next(pop);
        assertEquals(MatchingActivity.class.getName(), look.getComponent().getClassName());
        assertEquals(order, look.getStringExtra("reqOrderId"));
    }

    @Test
    public void chatEndAndDeleteATalk() throws Exception {
        String me = signedIn("Talker"), order = demand(me, "Watch")[1];
        advance(me, order, "TALKING");
        MyBuyOrderInfoupActivity d = detail(order);
        // In TALKING the detail shows the chat button.
        shown(d, R.id.TvIMB);
        click(d, R.id.TvIMB);
        ConversationActivity c = open(ConversationActivity.class, next(d));
        ((EditText) c.findViewById(R.id.EtChatInput)).setText("Any discount?");
        click(c, R.id.TvChatSend);
        ListView msgs = c.findViewById(R.id.LvChat);
        assertEquals("Any discount?", text(row(msgs, msgs.getAdapter().getCount() - 1), R.id.TvChatText));
        // The sent message is stored in the group conversation keyed by the order's tribe id.
        assertEquals(1, RongIM.getInstance().getHistoryMessages(Conversation.ConversationType.GROUP,
                info(me, order).getString("tribe_id")).size());

        // Ending the chat and confirming moves the order to TALK_CANCELED.
        click(d, R.id.TvCancelIM);
        confirm();
        see(d, R.id.TvString, "对话已取消，赶紧重新发单吧！");
        assertEquals("TALK_CANCELED", info(me, order).getString("status"));

        // Messages tab, 我的购买: a long press deletes the talk
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The static list MainActivity fills with the user's purchase chats; the wait holds until
        // it has loaded this order's chat.
        waitFor(() -> MainActivity.myBuyMessageJSONArray.length() == 1);
        click(main, R.id.LlayHomeMessage);
        // Lets the tab's fragments attach before the list is looked up.
        settle();
        ListView talks = null;
        // The purchase-messages list sits in a child fragment of one of main's fragments, so both
        // fragment managers are searched.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            for (Fragment t : f.getChildFragmentManager().getFragments()) {
                if (t instanceof MessageMyBuyFragment) {
                    talks = t.getView().findViewById(R.id.SRvMessage);
                }
            }
        }
        // The long-click listener is called directly with no view; the popup's confirm then
        // deletes the chat.
        talks.getOnItemLongClickListener().onItemLongClick(talks, null, 0, 0);
        popup().findViewById(R.id.TvSure).performClick();
        waitFor(() -> MainActivity.myBuyMessageJSONArray.length() == 0);
        // Deleting only sets the requester's delete flag on the order; the order itself stays.
        assertEquals("1", info(me, order).getString("is_user_delete_talk"));
    }

    @Test
    public void theBuyerReopensADeletedTalkFromTheTaskDetail() throws Exception {
        // The requester is registered but not signed in, because the device signs in as the buyer
        // below.
        String me = register("Reopener"), order = demand(me, "Clock")[1], b = buyer("13800000001");
        advance(me, order, "TALKING");
        // The buyer deletes the chat first, so opening it again from the task detail must clear
        // the buyer's flag.
        call("Req_Order.DeleteTalk", b, "reqOrderId", order);
        signIn("13800000001", CommonUtils.md5("123456"));
        MyTaskOrderInforupActivity d = open(MyTaskOrderInforupActivity.class,
                new Intent(app(), MyTaskOrderInforupActivity.class).putExtra("reqOrderId", order));
        // An order number on screen shows that the task detail has loaded.
        waitFor(() -> !text(d, R.id.TvOrderNumber).isEmpty());
        click(d, R.id.TvIMB);
        Intent chat = started(d);
        JSONObject info = info(me, order);
        assertEquals("0", info.getString("is_buyer_delete_talk"));
        assertEquals(info.getString("tribe_id"), chat.getData().getQueryParameter("targetId"));
    }

    @Test
    public void payTheCommissionUnpaidThenPaid() throws Exception {
        String me = signedIn("Payer"), order = demand(me, "Bag")[1];
        advance(me, order, "WAIT_PAY_COMMISSION");
        // The buyer changes the commission from 30 to 25 before the requester pays.
        call("Req_Order.ModifyCommission", buyer("13800000001"), "reqOrderId", order, "commission", "25");
        MyBuyOrderInfoupActivity d = detail(order);
        see(d, R.id.TvString, "请付跑腿费吧！");
        // the buyer changed the commission: a popup shows the new amount first
        click(d, R.id.TvSureBuy);
        assertEquals("¥25.00", text(popup(), R.id.TvPopChangeMoney));
        popup().findViewById(R.id.TvSure).performClick();
        Intent payIntent = next(d);
        // The pay screen gets the new amount, formatted with two decimals.
        assertEquals("25.00", payIntent.getStringExtra("money"));
        PayOtherActivity pay = open(PayOtherActivity.class, payIntent);
        click(pay, R.id.TvPay);
        // With the provider unpaid, the result screen reports failure and the order stays in
        // WAIT_PAY_COMMISSION.
        ResultPayActivity failed = open(ResultPayActivity.class, started(pay));
        assertEquals("失败", failed.getIntent().getStringExtra("result"));
        assertEquals(View.VISIBLE, failed.findViewById(R.id.TvIKnow).getVisibility());
        assertEquals("WAIT_PAY_COMMISSION", info(me, order).getString("status"));
        // 我知道了 opens the detail with no extras: singleTask hands it to the open detail, which keeps its order
        click(failed, R.id.TvIKnow);
        Intent back = started(failed);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app().getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);

        PayProvider.setPaid(true);
        // The same pay screen is used again after the failure; this time the provider reports
        // paid.
        click(pay, R.id.TvPay);
        assertEquals("成功", started(pay).getStringExtra("result"));
        assertEquals("25.00", info(me, order).getString("paid_commission"));
        // No refresh is sent before this wait, so the open detail has to reach WAIT_PURCHASE
        // without the broadcast.
        see(d, R.id.TvString, "买手正在购物中~"); // WAIT_PURCHASE
    }

    @Test
    public void rejectThenPayTheRemainderWithACoupon() throws Exception {
        String me = signedIn("Remainder"), order = demand(me, "Lens")[1];
        advance(me, order, "WAIT_PAY_REMAIN_MONEY");
        MyBuyOrderInfoupActivity d = detail(order);
        // The remainder is 199 + 12 postage = 211.
        see(d, R.id.TvGetAllPrice, "¥211.00");
        // Rejecting the reported price and confirming sends the order back to WAIT_PURCHASE.
        click(d, R.id.TvBohui);
        confirm();
        see(d, R.id.TvString, "买手正在购物中~");
        assertEquals("WAIT_PURCHASE", info(me, order).getString("status"));

        // advance reports 199 + 12 again, and the order returns to WAIT_PAY_REMAIN_MONEY.
        advance(me, order, "WAIT_PAY_REMAIN_MONEY");
        call("Coupon.Exchange", me, "redeemCode", "ABC123");
        refresh(order);
        see(d, R.id.TvChoseCard, "选择优惠券"); // the reloaded detail found the coupon
        settle();
        click(d, R.id.TvChoseCard);
        Intent pick = next(d);
        CardActivity card = open(CardActivity.class, pick);
        ListView coupons = ((SwipeRefreshListView) card.findViewById(R.id.SListView)).getScrollView();
        waitFor(() -> ((CardAdapter) ((HeaderViewListAdapter) coupons.getAdapter()).getWrappedAdapter()).getData().length() > 0);
        // Position 1 is the first coupon, because position 0 is the list's header.
        coupons.performItemClick(null, 1, 0);
        // Robolectric delivers no results, so the chosen coupon is passed to the detail by hand.
        // The total drops from 211 to 196, a discount of 15.
        shadowOf(d).receiveResult(pick, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        assertEquals("¥196.00", text(d, R.id.TvGetAllPrice));
        click(d, R.id.TvPay);
        PayOtherActivity pay = open(PayOtherActivity.class, next(d));
        assertEquals("¥196.00", text(pay, R.id.TvPayMoney));
        PayProvider.setPaid(true);
        click(pay, R.id.TvPay);
        assertEquals("成功", started(pay).getStringExtra("result"));
        JSONObject info = info(me, order);
        assertEquals("WAIT_DELIVER", info.getString("status"));
        assertEquals("15.00", info.getString("discount_money"));
    }

    @Test
    public void remindTheBuyerThenTrackTheParcel() throws Exception {
        String me = signedIn("Tracker"), order = demand(me, "Shoes")[1];
        // The remind button is offered only while the order waits for delivery; the server answers
        // with the toast checked below.
        advance(me, order, "WAIT_DELIVER");
        MyBuyOrderInfoupActivity d = detail(order);
        shown(d, R.id.TvRemindedSend);
        click(d, R.id.TvRemindedSend);
        waitForToast("已提醒买手发货");
        advance(me, order, "WAIT_RECEIVE");
        refresh(order);
        // After shipping with the SF tracking number, the detail's location line shows a trace
        // once it has been refreshed.
        see(d, R.id.TvLocation, "【上海浦东】派件员正在派件");
        click(d, R.id.RlayCar);
        LogisticsDetailsActivity l = open(LogisticsDetailsActivity.class, next(d));
        ListView traces = ((SwipeRefreshListView) l.findViewById(R.id.SLvList)).getScrollView();
        waitFor(() -> traces.getAdapter().getCount() == 4); // the head and three traces
        assertEquals("SF1234567890123", text(l, R.id.TvOrderNumber));
    }

    @Test
    public void confirmReceiptThenRateTheBuyer() throws Exception {
        String me = signedIn("Receiver"), order = demand(me, "Scarf")[1];
        advance(me, order, "WAIT_RECEIVE");
        MyBuyOrderInfoupActivity d = detail(order);
        shown(d, R.id.TvSureGet);
        click(d, R.id.TvSureGet);
        confirm();
        see(d, R.id.TvString, "交易完成啦！");
        View rate = popup();
        ((ViewGroup) rate.findViewById(R.id.RbpopEvaluate)).getChildAt(4).performClick(); // 5 stars
        rate.findViewById(R.id.TvReason1).performClick();
        // Submitting sends the score together with the text of the chosen reason, stored as the
        // order's first comment.
        rate.findViewById(R.id.TvpopSubmit).performClick();
        shown(d, R.id.TvLookEvaluate);
        JSONObject info = info(me, order);
        assertEquals(5.0, info.getDouble("evaluation_score"), 0);
        assertEquals("商品正品", info.getJSONArray("comments").getJSONObject(0).getString("comment"));
    }

    @Test
    public void cancelAnOrderAnswerARequestAndCallCustomerService() throws Exception {
        String me = signedIn("Canceller"), order = demand(me, "Perfume")[1], b1 = buyer("13800000001");
        advance(me, order, "WAIT_PURCHASE");
        // The controller is kept so the detail can be paused and resumed later.
        ActivityController<MyBuyOrderInfoupActivity> h = controller(order);
        MyBuyOrderInfoupActivity d = h.get();
        shown(d, R.id.TvCancelOrder);
        click(d, R.id.TvCancelOrder);
        CancelOrderActivity c = open(CancelOrderActivity.class, next(d));
        // Confirming with no reason chosen is refused with a toast.
        click(c, R.id.TvSure);
        assertEquals("请先选择或填写原因", ShadowToast.getTextOfLatestToast());
        click(c, R.id.ALlayReson1);
        click(c, R.id.TvSure);
        waitFor(() -> c.isFinishing());
        assertEquals("APPLYING_FOR_CANCEL", info(me, order).getString("status"));
        // Pause and resume take the detail through onResume. The wait that follows expects the new
        // status, so the detail reloads there rather than on a broadcast.
        h.pause().resume();
        see(d, R.id.TvString, "等待对方确认");

        // The buyer refuses the cancel, then the requester asks customer service to step in and
        // afterwards withdraws the request, returning the order to WAIT_PURCHASE.
        call("Req_Order.theOtherAnswerCancelRequest", b1, "reqOrderId", order, "isAgree", "false");
        refresh(order);
        see(d, R.id.TvString, "对方不同意取消，再谈一谈吧");
        click(d, R.id.TvIMService);
        confirm();
        see(d, R.id.TvString, "等待客服介入中");
        click(d, R.id.TvNotCancelC);
        confirm();
        see(d, R.id.TvString, "买手正在购物中~");

        // the buyer asks to cancel; the requester agrees
        call("Req_Order.StarterApplyCancel", b1, "reqOrderId", order, "reason", "我买不到-");
        refresh(order);
        see(d, R.id.TvString, "对方申请取消订单");
        click(d, R.id.TvAgree);
        confirm();
        see(d, R.id.TvString, "订单已取消，再去下一个订单吧！");
        assertEquals("CANCELED", info(me, order).getString("status"));
    }

    @Test
    public void republishFromTheListAndDeleteFromTheDetail() throws Exception {
        String me = signedIn("Resender"), stale = demand(me, "Kettle")[1], waiting = demand(me, "Mug")[1];
        advance(me, stale, "TALKING");
        // After the buyer ends the chat, the stale order is no longer waiting, so the Wait tab
        // holds only the other order.
        call("Req_Order.CancelTalk", buyer("13800000001"), "reqOrderId", stale);
        MyBuyActivity a = Robolectric.buildActivity(MyBuyActivity.class).setup().get();
        waitFor(() -> rows(a, OrderMyBuyAllFragment.class).length() == 2
                && rows(a, OrderMyBuyWaitFragment.class).length() == 1);
        // The All tab's row order is not fixed, so the stale order's position is looked up by id.
        int i = rows(a, OrderMyBuyAllFragment.class).getJSONObject(0).getString("order_id").equals(stale) ? 0 : 1;
        View r = row(list(a, OrderMyBuyAllFragment.class), i);
        assertEquals("对话取消", text(r, R.id.TvItemOrderState));
        r.findViewById(R.id.TvRsend).performClick();
        confirm();
        waitForToast("重新发布成功");
        // After republishing, the stale order is waiting again, giving the Wait tab two rows.
        waitFor(() -> rows(a, OrderMyBuyWaitFragment.class).length() == 2);

        MainActivity.myBuyMessageJSONArray = new JSONArray(); // MainActivity's IM list; a delete edits it
        MyBuyOrderInfoupActivity d = detail(waiting);
        shown(d, R.id.TvDeleteOrder);
        click(d, R.id.TvDeleteOrder);
        confirm();
        waitFor(() -> d.isFinishing());
        // the Wait tab hears the refresh too
        waitFor(() -> rows(a, OrderMyBuyWaitFragment.class).length() == 1);
        assertEquals("Kettle", rows(a, OrderMyBuyWaitFragment.class).getJSONObject(0).getString("product_name"));
        // A new detail for the deleted order shows its empty view.
        shown(detail(waiting), R.id.empty); // deleted for me
    }

    // ---------------------------------------------------------------- helpers

    private String signedIn(String alias) throws Exception {
        // Registers and signs in with the md5 of "abc123", the password used here for registered
        // users; the alias is not suffixed.
        String id = register(alias);
        signIn(backend.user(id).mobile, CommonUtils.md5("abc123"));
        return id;
    }

    private ActivityController<MyBuyOrderInfoupActivity> controller(String order) {
        // The detail is set up with the order id in the "reqOrderId" extra; a kept controller
        // allows later lifecycle calls.
        return Robolectric.buildActivity(MyBuyOrderInfoupActivity.class,
                new Intent(app(), MyBuyOrderInfoupActivity.class).putExtra("reqOrderId", order)).setup();
    }

    private MyBuyOrderInfoupActivity detail(String order) {
        return controller(order).get();
    }

    private void see(Activity a, int id, String t) throws Exception {
        // Polls until the view's text equals t exactly.
        waitFor(() -> t.equals(text(a, id)));
    }

    private void shown(Activity a, int id) throws Exception {
        waitFor(() -> a.findViewById(id).getVisibility() == View.VISIBLE);
    }

    private Intent started(Activity a) throws Exception {
        // For starts that happen only after an asynchronous call: waits until an intent is queued,
        // then takes it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return next(a);
    }

    /** What MainActivity does on a status push: the open detail refetches. */
    private void refresh(String order) {
        // The action string and the "requirement_order_id" extra are what an open detail listens
        // for.
        app().sendBroadcast(new Intent("freshenOrderDetail").putExtra("requirement_order_id", order));
    }

    private static String buyer(String mobile) {
        // Finds an existing backend user by mobile; buyer numbers are not registered by these
        // tests, and an unknown one fails the test.
        for (backend.User u : backend.users()) {
            if (mobile.equals(u.mobile)) {
                return u.id;
            }
        }
        throw new AssertionError("no buyer " + mobile);
    }

    /** Calls a service as uid (also sent as userId); it must succeed. */
    private static JSONObject call(String service, String uid, String... kv) throws Exception {
        Map<String, String> p = params(kv);
        // userId is set after the other pairs, so it always equals the calling user.
        p.put("userId", uid);
        JSONObject d = backend.invoke(service, uid, p);
        // Any non-zero code fails with the service name and the full response in the message.
        assertEquals(service + " " + d, 0, d.getInt("code"));
        return d;
    }

    private static JSONObject info(String uid, String order) throws Exception {
        // Reads the order as that user, so the result reflects that user's view, including the
        // per-user delete flags.
        return call("Req_Order.GetDetailById", uid, "reqOrderId", order).getJSONObject("info");
    }

    /**
     * Moves an order along the main path to `target`: the certified buyer 13800000001 quotes 30, reports 199 + 12
     * postage and ships by SF; the requester picks the quote, pays and confirms. Returns the statuses passed.
     */
    private static List<String> advance(String poster, String order, String target) throws Exception {
        String b = buyer("13800000001");
        List<String> seen = new ArrayList<>();
        // Each pass reads the current status fresh, records it after acting, and stops once it
        // equals target. From WAIT_REPORT_COMMISSION to TALKING it quotes 30, then opens the chat
        // on the first offer, and returns [WAIT_REPORT_COMMISSION, WAIT_TALK]. A status off the
        // path, or a target already passed, ends in the AssertionError.
        for (String s; !(s = info(poster, order).getString("status")).equals(target); seen.add(s)) {
            if (s.equals("WAIT_REPORT_COMMISSION")) {
                call("Req_Order.ReportCommission", b, "reqOrderIds", order, "commission", "30");
            } else if (s.equals("WAIT_TALK")) {
                // The first listed offer is taken; in these walks only this buyer has quoted.
                JSONArray offers = call("Req_Order.GetReportedCommissionList", poster, "reqOrderId", order)
                        .getJSONObject("info").getJSONArray("commission_offer_list");
                call("Req_Order.CreateIM", poster, "comOfferId", offers.getJSONObject(0).getString("requirement_order_offer_id"));
            } else if (s.equals("TALKING")) {
                call("Req_Order.InformPayCommission", b, "reqOrderId", order);
            } else if (s.equals("WAIT_PURCHASE")) {
                call("Req_Order.ReportRemainMoney", b, "reqOrderId", order, "realPrice", "199", "postage", "12");
            } else if (s.startsWith("WAIT_PAY_")) { // the payment provider's notice, paid
                // Both payment waits are settled by the provider's notice, carrying the amount the
                // order currently says is due.
                call("Pay.NotifyReqOrder", poster, "reqOrderId", order, "paid", "1", "money", info(poster, order)
                        .getString(s.equals("WAIT_PAY_COMMISSION") ? "should_pay_commission" : "should_pay_remain_money"));
            } else if (s.equals("WAIT_DELIVER")) {
                call("Req_Order.Deliver", b, "reqOrderId", order, "expressCompany", "顺丰速运", "shipperCode", "SF",
                        "trackingNumber", "SF1234567890123");
            } else if (s.equals("WAIT_RECEIVE")) {
                call("Req_Order.ConfirmReceipt", poster, "reqOrderId", order);
            } else {
                throw new AssertionError("not on the main path: " + s);
            }
        }
        return seen;
    }

    private static ListView list(MyBuyActivity a, Class<? extends Fragment> tab) {
        // Searches only MyBuyActivity's top-level fragments and returns the first one of the tab's
        // class.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                return ((SwipeRefreshListView) f.getView().findViewById(R.id.LvMyBuyList)).getScrollView();
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    private static JSONArray rows(MyBuyActivity a, Class<? extends Fragment> tab) {
        // The adapter is cast directly, without unwrapping a header wrapper.
        return ((MyBuyListAdapter) list(a, tab).getAdapter()).getData();
    }
}
