package com.cysalio.buygo.beans;

import org.json.JSONObject;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

/**
 * 融云自定义消息 BG:REQ_WAIT_GRAB_ORDER_INFO：待抢订单数变了。content 是 JSON 文本 {"message":{"sum_of_wait_grab_order_count":n}}。
 * 传输格式 {"content": content}。
 */
@MessageTag(value = "BG:REQ_WAIT_GRAB_ORDER_INFO", flag = MessageTag.ISPERSISTED)
public class OrderCountChangeMessage extends MessageContent {

    private String content;

    private OrderCountChangeMessage() {
    }

    /** 解码收到的消息 */
    public OrderCountChangeMessage(byte[] data) {
        try {
            content = new JSONObject(new String(data, "UTF-8")).optString("content");
        } catch (Exception e) {
            content = "";
        }
    }

    public static OrderCountChangeMessage obtain(String content) {
        OrderCountChangeMessage m = new OrderCountChangeMessage();
        m.content = content;
        return m;
    }

    public String getContent() {
        return content;
    }

    @Override
    public byte[] encode() {
        try {
            return new JSONObject().put("content", content).toString().getBytes("UTF-8");
        } catch (Exception e) {
            return new byte[0];
        }
    }

    @Override
    public String toString() {
        return String.valueOf(content);
    }
}
