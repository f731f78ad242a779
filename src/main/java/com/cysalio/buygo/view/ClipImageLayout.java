/*
 * Builds a square-crop view from two full-size children: a zoomable TouchImageView below and a
 * FrameView overlay above. onSizeChanged works out a centered square frame inset by 20 dp, gives a
 * copy to the image view through setCoverRect, and redraws the overlay. setImage decodes a
 * downsampled bitmap into the image view. clip renders the image view into a full-size bitmap and
 * cuts out the frame area.
 */
package com.cysalio.buygo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * 裁剪头像/照片：可缩放拖动的图片上盖一个居中的正方形框，clip() 取出框内的图
 */
public class ClipImageLayout extends RelativeLayout {
    private static final int MAX_SIDE = 1280;

    private final TouchImageView mZoomView;
    private final FrameView mFrameView;
    private final RectF mFrame = new RectF();
    private final int mPadding;
    private Bitmap mBitmap;

    public ClipImageLayout(Context context) {
        this(context, null);
    }

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The 20 dp inset is converted to pixels once, at construction.
        mPadding = (int) (20 * context.getResources().getDisplayMetrics().density);
        mZoomView = new TouchImageView(context);
        mFrameView = new FrameView(context);
        addView(mZoomView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mFrameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: 1080×1920 at density 3 gives padding 60, side 1080 - 120 = 960, left 60 and top
        // 480. Math.max keeps the side at 0 in views smaller than twice the padding.
        int side = Math.max(0, Math.min(w, h) - 2 * mPadding);
        float left = (w - side) / 2f, top = (h - side) / 2f;
        mFrame.set(left, top, left + side, top + side);
        // A copy is passed, so later changes to mFrame here do not alter the rectangle the image
        // view holds.
        mZoomView.setCoverRect(new RectF(mFrame));
        mFrameView.invalidate();
    }

    /**
     * 读入本地图片（可带 file:// 前缀），按 2 的幂缩小到长边不超过 MAX_SIDE
     */
    public void setImage(String path) {
        if (path == null) return;
        if (path.startsWith("file://")) path = path.substring("file://".length());
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first decode only reads the image size, without loading pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        // Doubles until both sides fit: a 4000×3000 photo is still 2000×1500 at 2, then 1000×750
        // at 4, so sample is 4.
        while (opts.outWidth / sample > MAX_SIDE || opts.outHeight / sample > MAX_SIDE) {
            sample *= 2;
        }
        // New options, so the second decode loads pixels at the chosen sample size.
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        // A failed decode keeps whatever image was shown before.
        if (bitmap == null) return;
        mBitmap = bitmap;
        mZoomView.setImageBitmap(bitmap);
    }

    /**
     * 框内区域的正方形位图；还没布局时取图片中央的正方形，没有图片时返回 null
     */
    public Bitmap clip() {
        int side = (int) mFrame.width();
        // Needs a laid-out view and a non-empty frame. Only the zoom view is drawn, so the shade
        // and border are not in the result.
        if (getWidth() > 0 && getHeight() > 0 && side > 0) {
            Bitmap all = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            mZoomView.draw(new Canvas(all));
            // The crop uses the frame's coordinates cut to ints; in the example above that is
            // 960×960 taken from (60, 480).
            Bitmap result = Bitmap.createBitmap(all, (int) mFrame.left, (int) mFrame.top, side, side);
            // createBitmap can hand back its source, and this check keeps the returned bitmap from
            // being recycled.
            if (result != all) all.recycle();
            return result;
        }
        if (mBitmap == null) return null;
        // Fallback: the centered square of the decoded bitmap, e.g. 1000×750 gives s = 750 taken
        // from (125, 0).
        int s = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
        return Bitmap.createBitmap(mBitmap, (mBitmap.getWidth() - s) / 2, (mBitmap.getHeight() - s) / 2, s, s);
    }

    /**
     * 框外压暗，框线白色
     */
    private class FrameView extends View {
        private final Paint mShade = new Paint();
        private final Paint mBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();

        FrameView(Context context) {
            super(context);
            mShade.setColor(0x99000000);
            mBorder.setColor(0xFFFFFFFF);
            mBorder.setStyle(Paint.Style.STROKE);
            mBorder.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            mPath.reset();
            // EVEN_ODD turns the overlap of the two rectangles into a hole, so only the area
            // outside the frame is shaded.
            mPath.setFillType(Path.FillType.EVEN_ODD);
            mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            mPath.addRect(mFrame, Path.Direction.CW);
            canvas.drawPath(mPath, mShade);
            canvas.drawRect(mFrame, mBorder);
        }
    }
}
