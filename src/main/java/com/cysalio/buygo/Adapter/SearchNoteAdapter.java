/*
 * Binds note search results as a plain list, one row per JSON entry and no header row, so adapter
 * positions and array indexes are the same. Each row shows the title, one image chosen by author
 * type, and a line of read, comment and like counts. Tapping a row opens the note detail screen
 * with the note id and the row's position.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.NoteDetailsActivity;
import com.cysalio.buygo.utils.CommonUtils;
import com.makeramen.roundedimageview.RoundedImageView;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchNoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private JSONArray mJSONArray;
    private LayoutInflater mInflater = null;
    private Context context;

    public SearchNoteAdapter(Context context, JSONArray jsonArray) {
        super();
        this.mJSONArray = jsonArray;
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setData(JSONArray jsonArray) {
        this.mJSONArray = jsonArray;
        this.notifyDataSetChanged();
    }

    /**
     * Joins the next page onto the current array; if joining throws, the old array is kept and the
     * list is still refreshed.
     */
    public void appendData(JSONArray jsonArray) {
        try {
            mJSONArray = CommonUtils.joinJSONArray(mJSONArray, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    /**
     * Position 0 gets type 1 and the rest get type 0, but onCreateViewHolder inflates the same
     * layout and holder for both, so the types only keep separate recycling pools.
     */
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.listitem_search_note, parent, false);
        RecyclerView.ViewHolder holder = new MyViewHolder(context, view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int oldposition) {
        // Rows map straight to array entries; unlike the other search adapters there is no header
        // offset.
        final int position = oldposition;
        MyViewHolder mholder = (MyViewHolder) holder;
        // The row layout holds both a normal and an empty state, and which one is visible depends
        // only on whether the array has any entries.
        if (mJSONArray.length() == 0) {
            mholder.mLayNormal.setVisibility(View.GONE);
            mholder.mLayEmpty.setVisibility(View.VISIBLE);
        } else {
            mholder.mLayNormal.setVisibility(View.VISIBLE);
            mholder.mLayEmpty.setVisibility(View.GONE);
        }
        try {
            mholder.mTvTitle.setText(mJSONArray.getJSONObject(position).getString("post_title"));
            if (mJSONArray.getJSONObject(position).getString("author_type").equals("ADMIN")) {//看下如果为站长的文章看看thumb是否为空
                // Admin posts use the thumb field and hide the image when it is an empty string;
                // every other post uses the first entry of image_urls and hides the image when
                // that array is empty.
                if (TextUtils.isEmpty(mJSONArray.getJSONObject(position).getString("thumb"))) {
                    ((MyViewHolder) holder).mIvImage.setVisibility(View.GONE);
                } else {
                    ((MyViewHolder) holder).mIvImage.setVisibility(View.VISIBLE);
                    CommonUtils.showBigPhoto(mJSONArray.getJSONObject(position).getString("thumb"),
                            ((MyViewHolder) holder).mIvImage);
                }
            } else {
                if (mJSONArray.getJSONObject(position).getJSONArray("image_urls").length() > 0) {
                    ((MyViewHolder) holder).mIvImage.setVisibility(View.VISIBLE);
                    CommonUtils.showBigPhoto(mJSONArray.getJSONObject(position).getJSONArray("image_urls").getString(0),
                            ((MyViewHolder) holder).mIvImage);
                } else {
                    ((MyViewHolder) holder).mIvImage.setVisibility(View.GONE);
                }
            }

            // If any of these three counts is missing, the outer catch is reached and the count
            // line and click listener are left unset for this bind.
            int post_hits = mJSONArray.getJSONObject(position).getInt("post_hits");
            int post_like = mJSONArray.getJSONObject(position).getInt("post_like");
            int comment_count = mJSONArray.getJSONObject(position).getInt("comment_count");

            // Example: 120 reads, 3 comments and 7 likes produce one labelled line in the order
            // reads, comments, likes, joined by middle dots.
            mholder.mTvNumber.setText("阅读量" + post_hits + " · " +  "评论" + comment_count + " · " + "赞" + post_like);
            mholder.mLayNormal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, NoteDetailsActivity.class);
                    try {
                        intent.putExtra("id", mJSONArray.getJSONObject(position).getString("id"));
                        intent.putExtra("position", position);
                        context.startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mJSONArray.length();
    }

    /**
     * Holder for both row states; every view is looked up once here and reused when the holder is
     * recycled.
     */
    protected static final class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView mTvTitle;
        public TextView mTvNumber;
        public RoundedImageView mIvImage;
        public LinearLayout mLayEmpty;
        public RelativeLayout mLayNormal;

        public MyViewHolder(Context context, View view) {
            super(view);
            mLayNormal = (RelativeLayout) view.findViewById(R.id.LayNormal);
            mTvTitle = (TextView) view.findViewById(R.id.TvTitle);
            mTvNumber = (TextView) view.findViewById(R.id.TvNumber);
            mIvImage = (RoundedImageView) view.findViewById(R.id.IvImage);
            mLayEmpty = (LinearLayout) view.findViewById(R.id.LayEmpty);
        }
    }
}
