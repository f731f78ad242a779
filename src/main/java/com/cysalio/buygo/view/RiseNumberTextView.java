/*
 * Counts the shown number up from 0 to a target with a ValueAnimator. withNumber sets the target
 * and whether it prints as an integer or with two decimals, setDuration sets the time, and start
 * builds a new animator each call. Each frame is written through format, and at the end the exact
 * target is written before the end listener runs.
 */
package com.cysalio.buygo.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cysalio.buygo.iface.RiseNumberBase;

import java.util.Locale;

/**
 * 数字从 0 滚动增长到目标值的 TextView：withNumber 设目标，setDuration 设时长，start 开始，
 * 结束时回调 EndListener
 */
public class RiseNumberTextView extends TextView implements RiseNumberBase {

    public interface EndListener {
        void onEndFinish();
    }

    private float number;
    private boolean isInt = true;
    /**
     * Milliseconds, 1000 by default.
     */
    private long duration = 1000;
    private EndListener mEndListener;

    public RiseNumberTextView(Context context) {
        super(context);
    }

    public RiseNumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public RiseNumberTextView withNumber(int number) {
        this.number = number;
        // Integer targets always display as whole numbers.
        isInt = true;
        return this;
    }

    /** 小数显示两位 */
    @Override
    public RiseNumberTextView withNumber(float number) {
        return withNumber(number, false);
    }

    /** flag 为 true 时按整数显示，否则保留两位小数 */
    @Override
    public RiseNumberTextView withNumber(float number, boolean flag) {
        this.number = number;
        isInt = flag;
        return this;
    }

    @Override
    public RiseNumberTextView setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    @Override
    public void setOnEnd(EndListener callback) {
        mEndListener = callback;
    }

    private String format(float value) {
        // Example: 12.345 shows as 12.35 in decimal mode and 12 in integer mode; Locale.US keeps
        // the dot as decimal separator on any device language.
        return isInt ? String.valueOf(Math.round(value)) : String.format(Locale.US, "%.2f", value);
    }

    @Override
    public void start() {
        // Starts from 0 every time; a negative target counts down.
        ValueAnimator animator = ValueAnimator.ofFloat(0, number);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setText(format((Float) animation.getAnimatedValue()));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Set explicitly so the text ends on the exact target and not on the last frame's
                // value.
                setText(format(number));
                if (mEndListener != null) mEndListener.onEndFinish();
            }
        });
        animator.start();
    }
}
