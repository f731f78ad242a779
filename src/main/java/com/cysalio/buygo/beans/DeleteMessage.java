/*
 * RongIM message type for the tag in its annotation. Its byte[] constructor decodes through
 * JsonTextMessage, and obtain wraps given text. A received payload without a content key decodes
 * to "".
 */
package com.cysalio.buygo.beans;

import io.rong.imlib.MessageTag;

/**
 * 融云自定义消息 BG:REQ_DELETE_TALK：对方删除了对话。content 是 JSON 文本（可为空）。
 */
@MessageTag(value = "BG:REQ_DELETE_TALK", flag = MessageTag.ISPERSISTED)
public class DeleteMessage extends JsonTextMessage {

    private DeleteMessage() {
    }

    public DeleteMessage(byte[] data) {
        super(data);
    }

    public static DeleteMessage obtain(String content) {
        DeleteMessage m = new DeleteMessage();
        m.content = content;
        return m;
    }
}
