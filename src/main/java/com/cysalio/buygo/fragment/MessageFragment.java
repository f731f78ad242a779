package com.cysalio.buygo.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysalio.buygo.Adapter.MyFragmentPagerAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.MainActivity;
import com.cysalio.buygo.iface.MyReceiveUnreadCountChangedListener;

import java.util.ArrayList;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

/**
 * 消息tab: 系统消息、我的购买、我的任务三页, 每页有未读红点;
 * 收到 messagereget 时刷新红点并通知 MainActivity(messageFreshen)
 */
public class MessageFragment extends Fragment implements View.OnClickListener {
    private ViewPager mVpMessage;
    private TextView[] mTvTabs;
    private View[] mVPoints;
    private FreshenBroadcast mFreshenBroadcast;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFreshenBroadcast = new FreshenBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("messagereget");
        getContext().registerReceiver(mFreshenBroadcast, filter);
        // 融云未读数变化时刷新红点
        RongIM.getInstance().setOnReceiveUnreadCountChangedListener(new MyReceiveUnreadCountChangedListener() {
            @Override
            public void receive(int count) {
                if (getContext() != null) {
                    getContext().sendBroadcast(new Intent("messagereget"));
                }
            }
        }, Conversation.ConversationType.GROUP);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        mTvTabs = new TextView[]{view.findViewById(R.id.TvMessageSystem),
                view.findViewById(R.id.TvMessageMyBuy), view.findViewById(R.id.TvMessageMyTask)};
        mVPoints = new View[]{view.findViewById(R.id.VPointSystem), view.findViewById(R.id.VPointMyBuy),
                view.findViewById(R.id.VPointMyTask)};
        for (TextView tab : mTvTabs) {
            tab.setOnClickListener(this);
        }
        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(new MessageSystemFragment());
        fragments.add(new MessageMyBuyFragment());
        fragments.add(new MessageMyTaskFragment());
        mVpMessage = view.findViewById(R.id.VpMessage);
        mVpMessage.setOffscreenPageLimit(2);
        mVpMessage.setAdapter(new MyFragmentPagerAdapter(getChildFragmentManager(), fragments));
        mVpMessage.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        select(0);
        return view;
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < mTvTabs.length; i++) {
            if (v == mTvTabs[i]) {
                mVpMessage.setCurrentItem(i);
            }
        }
    }

    // 看过的一页清掉它的未读标记
    private void select(int position) {
        for (int i = 0; i < mTvTabs.length; i++) {
            mTvTabs[i].setTextColor(i == position ? 0xFFE8483B : 0xFF333333);
        }
        if (position == 1 && MainActivity.myBuyMessageList != null) {
            MainActivity.myBuyMessageList.clear();
        } else if (position == 2 && MainActivity.myTaskMessageList != null) {
            MainActivity.myTaskMessageList.clear();
        } else if (position == 0 && MainActivity.myUnReadMessageList != null) {
            MainActivity.myUnReadMessageList.clear();
        }
        refreshPoints();
    }

    private void refreshPoints() {
        if (MainActivity.myBuyMessageList == null || getContext() == null) {
            return;
        }
        mVPoints[0].setVisibility(MainActivity.myUnReadMessageList.size() + MainActivity.myUnReadMessageTop.size() > 0 ? View.VISIBLE : View.GONE);
        mVPoints[1].setVisibility(MainActivity.myBuyMessageList.size() > 0 ? View.VISIBLE : View.GONE);
        mVPoints[2].setVisibility(MainActivity.myTaskMessageList.size() > 0 ? View.VISIBLE : View.GONE);
        getContext().sendBroadcast(new Intent("messageFreshen"));
    }

    @Override
    public void onDestroy() {
        getContext().unregisterReceiver(mFreshenBroadcast);
        super.onDestroy();
    }

    public class FreshenBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("messagereget")) {
                if (mVPoints != null) {
                    refreshPoints();
                }
            }
        }
    }
}
