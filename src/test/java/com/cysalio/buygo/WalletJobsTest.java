/*
 * Tests the wallet, coupon, sharing, invitation, banner web page and customer service screens
 * under Robolectric against the test backend. Most tests sign in as a seeded buyer who has a
 * balance and a withdrawal account, or as a freshly registered user. They set up server state with
 * backend.invoke, then drive the screens and compare what the screens show or start with the
 * backend's own answers. The wallet test reuses TaskJobsTest.post and advance so that a finished
 * task appears in the bill.
 */
package com.cysalio.buygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cysalio.buygo.Adapter.CardAdapter;
import com.cysalio.buygo.activity.BanerWebActivity;
import com.cysalio.buygo.activity.CardActivity;
import com.cysalio.buygo.activity.ConversationActivity;
import com.cysalio.buygo.activity.FlowOrderActivity;
import com.cysalio.buygo.activity.GoodDetalisActivity;
import com.cysalio.buygo.activity.HistoryCardActivity;
import com.cysalio.buygo.activity.InvitationActivity;
import com.cysalio.buygo.activity.MainActivity;
import com.cysalio.buygo.activity.PersonHomeActivity;
import com.cysalio.buygo.activity.PresentActivity;
import com.cysalio.buygo.activity.PresentRecordActivity;
import com.cysalio.buygo.activity.PresentSucceedActivity;
import com.cysalio.buygo.activity.WalletActivity;
import com.cysalio.buygo.activity.WalletDetailsActivity;
import com.cysalio.buygo.activity.WebActivity;
import com.cysalio.buygo.activity.WebDetailsActivity;
import com.cysalio.buygo.broadcastreceiver.AppRegister;
import com.cysalio.buygo.iface.JavaScriptObject;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.view.FlyBanner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.net.URL;
import java.util.Scanner;

/** Wallet, coupons, share, invite, banner pages, customer service. */
public class WalletJobsTest extends AppTest {

    // ---- wallet ----

    @Test
    public void walletShowsBalanceAccountAndItsPages() throws Exception {
        // The seeded buyer finishes a task, which adds income, and withdraws 7.77 directly. The
        // wallet must then show the available and unsettled amounts exactly as the server's
        // strings.
        final String uid = signInBuyer();
        String poster = register("账单"), name = "账单的单" + System.nanoTime();
        // The nanoTime suffix makes the task name unique, so the bill page can be searched for it
        // and the withdrawal page checked to lack it.
        TaskJobsTest.advance(poster, uid, TaskJobsTest.post(poster, name, "日本"), "DONE");
        assertEquals(0, backend.invoke("Wallet.Withdraw", uid, params("userId", uid, "money", "7.77")).getInt("code"));
        final JSONObject info = backend.invoke("Wallet.GetDetailByUserId", uid, params("userId", uid)).getJSONObject("info");
        final WalletActivity w = Robolectric.buildActivity(WalletActivity.class).setup().get();
        waitFor(() -> text(w, R.id.TvLeftMoney).equals(info.getString("available_money")));
        assertEquals(info.getString("unsettled_money"), text(w, R.id.TvRightMoney));

        // The withdraw button hands the account and the available balance to the next screen as
        // extras.
        w.findViewById(R.id.TvPresent).performClick();
        Intent present = next(w);
        assertEquals("wang@example.com", present.getStringExtra("Account"));
        assertEquals(info.getString("available_money"), present.getStringExtra("presentmoney"));

        // 钱包明细: the finished task's income and the withdrawal; 提现记录: the withdrawal only
        w.findViewById(R.id.LlayWalletDetalis).performClick();
        WalletDetailsActivity bill = Robolectric.buildActivity(WalletDetailsActivity.class, next(w)).setup().get();
        // The bill screen loads walletBill.html with the user's id. read then fetches that page
        // over HTTP so its contents can be checked.
        String url = shadowOf((android.webkit.WebView) bill.findViewById(R.id.WvWeb)).getLastLoadedUrl();
        assertEquals(backend.url() + "web-app/module/walletBill.html?userId=" + uid, url);
        String page = read(url);
        assertTrue(page, page.contains("任务收入: " + name) && page.contains("-7.77"));
        // a link to another site opens in the browser, not in this page with myObj
        android.webkit.WebView billView = bill.findViewById(R.id.WvWeb);
        // For a foreign link the client returns true and starts a VIEW intent with that Uri, while
        // the page keeps its last loaded URL.
        assertTrue(shadowOf(billView).getWebViewClient().shouldOverrideUrlLoading(billView, "https://elsewhere.example/"));
        assertEquals(Uri.parse("https://elsewhere.example/"), next(bill).getData());
        assertEquals(url, shadowOf(billView).getLastLoadedUrl());
        w.findViewById(R.id.LlayPresentRecord).performClick();
        PresentRecordActivity rec = Robolectric.buildActivity(PresentRecordActivity.class, next(w)).setup().get();
        url = shadowOf((android.webkit.WebView) rec.findViewById(R.id.WvWeb)).getLastLoadedUrl();
        assertEquals(backend.url() + "web-app/module/walletWithdraw.html?userId=" + uid, url);
        page = read(url);
        assertTrue(page, page.contains("提现到支付宝 wang@example.com") && page.contains("-7.77") && !page.contains(name));
    }

    private static String read(String url) throws Exception {
        // The \A delimiter makes the whole stream one token, so next returns the full page.
        // try-with-resources closes the stream.
        try (Scanner s = new Scanner(new URL(url).openStream(), "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    /**
     * A withdrawal of 0.01 goes through the confirmation dialog. It starts the success screen,
     * finishes the form, and lowers the server balance by exactly 0.01. The success screen's
     * button returns to the wallet.
     */
    @Test
    public void withdrawOpensSuccessAndLowersTheBalance() throws Exception {
        final String uid = signInBuyer();
        final BigDecimal before = available(uid);
        final WalletActivity w = Robolectric.buildActivity(WalletActivity.class).setup().get();
        // compareTo ignores scale, so the displayed and server balances match even when they
        // differ in trailing zeros.
        waitFor(() -> !text(w, R.id.TvLeftMoney).isEmpty() && new BigDecimal(text(w, R.id.TvLeftMoney)).compareTo(before) == 0);
        w.findViewById(R.id.TvPresent).performClick();
        final PresentActivity p = Robolectric.buildActivity(PresentActivity.class, next(w)).setup().get();
        assertEquals("wang@example.com", text(p, R.id.TvAcount));

        ((EditText) p.findViewById(R.id.EtMoney)).setText("0.01");
        p.findViewById(R.id.TvPresent).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提现金额:0.01", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda store the intent it found, since a lambda cannot
        // assign a local variable.
        final Intent[] done = new Intent[1];
        waitFor(() -> (done[0] = next(p)) != null);
        assertEquals(PresentSucceedActivity.class.getName(), done[0].getComponent().getClassName());
        assertTrue(p.isFinishing());
        assertEquals(0, before.subtract(new BigDecimal("0.01")).compareTo(available(uid)));

        PresentSucceedActivity ok = Robolectric.buildActivity(PresentSucceedActivity.class, done[0]).setup().get();
        ok.findViewById(R.id.TvKnow).performClick();
        assertEquals(WalletActivity.class.getName(), next(ok).getComponent().getClassName());
    }

    /**
     * The client refuses an empty amount, 0 (the minimum is 0.01) and 5.01 against a page balance
     * of 5.00, each with a toast and no dialog. It then passes a page balance one above the
     * server's, so the client check lets the amount through. After confirming, the server refuses
     * with the same toast and no success screen starts.
     */
    @Test
    public void withdrawRefusesEmptyZeroAndMoreThanTheBalance() throws Exception {
        final String uid = signInBuyer();
        Intent i = new Intent(app(), PresentActivity.class).putExtra("presentmoney", "5.00").putExtra("Account", "a@b.c");
        PresentActivity p = Robolectric.buildActivity(PresentActivity.class, i).setup().get();
        EditText money = p.findViewById(R.id.EtMoney);
        View go = p.findViewById(R.id.TvPresent);
        go.performClick();
        assertEquals("请先输入提现金额", ShadowToast.getTextOfLatestToast());
        money.setText("0");
        go.performClick();
        assertEquals("最小提现金额0.01", ShadowToast.getTextOfLatestToast());
        money.setText("5.01");
        go.performClick();
        assertEquals("可提现金额不足", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // 页面上的余额比服务器多时, 服务器拒绝并提示
        BigDecimal more = available(uid).add(BigDecimal.ONE);
        i.putExtra("presentmoney", more.toPlainString());
        p = Robolectric.buildActivity(PresentActivity.class, i).setup().get();
        ((EditText) p.findViewById(R.id.EtMoney)).setText(more.toPlainString());
        p.findViewById(R.id.TvPresent).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("可提现金额不足");
        assertNull(next(p));
    }

    // ---- coupons ----

    @Test
    public void couponsListRedeemAndHistory() throws Exception {
        final String uid = signInAs("卡券");
        final CardActivity c = Robolectric.buildActivity(CardActivity.class).setup().get();
        final CardAdapter list = cards(c);
        settle();
        assertEquals(0, list.getData().length());

        ((EditText) c.findViewById(R.id.EtConvert)).setText("ABC123");
        c.findViewById(R.id.TvConvert).performClick();
        waitForToast("兑换成功");
        waitFor(() -> list.getData().length() == 1);
        assertEquals("跑腿满减券", text(row(list, c), R.id.TvTitle));
        assertEquals("满100.00可用", text(row(list, c), R.id.TvHowUse));
        assertEquals("", text(c, R.id.EtConvert));

        // 用掉后进入历史票券 (footer)
        String couponId = list.getData().getJSONObject(0).getString("coupon_id");
        assertEquals(0, backend.invoke("Coupon.Use", uid, params("couponId", couponId, "mixNo", "R1")).getInt("code"));
        footer(c).performClick();
        final HistoryCardActivity h = Robolectric.buildActivity(HistoryCardActivity.class, next(c)).setup().get();
        final CardAdapter history = cards(h);
        waitFor(() -> history.getData().length() == 1);
        assertEquals(couponId, history.getData().getJSONObject(0).getString("coupon_id"));
        assertEquals(View.VISIBLE, row(history, h).findViewById(R.id.IvUse).getVisibility());
    }

    @Test
    public void redeemRefusesEmptyAndWrongCodes() throws Exception {
        signInAs("兑换");
        CardActivity c = Robolectric.buildActivity(CardActivity.class).setup().get();
        c.findViewById(R.id.TvConvert).performClick();
        assertEquals("请先输入兑换码", ShadowToast.getTextOfLatestToast());
        ((EditText) c.findViewById(R.id.EtConvert)).setText("NOPE99");
        c.findViewById(R.id.TvConvert).performClick();
        waitForToast("兑换码无效");
        assertEquals("NOPE99", text(c, R.id.EtConvert));
    }

    @Test
    public void openAppCouponsPopUpOnceThenNone() throws Exception {
        String uid = signInAs("新人");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> popup() != null && popup().isShowing());
        PopupWindow first = popup();
        View v = first.getContentView();
        assertEquals("新人礼包已到账", text(v, R.id.TvTitle));
        ListView cards = v.findViewById(R.id.LvCard);
        assertEquals(2, cards.getAdapter().getCount());
        v.findViewById(R.id.TvIKnow).performClick();
        assertFalse(first.isShowing());
        JSONObject valid = backend.invoke("Coupon.GetListByUserId", uid, params("userId", uid, "type", "VALID"));
        assertEquals(2, valid.getJSONObject("info").getJSONArray("coupon_list").length());

        // 下次打开: 没有可领的券, 不再弹出
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        settle();
        assertSame(first, popup());
    }

    // ---- share, invite ----

    @Test
    public void shareAGoodsItemThroughThePanel() throws Exception {
        final GoodDetalisActivity g = Robolectric.buildActivity(GoodDetalisActivity.class,
                new Intent(app(), GoodDetalisActivity.class).putExtra("goodId", "101").putExtra("type", 0)).setup().get();
        waitFor(() -> !text(g, R.id.TvName).isEmpty());
        g.findViewById(R.id.myTitle).findViewById(R.id.ivTitleRight).performClick();
        AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, panel.getListView().getAdapter().getCount());
        assertEquals("微信", panel.getListView().getAdapter().getItem(2));
        shadowOf(panel).clickOnItem(2);
        waitForToast("分享成功");

        // 微信注册广播: 清单里有它, 用占位 app id 运行完
        Intent refresh = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(refresh));
        new AppRegister().onReceive(app(), refresh);
    }

    @Test
    public void inviteShareRecordsTheReward() throws Exception {
        final String uid = signInAs("邀请");
        final InvitationActivity a = Robolectric.buildActivity(InvitationActivity.class).setup().get();
        final Intent[] rules = new Intent[1];
        // 规则链接在 Invite.GetActivity 回来后才可点
        waitFor(() -> {
            a.findViewById(R.id.TvInvitation).performClick();
            return (rules[0] = next(a)) != null;
        });
        assertEquals(WebActivity.class.getName(), rules[0].getComponent().getClassName());
        assertEquals(backend.objectUrl("web/invite-rules.html"), rules[0].getStringExtra("url"));

        a.findViewById(R.id.ALlayWechatFriend).performClick();
        waitFor(() -> shares(uid) == 1);
        settle();
        assertEquals(1, shares(uid));
    }

    // ---- banner page and JS bridge ----

    @Test
    public void bannerOpensItsPageAndTheJsBridgeOpensScreens() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.LlayHomePage).performClick();
        final FlyBanner[] banner = new FlyBanner[1];
        // The banner and its first page are created after the home tab loads, so both are searched
        // for again on each poll.
        waitFor(() -> (banner[0] = find(main.getWindow().getDecorView(), FlyBanner.class)) != null
                && pageOf(banner[0]) != null);
        pageOf(banner[0]).performClick();
        // The main screen may start other activities first, so started skips intents until the
        // banner page's intent.
        Intent page = started(main, BanerWebActivity.class);
        assertEquals(backend.objectUrl("web/banner1.html"), page.getStringExtra("url"));

        BanerWebActivity web = Robolectric.buildActivity(BanerWebActivity.class, page).setup().get();
        assertEquals("日本药妆节", text(web, R.id.tvtitletitle));
        assertEquals(backend.objectUrl("web/banner1.html"),
                shadowOf((android.webkit.WebView) web.findViewById(R.id.WvPage)).getLastLoadedUrl());

        // myObj only for the app's own pages; links to other sites go to the browser
        android.webkit.WebView view = web.findViewById(R.id.WvPage);
        assertNotNull(shadowOf(view).getJavascriptInterface("myObj"));
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, backend.objectUrl("web/topic1.html")));
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://elsewhere.example/"));
        assertEquals(Uri.parse("https://elsewhere.example/"), next(web).getData());
        WebActivity outside = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("url", "https://elsewhere.example/")).setup().get();
        assertNull(shadowOf((android.webkit.WebView) outside.findViewById(R.id.WvPage)).getJavascriptInterface("myObj"));

        // 页面脚本通过 myObj 打开商品、跟单、用户和专题
        JavaScriptObject js = new JavaScriptObject(web);
        js.toGoodDetails("101");
        Intent goods = next(web);
        assertEquals(GoodDetalisActivity.class.getName(), goods.getComponent().getClassName());
        assertEquals("101", goods.getStringExtra("goodId"));
        // The second argument becomes the ReqId extra of the demand screen.
        js.flowOrderActivity("0", "5001");
        Intent demand = next(web);
        assertEquals(FlowOrderActivity.class.getName(), demand.getComponent().getClassName());
        assertEquals("5001", demand.getStringExtra("ReqId"));
        js.seeUser("1001");
        Intent user = next(web);
        assertEquals(PersonHomeActivity.class.getName(), user.getComponent().getClassName());
        assertEquals("1001", user.getStringExtra("id"));
        js.toActivityDetails(backend.objectUrl("web/topic1.html"));
        Intent topic = next(web);
        assertEquals(WebDetailsActivity.class.getName(), topic.getComponent().getClassName());

        // 专题页 (X5 WebView) 与它的 JS 分享
        WebDetailsActivity details = Robolectric.buildActivity(WebDetailsActivity.class, topic).setup().get();
        assertEquals(backend.objectUrl("web/topic1.html"),
                ((com.tencent.smtt.sdk.WebView) details.findViewById(R.id.WbShow)).getUrl());
        // Sharing through the bridge raises the share panel, and settle lets it show before it is
        // read.
        new JavaScriptObject(details).share("本周专题", "买手推荐好物", backend.objectUrl("seed/topic1.png"),
                backend.objectUrl("web/topic1.html"));
        settle();
        AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(panel.isShowing());
        shadowOf(panel).clickOnItem(0);
        waitForToast("分享成功");
    }

    // ---- customer service ----

    @Test
    public void customerServiceChatOpensThroughRong() throws Exception {
        signInAs("客服");
        final GoodDetalisActivity g = Robolectric.buildActivity(GoodDetalisActivity.class,
                new Intent(app(), GoodDetalisActivity.class).putExtra("goodId", "101").putExtra("type", 0)).setup().get();
        waitFor(() -> !text(g, R.id.TvName).isEmpty());
        g.findViewById(R.id.LlayExchange).performClick();
        Intent chat = next(g);
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("/conversation/customer_service", chat.getData().getPath());
        assertEquals("YOUR_CUSTOMER_SERVICE_ID", chat.getData().getQueryParameter("targetId"));
        assertEquals(ConversationActivity.class.getName(),
                app().getPackageManager().resolveActivity(chat, 0).activityInfo.name);
        ConversationActivity conv = Robolectric.buildActivity(ConversationActivity.class, chat).setup().get();
        assertEquals("在线客服", text(conv, R.id.tvtitletitle));
    }

    // ---- helpers ----

    private String signInAs(String alias) throws Exception {
        // Registers a fresh user and signs in with that user's mobile and the fixed password that
        // register uses, hashed with md5.
        String uid = register(alias);
        signIn(backend.user(uid).mobile, CommonUtils.md5("abc123"));
        return uid;
    }

    /** 种子买手 (有余额和支付宝账号) */
    private String signInBuyer() throws Exception {
        return signIn("13800000001", CommonUtils.md5("123456")).getString("user_id");
    }

    private BigDecimal available(String uid) throws Exception {
        // The balance is parsed into a BigDecimal so that amounts compare exactly, without binary
        // rounding.
        return new BigDecimal(backend.invoke("Wallet.GetDetailByUserId", uid, params("userId", uid))
                .getJSONObject("info").getString("available_money"));
    }

    private int shares(String uid) {
        int n = 0;
        // optString gives an empty string for a missing user_id, so such records never count.
        for (JSONObject s : backend.all("INVITE_SHARE")) {
            n += uid.equals(s.optString("user_id")) ? 1 : 0;
        }
        return n;
    }

    private static CardAdapter cards(Activity a) {
        ListAdapter ad = findListView(a.findViewById(R.id.SListView)).getAdapter();
        // Once a header or footer is added, the ListView wraps its adapter in a
        // HeaderViewListAdapter, so it is unwrapped to reach the CardAdapter.
        return (CardAdapter) (ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad);
    }

    private static View row(CardAdapter ad, Activity a) {
        // Builds the first row fresh from the adapter, independent of what the list has laid out.
        return ad.getView(0, null, (ViewGroup) a.findViewById(R.id.SListView));
    }

    private static ListView findListView(View root) {
        // Returns the first ListView found depth-first under the given view.
        return find(root, ListView.class);
    }

    /** 列表末尾的 view_card_foot */
    private static View footer(Activity a) {
        ListView lv = findListView(a.findViewById(R.id.SListView));
        // The wrapping adapter's count includes the footer, so the item at count - 1 is the footer
        // view.
        return lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
    }

    private PopupWindow popup() {
        // The latest popup is tracked application-wide, and it is null until some popup has been
        // shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static View pageOf(FlyBanner b) {
        // The banner's first child is taken as its pager. This returns null until the pager has a
        // page.
        ViewGroup pager = (ViewGroup) b.getChildAt(0);
        return pager.getChildCount() > 0 ? pager.getChildAt(0) : null;
    }

    private static Intent started(Activity a, Class<?> c) {
        // Each call to next takes the following started intent, so the intents skipped here are
        // used up. The helper fails if no intent matches the class.
        for (Intent i = next(a); i != null; i = next(a)) {
            if (i.getComponent() != null && c.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        throw new AssertionError("not started: " + c.getSimpleName());
    }

    private static <T> T find(View v, Class<T> c) {
        // Pre-order depth-first search that can match the root itself. It returns the first match,
        // or null when none exists.
        if (c.isInstance(v)) {
            return c.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), c);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
