/*
 * RongIM message type for its annotation's tag, adding only construction to JsonTextMessage: a
 * byte[] constructor for received data and obtain for building from text.
 */
package com.cysalio.buygo.beans;

import io.rong.imlib.MessageTag;

/**
 * 融云自定义消息 BG:REQ_IM_CREATED_BUYER：我的任务：服务器为订单建了对话。content 是订单的 JSON 文本。
 */
@MessageTag(value = "BG:REQ_IM_CREATED_BUYER", flag = MessageTag.ISPERSISTED)
public class CustomizeMyTaskMessage extends JsonTextMessage {

    /**
     * Private, so new instances come only from obtain or from decoding.
     */
    private CustomizeMyTaskMessage() {
    }

    public CustomizeMyTaskMessage(byte[] data) {
        super(data);
    }

    public static CustomizeMyTaskMessage obtain(String content) {
        CustomizeMyTaskMessage m = new CustomizeMyTaskMessage();
        m.content = content;
        return m;
    }
}
