/*
 * Sets up process-wide services when the application starts and keeps a static list of live
 * activities through lifecycle callbacks. onCreate registers that tracking first. It then
 * initialises the image loader, the user-info store, the RongIM SDK with its custom message types
 * and item templates, deep-link routing, and the push registration ID and notification-click
 * handler. finishActivity and finishall work over a copy of the tracked list. getCurProcessName
 * looks up the name of the running process.
 */
package com.cysalio.buygo.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cysalio.buygo.Const;
import com.cysalio.buygo.activity.FlowOrderActivity;
import com.cysalio.buygo.activity.GoodDetalisActivity;
import com.cysalio.buygo.activity.MainActivity;
import com.cysalio.buygo.beans.CustomizeMyBuyMessage;
import com.cysalio.buygo.beans.CustomizeMyTaskMessage;
import com.cysalio.buygo.beans.DeleteMessage;
import com.cysalio.buygo.beans.DeleteMessageProvider;
import com.cysalio.buygo.beans.HintMessage;
import com.cysalio.buygo.beans.HintMessageItemProvider;
import com.cysalio.buygo.beans.MyBuyOrderStateChangeMessage;
import com.cysalio.buygo.beans.MyTaskOrderStateChangeMessage;
import com.cysalio.buygo.beans.OrderCountChangeMessage;
import com.cysalio.buygo.beans.ReportPriceMessage;
import com.cysalio.buygo.db.UserInforManager;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.UmengRegistrar;
import com.umeng.message.entity.UMessage;
import com.zxinsight.MLink;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

public class BaseApplication extends Application {

    // 正在运行的页面, 按创建顺序
    private static final List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before any other setup, so activities created during that setup are tracked
        // too.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // The store must be ready before the user-info provider registered below is asked for
        // users.
        UserInforManager.init(this);
        // 融云: 自定义消息、消息模板、用户信息
        RongIM.init(this);
        // Each custom message class is registered here so RongIM knows its tag; a new
        // JsonTextMessage subclass needs its own line.
        RongIM.registerMessageType(CustomizeMyBuyMessage.class);
        RongIM.registerMessageType(CustomizeMyTaskMessage.class);
        RongIM.registerMessageType(MyBuyOrderStateChangeMessage.class);
        RongIM.registerMessageType(MyTaskOrderStateChangeMessage.class);
        RongIM.registerMessageType(OrderCountChangeMessage.class);
        RongIM.registerMessageType(ReportPriceMessage.class);
        RongIM.registerMessageType(HintMessage.class);
        RongIM.registerMessageType(DeleteMessage.class);
        RongIM.registerMessageTemplate(new HintMessageItemProvider());
        RongIM.registerMessageTemplate(new DeleteMessageProvider());
        RongIM.setUserInfoProvider(new RongIM.UserInfoProvider() {
            @Override
            public UserInfo getUserInfo(String userId) {
                // Users are looked up in the local store; the true argument asks RongIM to cache
                // what this returns.
                return UserInforManager.getInstance().getUserInfoByUserId(userId);
            }
        }, true);
        MLink.getInstance(this).register(MainActivity.class, GoodDetalisActivity.class, FlowOrderActivity.class);
        Const.DEVICETOKEN = UmengRegistrar.getRegistrationId(this);
        // 点击推送通知: 自定义行为交给 MainActivity 按 push 的 type、mix_id 打开对应页面
        PushAgent.getInstance(this).setNotificationClickHandler(new UmengNotificationClickHandler() {
            @Override
            public void dealWithCustomAction(Context context, UMessage msg) {
                Intent intent = new Intent(context, MainActivity.class);
                // NEW_TASK is needed because the activity is started from a non-activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The push's custom payload goes to MainActivity as text under the "push" key.
                intent.putExtra("push", msg.custom);
                context.startActivity(intent);
            }
        });
    }

    // 关闭类名(不含包名)为 name 的页面
    public static void finishActivity(String name) {
        // Iterating over a copy keeps the loop valid if finishing leads to removals from the list.
        // The match is on the simple class name, so every live instance of that class is finished.
        for (Activity activity : new ArrayList<>(activities)) {
            if (activity.getClass().getSimpleName().equals(name)) {
                activity.finish();
            }
        }
    }

    public static void finishall() {
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        // The list is cleared at once instead of waiting for each onActivityDestroyed; the later
        // destroy callbacks then remove nothing.
        activities.clear();
    }

    public static String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // This may be null. In that case, or when no entry matches the current pid, the name comes
        // from the application info instead.
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }
        return context.getApplicationInfo().processName;
    }
}
