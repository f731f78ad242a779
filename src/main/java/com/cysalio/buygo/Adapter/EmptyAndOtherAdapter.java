/*
 * Provides exactly one row, either an empty-state image or a blank view, depending on whether the
 * JSON array has any elements; setData swaps the array and notifies so that the single row
 * switches between the two.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cysalio.buygo.R;

import org.json.JSONArray;
import org.json.JSONException;

public class EmptyAndOtherAdapter extends BaseAdapter {

    private Context context;

    private LayoutInflater mInflater = null;

    private JSONArray mJSONArray;

    public EmptyAndOtherAdapter(Context context, JSONArray jsonArray) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.mJSONArray = jsonArray;
    }

    public void setData(JSONArray jsonArray) {
        this.mJSONArray = jsonArray;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One row whatever the array holds.
        return 1;
    }

    @Override
    public Object getItem(int position) {
        Object object = null;
        try {
            object = mJSONArray.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // For an empty array a new ImageView is built on every call instead of reusing
        // convertView; otherwise an offered view is returned as is, and only a missing one is
        // replaced by an empty View.
        if(mJSONArray.length()==0) {
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.mipmap.nodynamic);
            convertView = imageView;
        } else if (convertView == null) {
            convertView = new View(context);
        }
        return convertView;
    }

}
