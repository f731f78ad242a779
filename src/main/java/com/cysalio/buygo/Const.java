package com.cysalio.buygo;

import android.os.Environment;

/**
 * 全局常量与页面间共享的状态
 */
public class Const {
    // 支付来源: 0 秒杀, 1 订单详情付跑腿费/余款, 2 列表付款, 3 商品订单详情, 4 商品订单列表, 5 旧版, 6 商品, 7 对话中付款
    public static int PAYFROM = 0;
    // 进入群聊前记下的订单
    public static String REQURE_ORDER_ID = "";
    // 0 我的购买一方, 1 我的任务(买手)一方
    public static int REQURE_ORDER_YYPE = 0;
    public static int IMFROM = 0;
    // 融云群组id(tribe_id)与聊天标题
    public static String GROUPNAME = "";
    public static String PRODUCTNAME = "";
    public static String IMID = "";
    // 正在看报价的订单, 此时不弹报价提示
    public static String MATCHORDERID = "";
    // 我的购买默认显示的tab
    public static int SIGN = 0;
    // MainActivity 回到前台时显示的tab: 1 首页, 4 我的, 5 发布
    public static int MAINTYPE = 0;
    public static int SENDPRICE = 0;
    // 选好的照片去向: 1 头像, 2 发布需求, 3 动态, 4 注册头像, 6 帖子
    public static int PHOTOCHOSE = 0;
    public static int LOGINHOME = 0;
    public static String DEVICETOKEN = "";
    public static boolean ISUPLOADD = false;
    public static boolean LIVELY = false;

    public static final String FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/buygo/";
    // 只有本应用(同一签名)能发给评论页的 reply/delete 广播
    public static final String OWN_BROADCAST = "com.cysalio.buygo.permission.OWN_BROADCAST";
    public static final String LOGOURL = "https://m.shop.example/images/logo.png";

    // SharedPreferences 的键
    public static final String HISTORY = "searchHistory";
    public static final String HOTFIX = "hotfix";
    public static final String HOTFIXPATH = "hotfixPath";
    public static final String NOTIFICATION = "notification";
    public static final String INVITATIONREDPOINT = "invitationRedPoint";
    // 广播: 隐藏"我的"红点
    public static final String MYREDPOINT = "myRedPoint";
}
