/*
 * Binds a JSONArray of products to grid cells, each showing a name, a price prefixed with "￥" and
 * a picture. The picture is loaded through Universal Image Loader's shared ImageLoader instance.
 * setData swaps the whole array and redraws, and the cell count equals the array length, so an
 * empty array shows no cells.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * gridView的Adapter，用的buy_recycleview_itemlayout的布局
 */

public class BuyGridViewAdapter extends BaseAdapter {
    private LayoutInflater mInflater=null;
    private Context context;
    /**
     * Product rows read by getView through the "name", "price" and "picture_url" keys. They are
     * replaced only through setData.
     */
    private JSONArray mJSONArray;


    public BuyGridViewAdapter(Context context, JSONArray jsonArray) {
        this.context=context;
        mInflater = LayoutInflater.from(context);
        this.mJSONArray=jsonArray;
    }

    public void setData(JSONArray jsonArray){
        this.mJSONArray=jsonArray;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mJSONArray.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the index is out of range and JSONArray.get throws.
        Object object=null;
        try {
            object=mJSONArray.get(position);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.buy_recycleview_itemlayout, null);
            holder.mIvItemPhoto= (ImageView) convertView.findViewById(R.id.IvItemPhoto);
            holder.mTvItemName= (TextView) convertView.findViewById(R.id.TvItemName);
            holder.mTvItemPrice= (TextView) convertView.findViewById(R.id.TvItemPrice);
            // The holder is stored in the tag so recycled cells reuse their looked-up views.
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            holder.mTvItemName.setText(mJSONArray.getJSONObject(position).getString("name"));
            // Uses the price string as given, after the currency sign. For example, "12.50" shows
            // as "￥12.50".
            holder.mTvItemPrice.setText("￥"+ mJSONArray.getJSONObject(position).getString("price"));
            // Loads the image asynchronously through the library's singleton, which has to be
            // initialised before this adapter draws.
            ImageLoader.getInstance().displayImage(mJSONArray.getJSONObject(position).getString("picture_url"),holder.mIvItemPhoto);

        } catch (JSONException e) {
            // If any key is missing, the fields after it are left unset, so a recycled cell may
            // keep values from its previous item.
            e.printStackTrace();
        }
        return convertView;
    }

    static class ViewHolder {

        public ImageView mIvItemPhoto;
        public TextView mTvItemName;
        public TextView mTvItemPrice;


    }
}
