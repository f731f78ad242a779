package com.cysalio.buygo.beans;

import org.json.JSONObject;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

/**
 * 融云自定义消息 BG:HINT：会话中居中显示的提示。content 是提示文字。
 * 传输格式 {"content": content}。
 */
@MessageTag(value = "BG:HINT", flag = MessageTag.ISPERSISTED)
public class HintMessage extends MessageContent {

    private String content;

    private HintMessage() {
    }

    /** 解码收到的消息 */
    public HintMessage(byte[] data) {
        try {
            content = new JSONObject(new String(data, "UTF-8")).optString("content");
        } catch (Exception e) {
            content = "";
        }
    }

    public static HintMessage obtain(String content) {
        HintMessage m = new HintMessage();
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
