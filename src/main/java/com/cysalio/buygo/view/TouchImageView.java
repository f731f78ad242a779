/*
 * Image view driven by its own Matrix: resetMatrix fits the image into the view, or covers the
 * cover rectangle when one is set, and calls that scale 1. Pinch scaling multiplies the matrix
 * around the gesture focus within 1x to 4x, and one-finger drags move it when zoomed or in cover
 * mode. After each change fixBounds pulls the image back so it is centred when smaller than the
 * bound area and leaves no gap when larger. A new image, new size or new cover rectangle resets
 * the matrix and zoom.
 */
package com.cysalio.buygo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * 可双指缩放、放大后可拖动的图片。未放大时横向拖动交给外层ViewPager；点击、长按照常。
 * ClipImageLayout 通过 setCoverRect 要求图片始终盖住裁剪框。
 */
public class TouchImageView extends ImageView {
    /**
     * Upper limit for mScale, relative to the reset size.
     */
    private static final float MAX_SCALE = 4f;

    private final Matrix mMatrix = new Matrix();
    /**
     * Reused buffer holding the image bounds in view coordinates.
     */
    private final RectF mRect = new RectF();
    private final ScaleGestureDetector mScaleDetector;
    private float mScale = 1f;      // 相对初始大小的倍数
    private float mLastX, mLastY;
    private RectF mCover;           // 非空时图片必须盖住这个区域

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type makes the view draw with the image matrix set below.
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Example: mScale 3.5 and a gesture factor of 1.5 would give 5.25, capped to 4, so
                // the matrix is scaled by 4 / 3.5, about 1.14.
                float target = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
                float factor = target / mScale;
                mScale = target;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fixBounds();
                return true;
            }
        });
    }

    /**
     * Stored as given, in view coordinates, and the zoom is reset to fit it.
     */
    void setCoverRect(RectF cover) {
        mCover = cover;
        resetMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetMatrix();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        resetMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    /**
     * 初始矩阵：普通模式居中完整显示；裁剪模式居中并盖满裁剪框
     */
    private void resetMatrix() {
        Drawable d = getDrawable();
        // 父类构造里就会调用 setImageDrawable，此时字段还没初始化
        if (mMatrix == null) return;
        int vw = getWidth(), vh = getHeight();
        if (d == null || vw == 0 || vh == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
        float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        // Cover mode takes the larger ratio so both sides cover the rectangle; otherwise the
        // smaller ratio so the whole image fits. Example: a 1000x500 image in a 500x500 view
        // scales by 0.5 to 500x250 and moves down 125 to centre.
        float s = mCover != null ? Math.max(mCover.width() / dw, mCover.height() / dh)
                : Math.min(vw / dw, vh / dh);
        mMatrix.setScale(s, s);
        mMatrix.postTranslate((vw - dw * s) / 2f, (vh - dh * s) / 2f);
        mScale = 1f;
        setImageMatrix(mMatrix);
    }

    /**
     * 限制平移：比边界小就居中，比边界大就不留空白。返回横向是否被挡住
     */
    private boolean fixBounds() {
        Drawable d = getDrawable();
        if (d == null) return true;
        mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(mRect);
        float l = 0, t = 0, r = getWidth(), b = getHeight();
        if (mCover != null) {
            l = mCover.left; t = mCover.top; r = mCover.right; b = mCover.bottom;
        }
        float dx = 0, dy = 0;
        // The bound area is the view or the cover rectangle; each axis is corrected on its own.
        if (mRect.width() <= r - l) dx = (l + r) / 2f - mRect.centerX();
        else if (mRect.left > l) dx = l - mRect.left;
        else if (mRect.right < r) dx = r - mRect.right;
        if (mRect.height() <= b - t) dy = (t + b) / 2f - mRect.centerY();
        else if (mRect.top > t) dy = t - mRect.top;
        else if (mRect.bottom < b) dy = b - mRect.bottom;
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
        // Only the horizontal correction is reported, since that is the direction an outer pager
        // turns pages.
        return dx != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress is current when ACTION_MOVE reads
        // it.
        mScaleDetector.onTouchEvent(event);
        ViewParent parent = getParent();
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = x;
                mLastY = y;
                // At scale 1 without a cover rectangle the parent may still intercept swipes.
                if (parent != null && (mScale > 1f || mCover != null)) parent.requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger starts a pinch, so a pending long press is cancelled.
                cancelLongPress();
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1 && (mScale > 1f || mCover != null)) {
                    // Moves by the raw finger delta; fixBounds then undoes any part that would
                    // open a gap.
                    mMatrix.postTranslate(x - mLastX, y - mLastY);
                    boolean blocked = fixBounds();
                    // 已经拖到边上，让外层ViewPager接着翻页
                    if (blocked && mCover == null && parent != null) parent.requestDisallowInterceptTouchEvent(false);
                }
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // 剩下的手指作为新的拖动起点
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(keep);
                mLastY = event.getY(keep);
                break;
        }
        // super still runs so click and long-press handling work; returning true keeps the rest of
        // the gesture coming here.
        super.onTouchEvent(event);
        return true;
    }
}
