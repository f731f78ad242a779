package com.cysalio.buygo.broadcastreceiver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.cysalio.buygo.utils.BadgeUtil;

import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

public class NotificationReceiver extends PushMessageReceiver {

    @Override
    public boolean onNotificationMessageClicked(Context context, PushNotificationMessage pushNotificationMessage) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri.Builder builder = Uri.parse("rong://" + context.getPackageName()).buildUpon();
        builder.appendPath("push");

        Uri uri = builder.build();
        intent.setData(uri);

        context.startActivity(intent);
        BadgeUtil.resetBadgeCount(context.getApplicationContext());
        return true;
    }

    @Override
    public boolean onNotificationMessageArrived(Context context, PushNotificationMessage pushNotificationMessage) {
        Log.e("NotificationReceiver", "onNotificationMessageArrived");
		// For BUYER_TRIBE the receiver returns true and sets no badge. Other targets get a badge
		// count of 1 and return false to the push library.
		if(!pushNotificationMessage.getTargetId().equals("BUYER_TRIBE")){
			BadgeUtil.setBadgeCount(context, 1);
			return false;
		} else {
			return true;
		}
	}

}
