/*
 * Drives the account screens end to end under Robolectric against the shared test backend. Each
 * test registers or signs in a user through direct backend calls, then starts activities itself,
 * feeding each one the intent captured from the screen before. It fills fields, clicks, and then
 * waits for the asynchronous replies through toasts, finishing screens or started intents. Finally
 * it checks what the backend's live User record and shared preferences hold. Const's static
 * LOGINHOME and MAINTYPE are reset after every test.
 */
package com.cysalio.buygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.cysalio.buygo.activity.AboutActivity;
import com.cysalio.buygo.activity.AuthenticationActivity;
import com.cysalio.buygo.activity.FindpwdUpActivity;
import com.cysalio.buygo.activity.LoginUpActivity;
import com.cysalio.buygo.activity.MainActivity;
import com.cysalio.buygo.activity.RegisterTwoActivity;
import com.cysalio.buygo.activity.RegisterUpActivity;
import com.cysalio.buygo.activity.ResetPassWordActivity;
import com.cysalio.buygo.activity.SetPasswardActivity;
import com.cysalio.buygo.activity.SettingActivity;
import com.cysalio.buygo.activity.SmsLoginActivity;
import com.cysalio.buygo.activity.SuggestionActivity;
import com.cysalio.buygo.activity.WebActivity;
import com.cysalio.buygo.fragment.AddOrderFragment;
import com.cysalio.buygo.fragment.PersonFragment;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import backend.User;
import io.rong.imkit.RongIM;

/** Account, settings, about, suggestion. */
public class AccountJobsTest extends AppTest {

    /**
     * The two fields are static and outlive a test, so without this reset a value set in one test
     * would still be there in the next test run in the same process.
     */
    @After
    public void resetStatics() {
        Const.LOGINHOME = 0;
        Const.MAINTYPE = 0;
    }

    // Password login; a malformed phone and a wrong password are refused; Rong connects afterwards
    @Test
    public void loginWithPassword() throws Exception {
        // register returns the new user's id and backend.user gives the live User record. The
        // account's password is the md5 of abc123.
        User u = backend.user(register("Ann"));
        // Logs RongIM out first, so the later isConnected check proves that this login made the
        // connection.
        RongIM.getInstance().logout();
        assertFalse(RongIM.getInstance().isConnected());
        LoginUpActivity a = start(LoginUpActivity.class, null);

        // A seven-digit number is refused before any request is sent, so the toast can be read at
        // once without waiting.
        type(a, R.id.EtLoginPhone, "1380013");
        type(a, R.id.EtLoginPSD, "abc123");
        click(a, R.id.TvLogin);
        assertEquals("手机号码格式不正确，请重新输入", ShadowToast.getTextOfLatestToast());

        type(a, R.id.EtLoginPhone, u.mobile);
        // A wrong password needs a server round trip, hence waitForToast. The screen must stay
        // open afterwards.
        type(a, R.id.EtLoginPSD, "abc124");
        click(a, R.id.TvLogin);
        waitForToast("手机号或密码错误");
        assertFalse(a.isFinishing());

        type(a, R.id.EtLoginPSD, "abc123");
        click(a, R.id.TvLogin);
        waitForToast("登录成功");
        waitFor(finishing(a));
        assertLoggedIn(u);
        // The IM user info arrives after the connect, so the test polls until it is set before
        // comparing the id and the name.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return RongIM.getInstance().getCurrentUserInfo() != null;
            }
        });
        assertTrue(RongIM.getInstance().isConnected());
        assertEquals(u.imId, RongIM.getInstance().getCurrentUserInfo().getUserId());
        assertEquals("Ann", RongIM.getInstance().getCurrentUserInfo().getName());
    }

    // Register: code sent, a wrong code refused, the right one leads to name/gender, then logged in
    @Test
    public void registerNewAccount() throws Exception {
        // newMobile gives a number with no account yet, so the flow takes the new-user branch.
        String mobile = newMobile();
        RegisterUpActivity a = start(RegisterUpActivity.class, null);
        type(a, R.id.EtPhone, mobile);
        click(a, R.id.TvNext);
        waitForToast("验证码已发送");
        // The code entry block is visible only once the code has been sent.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ALlayMsg).getVisibility());

        // wrong() returns a six-digit string that always differs from the real code.
        type(a, R.id.EtRegisterCode, wrong(backend.smsCode(mobile)));
        click(a, R.id.TvNext);
        waitForToast("验证码错误或已过期");
        // A refused code starts no screen.
        assertEquals(null, next(a));

        type(a, R.id.EtRegisterCode, backend.smsCode(mobile));
        click(a, R.id.TvNext);
        Intent i = waitForNext(a);
        assertEquals(RegisterTwoActivity.class.getName(), i.getComponent().getClassName());

        // The second step is built from the captured intent, so whatever extras the first screen
        // put in it reach RegisterTwoActivity.
        RegisterTwoActivity two = start(RegisterTwoActivity.class, i);
        type(two, R.id.EtName, "Tom");
        type(two, R.id.Etpsd, "abc123");
        click(two, R.id.TvFinish);
        // A missing gender is refused before any request, so the toast is read directly.
        assertEquals("请选择性别", ShadowToast.getTextOfLatestToast());
        click(two, R.id.IvGirl);
        click(two, R.id.TvFinish);
        waitForToast("注册成功");
        assertEquals(MainActivity.class.getName(), waitForNext(two).getComponent().getClassName());
        User u = byMobile(mobile);
        assertEquals("Tom", u.alias);
        assertEquals("FEMALE", u.gender);
        // The backend stores the md5 digest the app sends, not the plain password.
        assertEquals(CommonUtils.md5("abc123"), u.password);
        assertLoggedIn(u);
    }

    // A number that already has a password logs in from the register screen instead
    @Test
    public void registerKnownNumberLogsIn() throws Exception {
        User u = backend.user(register("Ivy"));
        RegisterUpActivity a = start(RegisterUpActivity.class, null);
        type(a, R.id.EtPhone, u.mobile);
        click(a, R.id.TvNext);
        waitForToast("验证码已发送");
        type(a, R.id.EtRegisterCode, backend.smsCode(u.mobile));
        click(a, R.id.TvNext);
        waitForToast("登录成功");
        waitFor(finishing(a));
        // For a known number, the login finishes the register screen without starting another one.
        assertEquals(null, next(a));
        assertLoggedIn(u);
    }

    // SMS login of an account with a password closes the login stack
    @Test
    public void loginWithSmsCode() throws Exception {
        User u = backend.user(register("Sam"));
        LoginUpActivity login = start(LoginUpActivity.class, null);
        click(login, R.id.TvLoginSms);
        // next(login) is the intent that the SMS-login button started.
        SmsLoginActivity a = start(SmsLoginActivity.class, next(login));
        type(a, R.id.EtPhone, u.mobile);
        click(a, R.id.TvNext);
        waitForToast("验证码已发送");
        // Once the code is sent, the button's label reads 登录.
        assertEquals("登录", text(a, R.id.TvNext));

        type(a, R.id.EtRegisterCode, backend.smsCode(u.mobile));
        click(a, R.id.TvNext);
        waitForToast("登录成功");
        waitFor(finishing(a));
        assertTrue(login.isFinishing());
        assertLoggedIn(u);
    }

    // A number without a password gets a code, then sets a first password and is logged in
    @Test
    public void setFirstPassword() throws Exception {
        // A fresh number has no password, so a correct code leads to SetPasswardActivity instead
        // of logging in.
        String mobile = newMobile();
        SmsLoginActivity sms = start(SmsLoginActivity.class, null);
        type(sms, R.id.EtPhone, mobile);
        click(sms, R.id.TvNext);
        waitForToast("验证码已发送");
        type(sms, R.id.EtRegisterCode, backend.smsCode(mobile));
        click(sms, R.id.TvNext);
        Intent i = waitForNext(sms);
        assertEquals(SetPasswardActivity.class.getName(), i.getComponent().getClassName());

        SetPasswardActivity a = start(SetPasswardActivity.class, i);
        // Five characters is below the six-character minimum and is refused locally.
        type(a, R.id.EtReset1, "abc12");
        click(a, R.id.TvFinish);
        assertEquals("密码长度为6-20个字符，区分大小写，请重新输入", ShadowToast.getTextOfLatestToast());
        type(a, R.id.EtReset1, "abc123");
        click(a, R.id.TvFinish);
        waitForToast("登录成功");
        waitFor(finishing(a));
        // The SMS screen that led here is finishing as well.
        assertTrue(sms.isFinishing());
        User u = byMobile(mobile);
        assertEquals(CommonUtils.md5("abc123"), u.password);
        assertLoggedIn(u);
    }

    // Change the password from Setting; unequal passwords refused; afterwards logged out, LoginUp opens
    @Test
    public void resetPassword() throws Exception {
        User u = backend.user(register("Rita"));
        // signIn stores the user and the token in preferences, as a login would, without going
        // through the login screen.
        signIn(u.mobile, CommonUtils.md5("abc123"));
        SettingActivity set = start(SettingActivity.class, null);
        click(set, R.id.LlaySetChangepwd);
        FindpwdUpActivity a = start(FindpwdUpActivity.class, next(set));
        // The same FindpwdUp screen is titled 修改密码 when it is opened from Setting.
        assertEquals("修改密码", text(a, R.id.tvtitletitle));
        type(a, R.id.EtPhone, u.mobile);
        click(a, R.id.TvNext);
        waitForToast("验证码已发送");
        type(a, R.id.EtRegisterCode, backend.smsCode(u.mobile));
        click(a, R.id.TvNext);
        Intent i = waitForNext(a);

        ResetPassWordActivity r = start(ResetPassWordActivity.class, i);
        type(r, R.id.EtReset1, "xyz789");
        type(r, R.id.EtReset2, "xyz788");
        click(r, R.id.TvFinish);
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        type(r, R.id.EtReset2, "xyz789");
        click(r, R.id.TvFinish);
        waitForToast("密码修改成功");
        assertEquals(LoginUpActivity.class.getName(), waitForNext(r).getComponent().getClassName());
        // u is the backend's live record, so its password field already shows the change.
        assertEquals(CommonUtils.md5("xyz789"), u.password);
        // The stored user info no longer has a user_id, which is how the app shows it is logged
        // out.
        assertFalse(SharedPreferencesKit.getJsonObject(app(), "userinfor").has("user_id"));
    }

    // Log out from Me's Setting while Main is stopped below it; Main comes back on the Post tab, logged out
    @Test
    public void logout() throws Exception {
        final User u = backend.user(register("Leo"));
        signIn(u.mobile, CommonUtils.md5("abc123"));
        // Main is built through a controller kept in mc so it can later be paused, stopped and
        // handed a new intent, which start() does not allow.
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mc.get();
        // settle lets start-up replies land. drain then discards what Main launched on start-up,
        // so the wait below returns the Setting intent.
        settle();
        drain(main);
        click(main, R.id.LlayHomePerson);
        main.findViewById(R.id.IvPersonSet).performClick();
        SettingActivity set = start(SettingActivity.class, waitForNext(main));
        // Main is paused and stopped, as it would be under Setting, before the logout happens.
        mc.pause().stop();
        click(set, R.id.TvFinish);
        // Logging out first asks in an AlertDialog, and its positive button confirms.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("已退出登录");
        assertFalse(SharedPreferencesKit.getJsonObject(app(), "userinfor").has("user_id"));
        assertFalse(RongIM.getInstance().isConnected());
        Intent i = next(set);
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        // The backend clears the token asynchronously, so the test waits for it instead of
        // asserting at once.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return u.token == null;
            }
        });

        // Delivers the intent that Setting started to the existing Main through newIntent, then
        // restarts and resumes it.
        mc.newIntent(i).restart().resume();
        settle();
        // After logout, the Post tab (AddOrderFragment) is showing and the Me tab (PersonFragment)
        // is hidden.
        assertFalse(fragment(main, AddOrderFragment.class).isHidden());
        assertTrue(fragment(main, PersonFragment.class).isHidden());
        drain(main);
        click(main, R.id.LlayHomePerson);
        // While logged out, tapping Me starts the login screen instead of showing the tab.
        assertEquals(LoginUpActivity.class.getName(), next(main).getComponent().getClassName());
    }

    // Me's buyer row: allowed opens AuthenticationActivity, refused shows the server's message
    @Test
    public void applyToBeBuyer() throws Exception {
        User u = backend.user(register("Bea"));
        signIn(u.mobile, CommonUtils.md5("abc123"));
        final MainActivity main = start(MainActivity.class, null);
        settle();
        click(main, R.id.LlayHomePerson);
        // Waits for the profile name to load, so the rows' visibility reflects the user data the
        // server returned.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Bea".equals(text(main, R.id.TvPersonName));
            }
        });
        // A user who is not yet a buyer sees the buyer row and not the task row.
        assertEquals(View.VISIBLE, main.findViewById(R.id.LlayBuyHand).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.LlayTask).getVisibility());
        drain(main);
        click(main, R.id.LlayBuyHand);
        assertEquals(AuthenticationActivity.class.getName(), waitForNext(main).getComponent().getClassName());

        // certified meanwhile: the server refuses
        u.authType = "BIG_V";
        // Only the backend's record changed, so this tap gets a refusal message from the server
        // and starts no screen.
        click(main, R.id.LlayBuyHand);
        waitForToast("您已经是买手了");
        assertEquals(null, next(main));
    }

    // Clearing the cache empties both cache folders
    @Test
    public void clearCache() throws Exception {
        User u = backend.user(register("Kim"));
        signIn(u.mobile, CommonUtils.md5("abc123"));
        // One file goes in a subfolder of the internal cache and one in the external cache, so
        // both locations are covered.
        File in = new File(app().getCacheDir(), "img/a.jpg");
        File out = new File(app().getExternalCacheDir(), "b.tmp");
        write(in);
        write(out);
        SettingActivity set = start(SettingActivity.class, null);
        // The new-order notice row is hidden for an ordinary user.
        assertEquals(View.GONE, set.findViewById(R.id.LlaySetBegin).getVisibility());
        click(set, R.id.LlaySetClearcahe);
        assertEquals("已清除缓存", ShadowToast.getTextOfLatestToast());
        assertFalse(in.exists());
        // The emptied img folder is removed too, not only the file inside it.
        assertFalse(in.getParentFile().exists());
        assertFalse(out.exists());
    }

    // About's pages and the Post tab's About open their asset pages
    @Test
    public void aboutPages() throws Exception {
        SettingActivity set = start(SettingActivity.class, null);
        click(set, R.id.LlaySetAbout);
        AboutActivity about = start(AboutActivity.class, next(set));
        // rows and pages are parallel arrays: tapping row k must open asset page k.
        int[] rows = {R.id.LlayShouldKnow, R.id.LlayPrice, R.id.LlayNotice, R.id.LlayTariff};
        String[] pages = {"ServiceAgreement.html", "AboutExpenses.html", "ReceiptNotice.html", "AboutTariff.html"};
        for (int k = 0; k < rows.length; k++) {
            click(about, rows[k]);
            assertPage(next(about), pages[k]);
        }

        MainActivity main = start(MainActivity.class, null);
        settle();
        // drain clears Main's start-up launches, so next(main) returns the intent that About
        // started.
        drain(main);
        click(main, R.id.LlayAbout);
        WebActivity web = assertPage(next(main), "about_buygo/about_buygo.html");
        assertEquals("关于八哥", text(web, R.id.tvtitletitle));
    }

    // A suggestion is sent and the screen closes; an empty one is refused
    @Test
    public void sendSuggestion() throws Exception {
        User u = backend.user(register("Sue"));
        signIn(u.mobile, CommonUtils.md5("abc123"));
        SettingActivity set = start(SettingActivity.class, null);
        click(set, R.id.LlaySetSuggestion);
        SuggestionActivity a = start(SuggestionActivity.class, next(set));
        // Empty content is refused locally before any request is sent.
        click(a, R.id.TvThanks);
        assertEquals("请先填写您的宝贵建议哦", ShadowToast.getTextOfLatestToast());
        type(a, R.id.EtContent, "more filters");
        click(a, R.id.TvThanks);
        waitForToast("感谢您的反馈");
        assertTrue(a.isFinishing());
    }

    // A certified buyer switches new-order notices on and off
    @Test
    public void buyerNewOrderNotices() throws Exception {
        // This number and password must match an account that already exists in the backend. The
        // test registers nothing.
        JSONObject me = signIn("13800000001", CommonUtils.md5("123456"));
        User u = backend.user(me.getString("user_id"));
        SettingActivity set = start(SettingActivity.class, null);
        assertEquals(View.VISIBLE, set.findViewById(R.id.LlaySetBegin).getVisibility());
        // The test starts from whatever the backend holds, so the loop works whichever state the
        // account begins in.
        boolean on = u.subscribed;
        assertEquals(on ? R.mipmap.icon_on : R.mipmap.icon_off, icon(set, R.id.IvBegin));
        // Two taps flip the setting and flip it back, leaving the account as it was. Each tap
        // checks the backend flag, the icon and the stored preference.
        for (int k = 0; k < 2; k++) {
            click(set, R.id.IvBegin);
            waitForToast(on ? "已关闭新订单提醒" : "已开启新订单提醒");
            on = !on;
            assertEquals(on, u.subscribed);
            assertEquals(on ? R.mipmap.icon_on : R.mipmap.icon_off, icon(set, R.id.IvBegin));
            // The stored flag is the string 1 or 0, not a JSON boolean.
            assertEquals(on ? "1" : "0",
                    SharedPreferencesKit.getJsonObject(app(), "userinfor").getString("is_subscribe_new_order"));
            // Clears the last toast, so the next wait can only be satisfied by the toast from the
            // next tap.
            ShadowToast.reset();
        }
    }

    // ---- helpers ----

    private static <T extends Activity> T start(Class<T> c, Intent i) {
        // Runs the activity through create, start and resume with the given intent. The controller
        // is dropped, so the lifecycle cannot be driven afterwards.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, which tells icon_on apart
     * from icon_off.
     */
    private static int icon(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * A condition for waitFor that turns true once the activity has called finish.
     */
    private static Callable<Boolean> finishing(final Activity a) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.isFinishing();
            }
        };
    }

    /**
     * next() consumes the intent it returns, so the one found is kept in a one-element array that
     * the anonymous Callable can write to.
     */
    private Intent waitForNext(Activity a) throws Exception {
        final Intent[] got = new Intent[1];
        final Activity act = a;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                got[0] = next(act);
                return got[0] != null;
            }
        });
        return got[0];
    }

    /** Throws away activities started so far (e.g. by start-up duties). */
    private static void drain(Activity a) {
        // Each call to next() removes the intent it returns, so the loop ends once the queue is
        // empty.
        while (next(a) != null) {
            // nothing
        }
    }

    private static String wrong(String code) {
        // Example: a real code of 000000 gives 111111, and any other code gives 000000.
        return code.equals("000000") ? "111111" : "000000";
    }

    /**
     * Does a linear search over all backend users and fails the test, instead of returning null,
     * when none has this number.
     */
    private static User byMobile(String mobile) {
        for (User u : backend.users()) {
            if (mobile.equals(u.mobile)) {
                return u;
            }
        }
        throw new AssertionError("no user " + mobile);
    }

    /**
     * Logged in means the stored user's user_id and the stored token both equal the backend user's
     * id and token.
     */
    private void assertLoggedIn(User u) throws Exception {
        assertEquals(u.id, SharedPreferencesKit.getJsonObject(app(), "userinfor").getString("user_id"));
        assertEquals(u.token, SharedPreferencesKit.getString(app(), "token"));
    }

    private WebActivity assertPage(Intent i, String page) throws Exception {
        assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());
        WebActivity web = start(WebActivity.class, i);
        WebView wv = web.findViewById(R.id.WvPage);
        assertEquals("file:///android_asset/" + page, shadowOf(wv).getLastLoadedUrl());
        assertNotNull(app().getAssets().open(page));
        return web;
    }

    /**
     * Creates any missing parent folders and writes one byte, so the file exists and is not empty.
     */
    private static void write(File f) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream o = new FileOutputStream(f);
        o.write(1);
        o.close();
        assertTrue(f.exists());
    }
}
