package com.cysalio.buygo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.Backend;

/**
 * Base of the job tests: one backend replacement on loopback, the app's Api pointed at it, and helpers
 * to wait for the app's asynchronous calls and to sign in as a user of the backend.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static Backend backend;
    private static int mobiles = 0;

    @Before
    public void startBackend() throws Exception {
        if (backend == null) {
            backend = Backend.start(0);
        }
        System.setProperty("buygo.api.url", backend.url());
    }

    /** Lets replies still in flight land now, not in the next test's setup (where they would touch torn-down screens). */
    @After
    public void settleReplies() throws Exception {
        settle();
    }

    protected Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A context of another app on the device, for broadcasts that come from outside this one. */
    protected Context otherApp() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(app().getPackageManager()).installPackage(other);
        return app().createPackageContext(other.packageName, 0);
    }

    /** Runs the main looper until the condition holds (the app's HTTP replies arrive on other threads). */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(20);
        }
    }

    protected void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Lets pending replies in flight arrive. */
    protected void settle() throws Exception {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Map<String, String> params(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    /** A fresh mobile number no other test uses. */
    protected static String newMobile() {
        return String.format("139%08d", ++mobiles + (int) (System.nanoTime() % 1000) * 1000);
    }

    /** Registers a user in the backend the way the app does (SMS code, then User.Register); returns its id. */
    protected String register(String alias) throws Exception {
        String mobile = newMobile();
        backend.invoke("SysService.GetRegisterSmsVerifyCode", "2", params("mobile", mobile));
        JSONObject data = backend.invoke("User.Register", "2", params("mobile", mobile, "verifyCode",
                backend.smsCode(mobile), "password", CommonUtils.md5("abc123"), "alias", alias, "gender", "MALE",
                "isUploadAvatar", "false", "deviceType", "ANDROID"));
        if (data.getInt("code") != 0) {
            throw new AssertionError(data.toString());
        }
        return data.getJSONObject("info").getJSONObject("user").getString("user_id");
    }

    /** Signs the app in as a backend user, storing what a login stores (user and token). */
    protected JSONObject signIn(String mobile, String md5Password) throws Exception {
        JSONObject data = backend.invoke("User.Login", "2", params("mobile", mobile, "password", md5Password,
                "deviceType", "ANDROID"));
        if (data.getInt("code") != 0) {
            throw new AssertionError(data.toString());
        }
        JSONObject user = data.getJSONObject("info").getJSONObject("user");
        SharedPreferencesKit.putJsonObject(app(), "userinfor", user);
        SharedPreferencesKit.putString(app(), "token", data.getJSONObject("info").getString("token"));
        return user;
    }

    /** The activity's fragment of that class. */
    protected static <T extends Fragment> T fragment(FragmentActivity a, Class<T> c) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (c.isInstance(f)) return c.cast(f);
        }
        throw new AssertionError("no " + c.getSimpleName());
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** Waits for the next started screen of that class; the start queue is app-wide, so others' starts are skipped. */
    protected Intent next(final Activity a, final Class<?> target) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent i;
                while (found[0] == null && (i = next(a)) != null) {
                    if (i.getComponent() != null && target.getName().equals(i.getComponent().getClassName())) {
                        found[0] = i;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }
}
