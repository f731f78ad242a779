/*
 * Feeds a staggered grid of posts from a JSONArray, showing each post's first picture sized to
 * half the screen width, plus product name, author, follower count and region. When the array is
 * empty the adapter reports one item of view type 1: a full-span placeholder whose button sets
 * Const.MAINTYPE to 5 and opens MainActivity. The array lives in a static field so the static
 * MyViewHolder can look up the tapped post's requirement_id. As a result every instance, and every
 * setData or appendData call, shares one array.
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

import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.FlowOrderActivity;
import com.cysalio.buygo.activity.MainActivity;
import com.cysalio.buygo.activity.PersonHomeActivity;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.OSSUtils;
import com.cysalio.buygo.utils.Util;
import com.cysalio.buygo.view.CircleImageView;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchFlowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
	 /**
	  * Static so MyViewHolder's click handler can read it; constructing another adapter replaces
	  * the data seen by all instances.
	  */
	 public static JSONArray mJsonarray;
	 Context mContext;
	 StaggeredGridLayoutManager manager;
     private LayoutInflater mInflater;
     WindowManager windowManager;
     /**
      * Screen width in pixels, read once in the constructor and used to size the picture column.
      */
     int width;
     View headView0;
     public SearchFlowAdapter(JSONArray mJsonarray, Context context){
    	 SearchFlowAdapter.mJsonarray=mJsonarray;  
    	 this.mContext=context;
    	 mInflater=LayoutInflater.from(context);
    	 windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    	 width = windowManager.getDefaultDisplay().getWidth();
     } 
     
     public void setData(JSONArray mJsonArray){
    	 mJsonarray=mJsonArray;
  		notifyDataSetChanged();
  	}

  	public void appendData(JSONArray mJsonArray){
  		
  		try {
  			mJsonarray = CommonUtils.joinJSONArray(mJsonarray, mJsonArray);
  		} catch (org.json.JSONException e) {
  			e.printStackTrace();
  		}
  		
  		notifyDataSetChanged();
  	}
  	
  	public JSONArray getData(){
  		return mJsonarray;
  	}
     
     
    // type 1 is the empty placeholder shown when there are no results
    @Override
    public int getItemViewType(int position) {

        // A null array falls through to type 0; only a non-null empty array selects the
        // placeholder.
        if (mJsonarray != null && mJsonarray.length() == 0) {

            return 1;
        }

        return 0;
    }
    
    @Override
    public  RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    	RecyclerView.ViewHolder holder;
    	 View view;
    	// Type 0 inflates a post card and type 1 the empty-search layout; onBindViewHolder casts
    	// the holder back using the same empty test, so the two checks must agree.
    	if (viewType == 0) {
            view = mInflater.inflate(R.layout.listitem_follow_hall, parent, false);
    		 holder = new SearchFlowAdapter.MyViewHolder(mContext,view);
        
        } else {
            view = mInflater.inflate(R.layout.empty_search_flow, parent, false);
            holder = new MyViewHolderEmpty(mContext,view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, final int position) {
    	// setFullSpan makes the placeholder stretch across every column of the staggered grid
    	// instead of filling one cell.
    	if (mJsonarray.length() == 0) {
    		MyViewHolderEmpty mholder = (MyViewHolderEmpty) holder;
    		StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) mholder.view.getLayoutParams();
             params.setFullSpan(true);
             mholder.mTvSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Const.MAINTYPE=5;
				 Intent intent =new Intent(mContext, MainActivity.class);
				 mContext.startActivity(intent);
			}
		});
    	}else {
    		   MyViewHolder mholder = (MyViewHolder) holder;
    		try {
    			 // The sizing below reads entry 0 of picture_info_list, so a post with pictures
    			 // needs at least one info entry; otherwise the photo is hidden and the remaining
    			 // fields are still set.
    			 try {
    			 if (mJsonarray.getJSONObject(position).getJSONArray("picture_url_list").length()>0) {
    				 mholder.mIvPhoto.setVisibility(View.VISIBLE);
    				 // scale the first picture to half the screen width, keeping its aspect ratio
	    			 int needWidth=width/2-Util.dip2px(mContext, 6f);
	    			 // A stored width of 0 is replaced by 1 to avoid dividing by zero. Example: on
	    			 // a 1080 px screen where 6 dp converts to 18 px, needWidth is 522, and a
	    			 // 1000×1500 picture then gets needHeight 1500*522/1000 = 783 after integer
	    			 // division.
	    			 int pointWidth=(mJsonarray.getJSONObject(position).getJSONArray("picture_info_list").getJSONObject(0).getInt("width"))==0?1:mJsonarray.getJSONObject(position).getJSONArray("picture_info_list").getJSONObject(0).getInt("width");
	    			 int needHeight=((mJsonarray.getJSONObject(position).getJSONArray("picture_info_list").getJSONObject(0).getInt("height"))*needWidth)/(pointWidth);
	    			 RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(needWidth, needHeight);
	    			 mholder.mIvPhoto.setLayoutParams(params);
	    			 mholder.mIvPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    			 CommonUtils.showBigPhoto(mJsonarray.getJSONObject(position).getJSONArray("picture_url_list").get(0).toString()+ OSSUtils.ossCut(needWidth, needHeight), mholder.mIvPhoto);
	    		}else {
	    			mholder.mIvPhoto.setVisibility(View.GONE);
	    		}
    			 } catch (JSONException e) {
    				 e.printStackTrace();
    				 mholder.mIvPhoto.setVisibility(View.GONE);
    			 }
    		// These fields are set even when the picture block failed; a missing key here skips
    		// the remaining fields and the avatar listener.
    		mholder.mTvGoodName.setText(mJsonarray.getJSONObject(position).getString("product_name"));
    		mholder.mTvName.setText(mJsonarray.getJSONObject(position).getString("alias"));
    		mholder.mTvNumber.setText(mJsonarray.getJSONObject(position).getString("follow_people_amount"));
    		mholder.mTvArea.setText(mJsonarray.getJSONObject(position).getString("region"));
    		CommonUtils.showICon(mJsonarray.getJSONObject(position).getString("avatar_url"), mholder.mIvIcon);
    		// Reattached on every bind so it captures the current position and opens that post's
    		// author by post_user_id.
    		mholder.mIvIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(mContext,PersonHomeActivity.class);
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
    	  // Reports one item for an empty array so the placeholder has a row to bind.
    	  return mJsonarray.length() == 0?1:mJsonarray.length();
    }
    
    
    /**
     * Card holder that handles its own click: getPosition gives the adapter position at tap time,
     * and the static array supplies that post's requirement_id for FlowOrderActivity.
     */
    protected static final class MyViewHolder extends RecyclerView.ViewHolder implements android.view.View.OnClickListener  {
        public View view;
        public ImageView mIvPhoto;
        public TextView mTvName;
        public CircleImageView mIvIcon;
        public TextView mTvGoodName;
        public TextView mTvNumber;
        public TextView mTvArea;
       private Context context;
    
        public MyViewHolder(Context context,View view) {
            super(view);
           
            this.view = view;
            this.context=context;
            this.mIvPhoto=(ImageView) view.findViewById(R.id.IvPhoto);
            this.mTvName=(TextView)view.findViewById(R.id.TvName);
            this.mIvIcon=(CircleImageView)view.findViewById(R.id.IvIcon);
            this.mTvGoodName=(TextView)view.findViewById(R.id.TvGoodName);
            this.mTvNumber=(TextView)view.findViewById(R.id.TvNumber);
            this.mTvArea=(TextView)view.findViewById(R.id.TvArea);
            this.view.setOnClickListener(this);
        }

		@Override
		public void onClick(View v) {
			try {	
	              Intent intent =new Intent(context,FlowOrderActivity.class);
	              intent.putExtra("ReqId", mJsonarray.getJSONObject(getPosition()).getString("requirement_id"));
	              context.startActivity(intent);
			
            } catch (JSONException e) {
	              e.printStackTrace();
            }
		}
		    
	    }
    

    /**
     * Holds the placeholder view, whose layout params onBindViewHolder marks full span, and its
     * send button.
     */
    protected static final class MyViewHolderEmpty extends RecyclerView.ViewHolder{
        public View view;
        private Context context;
        public TextView mTvSend;
       
      
        public MyViewHolderEmpty(Context context,View view) {
            super(view);
            this.view = view;
            this.context=context;
            mTvSend=(TextView) view.findViewById(R.id.TvSend);
        }
    }

	public void setLayoutManager(StaggeredGridLayoutManager manager) {
		this.manager = manager;
	}
}
