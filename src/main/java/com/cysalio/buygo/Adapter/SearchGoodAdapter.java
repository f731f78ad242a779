/*
 * Binds a search result grid whose first row is a full-width header and whose remaining rows are
 * goods cards. The header embeds a list fed by a ThemeAdapter over the top data array, and it
 * shows each of its two titles only when the matching array is non-empty; card p binds goods entry
 * p - 1. Tapping a card opens the goods detail screen, while tapping the favourite area either
 * opens the login screen or posts an add or remove request. After a successful request the adapter
 * edits the goods entry in place and refreshes, so the heart icon, its tag and the count are all
 * rebuilt from the JSON data.
 */
package com.cysalio.buygo.Adapter;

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
import com.cysalio.buygo.view.AKListView;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchGoodAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * mJSONArray holds the goods cards, one per row after the header; mTopData feeds only the
     * header's embedded list.
     */
    private JSONArray mJSONArray, mTopData;
    private LayoutInflater mInflater = null;
    private Context context;

    public SearchGoodAdapter(Context context, JSONArray jsonArray, JSONArray jsonArray1) {
        super();
        mJSONArray = jsonArray;
        this.context = context;
        mInflater = LayoutInflater.from(context);
        mTopData = jsonArray1;

    }

    /**
     * Replaces both arrays together and rebinds everything, including the header's embedded list.
     */
    public void setData(JSONArray topData, JSONArray jsonArray) {
        mTopData = topData;
        mJSONArray = jsonArray;
        this.notifyDataSetChanged();
    }

    /**
     * Only the goods array grows and the header data stays as it is; if joining throws, the old
     * goods array is kept and the view still refreshes.
     */
    public void appendData(JSONArray jsonArray) {
        try {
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
        return position == 0 ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder;
        if (viewType == 0) {
            view = mInflater.inflate(R.layout.listitem_search_good, parent, false);
            holder = new MyViewHolder(context, view);

        } else {
            view = mInflater.inflate(R.layout.view_head_search_good, parent, false);
            holder = new MyViewHolderTop(context, view);

        }
        return holder;
    }

    /**
     * Reads the layout manager once at attach time, so a GridLayoutManager must already be set on
     * the RecyclerView when the adapter is attached for the header to span the whole row; other
     * layout managers get no span lookup.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    //头部占满整行
                    return position == 0 ? gridLayoutManager.getSpanCount() : 1;
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int oldposition) {
        if (oldposition == 0) {
            MyViewHolderTop mholder = (MyViewHolderTop) holder;
            // The second title follows the goods array and the first follows the top data, so each
            // heading disappears when its section is empty.
            if (mJSONArray.length() == 0) {
                mholder.mTvNextTitle.setVisibility(View.GONE);
            } else {
                mholder.mTvNextTitle.setVisibility(View.VISIBLE);
            }
            if (mTopData.length() == 0) {
                mholder.mTvtopTitle.setVisibility(View.GONE);
            } else {
                mholder.mTvtopTitle.setVisibility(View.VISIBLE);
            }
            // A new ThemeAdapter is built on every header bind, so the embedded list always
            // reflects the current top data.
            ThemeAdapter mThemeAdapter = new ThemeAdapter(context, mTopData);
            mholder.mLvTheme.setAdapter(mThemeAdapter);
        } else {
            // Skips the header so row 1 binds goods entry 0.
            final int position = oldposition - 1;
            final MyViewHolder mholder = (MyViewHolder) holder;
            try {
                mholder.mTvTitle.setText(mJSONArray.getJSONObject(position).getString("name"));
                mholder.mTvContent.setText(mJSONArray.getJSONObject(position).getString("brief"));
                // The flash sale price is shown as the current price, and the regular price next
                // to it is struck through.
                mholder.mTvNewPrice.setText("¥" + mJSONArray.getJSONObject(position).getString("sec_kill_price"));
                mholder.mTvOldPrice.setText("¥" + mJSONArray.getJSONObject(position).getString("price"));
                mholder.mTvOldPrice.getPaint().setAntiAlias(true);
                // The strike-through flag is OR-ed into the paint's existing flags so other paint
                // flags are kept; on a recycled holder it simply stays set, as every card shows a
                // struck regular price.
                mholder.mTvOldPrice.getPaint().setFlags(mholder.mTvOldPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                CommonUtils.showBigPhoto(mJSONArray.getJSONObject(position).getString("picture_url"),
                        ((MyViewHolder) holder).mIvGood);
                mholder.mTvCollectNumber.setText(mJSONArray.getJSONObject(position).getString("favorite_count"));
                mholder.mLayParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, GoodDetalisActivity.class);
                        try {
                            intent.putExtra("type", 0);
                            intent.putExtra("goodId", mJSONArray.getJSONObject(position).getString("goods_id"));
                            context.startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // The tag records the favourite state on the view itself so the click handler
                // below can choose between removing and adding without reading the JSON again; for
                // example, is_favorite true gives the red icon and tag "collect", so the next tap
                // calls disCollect.
                if (mJSONArray.getJSONObject(position).getBoolean("is_favorite")) {
                    mholder.mIvCollect.setImageResource(R.mipmap.yao_icon_collect_red);
                    mholder.mLayCollect.setTag("collect");
                } else {
                    mholder.mIvCollect.setImageResource(R.mipmap.yao_icon_collect);
                    mholder.mLayCollect.setTag("disCollect");
                }

                mholder.mLayCollect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logged-out users are sent to the login screen and no request is made.
                        if (CommonUtils.isLogin(context)) {
                            if (mholder.mLayCollect.getTag().equals("collect")) {
                                disCollect(position);
                            } else {
                                collect(position);
                            }
                        } else {
                            Intent intent = new Intent(context, LoginUpActivity.class);
                            context.startActivity(intent);
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return mJSONArray.length() + 1;
    }

    /**
     * Builds the add request from goods_id and the stored user's user_id; if either lookup throws,
     * the request is still sent, without mixId or with userId left as an empty string.
     */
    private void collect(final int position) {
        ApiParam param = ApiParam.create();
        String userId = "";
        param.addParam("service", "Favorite.Add");
        try {
            param.addParam("mixId", mJSONArray.getJSONObject(position).getString("goods_id"));
            userId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("type", "GOODS");
        Api.post("", param, new ApiCallback(context, true) {
            @Override
            public void handleSuccess(ApiResult result) {
                // Code 0 means success: the entry is marked as a favourite and its count raised by
                // one, so 5 becomes 6, and the full refresh rebinds the icon, tag and count text
                // from the edited entry. Any other code shows the server's message and leaves the
                // entry unchanged.
                if (result.getCode() == 0) {
                    try {
                        mJSONArray.getJSONObject(position).put("is_favorite", true);
                        mJSONArray.getJSONObject(position).put("favorite_count", mJSONArray.getJSONObject(position).getInt("favorite_count") + 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    notifyDataSetChanged();
                } else {
                    ToastKit.showShort(context, result.getMsg());
                }
            }

            // Request failures leave both the entry and the view as they were.
            @Override
            public void handleFailure(Exception e, String responseString) {

            }
        }, context);
    }

    /**
     * Mirror of collect that uses the remove service; on code 0 it clears is_favorite and lowers
     * the count by one, so 6 becomes 5, then refreshes the same way.
     */
    private void disCollect(final int position) {
        ApiParam param = ApiParam.create();
        String userId = "";
        param.addParam("service", "Favorite.Remove");
        try {
            param.addParam("mixId", mJSONArray.getJSONObject(position).getString("goods_id"));
            userId = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("type", "GOODS");
        Api.post("", param, new ApiCallback(context, true) {
            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    try {
                        mJSONArray.getJSONObject(position).put("is_favorite", false);
                        mJSONArray.getJSONObject(position).put("favorite_count", mJSONArray.getJSONObject(position).getInt("favorite_count") - 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    notifyDataSetChanged();
                } else {
                    ToastKit.showShort(context, result.getMsg());
                }
            }

            @Override
            public void handleFailure(Exception e, String responseString) {

            }
        }, context);
    }

    protected static final class MyViewHolder extends RecyclerView.ViewHolder {
        private Context context;
        private View view;
        public TextView mTvTitle;
        public TextView mTvContent;
        public TextView mTvNewPrice;
        public TextView mTvOldPrice;
        public TextView mTvCollectNumber;
        public LinearLayout mLayCollect;
        public ImageView mIvGood;
        public ImageView mIvCollect;
        public LinearLayout mLayParent;


        public MyViewHolder(Context context, View view) {
            super(view);
            this.view = view;
            this.context = context;
            mTvTitle = (TextView) view.findViewById(R.id.TvTitle);
            mTvContent = (TextView) view.findViewById(R.id.TvContent);
            mTvNewPrice = (TextView) view.findViewById(R.id.TvNewPrice);
            mTvOldPrice = (TextView) view.findViewById(R.id.TvOldPrice);
            mTvCollectNumber = (TextView) view.findViewById(R.id.TvCollectNumber);
            mLayCollect = (LinearLayout) view.findViewById(R.id.LayCollect);
            mIvGood = (ImageView) view.findViewById(R.id.IvGood);
            mIvCollect = (ImageView) view.findViewById(R.id.IvCollect);
            mLayParent = (LinearLayout) view.findViewById(R.id.LayParent);
        }
    }

    /**
     * Header holder with the embedded theme list and the two section titles whose visibility
     * onBindViewHolder sets.
     */
    protected static final class MyViewHolderTop extends RecyclerView.ViewHolder {
        private View view;
        private AKListView mLvTheme;
        private TextView mTvtopTitle, mTvNextTitle;

        public MyViewHolderTop(Context context, View view) {
            super(view);
            this.view = view;
            mTvtopTitle = (TextView) view.findViewById(R.id.TvtopTitle);
            mTvNextTitle = (TextView) view.findViewById(R.id.TvNextTitle);
            mLvTheme = (AKListView) view.findViewById(R.id.LvTheme);
        }
    }


}
