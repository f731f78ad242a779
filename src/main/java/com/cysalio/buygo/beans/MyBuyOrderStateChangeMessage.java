package com.cysalio.buygo.beans;

import org.json.JSONObject;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

/**
 * 融云自定义消息 BG:REQ_STATUS_CHANGE_USER：我的买买买：订单状态变了。content 是 JSON 文本。
 * 传输格式 {"content": content}。
 */
@MessageTag(value = "BG:REQ_STATUS_CHANGE_USER", flag = MessageTag.ISPERSISTED)
public class MyBuyOrderStateChangeMessage extends MessageContent {

    private String content;

    private MyBuyOrderStateChangeMessage() {
    }

    /** 解码收到的消息 */
    public MyBuyOrderStateChangeMessage(byte[] data) {
        try {
            content = new JSONObject(new String(data, "UTF-8")).optString("content");
        } catch (Exception e) {
            content = "";
        }
    }

    public static MyBuyOrderStateChangeMessage obtain(String content) {
        MyBuyOrderStateChangeMessage m = new MyBuyOrderStateChangeMessage();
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
