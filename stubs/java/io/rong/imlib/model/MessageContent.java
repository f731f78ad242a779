// Stand-in for Rong IM 2.x MessageContent: a message body that encodes itself to bytes (decoded by a (byte[]) constructor).
package io.rong.imlib.model;

public abstract class MessageContent {

    // 发送者信息（setMessageAttachedUserInfo(true) 时附带）
    private UserInfo userInfo;

    public abstract byte[] encode();

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
