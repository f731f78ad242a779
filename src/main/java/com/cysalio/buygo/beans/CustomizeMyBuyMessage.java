/*
 * RongIM message type for the tag in its annotation; all encoding and decoding come from
 * JsonTextMessage. The byte[] constructor decodes received data, and obtain builds an instance
 * from text.
 */
package com.cysalio.buygo.beans;

import io.rong.imlib.MessageTag;

/**
 * 融云自定义消息 BG:REQ_IM_CREATED_USER：我的买买买：服务器为订单建了对话。content 是订单的 JSON 文本。
 */
@MessageTag(value = "BG:REQ_IM_CREATED_USER", flag = MessageTag.ISPERSISTED)
public class CustomizeMyBuyMessage extends JsonTextMessage {

    /**
     * Private, so new instances come only from obtain or from decoding.
     */
    private CustomizeMyBuyMessage() {
    }

    public CustomizeMyBuyMessage(byte[] data) {
        super(data);
    }

    public static CustomizeMyBuyMessage obtain(String content) {
        CustomizeMyBuyMessage m = new CustomizeMyBuyMessage();
        m.content = content;
        return m;
    }
}
