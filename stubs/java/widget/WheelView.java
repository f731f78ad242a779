// Stand-in for the wheel module (android-wheel) WheelView: a vertical picker of rows; drag or tap moves the current item.
package widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends LinearLayout {

    private AbstractWheelTextAdapter adapter;
    private int currentItem;
    private int visibleItems = 5;
    private boolean cyclic;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private float downY;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            clampCurrent();
            refresh();
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        refresh();
    }

    public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = viewAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        clampCurrent();
        refresh();
    }

    public void setVisibleItems(int count) {
        visibleItems = Math.max(1, count);
        refresh();
    }

    public void setCyclic(boolean isCyclic) {
        cyclic = isCyclic;
        refresh();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** 超出范围时：循环则绕回，否则忽略；改变时通知监听器 */
    public void setCurrentItem(int index) {
        int count = count();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            index = ((index % count) + count) % count;
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            refresh();
            for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changingListeners)) {
                l.onChanged(this, old, currentItem);
            }
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || count() == 0) {
            return super.onTouchEvent(event);
        }
        // The wheel moves only on finger up, in whole rows, with no scrolling, fling or animation,
        // and there are no scrolling listeners, unlike the library wheel.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dy = event.getY() - downY;
                float rowHeight = Math.max(1f, getHeight() / (float) visibleItems);
                int steps;
                if (Math.abs(dy) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    // 点击上/下方的行，移到该行
                    steps = (int) (event.getY() / rowHeight) - visibleItems / 2;
                    performClick();
                } else {
                    // 向上拖动 = 往后翻
                    steps = -Math.round(dy / rowHeight);
                }
                if (steps != 0) {
                    setCurrentItem(cyclic ? currentItem + steps
                            : Math.max(0, Math.min(count() - 1, currentItem + steps)));
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private int count() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private void clampCurrent() {
        int count = count();
        if (currentItem >= count) {
            currentItem = Math.max(0, count - 1);
        }
    }

    // 当前项居中，上下各显示 visibleItems / 2 行
    private void refresh() {
        while (getChildCount() < visibleItems) {
            TextView row = new TextView(getContext());
            row.setGravity(Gravity.CENTER);
            int pad = (int) (8 * getResources().getDisplayMetrics().density);
            row.setPadding(0, pad, 0, pad);
            row.setSingleLine(true);
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        while (getChildCount() > visibleItems) {
            removeViewAt(getChildCount() - 1);
        }
        int count = count();
        int half = visibleItems / 2;
        for (int i = 0; i < visibleItems; i++) {
            TextView row = (TextView) getChildAt(i);
            int index = currentItem - half + i;
            if (cyclic && count > 0) {
                index = ((index % count) + count) % count;
            }
            boolean center = i == half;
            row.setText(index >= 0 && index < count ? adapter.getItemText(index) : "");
            // Rows are plain TextViews with fixed colours and no shading or centre frame, unlike
            // the library's drawn wheel.
            row.setTextColor(center ? Color.BLACK : Color.GRAY);
            row.setTypeface(null, center ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
