/*
 * Feeds a grid of picked photo paths, followed by an add tile while fewer than max photos are
 * held. getCount reserves the extra cell, and getView decides for each position whether the cell
 * shows the add icon or a photo with a delete button. Deleting removes the element from the held
 * list in place and redraws, so the list passed in or returned by getData is the one the grid
 * edits.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cysalio.buygo.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class GvShowPhotoAdapter extends BaseAdapter {

    ArrayList mArrayList;
    private LayoutInflater mInflater = null;
    Context context;
    private int max = 9;
    ImageView iv;

    /**
     * A null list is replaced by an empty one, so getCount can read the size safely from the
     * start.
     */
    public GvShowPhotoAdapter(Context context, ArrayList ArrayList, int max) {
        if (ArrayList == null) {
            this.mArrayList = new ArrayList();
        } else {
            mArrayList = ArrayList;
        }
        this.context = context;
        this.max = max;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Unlike the constructor, this does not replace null, and getCount reads the size directly.
     */
    public void setData(ArrayList ArrayList) {
        mArrayList = ArrayList;
        notifyDataSetChanged();
    }

    public ArrayList getData() {
        return mArrayList;
    }

    @Override
    public int getCount() {
        // With max 9, three photos give four cells and the fourth is the add tile; nine photos
        // give nine cells and no add tile.
        return mArrayList.size() < max ? mArrayList.size() + 1 : mArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return mArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_gvshowphoto, null);
            holder.mIvPhotoItme = (ImageView) convertView.findViewById(R.id.IvPhotoItme);
            holder.mIvDelete = (ImageView) convertView.findViewById(R.id.IvDelete);
            holder.mIvPhotoadd = (ImageView) convertView.findViewById(R.id.IvPhotoadd);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (mArrayList.size() == 0) {
            holder.mIvPhotoItme.setVisibility(View.GONE);
            holder.mIvDelete.setVisibility(View.GONE);
            holder.mIvPhotoadd.setVisibility(View.VISIBLE);
        } else if (mArrayList.size() < max && position == mArrayList.size()) {
            holder.mIvPhotoItme.setVisibility(View.GONE);
            holder.mIvDelete.setVisibility(View.GONE);
            holder.mIvPhotoadd.setVisibility(View.VISIBLE);
        } else {
            holder.mIvPhotoItme.setVisibility(View.VISIBLE);
            holder.mIvPhotoadd.setVisibility(View.GONE);
            holder.mIvDelete.setVisibility(View.VISIBLE);

            ImageLoader.getInstance().displayImage("file://" + mArrayList.get(position).toString(), holder.mIvPhotoItme);
            // The listener is set again on every bind because views are recycled, and it captures
            // this bind's position. On add tiles the delete icon is hidden, so a listener left
            // from an earlier photo cannot be tapped.
            holder.mIvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mArrayList.remove(position);
                    notifyDataSetChanged();
                }
            });
        }
        return convertView;
    }

    static class ViewHolder {
        public ImageView mIvPhotoItme;
        public ImageView mIvDelete;
        public ImageView mIvPhotoadd;
    }
}
