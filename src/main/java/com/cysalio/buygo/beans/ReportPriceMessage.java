/*
 * RongIM message type for its annotation's tag. It keeps the JSON payload as text through
 * JsonTextMessage and is built either from received bytes or through obtain.
 */
package com.cysalio.buygo.beans;

import io.rong.imlib.MessageTag;

/**
 * 融云自定义消息 BG:REQ_REPORT_COMMISSION：有买手报价。content 是 JSON 文本，含 reqOrderId。
 */
@MessageTag(value = "BG:REQ_REPORT_COMMISSION", flag = MessageTag.ISPERSISTED)
public class ReportPriceMessage extends JsonTextMessage {

    private ReportPriceMessage() {
    }

    public ReportPriceMessage(byte[] data) {
        super(data);
    }

    public static ReportPriceMessage obtain(String content) {
        ReportPriceMessage m = new ReportPriceMessage();
        m.content = content;
        return m;
    }
}
