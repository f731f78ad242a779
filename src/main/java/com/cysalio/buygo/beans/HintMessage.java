/*
 * RongIM message type for its annotation's tag. It holds one text in JsonTextMessage's format and
 * is built either from received bytes or through obtain.
 */
package com.cysalio.buygo.beans;

import io.rong.imlib.MessageTag;

/**
 * 融云自定义消息 BG:HINT：会话中居中显示的提示。content 是提示文字。
 */
@MessageTag(value = "BG:HINT", flag = MessageTag.ISPERSISTED)
public class HintMessage extends JsonTextMessage {

    private HintMessage() {
    }

    public HintMessage(byte[] data) {
        super(data);
    }

    public static HintMessage obtain(String content) {
        HintMessage m = new HintMessage();
        m.content = content;
        return m;
    }
}
