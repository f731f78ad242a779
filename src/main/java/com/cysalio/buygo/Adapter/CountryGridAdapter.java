/*
 * Supplies a fixed grid of twelve purchase locations, the first an entry shown as text alone and
 * the rest each paired with an icon resource. getView binds names and icons from two parallel
 * lists that are offset by one, so the icon for position p is iconList.get(p - 1).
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

import java.util.ArrayList;
import java.util.List;

public class CountryGridAdapter extends BaseAdapter {
    private Context context;

    private LayoutInflater mInflater = null;

    private List nameList;

    private List iconList;

    /**
     * Both lists are filled once here and nothing else in the adapter changes them, so the grid
     * has twelve cells and eleven icons.
     */
    public CountryGridAdapter(Context context){
        this.context= context;
        mInflater = LayoutInflater.from(context);
        nameList= new ArrayList();
        iconList= new ArrayList();
        nameList.add("不知道在哪买");
        nameList.add("香港");
        nameList.add("台湾");
        nameList.add("韩国");
        nameList.add("澳大利亚");
        nameList.add("日本");
        nameList.add("美国");
        nameList.add("意大利");
        nameList.add("泰国");
        nameList.add("加拿大");
        nameList.add("德国");
        nameList.add("英国");

        // icons start at the second name; the first entry has no icon
        iconList.add(R.mipmap.hong_kong);
        iconList.add(R.mipmap.china);
        iconList.add(R.mipmap.korea);
        iconList.add(R.mipmap.australia);
        iconList.add(R.mipmap.japan);
        iconList.add(R.mipmap.usa);
        iconList.add(R.mipmap.italy);
        iconList.add(R.mipmap.thailand);
        iconList.add(R.mipmap.canada);
        iconList.add(R.mipmap.germany);
        iconList.add(R.mipmap.britain);
    }

    /**
     * Returns the live name list, not a copy; a grid position maps to the same index here.
     */
    public List getData(){
        return nameList;
    }

    @Override
    public int getCount() {
        return nameList.size();
    }

    @Override
    public Object getItem(int position) {
        return nameList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder=null;
        if(convertView==null){
            holder= new ViewHolder();
            convertView= mInflater.inflate(R.layout.listitem_country_gv, null);
            holder.mIvCountry= (ImageView) convertView.findViewById(R.id.IvCountry);
            holder.mTvCountry= (TextView) convertView.findViewById(R.id.TvCountry);
            convertView.setTag(holder);
        }else{
            holder= (ViewHolder) convertView.getTag();
        }
        // Position 0 gets its own two-line label and no icon. Example: position 1 shows
        // nameList[1] with iconList[0], and position 11 shows the last name with iconList[10].
        if(position==0){
            holder.mTvCountry.setText("不知道\n在哪买");
            holder.mIvCountry.setVisibility(View.GONE);
        }else {
            // Restores the icon that a recycled view may have hidden while it showed position 0.
            holder.mIvCountry.setVisibility(View.VISIBLE);
            holder.mTvCountry.setText(nameList.get(position).toString());
            // The list is raw, so the stored resource id comes back as Object and must be cast to
            // Integer.
            holder.mIvCountry.setImageResource((Integer) iconList.get(position-1));
        }
        return convertView;
    }

    static  class ViewHolder{
        public ImageView mIvCountry;
        public TextView mTvCountry;
    }
}
