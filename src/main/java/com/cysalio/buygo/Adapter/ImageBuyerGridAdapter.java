/*
 * Shows a grid of photos whose sources are the strings in a JSON array. Entries starting with http
 * get the suffix from OSSUtils.ossCut(max, max) appended before display. Other strings, such as
 * local paths, go to CommonUtils.showBigPhoto unchanged.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.OSSUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class ImageBuyerGridAdapter extends BaseAdapter {
    /**
     * max is passed as both arguments to OSSUtils.ossCut; it does not limit the number of items.
     */
    int max;
    JSONArray mJSONArray;
    Context mContext;
    private final LayoutInflater inflater;

    public ImageBuyerGridAdapter(Context context, JSONArray data, int max) {
        this.max = max;
        this.mJSONArray = data;
        mContext = context;
        inflater = LayoutInflater.from(mContext);
    }

    /**
     * Only swaps the array and does not call notifyDataSetChanged, so the grid shows the new
     * entries on its next redraw.
     */
    public void setdata(JSONArray data) {
        mJSONArray = data;
    }

    @Override
    public int getCount() {
        // A null array counts as empty, so the grid can be attached before any data arrives.
        return mJSONArray != null ? mJSONArray.length() : 0;
    }

    @Override
    public Object getItem(int i) {
        Object object = null;
        try {
            object = mJSONArray.get(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.griditem_hotbuyer, null);
            holder.mIvPhoto = (ImageView) view.findViewById(R.id.IvPhoto);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        try {
            // If reading the entry throws, the exception is printed and the recycled view keeps
            // the image it last showed.
            if (mJSONArray.getString(i).startsWith("http")) {
                CommonUtils.showBigPhoto(mJSONArray.getString(i) + OSSUtils.ossCut(max, max), holder.mIvPhoto);
            } else {
                CommonUtils.showBigPhoto(mJSONArray.getString(i), holder.mIvPhoto);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }


    class ViewHolder {
        ImageView mIvPhoto;
    }
}
