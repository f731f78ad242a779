package com.cysalio.buygo.beans;

import org.json.JSONObject;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

/**
 * 融云自定义消息 BG:REQ_REPORT_COMMISSION：有买手报价。content 是 JSON 文本，含 reqOrderId。
 * 传输格式 {"content": content}。
 */
@MessageTag(value = "BG:REQ_REPORT_COMMISSION", flag = MessageTag.ISPERSISTED)
public class ReportPriceMessage extends MessageContent {

    private String content;

    private ReportPriceMessage() {
    }

    /** 解码收到的消息 */
    public ReportPriceMessage(byte[] data) {
        try {
            content = new JSONObject(new String(data, "UTF-8")).optString("content");
        } catch (Exception e) {
            content = "";
        }
    }

    public static ReportPriceMessage obtain(String content) {
        ReportPriceMessage m = new ReportPriceMessage();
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
