/*
 * Feeds a RecyclerView with one header row followed by one card per good taken from a JSONArray.
 * Adapter position 0 is the header (view type 1, titled 热门商品), and position p ≥ 1 shows array
 * element p−1, so getItemCount, getItemViewType, onCreateViewHolder and onBindViewHolder all keep
 * that same one-row offset. Tapping a card opens the good's detail screen, and its favourite
 * toggle calls collect or disCollect. On success these edit that good's JSONObject in the array
 * and redraw, so the array itself holds the favourite state. Under a GridLayoutManager the header
 * spans the full row.
 */
package com.cysalio.buygo.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.GoodDetalisActivity;
import com.cysalio.buygo.activity.LoginUpActivity;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchGoodEmptyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater mInflater = null;
    private Context context;
    /**
     * Backing list of good objects, read by key (name, brief, prices, picture_url, favorite_count,
     * is_favorite, goods_id) and edited in place after a favourite change; it must be non-null
     * because getItemCount calls length() on it.
     */
    private JSONArray mJSONArray;
    public SearchGoodEmptyAdapter(Context context, JSONArray mJsonarray) {
        // The array is kept by reference, so edits the caller makes to it appear after the next
        // notify.
        this.mJSONArray = mJsonarray;
        this.context=context;
        mInflater = LayoutInflater.from(context);
    }
    public void setData(JSONArray jsonArray) {
        mJSONArray = jsonArray;
        notifyDataSetChanged();
    }

    public void appendData(JSONArray jsonArray) {
        try {
            // Concatenates the new page onto the current list; if joinJSONArray throws, the field
            // keeps the old list, yet the view is still told to refresh.
            mJSONArray = CommonUtils.joinJSONArray(mJSONArray, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    public JSONArray getData() {
        return mJSONArray;
    }

    @Override
    public int getItemViewType(int position) {
        // onBindViewHolder casts holders using the same position-0 test, so the two must stay in
        // step.
        return position == 0 ? 1 : 0;//根据position 确定type
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder;
        if (viewType == 0) {
            //item
            view = mInflater.inflate(R.layout.listitem_search_good, parent, false);
            viewHolder = new MyViewHolder(context,view);
        } else {
            //非item
            view = mInflater.inflate(R.layout.view_head_search_user_empty, parent, false);
            viewHolder = new MyViewHolderEmpty(context,view);
        }
        return viewHolder;
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // The header returns the full span count (2 in SearchGoodFragment) so it sits alone on its
        // row, and each good takes one cell. The lookup is installed on attach, so the layout
        // manager must already be set when the adapter is attached.
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) manager;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return position == 0 ? gridLayoutManager.getSpanCount() : 1;
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int oldposition) {
        if (oldposition ==0) {
            final MyViewHolderEmpty mholder = (MyViewHolderEmpty) holder;
            mholder.mTvTitle.setText("热门商品");
        } else {
            // Shift past the header: adapter position 3 maps to array index 2. Both click
            // listeners capture this index from the last bind.
            final int position =oldposition-1;
            final MyViewHolder mholder = (MyViewHolder) holder;
            try {
                mholder.mTvTitle.setText(mJSONArray.getJSONObject(position).optString("name"));
                mholder.mTvContent.setText(mJSONArray.getJSONObject(position).optString("brief"));
                mholder.mTvNewPrice.setText("¥" + mJSONArray.getJSONObject(position).optString("sec_kill_price"));
                mholder.mTvOldPrice.setText("¥" + mJSONArray.getJSONObject(position).optString("price"));
                mholder.mTvOldPrice.getPaint().setAntiAlias(true);
                // ORs the strike-through bit into the existing paint flags so the other flags
                // survive; a recycled holder gets it again on each bind, which leaves the flags
                // the same.
                mholder.mTvOldPrice.getPaint().setFlags(mholder.mTvOldPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                CommonUtils.showBigPhoto(mJSONArray.getJSONObject(position).optString("picture_url"), mholder.mIvGood);

                mholder.mTvCollectNumber.setText(mJSONArray.getJSONObject(position).optString("favorite_count"));

                mholder.mLayParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, GoodDetalisActivity.class);
                        try {
                            intent.putExtra("type",0);
                            intent.putExtra("goodId", mJSONArray.getJSONObject(position).getString("goods_id"));
                            context.startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
                // The tag records the state shown at bind time; the favourite click reads it to
                // choose remove or add, and the redraw after a successful request rebinds the row,
                // updating both tag and icon.
                if (mJSONArray.getJSONObject(position).optBoolean("is_favorite")) {
                    mholder.mIvCollect.setImageResource(R.mipmap.yao_icon_collect_red);
                    mholder.mLayCollect.setTag("collect");
                } else {
                    mholder.mIvCollect.setImageResource(R.mipmap.yao_icon_collect);
                    mholder.mLayCollect.setTag("disCollect");
                }
                mholder.mLayCollect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (CommonUtils.isLogin(context)) {
                            if (mholder.mLayCollect.getTag().equals("collect")) {
                                disCollect(position);
                            } else {
                                collect(position);
                            }
                        }
                        else
                        {
                            // Logged-out users go to the login screen and no request is sent.
                            Intent intent =new Intent(context, LoginUpActivity.class);
                            context.startActivity(intent);
                        }
                    }
                });

            } catch (JSONException e) {
                // getJSONObject throws for an index out of range or a non-object entry, leaving
                // the row partly filled.
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty array still shows the title.
        return mJSONArray.length() + 1;
    }

    /**
     * Adds the good at array index position (not an adapter position) to the current user's
     * favourites.
     */
    private void collect(final int position) {
        ApiParam param = ApiParam.create();
        String userId="";
        param.addParam("service", "Favorite.Add");
        try {
            // user_id and goods_id are read in one try block, so if the stored user info lacks
            // user_id, no mixId is added either and userId goes out as an empty string.
            userId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
            param.addParam("mixId", mJSONArray.getJSONObject(position).getString("goods_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("type", "GOODS");

        Api.post("", param, new ApiCallback(context, true) {
            @Override
            public void handleFailure(Exception e, String msg) {
            }
            @Override
            public void handleSuccess(ApiResult result) {
                // Code 0 counts as success and the local copy is edited instead of reloaded, e.g.
                // a count of 5 becomes 6 and the icon turns red on redraw. If favorite_count is
                // missing or not numeric, getInt throws after is_favorite is already set, and the
                // list is still redrawn.
                if (result.getCode() == 0) {
                    try {
                        mJSONArray.getJSONObject(position).put("is_favorite",true);
                        mJSONArray.getJSONObject(position).put("favorite_count",mJSONArray.getJSONObject(position).getInt("favorite_count")+1);
                    }catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    notifyDataSetChanged();
                } else {
                    ToastKit.showShort(context,result.getMsg());
                }
            }
        }, context);
    }

    /**
     * Mirrors collect with Favorite.Remove: on success is_favorite becomes false and
     * favorite_count drops by one, e.g. 6 becomes 5; any other code only shows the server's
     * message.
     */
    private void disCollect(final int position) {
        ApiParam param = ApiParam.create();
        String userId="";
        param.addParam("service", "Favorite.Remove");
        try {
            userId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
            param.addParam("mixId", mJSONArray.getJSONObject(position).getString("goods_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("type", "GOODS");
        Api.post("", param, new ApiCallback(context, true) {
            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        mJSONArray.getJSONObject(position).put("is_favorite",false);
                        mJSONArray.getJSONObject(position).put("favorite_count",mJSONArray.getJSONObject(position).getInt("favorite_count")-1);
                    }catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    notifyDataSetChanged();
                } else {
                    ToastKit.showShort(context,result.getMsg());
                }
            }
        }, context);
    }

    //非item视图 Holder
    protected final static class MyViewHolderEmpty extends RecyclerView.ViewHolder {
        public TextView mTvTitle;
        public View view;
        public MyViewHolderEmpty(Context context, View view) {
            super(view);
            this.view=view;
            // Only the title is looked up; onBindViewHolder sets it on every bind.
            mTvTitle = (TextView) view.findViewById(R.id.TvTitle);
        }
    }

    //item视图 Holder
    protected final static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView mTvTitle,mTvContent;
        public TextView mTvNewPrice;
        public TextView mTvOldPrice;
        public TextView mTvCollectNumber;
        public LinearLayout mLayCollect;
        public LinearLayout mLayParent;
        public ImageView mIvGood;
        public ImageView mIvCollect;

        private View view;
        private Context context;

        public MyViewHolder(Context context, View view) {
            super(view);
            this.view=view;
            this.context=context;
            // Each child view is looked up once here so binds don't repeat findViewById.
            mTvTitle = (TextView) view.findViewById(R.id.TvTitle);
            mTvContent = (TextView) view.findViewById(R.id.TvContent);
            mTvNewPrice = (TextView) view.findViewById(R.id.TvNewPrice);
            mTvOldPrice = (TextView) view.findViewById(R.id.TvOldPrice);
            mTvCollectNumber = (TextView) view.findViewById(R.id.TvCollectNumber);
            mLayCollect = (LinearLayout) view.findViewById(R.id.LayCollect);
            mIvGood = (ImageView) view.findViewById(R.id.IvGood);
            mIvCollect = (ImageView) view.findViewById(R.id.IvCollect);
            mLayParent=(LinearLayout)view.findViewById(R.id.LayParent) ;
        }
    }
}
