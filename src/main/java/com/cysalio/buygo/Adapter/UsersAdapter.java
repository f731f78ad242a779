/*
 * Fills a grid of round avatars from a JSONArray of user objects. Each cell is a CircleImageView,
 * 44dp square, created once and rebound on reuse, whose image comes from avatar_url through
 * CommonUtils.showICon. Tapping an avatar opens PersonHomeActivity with that user's post_user_id
 * as the id extra.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cysalio.buygo.activity.PersonHomeActivity;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.view.CircleImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 跟单用户头像网格：点头像打开他的主页
 */
public class UsersAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * Fixed at construction; a null array shows an empty grid.
     */
    private final JSONArray mJSONArray;

    public UsersAdapter(Context context, JSONArray users) {
        this.mContext = context;
        this.mJSONArray = users;
    }

    @Override
    public int getCount() {
        return mJSONArray == null ? 0 : mJSONArray.length();
    }

    @Override
    public Object getItem(int position) {
        return mJSONArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView iv = (ImageView) convertView;
        if (iv == null) {
            // Converts 44dp to pixels: at density 3.0 the cell is 132 px square, and the cast
            // drops any fraction.
            int size = (int) (44 * mContext.getResources().getDisplayMetrics().density);
            iv = new CircleImageView(mContext);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // AbsListView.LayoutParams is used because the cells sit in a list- or grid-type
            // AdapterView.
            iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
        }
        final JSONObject user = mJSONArray.optJSONObject(position);
        if (user == null) return iv;
        CommonUtils.showICon(user.optString("avatar_url"), iv);
        // Set on each bind so that a recycled cell opens the user now at this position.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PersonHomeActivity.class);
                intent.putExtra("id", user.optString("post_user_id"));
                mContext.startActivity(intent);
            }
        });
        return iv;
    }
}
