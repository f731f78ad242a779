package com.cysalio.buygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.cysalio.buygo.Adapter.OrderCommentAdapter;
import com.cysalio.buygo.Adapter.ReqCommentAdapter;
import com.cysalio.buygo.activity.CommentActivity;
import com.cysalio.buygo.activity.FllowInDemandForGoods;
import com.cysalio.buygo.activity.FlowOrderActivity;
import com.cysalio.buygo.activity.PublishSuccedActivity;
import com.cysalio.buygo.activity.ReportActivity;
import com.cysalio.buygo.activity.SureNeedActivity;
import org.json.JSONArray;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import java.net.HttpURLConnection;
import java.net.URL;
import static org.junit.Assert.assertNull;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.cysalio.buygo.activity.AddOrderActivity;
import com.cysalio.buygo.activity.ChoseAreaActivity;
import com.cysalio.buygo.activity.FillInDemandForGoods;
import com.cysalio.buygo.activity.MyBuyActivity;
import com.cysalio.buygo.activity.SureNeedPopActivity;
import com.cysalio.buygo.utils.CommonUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** Demands: post (C1), the follow hall's detail, follow and comments (C2–C4), reports (K4). */
public class DemandJobsTest extends AppTest {

    @Test
    public void postDemandWithAPhotoShowsInMyBuy() throws Exception {
        String me = signedIn("Poster");
        address(me);
        AddOrderActivity post = Robolectric.buildActivity(AddOrderActivity.class).setup().get();
        post.findViewById(R.id.LayLocation).performClick();
        Intent pick = next(post);
        ChoseAreaActivity area = Robolectric.buildActivity(ChoseAreaActivity.class, pick).setup().get();
        GridView grid = (GridView) area.findViewById(R.id.GvCountry);
        grid.performItemClick(null, 0, 0);
        String country = shadowOf(area).getResultIntent().getStringExtra("country");
        shadowOf(post).receiveResult(pick, shadowOf(area).getResultCode(), shadowOf(area).getResultIntent());
        ((EditText) post.findViewById(R.id.EtGoodsName)).setText("iPhone case");
        post.findViewById(R.id.TvStartBuy).performClick();

        FillInDemandForGoods form = Robolectric.buildActivity(FillInDemandForGoods.class, next(post)).setup().get();
        waitFor(() -> text(form, R.id.TvName).equals("Amy"));
        form.findViewById(R.id.IvUp).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AdapterView<?> photos = (AdapterView<?>) form.findViewById(R.id.AGvShowPhoto);
        photos.performItemClick(null, 0, 0);
        Intent picker = next(form);
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add(photo("p0.png"));
        shadowOf(form).receiveResult(picker, 3, new Intent().putStringArrayListExtra("select_result", chosen));
        form.findViewById(R.id.TvNext).performClick();

        SureNeedPopActivity sure = Robolectric.buildActivity(SureNeedPopActivity.class, next(form)).setup().get();
        assertEquals("X2", text(sure, R.id.TvCount));
        sure.findViewById(R.id.TvSure).performClick();
        waitFor(() -> sure.isFinishing());
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        Intent mine = next(sure);
        assertEquals(MyBuyActivity.class.getName(), mine.getComponent().getClassName());
        // the "addOrder" broadcast clears the Post form
        assertEquals("", text(post, R.id.EtGoodsName));

        JSONObject row = backend.invoke("Order.GetShoppingListByUserId", me, params("userId", me, "type", "ALL"))
                .getJSONObject("info").getJSONArray("order_list").getJSONObject(0);
        assertEquals(country, row.getString("region"));
        assertEquals(2, row.getInt("purchase_quantity"));
        assertTrue(row.getString("picture_url").startsWith(backend.url()));
        MyBuyActivity list = Robolectric.buildActivity(MyBuyActivity.class, mine).setup().get();
        waitFor(() -> list.findViewById(R.id.TvItemName) != null
                && "iPhone case".equals(text(list, R.id.TvItemName)));
        assertEquals("待抢单", text(list, R.id.TvItemOrderState));
    }


    @Test
    public void demandFormRefusesAnEmptyNameAndAMissingAddress() throws Exception {
        signedIn("NoAddress");
        AddOrderActivity post = Robolectric.buildActivity(AddOrderActivity.class).setup().get();
        post.findViewById(R.id.TvStartBuy).performClick();
        assertEquals("还未填写商品名称", ShadowToast.getTextOfLatestToast());
        ((EditText) post.findViewById(R.id.EtGoodsName)).setText("Tea");
        post.findViewById(R.id.TvStartBuy).performClick();
        assertEquals("还未选择购买地", ShadowToast.getTextOfLatestToast());

        Intent i = new Intent(app(), FillInDemandForGoods.class).putExtra("goodsName", "Tea").putExtra("location", "日本");
        FillInDemandForGoods form = Robolectric.buildActivity(FillInDemandForGoods.class, i).setup().get();
        settle();
        assertEquals(View.VISIBLE, form.findViewById(R.id.RlayAddAdress).getVisibility());
        form.findViewById(R.id.TvNext).performClick();
        assertEquals("还未添加收货地址", ShadowToast.getTextOfLatestToast());
        assertNull(next(form));
    }

    @Test
    public void followADemandFromItsDetail() throws Exception {
        String poster = register("Bob");
        String reqId = demand(poster, "Matcha KitKat")[0];
        backend.invoke("Req_Comment.Add", poster, params("userId", poster, "reqId", reqId, "content", "first!"));
        String me = signedIn("Follower");
        address(me);
        ActivityController<FlowOrderActivity> c = Robolectric.buildActivity(FlowOrderActivity.class,
                new Intent(app(), FlowOrderActivity.class).putExtra("ReqId", reqId)).setup();
        FlowOrderActivity detail = c.get();
        waitFor(() -> "Matcha KitKat".equals(text(detail, R.id.TvName)));
        assertEquals("日本", text(detail, R.id.TvLocation));
        assertEquals("1条评论", text(detail, R.id.TvConmentCount));
        waitFor(() -> comments(detail).length() == 1);
        assertEquals("first!", comments(detail).getJSONObject(0).getString("content"));

        detail.findViewById(R.id.TvBuy).performClick();
        FllowInDemandForGoods form = Robolectric.buildActivity(FllowInDemandForGoods.class, next(detail)).setup().get();
        waitFor(() -> "Matcha KitKat".equals(text(form, R.id.EtNeedName)) && "Amy".equals(text(form, R.id.TvName)));
        form.findViewById(R.id.IvUp).performClick();
        form.findViewById(R.id.TvNext).performClick();
        SureNeedActivity sure = Robolectric.buildActivity(SureNeedActivity.class, next(form)).setup().get();
        assertEquals("确认跟单需求", text(sure, R.id.tvtitletitle));
        sure.findViewById(R.id.TvPublish).performClick();
        waitFor(() -> shadowOf(sure).peekNextStartedActivity() != null);
        PublishSuccedActivity done = Robolectric.buildActivity(PublishSuccedActivity.class, next(sure)).setup().get();
        assertEquals("跟单成功", text(done, R.id.tvtitletitle));

        JSONObject row = backend.invoke("Order.GetShoppingListByUserId", me, params("userId", me, "type", "ALL"))
                .getJSONObject("info").getJSONArray("order_list").getJSONObject(0);
        assertEquals("Matcha KitKat", row.getString("product_name"));
        assertEquals(2, row.getInt("purchase_quantity"));
        c.pause().resume();
        waitFor(() -> "1".equals(text(detail, R.id.TvBuyNumber)));
    }

    @Test
    public void commentLikeReplyAndDeleteOnADemand() throws Exception {
        String poster = register("Bob");
        String reqId = demand(poster, "Sake")[0];
        backend.invoke("Req_Comment.Add", poster, params("userId", poster, "reqId", reqId, "content", "first!"));
        signedIn("Commenter");
        FlowOrderActivity detail = Robolectric.buildActivity(FlowOrderActivity.class,
                new Intent(app(), FlowOrderActivity.class).putExtra("ReqId", reqId)).setup().get();
        waitFor(() -> comments(detail).length() == 1);
        detail.findViewById(R.id.TvShow).performClick();
        View pop = popup();
        ((EditText) pop.findViewById(R.id.EtCommentContent)).setText("nice");
        pop.findViewById(R.id.TvCommentSend).performClick();
        waitFor(() -> "2条评论".equals(text(detail, R.id.TvConmentCount)));
        assertEquals("nice", comments(detail).getJSONObject(0).getString("content"));
        // my own comment offers only 删除
        ((AdapterView<?>) detail.findViewById(R.id.AKList)).performItemClick(null, 0, 0);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除");
        waitFor(() -> "1条评论".equals(text(detail, R.id.TvConmentCount)));

        detail.findViewById(R.id.TvSeeAll).performClick();
        CommentActivity all = Robolectric.buildActivity(CommentActivity.class, next(detail)).setup().get();
        ListView list = (ListView) all.findViewById(R.id.LvList);
        waitFor(() -> "1条评论".equals(text(all, R.id.tvtitletitle)));
        row(list, 0).findViewById(R.id.LayNice).performClick();
        waitFor(() -> ((ReqCommentAdapter) list.getAdapter()).getData().getJSONObject(0).getBoolean("is_like"));
        row(list, 0).findViewById(R.id.RlayRoot).performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "回复");
        pop = popup();
        ((EditText) pop.findViewById(R.id.EtCommentContent)).setText("thanks");
        pop.findViewById(R.id.TvCommentSend).performClick();
        waitFor(() -> "2条评论".equals(text(all, R.id.tvtitletitle)));
        JSONObject first = ((ReqCommentAdapter) list.getAdapter()).getData().getJSONObject(0);
        assertEquals("thanks", first.getJSONArray("son_comments").getJSONObject(0).getString("content"));
        assertEquals(1, first.getInt("like_count"));
        JSONObject stored = backend.invoke("Req_Comment.GetListByReqId", poster, params("userId", poster,
                "reqId", reqId, "maxTime", "0")).getJSONObject("info");
        assertEquals(2, stored.getInt("comment_count"));
    }

    @Test
    public void reportADemandAndAComment() throws Exception {
        String poster = register("Bob");
        String reqId = demand(poster, "Yuzu")[0];
        backend.invoke("Req_Comment.Add", poster, params("userId", poster, "reqId", reqId, "content", "buy it"));
        signedIn("Reporter");
        FlowOrderActivity detail = Robolectric.buildActivity(FlowOrderActivity.class,
                new Intent(app(), FlowOrderActivity.class).putExtra("ReqId", reqId)).setup().get();
        waitFor(() -> comments(detail).length() == 1);
        ((AdapterView<?>) detail.findViewById(R.id.AKList)).performItemClick(null, 0, 0);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "举报");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("举报成功");

        ShadowToast.reset();
        detail.findViewById(R.id.ivTitleRight).performClick();
        popup().findViewById(R.id.TvReport).performClick();
        Intent i = next(detail);
        assertEquals("REQUIREMENT", i.getStringExtra("type"));
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, i).setup().get();
        report.findViewById(R.id.TvSubmit).performClick();
        assertEquals("请先选择或填写原因", ShadowToast.getTextOfLatestToast());
        report.findViewById(R.id.ALlayReson1).performClick();
        report.findViewById(R.id.TvSubmit).performClick();
        waitForToast("举报成功");
        assertTrue(report.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    /** A shared demand of uid with one uploaded photo; returns {requirement_id, requirement_order_id}. */
    static String[] demand(String uid, String name) throws Exception {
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

    private static JSONArray comments(FlowOrderActivity a) {
        return ((OrderCommentAdapter) ((AdapterView<?>) a.findViewById(R.id.AKList)).getAdapter()).getData();
    }

    static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /** Clicks the view under root that shows exactly this text (action sheets have no ids). */
    static void tap(View root, String label) {
        if (root instanceof TextView && label.equals(((TextView) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                tap(((ViewGroup) root).getChildAt(i), label);
            }
        }
    }

    /** A fresh user, signed in; returns the id. */
    private String signedIn(String alias) throws Exception {
        String id = register(alias);
        signIn(backend.user(id).mobile, CommonUtils.md5("abc123"));
        return id;
    }

    /** A default shipping address for the user (receiver Amy). */
    static String address(String uid) throws Exception {
        JSONObject d = backend.invoke("ShippingAddress.Add", uid, params("userId", uid, "receiver", "Amy",
                "mobile", "13900000000", "shippingAddress", "世纪大道1号", "provinceId", "310000",
                "cityId", "310100", "districtId", "310115"));
        return d.getJSONObject("info").getString("shipping_address_id");
    }

    /** A small image file standing for a picked photo. */
    private String photo(String name) throws Exception {
        File f = new File(app().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f.getPath();
    }
}
