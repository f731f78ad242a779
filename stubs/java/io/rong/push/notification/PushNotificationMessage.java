// Stand-in for Rong push PushNotificationMessage: the fields of a push, read from the broadcast's extras.
package io.rong.push.notification;

import android.os.Bundle;

/**
 * Only four fields are kept here; the SDK's PushNotificationMessage also carries conversation
 * type, sender and object name, which this stub cannot supply.
 */
public class PushNotificationMessage {

    private String targetId;
    private String targetUserName;
    private String pushContent;
    private String pushData;

    /** extras: targetId, targetUserName, pushContent, pushData */
    public static PushNotificationMessage fromBundle(Bundle extras) {
        PushNotificationMessage m = new PushNotificationMessage();
        if (extras != null) {
            m.targetId = extras.getString("targetId", "");
            m.targetUserName = extras.getString("targetUserName", "");
            m.pushContent = extras.getString("pushContent", "");
            m.pushData = extras.getString("pushData", "");
        } else {
            m.targetId = m.targetUserName = m.pushContent = m.pushData = "";
        }
        return m;
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("targetId", targetId);
        b.putString("targetUserName", targetUserName);
        b.putString("pushContent", pushContent);
        b.putString("pushData", pushData);
        return b;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getTargetUserName() {
        return targetUserName;
    }

    public String getPushContent() {
        return pushContent;
    }

    public String getPushData() {
        return pushData;
    }
}
