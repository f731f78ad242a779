package com.cysalio.buygo;

import static com.cysalio.buygo.DemandJobsTest.demand;
import static com.cysalio.buygo.DemandJobsTest.popup;
import static com.cysalio.buygo.DemandJobsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.cysalio.buygo.Adapter.MyBuyListAdapter;
import com.cysalio.buygo.activity.CancelOrderActivity;
import com.cysalio.buygo.activity.CardActivity;
import com.cysalio.buygo.activity.ConversationActivity;
import com.cysalio.buygo.activity.LogisticsDetailsActivity;
import com.cysalio.buygo.activity.MatchingActivity;
import com.cysalio.buygo.activity.MyBuyActivity;
import com.cysalio.buygo.activity.MyBuyOrderInfoupActivity;
import com.cysalio.buygo.activity.PayOtherActivity;
import com.cysalio.buygo.activity.PopActivity;
import com.cysalio.buygo.activity.ResultPayActivity;
import com.cysalio.buygo.fragment.OrderMyBuyAllFragment;
import com.cysalio.buygo.fragment.OrderMyBuyIngFragment;
import com.cysalio.buygo.fragment.OrderMyBuyRejectedFragfment;
import com.cysalio.buygo.fragment.OrderMyBuyWaitFragment;
import com.cysalio.buygo.utils.CommonUtils;
import com.mylhyl.prlayout.SwipeRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import pay.PayProvider;

/** The requester's orders (C5–C14) and one order's whole path, the buyer's side driven through the backend. */
public class OrderPathTest extends AppTest {
    private static final String[] PATH = {"WAIT_REPORT_COMMISSION", "WAIT_TALK", "TALKING", "WAIT_PAY_COMMISSION",
            "WAIT_PURCHASE", "WAIT_PAY_REMAIN_MONEY", "WAIT_DELIVER", "WAIT_RECEIVE", "DONE"};

    @After
    public void unpaid() {
        PayProvider.setPaid(false);
    }

    @Test
    public void mainPathFromPostToDoneAndAWrongStateRefused() throws Exception {
        String me = signedIn("Requester");
        String order = demand(me, "Green tea")[1];
        List<String> seen = advance(me, order, "WAIT_DELIVER");
        MyBuyOrderInfoupActivity d = detail(order);
        waitFor(() -> text(d, R.id.TvString).startsWith("买手正在抓紧发货"));
        seen.addAll(advance(me, order, "DONE"));
        seen.add("DONE");
        assertEquals(Arrays.asList(PATH), seen);
        // the screen still offers the reminder; the server refuses it in the new state
        d.findViewById(R.id.TvRemindedSend).performClick();
        waitForToast("订单当前状态不能进行此操作");
        refresh(order);
        waitFor(() -> "交易完成啦！".equals(text(d, R.id.TvString)));
        assertEquals(View.VISIBLE, d.findViewById(R.id.TvEvaluate).getVisibility());
    }

    @Test
    public void myPurchasesByTab() throws Exception {
        String me = signedIn("Shopper");
        String waiting = demand(me, "Waiting")[1], talking = demand(me, "Talking")[1], coming = demand(me, "Coming")[1];
        advance(me, talking, "TALKING");
        advance(me, coming, "WAIT_RECEIVE");
        MyBuyActivity a = Robolectric.buildActivity(MyBuyActivity.class).setup().get();
        waitFor(() -> rows(a, OrderMyBuyAllFragment.class).length() == 3);
        waitFor(() -> rows(a, OrderMyBuyWaitFragment.class).length() == 1 && rows(a, OrderMyBuyIngFragment.class)
                .length() == 1 && rows(a, OrderMyBuyRejectedFragfment.class).length() == 1);
        assertEquals(waiting, rows(a, OrderMyBuyWaitFragment.class).getJSONObject(0).getString("order_id"));
        assertEquals(coming, rows(a, OrderMyBuyRejectedFragfment.class).getJSONObject(0).getString("order_id"));
        ListView ing = list(a, OrderMyBuyIngFragment.class);
        assertEquals("聊一聊", text(row(ing, 0), R.id.TvItemOrderState));
        a.findViewById(R.id.RbtnMyOrdering).performClick();
        assertEquals(2, ((android.support.v4.view.ViewPager) a.findViewById(R.id.VpMyBuyPager)).getCurrentItem());
        ing.performItemClick(null, 0, 0);
        assertEquals(talking, next(a).getStringExtra("reqOrderId"));
    }

    @Test
    public void seeTheQuotesAndPickOneOpensTheChat() throws Exception {
        String me = signedIn("Picker");
        String order = demand(me, "Camera")[1];
        String b1 = buyer("13800000001"), b2 = buyer("13800000002");
        call("Req_Order.ReportCommission", b1, "reqOrderIds", order, "commission", "30");
        call("Req_Order.ReportCommission", b2, "reqOrderIds", order, "commission", "25", "estimateTotalPrice", "900");
        MyBuyOrderInfoupActivity d = detail(order);
        waitFor(() -> d.findViewById(R.id.TvLooKPrice).getVisibility() == View.VISIBLE);
        d.findViewById(R.id.TvLooKPrice).performClick();
        MatchingActivity m = Robolectric.buildActivity(MatchingActivity.class, next(d)).setup().get();
        ListView offers = (ListView) m.findViewById(R.id.AKLvMatching);
        waitFor(() -> offers.getAdapter().getCount() == 2);
        int pick = ((JSONObject) offers.getAdapter().getItem(0)).getString("buyer_user_id").equals(b2) ? 0 : 1;
        row(offers, pick).findViewById(R.id.TVToBuy).performClick();
        waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
        Intent chat = next(m);
        JSONObject info = status(me, order);
        assertEquals("TALKING", info.getString("status"));
        assertEquals(b2, info.getString("buyer_user_id"));
        assertEquals(info.getString("tribe_id"), chat.getData().getQueryParameter("targetId"));
        ConversationActivity c = Robolectric.buildActivity(ConversationActivity.class, chat).setup().get();
        assertEquals("Camera", text(c, R.id.tvtitletitle));

        // a quote push opens PopActivity: 去看报价 leads to the same list
        PopActivity pop = Robolectric.buildActivity(PopActivity.class,
                new Intent(app(), PopActivity.class).putExtra("reqOrderId", order)).setup().get();
        pop.findViewById(R.id.TvLookPrice).performClick();
        Intent look = next(pop);
        assertEquals(MatchingActivity.class.getName(), look.getComponent().getClassName());
        assertEquals(order, look.getStringExtra("reqOrderId"));
    }

    @Test
    public void chatThenEndTheTalk() throws Exception {
        String me = signedIn("Talker");
        String order = demand(me, "Watch")[1];
        advance(me, order, "TALKING");
        String tribe = status(me, order).getString("tribe_id");
        MyBuyOrderInfoupActivity d = detail(order);
        waitFor(() -> d.findViewById(R.id.TvIMB).getVisibility() == View.VISIBLE);
        d.findViewById(R.id.TvIMB).performClick();
        ConversationActivity c = Robolectric.buildActivity(ConversationActivity.class, next(d)).setup().get();
        ((EditText) c.findViewById(R.id.EtChatInput)).setText("Any discount?");
        c.findViewById(R.id.TvChatSend).performClick();
        ListView msgs = (ListView) c.findViewById(R.id.LvChat);
        assertEquals("Any discount?", text(row(msgs, msgs.getAdapter().getCount() - 1), R.id.TvChatText));
        assertEquals(1, RongIM.getInstance().getHistoryMessages(Conversation.ConversationType.GROUP, tribe).size());

        d.findViewById(R.id.TvCancelIM).performClick();
        confirm();
        waitFor(() -> "对话已取消，赶紧重新发单吧！".equals(text(d, R.id.TvString)));
        assertEquals("TALK_CANCELED", status(me, order).getString("status"));
    }

    @Test
    public void payTheCommissionUnpaidThenPaid() throws Exception {
        String me = signedIn("Payer");
        String order = demand(me, "Bag")[1];
        advance(me, order, "WAIT_PAY_COMMISSION");
        call("Req_Order.ModifyCommission", buyer("13800000001"), "reqOrderId", order, "commission", "25");
        MyBuyOrderInfoupActivity d = detail(order);
        waitFor(() -> "请付跑腿费吧！".equals(text(d, R.id.TvString)));
        // the buyer changed the commission: a popup shows the new amount first
        d.findViewById(R.id.TvSureBuy).performClick();
        assertEquals("¥25.00", text(popup(), R.id.TvPopChangeMoney));
        popup().findViewById(R.id.TvSure).performClick();
        Intent payIntent = next(d);
        assertEquals("25.00", payIntent.getStringExtra("money"));
        PayOtherActivity pay = Robolectric.buildActivity(PayOtherActivity.class, payIntent).setup().get();
        pay.findViewById(R.id.TvPay).performClick();
        waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        ResultPayActivity failed = Robolectric.buildActivity(ResultPayActivity.class, next(pay)).setup().get();
        assertEquals(View.VISIBLE, failed.findViewById(R.id.TvIKnow).getVisibility());
        assertEquals("失败", failed.getIntent().getStringExtra("result"));
        assertEquals("WAIT_PAY_COMMISSION", status(me, order).getString("status"));

        PayProvider.setPaid(true);
        pay.findViewById(R.id.TvPay).performClick();
        waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        assertEquals("成功", next(pay).getStringExtra("result"));
        JSONObject info = status(me, order);
        assertEquals("WAIT_PURCHASE", info.getString("status"));
        assertEquals("25.00", info.getString("paid_commission"));
        waitFor(() -> "买手正在购物中~".equals(text(d, R.id.TvString)));
    }

    @Test
    public void rejectThenPayTheRemainderWithACoupon() throws Exception {
        String me = signedIn("Remainder");
        String order = demand(me, "Lens")[1];
        advance(me, order, "WAIT_PAY_REMAIN_MONEY");
        MyBuyOrderInfoupActivity d = detail(order);
        waitFor(() -> "¥211.00".equals(text(d, R.id.TvGetAllPrice)));
        d.findViewById(R.id.TvBohui).performClick();
        confirm();
        waitFor(() -> "买手正在购物中~".equals(text(d, R.id.TvString)));
        assertEquals("WAIT_PURCHASE", status(me, order).getString("status"));

        advance(me, order, "WAIT_PAY_REMAIN_MONEY");
        call("Coupon.Exchange", me, "redeemCode", "ABC123");
        refresh(order);
        waitFor(() -> d.findViewById(R.id.TvPay).getVisibility() == View.VISIBLE);
        d.findViewById(R.id.TvChoseCard).performClick();
        Intent pick = next(d);
        CardActivity card = Robolectric.buildActivity(CardActivity.class, pick).setup().get();
        ListView coupons = ((SwipeRefreshListView) card.findViewById(R.id.SListView)).getScrollView();
        waitFor(() -> coupons.getAdapter().getCount() > 2);
        coupons.performItemClick(null, 1, 0);
        shadowOf(d).receiveResult(pick, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        assertEquals("¥196.00", text(d, R.id.TvGetAllPrice));
        d.findViewById(R.id.TvPay).performClick();
        Intent payIntent = next(d);
        assertEquals("196.00", payIntent.getStringExtra("money"));
        PayProvider.setPaid(true);
        PayOtherActivity pay = Robolectric.buildActivity(PayOtherActivity.class, payIntent).setup().get();
        pay.findViewById(R.id.TvPay).performClick();
        waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        assertEquals("成功", next(pay).getStringExtra("result"));
        JSONObject info = status(me, order);
        assertEquals("WAIT_DELIVER", info.getString("status"));
        assertEquals("15.00", info.getString("discount_money"));
    }

    @Test
    public void remindTheBuyerThenTrackTheParcel() throws Exception {
        String me = signedIn("Tracker");
        String order = demand(me, "Shoes")[1];
        advance(me, order, "WAIT_DELIVER");
        MyBuyOrderInfoupActivity d = detail(order);
        waitFor(() -> d.findViewById(R.id.TvRemindedSend).getVisibility() == View.VISIBLE);
        d.findViewById(R.id.TvRemindedSend).performClick();
        waitForToast("已提醒买手发货");
        advance(me, order, "WAIT_RECEIVE");
        refresh(order);
        waitFor(() -> "【上海浦东】派件员正在派件".equals(text(d, R.id.TvLocation)));
        d.findViewById(R.id.RlayCar).performClick();
        LogisticsDetailsActivity l = Robolectric.buildActivity(LogisticsDetailsActivity.class, next(d)).setup().get();
        ListView traces = ((SwipeRefreshListView) l.findViewById(R.id.SLvList)).getScrollView();
        waitFor(() -> traces.getAdapter().getCount() == 4); // the head view and three traces
        assertEquals("SF1234567890123", text(l, R.id.TvOrderNumber));
    }

    @Test
    public void confirmReceiptThenRateTheBuyer() throws Exception {
        String me = signedIn("Receiver");
        String order = demand(me, "Scarf")[1];
        advance(me, order, "WAIT_RECEIVE");
        MyBuyOrderInfoupActivity d = detail(order);
        waitFor(() -> d.findViewById(R.id.TvSureGet).getVisibility() == View.VISIBLE);
        d.findViewById(R.id.TvSureGet).performClick();
        confirm();
        waitFor(() -> "交易完成啦！".equals(text(d, R.id.TvString)));
        View rate = popup();
        ViewGroup stars = (ViewGroup) rate.findViewById(R.id.RbpopEvaluate);
        stars.getChildAt(4).performClick();
        rate.findViewById(R.id.TvReason1).performClick();
        rate.findViewById(R.id.TvpopSubmit).performClick();
        waitFor(() -> d.findViewById(R.id.TvLookEvaluate).getVisibility() == View.VISIBLE);
        JSONObject info = status(me, order);
        assertEquals(5.0, info.getDouble("evaluation_score"), 0);
        assertEquals("商品正品", info.getJSONArray("comments").getJSONObject(0).getString("comment"));
    }

    @Test
    public void cancelAnOrderAnswerARequestAndCallCustomerService() throws Exception {
        String me = signedIn("Canceller");
        String order = demand(me, "Perfume")[1];
        advance(me, order, "WAIT_PURCHASE");
        String b1 = buyer("13800000001");
        ActivityController<MyBuyOrderInfoupActivity> h = open(order);
        MyBuyOrderInfoupActivity d = h.get();
        waitFor(() -> d.findViewById(R.id.TvCancelOrder).getVisibility() == View.VISIBLE);
        d.findViewById(R.id.TvCancelOrder).performClick();
        CancelOrderActivity c = Robolectric.buildActivity(CancelOrderActivity.class, next(d)).setup().get();
        c.findViewById(R.id.TvSure).performClick();
        assertEquals("请先选择或填写原因", ShadowToast.getTextOfLatestToast());
        c.findViewById(R.id.ALlayReson1).performClick();
        c.findViewById(R.id.TvSure).performClick();
        waitFor(() -> c.isFinishing());
        h.pause().resume();
        waitFor(() -> "等待对方确认".equals(text(d, R.id.TvString)));

        call("Req_Order.theOtherAnswerCancelRequest", b1, "reqOrderId", order, "isAgree", "false");
        refresh(order);
        waitFor(() -> "对方不同意取消，再谈一谈吧".equals(text(d, R.id.TvString)));
        d.findViewById(R.id.TvIMService).performClick();
        confirm();
        waitFor(() -> "等待客服介入中".equals(text(d, R.id.TvString)));
        d.findViewById(R.id.TvNotCancelC).performClick();
        confirm();
        waitFor(() -> "买手正在购物中~".equals(text(d, R.id.TvString)));

        // the buyer asks to cancel; the requester agrees
        call("Req_Order.StarterApplyCancel", b1, "reqOrderId", order, "reason", "我买不到-");
        refresh(order);
        waitFor(() -> "对方申请取消订单".equals(text(d, R.id.TvString)));
        d.findViewById(R.id.TvAgree).performClick();
        confirm();
        waitFor(() -> "订单已取消，再去下一个订单吧！".equals(text(d, R.id.TvString)));
        assertEquals("CANCELED", status(me, order).getString("status"));
    }

    @Test
    public void republishFromTheListAndDeleteFromTheDetail() throws Exception {
        String me = signedIn("Resender");
        String stale = demand(me, "Kettle")[1], waiting = demand(me, "Mug")[1];
        advance(me, stale, "TALKING");
        call("Req_Order.CancelTalk", buyer("13800000001"), "reqOrderId", stale);
        MyBuyActivity a = Robolectric.buildActivity(MyBuyActivity.class).setup().get();
        waitFor(() -> rows(a, OrderMyBuyAllFragment.class).length() == 2
                && rows(a, OrderMyBuyWaitFragment.class).length() == 1);
        ListView all = list(a, OrderMyBuyAllFragment.class);
        int i = rows(a, OrderMyBuyAllFragment.class).getJSONObject(0).getString("order_id").equals(stale) ? 0 : 1;
        View r = row(all, i);
        assertEquals("对话取消", text(r, R.id.TvItemOrderState));
        r.findViewById(R.id.TvRsend).performClick();
        confirm();
        waitForToast("重新发布成功");
        waitFor(() -> rows(a, OrderMyBuyWaitFragment.class).length() == 2);

        MyBuyOrderInfoupActivity d = detail(waiting);
        waitFor(() -> d.findViewById(R.id.TvDeleteOrder).getVisibility() == View.VISIBLE);
        d.findViewById(R.id.TvDeleteOrder).performClick();
        confirm();
        waitFor(() -> d.isFinishing());
        // the Wait tab hears the refresh too
        waitFor(() -> rows(a, OrderMyBuyWaitFragment.class).length() == 1);
        assertEquals("Kettle", rows(a, OrderMyBuyWaitFragment.class).getJSONObject(0).getString("product_name"));
        MyBuyOrderInfoupActivity gone = detail(waiting);
        waitFor(() -> gone.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
    }

    // ---------------------------------------------------------------- helpers

    private String signedIn(String alias) throws Exception {
        String id = register(alias);
        signIn(backend.user(id).mobile, CommonUtils.md5("abc123"));
        return id;
    }

    private ActivityController<MyBuyOrderInfoupActivity> open(String order) {
        return Robolectric.buildActivity(MyBuyOrderInfoupActivity.class,
                new Intent(app(), MyBuyOrderInfoupActivity.class).putExtra("reqOrderId", order)).setup();
    }

    private MyBuyOrderInfoupActivity detail(String order) {
        return open(order).get();
    }

    /** What MainActivity does on a status push: the open detail refetches. */
    private void refresh(String order) {
        app().sendBroadcast(new Intent("freshenOrderDetail").putExtra("requirement_order_id", order));
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String buyer(String mobile) {
        for (backend.User u : backend.users()) {
            if (mobile.equals(u.mobile)) {
                return u.id;
            }
        }
        throw new AssertionError("no buyer " + mobile);
    }

    /** Calls a service as uid (userId added); it must succeed. */
    private static JSONObject call(String service, String uid, String... kv) throws Exception {
        Map<String, String> p = params(kv);
        p.put("userId", uid);
        JSONObject d = backend.invoke(service, uid, p);
        if (!d.has("code")) {
            d.put("code", 0);
        }
        assertEquals(service + " " + d, 0, d.getInt("code"));
        return d;
    }

    private static JSONObject status(String uid, String order) throws Exception {
        return call("Req_Order.GetDetailById", uid, "reqOrderId", order).getJSONObject("info");
    }

    /**
     * Moves an order along the main path to `target`: the certified buyer 13800000001 quotes 30, reports 199 + 12
     * postage and ships by SF; the requester picks the quote, pays and confirms. Returns the statuses passed.
     */
    private static List<String> advance(String poster, String order, String target) throws Exception {
        String b = buyer("13800000001");
        List<String> seen = new ArrayList<>();
        for (String s = status(poster, order).getString("status"); !s.equals(target);
             s = status(poster, order).getString("status")) {
            seen.add(s);
            switch (s) {
                case "WAIT_REPORT_COMMISSION":
                    call("Req_Order.ReportCommission", b, "reqOrderIds", order, "commission", "30");
                    break;
                case "WAIT_TALK":
                    JSONArray offers = call("Req_Order.GetReportedCommissionList", poster,
                            "reqOrderId", order).getJSONObject("info").getJSONArray("commission_offer_list");
                    call("Req_Order.CreateIM", poster,
                            "comOfferId", offers.getJSONObject(0).getString("requirement_order_offer_id"));
                    break;
                case "TALKING":
                    call("Req_Order.InformPayCommission", b, "reqOrderId", order);
                    break;
                case "WAIT_PURCHASE":
                    call("Req_Order.ReportRemainMoney", b, "reqOrderId", order, "realPrice", "199",
                            "postage", "12");
                    break;
                case "WAIT_PAY_COMMISSION":
                case "WAIT_PAY_REMAIN_MONEY":
                    call("Pay.NotifyReqOrder", poster, "reqOrderId", order, "paid", "1", "money",
                            status(poster, order).getString(s.equals("WAIT_PAY_COMMISSION")
                                    ? "should_pay_commission" : "should_pay_remain_money"));
                    break;
                case "WAIT_DELIVER":
                    call("Req_Order.Deliver", b, "reqOrderId", order, "expressCompany", "顺丰速运",
                            "shipperCode", "SF", "trackingNumber", "SF1234567890123");
                    break;
                case "WAIT_RECEIVE":
                    call("Req_Order.ConfirmReceipt", poster, "reqOrderId", order);
                    break;
                default:
                    throw new AssertionError("not on the main path: " + s);
            }
        }
        return seen;
    }

    private static ListView list(MyBuyActivity a, Class<? extends Fragment> tab) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                return ((SwipeRefreshListView) f.getView().findViewById(R.id.LvMyBuyList)).getScrollView();
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    private static JSONArray rows(MyBuyActivity a, Class<? extends Fragment> tab) {
        return ((MyBuyListAdapter) list(a, tab).getAdapter()).getData();
    }
}
