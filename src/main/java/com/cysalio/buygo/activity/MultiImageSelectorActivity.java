/*
 * Shows the device's images in a grid and lets the user pick them. init reads the pick limit, the
 * mode and any preselected paths from the launching intent, loads image paths from the media store
 * into mImages, and binds ImageAdapter, which draws each cell from mImages and marks it from
 * mSelected. In single mode a tap sends that one path to SurePhotoActivity. In multi mode taps
 * toggle paths in mSelected and updateDone refreshes the title button; its click either opens
 * PublishDynamicActivity or returns the list with RESULT_SELECTED, and then finishes.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.MultiImageSelector;
import com.cysalio.buygo.view.TitleView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 本机图片选择 (view.MultiImageSelector 打开). 单选: 点一张进 SurePhotoActivity 裁剪;
 * 多选: "完成" 以 resultCode 3 + select_result 返回, Const.PHOTOCHOSE == 3 (发动态) 时直接进发布页.
 * 不提供拍照 (show_camera 忽略).
 */
public class MultiImageSelectorActivity extends BaseActivity {

    /**
     * Extra key under which the chosen paths travel, both to SurePhotoActivity and in the result
     * intent.
     */
    public static final String EXTRA_RESULT = "select_result";
    /**
     * Result code set when the done button hands the selection back to the caller.
     */
    public static final int RESULT_SELECTED = 3;

    /**
     * Paths of all listed images in query order; grid positions index straight into this list.
     */
    private final ArrayList<String> mImages = new ArrayList<>();
    /**
     * Paths currently picked, seeded from the "default_list" extra; its size is checked against
     * mMax and shown in the title as "n/max".
     */
    private ArrayList<String> mSelected;
    /**
     * Upper bound on picks, 9 when the intent carries no count.
     */
    private int mMax;
    private boolean mSingle;
    private TitleView mTitleView;
    private ImageAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_image_selector);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        mMax = getIntent().getIntExtra(MultiImageSelector.EXTRA_SELECT_COUNT, 9);
        // Only MODE_SINGLE turns on single mode; a missing extra falls back to MODE_MULTI.
        mSingle = getIntent().getIntExtra(MultiImageSelector.EXTRA_SELECT_MODE, MultiImageSelector.MODE_MULTI) == MultiImageSelector.MODE_SINGLE;
        mSelected = getIntent().getStringArrayListExtra("default_list");
        // With no preselected list, start empty so the contains and size calls below never meet
        // null.
        if (mSelected == null) {
            mSelected = new ArrayList<>();
        }
        mTitleView = findViewById(R.id.myTitle);
        mTitleView.setTitle("选择图片");
        // Runs before the grid exists so the button already shows any preselected count, e.g. 2
        // preselected with the default limit gives 完成(2/9).
        updateDone();
        // Fills mImages before the adapter is built, so the grid's first getCount already sees
        // every path.
        loadImages();
        mAdapter = new ImageAdapter();
        GridView grid = findViewById(R.id.GvImages);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = mImages.get(position);
                // Single mode never touches mSelected: the tapped path goes alone in a one-element
                // list and this screen stays open behind the next one.
                if (mSingle) {
                    ArrayList<String> one = new ArrayList<>();
                    one.add(path);
                    Intent intent = new Intent(MultiImageSelectorActivity.this, SurePhotoActivity.class);
                    intent.putStringArrayListExtra(EXTRA_RESULT, one);
                    startActivity(intent);
                    return;
                }
                // Unpicking always works; only adding is blocked at the limit. With mMax 9 and 9
                // picked, a tap on a tenth image toasts and returns before the grid or button
                // change.
                if (mSelected.contains(path)) {
                    mSelected.remove(path);
                } else if (mSelected.size() >= mMax) {
                    ToastKit.showShort(MultiImageSelectorActivity.this, "最多选择" + mMax + "张");
                    return;
                } else {
                    mSelected.add(path);
                }
                // Redraws every cell so the marks match mSelected, then refreshes the count in the
                // title.
                mAdapter.notifyDataSetChanged();
                updateDone();
            }
        });
    }

    // 本机图片, 新的在前
    private void loadImages() {
        // Reads only the file path column, newest DATE_ADDED first.
        Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves mImages empty and the grid shows nothing.
        if (c == null) {
            return;
        }
        while (c.moveToNext()) {
            String path = c.getString(0);
            // Rows without a path are skipped, so grid positions follow only the kept rows.
            if (path != null) {
                mImages.add(path);
            }
        }
        c.close();
    }

    /**
     * Each call replaces the title's right button text and its listener with the current count;
     * single mode gets no button at all.
     */
    private void updateDone() {
        if (mSingle) {
            return;
        }
        mTitleView.setTitleRight("完成(" + mSelected.size() + "/" + mMax + ")", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selection keeps the screen open with a toast instead of returning
                // nothing.
                if (mSelected.isEmpty()) {
                    ToastKit.showShort(MultiImageSelectorActivity.this, "请选择图片");
                    return;
                }
                // A value of 3 sends the paths on under the "path" extra; any other value returns
                // them to the caller. The screen finishes in both cases.
                if (Const.PHOTOCHOSE == 3) {
                    // 发新动态: 带着图片进发布页
                    Intent intent = new Intent(MultiImageSelectorActivity.this, PublishDynamicActivity.class);
                    intent.putStringArrayListExtra("path", mSelected);
                    startActivity(intent);
                } else {
                    Intent data = new Intent();
                    data.putStringArrayListExtra(EXTRA_RESULT, mSelected);
                    setResult(RESULT_SELECTED, data);
                }
                finish();
            }
        });
    }

    /**
     * Grid adapter over mImages; the item id is just the position.
     */
    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public Object getItem(int position) {
            return mImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused; a new cell is inflated only when none is given.
            if (convertView == null) {
                convertView = View.inflate(MultiImageSelectorActivity.this, R.layout.item_image_selector, null);
            }
            String path = mImages.get(position);
            ImageLoader.getInstance().displayImage("file://" + path, (ImageView) convertView.findViewById(R.id.IvImage));
            TextView check = convertView.findViewById(R.id.TvCheck);
            // Each multi-mode branch sets both text and background, so a recycled cell never keeps
            // the mark of the path it showed before.
            if (mSingle) {
                check.setVisibility(View.GONE);
            } else if (mSelected.contains(path)) {
                check.setText("✓");
                check.setBackgroundColor(Color.parseColor("#E53935"));
            } else {
                check.setText("");
                check.setBackgroundColor(Color.parseColor("#80000000"));
            }
            return convertView;
        }
    }
}
