/*
 * RongIM message type for its annotation's tag. It reuses JsonTextMessage's single-field format,
 * building instances from received bytes through the byte[] constructor or from text through
 * obtain.
 */
package com.cysalio.buygo.beans;

import io.rong.imlib.MessageTag;

/**
 * 融云自定义消息 BG:REQ_STATUS_CHANGE_BUYER：我的任务：订单状态变了。content 是 JSON 文本。
 */
@MessageTag(value = "BG:REQ_STATUS_CHANGE_BUYER", flag = MessageTag.ISPERSISTED)
public class MyTaskOrderStateChangeMessage extends JsonTextMessage {

    /**
     * Private, so instances come only from obtain or from decoding.
     */
    private MyTaskOrderStateChangeMessage() {
    }

    public MyTaskOrderStateChangeMessage(byte[] data) {
        super(data);
    }

    public static MyTaskOrderStateChangeMessage obtain(String content) {
        MyTaskOrderStateChangeMessage m = new MyTaskOrderStateChangeMessage();
        m.content = content;
        return m;
    }
}
