/*
 * Replaces the toolbar's own content with an inflated title-bar layout and offers setters for its
 * title, left and right text, and icons. Each constructor inflates the layout into the toolbar and
 * then calls init, which caches the child views that every setter uses. Init also makes the
 * default back icon close the hosting Activity. The left side starts with that back icon, and
 * setTitleLeftImage swaps it for a custom one.
 */
package com.cysalio.buygo.view;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysalio.buygo.R;

public class MyToolBar extends Toolbar {
    Context context;
    TextView tvTitle, tvRight, tvtitleLeft;
    ImageView ivRight, ivleft,ivBack;
    View myView;
    RelativeLayout mRlayTitle;

    public MyToolBar(Context context) {
        super(context);
        this.context = context;
        myView = View.inflate(context, R.layout.view_title_two, this);
        init();
    }


    public MyToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        myView = View.inflate(context, R.layout.view_title_two, this);
        init();
    }

    public MyToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        myView = View.inflate(context, R.layout.view_title_two, this);
        init();

    }

    private void init() {
        mRlayTitle= (RelativeLayout) myView.findViewById(R.id.RlayTitle);
        ivBack = (ImageView) myView.findViewById(R.id.ibtitleback);
        ivBack.setImageResource(R.mipmap.btn_back);
        tvTitle = (TextView) myView.findViewById(R.id.tvtitletitle);
        ivRight = (ImageView) myView.findViewById(R.id.ivTitleRight);
        tvRight = (TextView) myView.findViewById(R.id.tvTitleRight);
        ivleft= (ImageView) myView.findViewById(R.id.ivtitleleft);
        tvtitleLeft= (TextView) myView.findViewById(R.id.tvtitleLeft);
        // Tapping back casts the constructor's context to Activity and finishes it, so a context
        // that is not an Activity throws ClassCastException on click.
        ivBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) context).finish();
            }
        });
    }

    /**
     * Hides the default back icon and shows the separate left icon instead, so only one of them
     * handles left taps.
     */
    public void setTitleLeftImage(int id,OnClickListener listener){
        ivBack.setVisibility(View.GONE);
        ivleft.setVisibility(View.VISIBLE);
        ivleft.setImageResource(id);
        ivleft.setOnClickListener(listener);
    }
    public void goneTitleLeftImage(){
        ivBack.setVisibility(View.GONE);
    }
    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    /**
     * Overrides Toolbar.setTitle(int) so resource titles go to the inflated title view rather than
     * the toolbar's built-in title.
     */
    @Override
    public void setTitle(int id){
        tvTitle.setText(id);
    }
    public void setTitleLeft(String title){
        tvtitleLeft.setText(title);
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
     * Hides both right-hand widgets, text and icon, whichever one was shown.
     */
    public void goneTitleRightImage() {
        ivRight.setVisibility(View.GONE);
        tvRight.setVisibility(View.GONE);
    }

    /**
     * Expects a resource id (colour or drawable), not an ARGB colour value, since it calls
     * setBackgroundResource.
     */
    public void setBackground(int color) {
        mRlayTitle.setBackgroundResource(color);
    }

    /**
     * Only the icon is returned, not the right-hand text view.
     */
    public View getRightView(){
        return ivRight;
    }
}
