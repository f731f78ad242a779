package com.cysalio.buygo;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysalio.buygo.activity.MainActivity;
import com.cysalio.buygo.utils.CommonUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app (not one of the tests): the backend replacement on loopback, Api pointed at it, the launcher
 * MainActivity built under Robolectric; prints what the first screen shows.
 *   mvn -B -q test -Dtest=StartApp                                   (as a guest)
 *   mvn -B -q test -Dtest=StartApp -Dbuygo.login=13800000001         (signed in; -Dbuygo.password, default 123456)
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        String login = System.getProperty("buygo.login", "");
        if (!login.isEmpty()) {
            signIn(login, CommonUtils.md5(System.getProperty("buygo.password", "123456")));
        }
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 4; i++) {
            settle();
        }
        StringBuilder sb = new StringBuilder("\n==== first screen (backend " + backend.url() + ", "
                + (login.isEmpty() ? "guest" : "signed in as " + login) + ") ====\n");
        print(m.getWindow().getDecorView(), sb);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            sb.append("---- dialog ----\n");
            print(d.getWindow().getDecorView(), sb);
        }
        System.out.println(sb);
    }

    /** The texts of the visible views, in screen order. */
    private static void print(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("  ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
