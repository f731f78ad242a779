// Stand-in for the app's backend (not served here): accounts, SMS, follows, wallet, coupons, notices...
package backend;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Accounts {

    interface Body {
        JSONObject call(Request r) throws Exception;
    }

    static class Code {
        String code;
        long time;
    }

    static class Follow {
        String from, to;
        long time;
    }

    static class Fav {
        String user, type, mix;
        long time;
        JSONObject snapshot;
    }

    static class Address {
        String id, user, receiver, mobile, province, city, district, street;
        boolean isDefault;
        long time;
    }

    static class Notice {
        String id, user, type, mix, title, avatar;
        long time;
        boolean read;
    }

    static class Coupon {
        String id, user, mixNo = "";
        JSONObject category;
        long start, end, time;
        boolean disabled;
    }

    static final long CODE_LIFE = 600;
    static final String[] TAGS = {"正品", "nice", "便宜", "迅速"};
    static final String[] TAG_KEYS = {"genuine_goods_count", "nice_people_count", "cheapness_count", "shopping_quickly_count"};

    final Backend b;
    final JSONObject seed;
    final Map<String, String> lastCode = new HashMap<>();
    final Map<String, List<Code>> codes = new HashMap<>();
    final List<Follow> follows = new ArrayList<>();
    final List<Fav> favs = new ArrayList<>();
    final List<Address> addresses = new ArrayList<>();
    final List<Notice> notices = new ArrayList<>();
    final List<Coupon> coupons = new ArrayList<>();
    final List<JSONObject> suggestions = new ArrayList<>(), reports = new ArrayList<>(), shares = new ArrayList<>(),
            withdrawals = new ArrayList<>();
    final Set<String> openAppGranted = new HashSet<>(), redeemed = new HashSet<>();
    final Map<String, JSONObject> seedBuyer = new HashMap<>();
    final Map<String, BigDecimal> seedBalance = new HashMap<>();
    final Map<String, String> regions = new HashMap<>();
    int updateVersion;
    boolean updateForce;
    String updateUrl = "";
    int patchVersion;
    String patchUrl = "";

    Accounts(Backend b) {
        this.b = b;
        try {
            seed = (JSONObject) resolve(b.data("seed-accounts.json"));
            loadSeed();
            loadRegions();
        } catch (JSONException | Fail | IOException e) {
            throw new IllegalStateException("seed-accounts.json: " + e.getMessage(), e);
        }
        users();
        sms();
        wallet();
        coupons();
        content();
        addresses();
        notices();
        b.provide("USER", id -> {
            User u = b.user(id);
            return u == null ? null : brief(u);
        }, () -> {
            List<JSONObject> l = new ArrayList<>();
            for (User u : b.users()) {
                l.add(brief(u));
            }
            return l;
        });
        b.provide("ADDRESS", id -> {
            Address a = address(id);
            return a == null ? null : json(a);
        }, () -> {
            List<JSONObject> l = new ArrayList<>();
            for (Address a : addresses) {
                l.add(json(a));
            }
            return l;
        });
        // 供其他部分统计关注和收藏
        b.provide("FOLLOW", id -> null, () -> {
            List<JSONObject> l = new ArrayList<>();
            for (Follow f : follows) {
                l.add(o("user_id", f.from, "idol_user_id", f.to, "create_time", f.time));
            }
            return l;
        });
        // 邀请分享记录 (Invite.Share 记下的奖励依据)
        b.provide("INVITE_SHARE", id -> null, () -> new ArrayList<>(shares));
        b.provide("FAVORITE", id -> null, () -> {
            List<JSONObject> l = new ArrayList<>();
            for (Fav f : favs) {
                l.add(o("user_id", f.user, "type", f.type, "mix_id", f.mix, "create_time", f.time));
            }
            return l;
        });
    }

    // "@key" -> 本服务器上的对象地址
    private Object resolve(Object v) throws JSONException {
        if (v instanceof String && ((String) v).startsWith("@")) {
            return b.objectUrl(((String) v).substring(1));
        }
        if (v instanceof JSONObject) {
            JSONObject jo = (JSONObject) v;
            for (Iterator<String> it = jo.keys(); it.hasNext(); ) {
                String k = it.next();
                jo.put(k, resolve(jo.get(k)));
            }
        } else if (v instanceof JSONArray) {
            JSONArray ja = (JSONArray) v;
            for (int i = 0; i < ja.length(); i++) {
                ja.put(i, resolve(ja.get(i)));
            }
        }
        return v;
    }

    private void loadSeed() throws JSONException, Fail {
        JSONObject objects = seed.optJSONObject("objects");
        for (Iterator<String> it = objects == null ? Collections.<String>emptyIterator() : objects.keys(); it.hasNext(); ) {
            String k = it.next();
            b.store(k, Base64.getDecoder().decode(objects.getString(k)), k.endsWith(".png") ? "image/png" : "image/jpeg");
        }
        JSONObject pages = seed.optJSONObject("pages");
        for (Iterator<String> it = pages == null ? Collections.<String>emptyIterator() : pages.keys(); it.hasNext(); ) {
            String k = it.next();
            b.store(k, pages.getString(k).getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        }
        JSONArray users = seed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject s = users.getJSONObject(i);
            User u = newUser(s.getString("mobile"), s.getString("password"), s.getString("alias"));
            u.gender = s.optString("gender", "MALE");
            u.motto = s.optString("motto");
            u.location = s.optString("location");
            if (!s.optString("birthday").isEmpty()) {
                u.birthday = String.valueOf(birthday(s.getString("birthday")));
            }
            u.authType = s.optString("auth_type");
            u.avatarSd = u.avatarHd = s.optString("avatar");
            u.alipayAccount = s.optString("alipay_account");
            u.realName = s.optString("real_name");
            seedBalance.put(u.id, money(s.optString("balance")));
            if (s.has("buyer_info")) {
                seedBuyer.put(u.id, s.getJSONObject("buyer_info"));
            }
        }
        JSONObject up = seed.getJSONObject("update");
        setUpdate(up.getInt("version_code"), up.optInt("need_force_update") == 1, up.optString("url"));
        JSONObject patch = seed.optJSONObject("patch");
        if (patch != null) {
            setPatch(patch.getInt("version_code"), Base64.getDecoder().decode(patch.getString("content")));
        }
    }

    // 补丁: 只给 versionCode 相同的 app; content 为 null 时没有补丁
    void setPatch(int versionCode, byte[] content) {
        String key = "patch/" + versionCode + "/patch_buygo.apk";
        if (content != null) {
            b.store(key, content, "application/octet-stream");
        }
        patchVersion = versionCode;
        patchUrl = content == null ? "" : b.objectUrl(key);
    }

    void setUpdate(int versionCode, boolean force, String url) {
        updateVersion = versionCode;
        updateForce = force;
        updateUrl = url == null ? "" : url;
    }

    // ---- helpers ----

    private void on(String name, Body body) {
        b.register(name, r -> {
            try {
                return body.call(r);
            } catch (Fail | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    static JSONObject o(Object... kv) {
        JSONObject jo = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                jo.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return jo;
    }

    static JSONObject msg(String msg) {
        return o("code", 0, "msg", msg);
    }

    static JSONObject ok(Object info, String msg) throws JSONException {
        return Request.ok(info).put("msg", msg);
    }

    static String need(Request r, String k, String msg) throws Fail {
        String v = r.get(k);
        if (v == null || v.trim().isEmpty()) {
            throw new Fail(msg);
        }
        return v.trim();
    }

    static String mobile(Request r) throws Fail {
        String m = r.get("mobile", "").trim();
        if (!m.matches("1\\d{10}")) {
            throw new Fail("手机号码格式不正确");
        }
        return m;
    }

    static BigDecimal money(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (RuntimeException e) {
            return BigDecimal.ZERO;
        }
    }

    static String fmt(BigDecimal m) {
        return m.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    static boolean guest(String id) {
        return id == null || id.isEmpty() || "2".equals(id);
    }

    // 查看者: 参数 userId, 没有则取请求头 Uid
    static String viewer(Request r) {
        String v = r.get("userId");
        return v == null || v.isEmpty() ? r.uid : v;
    }

    User target(String id, String msg) throws Fail {
        User u = guest(id) ? null : b.user(id);
        if (u == null) {
            throw new Fail(msg);
        }
        return u;
    }

    User byMobile(String mobile) {
        for (User u : b.users()) {
            if (mobile.equals(u.mobile)) {
                return u;
            }
        }
        return null;
    }

    User newUser(String mobile, String password, String alias) {
        User u = new User();
        u.id = b.newId();
        u.mobile = mobile;
        u.password = password;
        u.alias = alias == null || alias.trim().isEmpty() ? "用户" + mobile.substring(mobile.length() - 4) : alias.trim();
        u.imId = "im" + u.id;
        u.birthday = "";
        b.addUser(u);
        return u;
    }

    // 最新的在前, 时间相同按加入顺序倒序
    static <T> List<T> newestFirst(List<T> src, Predicate<T> keep, ToLongFunction<T> time) {
        List<T> l = new ArrayList<>();
        for (int i = src.size() - 1; i >= 0; i--) {
            if (keep.test(src.get(i))) {
                l.add(src.get(i));
            }
        }
        l.sort(Comparator.comparingLong(time).reversed());
        return l;
    }

    // maxTime 分页: 首页 maxTime=0 取当前时间为截止, 之后各页沿用
    <T> JSONObject timePage(Request r, List<T> items, ToLongFunction<T> time, Function<T, JSONObject> json, String key)
            throws JSONException {
        long cutoff = 0;
        try {
            cutoff = (long) Double.parseDouble(r.get("maxTime", "0"));
        } catch (NumberFormatException ignored) {
        }
        if (cutoff <= 0) {
            cutoff = b.now();
        }
        List<T> l = new ArrayList<>();
        for (T t : items) {
            if (time.applyAsLong(t) <= cutoff) {
                l.add(t);
            }
        }
        return page(r, l, json, key, 10).put("max_time", String.valueOf(cutoff));
    }

    static <T> JSONObject page(Request r, List<T> items, Function<T, JSONObject> json, String key, int defSize) {
        int page = Math.max(1, r.getInt("currentPage", 1));
        int size = r.getInt("pageSize", defSize);
        if (size <= 0) {
            size = defSize;
        }
        JSONArray a = new JSONArray();
        for (int i = (page - 1) * size; i < items.size() && i < page * size; i++) {
            a.put(json.apply(items.get(i)));
        }
        return o(key, a);
    }

    static long birthday(String s) throws Fail {
        String[] p = s.trim().split("[.\\-/]");
        try {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.setLenient(false);
            c.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
            return c.getTimeInMillis() / 1000;
        } catch (RuntimeException e) {
            throw new Fail("生日格式不正确");
        }
    }

    int age(User u) {
        if (u.birthday == null || u.birthday.isEmpty()) {
            return 0;
        }
        Calendar birth = Calendar.getInstance();
        birth.setTimeInMillis(Long.parseLong(u.birthday) * 1000);
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(b.now() * 1000);
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return Math.max(0, age);
    }

    boolean follows(String from, String to) {
        for (Follow f : follows) {
            if (f.from.equals(from) && f.to.equals(to)) {
                return true;
            }
        }
        return false;
    }

    int count(Predicate<Follow> p) {
        int n = 0;
        for (Follow f : follows) {
            if (p.test(f)) {
                n++;
            }
        }
        return n;
    }

    JSONObject brief(User u) {
        return o("user_id", u.id, "alias", u.alias, "avatar_sd_url", u.avatarSd, "avatar_url", u.avatarSd,
                "gender", u.gender, "motto", u.motto, "auth_type", u.buyer() ? "BIG_V" : "NORMAL", "im_id", u.imId);
    }

    // 登录类接口的返回: 新 token + USER
    JSONObject login(User u) {
        u.token = Backend.hex("MD5", (u.id + ":" + b.newId() + ":" + System.nanoTime()).getBytes(StandardCharsets.UTF_8));
        return Request.ok(o("user", u.toJson(), "token", u.token));
    }

    // 头像上传: 对象存进来后改头像
    void avatarUpload(final User u, JSONObject info) throws JSONException {
        final String key = "avatar/" + u.id + "/" + b.newId() + ".jpg";
        info.put("object", key).put("callback_url", b.url())
                .put("callback_body", "object=${object}&userId=" + u.id).put("sts", b.sts());
        b.onStored(key, () -> u.avatarSd = u.avatarHd = b.objectUrl(key));
    }

    // ---- SMS ----

    void sms() {
        on("SysService.GetRegisterSmsVerifyCode", r -> {
            String m = mobile(r);
            issueSmsCode(m);
            User u = byMobile(m);
            return ok(o("is_registered", u != null, "is_set_password_already", u != null && hasPassword(u)), "验证码已发送");
        });
        on("SysService.GetLoginSmsVerifyCode", r -> {
            String m = mobile(r);
            issueSmsCode(m);
            User u = byMobile(m);
            return ok(o("is_set_password_already", u != null && hasPassword(u)), "验证码已发送");
        });
        on("SysService.GetResetPasswordSmsVerifyCode", r -> {
            String m = mobile(r);
            if (byMobile(m) == null) {
                throw new Fail("该手机号未注册");
            }
            issueSmsCode(m);
            return msg("验证码已发送");
        });
        on("SysService.IsSmsVerifyCodeRight", r -> {
            if (unexpiredCode(mobile(r), r.get("verifyCode")) == null) {
                throw new Fail("验证码错误或已过期");
            }
            return msg("验证码正确");
        });
        on("SysService.GetPatchInfo", r -> {
            if (patchUrl.isEmpty() || r.getInt("versionCode", -1) != patchVersion) {
                throw new Fail("无补丁");
            }
            return ok(o("patch_url", o("patch_url", patchUrl)), "获取成功");
        });
        on("SysService.getUpdateInfo", r -> ok(o("version_code", String.valueOf(updateVersion),
                "need_force_update", updateForce ? 1 : 0, "url", updateUrl), "获取成功"));
    }

    static boolean hasPassword(User u) {
        return u.password != null && !u.password.isEmpty();
    }

    void issueSmsCode(String mobile) {
        Code c = new Code();
        c.code = Backend.random(6);
        c.time = b.now();
        List<Code> l = codes.get(mobile);
        if (l == null) {
            codes.put(mobile, l = new ArrayList<>());
        }
        l.add(c);
        lastCode.put(mobile, c.code);
        Backend.log("SMS code for " + mobile + ": " + c.code);
    }

    Code unexpiredCode(String mobile, String code) {
        List<Code> l = codes.get(mobile);
        if (l != null && code != null) {
            for (Code c : l) {
                if (c.code.equals(code.trim()) && b.now() - c.time <= CODE_LIFE) {
                    return c;
                }
            }
        }
        return null;
    }

    // 校验并用掉验证码
    void useCode(String mobile, String code) throws Fail {
        Code c = unexpiredCode(mobile, code);
        if (c == null) {
            throw new Fail("验证码错误或已过期");
        }
        codes.get(mobile).remove(c);
    }

    // ---- User.* ----

    void users() {
        on("User.Register", r -> {
            String m = mobile(r);
            String pwd = need(r, "password", "请输入密码");
            if (byMobile(m) != null) {
                throw new Fail("该手机号已注册");
            }
            useCode(m, r.get("verifyCode"));
            User u = newUser(m, pwd, r.get("alias"));
            if ("FEMALE".equals(r.get("gender"))) {
                u.gender = "FEMALE";
            }
            JSONObject data = login(u);
            if ("true".equals(r.get("isUploadAvatar"))) {
                avatarUpload(u, data.getJSONObject("info"));
            }
            return data.put("msg", "注册成功");
        });
        on("User.Login", r -> {
            User u = byMobile(r.get("mobile", "").trim());
            if (u == null || !hasPassword(u) || !u.password.equalsIgnoreCase(r.get("password", ""))) {
                throw new Fail("手机号或密码错误");
            }
            return login(u).put("msg", "登录成功");
        });
        on("User.LoginBySmsVerifyCode", r -> {
            String m = mobile(r);
            User u = byMobile(m);
            if (u == null) {
                throw new Fail("该手机号未注册");
            }
            useCode(m, r.get("verifyCode"));
            return login(u).put("msg", "登录成功");
        });
        on("User.LoginBySetPassword", r -> {
            String m = mobile(r);
            String pwd = need(r, "password", "请输入密码");
            useCode(m, r.get("verifyCode"));
            User u = byMobile(m);
            if (u == null) {
                u = newUser(m, pwd, null);
            }
            u.password = pwd;
            return login(u).put("msg", "登录成功");
        });
        on("User.ChangePassword", r -> {
            String m = mobile(r);
            User u = byMobile(m);
            if (u == null) {
                throw new Fail("该手机号未注册");
            }
            String pwd = need(r, "password", "请输入密码");
            useCode(m, r.get("verifyCode"));
            u.password = pwd;
            u.token = null;
            return msg("密码修改成功, 请重新登录");
        });
        on("User.Logout", r -> {
            User u = b.user(r.get("userId"));
            if (u != null && u.token != null && u.token.equals(r.get("token"))) {
                u.token = null;
            }
            return msg("已退出登录");
        });
        on("User.GetBaseInfo", r -> {
            String viewer = viewer(r);
            User t = target(r.get("targetUserId", viewer), "请先登录");
            JSONObject info = o("user_id", t.id, "avatar_sd_url", t.avatarSd, "avatar_hd_url", t.avatarHd,
                    "alias", t.alias, "motto", t.motto, "moments_count", ofUser(b.all("MOMENTS"), t.id).size(),
                    "idol_count", count(f -> f.from.equals(t.id)), "follower_count", count(f -> f.to.equals(t.id)),
                    "favorites_count", favsOf(t.id).size(), "gender", t.gender, "age", String.valueOf(age(t)),
                    "birthday", t.birthday.isEmpty() ? "0" : t.birthday, "location", t.location,
                    "is_follow", follows(viewer, t.id), "auth_type", t.buyer() ? "BIG_V" : "NORMAL");
            if (t.buyer()) {
                info.put("buyer_info", buyerInfo(t));
            }
            return Request.ok(info);
        });
        on("User.GetBaseInfoByImId", r -> {
            User u = b.userByImId(r.get("imId"));
            if (u == null) {
                throw new Fail("用户不存在");
            }
            return Request.ok(o("user_id", u.id, "im_id", u.imId, "alias", u.alias, "avatar_sd_url", u.avatarSd));
        });
        on("User.UpdateBaseInfo", r -> {
            User u = r.user();
            String birthday = r.get("birthday"), gender = r.get("gender"), location = r.get("location"), motto = r.get("motto");
            if (birthday == null && gender == null && location == null && motto == null) {
                throw new Fail("没有要修改的内容");
            }
            if (gender != null && !gender.equals("MALE") && !gender.equals("FEMALE")) {
                throw new Fail("性别不正确");
            }
            if (birthday != null) {
                long t = birthday(birthday);
                if (t > b.now()) {
                    throw new Fail("生日不能晚于今天");
                }
                u.birthday = String.valueOf(t);
            }
            if (gender != null) {
                u.gender = gender;
            }
            if (location != null) {
                u.location = location.trim();
            }
            if (motto != null) {
                u.motto = motto.trim();
            }
            return msg("修改成功");
        });
        on("User.UpdateAlias", r -> {
            User u = r.user();
            String alias = need(r, "alias", "昵称不能为空");
            for (User o : b.users()) {
                if (o != u && alias.equals(o.alias)) {
                    throw new Fail("该昵称已被使用");
                }
            }
            u.alias = alias;
            return msg("修改成功");
        });
        on("User.UpdateAvatar", r -> {
            JSONObject info = new JSONObject();
            avatarUpload(r.user(), info);
            return Request.ok(info);
        });
        on("User.Follow", r -> {
            User u = r.user();
            User idol = target(r.get("idolUserId"), "用户不存在");
            if (idol == u) {
                throw new Fail("不能关注自己");
            }
            if (!follows(u.id, idol.id)) {
                Follow f = new Follow();
                f.from = u.id;
                f.to = idol.id;
                f.time = b.now();
                follows.add(f);
                notice(idol.id, "USER_FOLLOW", u.id, u.alias + " 关注了你", u.id);
            }
            return msg("关注成功");
        });
        on("User.UnFollow", r -> {
            User u = r.user();
            String idol = r.get("idolUserId", "");
            follows.removeIf(f -> f.from.equals(u.id) && f.to.equals(idol));
            return msg("已取消关注");
        });
        on("User.GetIdolList", r -> followList(r, true));
        on("User.GetFollowerList", r -> followList(r, false));
    }

    JSONObject followList(Request r, boolean idols) throws Fail, JSONException {
        String viewer = viewer(r);
        String target = target(r.get("targetUserId", viewer), "用户不存在").id;
        List<Follow> l = newestFirst(follows, f -> (idols ? f.from : f.to).equals(target), f -> f.time);
        return Request.ok(timePage(r, l, f -> f.time, f -> {
            User u = b.user(idols ? f.to : f.from);
            return o(idols ? "idol_user_id" : "fans_user_id", u.id, "avatar_url", u.avatarSd, "alias", u.alias,
                    "motto", u.motto, "is_follow", follows(viewer, u.id), "is_fans", follows(u.id, viewer));
        }, "user_list"));
    }

    static List<JSONObject> ofUser(List<JSONObject> items, String userId) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject jo : items) {
            if (userId.equals(jo.optString("user_id"))) {
                l.add(jo);
            }
        }
        return l;
    }

    // 买手评分和完成单数: 种子数据 + 已完成的跑腿订单 (Demands 的 REQ_ORDER)
    JSONObject buyerInfo(User u) throws JSONException {
        JSONObject s = seedBuyer.containsKey(u.id) ? seedBuyer.get(u.id) : new JSONObject();
        int completed = s.optInt("completed_order_quantity");
        double seedScore = s.optDouble("score", 0);
        int rated = seedScore > 0 ? completed : 0;
        double sum = seedScore * rated;
        int[] tags = new int[TAGS.length];
        for (int i = 0; i < TAGS.length; i++) {
            tags[i] = s.optInt(TAG_KEYS[i]);
        }
        for (JSONObject ord : b.all("REQ_ORDER")) {
            if (!u.id.equals(ord.optString("buyer_user_id")) || !"DONE".equals(ord.optString("status"))) {
                continue;
            }
            completed++;
            double score = ord.optDouble("evaluation_score", 0);
            if (score > 0) {
                sum += score;
                rated++;
            }
            JSONArray comments = ord.optJSONArray("comments");
            for (int j = 0; comments != null && j < comments.length(); j++) {
                JSONObject c = comments.optJSONObject(j);
                String text = c == null ? comments.optString(j) : c.optString("comment");
                for (int i = 0; i < TAGS.length; i++) {
                    if (text.contains(TAGS[i])) {
                        tags[i]++;
                    }
                }
            }
        }
        JSONObject info = o("score", rated == 0 ? "0.0" : String.format("%.1f", sum / rated),
                "completed_order_quantity", completed);
        for (int i = 0; i < TAGS.length; i++) {
            info.put(TAG_KEYS[i], tags[i]);
        }
        return info;
    }

    List<User> buyers(String except) throws JSONException {
        final Map<String, JSONObject> info = new HashMap<>();
        List<User> l = new ArrayList<>();
        for (User u : b.users()) {
            if (u.buyer() && !u.id.equals(except)) {
                l.add(u);
                info.put(u.id, buyerInfo(u));
            }
        }
        l.sort((x, y) -> {
            int c = info.get(y.id).optInt("completed_order_quantity") - info.get(x.id).optInt("completed_order_quantity");
            return c != 0 ? c : Double.compare(info.get(y.id).optDouble("score"), info.get(x.id).optDouble("score"));
        });
        return l;
    }

    // ---- Wallet.* ----

    BigDecimal[] balance(User u) {
        BigDecimal available = seedBalance.containsKey(u.id) ? seedBalance.get(u.id) : BigDecimal.ZERO;
        BigDecimal unsettled = BigDecimal.ZERO;
        for (JSONObject ord : b.all("REQ_ORDER")) {
            if (!u.id.equals(ord.optString("buyer_user_id"))) {
                continue;
            }
            // 买手应得: Demands 给出 buyer_income (跑腿费 + 垫付的货款), 否则只算跑腿费
            BigDecimal c = money(ord.has("buyer_income") ? ord.optString("buyer_income") : ord.optString("paid_commission", "0"));
            String status = ord.optString("status");
            if ("DONE".equals(status)) {
                available = available.add(c);
            } else if (!Arrays.asList("CANCELED", "TALK_CANCELED", "RE_CREATED").contains(status)) {
                unsettled = unsettled.add(c);
            }
        }
        for (JSONObject w : withdrawals) {
            if (u.id.equals(w.optString("user_id"))) {
                available = available.subtract(money(w.optString("money")));
            }
        }
        return new BigDecimal[]{available, unsettled};
    }

    // 钱包明细 (完成任务的收入和提现) 或提现记录的网页, 新的在前
    String walletPage(String uid, boolean bill) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject ord : bill ? b.all("REQ_ORDER") : new ArrayList<JSONObject>()) {
            if (String.valueOf(uid).equals(ord.optString("buyer_user_id")) && "DONE".equals(ord.optString("status"))) {
                rows.add(o("time", ord.optLong("done_time"), "title", "任务收入: " + ord.optString("product_name"),
                        "money", "+" + fmt(money(ord.optString("buyer_income", "0")))));
            }
        }
        for (JSONObject w : withdrawals) {
            if (String.valueOf(uid).equals(w.optString("user_id"))) {
                rows.add(o("time", w.optLong("create_time"), "title", "提现到支付宝 " + w.optString("alipay_account"),
                        "money", "-" + w.optString("money")));
            }
        }
        rows.sort(Comparator.comparingLong((JSONObject x) -> x.optLong("time")).reversed());
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
                .append(bill ? "钱包明细" : "提现记录").append("</title></head><body><table>");
        for (JSONObject x : rows) {
            html.append("<tr><td>").append(esc(x.optString("title"))).append("</td><td>")
                    .append(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(x.optLong("time") * 1000))
                    .append("</td><td>").append(x.optString("money")).append("</td></tr>");
        }
        return html.append(rows.isEmpty() ? "<tr><td>暂无记录</td></tr>" : "").append("</table></body></html>").toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    void wallet() {
        b.page("web-app/module/walletBill.html", q -> walletPage(q.get("userId"), true));
        b.page("web-app/module/walletWithdraw.html", q -> walletPage(q.get("userId"), false));
        on("Wallet.GetDetailByUserId", r -> {
            User u = r.user();
            BigDecimal[] m = balance(u);
            return Request.ok(o("available_money", fmt(m[0]), "unsettled_money", fmt(m[1]),
                    "alipay_account", u.alipayAccount, "real_name", u.realName));
        });
        on("Wallet.Withdraw", r -> {
            User u = r.user();
            BigDecimal m = money(r.get("money", ""));
            if (m.signum() <= 0 || m.scale() > 2) {
                throw new Fail("请输入正确的金额");
            }
            if (u.alipayAccount.isEmpty()) {
                throw new Fail("请先绑定支付宝账号");
            }
            if (m.compareTo(balance(u)[0]) > 0) {
                throw new Fail("可提现金额不足");
            }
            withdrawals.add(o("withdraw_id", b.newId(), "user_id", u.id, "money", fmt(m),
                    "alipay_account", u.alipayAccount, "create_time", b.now()));
            return msg("提现申请已提交");
        });
    }

    // ---- Coupon.* ----

    void coupons() {
        on("Coupon.GetListByUserId", r -> {
            User u = r.user();
            boolean wantValid = !"HISTORICAL".equals(r.get("type"));
            JSONObject scope = scope(r);
            List<Coupon> l = newestFirst(coupons, c -> c.user.equals(u.id) && valid(c) == wantValid, c -> c.time);
            return Request.ok(timePage(r, l, c -> c.time, c -> json(c, allowed(c, scope)), "coupon_list"));
        });
        on("Coupon.HasAvailable", r -> {
            User u = r.user();
            JSONObject scope = scope(r);
            for (Coupon c : coupons) {
                if (c.user.equals(u.id) && allowed(c, scope)) {
                    return msg("有可用优惠券");
                }
            }
            throw new Fail("暂无可用优惠券");
        });
        on("Coupon.Exchange", r -> {
            User u = r.user();
            String code = need(r, "redeemCode", "请输入兑换码").toUpperCase();
            JSONObject codes = seed.getJSONObject("redeem_codes");
            if (!codes.has(code)) {
                throw new Fail("兑换码无效");
            }
            if (!redeemed.add(u.id + ":" + code)) {
                throw new Fail("该兑换码已使用");
            }
            Coupon c = grant(u, codes.getString(code));
            notice(u.id, "COUPON_ISSUE", c.id, "兑换成功, " + c.category.getString("name") + "已放入卡券", null);
            return msg("兑换成功");
        });
        on("Coupon.Receive", r -> {
            User u = r.user();
            if (!"OPEN_APP".equals(r.get("type")) || openAppGranted.contains(u.id)) {
                throw new Fail("没有可领取的优惠券");
            }
            openAppGranted.add(u.id);
            JSONObject act = seed.getJSONObject("open_app");
            JSONArray cats = act.getJSONArray("categories");
            JSONArray list = new JSONArray();
            for (int i = 0; i < cats.length(); i++) {
                Coupon c = grant(u, cats.getString(i));
                list.put(json(c, allowed(c, null)));
            }
            notice(u.id, "COUPON_ISSUE", "", act.getString("receive_title"), null);
            return Request.ok(o("coupon_activity", o("receive_title", act.getString("receive_title"),
                    "receive_content", act.getString("receive_content")), "coupon_list", list));
        });
        // 内部接口: 支付时用掉一张券 (app 不调用)
        on("Coupon.Use", r -> {
            User u = r.user();
            Coupon c = null;
            for (Coupon x : coupons) {
                if (x.id.equals(r.get("couponId")) && x.user.equals(u.id)) {
                    c = x;
                }
            }
            if (c == null) {
                throw new Fail("优惠券不存在");
            }
            if (!allowed(c, null)) {
                throw new Fail("优惠券不可用");
            }
            c.mixNo = r.get("mixNo", r.get("reqOrderId", r.get("orderId", "USED")));
            return Request.ok(o("coupon_id", Integer.parseInt(c.id), "discount_money", c.category.getString("discount_money"),
                    "category", c.category));
        });
    }

    Coupon grant(User u, String categoryKey) throws JSONException {
        JSONObject cat = seed.getJSONObject("coupon_categories").getJSONObject(categoryKey);
        Coupon c = new Coupon();
        c.id = b.newId();
        c.user = u.id;
        c.category = o("name", cat.getString("name"), "discount_money", cat.getString("discount_money"),
                "discount_type", cat.getString("discount_type"), "threshold_money", cat.getString("threshold_money"),
                "usage_scenario", cat.getString("usage_scenario"));
        c.time = c.start = b.now();
        c.end = c.start + cat.optLong("valid_days", 30) * 86400;
        coupons.add(c);
        return c;
    }

    boolean valid(Coupon c) {
        return c.mixNo.isEmpty() && !c.disabled && c.end >= b.now();
    }

    // 范围: {scenarios:[...], amount}; null = 不限
    JSONObject scope(Request r) {
        int qty = Math.max(1, r.getInt("quantity", 1));
        String scenario = r.get("usageScenario");
        BigDecimal amount;
        if (!r.get("secKillId", "").isEmpty()) {
            amount = price(b.find("SECKILL", r.get("secKillId")), "sec_kill_price", "price").multiply(BigDecimal.valueOf(qty));
            scenario = "GOODS";
        } else if (!r.get("goodsId", "").isEmpty()) {
            amount = price(b.find("GOODS", r.get("goodsId")), "price").multiply(BigDecimal.valueOf(qty));
            scenario = "GOODS";
        } else if (!r.get("reqOrderId", "").isEmpty()) {
            amount = price(b.find("REQ_ORDER", r.get("reqOrderId")), "should_pay_remain_money", "total_price");
            scenario = "REQUIREMENT";
        } else if (scenario != null) {
            amount = BigDecimal.ZERO;
        } else {
            return null;
        }
        return o("scenario", scenario, "amount", fmt(amount));
    }

    static BigDecimal price(JSONObject item, String... keys) {
        for (String k : keys) {
            if (item != null && item.has(k) && !item.isNull(k)) {
                return money(item.optString(k));
            }
        }
        return BigDecimal.ZERO;
    }

    boolean allowed(Coupon c, JSONObject scope) {
        if (!valid(c) || c.start > b.now()) {
            return false;
        }
        if (scope == null) {
            return true;
        }
        String usage = c.category.optString("usage_scenario");
        if (!usage.equals("COMMON") && !usage.equals(scope.optString("scenario"))) {
            return false;
        }
        return !"WITH_THRESHOLD".equals(c.category.optString("discount_type"))
                || money(scope.optString("amount")).compareTo(money(c.category.optString("threshold_money"))) >= 0;
    }

    JSONObject json(Coupon c, boolean allowed) {
        return o("coupon_id", Integer.parseInt(c.id), "category", c.category, "start_time", c.start, "end_time", c.end,
                "mix_no", c.mixNo, "is_disable", c.disabled ? "1" : "0", "is_allow_use", allowed);
    }

    // ---- Config, Banner, Buyer, Invite, Suggestion, Report, Express, Favorite ----

    void content() {
        on("Config.GetList", r -> {
            JSONArray src = seed.getJSONArray("configs"), info = new JSONArray();
            for (int i = 0; i < src.length(); i++) {
                JSONObject c = src.getJSONObject(i);
                info.put(o("name", c.getString("name"), "configs", c.getJSONArray("configs").toString()));
            }
            return Request.ok(info);
        });
        JSONObject banners = seed.optJSONObject("banners");
        on("Banner.GetTopList_V2", r -> Request.ok(o("banner_top_list", banners.getJSONArray("banner_top_list"),
                "banner_topic_list", banners.getJSONArray("banner_topic_list"))));
        on("Banner.GetTopList", r -> Request.ok(o("banner_top_list", banners.getJSONArray("banner_top_list"))));
        on("Banner.GetMixList", r -> Request.ok(o("banner_mix_list", banners.getJSONArray("banner_mix_list"))));
        on("Banner.GetBuyerList", r -> {
            String viewer = viewer(r);
            return Request.ok(page(r, buyers(null), u -> {
                JSONObject bi = info(u);
                return o("user_id", u.id, "alias", u.alias, "gender", u.gender, "user_avatar", u.avatarSd,
                        "is_fans", follows(viewer, u.id), "moments_pic_url_list", momentPictures(u.id),
                        "score", bi.optString("score"), "completed_order_quantity", bi.optInt("completed_order_quantity"));
            }, "top_buyer_list", 10));
        });
        on("Buyer.GetBaseInfo", r -> {
            User u = target(r.get("userId"), "买手不存在");
            JSONObject bi = buyerInfo(u);
            return Request.ok(o("user_id", u.id, "alias", u.alias, "score", bi.getString("score"), "avatar_url", u.avatarSd,
                    "completed_order_quantity", bi.getInt("completed_order_quantity"), "gender", u.gender));
        });
        on("Buyer.GetConfig", r -> Request.ok(o("amount", buyers(null).size())));
        on("Buyer.GetList", r -> Request.ok(page(r, buyers(viewer(r)), u -> {
            JSONObject bi = info(u);
            return o("user_id", u.id, "alias", u.alias, "avatar_url", u.avatarSd, "score", bi.optString("score"),
                    "completed_order_quantity", bi.optInt("completed_order_quantity"), "gender", u.gender);
        }, "buyer_list", 20)));
        on("Buyer.IsAllowApply", r -> {
            if (r.user().buyer()) {
                throw new Fail("您已经是买手了");
            }
            return msg("可以申请");
        });
        on("Buyer.Subscribe", r -> {
            User u = r.user();
            int s = r.getInt("isSubscribe", -1);
            if (s != 0 && s != 1) {
                throw new Fail("参数错误");
            }
            u.subscribed = s == 1;
            return msg(u.subscribed ? "已开启新订单提醒" : "已关闭新订单提醒");
        });
        on("Invite.GetActivity", r -> {
            r.user();
            JSONObject inv = seed.getJSONObject("invite");
            return Request.ok(o("id", inv.get("id"), "reward_rules_url", inv.getString("reward_rules_url")));
        });
        on("Invite.Share", r -> {
            User u = r.user();
            if (!seed.getJSONObject("invite").getString("id").equals(r.get("activityId"))) {
                throw new Fail("活动不存在");
            }
            shares.add(o("user_id", u.id, "activity_id", r.get("activityId"), "create_time", b.now()));
            return msg("分享成功");
        });
        on("Suggestion.Add", r -> {
            User u = r.user();
            suggestions.add(o("user_id", u.id, "suggestion", need(r, "suggestion", "请先填写"), "create_time", b.now()));
            return msg("感谢您的反馈");
        });
        on("Report.Add", r -> {
            User u = r.user();
            reports.add(o("user_id", u.id, "type", need(r, "type", "举报类型错误"), "mix_id", need(r, "mixId", "举报对象不存在"),
                    "reason", r.get("reason", ""), "create_time", b.now()));
            return msg("举报成功");
        });
        on("Express.LogisticCodeDistinguish", r -> {
            String no = need(r, "logisticCode", "请输入快递单号");
            JSONArray shippers = seed.getJSONArray("shippers");
            for (int i = 0; i < shippers.length(); i++) {
                JSONObject s = shippers.getJSONObject(i);
                if (no.matches(s.getString("pattern"))) {
                    return Request.ok(o("ShipperName", s.getString("name"), "ShipperCode", s.getString("code"),
                            "LogisticCode", no));
                }
            }
            throw new Fail("无法识别该快递单号");
        });
        on("Express.Query", r -> {
            String code = r.get("shipperCode", ""), no = r.get("logisticCode", "");
            JSONArray traces = seed.getJSONObject("express_tracks").optJSONArray(code + ":" + no);
            if (traces == null) {
                throw new Fail("暂无物流信息");
            }
            return Request.ok(o("ShipperCode", code, "LogisticCode", no, "traces", traces));
        });
        favorites();
    }

    // lambda 里不能抛 JSONException
    JSONObject info(User u) {
        try {
            return buyerInfo(u);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    JSONArray momentPictures(String userId) {
        List<JSONObject> l = ofUser(b.all("MOMENTS"), userId);
        l.sort((x, y) -> Long.compare(y.optLong("publish_time"), x.optLong("publish_time")));
        JSONArray a = new JSONArray();
        for (JSONObject m : l) {
            JSONArray p = m.optJSONArray("picture_url_list");
            for (int i = 0; p != null && i < p.length() && a.length() < 3; i++) {
                a.put(p.optString(i));
            }
        }
        return a;
    }

    List<Fav> favsOf(String user) {
        return newestFirst(favs, f -> f.user.equals(user), f -> f.time);
    }

    void favorites() {
        on("Favorite.Add", r -> {
            User u = r.user();
            String type = r.get("type", ""), mix = need(r, "mixId", "收藏对象不存在");
            if (!type.equals("GOODS") && !type.equals("REQUIREMENT")) {
                throw new Fail("收藏类型错误");
            }
            JSONObject item = b.find(type, mix);
            if (item == null) {
                throw new Fail("收藏对象不存在");
            }
            for (Fav f : favs) {
                if (f.user.equals(u.id) && f.type.equals(type) && f.mix.equals(mix)) {
                    return msg("收藏成功");
                }
            }
            Fav f = new Fav();
            f.user = u.id;
            f.type = type;
            f.mix = mix;
            f.time = b.now();
            f.snapshot = item;
            favs.add(f);
            return msg("收藏成功");
        });
        on("Favorite.Remove", r -> {
            User u = r.user();
            String type = r.get("type", ""), mix = r.get("mixId", "");
            if (!favs.removeIf(f -> f.user.equals(u.id) && f.type.equals(type) && f.mix.equals(mix))) {
                favs.removeIf(f -> f.user.equals(u.id) && f.mix.equals(mix));
            }
            return msg("已取消收藏");
        });
        on("Favorite.GetListByUserId", r -> {
            User u = r.user();
            String type = r.get("type", "ALL");
            List<Fav> l = new ArrayList<>();
            for (Fav f : favsOf(u.id)) {
                if (type.equals("ALL") || type.equals(f.type)) {
                    l.add(f);
                }
            }
            return Request.ok(page(r, l, this::json, "favorites", 20));
        });
    }

    JSONObject json(Fav f) {
        JSONObject item = b.find(f.type, f.mix);
        JSONObject src = item == null ? f.snapshot : item;
        JSONObject jo = o("type", f.type, "mix_id", f.mix, "is_disable", item == null ? 1 : 0, "is_favorite", true,
                "create_time", f.time, "product_name", src.optString("product_name", src.optString("name")));
        try {
            if (f.type.equals("GOODS")) {
                JSONArray pics = src.optJSONArray("pictures");
                if (pics == null) {
                    pics = new JSONArray();
                    JSONArray urls = src.optJSONArray("picture_url_list");
                    for (int i = 0; urls != null && i < urls.length(); i++) {
                        pics.put(o("picture_url", urls.optString(i)));
                    }
                    if (pics.length() == 0 && src.has("picture_url")) {
                        pics.put(o("picture_url", src.optString("picture_url")));
                    }
                }
                jo.put("pictures", pics);
            } else {
                for (String k : new String[]{"alias", "avatar_url", "post_user_id", "follow_people_amount", "region"}) {
                    jo.put(k, src.optString(k));
                }
                jo.put("picture_url_list", src.has("picture_url_list") ? src.get("picture_url_list") : new JSONArray());
                jo.put("picture_info_list", src.has("picture_info_list") ? src.get("picture_info_list") : new JSONArray());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return jo;
    }

    // ---- ShippingAddress.* ----

    Address address(String id) {
        for (Address a : addresses) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    String region(String code) {
        return code == null ? null : regions.get(code);
    }

    // 地区码 -> 名称, 与 app 的 assets/regions.txt 同一份 (P/C/A,编号,名称[,上级编号])
    private void loadRegions() throws IOException {
        File f = new File(System.getProperty("backend.regions", "src/main/assets/regions.txt"));
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                String[] x = line.split(",");
                regions.put(x[1], x[2]);
            }
        }
    }

    // 地区码 -> 名称, 校验并写进地址
    void fill(Address a, Request r) throws Fail {
        a.receiver = need(r, "receiver", "请填写收货人");
        a.mobile = need(r, "mobile", "请填写手机号");
        a.street = need(r, "shippingAddress", "请填写详细地址");
        a.province = r.get("provinceId", "");
        a.city = r.get("cityId", "");
        a.district = r.get("districtId", "0");
        if (region(a.province) == null || region(a.city) == null
                || !(a.district.isEmpty() || a.district.equals("0") || region(a.district) != null)) {
            throw new Fail("请选择正确的所在地区");
        }
    }

    JSONObject json(Address a) {
        String district = region(a.district);
        return o("shipping_address_id", a.id, "user_id", a.user, "receiver", a.receiver, "mobile", a.mobile,
                "province", region(a.province), "city", region(a.city), "district", district == null ? "" : district,
                "shipping_address", a.street, "province_id", a.province, "city_id", a.city, "district_id", a.district,
                "is_default", a.isDefault ? "1" : "0");
    }

    void addresses() {
        on("ShippingAddress.Add", r -> {
            User u = r.user();
            Address a = new Address();
            fill(a, r);
            a.id = b.newId();
            a.user = u.id;
            a.time = b.now();
            boolean hasDefault = false;
            for (Address x : addresses) {
                hasDefault |= x.user.equals(u.id) && x.isDefault;
            }
            a.isDefault = !hasDefault;
            addresses.add(a);
            return Request.ok(o("shipping_address_id", a.id)).put("msg", "添加成功");
        });
        on("ShippingAddress.Update", r -> {
            User u = r.user();
            Address a = address(r.get("shippingAddressId", ""));
            if (a == null || !a.user.equals(u.id)) {
                throw new Fail("地址不存在");
            }
            Address n = new Address();
            fill(n, r);
            a.receiver = n.receiver;
            a.mobile = n.mobile;
            a.street = n.street;
            a.province = n.province;
            a.city = n.city;
            a.district = n.district;
            return msg("修改成功");
        });
        on("ShippingAddress.GetListByUserId", r -> {
            User u = r.user();
            JSONArray a = new JSONArray();
            for (Address x : newestFirst(addresses, x -> x.user.equals(u.id), x -> x.isDefault ? 1 : 0)) {
                a.put(json(x));
            }
            return Request.ok(o("shipping_address_list", a));
        });
        on("ShippingAddress.GetDefaultByUserId", r -> {
            User u = r.user();
            for (Address x : addresses) {
                if (x.user.equals(u.id) && x.isDefault) {
                    return Request.ok(o("shipping_address", json(x)));
                }
            }
            return Request.ok(new JSONObject());
        });
    }

    // ---- Notice.* ----

    static String group(String type) {
        if (type.startsWith("MOMENTS_") || type.startsWith("POST_") || type.equals("USER_FOLLOW")
                || type.startsWith("REQ_COMMENT")) {
            return "MOMENTS";
        }
        if (type.startsWith("REQ_") || type.startsWith("GOODS_")) {
            return "MAIN";
        }
        return "NOTIFICATION";
    }

    void notice(String userId, String type, String mixId, String title, String fromUserId) {
        User from = fromUserId == null ? null : b.user(fromUserId);
        Notice n = new Notice();
        n.id = b.newId();
        n.user = userId;
        n.type = type;
        n.mix = mixId == null ? "" : mixId;
        n.title = title == null ? "" : title;
        n.avatar = from == null ? "" : from.avatarSd;
        n.time = b.now();
        notices.add(n);
    }

    int unread(String user, String group) {
        int c = 0;
        for (Notice n : notices) {
            if (n.user.equals(user) && !n.read && group(n.type).equals(group)) {
                c++;
            }
        }
        return c;
    }

    void notices() {
        on("Notice.GetListByUserId", r -> {
            User u = r.user();
            String group = r.get("type", "MAIN");
            List<Notice> l = newestFirst(notices, n -> n.user.equals(u.id) && group(n.type).equals(group), n -> n.time);
            JSONObject info = timePage(r, l, n -> n.time, n -> o("notice_id", n.id, "type", n.type, "mix_id", n.mix,
                    "title", n.title, "from_user_avatar", n.avatar, "create_time", n.time, "is_read", n.read ? "1" : "0"),
                    "notice_list");
            if (group.equals("MAIN")) {
                info.put("notification_unread_count", String.valueOf(unread(u.id, "NOTIFICATION")));
                info.put("moments_unread_count", String.valueOf(unread(u.id, "MOMENTS")));
            }
            return Request.ok(info);
        });
        on("Notice.MarkRead", r -> {
            User u = r.user();
            List<String> ids = Arrays.asList(r.get("noticeIds", "").split(","));
            String group = r.get("type");
            for (Notice n : notices) {
                if (n.user.equals(u.id) && (ids.contains(n.id) || group != null && group(n.type).equals(group))) {
                    n.read = true;
                }
            }
            return msg("成功");
        });
        on("Notice.Delete", r -> {
            User u = r.user();
            String id = r.get("noticeId", "");
            if (!notices.removeIf(n -> n.id.equals(id) && n.user.equals(u.id))) {
                throw new Fail("消息不存在");
            }
            return msg("删除成功");
        });
    }
}
