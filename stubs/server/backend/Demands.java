// Stand-in for the app's backend (not served here): requirements, halls, requirement comments, order lists.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class Demands {
    static final String WAIT_REPORT_COMMISSION = "WAIT_REPORT_COMMISSION", WAIT_TALK = "WAIT_TALK",
            TALKING = "TALKING", WAIT_PAY_COMMISSION = "WAIT_PAY_COMMISSION", WAIT_PURCHASE = "WAIT_PURCHASE",
            WAIT_PAY_REMAIN_MONEY = "WAIT_PAY_REMAIN_MONEY", WAIT_DELIVER = "WAIT_DELIVER", WAIT_RECEIVE = "WAIT_RECEIVE",
            DONE = "DONE", APPLYING_FOR_CANCEL = "APPLYING_FOR_CANCEL", WAIT_CUSTOMER_SERVICE = "WAIT_CUSTOMER_SERVICE",
            TALK_CANCELED = "TALK_CANCELED", CANCELED = "CANCELED", RE_CREATED = "RE_CREATED";
    static final long QUOTE_WINDOW = 43200; // 12 h for quotes

    interface Svc { JSONObject call(Request r) throws Exception; }

    static final class Req {
        String id, name, region, post;
        boolean share;
        int disable;
        long create;
        final List<String> keys = new ArrayList<>();      // one storage key per announced photo
        final Set<String> stored = new HashSet<>();        // keys uploaded so far
        final Set<String> followers = new LinkedHashSet<>();
    }

    static final class Ord {
        String id, no, reqId, post, buyer = "", mode, region, tribe = "", status = WAIT_REPORT_COMMISSION;
        int qty;
        JSONObject addr;
        long create, update, deliverTime, doneTime, lastRemind;
        BigDecimal commission = BigDecimal.ZERO, paidCom = BigDecimal.ZERO, realPrice = BigDecimal.ZERO,
                postage = BigDecimal.ZERO, discount = BigDecimal.ZERO, paidRemain = BigDecimal.ZERO, estimate;
        boolean modified, userDel, buyerDel, userDelTalk, buyerDelTalk, tipsSent;
        String express = "", tracking = "", shipper = "";
        Double score;
        JSONArray comments = new JSONArray();
        String cancelStarter, cancelStatus, statusBeforeCancel, cancelReason, customerServiceStarter;

        BigDecimal remain() { return realPrice.add(postage); }
    }

    static final class Offer {
        String id, ord, buyer, state = "OPEN"; // OPEN, CHOSEN, LAPSED
        BigDecimal commission, estimate;
        long time;
    }

    static final class Com {
        String id, req, user, parent = "0", replyTo = "0", content;
        long time;
        final Set<String> likes = new HashSet<>();
    }

    final Backend b;
    final JSONObject seed;
    final Map<String, Req> reqs = new ConcurrentHashMap<>();
    final Map<String, Ord> ords = new ConcurrentHashMap<>();
    final Map<String, Offer> offers = new ConcurrentHashMap<>();
    final Map<String, Com> coms = new ConcurrentHashMap<>();

    private Demands(Backend b) {
        this.b = b;
        JSONObject s = null;
        try { s = b.data("seed-demands.json"); } catch (RuntimeException e) { /* no seed: empty */ }
        seed = s == null ? new JSONObject() : s;
    }

    public static void install(Backend b) {
        final Demands p = new Demands(b);
        p.requirements();
        p.comments();
        p.lists();
        DemandOrders.install(p);
        b.provide("REQUIREMENT", id -> {
            Req q = p.reqs.get(id);
            return q == null || q.disable == 1 ? null : p.reqItem(q);
        }, () -> {
            List<JSONObject> l = new ArrayList<>();
            for (Req q : p.byNewest(p.reqs.values(), x -> x.create, x -> x.id)) if (q.disable == 0) l.add(p.reqItem(q));
            return l;
        });
        b.provide("REQ_ORDER", id -> { Ord o = p.ords.get(id); return o == null ? null : p.orderRecord(o); }, () -> {
            List<JSONObject> l = new ArrayList<>();
            for (Ord o : p.byNewest(p.ords.values(), x -> x.create, x -> x.id)) l.add(p.orderRecord(o));
            return l;
        });
    }

    // ---------------------------------------------------------------- helpers

    /** Registers a service; calls of this class run one at a time. */
    void reg(String name, final Svc s) {
        b.register(name, r -> {
            synchronized (Demands.this) {
                try {
                    sweep();
                    return s.call(r);
                } catch (Fail f) {
                    throw f;
                } catch (JSONException | IllegalArgumentException e) {
                    throw new Fail("参数格式错误");
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new Fail("服务器错误");
                }
            }
        });
    }

    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(j, (String) kv[i], kv[i + 1]);
        return j;
    }

    static JSONObject put(JSONObject j, String k, Object v) {
        try {
            j.put(k, v == null ? JSONObject.NULL : v);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return j;
    }

    static JSONObject ok(Object info, String msg) {
        JSONObject j = o("info", info);
        if (msg != null) put(j, "msg", msg);
        return j;
    }

    static String m(BigDecimal v) { return v.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    /** Parses a typed amount: required, not negative, zero only when allowed; kept to two decimals. */
    static BigDecimal money(String s, String what, boolean allowZero) throws Fail {
        if (s == null || s.trim().isEmpty()) throw new Fail("请填写" + what);
        BigDecimal v;
        try {
            v = new BigDecimal(s.trim()).setScale(2, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            throw new Fail(what + "格式不正确");
        }
        if (v.signum() < 0 || (!allowZero && v.signum() == 0)) throw new Fail(what + "必须大于0");
        if (v.compareTo(new BigDecimal("10000000")) >= 0) throw new Fail(what + "过大");
        return v;
    }

    /** The viewer of a read, or null for the guest ("2" or empty). */
    static String viewer(Request r) {
        String u = r.uid;
        if (u == null || u.isEmpty() || "2".equals(u)) u = r.get("userId");
        return u == null || u.isEmpty() || "2".equals(u) ? null : u;
    }

    String alias(String uid) {
        User u = uid == null || uid.isEmpty() ? null : b.user(uid);
        return u == null || u.alias == null ? "" : u.alias;
    }

    String avatar(String uid) {
        User u = uid == null || uid.isEmpty() ? null : b.user(uid);
        if (u == null) return "";
        String a = u.avatarSd == null || u.avatarSd.isEmpty() ? u.avatarHd : u.avatarSd;
        return a == null ? "" : a;
    }

    /** Same region for the hall: the "don't know where" variants all mean 随便在哪买. */
    static String norm(String region) {
        String s = region == null ? "" : region.trim();
        return s.contains("在哪买") ? "随便在哪买" : s;
    }

    <T> List<T> byNewest(Collection<T> c, Function<T, Long> time, Function<T, String> id) {
        List<T> l = new ArrayList<>(c);
        l.sort((x, y) -> {
            int k = Long.compare(time.apply(y), time.apply(x));
            return k != 0 ? k : Long.compare(Long.parseLong(id.apply(y)), Long.parseLong(id.apply(x)));
        });
        return l;
    }

    /** A page of rows (newest first) under the maxTime cursor; pageSize 0 = all. */
    <T> JSONObject page(Request r, List<T> rows, Function<T, Long> time, Function<T, JSONObject> f, String key,
                        boolean cursor) {
        long cut = b.now();
        String maxTime = r.get("maxTime", "0");
        if (cursor && !maxTime.isEmpty() && !"0".equals(maxTime)) cut = (long) Double.parseDouble(maxTime);
        int currentPage = Math.max(1, r.getInt("currentPage", 1)), pageSize = r.getInt("pageSize", 10);
        JSONArray a = new JSONArray();
        int skip = pageSize <= 0 ? 0 : (currentPage - 1) * pageSize, n = 0;
        for (T t : rows) {
            if (cursor && time.apply(t) > cut) continue;
            if (skip > 0) { skip--; continue; }
            if (pageSize > 0 && n >= pageSize) break;
            a.put(f.apply(t));
            n++;
        }
        JSONObject info = o(key, a);
        if (cursor) put(info, "max_time", String.valueOf(cut));
        return info;
    }

    /** The photos uploaded so far, in the announced order. */
    static List<String> pics(Req q) {
        List<String> l = new ArrayList<>();
        for (String k : q.keys) if (q.stored.contains(k)) l.add(k);
        return l;
    }

    JSONArray picUrls(Req q) {
        JSONArray a = new JSONArray();
        for (String k : pics(q)) a.put(b.objectUrl(k));
        return a;
    }

    /** Picture sizes: uploads are not decoded here, so each photo gets the seed's nominal size. */
    JSONArray picInfos(Req q) {
        JSONObject size = seed.optJSONObject("picture_size");
        JSONArray a = new JSONArray();
        for (int i = 0; i < pics(q).size(); i++)
            a.put(o("width", size == null ? 400 : size.optInt("width", 400),
                    "height", size == null ? 400 : size.optInt("height", 400)));
        return a;
    }

    String firstPic(Req q) { return pics(q).isEmpty() ? "" : b.objectUrl(pics(q).get(0)); }

    int commentCount(String reqId) {
        int n = 0;
        for (Com c : coms.values()) if (c.req.equals(reqId)) n++;
        return n;
    }

    boolean fresh(Ord o) { return b.now() - o.create < QUOTE_WINDOW; }

    /** An order a buyer may still quote on, as the hall shows it to `viewer`. */
    boolean grabbable(Ord o, String viewer) {
        boolean open = WAIT_REPORT_COMMISSION.equals(o.status) || WAIT_TALK.equals(o.status);
        if (!open || o.userDel || !fresh(o)) return false;
        Req q = reqs.get(o.reqId);
        if (q == null || q.disable == 1 || o.post.equals(viewer)) return false;
        return "COMPETE".equals(o.mode) || (viewer != null && viewer.equals(o.buyer));
    }

    boolean quoted(Ord o, String uid) {
        if (uid == null) return false;
        for (Offer f : offers.values()) if (f.ord.equals(o.id) && f.buyer.equals(uid)) return true;
        return false;
    }

    /** Buyer.GetBaseInfo of Accounts (score, completed_order_quantity), {} if unknown. */
    JSONObject buyerInfo(String uid) {
        Map<String, String> q = new HashMap<>();
        q.put("userId", uid);
        JSONObject d = b.invoke("Buyer.GetBaseInfo", uid, q);
        JSONObject info = d.optInt("code", 1) == 0 ? d.optJSONObject("info") : null;
        return info == null ? new JSONObject() : info;
    }

    void notice(String to, String type, String mixId, String title, String from) {
        if (to != null && !to.isEmpty() && !to.equals(from)) b.notice(to, type, mixId, title, from);
    }

    /** Auto-confirm receipt: a tip the day before, then DONE after the seed's days. */
    void sweep() {
        long days = seed.optLong("auto_confirm_days", 7), now = b.now();
        for (Ord o : ords.values()) {
            if (!WAIT_RECEIVE.equals(o.status)) continue;
            String name = reqs.get(o.reqId).name;
            if (now - o.deliverTime >= days * 86400) {
                o.status = DONE;
                o.update = o.doneTime = now;
                notice(o.post, "REQ_AUTO_CONFIRM_RECEIPT", o.id, "「" + name + "」已自动确认收货", o.buyer);
                notice(o.buyer, "REQ_STATUS_CHANGE", o.id, "「" + name + "」已自动确认收货", o.post);
            } else if (!o.tipsSent && now - o.deliverTime >= (days - 1) * 86400) {
                o.tipsSent = true;
                notice(o.post, "REQ_AUTO_CONFIRM_RECEIPT_TIPS", o.id, "「" + name + "」将在1天后自动确认收货", o.buyer);
            }
        }
    }

    // ---------------------------------------------------------------- JSON shapes

    /** REQ_ITEM (search, favourites, follow hall) plus what other classes may need. */
    JSONObject reqItem(Req q) {
        return o("requirement_id", q.id, "product_name", q.name, "region", q.region, "post_user_id", q.post,
                "alias", alias(q.post), "avatar_url", avatar(q.post), "follow_people_amount", q.followers.size(),
                "picture_url_list", picUrls(q), "picture_info_list", picInfos(q), "picture_amount", pics(q).size(),
                "is_disable", q.disable, "is_share", q.share, "create_time", q.create,
                "comment_count", commentCount(q.id));
    }

    /** Req_Order.GetDetailById info; `full` adds what needs other classes (follow flag, tracking). */
    JSONObject orderDetail(Ord o, String viewer, boolean full) {
        Req q = reqs.get(o.reqId);
        BigDecimal remain = o.remain();
        BigDecimal due = remain.subtract(o.discount).max(BigDecimal.ZERO);
        JSONObject j = o("requirement_order_id", o.id, "requirement_id", o.reqId, "requirement_order_no", o.no,
                "post_user_id", o.post, "post_user_alias", alias(o.post), "post_user_avatar", avatar(o.post),
                "buyer_user_id", o.buyer, "buyer_user_alias", alias(o.buyer), "buyer_user_avatar", avatar(o.buyer),
                "buyer_mode", o.mode, "tribe_id", o.tribe,
                "receiver", o.addr.optString("receiver"), "receiver_mobile", o.addr.optString("mobile"),
                "province", o.addr.optString("province"), "city", o.addr.optString("city"),
                "district", o.addr.optString("district"), "shipping_address", o.addr.optString("shipping_address"),
                "quantity", o.qty, "region", o.region, "product_name", q.name,
                "picture_url_list", picUrls(q), "picture_amount", pics(q).size(),
                "create_time", o.create, "update_time", o.update,
                "requirement", o("requirement_id", q.id, "product_name", q.name, "region", o.region,
                        "picture_url_list", picUrls(q), "picture_info_list", picInfos(q),
                        "picture_amount", pics(q).size()),
                "should_pay_commission", m(o.commission), "paid_commission", m(o.paidCom),
                "real_price", m(o.realPrice), "postage", m(o.postage),
                "total_price", m(o.commission.add(remain)), "should_pay_remain_money", m(remain),
                "discount_money", m(o.discount), "real_should_pay_remain_money", m(due),
                "estimate_total_price", o.estimate == null ? null : m(o.estimate),
                "status", o.status, "is_commission_modified", o.modified,
                "is_user_delete_talk", o.userDelTalk ? "1" : "0", "is_buyer_delete_talk", o.buyerDelTalk ? "1" : "0",
                "tracking_number", o.tracking, "express_company", o.express, "shipper_code", o.shipper,
                "express_info", false, "evaluation_score", o.score, "comments", o.comments, "is_follow", false,
                "wait_grab_product_count", o.qty);
        if (APPLYING_FOR_CANCEL.equals(o.status))
            put(j, "cancel_request", o("starter_user_id", o.cancelStarter, "cancel_request_status", o.cancelStatus,
                    "current_normal_order_status", o.statusBeforeCancel, "reason", o.cancelReason));
        if (WAIT_CUSTOMER_SERVICE.equals(o.status))
            put(j, "customer_service", o("starter_user_id", o.customerServiceStarter));
        if (full) {
            for (JSONObject f : b.all("FOLLOW"))
                if (viewer != null && viewer.equals(f.optString("user_id")) && o.post.equals(f.optString("idol_user_id")))
                    put(j, "is_follow", true);
            if (!o.tracking.isEmpty() && !o.shipper.isEmpty()) {
                Map<String, String> p = new HashMap<>();
                p.put("shipperCode", o.shipper);
                p.put("logisticCode", o.tracking);
                JSONObject d = b.invoke("Express.Query", o.post, p);
                JSONObject info = d.optInt("code", 1) == 0 ? d.optJSONObject("info") : null;
                Object traces = info == null ? null : info.opt("traces");
                boolean known = traces instanceof JSONArray ? ((JSONArray) traces).length() > 0
                        : traces != null && traces != JSONObject.NULL && traces.toString().trim().length() > 2;
                if (known) put(j, "express_info", o("shipper_code", o.shipper, "traces", traces));
            }
        }
        return j;
    }

    /** REQ_ORDER for other classes (wallet, buyer profile): the detail plus deletion, times and the buyer's take. */
    JSONObject orderRecord(Ord o) {
        JSONObject j = orderDetail(o, null, false);
        BigDecimal income = CANCELED.equals(o.status) ? BigDecimal.ZERO : o.paidCom.add(o.paidRemain.signum() > 0 ? o.remain() : BigDecimal.ZERO);
        put(j, "is_user_delete", o.userDel ? "1" : "0");
        put(j, "is_buyer_delete", o.buyerDel ? "1" : "0");
        put(j, "paid_remain_money", m(o.paidRemain));
        put(j, "buyer_income", m(income));
        put(j, "deliver_time", o.deliverTime);
        put(j, "done_time", o.doneTime);
        return j;
    }

    /** A row of the mixed order lists (shopping list, search). */
    JSONObject reqRow(Ord o) {
        Req q = reqs.get(o.reqId);
        return o("type", "REQUIREMENT", "order_id", o.id, "requirement_order_id", o.id, "requirement_order_no", o.no,
                "status", o.status, "product_name", q.name, "purchase_quantity", o.qty, "quantity", o.qty,
                "picture_url", firstPic(q), "buyer_user_alias", alias(o.buyer), "post_user_alias", alias(o.post),
                "post_user_id", o.post, "buyer_user_id", o.buyer, "create_time", o.create, "tribe_id", o.tribe,
                "should_pay_commission", m(o.commission), "should_pay_remain_money", m(o.remain()),
                "region", o.region);
    }

    /** Goods order (Shop's) as a mixed-list row, or null if not the user's. */
    JSONObject goodsRow(JSONObject g, String uid) {
        if (!uid.equals(g.optString("user_id"))) return null;
        if ("1".equals(g.optString("is_delete")) || "1".equals(g.optString("is_deleted"))
                || g.optBoolean("is_delete", false) || g.optBoolean("is_deleted", false)) return null;
        JSONObject goods = g.optJSONObject("goods");
        String name = g.optString("product_name", goods == null ? "" : goods.optString("name"));
        String pic = g.optString("picture_url", "");
        if (pic.isEmpty() && goods != null) {
            JSONArray l = goods.optJSONArray("banner_picture_list");
            pic = l != null && l.length() > 0 ? l.optString(0) : goods.optString("picture_url");
        }
        String id = g.optString("goods_order_id", g.optString("order_id"));
        return o("type", "GOODS", "order_id", id, "goods_order_id", id, "order_no", g.optString("order_no"),
                "status", g.optString("status"), "product_name", name,
                "purchase_quantity", g.optString("purchase_quantity"), "picture_url", pic,
                "should_pay_money", g.optString("should_pay_money"), "paid_money", g.optString("paid_money"),
                "create_time", g.optLong("create_time"));
    }

    // ---------------------------------------------------------------- requirements and halls

    /** A new order for requirement q posted by u (not stored yet); validates the order params. */
    Ord newOrder(Request r, User u, Req q, String region) throws Fail {
        int qty = r.getInt("quantity", 0);
        if (qty < 1 || qty > 99) throw new Fail("购买数量需在1到99之间");
        JSONObject a = b.find("ADDRESS", r.get("shippingAddressId", ""));
        if (a == null || !u.id.equals(a.optString("user_id", u.id))) throw new Fail("收货地址无效，请重新选择");
        Ord o = new Ord();
        o.mode = r.get("buyerMode", "COMPETE");
        if ("ASSIGN".equals(o.mode)) {
            User by = b.user(r.get("buyerUserId", ""));
            if (by == null || !"BIG_V".equals(by.authType)) throw new Fail("指定的买手不存在");
            if (by.id.equals(u.id)) throw new Fail("不能指定自己为买手");
            o.buyer = by.id;
        } else if (!"COMPETE".equals(o.mode)) throw new Fail("下单方式不正确");
        if (region == null || region.trim().isEmpty()) throw new Fail("请选择购买地");
        o.id = b.newId();
        o.reqId = q.id;
        o.post = u.id;
        o.region = region.trim();
        o.qty = qty;
        o.addr = o("receiver", a.optString("receiver"), "mobile", a.optString("mobile"),
                "province", a.optString("province"), "city", a.optString("city"),
                "district", a.optString("district"), "shipping_address", a.optString("shipping_address"));
        o.create = o.update = b.now();
        o.no = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(o.create * 1000)) + o.id;
        return o;
    }

    /** Stores a new order and tells the poster and the buyers. */
    void publish(Ord o) {
        ords.put(o.id, o);
        String name = reqs.get(o.reqId).name;
        notice(o.post, "REQ_CREATE_SUCCESS", o.id, "您的需求「" + name + "」已发布成功", "");
        if ("ASSIGN".equals(o.mode)) {
            notice(o.buyer, "REQ_NEW_ASSIGN", o.id, "有用户指定您代购「" + name + "」", o.post);
        } else {
            for (User u : b.users())
                if ("BIG_V".equals(u.authType)) notice(u.id, "REQ_NEW_ORDER", o.id, "新订单：「" + name + "」", o.post);
        }
    }

    Req req(String id) throws Fail {
        Req q = id == null ? null : reqs.get(id);
        if (q == null || q.disable == 1) throw new Fail(2, "该需求不存在或已下架");
        return q;
    }

    /** favorite_count and the viewer's is_favorite of a requirement, from Accounts' favourites. */
    Object[] favorites(String reqId, String viewer) {
        int n = 0;
        boolean mine = false;
        for (JSONObject f : b.all("FAVORITE")) {
            if (!"REQUIREMENT".equals(f.optString("type")) || !reqId.equals(f.optString("mix_id"))) continue;
            n++;
            if (f.optString("user_id").equals(viewer)) mine = true;
        }
        return new Object[]{n, mine};
    }

    int openCount(String region, String viewer) {
        int n = 0;
        for (Ord o : ords.values()) if (grabbable(o, viewer) && (region == null || norm(o.region).equals(region))) n++;
        return n;
    }

    /** Main tiles' regions (all but the "other" tile). */
    Set<String> tileRegions() {
        Set<String> s = new HashSet<>();
        JSONArray t = seed.optJSONArray("task_hall_tiles");
        for (int i = 0; t != null && i < t.length(); i++) {
            JSONObject x = t.optJSONObject(i);
            if (!x.optBoolean("other")) s.add(norm(x.optString("region", x.optString("region_chinese_name"))));
        }
        return s;
    }

    JSONArray otherRegions(String viewer) {
        Set<String> main = tileRegions(), names = new LinkedHashSet<>();
        JSONArray seeded = seed.optJSONArray("other_regions");
        for (int i = 0; seeded != null && i < seeded.length(); i++) names.add(seeded.optString(i));
        for (Ord o : ords.values()) if (grabbable(o, viewer)) names.add(norm(o.region));
        JSONArray a = new JSONArray();
        for (String n : names)
            if (!main.contains(n)) a.put(o("region", n, "wait_grab_order_count", openCount(n, viewer)));
        return a;
    }

    private void requirements() {
        reg("Req_Requirement.Post", r -> {
            User u = r.user();
            String name = r.get("productName", "").trim();
            if (name.isEmpty()) throw new Fail("请填写商品名称");
            int pics = r.getInt("picAmount", 0);
            if (pics < 0 || pics > 3) throw new Fail("最多上传3张图片");
            Req q = new Req();
            q.id = b.newId();
            q.name = name;
            q.region = r.get("region", "").trim();
            q.post = u.id;
            q.share = "true".equals(r.get("isShare"));
            q.create = b.now();
            Ord o = newOrder(r, u, q, q.region);
            JSONArray keys = new JSONArray();
            for (int i = 0; i < pics; i++) {
                final String key = "requirement/" + q.id + "/" + i + ".jpg";
                q.keys.add(key);
                keys.put(key);
                // an uploaded photo joins picture_url_list
                b.onStored(key, () -> { synchronized (Demands.this) { q.stored.add(key); } });
            }
            reqs.put(q.id, q);
            publish(o);
            JSONObject info = o("object_list", keys, "requirement_id", q.id, "requirement_order_id", o.id);
            if (pics > 0) {
                put(info, "sts", b.sts());
                put(info, "callback_url", b.url());
                put(info, "callback_body", "object=${object}");
            }
            return ok(info, "发布成功");
        });

        reg("Req_Order.Create", r -> {
            User u = r.user();
            Req q = req(r.get("reqId"));
            String region = r.get("region", "");
            Ord o = newOrder(r, u, q, region.trim().isEmpty() ? q.region : region);
            if (!u.id.equals(q.post)) q.followers.add(u.id);
            publish(o);
            return ok(o("requirement_order_id", o.id), "跟单成功");
        });

        reg("Req_Requirement.GetDetailById", r -> {
            String v = viewer(r);
            Req q = req(r.get("reqId"));
            JSONObject j = reqItem(q);
            JSONArray users = new JSONArray();
            for (String id : q.followers)
                users.put(o("post_user_id", id, "user_id", id, "alias", alias(id), "avatar_url", avatar(id)));
            int wait = 0;
            for (Ord x : ords.values()) if (x.reqId.equals(q.id) && grabbable(x, v)) wait += x.qty;
            Object[] fav = favorites(q.id, v);
            put(j, "users", users);
            put(j, "goods_description", null);
            put(j, "favorite_count", fav[0]);
            put(j, "is_favorite", fav[1]);
            put(j, "wait_grab_product_count", wait);
            return ok(j, null);
        });

        reg("Req_Requirement.GetFollowHallList", r -> {
            List<Req> l = new ArrayList<>();
            for (Req q : reqs.values()) if (q.share && q.disable == 0) l.add(q);
            return ok(page(r, byNewest(l, x -> x.create, x -> x.id), x -> x.create, this::reqItem,
                    "requirement_list", true), null);
        });

        reg("Req_Requirement.GetWaitGrabOrderInfo", r ->
                ok(o("sum_of_wait_grab_order_count", openCount(null, viewer(r))), null));

        reg("Req_Requirement.GetTaskHallInfo", r -> {
            String v = viewer(r);
            JSONArray t = seed.optJSONArray("task_hall_tiles"), a = new JSONArray();
            for (int i = 0; t != null && i < t.length(); i++) {
                JSONObject x = t.getJSONObject(i);
                int n = 0;
                if (x.optBoolean("other")) {
                    JSONArray others = otherRegions(v);
                    for (int k = 0; k < others.length(); k++) n += others.getJSONObject(k).getInt("wait_grab_order_count");
                } else n = openCount(norm(x.optString("region", x.optString("region_chinese_name"))), v);
                a.put(o("picture_url", x.optString("picture_url"), "region_english_name", x.optString("region_english_name"),
                        "region_chinese_name", x.optString("region_chinese_name"), "order_amount", n == 0 ? "" : String.valueOf(n)));
            }
            return ok(a, null);
        });

        reg("Req_Requirement.getOtherRegionInfo", r -> ok(otherRegions(viewer(r)), null));

        reg("Req_Requirement.getListByRegion", r -> {
            final String v = viewer(r), region = norm(r.get("region", ""));
            List<Ord> l = new ArrayList<>();
            for (Ord x : ords.values()) if (grabbable(x, v) && norm(x.region).equals(region)) l.add(x);
            return ok(page(r, byNewest(l, x -> x.create, x -> x.id), x -> x.create, x -> {
                Req q = reqs.get(x.reqId);
                return o("requirement_order_id", x.id, "requirement_id", q.id, "product_name", q.name,
                        "picture_amount", String.valueOf(pics(q).size()), "picture_url_list", picUrls(q),
                        "picture_info_list", picInfos(q), "is_reported_commission", quoted(x, v),
                        "post_user_id", x.post, "alias", alias(x.post), "avatar_url", avatar(x.post),
                        "quantity", x.qty, "region", x.region, "create_time", x.create);
            }, "requirement_list", true), null);
        });
    }

    // ---------------------------------------------------------------- comments

    JSONObject comJson(Com c, String v) {
        JSONObject j = o("id", c.id, "requirement_id", c.req, "user_id", c.user, "user_alias", alias(c.user),
                "avatar_url", avatar(c.user), "content", c.content, "create_time", c.time,
                "like_count", c.likes.size(), "is_like", v != null && c.likes.contains(v));
        if ("0".equals(c.parent)) {
            List<Com> sons = new ArrayList<>();
            for (Com s : coms.values()) if (s.parent.equals(c.id)) sons.add(s);
            sons.sort((x, y) -> x.time != y.time ? Long.compare(x.time, y.time)
                    : Long.compare(Long.parseLong(x.id), Long.parseLong(y.id)));
            JSONArray a = new JSONArray();
            for (Com s : sons) a.put(comJson(s, v));
            put(j, "son_comments", a);
        } else {
            put(j, "parent_comment_id", c.parent);
            put(j, "reply_to_user_id", Long.parseLong(c.replyTo));
            put(j, "reply_to_user_alias", "0".equals(c.replyTo) ? "" : alias(c.replyTo));
        }
        return j;
    }

    Com com(String id) throws Fail {
        Com c = id == null ? null : coms.get(id);
        if (c == null) throw new Fail("评论不存在或已删除");
        return c;
    }

    private void comments() {
        reg("Req_Comment.GetListByReqId", r -> {
            String v = viewer(r), reqId = r.get("reqId", "0"), cid = r.get("commentId", "");
            Com target = null;
            if (!cid.isEmpty()) {
                target = coms.get(cid);
                if (target != null && !"0".equals(target.parent)) target = coms.get(target.parent);
                if (target != null && ("0".equals(reqId) || reqId.isEmpty())) reqId = target.req;
                if (target == null && ("0".equals(reqId) || reqId.isEmpty())) throw new Fail("评论不存在或已删除");
            }
            if ("0".equals(reqId) || reqId.isEmpty())
                return ok(o("comments", new JSONArray(), "max_time", String.valueOf(b.now()), "comment_count", 0,
                        "max_count", 0, "requirement_id", "0"), null);
            if (!reqs.containsKey(reqId)) throw new Fail("该需求不存在");
            List<Com> top = new ArrayList<>();
            for (Com c : coms.values()) if (c.req.equals(reqId) && "0".equals(c.parent)) top.add(c);
            int maxCount = top.size();
            top = byNewest(top, x -> x.time, x -> x.id);
            if (target != null && top.remove(target)) top.add(0, target);
            final Com t = target;
            JSONObject info = page(r, top, x -> x == t ? 0L : x.time, x -> comJson(x, v), "comments", true);
            put(info, "comment_count", commentCount(reqId));
            put(info, "max_count", maxCount);
            put(info, "requirement_id", reqId);
            return ok(info, null);
        });

        reg("Req_Comment.Add", r -> {
            User u = r.user();
            String content = r.get("content", "").trim();
            if (content.isEmpty()) throw new Fail("评论内容不能为空");
            Com c = new Com();
            String pid = r.get("parentComId", ""), rid = r.get("replyComId", "");
            Com parent = pid.isEmpty() ? null : com(pid);
            if (parent != null && !"0".equals(parent.parent)) parent = com(parent.parent);
            String reqId = parent != null ? parent.req : r.get("reqId", "");
            if (!reqs.containsKey(reqId)) throw new Fail("该需求不存在");
            c.req = reqId;
            String to;
            if (parent != null) {
                c.parent = parent.id;
                Com replied = rid.isEmpty() ? null : com(rid);
                if (replied != null && !replied.id.equals(parent.id)) c.replyTo = replied.user;
                to = replied != null ? replied.user : parent.user;
            } else to = reqs.get(reqId).post;
            c.id = b.newId();
            c.user = u.id;
            c.content = content;
            c.time = b.now();
            coms.put(c.id, c);
            String name = reqs.get(reqId).name;
            if (parent == null) notice(to, "REQ_COMMENT", c.id, alias(u.id) + "评论了「" + name + "」：" + content, u.id);
            else notice(to, "REQ_COMMENT_REPLY", c.id, alias(u.id) + "回复了你：" + content, u.id);
            return ok(comJson(c, u.id), "评论成功");
        });

        reg("Req_Comment.Delete", r -> {
            User u = r.user();
            Com c = com(r.get("commentId"));
            if (!c.user.equals(u.id)) throw new Fail("只能删除自己的评论");
            coms.remove(c.id);
            if ("0".equals(c.parent)) coms.values().removeIf(s -> s.parent.equals(c.id));
            return ok(null, "删除成功");
        });

        reg("Req_Comment.Like", r -> {
            User u = r.user();
            if (!com(r.get("commentId")).likes.add(u.id)) throw new Fail("您已经赞过了");
            return ok(null, "点赞成功");
        });

        reg("Req_Comment.Unlike", r -> {
            User u = r.user();
            if (!com(r.get("commentId")).likes.remove(u.id)) throw new Fail("您还没有赞过");
            return ok(null, "已取消赞");
        });
    }

    // ---------------------------------------------------------------- order lists

    static final List<String> TASK_ON_GOING = Arrays.asList(TALKING, WAIT_PAY_COMMISSION, WAIT_PURCHASE,
            WAIT_PAY_REMAIN_MONEY, WAIT_RECEIVE, APPLYING_FOR_CANCEL, WAIT_CUSTOMER_SERVICE);
    static final List<String> BUY_ON_GOING = Arrays.asList(TALKING, WAIT_PAY_COMMISSION, WAIT_PURCHASE,
            WAIT_PAY_REMAIN_MONEY, WAIT_DELIVER, APPLYING_FOR_CANCEL, WAIT_CUSTOMER_SERVICE, "WAIT_PAY");

    boolean filter(String type, String status) {
        switch (type) {
            case "WAIT_GRAB": return WAIT_REPORT_COMMISSION.equals(status) || WAIT_TALK.equals(status);
            case "ON_GOING": return BUY_ON_GOING.contains(status);
            case "WAIT_RECEIVE": return WAIT_RECEIVE.equals(status);
            default: return true;
        }
    }

    boolean taskFilter(String type, String status) {
        switch (type) {
            case "ON_GOING": return TASK_ON_GOING.contains(status);
            case "WAIT_DELIVER": return WAIT_DELIVER.equals(status);
            case "DONE": return DONE.equals(status);
            default: return true;
        }
    }

    /** Orders where uid is the buyer (chosen or assigned), or has an open quote. */
    List<Ord> tasks(String uid) {
        List<Ord> l = new ArrayList<>();
        for (Ord o : ords.values()) {
            boolean open = WAIT_REPORT_COMMISSION.equals(o.status) || WAIT_TALK.equals(o.status);
            if (RE_CREATED.equals(o.status) || (open && o.userDel)) continue; // re-sent or withdrawn by the poster
            if ((uid.equals(o.buyer) && !o.buyerDel)
                    || (open && quoted(o, uid))) l.add(o);
        }
        return byNewest(l, x -> x.create, x -> x.id);
    }

    /** The user's requirement orders and goods orders as mixed rows, newest first. */
    List<JSONObject> shopping(String uid, String type) {
        List<JSONObject> l = new ArrayList<>();
        for (Ord o : ords.values())
            if (uid.equals(o.post) && !o.userDel && !RE_CREATED.equals(o.status) && filter(type, o.status))
                l.add(reqRow(o));
        for (JSONObject g : b.all("GOODS_ORDER")) {
            JSONObject row = goodsRow(g, uid);
            if (row != null && filter(type, row.optString("status"))) l.add(row);
        }
        l.sort((x, y) -> Long.compare(y.optLong("create_time"), x.optLong("create_time")));
        return l;
    }

    static boolean matches(JSONObject row, String keyword) {
        return keyword.isEmpty() || row.optString("product_name").contains(keyword)
                || row.optString("requirement_order_no").contains(keyword)
                || row.optString("order_no").contains(keyword);
    }

    private void lists() {
        reg("Req_Order.GetTaskListByUserId", r -> {
            User u = r.user();
            String type = r.get("type", "ALL");
            List<Ord> l = new ArrayList<>();
            for (Ord o : tasks(u.id)) if (taskFilter(type, o.status)) l.add(o);
            return ok(page(r, l, x -> x.create, x -> {
                Req q = reqs.get(x.reqId);
                return o("requirement_order_id", x.id, "requirement_order_no", x.no, "status", x.status,
                        "post_user_id", x.post, "post_user_alias", alias(x.post), "product_name", q.name,
                        "quantity", x.qty, "tribe_id", x.tribe, "picture_url_list", picUrls(q),
                        "region", x.region, "create_time", x.create);
            }, "requirement_order_list", false), null);
        });

        reg("Order.GetShoppingListByUserId", r -> {
            User u = r.user();
            return ok(page(r, shopping(u.id, r.get("type", "ALL")), x -> x.optLong("create_time"), x -> x,
                    "order_list", true), null);
        });

        reg("Order.Search", r -> {
            User u = r.user();
            String keyword = r.get("keyword", "").trim(), type = r.get("type", "REQUIREMENT");
            List<JSONObject> l = new ArrayList<>();
            if ("TASK".equals(type)) {
                for (Ord o : tasks(u.id)) l.add(reqRow(o));
            } else {
                for (JSONObject row : shopping(u.id, "ALL"))
                    if ("SHOPPING".equals(type) || !"GOODS".equals(row.optString("type"))) l.add(row);
            }
            l.removeIf(x -> !matches(x, keyword));
            return ok(page(r, l, x -> x.optLong("create_time"), x -> x, "order_list", true), null);
        });

        reg("Req_Order.GetIMListByUserId", r -> {
            User u = r.user();
            boolean task = "TASK".equals(r.get("type", "SHOPPING"));
            List<Ord> l = new ArrayList<>();
            for (Ord o : ords.values()) {
                if (o.tribe.isEmpty() || RE_CREATED.equals(o.status)) continue;
                if (task ? u.id.equals(o.buyer) && !o.buyerDel && !o.buyerDelTalk
                        : u.id.equals(o.post) && !o.userDel && !o.userDelTalk) l.add(o);
            }
            return ok(page(r, byNewest(l, x -> x.update, x -> x.id), x -> x.update, x -> imEntry(x, task),
                    "requirement_im_order_list", false), null);
        });
    }

    /** One entry of the IM list (chat with the counterpart). */
    JSONObject imEntry(Ord o, boolean asBuyer) {
        Req q = reqs.get(o.reqId);
        String other = asBuyer ? o.post : o.buyer;
        return o("requirement_order_id", o.id, "tribe_id", o.tribe, "product_name", q.name, "status", o.status,
                "create_time", o.update, "picture_url", firstPic(q), "user_id", other, "alias", alias(other),
                "avatar_url", avatar(other), "post_user_id", o.post, "buyer_user_id", o.buyer);
    }
}
