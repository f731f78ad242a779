/*
 * Walks the demand flows through the real screens against the shared backend. It covers posting
 * with a region, a chosen buyer and a photo, the post form's local refusals, and following another
 * user's demand from the home hall. It also covers commenting, liking, replying, deleting and
 * reporting. Each activity is built on its own, so results from child screens are handed back with
 * receiveResult, and backend state is read with direct invoke calls. Its static helpers create
 * fixtures such as a default address or a posted demand whose photo has been uploaded.
 */
package com.cysalio.buygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cysalio.buygo.Adapter.OrderCommentAdapter;
import com.cysalio.buygo.Adapter.ReqCommentAdapter;
import com.cysalio.buygo.activity.*;
import com.cysalio.buygo.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/** Demands: post, the follow hall's detail, follow and comments, reports. */
public class DemandJobsTest extends AppTest {

    @Test
    public void postDemandWithAPhotoAndAChosenBuyerShowsInMyBuy() throws Exception {
        // Registers a fresh user and signs the app in as them, returning the user id.
        String me = signedIn("Poster");
        // The demand form fills its receiver from this default address, which is why Amy is
        // awaited later.
        address(me);
        AddOrderActivity post = open(AddOrderActivity.class, null);
        click(post, R.id.LayLocation);
        Intent pick = next(post);
        // Tapping the first country cell sets the picker's result, which is then passed to the
        // post screen as if the picker had returned it.
        ChoseAreaActivity area = open(ChoseAreaActivity.class, pick);
        ((AdapterView<?>) area.findViewById(R.id.GvCountry)).performItemClick(null, 0, 0);
        String country = shadowOf(area).getResultIntent().getStringExtra("country");
        // Delivers the result to the post screen by hand, using the request intent captured from
        // it and the picker's own result code and intent.
        shadowOf(post).receiveResult(pick, shadowOf(area).getResultCode(), shadowOf(area).getResultIntent());
        ((EditText) post.findViewById(R.id.EtGoodsName)).setText("iPhone case");
        click(post, R.id.TvStartBuy);

        FillInDemandForGoods form = open(FillInDemandForGoods.class, next(post));
        // Waits for the address to load. Amy is the receiver that address() creates.
        waitFor(() -> text(form, R.id.TvName).equals("Amy"));
        // A single tap on IvUp. The count checked on the confirm screen and in the backend is 2.
        click(form, R.id.IvUp);
        click(form, R.id.ARLright); // a chosen buyer (ASSIGN)
        Intent choose = next(form);
        ChoseBuyHandActivity hands = open(ChoseBuyHandActivity.class, choose);
        ListView buyers = hands.findViewById(R.id.LvBuyHand);
        // The buyer list loads asynchronously, so the test waits for at least one row before
        // tapping the first.
        waitFor(() -> buyers.getAdapter().getCount() > 0);
        buyers.performItemClick(null, 0, 0);
        Intent hand = shadowOf(hands).getResultIntent();
        shadowOf(form).receiveResult(choose, shadowOf(hands).getResultCode(), hand);
        // The storage permission is granted before the photo grid is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ((AdapterView<?>) form.findViewById(R.id.AGvShowPhoto)).performItemClick(null, 0, 0);
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add(photo());
        // Fakes the picker's reply with result code 3 and a select_result list holding one PNG
        // path, matched to the intent that tapping the grid started.
        shadowOf(form).receiveResult(next(form), 3, new Intent().putStringArrayListExtra("select_result", chosen));
        click(form, R.id.TvNext);

        SureNeedPopActivity sure = open(SureNeedPopActivity.class, next(form));
        assertEquals("X2", text(sure, R.id.TvCount));
        assertEquals(hand.getStringExtra("name"), text(sure, R.id.TvPersonName));
        click(sure, R.id.TvSure);
        waitFor(() -> sure.isFinishing());
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(post, R.id.EtGoodsName)); // "addOrder" clears the Post form

        // The first row of the poster's ALL order list is the demand just posted.
        JSONObject row = backend.invoke("Order.GetShoppingListByUserId", me, params("userId", me, "type", "ALL"))
                .getJSONObject("info").getJSONArray("order_list").getJSONObject(0);
        assertEquals(country, row.getString("region"));
        assertEquals(2, row.getInt("purchase_quantity"));
        // The photo URL points at the backend, which shows the upload went there.
        assertTrue(row.getString("picture_url").startsWith(backend.url()));
        JSONObject info = backend.invoke("Req_Order.GetDetailById", me, params("userId", me, "reqOrderId",
                row.getString("order_id"))).getJSONObject("info");
        assertEquals("ASSIGN", info.getString("buyer_mode"));
        assertEquals(hand.getStringExtra("id"), info.getString("buyer_user_id"));
        // After posting, the confirm screen starts MyBuyActivity.
        Intent mine = next(sure);
        assertEquals(MyBuyActivity.class.getName(), mine.getComponent().getClassName());
        MyBuyActivity list = open(MyBuyActivity.class, mine);
        // The list row may not exist yet, so the test waits until TvItemName exists and shows the
        // product name.
        waitFor(() -> list.findViewById(R.id.TvItemName) != null && "iPhone case".equals(text(list, R.id.TvItemName)));
        assertEquals("待抢单", text(list, R.id.TvItemOrderState));
    }

    @Test
    public void demandFormRefusesAnEmptyNameAndAMissingAddress() throws Exception {
        signedIn("NoAddress");
        AddOrderActivity post = open(AddOrderActivity.class, null);
        // With an empty name the form stops at the name check. The location is checked only after
        // a name is filled in.
        click(post, R.id.TvStartBuy);
        assertEquals("还未填写商品名称", ShadowToast.getTextOfLatestToast());
        ((EditText) post.findViewById(R.id.EtGoodsName)).setText("Tea");
        click(post, R.id.TvStartBuy);
        assertEquals("还未选择购买地", ShadowToast.getTextOfLatestToast());

        // Opens the form directly with goodsName and location extras, skipping the post screen.
        FillInDemandForGoods form = open(FillInDemandForGoods.class, new Intent(app(), FillInDemandForGoods.class)
                .putExtra("goodsName", "Tea").putExtra("location", "日本"));
        settle();
        // Without an address, the add-address prompt shows and Next is refused without starting
        // any screen.
        assertEquals(View.VISIBLE, form.findViewById(R.id.RlayAddAdress).getVisibility());
        click(form, R.id.TvNext);
        assertEquals("还未添加收货地址", ShadowToast.getTextOfLatestToast());
        assertNull(next(form));
    }

    @Test
    public void followADemandFromTheHall() throws Exception {
        // demand() returns {requirement id, order id}, and only the requirement id is used here.
        String poster = register("Bob"), reqId = demand(poster, "Matcha KitKat")[0];
        backend.invoke("Req_Comment.Add", poster, params("userId", poster, "reqId", reqId, "content", "first!"));
        String me = signedIn("Follower");
        address(me);
        // the follow hall on the Home tab, newest first: tap the card
        MainActivity main = open(MainActivity.class, null);
        click(main, R.id.LlayHomePage);
        RecyclerView hall = main.findViewById(R.id.RvOrders);
        // The test waits for more than two cards. Position 2 must then be scrolled into view
        // before findViewHolderForAdapterPosition can return its holder.
        waitFor(() -> hall.getAdapter().getItemCount() > 2);
        hall.scrollToPosition(2);
        waitFor(() -> hall.findViewHolderForAdapterPosition(2) != null);
        hall.findViewHolderForAdapterPosition(2).itemView.performClick();
        // The two-argument next() waits and skips starts of other screens, because the start queue
        // is shared across the app.
        Intent flow = next(main, FlowOrderActivity.class);
        assertEquals(reqId, flow.getStringExtra("ReqId"));
        // The controller is kept so the detail screen can be paused and resumed at the end.
        ActivityController<FlowOrderActivity> c = Robolectric.buildActivity(FlowOrderActivity.class, flow).setup();
        FlowOrderActivity detail = c.get();
        // The name and the comments load separately, so the test waits until both have arrived.
        waitFor(() -> "Matcha KitKat".equals(text(detail, R.id.TvName)) && comments(detail).length() == 1);
        assertEquals("日本", text(detail, R.id.TvLocation));
        assertEquals("1条评论", text(detail, R.id.TvConmentCount));
        assertEquals("first!", comments(detail).getJSONObject(0).getString("content"));

        click(detail, R.id.TvBuy); // 我也要
        FllowInDemandForGoods form = open(FllowInDemandForGoods.class, next(detail));
        waitFor(() -> "Matcha KitKat".equals(text(form, R.id.EtNeedName)) && "Amy".equals(text(form, R.id.TvName)));
        click(form, R.id.IvUp);
        click(form, R.id.TvNext);
        SureNeedActivity sure = open(SureNeedActivity.class, next(form));
        assertEquals("确认跟单需求", text(sure, R.id.tvtitletitle));
        click(sure, R.id.TvPublish);
        // Waits for PublishSuccedActivity specifically, skipping any other screen started on the
        // way.
        assertEquals("跟单成功", text(open(PublishSuccedActivity.class, next(sure, PublishSuccedActivity.class)), R.id.tvtitletitle));
        JSONObject row = backend.invoke("Order.GetShoppingListByUserId", me, params("userId", me, "type", "ALL"))
                .getJSONObject("info").getJSONArray("order_list").getJSONObject(0);
        assertEquals("Matcha KitKat", row.getString("product_name"));
        assertEquals(2, row.getInt("purchase_quantity"));
        // Cycles the detail screen through pause and resume, then waits for the follower count of
        // 1.
        c.pause().resume();
        waitFor(() -> "1".equals(text(detail, R.id.TvBuyNumber)));
    }

    @Test
    public void commentLikeReplyAndDeleteOnADemand() throws Exception {
        FlowOrderActivity detail = flowWithAComment("Commenter");
        click(detail, R.id.TvShow);
        ((EditText) popup().findViewById(R.id.EtCommentContent)).setText("nice");
        popup().findViewById(R.id.TvCommentSend).performClick();
        // The posted comment is counted and listed first.
        waitFor(() -> "2条评论".equals(text(detail, R.id.TvConmentCount)));
        assertEquals("nice", comments(detail).getJSONObject(0).getString("content"));
        // my own comment offers only 删除
        ((AdapterView<?>) detail.findViewById(R.id.AKList)).performItemClick(null, 0, 0);
        // The action sheet's rows have no ids, so tap finds the row by its label.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除");
        waitFor(() -> "1条评论".equals(text(detail, R.id.TvConmentCount)));

        click(detail, R.id.TvSeeAll);
        CommentActivity all = open(CommentActivity.class, next(detail));
        ListView list = all.findViewById(R.id.LvList);
        waitFor(() -> "1条评论".equals(text(all, R.id.tvtitletitle)));
        row(list, 0).findViewById(R.id.LayNice).performClick();
        // Liking is asynchronous. The test waits until the adapter's data marks the comment as
        // liked.
        waitFor(() -> ((ReqCommentAdapter) list.getAdapter()).getData().getJSONObject(0).getBoolean("is_like"));
        // Tapping the row's root opens the action sheet, where 回复 starts a reply.
        row(list, 0).findViewById(R.id.RlayRoot).performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "回复");
        ((EditText) popup().findViewById(R.id.EtCommentContent)).setText("thanks");
        popup().findViewById(R.id.TvCommentSend).performClick();
        waitFor(() -> "2条评论".equals(text(all, R.id.tvtitletitle)));
        JSONObject first = ((ReqCommentAdapter) list.getAdapter()).getData().getJSONObject(0);
        // The reply is nested in son_comments of its parent, and the earlier like is kept as a
        // like_count of 1.
        assertEquals("thanks", first.getJSONArray("son_comments").getJSONObject(0).getString("content"));
        assertEquals(1, first.getInt("like_count"));

        // another app's "delete" broadcast deletes nothing; the reply's own 删除 does
        otherApp().sendBroadcast(new Intent("delete").putExtra("parent", 0).putExtra("son", 0));
        // settle gives the broadcast time to be handled before the test checks that the count has
        // not changed.
        settle();
        assertEquals("2条评论", text(all, R.id.tvtitletitle));
        AdapterView<?> sons = row(list, 0).findViewById(R.id.AkLvSon);
        // The reply's row view is built from the nested list's adapter, and its root is clicked to
        // open its action sheet.
        sons.getAdapter().getView(0, null, sons).findViewById(R.id.RlayRoot).performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除");
        waitFor(() -> "1条评论".equals(text(all, R.id.tvtitletitle)));
        assertEquals(0, ((ReqCommentAdapter) list.getAdapter()).getData().getJSONObject(0)
                .getJSONArray("son_comments").length());
    }

    @Test
    public void reportACommentAndADemand() throws Exception {
        FlowOrderActivity detail = flowWithAComment("Reporter");
        ((AdapterView<?>) detail.findViewById(R.id.AKList)).performItemClick(null, 0, 0);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "举报");
        // Reporting a comment asks for confirmation first.
        confirm();
        waitForToast("举报成功");

        // Cleared so the second wait for 举报成功 cannot be satisfied by the first report's toast.
        ShadowToast.reset();
        click(detail, R.id.ivTitleRight);
        popup().findViewById(R.id.TvReport).performClick();
        Intent i = next(detail);
        // The report screen opened from the title menu is told the target is a REQUIREMENT.
        assertEquals("REQUIREMENT", i.getStringExtra("type"));
        ReportActivity report = open(ReportActivity.class, i);
        click(report, R.id.TvSubmit);
        // Submitting with no reason chosen or typed is refused locally.
        assertEquals("请先选择或填写原因", ShadowToast.getTextOfLatestToast());
        click(report, R.id.ALlayReson1);
        click(report, R.id.TvSubmit);
        waitForToast("举报成功");
        assertTrue(report.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    private String signedIn(String alias) throws Exception {
        // Registers a user with password abc123 and signs the app in as them. The new id is
        // returned.
        String id = register(alias);
        signIn(backend.user(id).mobile, CommonUtils.md5("abc123"));
        return id;
    }

    /** Another user's demand with one comment, open in FlowOrderActivity for a fresh signed-in user. */
    private FlowOrderActivity flowWithAComment(String alias) throws Exception {
        // Bob, another user, posts the demand and its single comment, so the signed-in user is not
        // the author.
        String poster = register("Bob"), reqId = demand(poster, "Sake")[0];
        backend.invoke("Req_Comment.Add", poster, params("userId", poster, "reqId", reqId, "content", "first!"));
        signedIn(alias);
        FlowOrderActivity a = open(FlowOrderActivity.class, new Intent(app(), FlowOrderActivity.class)
                .putExtra("ReqId", reqId));
        // The comment loads asynchronously, so the test waits until exactly one comment is listed.
        waitFor(() -> comments(a).length() == 1);
        return a;
    }

    /**
     * Returns the data behind the detail screen's comment list, read straight from its adapter.
     */
    private static JSONArray comments(FlowOrderActivity a) {
        return ((OrderCommentAdapter) ((AdapterView<?>) a.findViewById(R.id.AKList)).getAdapter()).getData();
    }

    /**
     * Writes a 40 by 30 PNG to the cache folder and returns its path, to be used as a picked
     * photo.
     */
    private String photo() throws Exception {
        File f = new File(app().getCacheDir(), "p0.png");
        FileOutputStream out = new FileOutputStream(f);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f.getPath();
    }

    /** A default shipping address for the user (receiver Amy). */
    static String address(String uid) throws Exception {
        // Adds a Shanghai address with the given ids and returns its shipping_address_id.
        return backend.invoke("ShippingAddress.Add", uid, params("userId", uid, "receiver", "Amy", "mobile",
                "13900000000", "shippingAddress", "世纪大道1号", "provinceId", "310000", "cityId", "310100",
                "districtId", "310115")).getJSONObject("info").getString("shipping_address_id");
    }

    /** A shared demand of uid with one uploaded photo; returns {requirement_id, requirement_order_id}. */
    static String[] demand(String uid, String name) throws Exception {
        // Posts a COMPETE demand with picAmount 1 and a fresh address. The reply's object_list
        // gives the upload target, and three bytes are PUT to it, expecting HTTP 200.
        JSONObject info = backend.invoke("Req_Requirement.Post", uid, params("userId", uid, "buyerMode", "COMPETE",
                "productName", name, "region", "日本", "quantity", "1", "shippingAddressId", address(uid),
                "picAmount", "1", "isShare", "true")).getJSONObject("info");
        HttpURLConnection put = (HttpURLConnection) new URL(backend.objectUrl(info.getJSONArray("object_list")
                .getString(0))).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(new byte[]{1, 2, 3});
        assertEquals(200, put.getResponseCode());
        return new String[]{info.getString("requirement_id"), info.getString("requirement_order_id")};
    }

    /**
     * Does the same as AccountJobsTest's start: builds and resumes the activity, then drops its
     * controller.
     */
    static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Presses the positive button of the most recent AlertDialog.
     */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns the content view of the most recently shown PopupWindow in the application.
     */
    static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Calling getView with no convertView builds a new view for row i, carrying the listeners the
     * adapter attaches, so clicks on it run the adapter's handlers.
     */
    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /** Clicks the view under root that shows exactly this text (action sheet rows have no ids). */
    static void tap(View root, String label) {
        // Searches depth first and clicks every TextView whose text matches exactly, not only the
        // first.
        if (root instanceof TextView && label.equals(((TextView) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                tap(((ViewGroup) root).getChildAt(i), label);
            }
        }
    }
}
