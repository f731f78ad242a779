/*
 * RongIM message type for the tag in its annotation. JsonTextMessage does all the encoding; this
 * class adds a byte[] constructor for received data and obtain for building an instance from text.
 */
package com.cysalio.buygo.beans;

import io.rong.imlib.MessageTag;

/**
 * 融云自定义消息 BG:REQ_STATUS_CHANGE_USER：我的买买买：订单状态变了。content 是 JSON 文本。
 */
@MessageTag(value = "BG:REQ_STATUS_CHANGE_USER", flag = MessageTag.ISPERSISTED)
public class MyBuyOrderStateChangeMessage extends JsonTextMessage {

    /**
     * Private, so instances come only from obtain or from decoding.
     */
    private MyBuyOrderStateChangeMessage() {
    }

    public MyBuyOrderStateChangeMessage(byte[] data) {
        super(data);
    }

    public static MyBuyOrderStateChangeMessage obtain(String content) {
        MyBuyOrderStateChangeMessage m = new MyBuyOrderStateChangeMessage();
        m.content = content;
        return m;
    }
}
