/*
 * Contract for an animated number view whose setters return the RiseNumberTextView itself, so
 * number and duration calls can be chained before start().
 */
package com.cysalio.buygo.iface;

import com.cysalio.buygo.view.RiseNumberTextView;

public interface RiseNumberBase {
    RiseNumberTextView withNumber(int number);
    RiseNumberTextView withNumber(float number);
    RiseNumberTextView withNumber(float number, boolean flag);
    RiseNumberTextView setDuration(long duration);
    void setOnEnd(RiseNumberTextView.EndListener callback);
    void start();
}
