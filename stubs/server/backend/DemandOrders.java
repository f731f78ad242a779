// Stand-in for the app's backend (not served here): the requirement order state machine and its payment notice.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.*;

import static backend.Demands.*;

final class DemandOrders {
    private final Demands p;
    private final Backend b;

    private DemandOrders(Demands p) {
        this.p = p;
        this.b = p.b;
    }

    static void install(Demands p) { new DemandOrders(p).register(); }

    // ---------------------------------------------------------------- checks

    private Ord ord(Request r) throws Fail {
        Ord o = p.ords.get(r.get("reqOrderId", ""));
        if (o == null) throw new Fail("订单不存在");
        return o;
    }

    private static void poster(Ord o, User u) throws Fail {
        if (!o.post.equals(u.id)) throw new Fail("只有发布者可以进行此操作");
    }

    private static void buyer(Ord o, User u) throws Fail {
        if (o.buyer.isEmpty() || !o.buyer.equals(u.id)) throw new Fail("只有接单买手可以进行此操作");
    }

    private static void party(Ord o, User u) throws Fail {
        if (!o.post.equals(u.id) && !u.id.equals(o.buyer)) throw new Fail("您不是该订单的参与者");
    }

    private static void state(Ord o, String... st) throws Fail {
        if (!Arrays.asList(st).contains(o.status)) throw new Fail("订单当前状态不能进行此操作");
    }

    private static String other(Ord o, String uid) { return o.post.equals(uid) ? o.buyer : o.post; }

    private String name(Ord o) { return p.reqs.get(o.reqId).name; }

    /** Moves the order and leaves a notice for the other side. */
    private void move(Ord o, String status, String by, String type, String title) {
        o.status = status;
        o.update = b.now();
        if (type != null) p.notice(other(o, by), type, o.id, "「" + name(o) + "」" + title, by);
    }

    private void lapseOffers(Ord o, String chosen) {
        for (Offer f : p.offers.values())
            if (f.ord.equals(o.id) && "OPEN".equals(f.state)) f.state = f.id.equals(chosen) ? "CHOSEN" : "LAPSED";
    }

    /** Checks whether u may quote on o; returns nothing, throws the reason. */
    private void mayQuote(Ord o, User u) throws Fail {
        if (!"BIG_V".equals(u.authType)) throw new Fail("只有认证买手才能报价");
        if (o.post.equals(u.id)) throw new Fail("不能给自己的需求报价");
        if (!(WAIT_REPORT_COMMISSION.equals(o.status) || WAIT_TALK.equals(o.status)) || o.userDel)
            throw new Fail("该订单已不能报价");
        if ("ASSIGN".equals(o.mode) && !u.id.equals(o.buyer)) throw new Fail("该订单已指定其他买手");
    }

    private Offer offer(String id) throws Fail {
        Offer f = id == null ? null : p.offers.get(id);
        if (f == null) throw new Fail("报价不存在");
        return f;
    }

    // ---------------------------------------------------------------- services

    private void register() {
        p.reg("Req_Order.GetDetailById", r -> {
            Ord o = ord(r);
            String v = viewer(r);
            if (v != null && ((v.equals(o.post) && o.userDel) || (v.equals(o.buyer) && o.buyerDel)))
                throw new Fail(3, "订单已删除");
            return ok(p.orderDetail(o, v, true), null);
        });

        p.reg("Req_Order.GetStatusById", r -> {
            Ord o = ord(r);
            return ok(o("status", o.status, "requirement_order_id", o.id), null);
        });

        p.reg("Req_Order.isAllowGetWaitReportComList", r -> {
            Ord o = p.ords.get(r.get("reqId", ""));
            if (o == null) throw new Fail("订单不存在");
            mayQuote(o, r.user());
            return ok(null, "可以报价");
        });

        p.reg("Req_Order.ReportCommission", r -> {
            User u = r.user();
            BigDecimal c = money(r.get("commission"), "跑腿费", false);
            String est = r.get("estimateTotalPrice", "");
            BigDecimal e = est.trim().isEmpty() ? null : money(est, "预估总价", false);
            List<Ord> l = new ArrayList<>();
            for (String id : r.get("reqOrderIds", "").split(",")) {
                Ord o = p.ords.get(id.trim());
                if (o == null) throw new Fail("订单不存在");
                mayQuote(o, u);
                l.add(o);
            }
            if (l.isEmpty()) throw new Fail("订单不存在");
            for (Ord o : l) {
                Offer f = null;
                for (Offer x : p.offers.values()) if (x.ord.equals(o.id) && x.buyer.equals(u.id)) f = x;
                if (f == null) {
                    f = new Offer();
                    f.id = b.newId();
                    f.ord = o.id;
                    f.buyer = u.id;
                    p.offers.put(f.id, f);
                }
                f.commission = c;
                f.estimate = e;
                f.state = "OPEN";
                f.time = b.now();
                move(o, WAIT_TALK, u.id, "REQ_REPORT_COMMISSION", "有买手报价了，快去看看吧");
            }
            return ok(null, "报价成功");
        });

        p.reg("Req_Order.GetReportedCommissionList", r -> {
            User u = r.user();
            Ord o = ord(r);
            poster(o, u);
            Req q = p.reqs.get(o.reqId);
            List<Offer> l = new ArrayList<>();
            for (Offer f : p.offers.values()) if (f.ord.equals(o.id) && "OPEN".equals(f.state)) l.add(f);
            JSONObject info = p.page(r, p.byNewest(l, x -> x.time, x -> x.id), x -> x.time, f -> {
                User by = b.user(f.buyer);
                JSONObject bi = p.buyerInfo(f.buyer);
                return o("requirement_order_offer_id", f.id, "requirement_order_id", o.id, "buyer_user_id", f.buyer,
                        "buyer_user_alias", p.alias(f.buyer), "buyer_user_avatar", p.avatar(f.buyer),
                        "buyer_gender", by == null || by.gender == null ? "" : by.gender,
                        "score", bi.optString("score", "0.0"),
                        "completed_order_quantity", bi.optInt("completed_order_quantity"),
                        "commission", m(f.commission), "estimate_total_price", f.estimate == null ? null : m(f.estimate),
                        "create_time", f.time);
            }, "commission_offer_list", false);
            put(info, "requirement_order_id", o.id);
            put(info, "product_name", q.name);
            put(info, "quantity", o.qty);
            put(info, "region", o.region);
            put(info, "picture_url_list", p.picUrls(q));
            put(info, "status", o.status);
            return ok(info, null);
        });

        p.reg("Req_Order.CreateIM", r -> {
            User u = r.user();
            Offer f = offer(r.get("comOfferId"));
            Ord o = p.ords.get(f.ord);
            poster(o, u);
            state(o, WAIT_TALK);
            if (!"OPEN".equals(f.state)) throw new Fail("该报价已失效");
            o.buyer = f.buyer;
            o.commission = f.commission;
            o.estimate = f.estimate;
            o.paidCom = BigDecimal.ZERO;
            o.modified = false;
            o.tribe = b.newId();
            o.userDelTalk = o.buyerDelTalk = false;
            lapseOffers(o, f.id);
            move(o, TALKING, u.id, "REQ_ACCEPT_REPORTED_COMMISSION", "发布者接受了您的报价");
            p.notice(o.buyer, "REQ_CREATE_IM", o.id, "「" + name(o) + "」的聊天已建立", u.id);
            return ok(p.orderDetail(o, u.id, false), null);
        });

        p.reg("Req_Order.GetTribeIdByComOfferId", r -> {
            User u = r.user();
            Offer f = offer(r.get("comOfferId"));
            Ord o = p.ords.get(f.ord);
            party(o, u);
            if (o.tribe.isEmpty() || !f.buyer.equals(o.buyer)) throw new Fail("聊天尚未建立");
            return ok(o("tribe_id", o.tribe, "product_name", name(o), "requirement_order_id", o.id), null);
        });

        p.reg("Req_Order.ModifyCommission", r -> {
            User u = r.user();
            Ord o = ord(r);
            buyer(o, u);
            state(o, TALKING, WAIT_PAY_COMMISSION);
            o.commission = money(r.get("commission"), "跑腿费", false);
            o.modified = true;
            move(o, o.status, u.id, "REQ_STATUS_CHANGE", "买手修改了跑腿费为¥" + m(o.commission));
            return ok(null, "修改成功");
        });

        p.reg("Req_Order.InformPayCommission", r -> {
            User u = r.user();
            Ord o = ord(r);
            buyer(o, u);
            state(o, TALKING);
            move(o, WAIT_PAY_COMMISSION, u.id, "REQ_STATUS_CHANGE", "买手已确认购买，请支付跑腿费");
            return ok(null, "已通知对方支付跑腿费");
        });

        p.reg("Req_Order.CancelTalk", r -> {
            User u = r.user();
            Ord o = ord(r);
            party(o, u);
            state(o, TALKING, WAIT_PAY_COMMISSION);
            move(o, TALK_CANCELED, u.id, "REQ_STATUS_CHANGE", "对方取消了对话");
            return ok(null, "已取消对话");
        });

        p.reg("Req_Order.ReportRemainMoney", r -> {
            User u = r.user();
            Ord o = ord(r);
            buyer(o, u);
            state(o, WAIT_PURCHASE);
            BigDecimal real = money(r.get("realPrice"), "商品实价", false);
            String postage = r.get("postage", "");
            o.realPrice = real;
            o.postage = postage.trim().isEmpty() ? BigDecimal.ZERO : money(postage, "邮费", true);
            o.discount = BigDecimal.ZERO;
            move(o, WAIT_PAY_REMAIN_MONEY, u.id, "REQ_REPORT_REMAIN_MONEY",
                    "买手已报余款¥" + m(o.remain()) + "，请支付");
            return ok(null, "提交成功，等待对方付款");
        });

        p.reg("Req_Order.RejectRemainMoney", r -> {
            User u = r.user();
            Ord o = ord(r);
            poster(o, u);
            state(o, WAIT_PAY_REMAIN_MONEY);
            move(o, WAIT_PURCHASE, u.id, "REQ_STATUS_CHANGE", "发布者驳回了余款，请重新报价");
            return ok(null, "已驳回");
        });

        p.reg("Req_Order.Deliver", r -> {
            User u = r.user();
            Ord o = ord(r);
            buyer(o, u);
            state(o, WAIT_DELIVER);
            String company = r.get("expressCompany", "").trim(), no = r.get("trackingNumber", "").trim();
            if (company.isEmpty()) throw new Fail("请填写快递公司");
            if (no.isEmpty()) throw new Fail("请填写快递单号");
            String code = r.get("shipperCode", "").trim();
            if (code.isEmpty()) {
                Map<String, String> q = new HashMap<>();
                q.put("logisticCode", no);
                JSONObject d = b.invoke("Express.LogisticCodeDistinguish", u.id, q);
                JSONObject info = d.optInt("code", 1) == 0 ? d.optJSONObject("info") : null;
                if (info != null) code = info.optString("ShipperCode", "");
            }
            o.express = company;
            o.tracking = no;
            o.shipper = code;
            o.deliverTime = b.now();
            o.tipsSent = false;
            move(o, WAIT_RECEIVE, u.id, "REQ_DELIVER", "买手已发货，" + company + " " + no);
            return ok(null, "发货成功");
        });

        p.reg("Req_Order.RemindDeliver", r -> remind(r, true));
        p.reg("Req_Order.RemindConfirmReceipt", r -> remind(r, false));

        p.reg("Req_Order.ConfirmReceipt", r -> {
            User u = r.user();
            Ord o = ord(r);
            poster(o, u);
            state(o, WAIT_RECEIVE);
            o.doneTime = b.now();
            move(o, DONE, u.id, "REQ_STATUS_CHANGE", "发布者已确认收货，订单完成");
            return ok(null, "确认收货成功");
        });

        p.reg("Req_Order.Evaluate", r -> {
            User u = r.user();
            Ord o = ord(r);
            poster(o, u);
            state(o, DONE);
            if (o.score != null) throw new Fail("您已经评价过了");
            double s = Double.parseDouble(r.get("score", "0"));
            if (s < 1 || s > 5) throw new Fail("请选择1到5星评分");
            JSONArray out = new JSONArray();
            String text = r.get("comments", "").trim();
            if (text.startsWith("[")) {
                JSONArray in = new JSONArray(text);
                for (int i = 0; i < in.length(); i++)
                    if (!in.optString(i).trim().isEmpty()) out.put(o("comment", in.optString(i).trim()));
            } else if (!text.isEmpty()) out.put(o("comment", text));
            o.score = s;
            o.comments = out;
            move(o, DONE, u.id, "REQ_STATUS_CHANGE", "发布者给了您" + (int) Math.round(s) + "星评价");
            return ok(null, "评价成功");
        });

        p.reg("Req_Order.StarterApplyCancel", r -> {
            User u = r.user();
            Ord o = ord(r);
            party(o, u);
            state(o, WAIT_PURCHASE, WAIT_PAY_REMAIN_MONEY);
            o.cancelStarter = u.id;
            o.cancelStatus = "WAIT_OTHER_CONFIRM";
            o.statusBeforeCancel = o.status;
            o.cancelReason = r.get("reason", "");
            move(o, APPLYING_FOR_CANCEL, u.id, "REQ_STATUS_CHANGE", "对方申请取消订单");
            return ok(null, "已提交取消申请");
        });

        p.reg("Req_Order.StarterCancelCancelRequest", r -> {
            User u = r.user();
            Ord o = ord(r);
            state(o, APPLYING_FOR_CANCEL);
            if (!u.id.equals(o.cancelStarter)) throw new Fail("只有申请人可以撤销取消申请");
            if (!"WAIT_OTHER_CONFIRM".equals(o.cancelStatus)) throw new Fail("订单当前状态不能进行此操作");
            back(o, u.id, "对方撤销了取消申请");
            return ok(null, "已撤销取消申请");
        });

        p.reg("Req_Order.theOtherAnswerCancelRequest", r -> {
            User u = r.user();
            Ord o = ord(r);
            party(o, u);
            state(o, APPLYING_FOR_CANCEL, WAIT_CUSTOMER_SERVICE);
            String starter = APPLYING_FOR_CANCEL.equals(o.status) ? o.cancelStarter : o.customerServiceStarter;
            if (u.id.equals(starter)) throw new Fail("申请人不能答复自己的取消申请");
            if ("true".equals(r.get("isAgree"))) {
                o.cancelStarter = o.cancelStatus = o.cancelReason = o.customerServiceStarter = null;
                move(o, CANCELED, u.id, "REQ_STATUS_CHANGE", "对方同意取消，订单已取消");
                return ok(null, "订单已取消");
            }
            if (!APPLYING_FOR_CANCEL.equals(o.status) || !"WAIT_OTHER_CONFIRM".equals(o.cancelStatus))
                throw new Fail("订单当前状态不能进行此操作");
            o.cancelStatus = "WAIT_STARTER_CONFIRM";
            move(o, APPLYING_FOR_CANCEL, u.id, "REQ_STATUS_CHANGE", "对方不同意取消订单");
            return ok(null, "已拒绝取消");
        });

        p.reg("Req_Order.starterConfirmCancelRequest", r -> {
            User u = r.user();
            Ord o = ord(r);
            state(o, APPLYING_FOR_CANCEL);
            if (!u.id.equals(o.cancelStarter)) throw new Fail("只有申请人可以进行此操作");
            if (!"WAIT_STARTER_CONFIRM".equals(o.cancelStatus)) throw new Fail("订单当前状态不能进行此操作");
            if ("true".equals(r.get("isCancel"))) {
                back(o, u.id, "对方放弃了取消申请");
                return ok(null, "已放弃取消");
            }
            o.customerServiceStarter = o.cancelStarter;
            move(o, WAIT_CUSTOMER_SERVICE, u.id, "REQ_STATUS_CHANGE", "对方申请了客服介入");
            return ok(null, "已申请客服介入");
        });

        p.reg("Req_Order.StarterCancelCustomerService", r -> {
            User u = r.user();
            Ord o = ord(r);
            state(o, WAIT_CUSTOMER_SERVICE);
            if (!u.id.equals(o.customerServiceStarter)) throw new Fail("只有申请人可以撤销客服申请");
            back(o, u.id, "对方撤销了客服申请");
            return ok(null, "已撤销");
        });

        p.reg("Req_Order.ReCreate", r -> {
            User u = r.user();
            Ord o = ord(r);
            poster(o, u);
            state(o, WAIT_REPORT_COMMISSION, WAIT_TALK, TALK_CANCELED, CANCELED);
            if (o.userDel) throw new Fail("订单已删除");
            Ord n = new Ord();
            n.id = b.newId();
            n.reqId = o.reqId;
            n.post = o.post;
            n.mode = o.mode;
            n.buyer = "ASSIGN".equals(o.mode) ? o.buyer : ""; // the assigned buyer stays
            n.region = o.region;
            n.qty = o.qty;
            n.addr = o.addr;
            n.create = n.update = b.now();
            n.no = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(n.create * 1000)) + n.id;
            lapseOffers(o, null);
            move(o, RE_CREATED, u.id, null, null);
            p.publish(n);
            return ok(null, "重新发布成功");
        });

        p.reg("Req_Order.Delete", r -> {
            User u = r.user();
            Ord o = ord(r);
            party(o, u);
            if (o.post.equals(u.id)) {
                state(o, WAIT_REPORT_COMMISSION, WAIT_TALK, WAIT_PAY_COMMISSION, TALK_CANCELED, CANCELED);
                o.userDel = true;
                if (WAIT_REPORT_COMMISSION.equals(o.status) || WAIT_TALK.equals(o.status)) lapseOffers(o, null);
            } else {
                state(o, TALK_CANCELED, CANCELED);
                o.buyerDel = true;
            }
            o.update = b.now();
            return ok(null, "删除成功");
        });

        p.reg("Req_Order.DeleteTalk", r -> {
            User u = r.user();
            Ord o = ord(r);
            party(o, u);
            if (o.post.equals(u.id)) o.userDelTalk = true;
            else o.buyerDelTalk = true;
            return ok(null, "已删除");
        });

        p.reg("Req_Order.ReConnectIM", r -> {
            User u = r.user();
            Ord o = ord(r);
            party(o, u);
            if (o.tribe.isEmpty()) throw new Fail("聊天尚未建立");
            if (o.post.equals(u.id)) o.userDelTalk = false;
            else o.buyerDelTalk = false;
            return ok(o("tribe_id", o.tribe), null);
        });

        // payment provider's notice (no real provider): see backend-core.md "Payment"
        p.reg("Pay.NotifyReqOrder", r -> {
            User u = r.user();
            Ord o = ord(r);
            poster(o, u);
            state(o, WAIT_PAY_COMMISSION, WAIT_PAY_REMAIN_MONEY);
            BigDecimal paid = money(r.get("money"), "支付金额", true);
            String coupon = r.get("coupon_id", "").trim();
            boolean commission = WAIT_PAY_COMMISSION.equals(o.status);
            BigDecimal due = commission ? o.commission : o.remain();
            if (commission || coupon.isEmpty() || "0".equals(coupon)) {
                if (paid.compareTo(due) != 0) throw new Fail("支付金额与应付金额不符");
            } else if (paid.compareTo(due) > 0) throw new Fail("支付金额与应付金额不符");
            if (!"1".equals(r.get("paid"))) return ok(o("requirement_order_id", o.id, "status", o.status), "支付未完成");
            if (!commission && !coupon.isEmpty() && !"0".equals(coupon)) {
                Map<String, String> q = new HashMap<>();
                q.put("couponId", coupon);
                q.put("userId", u.id);
                q.put("reqOrderId", o.id);
                JSONObject d = b.invoke("Coupon.Use", u.id, q);
                if (d.optInt("code", 1) != 0) throw new Fail(d.optString("msg", "优惠券不可用"));
                o.discount = due.subtract(paid);
            }
            if (commission) {
                o.paidCom = paid;
                move(o, WAIT_PURCHASE, u.id, "REQ_STATUS_CHANGE", "发布者已支付跑腿费，请开始购买");
            } else {
                o.paidRemain = paid;
                move(o, WAIT_DELIVER, u.id, "REQ_PAY_REMAIN_MONEY", "发布者已支付余款，请尽快发货");
            }
            return ok(o("requirement_order_id", o.id, "status", o.status), "支付成功");
        });
    }

    /** Drops a cancel request / escalation: back to the normal status. */
    private void back(Ord o, String by, String title) {
        String normal = o.statusBeforeCancel;
        o.cancelStarter = o.cancelStatus = o.cancelReason = o.customerServiceStarter = o.statusBeforeCancel = null;
        move(o, normal, by, "REQ_STATUS_CHANGE", title);
    }

    private JSONObject remind(Request r, boolean deliver) throws Fail {
        User u = r.user();
        Ord o = ord(r);
        if (deliver) {
            poster(o, u);
            state(o, WAIT_DELIVER);
        } else {
            buyer(o, u);
            state(o, WAIT_RECEIVE);
        }
        long now = b.now();
        if (now - o.lastRemind < 3600) throw new Fail("您已提醒过了，请稍后再试");
        o.lastRemind = now;
        p.notice(other(o, u.id), "REQ_REMIND", o.id,
                "「" + name(o) + "」" + (deliver ? "发布者提醒您尽快发货" : "买手提醒您确认收货"), u.id);
        return ok(null, deliver ? "已提醒买手发货" : "已提醒对方确认收货");
    }
}
