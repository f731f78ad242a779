/*
 * Feeds a ListView with one image per row from a list of image address strings, each loaded into
 * the row's ImageView by CommonUtils.showBigPhoto. Rows are recycled through a ViewHolder kept in
 * the view's tag, so inflation and view lookup happen once per row view.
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

import java.util.ArrayList;

public class ImageListviewAdapter extends BaseAdapter {
	ArrayList<String> imagelist;
	Context mContext;
	private final LayoutInflater inflater;

	public ImageListviewAdapter(Context mContext,
			ArrayList<String> imagelist) {
		super();
		// Stores the caller's list reference as given; a null list yields a count of zero.
		this.imagelist=imagelist;
		this.mContext = mContext;
		inflater = LayoutInflater.from(mContext);
	}
	public ImageListviewAdapter(Context mContext,
			String[] arr) {
		super();
		imagelist=new ArrayList<String>();
		// A null or empty array leaves the list empty, so getCount returns 0.
		if(arr!=null&&arr.length>0){
			for(String a:arr)
				imagelist.add(a);
		}

		this.mContext = mContext;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return imagelist != null ? imagelist.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return imagelist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.lv_orders_imagelist, null);
			viewHolder.mIvimage=(ImageView)convertView.findViewById(R.id.IvOrderImage);
			// The else branch reads this holder back from the tag when the row is recycled.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		CommonUtils.showBigPhoto(imagelist.get(position), viewHolder.mIvimage);
		return convertView;
	}
	class ViewHolder {
		ImageView mIvimage;
	}
}
