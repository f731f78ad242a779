/*
 * Robolectric tests that drive the profile, home page, follow lists, hot buyers, favourites and
 * shipping address screens against the backend object shared through AppTest. Each test creates
 * and signs in a user with me(), builds activities with Robolectric, clicks their views and uses
 * waitFor until UI text or adapter data reaches the expected value. It then checks the same state
 * directly with backend.invoke calls. When one screen starts another, the test builds the second
 * activity from the intent returned by next(). Results travel back through receiveResult, and
 * popups are reached through the shadow application's latest popup window.
 */
package com.cysalio.buygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.cysalio.buygo.Adapter.CollectAdapter;
import com.cysalio.buygo.Adapter.HotBuyerAdapter;
import com.cysalio.buygo.Adapter.InfoAdapter;
import com.cysalio.buygo.Adapter.PersonDynamicListAdapter;
import com.cysalio.buygo.Adapter.PersonNoteListAdapter;
import com.cysalio.buygo.activity.AddAdressActivity;
import com.cysalio.buygo.activity.AttentionAndFansListActivity;
import com.cysalio.buygo.activity.ChangeInfoActivity;
import com.cysalio.buygo.activity.CollectActivity;
import com.cysalio.buygo.activity.FillInDemandForGoods;
import com.cysalio.buygo.activity.FillInOrderActivity;
import com.cysalio.buygo.activity.FlowOrderActivity;
import com.cysalio.buygo.activity.GoodDetalisActivity;
import com.cysalio.buygo.activity.HotBuyerActivity;
import com.cysalio.buygo.activity.ManageAddressActivity;
import com.cysalio.buygo.activity.ModifyAddressActivity;
import com.cysalio.buygo.activity.PersonHomeActivity;
import com.cysalio.buygo.activity.SetNameActivity;
import com.cysalio.buygo.activity.SetSignActivity;
import com.cysalio.buygo.activity.SureNeedPopActivity;
import com.cysalio.buygo.fragment.AttentionFragment;
import com.cysalio.buygo.fragment.FansFragment;
import com.cysalio.buygo.utils.CommonUtils;
import com.mylhyl.prlayout.SwipeRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import backend.User;
import widget.WheelView;

/** Profile, follows, hot buyers, favourites, addresses. */
public class ProfileJobsTest extends AppTest {

    /** A fresh user, signed in; returns its id. */
    private String me(String alias) throws Exception {
        // Registers the user first, then signs in with the mobile number the backend holds for
        // that new id and the password passed as its MD5 hash.
        String id = register(alias);
        signIn(backend.user(id).mobile, CommonUtils.md5("abc123"));
        return id;
    }

    /**
     * A missing view id makes findViewById return null, so the test fails with a
     * NullPointerException instead of clicking nothing.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private PopupWindow latestPopup() {
        // Robolectric's shadow application records the last popup window shown, which is the one
        // opened by the click just before the call.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private View popup() {
        PopupWindow p = latestPopup();
        // Asserting that the popup is showing stops a test from quietly reusing a popup an earlier
        // step already dismissed.
        assertTrue(p.isShowing());
        return p.getContentView();
    }

    /**
     * Wheel positions are zero-based indices into the wheel's own item list, not the values they
     * show, as the birthday tests below rely on.
     */
    private static void wheel(View root, int id, int item) {
        ((WheelView) root.findViewById(id)).setCurrentItem(item);
    }

    @Test
    public void editNameAndMotto() throws Exception {
        // The nanoTime remainder, at most five digits, keeps the alias distinct between runs.
        final String id = me("Tom" + System.nanoTime() % 100000);
        final ChangeInfoActivity info = Robolectric.buildActivity(ChangeInfoActivity.class).setup().get();
        // Waiting until the name field shows the backend alias ensures the profile has loaded
        // before anything is clicked.
        waitFor(() -> text(info, R.id.TvName).equals(backend.user(id).alias));

        click(info, R.id.LlayName);
        Intent i = next(info);
        // Checks that the click launched SetNameActivity before that activity is built from the
        // same intent, so its extras are kept.
        assertEquals(SetNameActivity.class.getName(), i.getComponent().getClassName());
        final SetNameActivity name = Robolectric.buildActivity(SetNameActivity.class, i).setup().get();
        final String alias = "Tom2_" + id;
        ((EditText) name.findViewById(R.id.EtName)).setText(alias);
        // The title-bar button saves the name. Finishing the activity is the signal that the save
        // completed, so the backend and the earlier screen are only checked after that.
        click(name, R.id.ivTitleRight);
        waitFor(name::isFinishing);
        assertEquals(alias, backend.user(id).alias);
        // The info screen, still open underneath, must show the new alias without being rebuilt.
        waitFor(() -> text(info, R.id.TvName).equals(alias));

        click(info, R.id.LlaySign);
        final SetSignActivity sign = Robolectric.buildActivity(SetSignActivity.class, next(info)).setup().get();
        ((EditText) sign.findViewById(R.id.EtSign)).setText("常驻大阪");
        click(sign, R.id.ivTitleRight);
        waitFor(sign::isFinishing);
        waitFor(() -> text(info, R.id.TvSign).equals("常驻大阪"));
        assertEquals("常驻大阪", backend.user(id).motto);
    }

    @Test
    public void genderBirthdayAndLocationPopups() throws Exception {
        final String id = me("Ann");
        final ChangeInfoActivity info = Robolectric.buildActivity(ChangeInfoActivity.class).setup().get();
        // A new user's gender shows as "男", so this wait only confirms that the profile has
        // loaded.
        waitFor(() -> text(info, R.id.TvSex).equals("男"));

        // 性别: 未选就确定被拒, 选女后保存
        click(info, R.id.LlaySex);
        View sex = popup();
        sex.findViewById(R.id.TvSexSure).performClick();
        // Confirming before any gender is picked gives a toast and leaves the popup open. The same
        // content view is then reused for the real choice.
        assertEquals("请先选择性别", ShadowToast.getTextOfLatestToast());
        assertTrue(latestPopup().isShowing());
        sex.findViewById(R.id.LayGirl).performClick();
        sex.findViewById(R.id.TvSexSure).performClick();
        waitFor(() -> text(info, R.id.TvSex).equals("女"));
        // The screen shows "女", while the backend stores the gender as the constant FEMALE.
        assertEquals("FEMALE", backend.user(id).gender);

        // 生日: 1990 年 3 月 7 日
        click(info, R.id.LlayBirthday);
        View b = popup();
        // Example: year index 90 gives 1990 because the wheel starts at 1900, month index 2 gives
        // March, and day index 6 gives the 7th, which yields 1990-03-07.
        wheel(b, R.id.WvYear, 90);
        wheel(b, R.id.WvMonth, 2);
        wheel(b, R.id.WvDay, 6);
        b.findViewById(R.id.TvBrithdaySure).performClick();
        waitFor(() -> text(info, R.id.TvBirthDay).equals("1990-03-07"));

        // 所在地: 省市区轮子读 DBManager 的地区库
        click(info, R.id.LlayAddress);
        // The wheel indices for the three names come from the regions asset, so the test does not
        // depend on fixed positions.
        chooseRegion(popup(), "广东省", "深圳市", "南山区");
        waitFor(() -> text(info, R.id.TvAddress).equals("广东省深圳市南山区"));
        assertEquals("广东省深圳市南山区", backend.user(id).location);
    }

    @Test
    public void birthdayDayPastTheEndOfTheChosenMonthBecomesItsLastDay() throws Exception {
        final String id = me("Feb");
        final ChangeInfoActivity info = Robolectric.buildActivity(ChangeInfoActivity.class).setup().get();
        waitFor(() -> text(info, R.id.TvSex).equals("男"));
        // 2023 年, 31 日, 然后 2 月
        click(info, R.id.LlayBirthday);
        View b = popup();
        // Year index 123 gives 2023 and day index 30 gives the 31st. The month is set last on
        // purpose: moving to February (index 1) must pull the day back to 28, since 2023 is not a
        // leap year.
        wheel(b, R.id.WvYear, 123);
        wheel(b, R.id.WvDay, 30);
        wheel(b, R.id.WvMonth, 1);
        b.findViewById(R.id.TvBrithdaySure).performClick();
        waitFor(() -> text(info, R.id.TvBirthDay).equals("2023-02-28"));
        // The backend holds the birthday in its own form, and CommonUtils.getDateToBirthday turns
        // it into the same yyyy-MM-dd text the screen shows.
        assertEquals("2023-02-28", CommonUtils.getDateToBirthday(backend.user(id).birthday));
    }

    private static String idOf(String mobile) {
        // Scans every backend user linearly. A mobile with no matching user throws an
        // AssertionError naming that mobile, so the test fails clearly.
        for (User u : backend.users()) {
            if (mobile.equals(u.mobile)) {
                return u.id;
            }
        }
        throw new AssertionError(mobile);
    }

    private static ListAdapter listOf(Activity a, int listId) {
        // ListView wraps its adapter in a HeaderViewListAdapter once headers or footers are added.
        // Unwrapping it lets the callers cast to the app's own adapter classes.
        ListAdapter ad = ((ListView) a.findViewById(listId)).getAdapter();
        return ad instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad;
    }

    private PersonHomeActivity home(String id) {
        // The home page reads the target user's id from the "id" extra.
        return Robolectric.buildActivity(PersonHomeActivity.class,
                new Intent(app(), PersonHomeActivity.class).putExtra("id", id)).setup().get();
    }

    @Test
    public void homePageWithMomentsAndNotesTabs() throws Exception {
        String owner = register("Owner");
        // The owner publishes one moment and one post, both with picCount 0, so nothing has to be
        // uploaded before the lists can show them.
        backend.invoke("Moments.Publish", owner, params("picCount", "0", "content", "东京的樱花"));
        backend.invoke("Post_Post.Publish", owner, params("picCount", "0", "title", "退税攻略", "content", "步骤如下", "tag", "LIFE"));
        // Signing in as a different user makes the home page show the owner as someone else, so
        // the follow button reads "+关注".
        me("Viewer");
        final PersonHomeActivity a = home(owner);
        waitFor(() -> text(a, R.id.TvHomePersonName).equals("Owner"));
        waitFor(() -> ((PersonDynamicListAdapter) listOf(a, R.id.LvList)).getData().length() == 1);
        assertEquals("东京的樱花", ((PersonDynamicListAdapter) listOf(a, R.id.LvList)).getData().getJSONObject(0).getString("content"));
        assertEquals("+关注", text(a, R.id.TvAttention));

        // The notes tab replaces the list's adapter, so the adapter is fetched only after the
        // click.
        click(a, R.id.TvNote);
        final PersonNoteListAdapter notes = (PersonNoteListAdapter) listOf(a, R.id.LvList);
        waitFor(() -> notes.getData().length() == 1);
        assertEquals("退税攻略", notes.getData().getJSONObject(0).getString("post_title"));

        // 买手的主页打开在资料页
        final PersonHomeActivity buyer = home(idOf("13800000001"));
        waitFor(() -> listOf(buyer, R.id.LvList) instanceof InfoAdapter);
        assertEquals(View.GONE, buyer.findViewById(R.id.Lay4).getVisibility());
    }

    @Test
    public void followAndUnfollowFromHomePage() throws Exception {
        String idol = register("Idol");
        final String fan = me("Fan");
        final PersonHomeActivity a = home(idol);
        waitFor(() -> text(a, R.id.TvHomePersonName).equals("Idol")); // the profile is in
        assertEquals("+关注", text(a, R.id.TvAttention));
        click(a, R.id.TvAttention);
        waitFor(() -> text(a, R.id.TvAttention).equals("已关注"));
        // Counts are read through User.GetBaseInfo as seen by the fan. The idol gains a follower
        // and the fan gains an idol.
        assertEquals(1, info(idol, fan).getInt("follower_count"));
        assertEquals(1, info(fan, fan).getInt("idol_count"));
        assertTrue(info(idol, fan).getBoolean("is_follow"));
        // New home pages are built for both users, so their counters come from a fresh load rather
        // than from the page that was clicked.
        final PersonHomeActivity idolPage = home(idol), fanPage = home(fan);
        waitFor(() -> text(idolPage, R.id.TvFansCount).equals("1") && text(fanPage, R.id.TvAttentionCount).equals("1"));

        // A second click on the same button unfollows, and both counts return to 0.
        click(a, R.id.TvAttention);
        waitFor(() -> text(a, R.id.TvAttention).equals("+关注"));
        assertEquals(0, info(idol, fan).getInt("follower_count"));
        assertEquals(0, info(fan, fan).getInt("idol_count"));
    }

    private static JSONObject info(String target, String viewer) throws Exception {
        // The viewer is both the caller and userId, and target is the profile being read. Callers
        // pass the target first.
        return backend.invoke("User.GetBaseInfo", viewer, params("userId", viewer, "targetUserId", target)).getJSONObject("info");
    }

    private static ListView listIn(Fragment f) {
        // SwipeRefreshListView wraps the real ListView, which getScrollView returns.
        return ((SwipeRefreshListView) f.getView().findViewById(R.id.LvList)).getScrollView();
    }

    /** Row `pos` of a list, bound by its adapter. */
    private static View row(ListView lv, int pos) {
        // Passing a null convertView inflates and binds a new row on each call. The tests
        // therefore call row() again after data changes instead of keeping an old View.
        return lv.getAdapter().getView(pos, null, lv);
    }

    @Test
    public void followsAndFansLists() throws Exception {
        String idol = register("IdolC");
        String fan = register("FanD");
        final String me = me("MeA");
        // Me follows IdolC and FanD follows me, so each list holds exactly one user before the
        // follow-back.
        backend.invoke("User.Follow", me, params("userId", me, "idolUserId", idol));
        backend.invoke("User.Follow", fan, params("userId", fan, "idolUserId", me));
        // "check" set to 2 opens the activity on the fans tab, which the RadioButton assertion
        // confirms.
        AttentionAndFansListActivity a = Robolectric.buildActivity(AttentionAndFansListActivity.class,
                new Intent().putExtra("check", 2).putExtra("id", me)).setup().get();
        assertTrue(((RadioButton) a.findViewById(R.id.RbtnFans)).isChecked());
        Fragment idols = null, fans = null;
        // Both fragments are found by type among all fragments in the manager. If either were
        // absent, listIn would fail on null.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof AttentionFragment) idols = f;
            if (f instanceof FansFragment) fans = f;
        }
        final ListView idolList = listIn(idols), fanList = listIn(fans);
        waitFor(() -> text(row(idolList, 0), R.id.TvName).equals("IdolC"));
        // A one-way follow shows "取消关注" in the follows list, and a fan not followed back shows
        // "+关注".
        assertEquals("取消关注", text(row(idolList, 0), R.id.TvAttention));
        waitFor(() -> text(row(fanList, 0), R.id.TvName).equals("FanD"));
        assertEquals("+关注", text(row(fanList, 0), R.id.TvAttention));

        // 回关粉丝: 按钮变为互相关注, 关注列表随之刷新
        row(fanList, 0).findViewById(R.id.TvAttention).performClick();
        waitFor(() -> text(row(fanList, 0), R.id.TvAttention).equals("互相关注"));
        waitFor(() -> idolList.getAdapter().getCount() == 2);
        assertEquals("FanD", text(row(idolList, 0), R.id.TvName));
        assertEquals("互相关注", text(row(idolList, 0), R.id.TvAttention));
    }

    @Test
    public void hotBuyersWithFollowButtons() throws Exception {
        final String me = me("Shopper");
        HotBuyerActivity a = Robolectric.buildActivity(HotBuyerActivity.class).setup().get();
        final ListView lv = ((SwipeRefreshListView) a.findViewById(R.id.LvHotBuyerList)).getScrollView();
        // At least two hot buyers must already exist in the backend before the list is checked.
        waitFor(() -> lv.getAdapter().getCount() >= 2);
        View r0 = row(lv, 0);
        // The buyer id is read from the adapter's data, not from the row, so the backend checks
        // target the same user that row 0 shows.
        String buyer = ((HotBuyerAdapter) lv.getAdapter()).getData().getJSONObject(0).getString("user_id");
        assertEquals("BIG_V", backend.user(buyer).authType);
        assertEquals("+关注", text(r0, R.id.TvAttention));
        r0.findViewById(R.id.TvAttention).performClick();
        // The row is rebound here because r0 is a detached view bound to the old data and would
        // never change.
        waitFor(() -> text(row(lv, 0), R.id.TvAttention).equals("已关注"));
        assertTrue(info(buyer, me).getBoolean("is_follow"));
        row(lv, 0).findViewById(R.id.TvAttention).performClick();
        waitFor(() -> text(row(lv, 0), R.id.TvAttention).equals("+关注"));
        // After the unfollow, the shopper follows no one.
        assertEquals(0, info(me, me).getInt("idol_count"));
    }

    /** A new address of `uid` through the backend; returns its id. */
    private static String address(String uid, String receiver, String street) throws Exception {
        // Every address gets the same phone and region ids. The later assertions show these ids as
        // "北京市北京市朝阳区". The new shipping_address_id is returned from the response's info object.
        return backend.invoke("ShippingAddress.Add", uid, params("userId", uid, "receiver", receiver, "mobile", "13800138000",
                "provinceId", "110000", "cityId", "110100", "districtId", "110105", "shippingAddress", street))
                .getJSONObject("info").getString("shipping_address_id");
    }

    @Test
    public void favouriteGoodsAndDemandThenRemoveOneInCollect() throws Exception {
        String poster = register("Poster");
        // The requirement declares one picture (picAmount 1), so the response's object_list holds
        // one upload key, which the PUT below fills.
        JSONObject posted = backend.invoke("Req_Requirement.Post", poster, params("userId", poster, "buyerMode", "COMPETE",
                "productName", "资生堂防晒", "region", "日本", "quantity", "1", "shippingAddressId", address(poster, "P", "1 Road"),
                "picAmount", "1", "isShare", "false")).getJSONObject("info");
        String reqId = posted.getString("requirement_id");
        // 求购单的照片 (详情页要读第一张)
        HttpURLConnection put = (HttpURLConnection) new URL(
                backend.objectUrl(posted.getJSONArray("object_list").getString(0))).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(new byte[]{1, 2, 3});
        // The uploaded bytes are only placeholder content. The check is just that the object store
        // accepted the PUT.
        assertEquals(200, put.getResponseCode());
        // The collector signs in after the poster's setup, so the favourites below belong to the
        // collector.
        final String me = me("Collector");

        final GoodDetalisActivity good = Robolectric.buildActivity(GoodDetalisActivity.class,
                new Intent().putExtra("type", 0).putExtra("goodId", "101")).setup().get();
        waitFor(() -> text(good, R.id.TvName).length() > 0);
        // The starting count is read first because the item may already have favourites. The test
        // then expects exactly one more.
        final int goodFavs = Integer.parseInt(text(good, R.id.TvCollectCount));
        click(good, R.id.LlayCollect);
        waitFor(() -> text(good, R.id.TvCollectCount).equals("" + (goodFavs + 1)));

        final FlowOrderActivity req = Robolectric.buildActivity(FlowOrderActivity.class,
                new Intent().putExtra("ReqId", reqId)).setup().get();
        // The requirement was just posted, so it starts at "0次收藏".
        waitFor(() -> text(req, R.id.TvCollectCount).equals("0次收藏"));
        click(req, R.id.LayCollect);
        waitFor(() -> text(req, R.id.TvCollectCount).equals("1次收藏"));
        // Two favourites in total: the goods item and the requirement.
        assertEquals(2, info(me, me).getInt("favorites_count"));

        // 我的收藏: 两条, 新的在前; 取消商品那条
        CollectActivity c = Robolectric.buildActivity(CollectActivity.class).setup().get();
        RecyclerView rv = c.findViewById(R.id.RvCollect);
        final CollectAdapter ad = (CollectAdapter) rv.getAdapter();
        waitFor(() -> ad.getData().length() == 2);
        // The newest favourite comes first, so the requirement is at position 0 and goods 101 at
        // position 1.
        assertEquals("REQUIREMENT", ad.getData().getJSONObject(0).getString("type"));
        assertEquals("101", ad.getData().getJSONObject(1).getString("mix_id"));
        // Row 1 is created and bound directly through the adapter, giving a view whose collect
        // button acts on that row's data.
        RecyclerView.ViewHolder h = ad.createViewHolder(rv, ad.getItemViewType(1));
        ad.bindViewHolder(h, 1);
        assertEquals("日本进口保温杯 480ml", text(h.itemView, R.id.TvTitle));
        h.itemView.findViewById(R.id.IvCollect).performClick();
        // optBoolean falls back to true, so the wait continues until the row explicitly has
        // is_favorite set to false.
        waitFor(() -> !ad.getData().getJSONObject(1).optBoolean("is_favorite", true));
        // The backend must then hold only the requirement as a favourite.
        JSONArray left = backend.invoke("Favorite.GetListByUserId", me, params("userId", me, "type", "ALL"))
                .getJSONObject("info").getJSONArray("favorites");
        assertEquals(1, left.length());
        assertEquals(reqId, left.getJSONObject(0).getString("mix_id"));
    }

    private FillInOrderActivity orderForm() {
        // Opens the order form for goods 101, with price, postage and name passed as string
        // extras.
        return Robolectric.buildActivity(FillInOrderActivity.class, new Intent().putExtra("goodsId", "101")
                .putExtra("price", "199.0").putExtra("postage", "10.0").putExtra("goodname", "保温杯")).setup().get();
    }

    /** Turns the wheels to the named province, city and district, at their places in the app's region list; 确定. */
    private void chooseRegion(View pop, String... names) throws Exception {
        // The wheels are set in province, city, district order, because each lower wheel's
        // contents depend on the choice above it.
        int[] wheels = {R.id.WvProvince, R.id.WvCity, R.id.WvDistrict};
        List<String> lines = new ArrayList<>();
        // Each line of regions.txt is read as comma-separated fields: a level letter, a code, a
        // name, and for lower levels the parent's code.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(app().getAssets().open("regions.txt"), "UTF-8"))) {
            for (String l; (l = r.readLine()) != null; ) lines.add(l);
        }
        String parent = null;
        // For each level, the code counts the lines before the named one that have the matching
        // letter ("PCA" gives P, C, A) and, below the province level, the current parent code.
        // That count is the wheel index. Example: if two P lines come before 广东省, the province
        // wheel is set to 2.
        for (int level = 0; level < 3; level++) {
            int at = 0;
            for (String l : lines) {
                String[] f = l.split(",");
                if (!f[0].equals("PCA".substring(level, level + 1)) || (level > 0 && !f[3].equals(parent))) continue;
                if (f[2].equals(names[level])) {
                    // The matched code becomes the parent used to filter the next level's lines.
                    parent = f[1];
                    break;
                }
                at++;
            }
            wheel(pop, wheels[level], at);
        }
        pop.findViewById(R.id.TvSure).performClick();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    @Test
    public void addAddressFromOrderForm() throws Exception {
        String me = me("Li");
        final FillInOrderActivity form = orderForm();
        // With no saved address, the form shows the add-address row.
        waitFor(() -> form.findViewById(R.id.RlayAddAdress).getVisibility() == View.VISIBLE);
        click(form, R.id.RlayAddAdress);
        Intent i = next(form);
        final AddAdressActivity add = Robolectric.buildActivity(AddAdressActivity.class, i).setup().get();

        // Submitting the empty form gives the toast, and the activity stays open.
        click(add, R.id.TvAdressSure);
        assertEquals("请补全信息", ShadowToast.getTextOfLatestToast());
        type(add, R.id.EtAdressName, "Li");
        type(add, R.id.EtAdressPhone, "13800138000");
        type(add, R.id.EtAdress, "1 Road");
        click(add, R.id.LayLocation);
        chooseRegion(popup(), "四川省", "成都市", "武侯区");
        assertEquals("四川省成都市武侯区", text(add, R.id.TvLocation));
        click(add, R.id.TvAdressSure);
        waitFor(add::isFinishing);
        // A successful save finishes the activity with result code 1.
        assertEquals(1, shadowOf(add).getResultCode());
        JSONObject a = backend.invoke("ShippingAddress.GetDefaultByUserId", me, params("userId", me))
                .getJSONObject("info").getJSONObject("shipping_address");
        // The district is stored by its code, 510107 for 武侯区, which comes from the same region
        // list that chooseRegion reads.
        assertEquals("510107", a.getString("district_id"));

        // 填单页重新读默认地址
        shadowOf(form).receiveResult(i, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        waitFor(() -> text(form, R.id.TvAdress).equals("四川省成都市武侯区1 Road"));
        // Once it has an address, the form shows the default-address row.
        assertEquals(View.VISIBLE, form.findViewById(R.id.RlayDefultAdress).getVisibility());

        // a demand's form takes it as its address, and the posted demand ships there
        final FillInDemandForGoods demand = Robolectric.buildActivity(FillInDemandForGoods.class, new Intent()
                .putExtra("goodsName", "Tea").putExtra("location", "日本")).setup().get();
        // The demand form loads the same default address by itself.
        waitFor(() -> text(demand, R.id.TvAdress).equals("四川省成都市武侯区1 Road"));
        click(demand, R.id.TvNext);
        final SureNeedPopActivity sure = Robolectric.buildActivity(SureNeedPopActivity.class, next(demand)).setup().get();
        click(sure, R.id.TvSure);
        waitFor(sure::isFinishing);
        // The new demand is taken as the first entry of the user's order list. Its detail must
        // carry the region from the default address.
        String order = backend.invoke("Order.GetShoppingListByUserId", me, params("userId", me, "type", "ALL"))
                .getJSONObject("info").getJSONArray("order_list").getJSONObject(0).getString("order_id");
        JSONObject info = backend.invoke("Req_Order.GetDetailById", me, params("userId", me, "reqOrderId", order))
                .getJSONObject("info");
        assertEquals("四川省成都市武侯区", info.getString("province") + info.getString("city") + info.getString("district"));
    }

    @Test
    public void listAddressesAndPickOneForOrderForm() throws Exception {
        String me = me("Picker");
        address(me, "Home", "1 Road");
        // The first address added, Home, is the one the order form shows at first, and Work is
        // picked later.
        String work = address(me, "Work", "9 Office St");
        final FillInOrderActivity form = orderForm();
        waitFor(() -> text(form, R.id.TvName).equals("Home"));
        click(form, R.id.RlayDefultAdress);
        Intent i = next(form);
        ManageAddressActivity m = Robolectric.buildActivity(ManageAddressActivity.class, i).setup().get();
        final ListView lv = m.findViewById(R.id.lvManage);
        waitFor(() -> lv.getAdapter().getCount() == 2);
        // Row order is not assumed, so the Work row is located by its receiver text.
        int pos = text(row(lv, 0), R.id.TvReceiver).equals("Work") ? 0 : 1;
        assertEquals("北京市北京市朝阳区9 Office St", text(row(lv, pos), R.id.TvAddress));
        // When the list is opened from the order form, clicking an item finishes it and returns
        // that address's shipping_address_id.
        lv.performItemClick(row(lv, pos), pos, pos);
        assertTrue(m.isFinishing());
        assertEquals(work, shadowOf(m).getResultIntent().getStringExtra("shipping_address_id"));

        // The form is updated synchronously from the returned intent, so these assertions need no
        // waitFor.
        shadowOf(form).receiveResult(i, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        assertEquals("Work", text(form, R.id.TvName));
        assertEquals("北京市北京市朝阳区9 Office St", text(form, R.id.TvAdress));
    }

    @Test
    public void editAddressFromTheList() throws Exception {
        final String me = me("Editor");
        final String id = address(me, "Li", "1 Road");
        ActivityController<ManageAddressActivity> mc = Robolectric.buildActivity(
                ManageAddressActivity.class, new Intent().putExtra("from", "setting")).setup();
        final ListView lv = mc.get().findViewById(R.id.lvManage);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        lv.performItemClick(row(lv, 0), 0, 0);
        assertFalse(mc.get().isFinishing()); // 从设置进入只列出, 不选
        row(lv, 0).findViewById(R.id.TvEdit).performClick();
        Intent i = next(mc.get());
        assertEquals(ModifyAddressActivity.class.getName(), i.getComponent().getClassName());
        final ModifyAddressActivity edit = Robolectric.buildActivity(ModifyAddressActivity.class, i).setup().get();
        // The edit screen loads the stored region names for the address.
        assertEquals("北京市北京市朝阳区", text(edit, R.id.TvLocation));

        // A cleared receiver name fails the same completeness check as on the add screen.
        type(edit, R.id.EtAdressName, "");
        click(edit, R.id.TvAdressSure);
        assertEquals("请补全信息", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.EtAdressName, "Li");
        type(edit, R.id.EtAdress, "2 Road");
        click(edit, R.id.LayLocation);
        chooseRegion(popup(), "广东省", "深圳市", "南山区");
        assertEquals("广东省深圳市南山区", text(edit, R.id.TvLocation));
        click(edit, R.id.TvAdressSure);
        waitFor(edit::isFinishing);

        // 回到列表 (onResume 重新读取)
        mc.pause().resume();
        waitFor(() -> text(row(lv, 0), R.id.TvAddress).equals("广东省深圳市南山区2 Road"));
        // The same shipping_address_id shows that editing updates the existing address rather than
        // adding another.
        assertEquals(id, ((JSONObject) lv.getAdapter().getItem(0)).getString("shipping_address_id"));
    }
}
