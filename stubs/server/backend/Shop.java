// Stand-in for the app's backend (not served here): goods, seckill, goods comments, goods orders, Pay.NotifyGoods, Search.Search.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class Shop {

    static class Goods {
        String id, name, brief, slogan1, slogan2, slogan3;
        double price, postage;
        int stock, allStock, disable, onSale;
        List<String> banners = new ArrayList<>(), details = new ArrayList<>();
    }

    static class SecKill {
        String id, goodsId, title;
        double price;
        int stock, allStock, disable;
        long start, end;
        Set<String> reminders = new HashSet<>();
    }

    static class GComment {
        String id, goodsId, parentId = "0", userId, replyToUserId = "", content;
        long time;
        Set<String> likes = new LinkedHashSet<>();
    }

    static class Order {
        String id, no, userId, goodsId, secKillId = "", status, couponId = "0", couponTitle = "";
        String receiver = "", mobile = "", address = "", expressCompany = "", trackingNumber = "";
        int count;
        double unit, postage, discount, should, paid;
        long time;
        boolean deleted;
    }

    final Backend b;
    final long started;
    final Map<String, Goods> goods = new LinkedHashMap<>();
    final Map<String, SecKill> secKills = new LinkedHashMap<>();
    final Map<String, GComment> gComments = new LinkedHashMap<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final List<JSONObject> topics = new ArrayList<>();
    Feed feed;

    Shop(Backend b) {
        this.b = b;
        this.started = b.now();
    }

    public static void install(Backend b) {
        Shop p = new Shop(b);
        try {
            p.load(b.data("seed-goods.json"));
        } catch (JSONException e) {
            throw new IllegalStateException("seed-goods.json: " + e.getMessage(), e);
        }
        p.feed = new Feed(p);
        p.registerAll();
        p.feed.registerAll();
    }

    // ---------- small helpers ----------

    static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    static double num(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static boolean guestId(String id) {
        return empty(id) || "2".equals(id);
    }

    /** the viewer of a read: the userId param, else the Uid header; "" for a guest */
    static String viewer(Request r) {
        String v = r.get("userId", r.uid);
        return guestId(v) ? "" : v;
    }

    static String alias(Backend b, String uid) {
        User u = uid == null ? null : b.user(uid);
        return u == null || u.alias == null ? "" : u.alias;
    }

    static String avatar(Backend b, String uid) {
        User u = uid == null ? null : b.user(uid);
        return u == null || u.avatarSd == null ? "" : u.avatarSd;
    }

    /** registers a service; the core runs every call under its one lock */
    void reg(String name, Svc s) {
        b.register(name, r -> {
            try {
                return s.call(r);
            } catch (JSONException e) {
                throw new Fail(e.getMessage());
            }
        });
    }

    interface Svc {
        JSONObject call(Request r) throws Fail, JSONException;
    }

    /**
     * maxTime paging over a newest-first list: cutoff = maxTime, or now when "0"; puts max_time into info.
     */
    static <T> List<T> page(Backend b, Request r, List<T> newestFirst, ToLongFunction<T> time, JSONObject info)
            throws JSONException {
        String maxTime = r.get("maxTime", "0");
        long cutoff = empty(maxTime) || "0".equals(maxTime) ? b.now() : (long) num(maxTime);
        info.put("max_time", String.valueOf(cutoff));
        List<T> in = new ArrayList<>();
        for (T t : newestFirst) {
            if (time.applyAsLong(t) <= cutoff) in.add(t);
        }
        return slice(r, in, 10);
    }

    static <T> List<T> slice(Request r, List<T> all, int defSize) {
        int page = Math.max(1, r.getInt("currentPage", 1));
        int size = Math.max(1, r.getInt("pageSize", defSize));
        int from = Math.min(all.size(), (page - 1) * size);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    static JSONArray arr(List<String> l) {
        JSONArray a = new JSONArray();
        for (String s : l) a.put(s);
        return a;
    }

    // ---------- seed ----------

    void load(JSONObject seed) throws JSONException {
        JSONArray goodsSeed = seed.getJSONArray("goods");
        for (int i = 0; i < goodsSeed.length(); i++) {
            JSONObject o = goodsSeed.getJSONObject(i);
            Goods g = new Goods();
            g.id = o.getString("goods_id");
            g.name = o.getString("name");
            g.brief = o.optString("brief");
            g.price = o.getDouble("price");
            g.postage = o.optDouble("postage", 0);
            g.stock = o.optInt("stock_quantity");
            g.allStock = o.optInt("all_stock_quantity", g.stock);
            g.disable = o.optInt("is_disable");
            g.onSale = o.optInt("on_sale", 1);
            g.slogan1 = o.optString("slogan_left");
            g.slogan2 = o.optString("slogan_middle");
            g.slogan3 = o.optString("slogan_right");
            JSONArray a = o.getJSONArray("banner_pictures");
            for (int k = 0; k < a.length(); k++) g.banners.add(seedPicture(a.getString(k)));
            a = o.optJSONArray("detail_pictures");
            for (int k = 0; a != null && k < a.length(); k++) g.details.add(seedPicture(a.getString(k)));
            goods.put(g.id, g);
        }
        JSONArray secKillSeed = seed.getJSONArray("sec_kill");
        for (int i = 0; i < secKillSeed.length(); i++) {
            JSONObject o = secKillSeed.getJSONObject(i);
            SecKill s = new SecKill();
            s.id = o.getString("goods_sec_kill_id");
            s.goodsId = o.getString("goods_id");
            s.title = o.getString("title");
            s.price = o.getDouble("sec_kill_price");
            s.stock = o.getInt("stock_quantity");
            s.allStock = o.optInt("all_stock_quantity", s.stock);
            s.disable = o.optInt("is_disable");
            s.start = started + o.getLong("start_offset");
            s.end = started + o.getLong("end_offset");
            secKills.put(s.id, s);
        }
        JSONArray ts = seed.optJSONArray("goods_topic");
        for (int i = 0; ts != null && i < ts.length(); i++) {
            JSONObject t = ts.getJSONObject(i);
            seedPicture(t.getString("list_image"));
            StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h2>")
                    .append(t.getString("name")).append("</h2><p>").append(t.optString("brief")).append("</p><ul>");
            JSONArray ids = t.getJSONArray("goods_ids");
            for (int k = 0; k < ids.length(); k++) {
                Goods g = goods.get(ids.getString(k));
                if (g != null) html.append("<li>").append(g.name).append(" ￥").append(money(g.price)).append("</li>");
            }
            b.store(t.getString("topic_page"), html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8),
                    "text/html; charset=utf-8");
            topics.add(t);
        }
    }

    /** stores a plain one-colour placeholder PNG under a seed key; returns its url */
    String seedPicture(String key) {
        int[] palette = {0xE57373, 0x64B5F6, 0x81C784, 0xFFB74D, 0xBA68C8, 0x4DB6AC};
        b.store(key, png(palette[Math.abs(key.hashCode() % palette.length)], 120, 120), "image/png");
        return b.objectUrl(key);
    }

    static byte[] png(int rgb, int w, int h) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    raw.write(rgb >> 16 & 0xff);
                    raw.write(rgb >> 8 & 0xff);
                    raw.write(rgb & 0xff);
                }
            }
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            DeflaterOutputStream d = new DeflaterOutputStream(z);
            d.write(raw.toByteArray());
            d.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2);
            chunk(out, "IHDR", ihdr.put(new byte[3]).array());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---------- JSON shapes ----------

    /** goods without viewer fields (also what "GOODS" provides to the other classes) */
    JSONObject goodsBase(Goods g) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("goods_id", g.id);
        o.put("name", g.name);
        o.put("product_name", g.name);
        o.put("brief", g.brief);
        o.put("price", money(g.price));
        o.put("sec_kill_price", money(g.price));
        o.put("postage", money(g.postage));
        o.put("stock_quantity", g.stock);
        o.put("all_stock_quantity", g.allStock);
        o.put("is_sold_out", g.stock <= 0 ? "1" : "0");
        o.put("is_disable", g.disable);
        o.put("slogan_left", g.slogan1);
        o.put("slogan_middle", g.slogan2);
        o.put("slogan_right", g.slogan3);
        o.put("banner_picture_list", arr(g.banners));
        o.put("detail_picture_list", arr(g.details));
        String first = g.banners.isEmpty() ? "" : g.banners.get(0);
        o.put("picture_url", first);
        o.put("pictures", new JSONArray().put(new JSONObject().put("picture_url", first)));
        return o;
    }

    /** the GOODS ids that user holds as favourites (Accounts' store) */
    Set<String> favs(String uid) {
        Set<String> s = new HashSet<>();
        for (JSONObject f : b.all("FAVORITE")) {
            if (f.optString("user_id").equals(uid) && "GOODS".equals(f.optString("type"))) s.add(f.optString("mix_id"));
        }
        return s;
    }

    /** favourite count of every goods id, over all users */
    Map<String, Integer> favCounts() {
        Map<String, Integer> m = new HashMap<>();
        for (JSONObject f : b.all("FAVORITE")) {
            if ("GOODS".equals(f.optString("type"))) m.merge(f.optString("mix_id"), 1, Integer::sum);
        }
        return m;
    }

    JSONObject goodsFor(Goods g, Set<String> mine, Map<String, Integer> counts) throws JSONException {
        JSONObject o = goodsBase(g);
        o.put("favorite_count", counts.getOrDefault(g.id, 0));
        o.put("is_favorite", mine.contains(g.id));
        return o;
    }

    boolean open(SecKill s) {
        long now = b.now();
        return s.start <= now && now < s.end;
    }

    JSONObject secKillJson(SecKill s) throws JSONException {
        Goods g = goods.get(s.goodsId);
        JSONObject goodsJson = goodsBase(g);
        goodsJson.put("sec_kill_price", money(s.price));
        goodsJson.put("stock_quantity", s.stock);
        goodsJson.put("all_stock_quantity", s.allStock);
        goodsJson.put("is_sold_out", s.stock <= 0 ? "1" : "0");
        JSONObject o = new JSONObject();
        o.put("goods_sec_kill_id", s.id);
        o.put("goods_id", s.goodsId);
        o.put("title", s.title);
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        boolean later = day.format(new Date(s.start * 1000)).compareTo(day.format(new Date(b.now() * 1000))) > 0;
        o.put("top_chinese_title", later ? "明日预告" : "今日秒杀");
        o.put("top_english_title", later ? "TOMORROW" : "TODAY");
        o.put("start_time", s.start);
        o.put("end_time", s.end);
        o.put("sec_kill_price", money(s.price));
        o.put("price", money(g.price));
        o.put("stock_quantity", s.stock);
        o.put("all_stock_quantity", s.allStock);
        o.put("is_disable", s.disable == 1 || g.disable == 1 ? 1 : 0);
        o.put("goods", goodsJson);
        return o;
    }

    JSONObject commentJson(GComment c, String viewer) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", c.id);
        o.put("goods_id", c.goodsId);
        o.put("user_id", c.userId);
        o.put("user_alias", alias(b, c.userId));
        o.put("avatar_url", avatar(b, c.userId));
        o.put("content", c.content);
        o.put("create_time", c.time);
        o.put("like_count", c.likes.size());
        o.put("is_like", c.likes.contains(viewer));
        o.put("parent_comment_id", c.parentId);
        o.put("reply_to_user_id", empty(c.replyToUserId) ? "0" : c.replyToUserId);
        o.put("reply_to_user_alias", alias(b, c.replyToUserId));
        if ("0".equals(c.parentId)) {
            JSONArray sons = new JSONArray();
            for (GComment s : gComments.values()) {
                if (c.id.equals(s.parentId)) sons.put(commentJson(s, viewer));
            }
            o.put("son_comments", sons);
        }
        return o;
    }

    JSONObject orderJson(Order o) throws JSONException {
        Goods g = goods.get(o.goodsId);
        JSONObject goodsJson = goodsBase(g);
        goodsJson.put("sec_kill_price", money(o.unit));
        goodsJson.put("postage", money(o.postage));
        JSONObject j = new JSONObject();
        j.put("goods_order_id", o.id);
        j.put("order_id", o.id);
        j.put("type", "GOODS");
        j.put("order_no", o.no);
        j.put("user_id", o.userId);
        j.put("status", o.status);
        j.put("goods_id", o.goodsId);
        j.put("goods_sec_kill_id", o.secKillId);
        j.put("goods", goodsJson);
        j.put("product_name", g.name);
        j.put("picture_url", g.banners.isEmpty() ? "" : g.banners.get(0));
        j.put("purchase_quantity", o.count);
        j.put("should_pay_money", money(o.should));
        j.put("paid_money", money(o.paid));
        j.put("receiver", o.receiver);
        j.put("receiver_mobile", o.mobile);
        j.put("shipping_address", o.address);
        j.put("express_company", o.expressCompany);
        j.put("tracking_number", o.trackingNumber);
        j.put("discount_title", o.couponTitle);
        j.put("coupon_id", (int) num(o.couponId));
        j.put("coupon", new JSONObject().put("coupon_id", (int) num(o.couponId))
                .put("category", new JSONObject().put("name", o.couponTitle).put("discount_money", money(o.discount))));
        j.put("create_time", o.time);
        return j;
    }

    Goods goodsOf(String id) throws Fail {
        Goods g = id == null ? null : goods.get(id);
        if (g == null) throw new Fail(2, "商品不存在");
        return g;
    }

    SecKill secKillOf(String id) throws Fail {
        SecKill s = id == null ? null : secKills.get(id);
        if (s == null) throw new Fail(2, "秒杀活动不存在");
        return s;
    }

    Order myOrder(Request r) throws Fail {
        User u = r.user();
        Order o = orders.get(r.get("orderId", ""));
        if (o == null || o.deleted || !o.userId.equals(u.id)) throw new Fail(2, "订单不存在");
        return o;
    }

    // ---------- services ----------

    interface Shape<T> {
        JSONObject of(T t) throws JSONException;
    }

    /** offers one of this class's stores to the other classes: items passing `live`, as `shape` makes them, newest last */
    <T> void provide(String type, Map<String, T> store, Predicate<T> live, Shape<T> shape) {
        b.provide(type, id -> {
            T t = id == null ? null : store.get(id);
            try {
                return t == null || !live.test(t) ? null : shape.of(t);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }, () -> {
            List<JSONObject> l = new ArrayList<>();
            try {
                for (T t : store.values()) if (live.test(t)) l.add(shape.of(t));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return l;
        });
    }

    void registerAll() {
        provide("GOODS", goods, g -> g.disable == 0, this::goodsBase);
        provide("SECKILL", secKills, s -> true, this::secKillJson);
        provide("GOODS_ORDER", orders, o -> !o.deleted, this::orderJson);

        reg("Goods_Goods.GetList", r -> {
            JSONArray a = new JSONArray();
            for (Goods g : goods.values()) {
                if (g.disable == 0 && g.onSale == 1) a.put(goodsBase(g));
            }
            return Request.ok(new JSONObject().put("goods_list", a));
        });

        reg("Goods_Goods.GetDetailById", r -> {
            Goods g = goodsOf(r.get("goodsId"));
            String v = viewer(r);
            return Request.ok(new JSONObject().put("goods", goodsFor(g, favs(v), favCounts())));
        });

        reg("Goods_SecKill.GetList", r -> {
            List<SecKill> l = new ArrayList<>();
            for (SecKill s : secKills.values()) {
                if (s.disable == 0 && goods.get(s.goodsId).disable == 0 && b.now() < s.end) l.add(s);
            }
            l.sort((x, y) -> Long.compare(x.start, y.start));
            JSONArray a = new JSONArray();
            for (SecKill s : l) a.put(secKillJson(s));
            return Request.ok(new JSONObject().put("sec_kill_list", a));
        });

        reg("Goods_SecKill.GetDetailById", r -> {
            SecKill s = secKillOf(r.get("secKillId"));
            String v = viewer(r);
            JSONObject info = secKillJson(s);
            JSONObject goodsJson = info.getJSONObject("goods");
            goodsJson.put("favorite_count", favCounts().getOrDefault(s.goodsId, 0));
            goodsJson.put("is_favorite", favs(v).contains(s.goodsId));
            info.put("is_has_reminder", s.reminders.contains(v));
            return Request.ok(info);
        });

        // The reminder notice is left at once (no scheduler here); its title names the start time.
        reg("Goods_SecKill.AddReminder", r -> {
            User u = r.user();
            SecKill s = secKillOf(r.get("secKillId"));
            if (b.now() >= s.start) throw new Fail("秒杀已开始，无需提醒");
            if (!s.reminders.add(u.id)) throw new Fail("已设置过提醒");
            String when = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA).format(new Date(s.start * 1000));
            b.notice(u.id, "GOODS_SEC_KILL_START_REMIND", s.goodsId,
                    "您关注的秒杀「" + s.title + "」将于" + when + "开始", "");
            return new JSONObject().put("msg", "设置提醒成功");
        });

        reg("Goods_Comment.GetListByGoodsId", r -> {
            String v = viewer(r);
            String gid = r.get("goodsId", "0");
            GComment target = gComments.get(r.get("commentId", ""));
            if ((empty(gid) || "0".equals(gid)) && target != null) gid = target.goodsId;
            List<GComment> tops = new ArrayList<>();
            int total = 0;
            for (GComment c : gComments.values()) {
                if (!c.goodsId.equals(gid)) continue;
                total++;
                if ("0".equals(c.parentId)) tops.add(0, c);
            }
            JSONObject info = new JSONObject();
            JSONArray a = new JSONArray();
            for (GComment c : page(b, r, tops, c -> c.time, info)) a.put(commentJson(c, v));
            info.put("comments", a);
            info.put("max_count", total);
            info.put("comment_count", total);
            info.put("goods_id", goods.containsKey(gid) ? gid : "0");
            return Request.ok(info);
        });

        reg("Goods_Comment.Add", r -> {
            User u = r.user();
            Goods g = goodsOf(r.get("goodsId"));
            String content = r.get("content", "").trim();
            if (content.isEmpty()) throw new Fail("评论内容不能为空");
            GComment c = new GComment();
            c.id = b.newId();
            c.goodsId = g.id;
            c.userId = u.id;
            c.content = content;
            c.time = b.now();
            String pid = r.get("parentComId", "0");
            if (!empty(pid) && !"0".equals(pid)) {
                GComment parent = gComments.get(pid);
                if (parent == null || !parent.goodsId.equals(g.id)) throw new Fail("回复的评论不存在");
                GComment to = gComments.get(r.get("replyComId", ""));
                if (to == null || !to.goodsId.equals(g.id)) to = parent;
                c.parentId = "0".equals(parent.parentId) ? parent.id : parent.parentId;
                c.replyToUserId = to.userId;
            }
            gComments.put(c.id, c);
            return Request.ok(commentJson(c, u.id));
        });

        reg("Goods_Comment.Delete", r -> {
            User u = r.user();
            GComment c = gComments.get(r.get("commentId", ""));
            if (c == null) throw new Fail("评论不存在");
            if (!c.userId.equals(u.id)) throw new Fail("只能删除自己的评论");
            gComments.remove(c.id);
            gComments.values().removeIf(s -> c.id.equals(s.parentId));
            return new JSONObject().put("msg", "删除成功");
        });

        reg("Goods_Comment.Like", r -> likeComment(r, true));
        reg("Goods_Comment.Unlike", r -> likeComment(r, false));

        reg("Goods_Order.GetList", r -> {
            User u = r.user();
            String type = r.get("type", "ALL");
            List<Order> l = new ArrayList<>();
            for (Order o : orders.values()) {
                if (o.userId.equals(u.id) && !o.deleted && ("ALL".equals(type) || o.status.equals(type))) l.add(0, o);
            }
            int size = Math.max(1, r.getInt("pageSize", 10));
            JSONArray a = new JSONArray();
            for (Order o : slice(r, l, 10)) a.put(orderJson(o));
            return Request.ok(new JSONObject().put("order_list", a).put("max_page", (l.size() + size - 1) / size));
        });

        reg("Goods_Order.GetDetailById", r -> Request.ok(orderJson(myOrder(r))));

        reg("Goods_Order.ConfirmReceipt", r -> {
            Order o = myOrder(r);
            if (!"WAIT_RECEIVE".equals(o.status)) throw new Fail("当前订单状态不能确认收货");
            o.status = "DONE";
            return Request.ok(orderJson(o)).put("msg", "确认收货成功");
        });

        reg("Goods_Order.Delete", r -> {
            Order o = myOrder(r);
            if (!"WAIT_PAY".equals(o.status) && !"CLOSED".equals(o.status) && !"DONE".equals(o.status)) {
                throw new Fail("当前订单状态不能删除");
            }
            if ("WAIT_PAY".equals(o.status)) release(o);
            o.deleted = true;
            return new JSONObject().put("msg", "删除成功");
        });

        // no discount activities exist here: the row stays hidden
        reg("Goods_Order.GetDiscountInfo", r -> Request.ok(new JSONObject().put("discount_title", "").put("discount_money", "0")));

        // internal (not called by the app): the shop ships an order, as the seller's back office would
        reg("Goods_Order.Deliver", r -> {
            Order o = orders.get(r.get("orderId", ""));
            if (o == null || o.deleted) throw new Fail(2, "订单不存在");
            if (!"WAIT_DELIVER".equals(o.status)) throw new Fail("当前订单状态不能发货");
            o.expressCompany = r.get("expressCompany", "");
            o.trackingNumber = r.get("trackingNumber", "");
            o.status = "WAIT_RECEIVE";
            b.notice(o.userId, "GOODS_DELIVER", o.id, "您购买的「" + goods.get(o.goodsId).name + "」已发货", "");
            return Request.ok(orderJson(o));
        });

        reg("Pay.NotifyGoods", this::notifyGoods);

        reg("Search.Search", this::search);
    }

    JSONObject likeComment(Request r, boolean like) throws Fail, JSONException {
        User u = r.user();
        GComment c = gComments.get(r.get("commentId", ""));
        if (c == null) throw new Fail("评论不存在");
        if (like) c.likes.add(u.id);
        else c.likes.remove(u.id);
        return Request.ok(new JSONObject().put("like_count", c.likes.size()).put("is_like", like));
    }

    /** gives an unpaid order's reserved stock back */
    void release(Order o) {
        SecKill s = secKills.get(o.secKillId);
        if (s != null) s.stock += o.count;
        else goods.get(o.goodsId).stock += o.count;
    }

    JSONObject notifyGoods(Request r) throws Fail, JSONException {
        User u = r.user();
        boolean paid = "1".equals(r.get("paid", "0"));
        String oid = r.get("orderId", "");
        if (!empty(oid)) {
            Order o = orders.get(oid);
            if (o == null || o.deleted || !o.userId.equals(u.id)) throw new Fail(2, "订单不存在");
            if (!"WAIT_PAY".equals(o.status)) throw new Fail("订单当前状态不能支付");
            if (paid) {
                o.status = "WAIT_DELIVER";
                o.paid = o.should;
            }
            return Request.ok(new JSONObject().put("goods_order_id", o.id)).put("msg", paid ? "支付成功" : "尚未支付");
        }
        int count = r.getInt("goodCount", 1);
        if (count < 1) throw new Fail("购买数量有误");
        Order o = new Order();
        String sid = r.get("secKillId", "");
        Goods g;
        if (!empty(sid)) {
            SecKill s = secKillOf(sid);
            if (s.disable == 1 || !open(s)) throw new Fail("不在秒杀时间内");
            if (s.stock < count) throw new Fail("库存不足");
            g = goodsOf(s.goodsId);
            s.stock -= count;
            o.secKillId = s.id;
            o.unit = s.price;
        } else {
            g = goodsOf(r.get("goodsId"));
            if (g.disable == 1 || g.onSale != 1) throw new Fail("商品已下架");
            if (g.stock < count) throw new Fail("库存不足");
            g.stock -= count;
            o.unit = g.price;
        }
        o.goodsId = g.id;
        o.count = count;
        o.id = b.newId();
        o.time = b.now();
        o.no = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(o.time * 1000)) + o.id;
        try {
            JSONObject addr = b.find("ADDRESS", r.get("adressId", ""));
            if (addr == null || !u.id.equals(addr.optString("user_id", u.id))) throw new Fail("请选择收货地址");
            o.receiver = addr.optString("receiver");
            o.mobile = addr.optString("mobile");
            o.address = addr.optString("province") + addr.optString("city") + addr.optString("district")
                    + addr.optString("shipping_address");
            String cid = r.get("coupon_id", "");
            if (!empty(cid) && !"0".equals(cid)) {
                JSONObject c = usableCoupon(u.id, cid, o.secKillId, g.id, count);
                if (c == null) throw new Fail("优惠券不可用");
                Map<String, String> p = new HashMap<>();
                p.put("couponId", cid);
                p.put("mixNo", o.no);
                JSONObject used = b.invoke("Coupon.Use", u.id, p);
                if (used.optInt("code") != 0) throw new Fail(used.optString("msg", "优惠券不可用"));
                o.couponId = cid;
                o.couponTitle = c.getJSONObject("category").optString("name");
                o.discount = num(c.getJSONObject("category").optString("discount_money"));
            }
        } catch (Fail f) {
            release(o);
            throw f;
        }
        o.userId = u.id;
        o.postage = g.postage;
        o.should = Math.max(0, Math.round((o.unit * count + o.postage - o.discount) * 100) / 100.0);
        o.status = paid ? "WAIT_DELIVER" : "WAIT_PAY";
        o.paid = paid ? o.should : 0;
        orders.put(o.id, o);
        return Request.ok(new JSONObject().put("goods_order_id", o.id).put("should_pay_money", money(o.should)))
                .put("msg", paid ? "支付成功" : "订单已创建，待付款");
    }

    /** the caller's coupon cid if Accounts allows it for this purchase, else null */
    JSONObject usableCoupon(String uid, String cid, String secKillId, String goodsId, int count) throws JSONException {
        Map<String, String> p = new HashMap<>();
        p.put("userId", uid);
        p.put("type", "VALID");
        p.put("currentPage", "1");
        p.put("pageSize", "100000");
        p.put("maxTime", "0");
        p.put("quantity", String.valueOf(count));
        if (!empty(secKillId)) p.put("secKillId", secKillId);
        else p.put("goodsId", goodsId);
        JSONObject d = b.invoke("Coupon.GetListByUserId", uid, p);
        JSONObject info = d.optJSONObject("info");
        JSONArray a = info == null ? null : info.optJSONArray("coupon_list");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject c = a.getJSONObject(i);
            if (cid.equals(c.optString("coupon_id")) && c.optBoolean("is_allow_use", false)) return c;
        }
        return null;
    }

    // ---------- Search.Search ----------

    static boolean has(String text, String key) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(key);
    }

    JSONObject search(Request r) throws Fail, JSONException {
        String v = viewer(r);
        String key = r.get("keyword", "").trim().toLowerCase(Locale.ROOT);
        String cat = r.get("category", "");
        boolean all = empty(cat);
        String maxTime = r.get("maxTime", "0");
        long cutoff = empty(maxTime) || "0".equals(maxTime) ? b.now() : (long) num(maxTime);
        JSONObject info = new JSONObject();

        if (all || "GOODS".equals(cat)) {
            Set<String> mine = favs(v);
            Map<String, Integer> counts = favCounts();
            List<Goods> hits = new ArrayList<>(), rec = new ArrayList<>();
            for (Goods g : goods.values()) {
                if (g.disable == 1 || g.onSale != 1) continue;
                if (has(g.name, key) || has(g.brief, key)) hits.add(g);
                else rec.add(g);
            }
            JSONArray a = new JSONArray(), ra = new JSONArray();
            for (Goods g : slice(r, hits, 20)) a.put(goodsFor(g, mine, counts));
            for (Goods g : rec.subList(0, Math.min(6, rec.size()))) ra.put(goodsFor(g, mine, counts));
            info.put("goods", new JSONObject().put("max_count", hits.size()).put("max_time", String.valueOf(cutoff))
                    .put("goods_list", a).put("recommendations", ra));
            JSONArray ts = new JSONArray();
            for (JSONObject t : topics) {
                if (!has(t.optString("name"), key) && !has(t.optString("brief"), key)) continue;
                JSONArray goodsList = new JSONArray();
                JSONArray ids = t.getJSONArray("goods_ids");
                for (int i = 0; i < ids.length(); i++) {
                    Goods g = goods.get(ids.getString(i));
                    if (g != null) goodsList.put(goodsFor(g, mine, counts));
                }
                ts.put(new JSONObject().put("name", t.getString("name")).put("brief", t.optString("brief"))
                        .put("list_image_url", b.objectUrl(t.getString("list_image")))
                        .put("topic_url", b.objectUrl(t.getString("topic_page"))).put("goods_list", goodsList));
            }
            info.put("goods_topic", ts);
        }

        if (all || "REQUIREMENT".equals(cat)) {
            List<JSONObject> reqs = new ArrayList<>();
            for (JSONObject q : b.all("REQUIREMENT")) {
                if (q.optInt("is_disable") == 1 || !q.optBoolean("is_share", true)) continue;
                if (q.optLong("create_time") <= cutoff) reqs.add(q);
            }
            reqs.sort((x, y) -> Long.compare(y.optLong("create_time"), x.optLong("create_time")));
            List<JSONObject> hits = new ArrayList<>();
            for (JSONObject q : reqs) if (has(q.optString("product_name"), key)) hits.add(q);
            JSONArray a = new JSONArray(), ra = new JSONArray();
            for (JSONObject q : slice(r, hits, 20)) a.put(reqItem(q));
            for (JSONObject q : reqs.subList(0, Math.min(6, reqs.size()))) ra.put(reqItem(q));
            info.put("requirement", new JSONObject().put("max_count", hits.size()).put("max_time", String.valueOf(cutoff))
                    .put("requirement_list", a).put("recommendations", ra));
        }

        if (all || "POST".equals(cat)) {
            List<JSONObject> posts = feed.postsUpTo(cutoff, v);
            List<JSONObject> hits = new ArrayList<>();
            for (JSONObject p : posts) if (has(p.optString("post_title"), key)) hits.add(p);
            List<JSONObject> rec = new ArrayList<>(posts);
            rec.sort((x, y) -> Integer.compare(y.optInt("post_like"), x.optInt("post_like")));
            info.put("post", new JSONObject().put("max_count", hits.size()).put("max_time", String.valueOf(cutoff))
                    .put("post_list", new JSONArray(slice(r, hits, 20)))
                    .put("recommendations", new JSONArray(rec.subList(0, Math.min(6, rec.size())))));
        }

        if (all || "USER".equals(cat)) {
            List<User> hits = new ArrayList<>();
            for (User u : b.users()) {
                if (!guestId(u.id) && has(u.alias, key)) hits.add(u);
            }
            JSONArray a = new JSONArray();
            for (User u : slice(r, hits, 20)) a.put(userItem(u, v));
            info.put("user", new JSONObject().put("max_count", hits.size()).put("max_time", String.valueOf(cutoff))
                    .put("user_list", a));
        }
        return Request.ok(info);
    }

    JSONObject reqItem(JSONObject q) throws JSONException {
        String poster = q.optString("post_user_id");
        JSONObject o = new JSONObject();
        o.put("requirement_id", q.optString("requirement_id"));
        o.put("product_name", q.optString("product_name"));
        o.put("alias", q.has("alias") ? q.optString("alias") : alias(b, poster));
        o.put("avatar_url", q.has("avatar_url") ? q.optString("avatar_url") : avatar(b, poster));
        o.put("post_user_id", poster);
        o.put("follow_people_amount", q.optInt("follow_people_amount"));
        o.put("region", q.optString("region"));
        JSONArray pics = q.optJSONArray("picture_url_list");
        JSONArray infos = q.optJSONArray("picture_info_list");
        o.put("picture_url_list", pics == null ? new JSONArray() : pics);
        o.put("picture_info_list", infos == null ? new JSONArray() : infos);
        return o;
    }

    JSONObject userItem(User u, String viewer) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("user_id", u.id);
        o.put("alias", u.alias == null ? "" : u.alias);
        o.put("gender", u.gender == null ? "" : u.gender);
        o.put("avatar_sd_url", u.avatarSd == null ? "" : u.avatarSd);
        o.put("auth_type", empty(u.authType) ? "NORMAL" : u.authType);
        o.put("moments_picture_urls", feed.momentPictures(u.id, 3));
        boolean follow = false;
        for (JSONObject f : b.all("FOLLOW")) {
            follow |= f.optString("user_id").equals(viewer) && f.optString("idol_user_id").equals(u.id);
        }
        o.put("is_follow", follow);
        // a buyer's rating lives in Accounts' profile
        JSONObject bi = null;
        if ("BIG_V".equals(u.authType)) {
            Map<String, String> p = new HashMap<>();
            p.put("userId", u.id);
            p.put("targetUserId", u.id);
            JSONObject info = b.invoke("User.GetBaseInfo", u.id, p).optJSONObject("info");
            bi = info == null ? null : info.optJSONObject("buyer_info");
        }
        o.put("buyer_info", bi != null ? bi : new JSONObject().put("score", "0.0").put("completed_order_quantity", 0));
        return o;
    }
}
