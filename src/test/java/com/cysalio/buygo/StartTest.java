/*
 * Drives the app's start under Robolectric against the test backend that AppTest provides. Each
 * test seeds data through backend.invoke or the backend's update and patch settings, builds
 * MainActivity or another screen, then waits on what becomes observable: visible text, an Api
 * reply in the log, a toast, a started service or a stored preference. Tests that change shared
 * state (the backend's update or patch, the default locale, the buygo.api.url property, the
 * hot-fix preference) put it back in finally blocks or at the end, so later tests see the defaults
 * again. Log-based waits need ShadowLog.clear() before each start, because earlier replies would
 * otherwise match.
 */
package com.cysalio.buygo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cysalio.buygo.activity.AboutActivity;
import com.cysalio.buygo.activity.DynamicDetailsActivity;
import com.cysalio.buygo.activity.FlowOrderActivity;
import com.cysalio.buygo.activity.GoodDetalisActivity;
import com.cysalio.buygo.activity.LoginUpActivity;
import com.cysalio.buygo.activity.MainActivity;
import com.cysalio.buygo.activity.NoteDetailsActivity;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.fragment.AddOrderFragment;
import com.cysalio.buygo.fragment.BuyFragmentUp;
import com.cysalio.buygo.fragment.FlyCycleFragment;
import com.cysalio.buygo.fragment.MessageFragment;
import com.cysalio.buygo.fragment.PersonFragment;
import com.cysalio.buygo.service.HotFixService;
import com.cysalio.buygo.service.UpdateService;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import backend.User;

/** The app's start: MainActivity's tabs, the Me/Home/Moments tabs, update and patch checks, shared links, the signed API. */
public class StartTest extends AppTest {

    /**
     * Runs before every test, so no start has to get past a permission prompt and each one reaches
     * the update and patch checks that the update and patch tests rely on.
     */
    @Before
    public void grantStorage() {
        // the start asks for the storage permission, then checks for an update and a patch
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private MainActivity main(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume; settle() then lets work
        // queued by the start run before the caller looks at the screen.
        MainActivity m = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return m;
    }

    /** The one tab fragment not hidden. */
    private static Class<?> shown(MainActivity m) {
        // Tab clicks change fragments through transactions posted to the main looper, so idling
        // first makes the hidden flags reflect the last click.
        shadowOf(Looper.getMainLooper()).idle();
        Class<?> c = null;
        for (Fragment f : m.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                // More than one visible tab fragment fails the test; if none is visible the method
                // returns null.
                assertNull("two tabs shown", c);
                c = f.getClass();
            }
        }
        return c;
    }

    private static String mobile(String userId) {
        // The phone number a registered user logs in with, looked up on the backend by id.
        return backend.user(userId).mobile;
    }

    private static JSONObject ok(JSONObject data) throws Exception {
        // The whole reply is the failure message, so a non-zero code shows why the seeding call
        // failed; the reply is returned for chaining into its info object.
        assertEquals(data.toString(), 0, data.getInt("code"));
        return data;
    }

    private static String pwd() {
        // signIn takes the password already hashed, while the login screen is typed the plain
        // "abc123".
        return CommonUtils.md5("abc123");
    }

    /** The reply of a service has reached its callback (Api logs each reply before handing it on). */
    private void waitForReply(final String part) throws Exception {
        // Polls the Api log for a "Result:" entry containing part. Entries from earlier starts
        // also match, which is why callers clear ShadowLog before a start they want to observe.
        waitFor(() -> {
            for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("Api")) {
                if (l.msg.startsWith("Result:") && l.msg.contains(part)) {
                    return true;
                }
            }
            return false;
        });
        // The log line is written before the callback runs, so settle() lets the callback's
        // effects reach the screen.
        settle();
    }

    private static AlertDialog updateDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Counts only a dialog that is still showing and has the upgrade title; other alert
        // dialogs, and dismissed ones, give null.
        return d != null && d.isShowing() && "软件升级".equals(String.valueOf(shadowOf(d).getTitle())) ? d : null;
    }

    @Test
    public void guestStartShowsPostTabAndTabsSwitchLoginGatesMessagesAndMe() throws Exception {
        MainActivity m = main(new Intent());
        // A start without extras shows the home frame with the post tab as the default.
        assertEquals(View.VISIBLE, m.findViewById(R.id.FlayHome).getVisibility());
        assertEquals(AddOrderFragment.class, shown(m));
        m.findViewById(R.id.LlayHomePage).performClick();
        assertEquals(BuyFragmentUp.class, shown(m));
        m.findViewById(R.id.LlayHomeFly).performClick();
        assertEquals(FlyCycleFragment.class, shown(m));
        m.findViewById(R.id.IvHomeSend).performClick();
        assertEquals(AddOrderFragment.class, shown(m));

        // a guest: Messages and Me open the login screen, the tab stays
        m.findViewById(R.id.LlayHomeMessage).performClick();
        // next(m) is the next activity m started; for a guest each of these two tabs starts the
        // login screen instead of switching.
        assertEquals(LoginUpActivity.class.getName(), next(m).getComponent().getClassName());
        m.findViewById(R.id.LlayHomePerson).performClick();
        Intent login = next(m);
        assertEquals(LoginUpActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(AddOrderFragment.class, shown(m));

        // log in there, then both tabs open
        String id = register("启动用户");
        // The login screen is built from the exact intent the Me tab sent, so any extras it
        // carries reach it.
        LoginUpActivity l = Robolectric.buildActivity(LoginUpActivity.class, login).setup().get();
        ((TextView) l.findViewById(R.id.EtLoginPhone)).setText(mobile(id));
        ((TextView) l.findViewById(R.id.EtLoginPSD)).setText("abc123");
        l.findViewById(R.id.TvLogin).performClick();
        waitForToast("登录成功");
        // A successful login finishes the login screen itself.
        assertTrue(l.isFinishing());
        m.findViewById(R.id.LlayHomeMessage).performClick();
        assertEquals(MessageFragment.class, shown(m));
        m.findViewById(R.id.LlayHomePerson).performClick();
        assertEquals(PersonFragment.class, shown(m));
        // Once signed in, these tab clicks switch tabs and start no further activity.
        assertNull(next(m));
        // The name is loaded after the tab is shown, so it is awaited rather than asserted.
        waitFor(() -> "启动用户".equals(text(m, R.id.TvPersonName)));
    }

    @Test
    public void meTabShowsNameAndCountsAndTheBuyerEntry() throws Exception {
        String id = register("计数用户");
        String fan = register("粉丝");
        String buyer = null;
        // Finds the seeded account with this mobile; if several matched, the last one wins.
        for (User u : backend.users()) {
            if ("13800000001".equals(u.mobile)) {
                buyer = u.id;
            }
        }
        // Seeds for the expected counts below: id publishes one moment, follows one user, is
        // followed by two users (fan and buyer), and adds one favorite.
        ok(backend.invoke("Moments.Publish", id, params("content", "第一条动态", "picCount", "0")));
        ok(backend.invoke("User.Follow", id, params("idolUserId", buyer)));
        ok(backend.invoke("User.Follow", fan, params("idolUserId", id)));
        ok(backend.invoke("User.Follow", buyer, params("idolUserId", id)));
        ok(backend.invoke("Favorite.Add", id, params("type", "GOODS", "mixId", "101")));
        signIn(mobile(id), pwd());
        MainActivity m = main(new Intent());
        m.findViewById(R.id.LlayHomePerson).performClick();
        assertEquals(PersonFragment.class, shown(m));
        waitFor(() -> "计数用户".equals(text(m, R.id.TvPersonName)));
        // The four values 1, 1, 2, 1 follow from the seeds above; the counters are read only after
        // the name has appeared.
        assertEquals("1", text(m, R.id.TvD));
        assertEquals("1", text(m, R.id.TvG));
        assertEquals("2", text(m, R.id.TvF));
        assertEquals("1", text(m, R.id.TvCollect));
        // A user who is not a certified buyer sees the become-a-buyer entry and not the task
        // entry.
        assertEquals(View.VISIBLE, m.findViewById(R.id.LlayBuyHand).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.LlayTask).getVisibility());

        // a certified buyer sees 我的任务 instead of 成为买手
        signIn("13800000001", CommonUtils.md5("123456"));
        // A fresh MainActivity is needed so the new sign-in is the one the Me tab loads.
        MainActivity b = main(new Intent());
        b.findViewById(R.id.LlayHomePerson).performClick();
        waitFor(() -> "买手小王".equals(text(b, R.id.TvPersonName)));
        assertEquals(View.GONE, b.findViewById(R.id.LlayBuyHand).getVisibility());
        assertEquals(View.VISIBLE, b.findViewById(R.id.LlayTask).getVisibility());
    }

    /** Whether the screen under root shows the text in a visible TextView. */
    private static boolean shows(View root, String text) {
        // An invisible view hides its whole subtree, so a visible child under a GONE parent does
        // not count.
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Matches the whole text exactly, not a substring.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        // Depth-first search through children; the first match ends it.
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (shows(g.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean shows(android.app.Activity a, String text) {
        // Searches from the activity window's decor view, so dialogs in other windows are not
        // included.
        return shows(a.getWindow().getDecorView(), text);
    }

    @Test
    public void homeTabShowsBannersSeckillStripAndFollowFeed() throws Exception {
        String id = register("发需求");
        // The demand needs a shipping address; its id comes back under info.shipping_address_id.
        String addr = ok(backend.invoke("ShippingAddress.Add", id, params("receiver", "张三",
                "mobile", mobile(id), "shippingAddress", "建国路1号", "provinceId", "110000", "cityId", "110100",
                "districtId", "110105"))).getJSONObject("info").getString("shipping_address_id");
        // isShare true puts the demand in the follow feed that this test reads.
        ok(backend.invoke("Req_Requirement.Post", id, params("productName", "大阪限定布丁", "region", "日本",
                "quantity", "1", "shippingAddressId", addr, "isShare", "true", "picAmount", "0")));
        MainActivity m = main(new Intent());
        m.findViewById(R.id.LlayHomePage).performClick();
        final RecyclerView rv = m.findViewById(R.id.RvOrders);
        // More than two items means at least one feed row has loaded after the first two rows.
        waitFor(() -> rv.getAdapter().getItemCount() > 2);
        // the banner row: the two seed banners; the seckill strip: the sessions on sale or coming
        waitFor(() -> ((android.support.v4.view.ViewPager) ((android.view.ViewGroup) rv.findViewById(R.id.BTop))
                .getChildAt(0)).getAdapter().getCount() == 2);
        android.support.v4.view.ViewPager spike = (android.support.v4.view.ViewPager) rv.findViewById(R.id.VpTimeSpike);
        // Sessions are on sale or coming, so the seckill strip is expected to be shown.
        assertEquals(View.VISIBLE, spike.getVisibility());
        // The strip's page count must equal the list the backend returns for the same call with
        // user "2".
        assertEquals(backend.invoke("Goods_SecKill.GetList", "2", params()).getJSONObject("info")
                .getJSONArray("sec_kill_list").length(), spike.getAdapter().getCount());
        waitFor(() -> shows(spike, "保温杯限时秒杀"));
        // the follow feed, newest first: the shared demand
        rv.scrollToPosition(2);
        waitFor(() -> shows(rv, "大阪限定布丁"));
        assertTrue(shows(rv, "发需求"));
    }

    @Test
    public void mainRecreatedOnAConfigurationChangeKeepsTheAppRunning() throws Exception {
        // recreate() destroys and rebuilds the activity the way a configuration change does; the
        // test passes if the rebuilt one still shows the home frame.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        c.recreate();
        settle();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.FlayHome).getVisibility());
    }

    @Test
    public void momentsTabShowsTheTimeline() throws Exception {
        String id = register("晒单人");
        ok(backend.invoke("Moments.Publish", id, params("content", "东京塔下的晚霞", "picCount", "0")));
        MainActivity m = main(new Intent());
        m.findViewById(R.id.LlayHomeFly).performClick();
        assertEquals(FlyCycleFragment.class, shown(m));
        final ListView lv = m.findViewById(R.id.LvList);
        // The timeline loads asynchronously after the tab switch, so both the content and the
        // author's name are looked for in the list.
        waitFor(() -> shows(lv, "东京塔下的晚霞"));
        assertTrue(shows(lv, "晒单人"));
    }

    @Test
    public void updateCheckAtStartOffersOnlyANewerVersionAndAboutChecksByHand() throws Exception {
        try {
            // Version code 2, not forced; the test expects a dialog for it, so the app treats it
            // as newer than its own code.
            backend.setUpdate(2, false, "");
            main(new Intent());
            waitFor(() -> updateDialog() != null);
            AlertDialog d = updateDialog();
            // Not forced, so the cancel button is offered.
            assertEquals(View.VISIBLE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
            // Accepting starts UpdateService with the backend's download url in the downurl extra.
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals("com.cysalio.buygo.service.UpdateService", svc.getComponent().getClassName());
            assertEquals("https://downloads.example/app.apk", svc.getStringExtra("downurl"));
            // updateDialog() only returns a showing dialog, so dismissing keeps the next wait from
            // passing on this one.
            d.dismiss();

            // forced: no 取消
            backend.setUpdate(2, true, "");
            main(new Intent());
            waitFor(() -> updateDialog() != null);
            assertEquals(View.GONE, updateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
            updateDialog().dismiss();

            // About: a newer one offers the dialog too
            AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
            a.findViewById(R.id.LlayUpdate).performClick();
            waitFor(() -> updateDialog() != null);
            updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("https://downloads.example/app.apk",
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("downurl"));

            // the same version as the app: no dialog at start, 已是最新版本 in About
            backend.setUpdate(CommonUtils.getAppVersionCode(app()), false, "");
            // Cleared so the wait below matches this start's reply and not an earlier one.
            ShadowLog.clear();
            main(new Intent());
            // With no dialog expected, the logged reply carrying version_code is the only sign the
            // check has finished.
            waitForReply("version_code");
            assertNull(updateDialog());
            a.findViewById(R.id.LlayUpdate).performClick();
            waitForToast("已是最新版本");
            assertNull(updateDialog());
        } finally {
            // Restores version 1, not forced, for the other tests' starts.
            backend.setUpdate(1, false, "");
        }
    }

    @Test
    public void updateDownloadShowsItsProgressInACommaLocaleAndItsEndInTheNotification() throws Exception {
        int version = CommonUtils.getAppVersionCode(app());
        // A 300000-byte patch of zeros, served at the patch url and reused here as a download.
        backend.setPatch(version, new byte[300000]);
        Locale locale = Locale.getDefault();
        // The download runs with a default locale that writes decimals with a comma; the test
        // passes only if the service still reaches its success text.
        Locale.setDefault(Locale.GERMANY);
        try {
            String url = backend.url() + "buygo/patch/" + version + "/patch_buygo.apk";
            assertEquals("下载成功，点击安装", download(url));
            // The whole body was written to the update file.
            assertEquals(300000, new File(Const.FILE_PATH + "app/", "update.apk").length());
            // A url the backend does not serve ends with the failure text.
            assertEquals("下载失败", download(backend.url() + "buygo/patch/" + version + "/missing.apk"));
        } finally {
            // Restoring the locale and removing the patch even on failure keeps later tests
            // unaffected.
            Locale.setDefault(locale);
            backend.setPatch(version, null);
        }
    }

    /** Runs UpdateService on url until it stops itself; the text of its notification then. */
    private String download(String url) throws Exception {
        // startCommand(0, 1) passes no flags and start id 1, as a first start would.
        final UpdateService svc = Robolectric.buildService(UpdateService.class, new Intent()
                .putExtra("app_name", "buygo").putExtra("downurl", url)).create().startCommand(0, 1).get();
        // The service is done once it has stopped itself.
        waitFor(() -> shadowOf(svc).isStoppedBySelf());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0's text; String.valueOf turns a missing text into "null", so the
        // assertion reports it instead of throwing.
        return String.valueOf(shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void patchCheckAtStartDownloadsAPatchForThisVersionOnceAndNothingWithout() throws Exception {
        int version = CommonUtils.getAppVersionCode(app());
        // Distinct bytes, so the comparison of the stored file proves it is this patch.
        byte[] patch = "patch for this version".getBytes("UTF-8");
        backend.setPatch(version, patch);
        try {
            main(new Intent());
            // The patch check's reply contains patch_url; waiting for it means the check has run.
            waitForReply("patch_url");
            Intent svc = hotFix();
            assertEquals(backend.url() + "buygo/patch/" + version + "/patch_buygo.apk", svc.getStringExtra("downurl"));
            // When HotFixService finishes it stores the downloaded url under HOTFIXPATH, which is
            // what the next line waits for before reading the file.
            Robolectric.buildService(HotFixService.class, svc).create().startCommand(0, 1);
            waitFor(() -> svc.getStringExtra("downurl").equals(SharedPreferencesKit.getString(app(), Const.HOTFIXPATH)));
            assertArrayEquals(patch, Files.readAllBytes(new File(Const.FILE_PATH, "patch_buygo.apk").toPath()));
            ShadowLog.clear();
            // The stored url equals the offered one, so the start must not start HotFixService
            // again.
            main(new Intent());                                // the same patch again: no second download
            waitForReply("patch_url");
            assertNull(hotFix());
        } finally {
            backend.setPatch(version, null);
        }
        // Clears the stored patch so the last start begins without one.
        SharedPreferencesKit.putString(app(), Const.HOTFIXPATH, "");
        ShadowLog.clear();
        main(new Intent());
        // With no patch for this version the reply says so, and no download may start.
        waitForReply("无补丁");
        assertNull(hotFix());
        // A start without a patch leaves the preference empty.
        assertTrue(android.text.TextUtils.isEmpty(SharedPreferencesKit.getString(app(), Const.HOTFIXPATH)));
    }

    /** The last HotFixService start since the previous call, if any. */
    private static Intent hotFix() {
        Intent svc, found = null;
        // Drains the whole queue of started services, so services of other kinds started since the
        // last call are consumed too; the last HotFixService is kept.
        while ((svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (svc.getComponent().getClassName().endsWith("HotFixService")) found = svc;
        }
        return found;
    }

    @Test
    public void sharedLinksOpenTheirScreenOverMain() throws Exception {
        String id = register("分享人");
        // Seeds one item of each shared kind; each id comes back in the reply's info under its own
        // key.
        String moment = ok(backend.invoke("Moments.Publish", id, params("content", "分享的动态",
                "picCount", "0"))).getJSONObject("info").getString("moments_id");
        String post = ok(backend.invoke("Post_Post.Publish", id, params("title", "分享的笔记",
                "content", "笔记正文", "tag", "LIFE", "picCount", "0"))).getJSONObject("info").getString("id");
        String addr = ok(backend.invoke("ShippingAddress.Add", id, params("receiver", "李四",
                "mobile", mobile(id), "shippingAddress", "南京路2号", "provinceId", "310000", "cityId", "310100")))
                .getJSONObject("info").getString("shipping_address_id");
        String req = ok(backend.invoke("Req_Requirement.Post", id, params("productName", "分享的需求",
                "region", "韩国", "quantity", "1", "shippingAddressId", addr, "isShare", "true")))
                .getJSONObject("info").getString("requirement_id");

        // a cold start from the link
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("buygo://open?momentsId=" + moment))).setup();
        // Each link starts its detail screen, which must load and show the seeded content.
        opens(c.get(), DynamicDetailsActivity.class, "分享的动态");
        // links while MainActivity runs (singleTask: onNewIntent)
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("buygo://open?secKillId=201")));
        opens(c.get(), GoodDetalisActivity.class, "日本进口保温杯 480ml");
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("buygo://open?reqId=" + req)));
        opens(c.get(), FlowOrderActivity.class, "分享的需求");
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("buygo://open?postId=" + post)));
        opens(c.get(), NoteDetailsActivity.class, "分享的笔记");
        // a topic page only from the app's own server
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("buygo://open?subjectDetailUrl="
                + Uri.encode(backend.objectUrl("web/topic1.html")))));
        // A topic url on the app's own server is passed on unchanged in the url extra.
        assertEquals(backend.objectUrl("web/topic1.html"), next(c.get()).getStringExtra("url"));
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("buygo://open?subjectDetailUrl="
                + Uri.encode("https://elsewhere.example/page.html"))));
        // A topic url on another host starts nothing, both while running and on the cold start
        // below.
        assertNull(next(c.get()));
        ActivityController<MainActivity> cold = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("buygo://open?subjectDetailUrl=" + Uri.encode("https://elsewhere.example/page.html")))).setup();
        assertNull(next(cold.get()));
    }

    private void opens(MainActivity m, Class<? extends android.app.Activity> screen, final String text) throws Exception {
        // The next activity started after the link; none fails the test.
        Intent i = next(m);
        assertNotNull(i);
        assertEquals(screen.getName(), i.getComponent().getClassName());
        // The detail screen is built from that intent, so the id in the link must load real
        // content for the text to appear.
        final android.app.Activity a = Robolectric.buildActivity(screen, i).setup().get();
        waitFor(() -> shows(a, text));
    }

    @Test
    public void apiRoundTripIsSignedAndAReplyWithAWrongSignatureIsDropped() throws Exception {
        String id = register("签名用户");
        signIn(mobile(id), pwd());
        // A bare Activity serves as the context for the call and its callback.
        android.app.Activity a = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        final AtomicReference<ApiResult> got = new AtomicReference<>();
        getBaseInfo(a, id, got);
        waitFor(() -> got.get() != null);
        // The normal backend signs its replies correctly, so the callback gets the result with
        // code 0.
        assertEquals(0, got.get().getCode());
        assertEquals("签名用户", got.get().getdata().getJSONObject("info").getString("alias"));

        // a server that signs its reply wrongly; it also keeps the request's signing headers
        final String[] seen = new String[4];
        // Port 0 asks for a free port on loopback; the chosen one is read back below.
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", ex -> {
            // Keeps the four signing headers of the last request.
            for (int k = 0; k < 4; k++) {
                seen[k] = ex.getRequestHeaders().getFirst(new String[]{"Uid", "Nonce", "Timestamp", "Signature"}[k]);
            }
            byte[] out = "{\"ret\":200,\"data\":{\"code\":0,\"msg\":\"成功\",\"info\":{}}}".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Nonce", "n");
            ex.getResponseHeaders().set("Timestamp", "1");
            // A signature that does not match the reply, so the app must reject it.
            ex.getResponseHeaders().set("Signature", "0123456789ABCDEF");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        s.start();
        try {
            // Switching the property sends the next request to this server; it is restored in
            // finally.
            System.setProperty("buygo.api.url", "http://" + s.getAddress().getHostString() + ":" + s.getAddress().getPort() + "/");
            got.set(null);
            getBaseInfo(a, id, got);
            // The rejected reply shows this toast instead of reaching handleSuccess.
            waitForToast("非法数据");
            settle();
            // handleSuccess must not have run, so got stays null.
            assertNull(got.get());
            // the request was signed with the login token over the sorted parameters
            String pre = SharedPreferencesKit.getString(a, "token") + seen[1] + seen[2];
            assertEquals(id, seen[0]);
            // The parameters are sorted by name and joined; for id 7 the middle is
            // "service=User.GetBaseInfo&targetUserId=7&userId=7", wrapped by the prefix on both
            // sides and hashed.
            assertEquals(sha1(pre + "service=User.GetBaseInfo&targetUserId=" + id + "&userId=" + id + pre), seen[3]);
        } finally {
            // Stop with no delay, then point Api back at the test backend.
            s.stop(0);
            System.setProperty("buygo.api.url", backend.url());
        }
    }

    private static void getBaseInfo(android.content.Context c, String id, final AtomicReference<ApiResult> got) {
        // Failures are ignored, so got is set only by a successful reply.
        Api.post("", ApiParam.create().addParam("service", "User.GetBaseInfo").addParam("userId", id)
                .addParam("targetUserId", id), new ApiCallback(c, true) {
            @Override
            public void handleFailure(Exception e, String msg) {
            }

            @Override
            public void handleSuccess(ApiResult result) {
                got.set(result);
            }
        }, c);
    }

    /**
     * SHA-1 of the UTF-8 bytes as uppercase hex, 40 characters for the 20-byte digest.
     */
    private static String sha1(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
            // b & 0xff keeps negative bytes positive, so -1 prints as FF rather than a
            // sign-extended value.
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }
}
