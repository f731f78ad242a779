/*
 * Abstract grid adapter for up to max picked photos, ending in an add cell while the list is below
 * max. Subclasses supply chosePhoto, which runs when the add cell is tapped, and changeCount,
 * which receives the new size after a delete. getView attaches both click listeners on every bind,
 * then uses clickability so that only the add cell answers taps on the image.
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

public abstract class  HAdapter extends BaseAdapter {

    ArrayList mArrayList;
    private LayoutInflater mInflater = null;
    Context context;
    private int max;

    /**
     * The list is stored as given and must be non-null, because getCount reads its size.
     */
    public HAdapter(Context context, ArrayList ArrayList, int max) {
        this.mArrayList = ArrayList;
        this.context = context;
        this.max = max;
        mInflater = LayoutInflater.from(context);
    }

    public void setData(ArrayList ArrayList) {
        this.mArrayList = ArrayList;
        notifyDataSetChanged();
    }

    public ArrayList getData() {
        return mArrayList;
    }

    @Override
    public int getCount() {
        // With max 3 and two photos this returns 3, and the third cell is the add cell; with three
        // photos it returns 3 and shows no add cell.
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
            convertView = mInflater.inflate(R.layout.listitem_h_photo, null);
            holder.mIvPhotoItme = (ImageView) convertView.findViewById(R.id.IvPhotoItme);
            holder.mIvDelete = (ImageView) convertView.findViewById(R.id.IvDelete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The listeners are attached before the branches below because setting a click listener
        // makes a view clickable. The later setClickable(false) on photo cells has to come after
        // it, so taps on photos never reach chosePhoto.
        holder.mIvPhotoItme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chosePhoto(position);
            }
        });
        holder.mIvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing at the bound position shifts later photos down one place, and
                // changeCount then gets the new size, for example 4 after one of five is deleted.
                mArrayList.remove(position);
                changeCount(mArrayList.size());
                notifyDataSetChanged();
            }
        });
        if (mArrayList.size() == 0) {
            // This cancels any load still pending from when the recycled view held a photo, so a
            // late result cannot overwrite the add icon.
            ImageLoader.getInstance().cancelDisplayTask(holder.mIvPhotoItme);
            holder.mIvPhotoItme.setImageResource(R.mipmap.yao_img_add);
            holder.mIvDelete.setVisibility(View.GONE);
            holder.mIvPhotoItme.setClickable(true);
        } else if (mArrayList.size() < max && position == mArrayList.size()) {
            ImageLoader.getInstance().cancelDisplayTask(holder.mIvPhotoItme);
            holder.mIvPhotoItme.setImageResource(R.mipmap.yao_img_add);
            holder.mIvDelete.setVisibility(View.GONE);
            holder.mIvPhotoItme.setClickable(true);
        } else {
            holder.mIvPhotoItme.setClickable(false);
            holder.mIvPhotoItme.setVisibility(View.VISIBLE);
            holder.mIvDelete.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage("file://" + mArrayList.get(position).toString(), holder.mIvPhotoItme);
        }
        return convertView;
    }

    static class ViewHolder {
        public ImageView mIvPhotoItme;
        public ImageView mIvDelete;
    }

    public abstract void chosePhoto(int position);

    public abstract void changeCount(int count);

}
