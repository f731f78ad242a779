/*
 * End-to-end tests for goods and seckill flows, driven through the real activities under
 * Robolectric against the in-process backend from AppTest. They cover home-strip seckill cards,
 * goods detail, ordering with count and coupon, payment results, order detail actions, and
 * comment, like, report and delete. Most tests log in a fresh user, seed data with backend.invoke,
 * open an activity, and poll with waitFor for asynchronous loads before asserting on views. Each
 * screen change is followed by reading the started intent with next and opening the target with
 * open. Payment outcome comes from the static PayProvider flag, which tearDown resets.
 */
package com.cysalio.buygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cysalio.buygo.Adapter.CardAdapter;
import com.cysalio.buygo.Adapter.GoodCommentAdapter;
import com.cysalio.buygo.Adapter.GoodSComAdapter;
import com.cysalio.buygo.Adapter.MyBuyListAdapter;
import com.cysalio.buygo.activity.CardActivity;
import com.cysalio.buygo.activity.FillInOrderActivity;
import com.cysalio.buygo.activity.GoodCommentActivity;
import com.cysalio.buygo.activity.GoodDetalisActivity;
import com.cysalio.buygo.activity.MainActivity;
import com.cysalio.buygo.activity.MyBuyActivity;
import com.cysalio.buygo.activity.OrderDetailsActivity;
import com.cysalio.buygo.activity.PayActivity;
import com.cysalio.buygo.activity.ResultPayActivity;
import com.cysalio.buygo.utils.CommonUtils;
import com.mylhyl.prlayout.SwipeRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.Service;
import pay.PayProvider;

/** Goods, seckill, goods orders and goods comments. */
public class GoodsJobsTest extends AppTest {

    @After
    public void unpaid() {
        // PayProvider's paid flag is static and would carry into the next test, so every test
        // starts unpaid.
        PayProvider.setPaid(false);
    }

    @Test
    public void seckillFromHomeAndGoodsDetail() throws Exception {
        String other = register("Seller");
        // Four comments from another user on goods 101 let the detail page be checked for a capped
        // preview (3 rows) against a larger server total.
        for (int i = 1; i <= 4; i++) {
            backend.invoke("Goods_Comment.Add", other, params("goodsId", "101", "userId", other, "content", "e1-" + i));
        }
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.LlayHomePage).performClick();
        // The home strip fills in asynchronously, so the card is polled for before it is read.
        waitFor(() -> card(main, "保温杯限时秒杀") != null);
        View card = card(main, "保温杯限时秒杀");
        assertEquals("¥99.00", text(card, R.id.TvPriceT));
        assertEquals("¥199.00", text(card, R.id.TvPriceF));
        assertEquals("距离结束还有:", text(card, R.id.TvStart));
        // Only sessions still running or upcoming appear on the strip; the ended one must be
        // absent, not merely hidden.
        assertNull("ended session not on the strip", card(main, "面膜秒杀（已结束）"));
        card.findViewById(R.id.LlayTimeSpike).performClick();
        Intent i = next(main);
        // Seckill screens are opened with type 1; the ordinary goods intent later in this test
        // carries no type.
        assertEquals(1, i.getIntExtra("type", 0));
        assertEquals("201", i.getStringExtra("goodId"));

        final GoodDetalisActivity d = open(GoodDetalisActivity.class, i);
        final GoodCommentAdapter comments = (GoodCommentAdapter) ((ListView) d.findViewById(R.id.AkListComment)).getAdapter();
        // Both the header text and the comment preview load asynchronously, so the wait covers
        // both before any assertion.
        waitFor(() -> text(d, R.id.TvName).length() > 0 && comments.getData().length() == 3);
        assertEquals("日本进口保温杯 480ml", text(d, R.id.TvName));
        assertEquals("¥99.00", text(d, R.id.TvPriceT));
        assertEquals("¥199.00", text(d, R.id.TvPriceF));
        assertEquals("距离结束还有:", text(d, R.id.TvTime));
        assertEquals(View.VISIBLE, d.findViewById(R.id.TvTobuy).getVisibility());
        assertEquals(2, ((ViewPager) d.findViewById(R.id.AutoScrollViewPager)).getAdapter().getCount());
        assertEquals(1, ((ViewGroup) d.findViewById(R.id.LlayPhotoList)).getChildCount());
        // The preview is newest first: the last comment added, e1-4, is row 0.
        assertEquals("e1-4", comments.getData().getJSONObject(0).getString("content"));
        // The expected link text is built from the server's max_count rather than a literal, so
        // other comments on goods 101 do not break the check.
        int total = backend.invoke("Goods_Comment.GetListByGoodsId", other, params("goodsId", "101"))
                .getJSONObject("info").getInt("max_count");
        assertEquals("查看全部" + total + "条评论", text(d, R.id.TvSeeAll));
        assertEquals(View.VISIBLE, d.findViewById(R.id.TvSeeAll).getVisibility());

        // an ordinary goods item, opened by its own intent (search, favourites, notices)
        final GoodDetalisActivity g = open(GoodDetalisActivity.class, new Intent().putExtra("goodId", "102"));
        waitFor(() -> text(g, R.id.TvName).length() > 0);
        assertEquals("韩国面膜 10片装", text(g, R.id.TvName));
        assertEquals("¥89.00", text(g, R.id.TvPriceT));
        assertTrue(g.findViewById(R.id.TvTobuy).isClickable());
    }

    @Test
    public void seckillGoodsWithoutBannerPicturesStillShowsAndCanBeBought() throws Exception {
        login("NoBanner");
        // the backend's seckill detail, answering with the goods' banner list emptied
        final Service[] detail = new Service[1];
        // register hands back the handler it replaces; the one-element array lets the lambda call
        // that handler, since a captured local cannot be assigned after the lambda is made.
        detail[0] = backend.register("Goods_SecKill.GetDetailById", r -> {
            JSONObject data = detail[0].call(r);
            try {
                // Only the banner list is blanked; everything else in the real answer is passed
                // through unchanged.
                data.getJSONObject("info").getJSONObject("goods").put("banner_picture_list", new JSONArray());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return data;
        });
        // The finally block restores the original handler even if an assertion fails, so later
        // tests see the normal detail.
        try {
            final GoodDetalisActivity d = open(GoodDetalisActivity.class, new Intent().putExtra("type", 1).putExtra("goodId", "201"));
            waitFor(() -> text(d, R.id.TvName).length() > 0);
            assertEquals("日本进口保温杯 480ml", text(d, R.id.TvName));
            assertEquals("¥99.00", text(d, R.id.TvPriceT));
            assertEquals("¥199.00", text(d, R.id.TvPriceF));
            d.findViewById(R.id.TvTobuy).performClick();
            Intent fi = next(d, FillInOrderActivity.class);
            // A seckill purchase passes the session id as secKillId rather than a goods id.
            assertEquals("201", fi.getStringExtra("secKillId"));
            assertEquals("日本进口保温杯 480ml", text(open(FillInOrderActivity.class, fi), R.id.TvGoodName));
        } finally {
            backend.register("Goods_SecKill.GetDetailById", detail[0]);
        }
    }

    @Test
    public void seckillReminder() throws Exception {
        String me = login("Reminded");
        final GoodDetalisActivity d = open(GoodDetalisActivity.class, new Intent().putExtra("type", 1).putExtra("goodId", "202"));
        final View remind = d.findViewById(R.id.TvBeginToRemind);
        // Session 202 has not started, so the page shows the remind button instead of the buy
        // button.
        waitFor(() -> remind.getVisibility() == View.VISIBLE);
        assertEquals("距离开始还有:", text(d, R.id.TvTime));
        assertEquals(View.GONE, d.findViewById(R.id.TvTobuy).getVisibility());
        remind.performClick();
        waitForToast("设置提醒成功");
        // After a successful reminder the button stops taking clicks.
        assertFalse(remind.isClickable());
        JSONArray notices = backend.invoke("Notice.GetListByUserId", me, params("userId", me, "type", "MAIN"))
                .getJSONObject("info").getJSONArray("notice_list");
        assertEquals("GOODS_SEC_KILL_START_REMIND", notices.getJSONObject(0).getString("type"));
        // The notice points at goods 103 while the session id is 202, so mix_id carries the goods
        // id.
        assertEquals("103", notices.getJSONObject(0).getString("mix_id"));
        // A second tap is still processed by the server, which answers that a reminder exists and
        // adds no second notice.
        remind.performClick();
        waitForToast("已设置过提醒");
        assertEquals(1, backend.invoke("Notice.GetListByUserId", me, params("userId", me, "type", "MAIN"))
                .getJSONObject("info").getJSONArray("notice_list").length());
    }

    @Test
    public void buyWithCountAndCouponUnpaidShowsFailure() throws Exception {
        String me = login("UnpaidBuyer");
        address(me);
        backend.invoke("Coupon.Exchange", me, params("userId", me, "redeemCode", "BUYGO20"));
        final GoodDetalisActivity d = open(GoodDetalisActivity.class, new Intent().putExtra("goodId", "101"));
        waitFor(() -> text(d, R.id.TvName).length() > 0);
        d.findViewById(R.id.TvTobuy).performClick();
        final FillInOrderActivity f = open(FillInOrderActivity.class, next(d));
        // The screen is ready only when both the default address and the coupon row have loaded.
        waitFor(() -> "张三".equals(text(f, R.id.TvName)) && "选择优惠券".equals(text(f, R.id.TvCardText)));
        // The totals imply 199.00 per unit plus a fixed 10.00: 1×199+10 = 209, then after one tap
        // on up 2×199+10 = 408.
        assertEquals("¥209.00", text(f, R.id.TvOrderAll));
        f.findViewById(R.id.IvUp).performClick();
        assertEquals("2", text(f, R.id.EtCount));
        assertEquals("¥408.00", text(f, R.id.TvOrderAll));

        f.findViewById(R.id.LayCard).performClick();
        Intent pick = next(f);
        assertEquals("101", pick.getStringExtra("goodsId"));
        final CardActivity c = open(CardActivity.class, pick);
        // The card list sits inside SwipeRefreshListView, so its inner ListView is fetched to
        // reach the adapter.
        final ListView cards = ((SwipeRefreshListView) c.findViewById(R.id.SListView)).getScrollView();
        waitFor(() -> ((CardAdapter) ((HeaderViewListAdapter) cards.getAdapter()).getWrappedAdapter()).getData().length() > 0);
        // The adapter is wrapped in a HeaderViewListAdapter, so item positions count header rows
        // before the data rows.
        cards.performItemClick(null, 1, 1);
        assertEquals(2, shadowOf(c).getResultCode());
        // Activities built separately do not deliver results to each other, so the card screen's
        // result code 2 and intent are handed to the order screen by hand.
        shadowOf(f).receiveResult(pick, 2, shadowOf(c).getResultIntent());
        // The 20.00 coupon brings the total from 408 to 388.
        assertEquals("-¥20.00", text(f, R.id.TvCardPrice));
        assertEquals("¥388.00", text(f, R.id.TvOrderAll));

        f.findViewById(R.id.TvOrderGo).performClick();
        final PayActivity p = open(PayActivity.class, next(f));
        assertEquals("¥388.00", text(p, R.id.TvPayMoney));
        // Payment is left unpaid, so the result screen reports failure, yet an order still exists
        // in WAIT_PAY with the discounted amount and quantity.
        ResultPayActivity r = payAndResult(p, "失败");
        assertEquals(View.VISIBLE, r.findViewById(R.id.TvLookOrder).getVisibility());
        JSONObject o = orders(me, "ALL").getJSONObject(0);
        assertEquals("WAIT_PAY", o.getString("status"));
        assertEquals("388.00", o.getString("should_pay_money"));
        assertEquals(2, o.getInt("purchase_quantity"));
        r.findViewById(R.id.TvLookOrder).performClick();
        assertEquals(MyBuyActivity.class.getName(), next(r).getComponent().getClassName());
    }

    @Test
    public void paidSeckillIsListedInMyBuy() throws Exception {
        String me = login("SeckillBuyer");
        address(me);
        // With the flag set the payment succeeds and the order moves straight to WAIT_DELIVER.
        PayProvider.setPaid(true);
        final GoodDetalisActivity d = open(GoodDetalisActivity.class, new Intent().putExtra("type", 1).putExtra("goodId", "201"));
        waitFor(() -> text(d, R.id.TvName).length() > 0);
        d.findViewById(R.id.TvTobuy).performClick();
        Intent fi = next(d);
        assertEquals("201", fi.getStringExtra("secKillId"));
        final FillInOrderActivity f = open(FillInOrderActivity.class, fi);
        waitFor(() -> "张三".equals(text(f, R.id.TvName)));
        f.findViewById(R.id.TvOrderGo).performClick();
        ResultPayActivity r = payAndResult(open(PayActivity.class, next(f)), "成功");
        assertEquals(View.VISIBLE, r.findViewById(R.id.TvIKnow).getVisibility());
        final String oid = orders(me, "ALL").getJSONObject(0).getString("goods_order_id");
        assertEquals("WAIT_DELIVER", orders(me, "ALL").getJSONObject(0).getString("status"));

        final MyBuyActivity m = open(MyBuyActivity.class, new Intent());
        // A one-element array lets the polling lambda keep the list it found.
        final ListView[] list = new ListView[1];
        // My Buy may hold several lists, so the decor view is searched for the one whose first row
        // is the new order.
        waitFor(() -> (list[0] = listWithOrder(m.getWindow().getDecorView(), oid)) != null);
        MyBuyListAdapter a = (MyBuyListAdapter) list[0].getAdapter();
        // The row is built from the adapter directly, which does not depend on Robolectric having
        // laid out the list.
        View row = a.getView(0, null, list[0]);
        assertEquals("日本进口保温杯 480ml", text(row, R.id.TvItemName));
        assertEquals("待发货", text(row, R.id.TvItemOrderState));
    }

    @Test
    public void seckillOutsideItsTimeCannotBeBought() throws Exception {
        String me = login("LateBuyer");
        String addr = address(me);
        final GoodDetalisActivity d = open(GoodDetalisActivity.class, new Intent().putExtra("type", 1).putExtra("goodId", "203"));
        // Session 203 has ended, so the buy button shows 已结束 and takes no clicks.
        waitFor(() -> "已结束".equals(text(d, R.id.TvTime)));
        assertEquals("已结束", text(d, R.id.TvTobuy));
        assertFalse(d.findViewById(R.id.TvTobuy).isClickable());
        // even a paid notice for an ended session is refused and makes no order
        PayProvider.setPaid(true);
        // Calling PayActivity directly with the ended session's id checks that the server refuses
        // the order even when payment succeeds.
        PayActivity p = open(PayActivity.class, new Intent().putExtra("secKillId", "203").putExtra("goodCount", "1")
                .putExtra("adressId", addr).putExtra("money", "39.00"));
        payAndResult(p, "失败");
        assertEquals(0, orders(me, "ALL").length());
        // Session 202, which has not started yet, is refused with the same message, so both sides
        // of the time window are checked.
        assertEquals("不在秒杀时间内", backend.invoke("Pay.NotifyGoods", me, params("secKillId", "202",
                "goodCount", "1", "adressId", addr, "paid", "1")).getString("msg"));
    }

    @Test
    public void confirmReceiptOfAShippedOrder() throws Exception {
        String me = login("Receiver");
        // buy with "1" makes a paid order, still undelivered, which cannot yet be confirmed.
        String oid = buy(me, address(me), "1");
        assertEquals("当前订单状态不能确认收货", backend.invoke("Goods_Order.ConfirmReceipt", me,
                params("userId", me, "orderId", oid)).getString("msg"));
        // Delivering with a tracking number moves the order to 待收货, where the confirm button
        // applies.
        backend.invoke("Goods_Order.Deliver", me, params("orderId", oid, "expressCompany", "顺丰速运",
                "trackingNumber", "SF1234567890123"));
        final OrderDetailsActivity od = open(OrderDetailsActivity.class, new Intent().putExtra("goods_order_id", oid));
        waitFor(() -> "待收货".equals(text(od, R.id.TvOrderState)));
        assertEquals("SF1234567890123", text(od, R.id.TvExpressNumber));
        assertEquals("¥89.00", text(od, R.id.TvGoodPayPrice));
        od.findViewById(R.id.TvSureGet).performClick();
        // Confirmation reloads the detail; the order shows 完成 and the confirm button is hidden.
        waitFor(() -> "完成".equals(text(od, R.id.TvOrderState)));
        assertEquals(View.GONE, od.findViewById(R.id.TvSureGet).getVisibility());
        assertEquals("DONE", orders(me, "ALL").getJSONObject(0).getString("status"));
    }

    @Test
    public void payThenDeleteFromDetail() throws Exception {
        String me = login("Deleter");
        String addr = address(me);
        // buy with "0" leaves the order in WAIT_PAY, the only state where the pay and delete
        // actions are checked here.
        String toPay = buy(me, addr, "0");
        final OrderDetailsActivity od = open(OrderDetailsActivity.class, new Intent().putExtra("goods_order_id", toPay));
        waitFor(() -> "待支付".equals(text(od, R.id.TvOrderState)));
        PayProvider.setPaid(true);
        od.findViewById(R.id.TvOrderPay).performClick();
        Intent pi = next(od);
        assertEquals(toPay, pi.getStringExtra("orderId"));
        payAndResult(open(PayActivity.class, pi), "成功");
        assertEquals("WAIT_DELIVER", backend.invoke("Goods_Order.GetDetailById", me, params("userId", me, "orderId", toPay))
                .getJSONObject("info").getString("status"));

        String toDelete = buy(me, addr, "0");
        final OrderDetailsActivity del = open(OrderDetailsActivity.class, new Intent().putExtra("goods_order_id", toDelete));
        // The delete action appears once the unpaid order's detail has loaded.
        waitFor(() -> del.findViewById(R.id.TvOrderDelete).getVisibility() == View.VISIBLE);
        del.findViewById(R.id.TvOrderDelete).performClick();
        // Deleting asks for confirmation; the positive button performs it and the detail screen
        // closes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(del::isFinishing);
        // Only the paid order from the first half remains.
        assertEquals(1, orders(me, "ALL").length());
        assertEquals("订单不存在", backend.invoke("Goods_Order.GetDetailById", me, params("userId", me, "orderId", toDelete))
                .getString("msg"));
    }

    @Test
    public void commentAndReplyFromTheDetailPage() throws Exception {
        String me = login("Commenter");
        final GoodDetalisActivity d = open(GoodDetalisActivity.class, new Intent().putExtra("goodId", "102"));
        final GoodCommentAdapter comments = (GoodCommentAdapter) ((ListView) d.findViewById(R.id.AkListComment)).getAdapter();
        // The count header is filled once the list has loaded, so its prefix is the signal that
        // the page is ready.
        waitFor(() -> text(d, R.id.TvNumber).startsWith("大家来种草 (")); // the list is in (the layout says 大家来种草)
        d.findViewById(R.id.LlayComment).performClick();
        PopupWindow pop = send("good");
        // The new comment appears at row 0 once the list reloads.
        waitFor(() -> comments.getData().length() > 0 && "good".equals(comments.getData().getJSONObject(0).getString("content")));
        int total = backend.invoke("Goods_Comment.GetListByGoodsId", me, params("goodsId", "102"))
                .getJSONObject("info").getInt("max_count");
        assertEquals("大家来种草 (" + total + ")", text(d, R.id.TvNumber));

        // the reply under a comment opens the goods comment screen in reply mode
        comments.getView(0, null, (ViewGroup) d.findViewById(R.id.AkListComment)).findViewById(R.id.TvReply).performClick();
        Intent ri = next(d);
        assertEquals(GoodCommentActivity.class.getName(), ri.getComponent().getClassName());
        assertEquals("102", ri.getStringExtra("GoodId"));
        final GoodCommentActivity gc = open(GoodCommentActivity.class, ri);
        final GoodSComAdapter list = (GoodSComAdapter) ((ListView) gc.findViewById(R.id.LvList)).getAdapter();
        final PopupWindow first = pop;
        // The reply screen opens its own input popup; waiting until the latest popup differs from
        // the detail page's one makes send type into the right window.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != first);
        send("me too");
        // The reply is stored as a child of the top comment, under son_comments.
        waitFor(() -> list.getData().getJSONObject(0).getJSONArray("son_comments").length() == 1);
        JSONObject top = backend.invoke("Goods_Comment.GetListByGoodsId", me, params("goodsId", "102"))
                .getJSONObject("info").getJSONArray("comments").getJSONObject(0);
        assertEquals("good", top.getString("content"));
        assertEquals("me too", top.getJSONArray("son_comments").getJSONObject(0).getString("content"));
        // another app's "delete" broadcast leaves the reply in place
        otherApp().sendBroadcast(new Intent("delete").putExtra("parent", 0).putExtra("son", 0));
        // settle lets any receiver run before the counts are checked.
        settle();
        assertEquals(1, list.getData().getJSONObject(0).getJSONArray("son_comments").length());
        assertEquals(1, backend.invoke("Goods_Comment.GetListByGoodsId", me, params("goodsId", "102"))
                .getJSONObject("info").getJSONArray("comments").getJSONObject(0).getJSONArray("son_comments").length());
    }

    @Test
    public void likeDeleteOwnAndReportOthers() throws Exception {
        String other = register("Reported");
        String theirs = backend.invoke("Goods_Comment.Add", other, params("goodsId", "104", "userId", other,
                "content", "theirs")).getJSONObject("info").getString("id");
        String me = login("Liker");
        String mine = backend.invoke("Goods_Comment.Add", me, params("goodsId", "104", "userId", me,
                "content", "mine")).getJSONObject("info").getString("id");
        final GoodCommentActivity gc = open(GoodCommentActivity.class, new Intent().putExtra("GoodId", "104"));
        final ListView lv = gc.findViewById(R.id.LvList);
        final GoodSComAdapter list = (GoodSComAdapter) lv.getAdapter();
        waitFor(() -> list.getData().length() >= 2);
        // Comments are newest first, so the user's own, added last, is row 0 and the other user's
        // is row 1.
        assertEquals(mine, list.getData().getJSONObject(0).getString("id"));

        // like another's comment; a second like by the same user still counts once
        list.getView(1, null, lv).findViewById(R.id.LayNice).performClick();
        waitFor(() -> list.getData().getJSONObject(1).getBoolean("is_like"));
        assertEquals(1, list.getData().getJSONObject(1).getInt("like_count"));
        // A repeat like through the backend still leaves like_count at 1 for that user.
        backend.invoke("Goods_Comment.Like", me, params("userId", me, "commentId", theirs));
        assertEquals(1, comment(me, "104", theirs).getInt("like_count"));

        // another's comment offers only a report, and the server refuses deleting it
        list.getView(1, null, lv).findViewById(R.id.RlayRoot).performClick();
        // A long-press sheet for another's comment is a dialog; its views are searched by their
        // text.
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNull(withText(sheet, "删除"));
        withText(sheet, "举报").performClick();
        // Reporting asks for confirmation before the server call.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("举报成功");
        assertEquals("只能删除自己的评论", backend.invoke("Goods_Comment.Delete", me,
                params("userId", me, "commentId", theirs)).getString("msg"));

        // delete own
        final int before = list.getData().length();
        list.getView(0, null, lv).findViewById(R.id.RlayRoot).performClick();
        Dialog own = ShadowDialog.getLatestDialog();
        withText(own.getWindow().getDecorView(), "删除").performClick();
        waitFor(() -> list.getData().length() == before - 1);
        // With the own comment gone, the other user's comment moves up to row 0, and the server no
        // longer returns it.
        assertEquals(theirs, list.getData().getJSONObject(0).getString("id"));
        assertNull(comment(me, "104", mine));
    }

    // ---------- helpers ----------

    private <T extends Activity> T open(Class<T> c, Intent i) {
        // setup runs the activity through create, start, resume and visible, so views and their
        // load requests exist on return.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private String login(String alias) throws Exception {
        // The user is registered, then signed in through the app with its mobile number and the
        // MD5 of "abc123"; the returned id is used as the caller for backend calls.
        String id = register(alias);
        signIn(backend.user(id).mobile, CommonUtils.md5("abc123"));
        return id;
    }

    private String address(String uid) throws Exception {
        // Every test address uses the same receiver and region ids; the order screens look for
        // that receiver name to know the address has loaded.
        return backend.invoke("ShippingAddress.Add", uid, params("receiver", "张三", "mobile", "13900000000",
                "shippingAddress", "建国路1号", "provinceId", "110000", "cityId", "110100", "districtId", "110105"))
                .getJSONObject("info").getString("shipping_address_id");
    }

    /** an order for goods 102 made through the payment notice; paid "1" or "0" */
    private String buy(String uid, String addr, String paid) throws Exception {
        // The order is made through the payment notice with no screens involved; the id is read
        // from info.goods_order_id.
        return backend.invoke("Pay.NotifyGoods", uid, params("goodsId", "102", "goodCount", "1", "adressId", addr,
                "paid", paid)).getJSONObject("info").getString("goods_order_id");
    }

    private JSONArray orders(String uid, String type) throws Exception {
        // type selects which orders are listed; "ALL" is used here to count and inspect every
        // order of the user.
        return backend.invoke("Goods_Order.GetList", uid, params("userId", uid, "type", type))
                .getJSONObject("info").getJSONArray("order_list");
    }

    private JSONObject comment(String uid, String goodsId, String id) throws Exception {
        // pageSize 100 lets a single page hold every comment in these tests; an id not on that
        // page gives null, which the delete test relies on.
        JSONArray a = backend.invoke("Goods_Comment.GetListByGoodsId", uid, params("goodsId", goodsId, "userId", uid,
                "pageSize", "100")).getJSONObject("info").getJSONArray("comments");
        for (int i = 0; i < a.length(); i++) {
            if (id.equals(a.getJSONObject(i).getString("id"))) {
                return a.getJSONObject(i);
            }
        }
        return null;
    }

    /** types into the latest comment popup and sends it */
    private PopupWindow send(String content) {
        // The latest popup is the one most recently shown by any activity, so callers must make
        // sure the wanted popup is already open.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) pop.getContentView().findViewById(R.id.EtCommentContent)).setText(content);
        pop.getContentView().findViewById(R.id.TvCommentSend).performClick();
        return pop;
    }

    /** taps TvPay and opens the result screen it starts, checking its result extra */
    private ResultPayActivity payAndResult(final PayActivity p, String result) throws Exception {
        // A one-element array lets the polling lambda keep the first intent PayActivity starts.
        final Intent[] r = new Intent[1];
        p.findViewById(R.id.TvPay).performClick();
        waitFor(() -> (r[0] = next(p)) != null);
        // The result extra holds 成功 or 失败 depending on PayProvider's flag and on what the server
        // accepted.
        assertEquals(result, r[0].getStringExtra("result"));
        return open(ResultPayActivity.class, r[0]);
    }

    /** the seckill card on the Home tab whose title is `title` */
    private static View card(Activity a, String title) {
        // Only children of the ViewPager that currently exist are scanned; a missing pager or a
        // page not yet built gives null.
        ViewPager vp = a.findViewById(R.id.VpTimeSpike);
        for (int i = 0; vp != null && i < vp.getChildCount(); i++) {
            if (title.equals(text(vp.getChildAt(i), R.id.TvTitle))) {
                return vp.getChildAt(i);
            }
        }
        return null;
    }

    private static ListView listWithOrder(View v, String orderId) throws Exception {
        if (v instanceof ListView) {
            // A list matches only if its adapter is a MyBuyListAdapter whose first row's order_id
            // equals the id; optString gives "" for a row without one, which never matches a real
            // id.
            ListAdapter a = ((ListView) v).getAdapter();
            if (a instanceof MyBuyListAdapter && ((MyBuyListAdapter) a).getData().length() > 0
                    && orderId.equals(((MyBuyListAdapter) a).getData().getJSONObject(0).optString("order_id"))) {
                return (ListView) v;
            }
        }
        // Children are searched depth first and the first matching list found is returned; null
        // means none matched.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = listWithOrder(((ViewGroup) v).getChildAt(i), orderId);
            if (l != null) {
                return l;
            }
        }
        return null;
    }

    private static View withText(View v, String text) {
        // The view's own text is tested before its children, so the first match in depth-first
        // order wins.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        // The children are gathered into a list first, then each subtree is searched in turn.
        List<View> kids = new ArrayList<>();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            kids.add(((ViewGroup) v).getChildAt(i));
        }
        for (View k : kids) {
            View f = withText(k, text);
            if (f != null) {
                return f;
            }
        }
        return null;
    }
}
