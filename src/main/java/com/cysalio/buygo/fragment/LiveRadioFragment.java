/*
 * Shows a home feed as a swipe-refresh list whose header holds an auto-scrolling top banner and a
 * scaled, clipped "mix" banner pager. onCreate seeds the mix banner and the feed from arrays
 * cached in SharedPreferences, then starts three independent Api requests whose callbacks push
 * fresh data into the adapters built in init during onCreateView. The feed pages through
 * currentPage and noData, shared by the refresh and load-more listeners. The title's right icon
 * sends users without a stored user_id to login, and otherwise checks storage permission before
 * opening a single-image selector.
 */
package com.cysalio.buygo.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.cysalio.buygo.Adapter.AdvertImagePagerAdapter;
import com.cysalio.buygo.Adapter.ClipViewPagerAdapter;
import com.cysalio.buygo.Adapter.LiveRadioListAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.DynamicDetailsActivity;
import com.cysalio.buygo.activity.LoginUpActivity;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.AutoScrollViewPager;
import com.cysalio.buygo.view.CirclePageIndicatorB;
import com.cysalio.buygo.view.ClipViewPager;
import com.cysalio.buygo.view.MultiImageSelector;
import com.cysalio.buygo.view.ScalePageTransformer;
import com.cysalio.buygo.view.TitleView;
import com.mylhyl.prlayout.SwipeRefreshListView;
import com.mylhyl.prlayout.internal.OnListLoadListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint flags fragments with non-default constructors, which the context constructor below adds.
 */
@SuppressLint("ValidFragment")
public class LiveRadioFragment extends Fragment {

	/**
	 * Either passed to the constructor or, when it is still null, taken from the host activity in
	 * onCreate.
	 */
	private Context context;
	/**
	 * Request code handed to the image selector when it is started from the host activity.
	 */
	private static final int REQUEST_IMAGE = 2;
	private LiveRadioListAdapter mAdapter;
	private AdvertImagePagerAdapter mAdvertImagePagerAdapter;
	private ClipViewPager mViewPager;
	private ClipViewPagerAdapter mPagerAdapter;
	private SwipeRefreshListView mLvlist;
	private TitleView mTitleView;
	private AutoScrollViewPager mAutoScrollViewPager;
	private CirclePageIndicatorB mIndicator;
	private JSONArray mJSONArrayTop;
	private JSONArray mJSONArrayMix;
	/**
	 * Mirrors the rows shown by mAdapter in the same order, so a clicked list position can be
	 * mapped back to a moments_id.
	 */
	private JSONArray mJSONArrayListData;
	/**
	 * Next feed page to request; it starts at 1 and only advances after a non-empty page arrives.
	 */
	private int currentPage=1;
	/**
	 * Set when the server returns an empty page, so load-more stops requesting until a
	 * pull-to-refresh clears it.
	 */
	Boolean noData=false;

	public LiveRadioFragment() {
	}

	/**
	 * When Android recreates the fragment it uses the no-argument constructor, leaving context
	 * null until onCreate fills it.
	 */
	public LiveRadioFragment(Context context) {
		this.context = context;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (context == null) {
			context = getActivity();
		}
		// Starts all three arrays empty; the mix banner and feed are then replaced by cached
		// copies, while the top banner stays empty until its request succeeds.
		mJSONArrayTop = new JSONArray();
		mJSONArrayMix = new JSONArray();
		mJSONArrayListData= new JSONArray();
		// Written by getMixBanner on success, so the header can show the previous banner set
		// before the network answers.
		mJSONArrayMix = SharedPreferencesKit.getJsonArray(context, "mixbanner");
		mJSONArrayListData=SharedPreferencesKit.getJsonArray(context,"fllowdata");
		// The three requests run independently, and their responses may arrive in any order.
		getTopBanner();
		getMixBanner();
		getListData();
		
		

	}

	private void getTopBanner() {
		ApiParam param = ApiParam.create();
		param.addParam("service", "Banner.GetTopList");
		// The path is empty; the "service" parameter selects which endpoint answers.
		Api.get("", param, new ApiCallback(context, true) {

			@Override
			public void handleFailure(Exception exception, String error) {
			}

			@Override
			public void handleSuccess(ApiResult result) {
				try {
					// Only code 0 updates the banner; other codes and failures leave the current
					// data unchanged.
					if (result.getCode() == 0) {
						JSONObject jsonObject = result.getdata().getJSONObject("info");
						mJSONArrayTop = jsonObject.getJSONArray("banner_top_list");
						mAdvertImagePagerAdapter.setData(mJSONArrayTop);
					}
				} catch (JSONException e) {				
					e.printStackTrace();
				}

			}

		}, context);
	}

	private void getMixBanner() {
		ApiParam param = ApiParam.create();
		param.addParam("service", "Banner.GetMixList");
		Api.get("", param, new ApiCallback(context, true) {
			@Override
			public void handleFailure(Exception exception, String error) {

			}

			@Override
			public void handleSuccess(ApiResult result) {
				try {
					if (result.getCode() == 0) {
						JSONObject jsonObject = result.getdata().getJSONObject("info");
						mJSONArrayMix = jsonObject.getJSONArray("banner_mix_list");
						// Cached first, so the next onCreate can show this list before its own
						// request completes.
						SharedPreferencesKit.putJsonArray(context, "mixbanner", mJSONArrayMix);
						// Keeps every mix page alive beside the visible one; for example, 5
						// banners give a limit of 5.
						mViewPager.setOffscreenPageLimit(mJSONArrayMix.length());
						mPagerAdapter.setData(mJSONArrayMix);

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, context);
	}
	
	//获取关注的列表数据
	private void getListData() {		
		ApiParam param = ApiParam.create();
		param.addParam("service", "Moments.GetTimeLine");
		String user_id="";
		try {
			// Reads the logged-in user's id from the stored userinfor object; a parse failure
			// leaves it empty.
			user_id = SharedPreferencesKit.getJsonObject(context, "userinfor").getString("user_id");
		
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if(TextUtils.isEmpty(user_id)){
			
			// With no logged-in user, the timeline is requested for the fixed id "2".
			user_id="2";
		}
		
		param.addParam("userId", user_id);
		param.addParam("currentPage", currentPage);
		// Ten items per page, so currentPage N covers items 10(N-1)+1 through 10N.
		param.addParam("pageSize", 10);
		Api.get("",param, new ApiCallback(context,true) {
			@Override
			public void handleFailure(Exception exception, String error) {
				// Failure only stops the spinners; currentPage is unchanged, so the next attempt
				// asks for the same page again.
				mLvlist.setRefreshing(false);
				mLvlist.setLoading(false);
				
			}

			@Override
			public void handleSuccess(ApiResult result) {
			    int code = result.getCode();
			    try {
			    	if (code == 0) {
			        JSONObject jsonObject = result.getdata().getJSONObject("info");
			        JSONArray page = jsonObject.getJSONArray("moments_list");
			        // An empty page marks the end of the feed.
			        if (page.length() <= 0) {
			            ToastKit.showShort(context,"已没有更多数据");
			            noData=true;
                        mLvlist.setRefreshing(false);
                        mLvlist.setLoading(false);
			        } else {		          
						// Page 1 comes from a refresh or first load, so it replaces the list, the
						// cache and the mirror rather than appending to them.
						if(currentPage==1){
							SharedPreferencesKit.putJsonArray(context,"fllowdata",page);
							mAdapter.setData(page);
							mJSONArrayListData = new JSONArray();
						}else{
							mAdapter.appendData(page);
							}
						// Fills the mirror so its indices match the adapter; for example, after a
						// refresh the 10 new rows land at 0–9 and currentPage becomes 2.
						for (int i = 0; i < page.length(); i++) {
							mJSONArrayListData.put(page.get(i));
						}
						mLvlist.setRefreshing(false);
						mLvlist.setLoading(false);
						currentPage++;
						noData=false;
					}				
			       }
			} catch (JSONException e){
			    e.printStackTrace();
			}
			}
	 }, context);
	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_live_radio, container, false);
		// Inflated without a parent and added as the list header, which shifts item positions by
		// one.
		View headview = inflater.inflate(R.layout.listheadview, null);		
		init(view, headview);
		mTitleView = (TitleView) view.findViewById(R.id.myTitle);
		mTitleView.setTitle(R.string.hometitile);
		mLvlist.getScrollView().addHeaderView(headview);
		mTitleView.setTitleRightImage(R.mipmap.icon_photo, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty user_id means nobody is logged in, so the login screen opens instead of
				// the picker.
				String user_id="";
				try {
					 user_id = SharedPreferencesKit.getJsonObject(context, "userinfor")
								.getString("user_id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(TextUtils.isEmpty(user_id)){					
					 Intent intent=new Intent(context,LoginUpActivity.class);
					 startActivity(intent);
				}else{				
				pickImage();
				}
				
			}
		});

		mTitleView.setTitleLeftImage(R.mipmap.icon_user, new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		mLvlist.setOnListLoadListener(new OnListLoadListener() {
			@Override
			public void onListLoad() {
				// Load-more only fetches while pages remain; otherwise it just clears the loading
				// indicator.
				if(!noData){
					getListData();
				}else{
					mLvlist.setLoading(false);
				}
			}
		});
		mLvlist.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {	
				// Refresh restarts paging at page 1 and re-enables load-more.
				noData=false;
				currentPage=1;
				getListData();
			}
		});	
		return view;
	}

	private void init( View view, View headview) {
		mViewPager = (ClipViewPager) headview.findViewById(R.id.ClipViewPager);
		mViewPager.setSpeedScroller(300);
		mViewPager.setPageTransformer(true, new ScalePageTransformer());
		// The touch-receiving container forwards its events to the pager, so swipes on the visible
		// side pages outside the pager's own bounds still move it.
		headview.findViewById(R.id.page_container).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mViewPager.dispatchTouchEvent(event);
			}
		});
		mLvlist = (SwipeRefreshListView) view.findViewById(R.id.LvLiveRadioList);
		mAutoScrollViewPager = (AutoScrollViewPager) headview.findViewById(R.id.AutoScrollViewPager);
		mIndicator = (CirclePageIndicatorB) headview.findViewById(R.id.indicator);
		mPagerAdapter = new ClipViewPagerAdapter(context, mJSONArrayMix);
		mViewPager.setAdapter(mPagerAdapter);		
		// Uses the cached banner count until getMixBanner updates it.
		mViewPager.setOffscreenPageLimit(mJSONArrayMix.length());
		mAdapter = new LiveRadioListAdapter(context, mJSONArrayListData, getActivity().getWindow()) {
			@Override
			public void startActivity(Intent intent) {
			}
		};
		mLvlist.setAdapter(mAdapter);
		mAdvertImagePagerAdapter = new AdvertImagePagerAdapter(context, mJSONArrayTop);
		mAutoScrollViewPager.setAdapter(mAdvertImagePagerAdapter);
		mAutoScrollViewPager.setInterval(3000);
		mAutoScrollViewPager.setCycle(true);
		mIndicator.setViewPager(mAutoScrollViewPager);
		// This replaces the 3000 ms set above, so slides advance every 2000 ms.
		mAutoScrollViewPager.setInterval(2000);
		mAutoScrollViewPager.setCurrentItem(0);
		mAutoScrollViewPager.startAutoScroll();
		mLvlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent=new Intent(context,DynamicDetailsActivity.class);
				try {
					// Subtracts one for the header view at list position 0; for example, tapping
					// position 3 opens mirror entry 2.
					intent.putExtra("id",mJSONArrayListData.getJSONObject(position-1).getString("moments_id"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}	
			}

		});

	}

	private void pickImage() {
		// Runtime permission checks only apply from Jelly Bean on; below that the selector opens
		// directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				requestPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE,
						getString(R.string.mis_permission_rationale), REQUEST_STORAGE_READ_ACCESS_PERMISSION);
				// The picker is reopened from onRequestPermissionsResult once access is granted.
				return;
			}
		}

		MultiImageSelector selector = MultiImageSelector.create(context);
		selector.showCamera(true);
		// Limits the selection to one image.
		selector.count(1);
		selector.multi();
		selector.start((Activity) context, REQUEST_IMAGE);

	}

	protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;
	protected static final int REQUEST_STORAGE_WRITE_ACCESS_PERMISSION = 102;

	private void requestPermission(final String permission, String rationale, final int requestCode) {
		// Shows an explanation dialog first when the system reports the user has denied before;
		// the request goes out only if they press OK.
		if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
			new AlertDialog.Builder(context).setTitle(R.string.mis_permission_dialog_title).setMessage(rationale)
					.setPositiveButton(R.string.mis_permission_dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Uses the fragment's requestPermissions, so the result comes back to
							// this fragment's onRequestPermissionsResult.
							requestPermissions(new String[] { permission },
									requestCode);
						}
					}).setNegativeButton(R.string.mis_permission_dialog_cancel, null).create().show();
		} else {

			requestPermissions(new String[] { permission }, requestCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		// Only the storage-read request is handled here; every other code goes to the superclass.
		if (requestCode == REQUEST_STORAGE_READ_ACCESS_PERMISSION) {
			// an interrupted request delivers no results
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				pickImage();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
