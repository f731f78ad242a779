// Stand-in for Rong push PushMessageReceiver: dispatches arrived/clicked push broadcasts; shows the notification itself when the app does not.
package io.rong.push.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_ARRIVED = "io.rong.push.intent.MESSAGE_ARRIVED";
    public static final String ACTION_CLICKED = "io.rong.push.intent.MESSAGE_CLICKED";
    public static final String ACTION_MI_ARRIVED = "io.rong.push.intent.MI_MESSAGE_ARRIVED";
    public static final String ACTION_MI_CLICKED = "io.rong.push.intent.MI_MESSAGE_CLICKED";
    private static final String CHANNEL = "rc_notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        PushNotificationMessage msg = PushNotificationMessage.fromBundle(intent.getExtras());
        if (ACTION_ARRIVED.equals(action) || ACTION_MI_ARRIVED.equals(action)) {
            // 返回 false 时由 SDK 显示通知，点击后发 MESSAGE_CLICKED
            if (!onNotificationMessageArrived(context, msg)) {
                showNotification(context, msg);
            }
        } else if (ACTION_CLICKED.equals(action) || ACTION_MI_CLICKED.equals(action)) {
            onNotificationMessageClicked(context, msg);
        }
    }

    public abstract boolean onNotificationMessageArrived(Context context, PushNotificationMessage message);

    public abstract boolean onNotificationMessageClicked(Context context, PushNotificationMessage message);

    private void showNotification(Context context, PushNotificationMessage msg) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        Intent click = new Intent(ACTION_CLICKED);
        click.setClass(context, getClass());
        click.putExtras(msg.toBundle());
        int id = msg.getTargetId().hashCode();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pi = PendingIntent.getBroadcast(context, id, click, flags);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "消息", NotificationManager.IMPORTANCE_DEFAULT));
            b = new Notification.Builder(context, CHANNEL);
        } else {
            b = new Notification.Builder(context);
        }
        b.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(msg.getTargetUserName())
                .setContentText(msg.getPushContent())
                .setContentIntent(pi)
                .setAutoCancel(true);
        nm.notify(id, b.build());
    }
}
