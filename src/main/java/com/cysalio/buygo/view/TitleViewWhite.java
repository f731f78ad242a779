/*
 * White-background variant of the title bar. It inflates its own layout and offers the same title,
 * left icon and right text or icon setters, without the fade, divider or message controls. Each
 * constructor inflates the layout and, outside the layout editor, runs init to cache the child
 * views the setters use and to make the back icon finish the hosting Activity.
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

public class TitleViewWhite extends RelativeLayout {
    Context context;
    TextView tvTitle, tvRight;
    ImageView ivRight, ivBack, ivleft;
    View myView;
    RelativeLayout mRlayTitle;


    public TitleViewWhite(Context context) {
        super(context);
        this.context = context;
        myView = View.inflate(context, R.layout.view_title_two_white, this);
        // Skipped in the layout editor, so the cached views stay null there and setters must not
        // be called.
        if (!isInEditMode()) {
            init();
        }
    }

    public TitleViewWhite(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        myView = View.inflate(context, R.layout.view_title_two_white, this);
        if (!isInEditMode()) {
            init();
        }
    }

    public TitleViewWhite(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        myView = View.inflate(context, R.layout.view_title_two_white, this);
        if (!isInEditMode()) {
            init();
        }

    }

    private void init() {
        mRlayTitle = (RelativeLayout) myView.findViewById(R.id.RlayTitle);
        // The background is forced to the colorwrite resource whatever the layout declares;
        // setBackground can override it afterwards.
        mRlayTitle.setBackgroundResource(R.color.colorwrite);
        ivBack = (ImageView) myView.findViewById(R.id.ibtitleback);
        ivBack.setImageResource(R.mipmap.btn_back_glary);
        tvTitle = (TextView) myView.findViewById(R.id.tvtitletitle);
        ivRight = (ImageView) myView.findViewById(R.id.ivTitleRight);
        tvRight = (TextView) myView.findViewById(R.id.tvTitleRight);
        ivleft = (ImageView) myView.findViewById(R.id.ivtitleleft);
        // The constructor's context is cast to Activity on click, so it must be one.
        ivBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) context).finish();
            }
        });
    }

    /**
     * Hides the back icon and shows the separate left icon, which takes over left taps with the
     * given listener.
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

    /**
     * Hides both right-hand widgets at once, text and icon.
     */
    public void goneTitleRightImage() {
        ivRight.setVisibility(View.GONE);
        tvRight.setVisibility(View.GONE);
    }

    /**
     * Expects a resource id, passed to setBackgroundResource, not an ARGB value.
     */
    public void setBackground(int color) {
        mRlayTitle.setBackgroundResource(color);
    }

    /**
     * Returns the right icon only.
     */
    public View getRightView() {
        return ivRight;
    }
}
