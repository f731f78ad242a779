package com.cysalio.buygo.beans;

import org.json.JSONObject;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

/**
 * 融云自定义消息 BG:REQ_DELETE_TALK：对方删除了对话。content 是 JSON 文本（可为空）。
 * 传输格式 {"content": content}。
 */
@MessageTag(value = "BG:REQ_DELETE_TALK", flag = MessageTag.ISPERSISTED)
public class DeleteMessage extends MessageContent {

    private String content;

    private DeleteMessage() {
    }

    /** 解码收到的消息 */
    public DeleteMessage(byte[] data) {
        try {
            content = new JSONObject(new String(data, "UTF-8")).optString("content");
        } catch (Exception e) {
            content = "";
        }
    }

    public static DeleteMessage obtain(String content) {
        DeleteMessage m = new DeleteMessage();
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
