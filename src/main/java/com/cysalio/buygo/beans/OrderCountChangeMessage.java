/*
 * RongIM message type for the tag in its annotation. The payload is kept as raw JSON text in
 * content, and readers parse it themselves; it is built from received bytes or through obtain.
 */
package com.cysalio.buygo.beans;

import io.rong.imlib.MessageTag;

/**
 * 融云自定义消息 BG:REQ_WAIT_GRAB_ORDER_INFO：待抢订单数变了。content 是 JSON 文本 {"message":{"sum_of_wait_grab_order_count":n}}。
 */
@MessageTag(value = "BG:REQ_WAIT_GRAB_ORDER_INFO", flag = MessageTag.ISPERSISTED)
public class OrderCountChangeMessage extends JsonTextMessage {

    /**
     * Private, so instances come only from obtain or from decoding.
     */
    private OrderCountChangeMessage() {
    }

    public OrderCountChangeMessage(byte[] data) {
        super(data);
    }

    public static OrderCountChangeMessage obtain(String content) {
        OrderCountChangeMessage m = new OrderCountChangeMessage();
        m.content = content;
        return m;
    }
}
