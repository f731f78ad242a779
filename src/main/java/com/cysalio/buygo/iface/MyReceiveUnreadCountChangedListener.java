/*
 * Passes each unread-count increase from RongIM straight to the subclass's receive(count).
 */
package com.cysalio.buygo.iface;

import io.rong.imkit.RongIM;

public abstract class MyReceiveUnreadCountChangedListener implements RongIM.OnReceiveUnreadCountChangedListener
{

    @Override
    public void onMessageIncreased(int i)
    {
        receive(i);
    }

    public abstract void receive(int count);
}
