// Stand-in for Rong IMKit 2.x RongIM: local IM engine (connect, user info, chats opened via rong:// URIs, local message delivery).
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.model.CSCustomServiceInfo;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

/**
 * 没有融云服务器：消息在本机内投递。
 * sendMessage 发出的消息记入会话历史，并像对方发来的一样交给 OnReceiveMessageListener；
 * receive 投递一条“对方/服务器”发来的消息（方向 RECEIVE，计入未读）。
 */
public class RongIM {

    public interface UserInfoProvider {
        UserInfo getUserInfo(String userId);
    }

    public interface OnReceiveUnreadCountChangedListener {
        void onMessageIncreased(int count);
    }

    private static final RongIM INSTANCE = new RongIM();

    private static Context appContext;
    private static UserInfoProvider userInfoProvider;
    private static boolean cacheUserInfo;
    private static RongIMClient.ConnectionStatusListener statusListener;
    private static RongIMClient.OnReceiveMessageListener receiveListener;
    // objectName -> 消息类
    private static final Map<String, Class<? extends MessageContent>> messageTypes =
            new HashMap<String, Class<? extends MessageContent>>();
    // 内容类 -> 显示模板
    private static final Map<Class<?>, IContainerItemProvider.MessageProvider> templates =
            new HashMap<Class<?>, IContainerItemProvider.MessageProvider>();

    static {
        messageTypes.put("RC:TxtMsg", TextMessage.class);
    }

    private String connectedUserId;
    private UserInfo currentUserInfo;
    private boolean messageAttachedUserInfo;
    private final Map<String, UserInfo> userCache = new HashMap<String, UserInfo>();
    private final Map<String, List<Message>> history = new HashMap<String, List<Message>>();
    private final Map<String, Integer> unread = new HashMap<String, Integer>();
    private OnReceiveUnreadCountChangedListener unreadListener;
    private Conversation.ConversationType[] unreadTypes;
    private int nextMessageId = 1;

    private RongIM() {
    }

    public static RongIM getInstance() {
        return INSTANCE;
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void registerMessageType(Class<? extends MessageContent> type) {
        MessageTag tag = type.getAnnotation(MessageTag.class);
        if (tag == null) {
            throw new IllegalArgumentException(type.getName() + " has no @MessageTag");
        }
        synchronized (messageTypes) {
            messageTypes.put(tag.value(), type);
        }
    }

    public static void registerMessageTemplate(IContainerItemProvider.MessageProvider provider) {
        ProviderTag tag = provider.getClass().getAnnotation(ProviderTag.class);
        if (tag == null) {
            throw new IllegalArgumentException(provider.getClass().getName() + " has no @ProviderTag");
        }
        synchronized (templates) {
            templates.put(tag.messageContent(), provider);
        }
    }

    /** 某种消息内容的显示模板，没有注册时为 null */
    public static IContainerItemProvider.MessageProvider getMessageTemplate(Class<? extends MessageContent> type) {
        synchronized (templates) {
            return templates.get(type);
        }
    }

    public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
        userInfoProvider = provider;
        cacheUserInfo = isCacheUserInfo;
    }

    public static void setConnectionStatusListener(RongIMClient.ConnectionStatusListener listener) {
        statusListener = listener;
    }

    public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
        receiveListener = listener;
    }

    /** token 非空即连接成功，token 本身作为用户 id 报告；空 token 报 onError。回调在主线程。 */
    public static RongIMClient connect(final String token, final RongIMClient.ConnectCallback callback) {
        // Rong IMKit sends the token to Rong's server, which checks it and reports the user id it
        // belongs to. This stub checks only that the token is not empty, so any non-empty token
        // connects.
        post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(token)) {
                    INSTANCE.connectedUserId = null;
                    if (callback != null) {
                        callback.onError(RongIMClient.ErrorCode.PARAMETER_ERROR);
                    }
                    return;
                }
                INSTANCE.connectedUserId = token;
                if (callback != null) {
                    callback.onSuccess(token);
                }
                INSTANCE.notifyConnectionStatus(ConnectionStatus.CONNECTED);
            }
        });
        return RongIMClient.getInstance();
    }

    public boolean isConnected() {
        return connectedUserId != null;
    }

    /** IM 服务器报告的连接状态（如 KICKED_OFFLINE_BY_OTHER_CLIENT），交给状态监听器 */
    public void notifyConnectionStatus(final ConnectionStatus status) {
        if (status != ConnectionStatus.CONNECTED && status != ConnectionStatus.CONNECTING) {
            connectedUserId = null;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (statusListener != null) {
                    statusListener.onChanged(status);
                }
            }
        });
    }

    public void disconnect() {
        if (connectedUserId != null) {
            notifyConnectionStatus(ConnectionStatus.DISCONNECTED);
        }
    }

    public void logout() {
        disconnect();
        currentUserInfo = null;
    }

    // ---------------- 用户信息 ----------------

    public void setCurrentUserInfo(UserInfo userInfo) {
        currentUserInfo = userInfo;
        if (userInfo != null) {
            refreshUserInfoCache(userInfo);
        }
    }

    public UserInfo getCurrentUserInfo() {
        return currentUserInfo;
    }

    public void setMessageAttachedUserInfo(boolean attached) {
        messageAttachedUserInfo = attached;
    }

    public void refreshUserInfoCache(UserInfo userInfo) {
        synchronized (userCache) {
            userCache.put(userInfo.getUserId(), userInfo);
        }
    }

    /** 先查缓存，再问 UserInfoProvider */
    public UserInfo getUserInfo(String userId) {
        synchronized (userCache) {
            UserInfo u = userCache.get(userId);
            if (u != null) {
                return u;
            }
        }
        UserInfo u = userInfoProvider == null ? null : userInfoProvider.getUserInfo(userId);
        if (u != null && cacheUserInfo) {
            refreshUserInfoCache(u);
        }
        return u;
    }

    // ---------------- 打开会话 ----------------

    public void startGroupChat(Context context, String groupId, String title) {
        startConversation(context, Conversation.ConversationType.GROUP, groupId, title);
    }

    public void startPrivateChat(Context context, String targetUserId, String title) {
        startConversation(context, Conversation.ConversationType.PRIVATE, targetUserId, title);
    }

    public void startCustomerServiceChat(Context context, String csId, String title, CSCustomServiceInfo info) {
        // The CSCustomServiceInfo argument is ignored here, while Rong IMKit passes it on to the
        // customer-service session it opens.
        startConversation(context, Conversation.ConversationType.CUSTOMER_SERVICE, csId, title);
    }

    private static void startConversation(Context ctx, Conversation.ConversationType type, String targetId, String title) {
        Uri uri = Uri.parse("rong://" + ctx.getPackageName() + "/conversation/" + type.getName()
                + "?targetId=" + Uri.encode(targetId == null ? "" : targetId)
                + "&title=" + Uri.encode(title == null ? "" : title));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(ctx.getPackageName());
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    // ---------------- 消息 ----------------

    /** 发送：发送者为当前用户，方向 SEND，记入历史，并投递给接收监听器 */
    public Message sendMessage(Message message) {
        if (messageAttachedUserInfo && currentUserInfo != null && message.getContent() != null) {
            message.getContent().setUserInfo(currentUserInfo);
        }
        message.setSenderUserId(currentUserInfo != null ? currentUserInfo.getUserId() : connectedUserId);
        message.setMessageDirection(Message.MessageDirection.SEND);
        // Rong IMKit sends the message through its server and does not call the sender's
        // OnReceiveMessageListener for it; here the message loops back into this device's own
        // listener.
        return deliver(message, false);
    }

    /** 收到对方（或服务器）发来的消息：方向 RECEIVE，计入未读，投递给接收监听器 */
    public Message receive(Message message) {
        if (message.getSenderUserId() == null) {
            message.setSenderUserId(message.getTargetId());
        }
        message.setMessageDirection(Message.MessageDirection.RECEIVE);
        return deliver(message, true);
    }

    /** 某会话的历史消息，旧的在前 */
    public List<Message> getHistoryMessages(Conversation.ConversationType type, String targetId) {
        synchronized (history) {
            List<Message> list = history.get(key(type, targetId));
            return list == null ? new ArrayList<Message>() : new ArrayList<Message>(list);
        }
    }

    public void setOnReceiveUnreadCountChangedListener(OnReceiveUnreadCountChangedListener listener,
                                                       Conversation.ConversationType... types) {
        unreadListener = listener;
        unreadTypes = types;
        reportUnread();
    }

    public int getUnreadCount(Conversation.ConversationType type, String targetId) {
        synchronized (unread) {
            Integer n = unread.get(key(type, targetId));
            return n == null ? 0 : n;
        }
    }

    /** 进入会话后清除其未读数 */
    public void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId) {
        synchronized (unread) {
            if (unread.remove(key(type, targetId)) == null) {
                return;
            }
        }
        reportUnread();
    }

    private Message deliver(Message message, boolean countUnread) {
        long now = System.currentTimeMillis();
        // Rong IMKit takes the sent time from its server; here the sent and received times are
        // both the local clock at delivery.
        message.setSentTime(now);
        message.setReceivedTime(now);
        message.setContent(wireCopy(message));
        String k = key(message.getConversationType(), message.getTargetId());
        synchronized (history) {
            message.setMessageId(nextMessageId++);
            List<Message> list = history.get(k);
            if (list == null) {
                list = new ArrayList<Message>();
                history.put(k, list);
            }
            list.add(message);
        }
        if (message.getContent() != null && message.getContent().getUserInfo() != null) {
            refreshUserInfoCache(message.getContent().getUserInfo());
        }
        if (countUnread) {
            synchronized (unread) {
                Integer n = unread.get(k);
                unread.put(k, n == null ? 1 : n + 1);
            }
            reportUnread();
        }
        final Message m = message;
        post(new Runnable() {
            @Override
            public void run() {
                if (receiveListener != null) {
                    // The second argument is always 0 here; in Rong IMLib it is the number of
                    // messages still waiting to be received after this one.
                    receiveListener.onReceived(m, 0);
                }
            }
        });
        return message;
    }

    // 按注册的消息类型经 encode / (byte[]) 构造走一遍，得到对方收到的内容
    private static MessageContent wireCopy(Message message) {
        MessageContent content = message.getContent();
        Class<? extends MessageContent> type;
        synchronized (messageTypes) {
            type = messageTypes.get(message.getObjectName());
        }
        if (content == null || type == null) {
            return content;
        }
        try {
            MessageContent copy = type.getConstructor(byte[].class).newInstance((Object) content.encode());
            copy.setUserInfo(content.getUserInfo());
            return copy;
        } catch (Exception e) {
            return content;
        }
    }

    private void reportUnread() {
        final OnReceiveUnreadCountChangedListener l = unreadListener;
        if (l == null) {
            return;
        }
        int total = 0;
        synchronized (unread) {
            for (Map.Entry<String, Integer> e : unread.entrySet()) {
                if (counts(e.getKey())) {
                    total += e.getValue();
                }
            }
        }
        final int count = total;
        post(new Runnable() {
            @Override
            public void run() {
                l.onMessageIncreased(count);
            }
        });
    }

    private boolean counts(String key) {
        if (unreadTypes == null || unreadTypes.length == 0) {
            return true;
        }
        for (Conversation.ConversationType t : unreadTypes) {
            if (key.startsWith(t.getName() + ":")) {
                return true;
            }
        }
        return false;
    }

    private static String key(Conversation.ConversationType type, String targetId) {
        return (type == null ? "" : type.getName()) + ":" + targetId;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
