// Stand-in for MagicWindow MLink: routes an mLink key to the activity whose @MLinkRouter names it.
package com.zxinsight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zxinsight.mlink.annotation.MLinkRouter;

import java.util.LinkedHashMap;
import java.util.Map;

public class MLink {

    private static MLink instance;
    private final Map<String, Class<?>> routes = new LinkedHashMap<String, Class<?>>();

    private MLink() {
    }

    public static synchronized MLink getInstance(Context context) {
        if (instance == null) {
            instance = new MLink();
        }
        return instance;
    }

    /** 读取各 Activity 的 @MLinkRouter keys */
    public synchronized void register(Class<?>... activities) {
        for (Class<?> c : activities) {
            MLinkRouter r = c.getAnnotation(MLinkRouter.class);
            if (r == null) {
                continue;
            }
            for (String key : r.keys()) {
                routes.put(key, c);
            }
        }
    }

    /** 打开 key 对应的 Activity，data 作为 intent 的 data；没有对应时返回 false */
    public boolean router(Context context, String key, Uri data) {
        Class<?> target;
        synchronized (this) {
            target = routes.get(key);
        }
        if (target == null) {
            return false;
        }
        Intent intent = new Intent(context, target);
        intent.setData(data);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }
}
