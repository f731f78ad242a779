/*
 * GridView that always measures its height with an AT_MOST spec far above any screen size, so it
 * takes the full height of its content and can sit inside a scrolling parent.
 */
package com.cysalio.buygo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 不滚动的GridView，高度展开到全部内容，用于嵌在列表里
 */
public class AKGridView extends GridView {

    public AKGridView(Context context) {
        super(context);
    }

    public AKGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AKGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifting by 2 keeps the size inside the bits a MeasureSpec reserves for size.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
