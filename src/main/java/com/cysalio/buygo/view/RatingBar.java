/*
 * Builds five star ImageViews in a row and shows a score by giving each star a lit or gray image.
 * setStar clamps and rounds the value; a tap on star n, while the bar is clickable, shows n stars
 * and notifies the listener.
 */
package com.cysalio.buygo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cysalio.buygo.R;

/**
 * 五颗星的评分条。setStar 显示星数（四舍五入到整颗）；可点击时点第 n 颗星评 n 分并回调。
 * 默认可点击，布局里 android:clickable="false" 或 setClickable(false) 变成只读。
 */
public class RatingBar extends LinearLayout {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final int STAR_COUNT = 5;

    public interface OnRatingChangeListener {
        void onRatingChange(float ratingCount);
    }

    private final ImageView[] mStars = new ImageView[STAR_COUNT];
    private OnRatingChangeListener mListener;
    private float mStar;

    public RatingBar(Context context) {
        this(context, null);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Reads android:clickable from XML with true as the default; created without attributes,
        // the bar is clickable.
        setClickable(attrs == null || attrs.getAttributeBooleanValue(ANDROID_NS, "clickable", true));
        int gap = (int) (4 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < STAR_COUNT; i++) {
            final int score = i + 1;
            ImageView iv = new ImageView(context);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The 4dp gap goes only between stars, not after the last.
            if (i < STAR_COUNT - 1) lp.rightMargin = gap;
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked at tap time, so a later setClickable(false) also makes the bar read
                    // only.
                    if (!RatingBar.this.isClickable()) return;
                    setStar(score);
                    if (mListener != null) mListener.onRatingChange(score);
                }
            });
            addView(iv, lp);
            mStars[i] = iv;
        }
        setStar(0);
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        mListener = listener;
    }

    public void setStar(float star) {
        // Clamped to 0..5, e.g. 7 becomes 5 and -1 becomes 0.
        mStar = Math.max(0, Math.min(STAR_COUNT, star));
        // Math.round rounds halves up: 3.5 shows four stars, 3.4 shows three.
        int full = Math.round(mStar);
        for (int i = 0; i < STAR_COUNT; i++) {
            mStars[i].setImageResource(i < full ? R.mipmap.yao_icon_evaluate_small : R.mipmap.yao_icon_evaluate_small_gray);
        }
    }
}
