// Stand-in for the app's backend (not served here): a user account in the in-memory store.
package backend;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    public String id, mobile, password /* md5 as the app sends */, alias, avatarHd = "", avatarSd = "",
            motto = "", gender = "MALE", birthday = "" /* unix seconds or "" */, location = "",
            authType = "" /* "" or "BIG_V" */, imId, token;
    public boolean subscribed;
    // 钱包绑定的支付宝
    public String alipayAccount = "", realName = "";

    // the API's USER object
    public JSONObject toJson() {
        try {
            return new JSONObject()
                    .put("user_id", id)
                    .put("alias", alias)
                    .put("avatar_sd_url", avatarSd)
                    .put("avatar_hd_url", avatarHd)
                    .put("im_id", imId)
                    .put("im_token", "imtoken-" + imId)
                    .put("auth_type", authType == null || authType.isEmpty() ? "NORMAL" : authType)
                    .put("mobile", mobile)
                    .put("gender", gender)
                    .put("is_subscribe_new_order", subscribed ? "1" : "0");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean buyer() {
        return "BIG_V".equals(authType);
    }
}
