/*
 * Formats epoch milliseconds as text with SimpleDateFormat in the device's default time zone,
 * using either a fixed month-day-time pattern or a given one; a null argument fails when unboxed
 * into Date.
 */
package com.cysalio.buygo.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LongTimeForData {
    public static String transferLongToDate(Long millSec) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日HH:mm");
        Date date = new Date(millSec);
        return sdf.format(date);
    }
    public static String transferLongToDate(Long millSec,String style) {
        SimpleDateFormat sdf = new SimpleDateFormat(style);
        Date date = new Date(millSec);
        return sdf.format(date);
    }
}
