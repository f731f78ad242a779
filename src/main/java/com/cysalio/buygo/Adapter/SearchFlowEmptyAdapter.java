/*
 * Shows a full-width header with a fixed heading, followed by a staggered grid of post cards built
 * from a JSON array. Adapter position 0 is always the header, and every later position p binds
 * array entry p - 1, so the item count is the array length plus one. The array sits in a static
 * field shared by every instance, and the static card holder reads it directly when a card is
 * tapped, so replacing it through any instance changes what all of them show. Tapping a card opens
 * the order screen with its requirement_id, and tapping the avatar opens the poster's home screen
 * with post_user_id.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.FlowOrderActivity;
import com.cysalio.buygo.activity.PersonHomeActivity;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.OSSUtils;
import com.cysalio.buygo.utils.Util;
import com.cysalio.buygo.view.CircleImageView;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchFlowEmptyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Static, so the constructor, setData or appendData on any one instance also changes the data
     * seen by every other instance and by the card holders' click handling.
     */
    public static JSONArray mJsonarray;
    private LayoutInflater mInflater;
    StaggeredGridLayoutManager manager;
    /**
     * Screen width in pixels, read once at construction; every card image size is derived from
     * half of it.
     */
    int width;
    Context mContext;
    WindowManager wm1;
    public SearchFlowEmptyAdapter(JSONArray jsonarray, Context context) {
        super();
        SearchFlowEmptyAdapter.mJsonarray = jsonarray;
        mContext = context;
        this.mInflater = LayoutInflater.from(context);
        wm1 = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        width = wm1.getDefaultDisplay().getWidth();
    }

    public void setData(JSONArray jsonArray) {
        mJsonarray = jsonArray;
        notifyDataSetChanged();
    }

    /**
     * Concatenates the new page onto the shared array through CommonUtils.joinJSONArray; if that
     * throws, the old array is kept and the list is still refreshed.
     */
    public void appendData(JSONArray jsonArray) {
        try {
            mJsonarray = CommonUtils.joinJSONArray(mJsonarray, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    public JSONArray getData() {
        return mJsonarray;
    }

    /**
     * Type 1 marks the header at position 0 and type 0 marks every card; onCreateViewHolder relies
     * on exactly these two values to pick the layout and holder class.
     */
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 1 : 0;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder;
        if (viewType == 0) {
            view = mInflater.inflate(R.layout.listitem_follow_hall, parent, false);
            holder = new MyViewHolder(mContext, view);

        } else {
            view = mInflater.inflate(R.layout.view_head_search_user_empty, parent, false);
            holder = new MyViewHolderEmpty(mContext, view);

        }
        return holder;

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int i) {

        if (i == 0) {
            final MyViewHolderEmpty mholder = (MyViewHolderEmpty) holder;

            // The cast assumes the RecyclerView uses a StaggeredGridLayoutManager; with any other
            // layout manager these params belong to another class and the cast throws.
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) mholder.view.getLayoutParams();
            //重新设置item的占比，占满 parent view
            layoutParams.setFullSpan(true);
            mholder.mTvTitle.setText("热门商品");
        } else {
            // Shifts past the header so adapter position 1 reads array entry 0.
            final int position = i - 1;
            MyViewHolder mholder = (MyViewHolder) holder;
            try {

                // The size comes from picture_info_list[0] and the URL from picture_url_list[0],
                // so both lists must be in the same order. A missing info entry hides the picture
                // and the rest of this card is still bound.
                try {
                if (mJsonarray.getJSONObject(position).getJSONArray("picture_url_list").length() > 0) {
                    ((MyViewHolder) holder).mIvPhoto.setVisibility(View.VISIBLE);
                    // Card width is half the screen minus a 6dp margin, and the height keeps the
                    // picture's aspect ratio; for example, a 1080px screen at 3x density gives 540
                    // - 18 = 522, and an 800x600 picture then gets 600 * 522 / 800 = 391 by
                    // integer division.
                    int needWidth = (width / 2) - Util.dip2px(mContext, 6);
                    int picWidth = mJsonarray.getJSONObject(position).getJSONArray("picture_info_list").getJSONObject(0).getInt("width");
                    int picHeight = mJsonarray.getJSONObject(position).getJSONArray("picture_info_list").getJSONObject(0).getInt("height");
                    // A zero width would divide by zero in the height calculation, so it is
                    // treated as 1.
                    if (picWidth == 0) {
                        picWidth = 1;
                    }
                    int needHeight = picHeight * needWidth / picWidth;
                    RelativeLayout.LayoutParams para;
                    para = new RelativeLayout.LayoutParams(needWidth, needHeight);
                    ((MyViewHolder) holder).mIvPhoto.setLayoutParams(para);
                    ((MyViewHolder) holder).mIvPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    // The OSS cut suffix built from the target size is appended to the first URL,
                    // so the image is requested at the size the view was given.
                    CommonUtils.showBigPhoto(mJsonarray.getJSONObject(position).getJSONArray("picture_url_list").get(0).toString() + OSSUtils.ossCut(needWidth, needHeight),
                            ((MyViewHolder) holder).mIvPhoto);
                } else {
                    ((MyViewHolder) holder).mIvPhoto.setVisibility(View.GONE);
                }
                } catch (JSONException e) {
                    ((MyViewHolder) holder).mIvPhoto.setVisibility(View.GONE);
                    e.printStackTrace();
                }
                // Any missing text field throws into the outer catch, which skips the remaining
                // fields and the avatar listener, so those views keep whatever a recycled holder
                // last showed.
                mholder.mTvGoodName.setText(mJsonarray.getJSONObject(position).getString("product_name"));
                mholder.mTvName.setText(mJsonarray.getJSONObject(position).getString("alias"));
                mholder.mTvNumber.setText(mJsonarray.getJSONObject(position).getString("follow_people_amount"));
                mholder.mTvArea.setText(mJsonarray.getJSONObject(position).getString("region"));
                CommonUtils.showICon(mJsonarray.getJSONObject(position).getString("avatar_url"), ((MyViewHolder) holder).mIvIcon);

                // The listener captures the data index from this bind and reads post_user_id only
                // when tapped, so it sees the shared array as it is at click time.
                mholder.mIvIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, PersonHomeActivity.class);
                        try {
                            intent.putExtra("id", mJsonarray.getJSONObject(position).getString("post_user_id"));
                            mContext.startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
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
        // One extra row for the header; with an empty array only the header is shown.
        return mJsonarray.length() + 1;
    }


    public void setLayoutManager(StaggeredGridLayoutManager layoutManager) {
        manager = layoutManager;
    }

    /**
     * Card holder whose whole item view is its own click target, registered in the constructor.
     */
    protected static final class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Context context;
        public View view;
        public ImageView mIvPhoto;
        public TextView mTvGoodName;
        public CircleImageView mIvIcon;
        public TextView mTvName;
        public TextView mTvNumber;
        public TextView mTvArea;


        public MyViewHolder(Context context, View view) {
            super(view);
            this.view = view;
            this.context = context;
            mIvPhoto = (ImageView) view.findViewById(R.id.IvPhoto);
            mTvName = (TextView) view.findViewById(R.id.TvName);
            mIvIcon = (CircleImageView) view.findViewById(R.id.IvIcon);
            mTvGoodName = (TextView) view.findViewById(R.id.TvGoodName);
            mTvNumber = (TextView) view.findViewById(R.id.TvNumber);
            mTvArea = (TextView) view.findViewById(R.id.TvArea);

            this.view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                Intent intent = new Intent(context, FlowOrderActivity.class);
                // getPosition() counts the header, so 1 is subtracted to reach the array entry;
                // the lookup goes through the static array, not through any adapter instance.
                intent.putExtra("ReqId", mJsonarray.getJSONObject(getPosition() - 1).getString("requirement_id"));
                context.startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Header holder that only exposes the title view that onBindViewHolder fills.
     */
    protected static final class MyViewHolderEmpty extends RecyclerView.ViewHolder {
        private Context context;
        public View view;
        public TextView mTvTitle;


        public MyViewHolderEmpty(Context context, View view) {
            super(view);
            this.view = view;
            this.context = context;
            mTvTitle = (TextView) view.findViewById(R.id.TvTitle);


        }

    }


}
