/*
 * Runs one RongIM chat. init takes the conversation type, target and title from the opening URI,
 * or falls back to the static last* fields when there is none, and saves them for next time. It
 * loads stored history into mMessages, marks it read, and reloads it whenever an imFreshen
 * broadcast arrives; the send button posts a text message and appends it locally. ChatAdapter
 * draws a message with its registered template when one exists, otherwise as a text bubble aligned
 * by direction.
 */
package com.cysalio.buygo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.view.TitleView;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

/**
 * 会话页: 由 rong://包名/conversation/类型?targetId=..&title=.. 打开 (RongIM.startGroupChat 等).
 * 群聊是订单群, 标题右侧可进订单详情 (Const.REQURE_ORDER_ID / REQURE_ORDER_YYPE 由进入前的页面设好).
 */
public class ConversationActivity extends BaseActivity {

    // 没带 uri 打开时 (ResultPayActivity 支付失败回对话) 用上一次的会话
    private static String lastType = "group";
    private static String lastTargetId = "";
    private static String lastTitle = "";

    /**
     * Defaults to GROUP when the type name matches none of the enum's names.
     */
    private Conversation.ConversationType mType;
    private String mTargetId;
    private ListView mLvChat;
    private EditText mEtInput;
    /**
     * Backs ChatAdapter; loadHistory clears and refills it, and the send button appends to it.
     */
    private final List<Message> mMessages = new ArrayList<>();
    private ChatAdapter mAdapter;

    /**
     * Registered at the end of init and unregistered in onDestroy; each imFreshen broadcast
     * reloads the whole history rather than appending to it.
     */
    private final BroadcastReceiver mFreshen = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadHistory();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_conversation);
        // 在对话中发起的支付, 结果页可回到这里
        Const.PAYFROM = 7;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        Uri uri = getIntent().getData();
        String type = lastType;
        String title = lastTitle;
        mTargetId = lastTargetId;
        // A URI without a last path segment is treated like no URI, so the previous conversation
        // is kept.
        if (uri != null && uri.getLastPathSegment() != null) {
            type = uri.getLastPathSegment();
            // Missing query parameters come back null; a null title is shown as an empty string
            // below.
            mTargetId = uri.getQueryParameter("targetId");
            title = uri.getQueryParameter("title");
        }
        // Saved before the type is resolved, so the next reopen without a URI sees the same raw
        // values.
        lastType = type;
        lastTargetId = mTargetId;
        lastTitle = title;
        mType = Conversation.ConversationType.GROUP;
        // Compares the segment with each ConversationType's name; the default "group" selects
        // GROUP, and an unmatched name leaves the GROUP default in place.
        for (Conversation.ConversationType t : Conversation.ConversationType.values()) {
            if (t.getName().equals(type)) {
                mType = t;
            }
        }

        TitleView titleView = findViewById(R.id.myTitle);
        titleView.setTitle(title == null ? "" : title);
        // 订单群聊才有订单详情入口
        if (mType == Conversation.ConversationType.GROUP && !TextUtils.isEmpty(Const.REQURE_ORDER_ID)) {
            titleView.setTitleRight("订单详情", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Type 1 opens the task-side order detail; any other value opens the
                    // buyer-side one.
                    Intent intent = new Intent(ConversationActivity.this, Const.REQURE_ORDER_YYPE == 1
                            ? MyTaskOrderInforupActivity.class : MyBuyOrderInfoupActivity.class);
                    intent.putExtra("reqOrderId", Const.REQURE_ORDER_ID);
                    intent.putExtra("fromIm", true);
                    // 详情页删除/取消订单后会直接回 MainActivity, 显示首页
                    Const.MAINTYPE = 1;
                    startActivity(intent);
                }
            });
        }

        mLvChat = findViewById(R.id.LvChat);
        mEtInput = findViewById(R.id.EtChatInput);
        mAdapter = new ChatAdapter();
        mLvChat.setAdapter(mAdapter);
        findViewById(R.id.TvChatSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so that whitespace-only input sends nothing.
                String text = mEtInput.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                // Built from the current target and type, so it goes to the conversation on
                // screen.
                Message msg = Message.obtain(mTargetId, mType, TextMessage.obtain(text));
                RongIM.getInstance().sendMessage(msg);
                // Added locally at once so the message appears without waiting for a refresh; the
                // next loadHistory replaces the list with stored history.
                mMessages.add(msg);
                mAdapter.notifyDataSetChanged();
                mLvChat.setSelection(mMessages.size() - 1);
                mEtInput.setText("");
            }
        });
        loadHistory();
        registerReceiver(mFreshen, new IntentFilter("imFreshen"));
    }

    private void loadHistory() {
        // Cleared first so that a reload replaces earlier rows instead of duplicating them.
        mMessages.clear();
        List<Message> history = RongIM.getInstance().getHistoryMessages(mType, mTargetId);
        if (history != null) {
            mMessages.addAll(history);
        }
        // 看过即已读
        RongIM.getInstance().clearMessagesUnreadStatus(mType, mTargetId);
        mAdapter.notifyDataSetChanged();
        // Scrolls to the newest row only when there is at least one.
        if (mMessages.size() > 0) {
            mLvChat.setSelection(mMessages.size() - 1);
        }
    }

    @Override
    public void finish() {
        // 离开对话回到 MainActivity 时显示首页
        Const.MAINTYPE = 1;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call at the end of init.
        unregisterReceiver(mFreshen);
        super.onDestroy();
    }

    private class ChatAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mMessages.size();
        }

        @Override
        public Object getItem(int position) {
            return mMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Message m = mMessages.get(position);
            // 注册了显示模板的自定义消息 (如提示消息) 用模板画
            IContainerItemProvider.MessageProvider template = m.getContent() == null ? null
                    : RongIM.getMessageTemplate(m.getContent().getClass());
            // A message with no content gets no template and falls through to the plain bubble;
            // template views are built fresh each time and never reuse convertView.
            if (template != null) {
                View v = template.newView(ConversationActivity.this, parent);
                template.bindView(v, position, UIMessage.obtain(m));
                return v;
            }
            // A recycled view built by a template lacks TvChatText, so it is dropped and the plain
            // layout inflated instead.
            if (convertView == null || convertView.findViewById(R.id.TvChatText) == null) {
                convertView = View.inflate(ConversationActivity.this, R.layout.item_chat_message, null);
            }
            TextView tv = convertView.findViewById(R.id.TvChatText);
            if (m.getContent() instanceof TextMessage) {
                tv.setText(((TextMessage) m.getContent()).getContent());
            } else {
                // A non-text message without a template shows its object name in brackets as a
                // placeholder.
                tv.setText("[" + m.getObjectName() + "]");
            }
            // 自己发的靠右绿色, 对方的靠左白色
            boolean mine = m.getMessageDirection() == Message.MessageDirection.SEND;
            ((LinearLayout) convertView).setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
            // The background is reset on every bind because a recycled row may have been drawn for
            // the other direction.
            tv.setBackgroundColor(mine ? Color.parseColor("#C8E6C9") : Color.WHITE);
            return convertView;
        }
    }
}
