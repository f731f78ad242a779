/*
 * Title bar built as a RelativeLayout from an inflated layout, with setters for the title, a left
 * message, and right text and icons, plus a back icon that closes the hosting Activity. Each
 * constructor inflates the layout and, outside the layout editor, runs init to cache the child
 * views that every setter relies on. setBackAlpha fades the background view, title and divider
 * together and switches the back icon at the halfway point.
 */
package com.cysalio.buygo.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysalio.buygo.R;

public class TitleView extends RelativeLayout {
    /**
     * Must be an Activity, because the back icon casts it in order to finish that Activity.
     */
    Context context;
    TextView tvTitle, tvRight;
    ImageView ivRight, ivBack, ivleft;
    View myView;
    RelativeLayout mRlayTitle;
    private View mVBack, mVLine;
    TextView mTvMessage;

    public TitleView(Context context) {
        super(context);
        this.context = context;
        myView = View.inflate(context, R.layout.view_title_two, this);
        // In the layout editor init is skipped, which leaves the cached views null, so setters
        // must not be called there.
        if (!isInEditMode()) {
            init();
        }
    }

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        myView = View.inflate(context, R.layout.view_title_two, this);
        if (!isInEditMode()) {
            init();
        }
    }

    public TitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        myView = View.inflate(context, R.layout.view_title_two, this);
        if (!isInEditMode()) {
            init();
        }

    }

    private void init() {
        mRlayTitle = (RelativeLayout) myView.findViewById(R.id.RlayTitle);
        ivBack = (ImageView) myView.findViewById(R.id.ibtitleback);
        // Default back icon; setBackAlpha later switches between this one and btn_back.
        ivBack.setImageResource(R.mipmap.btn_back_glary);
        tvTitle = (TextView) myView.findViewById(R.id.tvtitletitle);
        ivRight = (ImageView) myView.findViewById(R.id.ivTitleRight);
        mVBack = myView.findViewById(R.id.VBack);
        tvRight = (TextView) myView.findViewById(R.id.tvTitleRight);
        ivleft = (ImageView) myView.findViewById(R.id.ivtitleleft);
        mVLine = myView.findViewById(R.id.VLine);
        mTvMessage = (TextView) myView.findViewById(R.id.TvMessage);
        ivBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) context).finish();
            }
        });
    }

    /**
     * Hides the default back icon and shows the separate left icon with its own listener.
     */
    public void setTitleLeftImage(int id, OnClickListener listener) {
        ivBack.setVisibility(View.GONE);
        ivleft.setVisibility(View.VISIBLE);
        ivleft.setImageResource(id);
        ivleft.setOnClickListener(listener);
    }

    public void goneTitleLeftImage() {
        ivBack.setVisibility(View.GONE);
    }

    public void setLeftText(String string) {
        mTvMessage.setText(string);
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setTitle(int id) {
        tvTitle.setText(id);
    }

    public void setTitleRight(String titleRight, OnClickListener listener) {
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setText(titleRight);
        tvRight.setOnClickListener(listener);
    }

    public void setTitleRight(int id, OnClickListener listener) {
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setText(id);
        tvRight.setOnClickListener(listener);
    }

    public void setTitleRightImage(int id, OnClickListener listener) {
        ivRight.setVisibility(View.VISIBLE);
        ivRight.setImageResource(id);
        ivRight.setOnClickListener(listener);
    }

    public void goneTitleRightImage() {
        ivRight.setVisibility(View.GONE);
        tvRight.setVisibility(View.GONE);
    }

    /**
     * Takes a resource id, since it calls setBackgroundResource on the inner layout.
     */
    public void setBackground(int color) {
        mRlayTitle.setBackgroundResource(color);
    }

    /**
     * The listener covers the whole bar layout, not just the title text.
     */
    public void setTitleClick(OnClickListener listener) {
        mRlayTitle.setOnClickListener(listener);
    }

    public View getRightView() {
        return ivRight;
    }

    public void setLineGone() {
        mVLine.setVisibility(GONE);
    }


    /**
     * p is an alpha from 0 to 1. At p = 0.3 the back icon becomes btn_back and the background,
     * title and divider are 30% opaque, while p = 0.8 restores btn_back_glary at 80%.
     */
    public void setBackAlpha(float p) {
        if (p <= 0.5) {
            ivBack.setImageResource(R.mipmap.btn_back);
        } else {
            ivBack.setImageResource(R.mipmap.btn_back_glary);
        }
        mVBack.setAlpha(p);
        tvTitle.setAlpha(p);
        mVLine.setAlpha(p);
    }

    /**
     * Works like setBackAlpha(float) but also picks the right icon: i1 when p <= 0.5 and i2 above
     * it, so p = 0.5 still takes i1.
     */
    public void setBackAlpha(float p, int i1, int i2) {
        if (p <= 0.5) {
            ivBack.setImageResource(R.mipmap.btn_back);
            ivRight.setImageResource(i1);
        } else {
            ivBack.setImageResource(R.mipmap.btn_back_glary);
            ivRight.setImageResource(i2);


        }
        mVBack.setAlpha(p);
        tvTitle.setAlpha(p);
        mVLine.setAlpha(p);

    }
}
