package com.cysalio.buygo.iface;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.cysalio.buygo.beans.Commodity;

public interface Payfor
{
    /**
     *
     * @param activity 上下文对象
     * @param context 上下文对象
     * @param nHandler  父activity的handler
     * @param commodity
     */
    public void startPay(Activity activity, Context context, Handler nHandler,
                         Commodity commodity);
}
