/*
 * Collects picker options through chained setters and in start puts them into an Intent as extras
 * for MultiImageSelectorActivity, launched for a result. The extra keys are the contract with that
 * activity. Defaults are camera shown, up to 9 images and multi mode.
 */
package com.cysalio.buygo.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cysalio.buygo.activity.MultiImageSelectorActivity;

/**
 * 选图入口（构造器）：MultiImageSelector.create(ctx).showCamera(true).multi().count(9).start(activity, code)。
 * 打开 MultiImageSelectorActivity，结果在 onActivityResult 的 "select_result"（ArrayList<String>）里。
 */
public class MultiImageSelector {
    public static final String EXTRA_SHOW_CAMERA = "show_camera";
    public static final String EXTRA_SELECT_COUNT = "max_select_count";
    public static final String EXTRA_SELECT_MODE = "select_count_mode";
    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;

    private boolean mShowCamera = true;
    /**
     * Passed on as is; no range check is made here.
     */
    private int mMaxCount = 9;
    private int mMode = MODE_MULTI;

    private MultiImageSelector() {
    }

    public static MultiImageSelector create(Context context) {
        return new MultiImageSelector();
    }

    public MultiImageSelector showCamera(boolean show) {
        mShowCamera = show;
        return this;
    }

    public MultiImageSelector count(int count) {
        mMaxCount = count;
        return this;
    }

    /**
     * single and multi overwrite the same field, so the last one called wins.
     */
    public MultiImageSelector single() {
        mMode = MODE_SINGLE;
        return this;
    }

    public MultiImageSelector multi() {
        mMode = MODE_MULTI;
        return this;
    }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        intent.putExtra(EXTRA_SHOW_CAMERA, mShowCamera);
        intent.putExtra(EXTRA_SELECT_COUNT, mMaxCount);
        intent.putExtra(EXTRA_SELECT_MODE, mMode);
        // The result comes back to this activity's onActivityResult under requestCode.
        activity.startActivityForResult(intent, requestCode);
    }
}
