package com.cysalio.buygo.beans;

import org.json.JSONObject;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

/**
 * 融云自定义消息 BG:REQ_IM_CREATED_BUYER：我的任务：服务器为订单建了对话。content 是订单的 JSON 文本。
 * 传输格式 {"content": content}。
 */
@MessageTag(value = "BG:REQ_IM_CREATED_BUYER", flag = MessageTag.ISPERSISTED)
public class CustomizeMyTaskMessage extends MessageContent {

    private String content;

    private CustomizeMyTaskMessage() {
    }

    /** 解码收到的消息 */
    public CustomizeMyTaskMessage(byte[] data) {
        try {
            content = new JSONObject(new String(data, "UTF-8")).optString("content");
        } catch (Exception e) {
            content = "";
        }
    }

    public static CustomizeMyTaskMessage obtain(String content) {
        CustomizeMyTaskMessage m = new CustomizeMyTaskMessage();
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
