/*
 * Forwards each received RongIMClient message and its int argument to the subclass's receive()
 * first, then logs the content and returns false.
 */
package com.cysalio.buygo.iface;

import android.util.Log;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

public abstract class MyReceiveMessageListener implements RongIMClient.OnReceiveMessageListener
{
    @Override
    public boolean onReceived(Message message, int i)
    {
        receive(message, i);
        Log.e("receive", message.getContent().toString());
        return false;
    }

    public abstract void receive(Message message, int i);

}
