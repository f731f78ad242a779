/*
 * Keeps a process-wide cache of Rong UserInfo objects keyed by user id. init builds the singleton
 * with a context and an empty map, and getInstance falls back to an instance with no context if
 * init was never called. addUser stores an entry and passes it to RongIM's user-info cache so chat
 * views can show it.
 */
package com.cysalio.buygo.db;

import android.content.Context;
import android.text.TextUtils;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

public class UserInforManager {


    public Context mContext;
    private static UserInforManager mUserInforManager;
    private Map<String, UserInfo> mUserInfoMaps;

    //管理用户的类，初始化会话列表的时候请先调用init
    public static void init(Context mContext) {
        mUserInforManager = new UserInforManager(mContext);
    }

    public static UserInforManager getInstance() {
        if (mUserInforManager == null)
            mUserInforManager=new UserInforManager();
        return mUserInforManager;
    }

    private UserInforManager(){}


    private UserInforManager(Context mContext) {
        this.mContext = mContext;
        mUserInforManager = this;
        mUserInfoMaps = new HashMap<>();
    }

    //返回map集合对象
    public Map<String, UserInfo> getmUserInfos() {
        return mUserInfoMaps;
    }

    //向集合对象中添加数据
    public void addUser(String key, UserInfo user) {
        mUserInfoMaps.put(key, user);
       RongIM.getInstance().refreshUserInfoCache(user);
    }

    //通过id查找用户的信息
    public UserInfo getUserInfoByUserId(String id) {
        // An empty id gives null. A null map, as in an instance built by the no-argument
        // constructor, also gives null rather than a lookup.
        return !TextUtils.isEmpty(id) && mUserInfoMaps != null ? mUserInfoMaps.get(id) : null;
    }



}
