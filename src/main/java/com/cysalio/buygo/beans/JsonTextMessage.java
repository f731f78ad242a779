/*
 * Common base for the custom RongIM messages. Each message carries one text field as a JSON object
 * with the single key "content"; the byte[] constructor decodes it and encode produces it.
 */
package com.cysalio.buygo.beans;

import org.json.JSONObject;

import io.rong.imlib.model.MessageContent;

/**
 * 融云自定义消息的共同部分: 一段文本 content, 传输格式 {"content": content}
 */
public abstract class JsonTextMessage extends MessageContent {

    protected String content;

    protected JsonTextMessage() {
    }

    /** 解码收到的消息 */
    protected JsonTextMessage(byte[] data) {
        try {
            // A missing key gives "", and bytes that are not valid JSON also end as "", so content
            // is never null after decoding.
            content = new JSONObject(new String(data, "UTF-8")).optString("content");
        } catch (Exception e) {
            content = "";
        }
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
        // String.valueOf turns a null content into "null" instead of throwing.
        return String.valueOf(content);
    }
}
