/*
 * Static helpers used across the app. They cover JSONArray copies that join, prepend or drop
 * items; image display through the shared ImageLoader; date, price and count formatting; hashing
 * and random strings; login and version lookups; and starting the RongIM customer-service chat.
 * The JSON helpers never modify the arrays passed to them.
 */
package com.cysalio.buygo.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.ImageView;

import com.cysalio.buygo.activity.ImageViewActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.CSCustomServiceInfo;

public class CommonUtils {

    /**
     * One shared generator serves both randomString and getRandomString.
     */
    private static final Random RANDOM = new Random();

    // ---------- JSON ----------

    // 把 b 接在 a 后面
    public static JSONArray joinJSONArray(JSONArray a, JSONArray b) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            // Items are copied by reference, so nested objects are shared with a and b.
            out.put(a.get(i));
        }
        for (int i = 0; i < b.length(); i++) {
            out.put(b.get(i));
        }
        return out;
    }

    // 第一项 key 等于 value 的下标, 没有则 -1
    public static int indexOf(JSONArray array, String key, String value) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // optString gives "" for a missing key, so a value of "" also matches items that lack
            // the key. Entries that are not objects are skipped.
            if (item != null && item.optString(key).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    // 去掉第 index 项
    public static JSONArray removeJSONArray(JSONArray array, int index) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            // An index outside the array removes nothing, and the result is a full copy.
            if (i != index) {
                out.put(array.get(i));
            }
        }
        return out;
    }

    public static JSONArray RemoveJSONArray(JSONArray array, int index) {
        try {
            return removeJSONArray(array, index);
        } catch (JSONException e) {
            // On failure the original array is returned instead of a copy.
            return array;
        }
    }

    public static JSONArray removeJSONArrayString(JSONArray array, int index) {
        // Behaves exactly like RemoveJSONArray.
        return RemoveJSONArray(array, index);
    }

    // 插到最前面
    public static JSONArray addInTop(JSONArray array, JSONObject object) {
        JSONArray out = new JSONArray();
        out.put(object);
        for (int i = 0; i < array.length(); i++) {
            // opt keeps null entries instead of throwing as get would.
            out.put(array.opt(i));
        }
        return out;
    }

    public static JSONArray addStringInTop(JSONArray array, String value) {
        JSONArray out = new JSONArray();
        out.put(value);
        for (int i = 0; i < array.length(); i++) {
            out.put(array.opt(i));
        }
        return out;
    }

    // ---------- 图片 ----------

    public static void showBigPhoto(String url, ImageView imageView) {
        ImageLoader.getInstance().displayImage(url, imageView);
    }

    // 头像
    public static void showICon(String url, ImageView imageView) {
        ImageLoader.getInstance().displayImage(url, imageView);
    }

    public static void showIConNoCache(String url, ImageView imageView) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(false).cacheOnDisk(false).build();
        // Memory and disk caching are both off, so each call loads the image from the url again.
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }

    // 查看大图
    public static void showBigImageView(Context context, ArrayList<String> urls, int position) {
        Intent intent = new Intent(context, ImageViewActivity.class);
        intent.putStringArrayListExtra("images", urls);
        intent.putExtra("position", position);
        // Starting an activity from a non-activity context requires NEW_TASK.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // ---------- 文本与数字 ----------

    public static String max99(String count) {
        try {
            // Non-numeric text comes back unchanged; for example, "120" gives "99+" and "99" stays
            // "99".
            return Integer.parseInt(count) > 99 ? "99+" : count;
        } catch (NumberFormatException e) {
            return count;
        }
    }

    // 发布时间距今: 刚刚 / x分钟前 / x小时前 / x天前 / 日期
    public static String timeToBeforeStr(long sec) {
        // sec is a Unix time in seconds. A future time gives a negative diff and so the first
        // label. For example, 7200 seconds ago gives 7200/3600 = 2 hours.
        long diff = System.currentTimeMillis() / 1000 - sec;
        if (diff < 60) {
            return "刚刚";
        } else if (diff < 3600) {
            return diff / 60 + "分钟前";
        } else if (diff < 86400) {
            return diff / 3600 + "小时前";
        } else if (diff < 86400 * 30) {
            return diff / 86400 + "天前";
        }
        // From 30 days on, the plain date is shown instead of a relative label.
        return format("yyyy-MM-dd", sec);
    }

    public static String getDateToString(String time) {
        // time is a number of seconds as text; non-numeric text throws NumberFormatException.
        return format("yyyy-MM-dd HH:mm", Long.parseLong(time));
    }

    public static String getDateToBirthday(String time) {
        return format("yyyy-MM-dd", Long.parseLong(time));
    }

    private static String format(String pattern, long sec) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Seconds are multiplied by 1000 for Date.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(sec * 1000));
    }

    // 保留两位小数: "78.5" -> "78.50"
    public static String addTwoZero(String money) {
        // Rounds half-up, so "78.505" gives "78.51". toPlainString avoids exponent form, and
        // non-numeric text throws.
        return new BigDecimal(money).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    // 数量加减: 0 减, 1 加, 保持在 1..99
    public static String setUPAndDown(int dir, String count) {
        // Any dir other than 1 subtracts. For example, dir 1 on "99" gives 100, which is clamped
        // to "99"; dir 0 on "1" gives 0, which is clamped to "1".
        int n = Integer.parseInt(count) + (dir == 1 ? 1 : -1);
        return String.valueOf(Math.max(1, Math.min(99, n)));
    }

    // 单价 x 数量
    public static String result(String count, String price) {
        // BigDecimal keeps money exact; for example, "19.9" times "3" gives "59.70".
        return new BigDecimal(price).multiply(new BigDecimal(count)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    // 应付总价 = 单价 x 数量 + 运费 - 优惠, 不低于0
    public static String total(String price, String count, String postage, String discount) {
        // An empty discount counts as 0. For example, price "10", count "2", postage "5" and
        // discount "30" give -5, which is returned as "0.00".
        BigDecimal sum = new BigDecimal(result(count, price)).add(new BigDecimal(postage))
                .subtract(new BigDecimal(TextUtils.isEmpty(discount) ? "0" : discount));
        if (sum.signum() < 0) {
            sum = BigDecimal.ZERO;
        }
        return sum.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    public static String randomString(String[] strings) {
        // An empty array makes nextInt throw.
        return strings[RANDOM.nextInt(strings.length)];
    }

    public static boolean isStringEmpty(String str) {
        // Text made only of whitespace counts as empty.
        return str == null || str.trim().length() == 0;
    }

    // ---------- 账号与应用 ----------

    public static String md5(String str) {
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                // b & 0xff turns each signed byte into 0..255, so every byte prints as exactly two
                // hex digits and the result has 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Every Java platform must support MD5 and UTF-8, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }

    public static String getRandomString(int length) {
        String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Each position draws from 62 characters; a length of 0 or less gives "".
            sb.append(base.charAt(RANDOM.nextInt(base.length())));
        }
        return sb.toString();
    }

    public static String getUserId(Context context) {
        // Reads user_id from the saved user JSON. An empty result is what isLogin treats as logged
        // out.
        return SharedPreferencesKit.getJsonObject(context, "userinfor").optString("user_id");
    }

    public static boolean isLogin(Context context) {
        return !TextUtils.isEmpty(getUserId(context));
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        // 0 and "" are the fallbacks when this package's info cannot be found.
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? "" : info.versionName;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // 在线客服
    public static void startRobot(Context context) {
        // The nickname comes from the saved user's alias, or "" when it is absent.
        CSCustomServiceInfo csInfo = new CSCustomServiceInfo.Builder()
                .nickName(SharedPreferencesKit.getJsonObject(context, "userinfor").optString("alias")).build();
        RongIM.getInstance().startCustomerServiceChat(context, "YOUR_CUSTOMER_SERVICE_ID", "在线客服", csInfo);
    }
}
