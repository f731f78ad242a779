/*
 * Feeds a staggered-grid RecyclerView with three kinds of row. The first row is a banner carousel
 * with an optional activity image, the second is a time-spike pager, and each later row is a card
 * for one object in mJsonarray. Row positions map to data by subtracting two, so getItemCount and
 * every card lookup rely on those two fixed header rows. The four JSONArray fields are static, so
 * every instance and the nested MyViewHolder share them. The constructor points all four at one
 * array until setData, setTop, setTimeSpike or appendData replace them, and each of those calls
 * notifyDataSetChanged to rebind.
 */
package com.cysalio.buygo.Adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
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
import com.cysalio.buygo.activity.BanerWebActivity;
import com.cysalio.buygo.activity.FlowOrderActivity;
import com.cysalio.buygo.activity.PersonHomeActivity;
import com.cysalio.buygo.activity.WebActivity;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.Util;
import com.cysalio.buygo.view.CircleImageView;
import com.cysalio.buygo.view.FlyBanner;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FollowHallListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Static so the static MyViewHolder can index into it when tapped; building a second adapter
     * reassigns it for the first one too.
     */
    public static JSONArray mJsonarray = null;
    public static JSONArray mJSONArrayTop = null;
    public static JSONArray mJSONArrayTimespike = null;
    View headView0;
    Context mContext;
    public static JSONArray mJSONArrayActivity = null;
    private LayoutInflater mInflater;
    /**
     * Card row holder; it registers itself as the click listener of the whole card view.
     */
    protected static final class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View view;
        public ImageView mIvPhoto;
        public TextView mTvName;
        public CircleImageView mIvIcon;
        public TextView mTvGoodName;
        public TextView mTvNumber;
        public TextView mTvArea;
        private Context context;
        public MyViewHolder(Context context, View v){
            super(v);
            view=v;
            this.context=context;
            mIvPhoto = (ImageView) v.findViewById(R.id.IvPhoto);
            mTvName = (TextView) v.findViewById(R.id.TvName);
            mIvIcon = (CircleImageView) v.findViewById(R.id.IvIcon);
            mTvGoodName = (TextView) v.findViewById(R.id.TvGoodName);
            mTvNumber = (TextView) v.findViewById(R.id.TvNumber);
            mTvArea = (TextView) v.findViewById(R.id.TvArea);
            v.setOnClickListener(this);
        }
        @Override
        public void onClick(View view) {
            try {
                Intent intent = new Intent(context, FlowOrderActivity.class);
                // getPosition() is read at tap time and the two header rows are subtracted, so
                // tapping position 5 opens the object at index 3 of whatever mJsonarray holds
                // then. A missing requirement_id throws before startActivity, so nothing opens.
                intent.putExtra("ReqId", mJsonarray.getJSONObject(getPosition() - 2).getString("requirement_id"));
                context.startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Holder for row 0, holding the banner carousel and the single activity image.
     */
    protected static final class MyViewHolderBanner extends RecyclerView.ViewHolder {
        public View view;
        public ImageView mIvActivity;
        public FlyBanner mBtop;
        public MyViewHolderBanner(Context context, View v){
            super(v);
            view=v;
            mIvActivity = (ImageView) v.findViewById(R.id.IvActivity);
            mBtop = (FlyBanner) v.findViewById(R.id.BTop);
        }
    }
    /**
     * Holder for row 1, holding only the time-spike pager.
     */
    protected static final class MyViewHolderHead extends RecyclerView.ViewHolder {
        public View view;
        public ViewPager mVpTimeSpike;
        public MyViewHolderHead(Context context, View v){
            super(v);
            view=v;
            mVpTimeSpike= (ViewPager) v.findViewById(R.id.VpTimeSpike);
        }
    }
    /**
     * Display width in pixels, read once in the constructor and used to size card images to half
     * the screen.
     */
    int width;
    WindowManager windowManager;
    public FollowHallListAdapter(JSONArray Jsonarray, Context context) {
        // All four arrays start as the same object, so until setTop and setTimeSpike run, the
        // banner and the pager read the card list.
        mJsonarray = Jsonarray;
        mJSONArrayTop=Jsonarray;
        mJSONArrayTimespike=Jsonarray;
        mJSONArrayActivity=Jsonarray;
        mContext = context;
        mInflater = LayoutInflater.from(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        width = windowManager.getDefaultDisplay().getWidth();
    }
    public void addHeadView0(View v) {
        headView0 = v;
    }
    /**
     * Replaces only the card list; the banner, activity and pager arrays keep their values.
     */
    public void setData(JSONArray Jsonarray){
        mJsonarray=Jsonarray;
        notifyDataSetChanged();
    }
    public void setTop(JSONArray jsonArrayTop,JSONArray jsonArrayActivity){
        mJSONArrayTop=jsonArrayTop;
        mJSONArrayActivity=jsonArrayActivity;
        notifyDataSetChanged();
    }
    public void setTimeSpike(JSONArray jsonArrayTimeSpike){
        mJSONArrayTimespike=jsonArrayTimeSpike;
        notifyDataSetChanged();
    }
    public void appendData(JSONArray Jsonarray){
        try {
            // If joining throws, the assignment never happens and mJsonarray keeps its old
            // contents, yet the list is still refreshed below.
            mJsonarray=CommonUtils.joinJSONArray(mJsonarray,Jsonarray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }
    public JSONArray getData(){
        return mJsonarray;
    }
    @Override
    public int getItemViewType(int position) {//banner 0, time spike head 1, content 2
        int type;
        if(position==0){
            type=0;
        }else if(position==1){
            type=1;
        }else{
            type=2;
        }
        return type;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Maps each type from getItemViewType to its layout; any type other than 0 or 1 is
        // inflated as a card.
        if(viewType==0){
            View view = mInflater.inflate(R.layout.listitem_follow_hall_banner, parent, false);
            return new MyViewHolderBanner(mContext, view);
        }else if(viewType==1){
            final View view = mInflater.inflate(R.layout.listitem_follow_hall_head, parent, false);
            return new MyViewHolderHead(mContext, view);
        }else{
            final View view = mInflater.inflate(R.layout.listitem_follow_hall, parent, false);
            return new MyViewHolder(mContext, view);
        }
    }
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if(position==0){     //banner
            final MyViewHolderBanner myholder = (MyViewHolderBanner) holder;
            ((StaggeredGridLayoutManager.LayoutParams) myholder.view.getLayoutParams())   //使整个view占满一行(瀑布流)
                    .setFullSpan(true);
            ArrayList<String> list = new ArrayList<String>();
            // An entry without picture_url adds an empty url here, so the banner's click index
            // still lines up with mJSONArrayTop, which is what the click handler below indexes
            // into.
            for (int i = 0; i < mJSONArrayTop.length(); i++) {
                try {
                    list.add(mJSONArrayTop.getJSONObject(i).optString("picture_url"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // With no entries the banner is not handed an empty list and keeps the images it
            // already had.
            if (list.size() > 0) {
                myholder.mBtop.setImagesUrl(list);
            }
            myholder.mBtop.setOnItemClickListener(new FlyBanner.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    final Intent intent = new Intent(mContext,BanerWebActivity.class);
                    try {
                        // position is the banner page index, looked up in mJSONArrayTop at tap
                        // time. Any of these five keys missing throws before startActivity, so no
                        // page opens.
                        intent.putExtra("url", mJSONArrayTop.getJSONObject(position).getString("content_url"));
                        intent.putExtra("title", mJSONArrayTop.getJSONObject(position).getString("share_main_title"));
                        intent.putExtra("text", mJSONArrayTop.getJSONObject(position).getString("share_sub_title"));
                        intent.putExtra("image", mJSONArrayTop.getJSONObject(position).getString("share_picture_url"));
                        intent.putExtra("shareurl", mJSONArrayTop.getJSONObject(position).getString("share_content_url"));
                        mContext.startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Only the first activity entry is used; an empty array hides the image instead.
            if(mJSONArrayActivity.length()>0){
                try {
                    CommonUtils.showBigPhoto(mJSONArrayActivity.getJSONObject(0).getString("picture_url"), myholder.mIvActivity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                myholder.mIvActivity.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobclickAgent.onEvent(mContext,"012");
                        try {
                            String url = mJSONArrayActivity.getJSONObject(0).getString("content_url");
                            Intent intent=new Intent(mContext,WebActivity.class);
                            intent.putExtra("url", url);
                            intent.putExtra("from",1);
                            mContext.startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                myholder.mIvActivity.setVisibility(View.VISIBLE);
            }else{
                myholder.mIvActivity.setVisibility(View.GONE);
            }
        }else if(position==1){//headview1
            MyViewHolderHead myholder = (MyViewHolderHead) holder;
            ((StaggeredGridLayoutManager.LayoutParams) myholder.view.getLayoutParams())   //使整个view占满一行(瀑布流)
                    .setFullSpan(true);
            // An empty array hides the pager, but it still receives an adapter below.
            if(mJSONArrayTimespike.length()>0){
                myholder.mVpTimeSpike.setVisibility(View.VISIBLE);
            }else{
                myholder.mVpTimeSpike.setVisibility(View.GONE);
            }
            // A new pager adapter is built on every bind of this row, replacing the previous one.
            final MypagerAdapter mMypagerAdapter = new MypagerAdapter(mContext,mJSONArrayTimespike);
            myholder.mVpTimeSpike.setAdapter(mMypagerAdapter);
        }else {//具体内容
            MyViewHolder myholder = (MyViewHolder) holder;
            // A missing picture_info_list entry throws out of this whole block. The remaining setters
            // are skipped, and a recycled row keeps the text and image of the item it showed before.
            try {
                // Card data index: position 2 maps to index 0, position 3 to index 1, and so on.
                final int finalPosition = position - 2;
                if (mJsonarray.getJSONObject(finalPosition).optJSONArray("picture_url_list") != null && mJsonarray.getJSONObject(finalPosition).getJSONArray("picture_url_list").length() > 0) {
                    myholder.mIvPhoto.setVisibility(View.VISIBLE);
                        //图片的适配
                        int standWidth = width / 2 - Util.dip2px(mContext, 6);  //标准宽为屏幕的一半
                        int realHeight = mJsonarray.getJSONObject(finalPosition).getJSONArray("picture_info_list").getJSONObject(0).getInt("height");
                        int realWidth = mJsonarray.getJSONObject(finalPosition).getJSONArray("picture_info_list").getJSONObject(0).getInt("width");
                        realWidth = realWidth ==0 ?  1  : realWidth; // 如果宽=0 宽=1处理
                        // Integer math keeps the picture's aspect ratio at the standard width: a
                        // 600x800 picture with standWidth 522 gives 800 * 522 / 600 = 696 pixels,
                        // and any fraction is dropped.
                        int addHeight = realHeight * standWidth / realWidth;  //计算标准宽下的高度
                        RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(standWidth, addHeight);
                        myholder.mIvPhoto.setLayoutParams(mLayoutParams);  //根据宽设置高
                        myholder.mIvPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        CommonUtils.showBigPhoto(mJsonarray.getJSONObject(finalPosition).getJSONArray("picture_url_list").get(0).toString(), myholder.mIvPhoto);
                } else {
                    myholder.mIvPhoto.setVisibility(View.GONE);
                }
                // optString gives empty text for a missing key instead of throwing, so absent
                // fields clear the recycled row's old text.
                myholder.mTvGoodName.setText(mJsonarray.getJSONObject(finalPosition).optString("product_name"));
                myholder.mTvName.setText(mJsonarray.getJSONObject(finalPosition).optString("alias"));
                myholder.mTvNumber.setText(mJsonarray.getJSONObject(finalPosition).optString("follow_people_amount"));
                myholder.mTvArea.setText(mJsonarray.getJSONObject(finalPosition).optString("region"));
                CommonUtils.showICon(mJsonarray.getJSONObject(finalPosition).optString("avatar_url"), myholder.mIvIcon);
                myholder.mIvIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, PersonHomeActivity.class);
                        try {
                            // finalPosition is fixed at bind time, unlike the card click, which
                            // reads the holder's position when tapped.
                            intent.putExtra("id", mJsonarray.getJSONObject(finalPosition).getString("post_user_id"));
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
        // Two extra rows for the banner and the pager; mJsonarray must not be null or this throws.
        return mJsonarray.length()+2;
    }
    StaggeredGridLayoutManager manager;
    public void setLayoutManager(final StaggeredGridLayoutManager manager) {
        // Only stores the manager; the full-span rows set their own layout params in
        // onBindViewHolder.
        this.manager = manager;
    }
}
