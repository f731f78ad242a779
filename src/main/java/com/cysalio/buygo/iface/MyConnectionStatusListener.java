/*
 * Adapts RongIMClient connection status changes so that only being kicked offline by another
 * client reaches subclasses, through loginOnOtherClint(); every other status is ignored.
 */
package com.cysalio.buygo.iface;

import io.rong.imlib.RongIMClient;

public abstract class MyConnectionStatusListener implements RongIMClient.ConnectionStatusListener
{
    @Override
    public void onChanged(ConnectionStatus connectionStatus)
    {
        switch (connectionStatus) {

                case KICKED_OFFLINE_BY_OTHER_CLIENT:

                    loginOnOtherClint();

                    break;
            }
    }

    public abstract void loginOnOtherClint();

}
