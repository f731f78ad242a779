package com.cysalio.buygo.beans;

/**
 * 支付的商品(iface.Payfor 的参数)
 */
public class Commodity {
}
