// Stand-in for Rong IM 2.x TextMessage (RC:TxtMsg): plain text, encoded as {"content":...}.
package io.rong.message;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag(value = "RC:TxtMsg", flag = MessageTag.ISCOUNTED)
public class TextMessage extends MessageContent {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private String content;

    private TextMessage() {
    }

    public TextMessage(byte[] data) {
        try {
            content = new JSONObject(new String(data, UTF8)).optString("content");
        } catch (JSONException e) {
            content = "";
        }
    }

    public static TextMessage obtain(String text) {
        TextMessage m = new TextMessage();
        m.content = text;
        return m;
    }

    public String getContent() {
        return content;
    }

    /**
     * Only content is encoded here; the SDK's TextMessage also writes extra and sender user info,
     * which this stub drops.
     */
    @Override
    public byte[] encode() {
        try {
            return new JSONObject().put("content", content).toString().getBytes(UTF8);
        } catch (JSONException e) {
            return new byte[0];
        }
    }

    @Override
    public String toString() {
        return content;
    }
}
