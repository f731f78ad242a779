/*
 * Drives an autocomplete list of country or region names. mAll keeps the full list and mShow holds
 * the visible rows, which the Filter replaces after each change to the query. performFiltering
 * builds a new list by trimmed, case-insensitive substring match, and publishResults swaps it into
 * mShow and notifies the list. When a non-blank query matches nothing, the single NOT_FOUND
 * placeholder row is shown, drawn in grey so it reads as a message rather than a choice.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.cysalio.buygo.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 国家/地区搜索提示：显示包含输入文字的条目，一条都没有时显示“找不到该国家或地区”
 */
public class ChoseAreaAdapter extends BaseAdapter implements Filterable {
    /**
     * Shown as the only row when nothing matches; getView greys out any row whose text equals it.
     */
    public static final String NOT_FOUND = "找不到该国家或地区";

    private final Context mContext;
    private final List<String> mAll;
    /**
     * Starts as a copy of the full list so everything shows before the first filter;
     * publishResults replaces it rather than changing it in place.
     */
    private List<String> mShow;
    private Filter mFilter;

    public ChoseAreaAdapter(Context context, List<String> list) {
        this.mContext = context;
        this.mAll = list;
        this.mShow = new ArrayList<String>(list);
    }

    @Override
    public int getCount() {
        return mShow.size();
    }

    @Override
    public String getItem(int position) {
        return mShow.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv = Util.textRow(mContext, convertView, 15);
        tv.setBackgroundColor(0xFFFFFFFF);
        String text = mShow.get(position);
        tv.setText(text);
        tv.setTextColor(NOT_FOUND.equals(text) ? 0xFF999999 : 0xFF333333);
        return tv;
    }

    @Override
    public Filter getFilter() {
        // Created lazily once and reused, so repeated getFilter calls share one Filter.
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<String> list = new ArrayList<String>();
                    // An empty or blank query restores the full list, without the placeholder.
                    if (constraint == null || constraint.toString().trim().length() == 0) {
                        list.addAll(mAll);
                    } else {
                        // Locale.ROOT keeps lowercasing the same on every device locale; for
                        // example, key "an" matches both "Japan" and "Canada".
                        String key = constraint.toString().trim().toLowerCase(Locale.ROOT);
                        for (String s : mAll) {
                            if (s.toLowerCase(Locale.ROOT).contains(key)) list.add(s);
                        }
                        if (list.isEmpty()) list.add(NOT_FOUND);
                    }
                    FilterResults results = new FilterResults();
                    results.values = list;
                    results.count = list.size();
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // results.values is always the List<String> built in performFiltering, so the
                    // unchecked cast holds.
                    mShow = (List<String>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return mFilter;
    }
}
