/*
 * Drives the buyer's side of the task flow through real screens under Robolectric, while the
 * requester's side and each order's state are pushed straight through backend service calls. A
 * test usually registers a requester, posts demands with post, signs in as a seeded buyer or a
 * fresh user, and moves orders forward with advance before it opens the screen it checks. advance
 * re-reads the order's status after every step and calls the one service that the main path takes
 * from that status, until the target is reached. Assertions read adapter data and view texts, and
 * read the server through call and status where the stored result matters.
 */
package com.cysalio.buygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.cysalio.buygo.Adapter.MyTaskAdapter;
import com.cysalio.buygo.activity.ChangeMoneyActivity;
import com.cysalio.buygo.activity.ChoseLocationActivity;
import com.cysalio.buygo.activity.FlowOrderActivity;
import com.cysalio.buygo.activity.GetTaskActivity;
import com.cysalio.buygo.activity.LoginUpActivity;
import com.cysalio.buygo.activity.MyTaskActivity;
import com.cysalio.buygo.activity.MyTaskOrderInforupActivity;
import com.cysalio.buygo.activity.NeedDetailsActivity;
import com.cysalio.buygo.activity.OrdersHallActivity;
import com.cysalio.buygo.activity.ScanActivity;
import com.cysalio.buygo.activity.SendPriceActivity;
import com.cysalio.buygo.activity.SendPriceSuccedActivity;
import com.cysalio.buygo.fragment.OrderTaskAllFragment;
import com.cysalio.buygo.fragment.OrderTaskFiinishFragment;
import com.cysalio.buygo.fragment.OrderTaskIngFragment;
import com.cysalio.buygo.fragment.OrderTaskWaitGetFragment;
import com.cysalio.buygo.utils.CommonUtils;
import com.mylhyl.prlayout.SwipeRefreshListView;
import com.mylhyl.prlayout.SwipeRefreshRecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import scan.BarcodeScanner;

/** The certified buyer's tasks; the requester's side is driven through the backend. */
public class TaskJobsTest extends AppTest {

    /**
     * Grid tile 1 opens the hall with its region in the "area" extra. Tile 7, the last of the
     * eight tiles, opens the region picker instead. The picker's row for 冰岛 is expected to count
     * one waiting order, because this test posts one demand there.
     */
    @Test
    public void hallByRegionThenATasksDetail() throws Exception {
        // The nanoTime suffix makes this run's demand name unique, so the contains check on the
        // hall rows can only match the order posted here.
        String poster = register("发单人");
        String korea = post(poster, "首尔气垫" + System.nanoTime(), "韩国");
        String order = post(poster, "冰岛羊毛毯", "冰岛");
        buyer("13800000001");
        GetTaskActivity g = Robolectric.buildActivity(GetTaskActivity.class).setup().get();
        final AdapterView<?> grid = (AdapterView<?>) g.findViewById(R.id.AGvTask);
        // Waiting for the count alone could click before tile 1's JSON has its order_amount
        // filled, so both conditions are polled together.
        waitFor(() -> grid.getCount() == 8 && !((JSONObject) grid.getAdapter().getItem(1)).getString("order_amount").isEmpty());
        grid.performItemClick(null, 1, 1);
        Intent hall = next(g);
        assertEquals(OrdersHallActivity.class.getName(), hall.getComponent().getClassName());
        assertEquals("韩国", hall.getStringExtra("area"));
        // hallRows waits for the first page, and the whole array's string form is then searched
        // for the unique name.
        assertTrue(hallRows(open(hall)).toString().contains(korea));
        // the "other regions" tile: pick the region, then its hall
        grid.performItemClick(null, 7, 7);
        ChoseLocationActivity c = Robolectric.buildActivity(ChoseLocationActivity.class, next(g)).setup().get();
        final ListView regions = c.findViewById(R.id.LvLocationList);
        // The region list fills asynchronously, so position is polled until 冰岛 appears and is then
        // looked up again for the click.
        waitFor(() -> position(regions, "冰岛") >= 0);
        int at = position(regions, "冰岛");
        assertEquals(1, ((JSONObject) regions.getAdapter().getItem(at)).getInt("wait_grab_order_count"));
        regions.performItemClick(null, at, at);
        OrdersHallActivity h = open(next(c));
        assertEquals("冰岛", text(h, R.id.tvtitletitle));
        // The region hall must list the posted order first, compared by requirement_order_id
        // rather than by name.
        assertEquals(order, hallRows(h).getJSONObject(0).getString("requirement_order_id"));
        card(h).performClick();
        final NeedDetailsActivity d = Robolectric.buildActivity(NeedDetailsActivity.class, next(h)).setup().get();
        waitFor(() -> "冰岛羊毛毯".equals(text(d, R.id.TvNeedName)));
        assertEquals("冰岛", text(d, R.id.TvLocationName));
        // TvCount reads "2" because post always sends quantity 2.
        assertEquals("2", text(d, R.id.TvCount));
        assertEquals("发单人", text(d, R.id.TvUserName));
    }

    /**
     * A registered user who is not a certified buyer is stopped at two points. Tile 0 only shows a
     * toast and starts nothing. The demand detail, opened directly by order id as a share link
     * would open it, still loads, but its quote button raises a refusal dialog instead of starting
     * the quote screen.
     */
    @Test
    public void aPlainUserIsRefusedTheHallAndTheQuote() throws Exception {
        String poster = register("发单人");
        String order = post(poster, "大阪布丁", "日本");
        String id = register("路人");
        // Users made by register sign in with one fixed password, which signIn receives already
        // hashed by CommonUtils.md5.
        signIn(backend.user(id).mobile, CommonUtils.md5("abc123"));
        GetTaskActivity g = Robolectric.buildActivity(GetTaskActivity.class).setup().get();
        final AdapterView<?> grid = (AdapterView<?>) g.findViewById(R.id.AGvTask);
        waitFor(() -> grid.getCount() == 8);
        grid.performItemClick(null, 0, 0);
        assertEquals("此功能仅对买手开放。", ShadowToast.getTextOfLatestToast());
        // A null next intent shows that the refusal toast is the only effect of the click.
        assertNull(next(g));
        // opened from a share link: the detail shows, but quoting is for certified buyers only
        final NeedDetailsActivity d = Robolectric.buildActivity(NeedDetailsActivity.class,
                new Intent(app(), NeedDetailsActivity.class).putExtra("requirement_order_id", order)).setup().get();
        waitFor(() -> "大阪布丁".equals(text(d, R.id.TvNeedName)));
        // A dialog is already showing once the detail loads for this user, so it is dismissed
        // before the quote button raises its own dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        d.findViewById(R.id.TvCompetitionOrders).performClick();
        assertEquals("认证买手才能报价，请先完成买手认证",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(next(d));
    }

    /**
     * No sign-in happens in this test. Tapping follow must open the login screen, and no follow
     * request may reach the server, which would otherwise answer with a "please log in" toast.
     */
    @Test
    public void followWhileLoggedOutOpensLoginAndSendsNothing() throws Exception {
        String order = post(register("发单人"), "京都抹茶", "日本");
        final NeedDetailsActivity d = Robolectric.buildActivity(NeedDetailsActivity.class,
                new Intent(app(), NeedDetailsActivity.class).putExtra("requirement_order_id", order)).setup().get();
        waitFor(() -> "京都抹茶".equals(text(d, R.id.TvNeedName)));
        // Toasts are reset here so that anything raised while the detail loaded cannot satisfy or
        // spoil the null check below.
        ShadowToast.reset();
        d.findViewById(R.id.TvAttention).performClick();
        next(d, LoginUpActivity.class);
        // settle runs before the check so that a reply to any follow request would already have
        // produced its toast.
        settle();
        assertNull(ShadowToast.getTextOfLatestToast()); // no "请先登录" reply to a follow sent anyway
        // The label stays 关注 with its plus sign, which shows the follow state did not change.
        assertEquals("+关注", text(d, R.id.TvAttention));
    }

    /**
     * A buyer quotes a fee on a hall card. An empty fee is refused with a toast, 30 is confirmed
     * through a dialog, and the server then lists the offer under this buyer as "30.00". The hall
     * underneath flags the card as quoted. The success screen's button sends an intent back to
     * that same hall instance.
     */
    @Test
    public void quoteACommissionThenBackToTheHall() throws Exception {
        String poster = register("发单人");
        String order = post(poster, "芬兰木勺", "芬兰");
        String b = buyer("13800000002");
        Const.SENDPRICE = 0; // came from the hall, not from a push (a static other tests may have left at 1)
        // The controller is kept so that newIntent can later deliver the success screen's intent
        // to this same hall instance.
        ActivityController<OrdersHallActivity> hc = Robolectric.buildActivity(OrdersHallActivity.class,
                new Intent(app(), OrdersHallActivity.class).putExtra("area", "芬兰")).setup();
        OrdersHallActivity h = hc.get();
        // hallRows is called only to wait for the first page before card takes the laid-out first
        // row.
        hallRows(h);
        card(h).performClick();
        final NeedDetailsActivity d = Robolectric.buildActivity(NeedDetailsActivity.class, next(h)).setup().get();
        waitFor(() -> "芬兰木勺".equals(text(d, R.id.TvNeedName)));
        d.findViewById(R.id.TvCompetitionOrders).performClick();
        SendPriceActivity s = Robolectric.buildActivity(SendPriceActivity.class, next(d)).setup().get();
        assertEquals("芬兰木勺", text(s, R.id.TvName));
        assertEquals("芬兰", text(s, R.id.TvBuyLocation));
        s.findViewById(R.id.TvSureSend).performClick();
        // An empty fee is caught on the client with a toast before any confirmation dialog
        // appears.
        assertEquals("请输入跑腿费", ShadowToast.getTextOfLatestToast());
        ((EditText) s.findViewById(R.id.EtAllMoney)).setText("30");
        s.findViewById(R.id.TvSureSend).performClick();
        assertEquals("跑腿费:30", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        waitFor(() -> s.isFinishing());
        Intent ok = next(s);
        assertEquals(SendPriceSuccedActivity.class.getName(), ok.getComponent().getClassName());
        // The offer is read back as the requester. The server stores the fee with two decimals, so
        // the typed "30" comes back as "30.00".
        JSONObject offer = call("Req_Order.GetReportedCommissionList", poster, "reqOrderId", order)
                .getJSONObject("info").getJSONArray("commission_offer_list").getJSONObject(0);
        assertEquals(b, offer.getString("buyer_user_id"));
        assertEquals("30.00", offer.getString("commission"));
        // the hall below marked the card as quoted
        waitFor(() -> hallRows(h).getJSONObject(0).getBoolean("is_reported_commission"));
        // 我知道了: back to the same hall (cleared to the top), not a new one without its region
        SendPriceSuccedActivity k = Robolectric.buildActivity(SendPriceSuccedActivity.class, ok).setup().get();
        k.findViewById(R.id.TvKnow).performClick();
        Intent back = next(k);
        assertEquals(OrdersHallActivity.class.getName(), back.getComponent().getClassName());
        // Masking getFlags with both flags checks that each of them is set, whatever other flags
        // the intent carries.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(flags, back.getFlags() & flags);
        // Delivering the intent to the existing instance must leave its 芬兰 title in place and must
        // not finish it.
        hc.newIntent(back);
        assertEquals("芬兰", text(h, R.id.tvtitletitle));
        assertFalse(h.isFinishing());
    }

    /**
     * Four demands are advanced to DONE, WAIT_DELIVER, TALKING and WAIT_TALK. The all tab must
     * list every one of them, and each status tab must list its own order. The assertFalse lines
     * check that an order does not leak into the neighbouring tab. A tap on a row of the all tab
     * opens the task detail with that row's order id in reqOrderId.
     */
    @Test
    public void myTasksByTab() throws Exception {
        String poster = register("发单人");
        String b = buyer("13800000001");
        String done = post(poster, "完成的单", "日本");
        advance(poster, b, done, "DONE");
        String deliver = post(poster, "待发货的单", "日本");
        advance(poster, b, deliver, "WAIT_DELIVER");
        String talking = post(poster, "聊天中的单", "日本");
        advance(poster, b, talking, "TALKING");
        String quoted = post(poster, "报了价的单", "日本");
        advance(poster, b, quoted, "WAIT_TALK");
        MyTaskActivity t = Robolectric.buildActivity(MyTaskActivity.class).setup().get();
        // Arrays is written with its package because it is not imported.
        waitFor(() -> ids(t, OrderTaskAllFragment.class).containsAll(java.util.Arrays.asList(quoted, talking, deliver, done)));
        waitFor(() -> ids(t, OrderTaskIngFragment.class).contains(talking));
        waitFor(() -> ids(t, OrderTaskWaitGetFragment.class).contains(deliver));
        waitFor(() -> ids(t, OrderTaskFiinishFragment.class).contains(done));
        assertFalse(ids(t, OrderTaskIngFragment.class).contains(quoted));
        assertFalse(ids(t, OrderTaskWaitGetFragment.class).contains(talking));
        assertFalse(ids(t, OrderTaskFiinishFragment.class).contains(deliver));
        t.findViewById(R.id.RbtnMyOrdering).performClick();
        // The ongoing radio button moves the pager to page index 2.
        assertEquals(2, ((android.support.v4.view.ViewPager) t.findViewById(R.id.VpMyBuyPager)).getCurrentItem());
        ListView all = list(t, OrderTaskAllFragment.class);
        // The row's position comes from the adapter's data order, so the item click opens exactly
        // the WAIT_DELIVER order.
        int at = ids(t, OrderTaskAllFragment.class).indexOf(deliver);
        all.performItemClick(null, at, at);
        Intent open = next(t);
        assertEquals(MyTaskOrderInforupActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(deliver, open.getStringExtra("reqOrderId"));
    }

    // A demand posted without photos (picAmount 0, as the app sends it) keeps its fields and buttons
    @Test
    public void aDemandWithoutPhotosShowsInTheHallItsDetailsAndMyTasks() throws Exception {
        // The nanoTime suffix keeps the name unique, so the text checks on the card, the detail
        // and the task row all point at this demand.
        String poster = register("无图"), name = "无图的单" + System.nanoTime();
        String order = post(poster, name, "西班牙");
        String b = buyer("13800000001");
        OrdersHallActivity h = open(new Intent(app(), OrdersHallActivity.class).putExtra("area", "西班牙"));
        hallRows(h);
        assertEquals(name, text(card(h), R.id.TvNeedName));
        card(h).performClick();
        final NeedDetailsActivity d = Robolectric.buildActivity(NeedDetailsActivity.class, next(h)).setup().get();
        waitFor(() -> name.equals(text(d, R.id.TvNeedName)));

        // The demand reaches TALKING only after its hall and detail screens were checked, so the
        // buyer's task list can show it with the TALKING row layout.
        advance(poster, b, order, "TALKING");
        MyTaskActivity t = Robolectric.buildActivity(MyTaskActivity.class).setup().get();
        waitFor(() -> ids(t, OrderTaskAllFragment.class).contains(order));
        ListView all = list(t, OrderTaskAllFragment.class);
        // The adapter builds the row for the order's position with no recycled view, so it does
        // not depend on whether the ListView has laid that row out.
        View row = all.getAdapter().getView(ids(t, OrderTaskAllFragment.class).indexOf(order), null, all);
        JSONObject st = status(poster, order);
        assertEquals(st.getString("requirement_order_no"), text(row, R.id.TvItemOrderNumber));
        // A TALKING order's row reads 聊一聊 and shows the TvSureBuy button.
        assertEquals("聊一聊", text(row, R.id.TvItemOrderState));
        assertEquals(name, text(row, R.id.TvItemName));
        assertEquals(View.VISIBLE, row.findViewById(R.id.TvSureBuy).getVisibility());

        // FlowOrderActivity is keyed by the order's requirement_id read from the server, not by
        // the requirement_order_id used elsewhere.
        final FlowOrderActivity f = Robolectric.buildActivity(FlowOrderActivity.class, new Intent(app(), FlowOrderActivity.class)
                .putExtra("ReqId", st.getString("requirement_id"))).setup().get();
        waitFor(() -> name.equals(text(f, R.id.TvName)));
        assertEquals("西班牙", text(f, R.id.TvLocation));
    }

    /**
     * From TALKING, the confirm-purchase button and its dialog move the order to
     * WAIT_PAY_COMMISSION. advance uses the same transition through Req_Order.InformPayCommission.
     * The status line changes once the call returns.
     */
    @Test
    public void askTheRequesterToPay() throws Exception {
        String poster = register("发单人");
        String b = buyer("13800000001");
        String order = post(poster, "请付跑腿费", "日本");
        advance(poster, b, order, "TALKING");
        MyTaskOrderInforupActivity d = detail(order, "赶紧跟买家确认购买吧！");
        assertEquals(View.VISIBLE, d.findViewById(R.id.TvSureBuy).getVisibility());
        d.findViewById(R.id.TvSureBuy).performClick();
        confirm();
        waitFor(() -> "正等待买家确认购买~".equals(text(d, R.id.TvString)));
        assertEquals("WAIT_PAY_COMMISSION", status(poster, order).getString("status"));
    }

    /**
     * The change-fee screen gets the current fee "30.00", the value advance quoted. It refuses an
     * empty field and 0, which is below the ¥0.01 minimum. It accepts 25 through a popup, then
     * finishes with result code 3. The server then holds "25.00" and marks the commission
     * modified. The result is handed back to the detail by hand, and the detail then shows ¥25.00.
     */
    @Test
    public void changeTheCommission() throws Exception {
        String poster = register("发单人");
        String b = buyer("13800000001");
        String order = post(poster, "改跑腿费", "日本");
        advance(poster, b, order, "TALKING");
        MyTaskOrderInforupActivity d = detail(order, "赶紧跟买家确认购买吧！");
        d.findViewById(R.id.TvChangeMoney).performClick();
        ShadowActivity.IntentForResult go = shadowOf(d).getNextStartedActivityForResult();
        assertEquals("30.00", go.intent.getStringExtra("money"));
        ChangeMoneyActivity c = Robolectric.buildActivity(ChangeMoneyActivity.class, go.intent).setup().get();
        EditText money = c.findViewById(R.id.EtMoney);
        assertEquals("30.00", money.getText().toString());
        money.setText("");
        c.findViewById(R.id.TvChangeMoney).performClick();
        assertEquals("请输入跑腿费", ShadowToast.getTextOfLatestToast());
        money.setText("0");
        c.findViewById(R.id.TvChangeMoney).performClick();
        assertEquals("金额不能小于¥0.01", ShadowToast.getTextOfLatestToast());
        money.setText("25");
        c.findViewById(R.id.TvChangeMoney).performClick();
        // The popup is read from the application's shadow, because it is not an AlertDialog.
        View pop = shadowOf((android.app.Application) app()).getLatestPopupWindow().getContentView();
        assertEquals("¥25", text(pop, R.id.TvPopChangeMoney));
        pop.findViewById(R.id.TvSure).performClick();
        waitFor(() -> c.isFinishing());
        assertEquals(3, shadowOf(c).getResultCode());
        JSONObject info = status(poster, order);
        assertEquals("25.00", info.getString("should_pay_commission"));
        assertTrue(info.getBoolean("is_commission_modified"));
        // The two screens are separate Robolectric instances, so the change screen's result is
        // passed to the detail with receiveResult.
        shadowOf(d).receiveResult(go.intent, 3, shadowOf(c).getResultIntent());
        waitFor(() -> "¥25.00".equals(text(d, R.id.TvRunMoney)));
    }

    /**
     * At WAIT_PURCHASE the buyer enters the real price and the postage. Each empty field is
     * refused in turn with its own toast. The confirmation dialog echoes both values, and after
     * confirming, the detail shows the total 199 + 12 = ¥211.00 and the order waits for the
     * remaining payment.
     */
    @Test
    public void reportTheRealPriceAndPostage() throws Exception {
        String poster = register("发单人");
        String b = buyer("13800000001");
        String order = post(poster, "报余款", "日本");
        advance(poster, b, order, "WAIT_PURCHASE");
        MyTaskOrderInforupActivity d = detail(order, null);
        // The report panel only appears once the detail has loaded a WAIT_PURCHASE order, so its
        // visibility is polled.
        waitFor(() -> d.findViewById(R.id.ALlaySendOtherPrice).getVisibility() == View.VISIBLE);
        d.findViewById(R.id.TvSend).performClick();
        assertEquals("请填写商品实际价格", ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.EtPrice)).setText("199");
        d.findViewById(R.id.TvSend).performClick();
        assertEquals("请填写邮费", ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.EtPost)).setText("12");
        d.findViewById(R.id.TvSend).performClick();
        assertEquals("商品实际总价:¥199\n邮费:¥12",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        waitFor(() -> "等待买家付余款".equals(text(d, R.id.TvString)));
        assertEquals("提交成功，等待对方付款", ShadowToast.getTextOfLatestToast());
        assertEquals("¥211.00", text(d, R.id.TvGetAllPrice));
        assertEquals("WAIT_PAY_REMAIN_MONEY", status(poster, order).getString("status"));
    }

    /**
     * Two orders wait for delivery. The first is shipped with a courier picked from the spinner
     * and a typed number. The second is shipped with a number from the scan screen, and the
     * courier field then fills with the matching name. Each shipment stores the courier's shipper
     * code and moves the order to WAIT_RECEIVE.
     */
    @Test
    public void shipByTypedNumberAndByScan() throws Exception {
        String poster = register("发单人");
        String b = buyer("13800000001");
        String typed = post(poster, "手输单号", "日本");
        advance(poster, b, typed, "WAIT_DELIVER");
        String scanned = post(poster, "扫码单号", "日本");
        advance(poster, b, scanned, "WAIT_DELIVER");
        // courier from the spinner, number typed
        MyTaskOrderInforupActivity d = detail(typed, null);
        waitFor(() -> d.findViewById(R.id.ALlaySendGood).getVisibility() == View.VISIBLE);
        ((Spinner) d.findViewById(R.id.SpPsotCom)).setSelection(1);
        // Selecting spinner item 1 copies that courier's name into EtPsotCom.
        waitFor(() -> "顺丰速运".equals(text(d, R.id.EtPsotCom)));
        ((EditText) d.findViewById(R.id.EtPsotNumber)).setText("SF1234567890123");
        d.findViewById(R.id.TvSendGood).performClick();
        confirm();
        waitForToast("发货成功");
        waitFor(() -> d.findViewById(R.id.TvRemindedSureget).getVisibility() == View.VISIBLE);
        JSONObject info = status(poster, typed);
        assertEquals("WAIT_RECEIVE", info.getString("status"));
        // The server keeps the shipper code "SF" in express_info next to the typed tracking
        // number.
        assertEquals("SF", info.getJSONObject("express_info").getString("shipper_code"));
        assertEquals("SF1234567890123", info.getString("tracking_number"));
        // number from the scanner, courier recognised from it
        MyTaskOrderInforupActivity s = detail(scanned, null);
        waitFor(() -> s.findViewById(R.id.ALlaySendGood).getVisibility() == View.VISIBLE);
        s.findViewById(R.id.IvScan).performClick();
        ShadowActivity.IntentForResult go = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), go.intent.getComponent().getClassName());
        // setNext is called before the scan screen is built, so it returns this number on its
        // first scan.
        BarcodeScanner.setNext("YT1234567890123");
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, go.intent).setup().get();
        waitFor(() -> scan.isFinishing());
        // The scan screen finishes with result code 2, and its result intent is then fed to the
        // detail by hand.
        assertEquals(2, shadowOf(scan).getResultCode());
        shadowOf(s).receiveResult(go.intent, 2, shadowOf(scan).getResultIntent());
        assertEquals("YT1234567890123", text(s, R.id.EtPsotNumber));
        waitFor(() -> "圆通速递".equals(text(s, R.id.EtPsotCom)));
        ShadowToast.reset(); // the first shipment's toast
        s.findViewById(R.id.TvSendGood).performClick();
        confirm();
        waitForToast("发货成功");
        info = status(poster, scanned);
        assertEquals("WAIT_RECEIVE", info.getString("status"));
        assertEquals("圆通速递", info.getString("express_company"));
        // For the scanned number, the server stores both the recognised courier name and its code
        // "YTO".
        assertEquals("YTO", info.getJSONObject("express_info").getString("shipper_code"));
    }

    /**
     * The first reminder on a WAIT_RECEIVE order is accepted, and a second one right after it is
     * refused with a "try again later" toast. The requester's notice list, read with page 1, size
     * 20 and maxTime 0, must contain the reminder text.
     */
    @Test
    public void remindTheRequesterToConfirmReceipt() throws Exception {
        String poster = register("发单人");
        String b = buyer("13800000001");
        String order = post(poster, "提醒收货", "日本");
        advance(poster, b, order, "WAIT_RECEIVE");
        MyTaskOrderInforupActivity d = detail(order, null);
        waitFor(() -> d.findViewById(R.id.TvRemindedSureget).getVisibility() == View.VISIBLE);
        d.findViewById(R.id.TvRemindedSureget).performClick();
        waitForToast("已提醒对方确认收货");
        d.findViewById(R.id.TvRemindedSureget).performClick();
        waitForToast("您已提醒过了，请稍后再试");
        JSONArray notices = call("Notice.GetListByUserId", poster, "currentPage", "1", "pageSize", "20", "maxTime", "0")
                .getJSONObject("info").getJSONArray("notice_list");
        assertTrue(notices.toString().contains("买手提醒您确认收货"));
    }

    // ---------------------------------------------------------------- helpers

    /** Signs the app in as a seeded certified buyer; returns the buyer's id. */
    private String buyer(String mobile) throws Exception {
        // Seeded buyers share one password, which differs from the one register gives new users.
        return signIn(mobile, CommonUtils.md5("123456")).getString("user_id");
    }

    /** Calls a service as uid (userId added); it must succeed. */
    private static JSONObject call(String service, String uid, String... kv) throws Exception {
        // kv is read as alternating keys and values. userId is put in afterwards, so it always
        // names the acting user.
        Map<String, String> p = params(kv);
        p.put("userId", uid);
        JSONObject d = backend.invoke(service, uid, p);
        // A response without a code counts as success (0). The failure message carries the service
        // name and the whole response.
        assertEquals(service + " " + d, 0, d.optInt("code", 0));
        return d;
    }

    /**
     * The order detail is read as the requester, and its info object carries status, amounts and
     * express data.
     */
    private static JSONObject status(String uid, String order) throws Exception {
        return call("Req_Order.GetDetailById", uid, "reqOrderId", order).getJSONObject("info");
    }

    /** The requester posts a competing demand (quantity 2) in a region; returns its order id. */
    static String post(String uid, String name, String region) throws Exception {
        // Every post first adds a fresh shipping address for the requester, because the demand
        // needs a shippingAddressId.
        String addr = call("ShippingAddress.Add", uid, "receiver", "Amy", "mobile", "13900000000",
                "shippingAddress", "世纪大道1号", "provinceId", "310000", "cityId", "310100", "districtId", "310115")
                .getJSONObject("info").getString("shipping_address_id");
        // The demand uses COMPETE mode, quantity 2, no pictures (picAmount 0) and no sharing. Its
        // requirement_order_id is returned.
        return call("Req_Requirement.Post", uid, "buyerMode", "COMPETE", "productName", name, "region", region,
                "quantity", "2", "shippingAddressId", addr, "picAmount", "0", "isShare", "false")
                .getJSONObject("info").getString("requirement_order_id");
    }

    /** Moves an order along the main path to target: buyer quotes 30, requester picks and pays, 199 + 12, SF. */
    static void advance(String poster, String buyer, String order, String target) throws Exception {
        // The status is read again after every call, and the loop stops once it equals the target.
        // An expected path to TALKING is WAIT_REPORT_COMMISSION, then ReportCommission to
        // WAIT_TALK, then CreateIM to TALKING, then stop. The loop ends at once if the order
        // already has the target status.
        for (String s = status(poster, order).getString("status"); !s.equals(target);
             s = status(poster, order).getString("status")) {
            switch (s) {
                case "WAIT_REPORT_COMMISSION":
                    call("Req_Order.ReportCommission", buyer, "reqOrderIds", order, "commission", "30");
                    break;
                case "WAIT_TALK":
                    // The requester opens the chat with the first offer in the list, which is the
                    // one offer made by this buyer.
                    call("Req_Order.CreateIM", poster, "comOfferId", call("Req_Order.GetReportedCommissionList", poster,
                            "reqOrderId", order).getJSONObject("info").getJSONArray("commission_offer_list")
                            .getJSONObject(0).getString("requirement_order_offer_id"));
                    break;
                case "TALKING":
                    call("Req_Order.InformPayCommission", buyer, "reqOrderId", order);
                    break;
                case "WAIT_PURCHASE":
                    call("Req_Order.ReportRemainMoney", buyer, "reqOrderId", order, "realPrice", "199", "postage", "12");
                    break;
                case "WAIT_PAY_COMMISSION":
                case "WAIT_PAY_REMAIN_MONEY":
                    // The requester pays exactly the amount due, read fresh from the detail:
                    // should_pay_commission at the commission stage, should_pay_remain_money at
                    // the remaining-money stage.
                    call("Pay.NotifyReqOrder", poster, "reqOrderId", order, "paid", "1", "money",
                            status(poster, order).getString(s.equals("WAIT_PAY_COMMISSION")
                                    ? "should_pay_commission" : "should_pay_remain_money"));
                    break;
                case "WAIT_DELIVER":
                    call("Req_Order.Deliver", buyer, "reqOrderId", order, "expressCompany", "顺丰速运",
                            "shipperCode", "SF", "trackingNumber", "SF1234567890123");
                    break;
                case "WAIT_RECEIVE":
                    call("Req_Order.ConfirmReceipt", poster, "reqOrderId", order);
                    break;
                // A status the switch lacks, such as DONE reached when the target was already
                // passed, fails here instead of letting the loop spin.
                default:
                    throw new AssertionError("not on the main path: " + s);
            }
        }
    }

    private static void confirm() {
        // Presses the positive button of the newest dialog, so callers use it straight after the
        // click that raised a confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The buyer's order detail, loaded (until its status line reads `line`, if given). */
    private MyTaskOrderInforupActivity detail(String order, final String line) throws Exception {
        // The detail is opened by reqOrderId. A non-empty order number shows that it has loaded.
        // With line null, only that load is awaited.
        final MyTaskOrderInforupActivity d = Robolectric.buildActivity(MyTaskOrderInforupActivity.class,
                new Intent(app(), MyTaskOrderInforupActivity.class).putExtra("reqOrderId", order)).setup().get();
        waitFor(() -> !text(d, R.id.TvOrderNumber).isEmpty() && (line == null || line.equals(text(d, R.id.TvString))));
        return d;
    }

    private OrdersHallActivity open(Intent hall) {
        return Robolectric.buildActivity(OrdersHallActivity.class, hall).setup().get();
    }

    /** The hall's cards once its first page is in. */
    private JSONArray hallRows(final OrdersHallActivity h) throws Exception {
        // The SwipeRefreshRecyclerView wraps the real RecyclerView, and that view's adapter holds
        // the hall's rows as a JSONArray.
        final RecyclerView rv = ((SwipeRefreshRecyclerView) h.findViewById(R.id.RvOrders)).getScrollView();
        waitFor(() -> rv.getAdapter().getItemCount() > 0);
        return ((com.cysalio.buygo.Adapter.OrderhallRecycleViewAdapter) rv.getAdapter()).getData();
    }

    /** The hall's first card as laid out. */
    private View card(OrdersHallActivity h) throws Exception {
        final RecyclerView rv = ((SwipeRefreshRecyclerView) h.findViewById(R.id.RvOrders)).getScrollView();
        // The first child is the top card as laid out, which is what a user would tap. It can
        // appear later than the adapter data.
        waitFor(() -> rv.getChildCount() > 0);
        return rv.getChildAt(0);
    }

    /**
     * Linear search on each row's "region" field. It returns -1 when no row matches, which callers
     * poll inside waitFor.
     */
    private static int position(ListView l, String region) throws Exception {
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            if (region.equals(((JSONObject) l.getAdapter().getItem(i)).getString("region"))) {
                return i;
            }
        }
        return -1;
    }

    private static ListView list(MyTaskActivity a, Class<? extends Fragment> tab) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // A tab's fragment can exist before its view is created, so only a fragment with a
            // view is used. If none qualifies, the helper fails.
            if (tab.isInstance(f) && f.getView() != null) {
                return ((SwipeRefreshListView) f.getView().findViewById(R.id.LvMyBuyList)).getScrollView();
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    /** Order ids a task tab lists, in order. */
    private static List<String> ids(MyTaskActivity a, Class<? extends Fragment> tab) throws Exception {
        // The row JSON comes from the adapter, so the ids keep the tab's display order and an id's
        // index is its list position.
        JSONArray rows = ((MyTaskAdapter) list(a, tab).getAdapter()).getData();
        List<String> l = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            l.add(rows.getJSONObject(i).getString("requirement_order_id"));
        }
        return l;
    }
}
