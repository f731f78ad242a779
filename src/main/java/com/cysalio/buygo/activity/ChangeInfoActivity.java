/*
 * Shows and edits the signed-in user's profile. On creation it fetches base info from the
 * User.GetBaseInfo service and fills the avatar, name, gender, birthday, location and motto views.
 * Tapping a row does one of three things: it opens a separate screen for name or sign, opens the
 * image picker for the avatar, or shows a full-screen PopupWindow with wheels for gender,
 * birthday, or a province/city/district cascade read from a local SQLite database. Wheel moves
 * land in onChanged, which keeps the year/month/day and location fields current, and the confirm
 * buttons post these fields to User.UpdateBaseInfo. After a successful update it broadcasts
 * "freshenInfo" and reloads the profile, and the receiver registered in init reloads again on that
 * broadcast.
 */
package com.cysalio.buygo.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.beans.AddressListItem;
import com.cysalio.buygo.db.DBManager;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.CircleImageView;
import com.cysalio.buygo.view.MultiImageSelector;
import com.cysalio.buygo.view.TitleView;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;

import java.util.ArrayList;

import org.json.JSONException;

import widget.OnWheelChangedListener;
import widget.WheelView;
import widget.adapters.ArrayWheelAdapter;
import widget.adapters.BirthdayAdapter;

/**
 * 修改个人资料
 */

public class ChangeInfoActivity extends BaseActivity implements View.OnClickListener, OnWheelChangedListener {

	private TitleView mTitleView;
	private AutoRelativeLayout mRlayParent;
	private AutoLinearLayout mLlaySetIcon;
	private AutoLinearLayout mLlayName;
	private AutoLinearLayout mLlaySex;
	private AutoLinearLayout mLlaySign;
	private AutoLinearLayout mLlayBirthday;
	private AutoLinearLayout mLlayAddress;
	/**
	 * Holds whichever of the three popups (sex, birthday, location) was shown last. Each show
	 * method replaces it, and the cancel and confirm cases in onClick dismiss this one.
	 */
	private PopupWindow popupWindow;

	private TextView mTvName;
	private TextView mTvSex;
	private TextView mTvBirthDay;
	private TextView mTvAddress;
	private TextView mTvSign;
	private ImageView mIvBoy;
	private ImageView mIvGirl;

	/**
	 * Registered in init and unregistered in onDestroy. It reloads the profile whenever a
	 * "freshenInfo" broadcast arrives.
	 */
	private FreshenBroadcast mFreshenBroadcast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, and the profile request fires right after, so
		// its reply writes into views that must already be bound.
		setContentView(R.layout.activity_change_info);
		super.onCreate(savedInstanceState);
		getPersonInfo();

	}

	/**
	 * Asks for the user's own info: the id read from the stored "userinfor" JSON goes in as both
	 * userId and targetUserId. If reading the id throws, it stays an empty string and is still
	 * sent.
	 */
	private void getPersonInfo() {
		ApiParam requestParam = ApiParam.create();
		requestParam.addParam("service", "User.GetBaseInfo");
		String userId = "";
		try {
			userId = SharedPreferencesKit.getJsonObject(ChangeInfoActivity.this, "userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		requestParam.addParam("userId", userId);
		requestParam.addParam("targetUserId", userId);
		Api.post("", requestParam, new ApiCallback(this) {
			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {
					try {
						// Every value comes from the same info object. A missing key throws
						// JSONException, so the views after the failing one keep their previous
						// text.
						CommonUtils.showICon(result.getdata().getJSONObject("info").getString("avatar_sd_url"), mIvPersonIcon);
						mTvName.setText(result.getdata().getJSONObject("info").getString("alias"));
						// Only the exact string "MALE" shows 男; any other gender value, including
						// an empty one, shows 女.
						if(result.getdata().getJSONObject("info").getString("gender").equals("MALE")) {
							mTvSex.setText("男");
						} else {
							mTvSex.setText("女");
						}
						// The raw birthday string is reformatted by CommonUtils.getDateToBirthday
						// before it is displayed.
						mTvBirthDay.setText(CommonUtils.getDateToBirthday(result.getdata().getJSONObject("info").getString("birthday")));
						mTvAddress.setText(result.getdata().getJSONObject("info").getString("location"));
						mTvSign.setText(result.getdata().getJSONObject("info").getString("motto"));
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					ToastKit.showShort(ChangeInfoActivity.this, result.getMsg());
				}
			}

			// Transport failures are swallowed, so the views keep whatever they showed before.
			@Override
			public void handleFailure(Exception exception, String msg) {

			}

		}, this);
	}

	@Override
	protected void init() {
		// The receiver is registered here, before any request can finish, so the broadcasts sent
		// by this screen's own updates reach it.
		mFreshenBroadcast = new FreshenBroadcast();
		IntentFilter filter=new IntentFilter();
		filter.addAction("freshenInfo");
		registerReceiver(mFreshenBroadcast, filter);
		mTitleView = (TitleView) findViewById(R.id.myTitle);
		mTitleView.setTitle("修改个人资料");
		mRlayParent = (AutoRelativeLayout) findViewById(R.id.RlayParent);
		mLlaySetIcon = (AutoLinearLayout) findViewById(R.id.LlaySetIcon);
		mLlayName = (AutoLinearLayout) findViewById(R.id.LlayName);
		mLlaySex = (AutoLinearLayout) findViewById(R.id.LlaySex);
		mLlaySign = (AutoLinearLayout) findViewById(R.id.LlaySign);
		mLlayBirthday = (AutoLinearLayout) findViewById(R.id.LlayBirthday);
		mLlayAddress = (AutoLinearLayout) findViewById(R.id.LlayAddress);
		mTvName = (TextView) findViewById(R.id.TvName);
		mTvSex = (TextView) findViewById(R.id.TvSex);
		mTvBirthDay = (TextView) findViewById(R.id.TvBirthDay);
		mTvAddress = (TextView) findViewById(R.id.TvAddress);
		mTvSign = (TextView) findViewById(R.id.TvSign);
		mLlaySign = (AutoLinearLayout) findViewById(R.id.LlaySign);
		mIvPersonIcon = (CircleImageView) findViewById(R.id.IvPersonIcon);
		mLlaySetIcon.setOnClickListener(this);
		mLlayName.setOnClickListener(this);
		mLlaySex.setOnClickListener(this);
		mLlayBirthday.setOnClickListener(this);
		mLlayAddress.setOnClickListener(this);
		mLlaySign.setOnClickListener(this);
	}

	/**
	 * One listener serves the main rows and the buttons inside every popup; a popup's ids can only
	 * arrive while that popup's view is showing. R.id.ALlay is registered in the birthday and
	 * location popups but has no case here, so tapping it does nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.LlaySetIcon:
			Const.PHOTOCHOSE = 1;
			pickImage();
			break;
		case R.id.LlayName:
			Intent intent = new Intent(this, SetNameActivity.class);
			intent.putExtra("name", mTvName.getText().toString());
			startActivity(intent);
			break;
		case R.id.LlaySex:
			showPopwindowSex();
			break;
		case R.id.LlayBirthday:
			showPopwindowBirthday();
			break;
		case R.id.LlayAddress:
			showPopwindowLocation();
			break;
		case R.id.LlaySign:
			Intent intent1 = new Intent(this, SetSignActivity.class);
			intent1.putExtra("sign", mTvSign.getText().toString());
			startActivity(intent1);
			break;
		case R.id.TvCancel:
			popupWindow.dismiss();
			break;
		case R.id.TvBirthdayCancel:
			popupWindow.dismiss();
			break;
		// The request is built before dismissing. It reads the year, month and day fields, which
		// keep their values after the popup closes.
		case R.id.TvBrithdaySure:
			submitBirthDay();
			popupWindow.dismiss();
			break;
		// sex uses 0 for none chosen, 1 for male and 2 for female. The two icons swap only when
		// the choice actually changes.
		case R.id.LayBoy:
			if(sex!=1){
				sex=1;
				mIvBoy.setImageResource(R.mipmap.icon_select_cycle);
				mIvGirl.setImageResource(R.mipmap.icon_empty_cycle);
			}
			break;
		case R.id.LayGirl:
			if(sex!=2){
				sex=2;
				mIvGirl.setImageResource(R.mipmap.icon_select_cycle);
				mIvBoy.setImageResource(R.mipmap.icon_empty_cycle);
			}
			break;
		// Cancelling resets sex to 0. Each new popup inflates fresh icons, so no visual selection
		// carries over to the next one.
		case R.id.TvSexCancel:
			sex=0;
			popupWindow.dismiss();
			break;
		// Confirming with nothing chosen keeps the popup open and shows a toast.
		case R.id.TvSexSure:
			if(sex==0){
				ToastKit.showToast(this,"请先选择性别");
			}else{
				submitSex();
				popupWindow.dismiss();
			}

			break;
		// The location is the plain concatenation of the three names. For a city with no
		// districts, district is "", so only province+city is sent.
		case R.id.TvSure:

			submit(province + city + district);
			popupWindow.dismiss();
			break;

		}
	}

	/**
	 * Sends the birthday as year.month.day with no zero padding, so 1990, 5 and 7 become
	 * "1990.5.7". Each field holds the last value its wheel reported, or the 1900, 1 and 1 set in
	 * radyData if that wheel never reported a change.
	 */
	private void submitBirthDay() {
		ApiParam requestParam = ApiParam.create();
		requestParam.addParam("service", "User.UpdateBaseInfo");
		String userId = "";
		try {
			userId = SharedPreferencesKit.getJsonObject(ChangeInfoActivity.this, "userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		requestParam.addParam("userId", userId);
		requestParam.addParam("birthday", year+"."+month+"."+day);
		Api.post("", requestParam, new ApiCallback(this) {
			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {
					// On success the profile is reloaded twice: once directly, and once through
					// the broadcast, which this activity's own receiver also handles.
					Intent intent = new Intent("freshenInfo");
					sendBroadcast(intent);
					getPersonInfo();
				} else {
					ToastKit.showShort(ChangeInfoActivity.this, result.getMsg());
				}
			}

			@Override
			public void handleFailure(Exception exception, String msg) {

			}

		}, this);
	}

	/**
	 * Maps sex 1 to MALE and 2 to FEMALE. onClick only calls this after the sex==0 check, and sex
	 * only takes 0, 1 or 2, so exactly one gender param is added.
	 */
	private void submitSex() {
		ApiParam requestParam = ApiParam.create();
		requestParam.addParam("service", "User.UpdateBaseInfo");
		String userId = "";
		try {
			userId = SharedPreferencesKit.getJsonObject(ChangeInfoActivity.this, "userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		requestParam.addParam("userId", userId);
		if(sex==1) {
			requestParam.addParam("gender", "MALE");
		}else if(sex==2){
			requestParam.addParam("gender", "FEMALE");
		}
		Api.post("", requestParam, new ApiCallback(this) {

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {
					Intent intent = new Intent("freshenInfo");
					sendBroadcast(intent);
					// Cleared after success so the next sex popup starts with no choice.
					sex=0;
					getPersonInfo();
				} else {
					ToastKit.showShort(ChangeInfoActivity.this, result.getMsg());
				}
			}

			@Override
			public void handleFailure(Exception exception, String msg) {

			}

		}, this);
	}
	
	
	
	/**
	 * Posts mLocation as the location field. Success and error are handled the same way as in the
	 * other update methods.
	 */
	private void submit(String mLocation) {
		ApiParam requestParam = ApiParam.create();
		requestParam.addParam("service", "User.UpdateBaseInfo");
		String userId = "";
		try {
			userId = SharedPreferencesKit.getJsonObject(ChangeInfoActivity.this, "userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		requestParam.addParam("userId", userId);
		requestParam.addParam("location", mLocation);
		Api.post("", requestParam, new ApiCallback(this) {
			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 0) {
					Intent intent = new Intent("freshenInfo");
					sendBroadcast(intent);
					getPersonInfo();
				} else {
					ToastKit.showShort(ChangeInfoActivity.this, result.getMsg());
				}
			}

			@Override
			public void handleFailure(Exception exception, String msg) {

			}
		}, this);
	}

	private WheelView mWvYear;
	private WheelView mWvMonth;
	private WheelView mWvDay;
	private BirthdayAdapter adapterYear;
	private BirthdayAdapter adapterMonth;
	private BirthdayAdapter adapterDay;
	/**
	 * Backing lists for the birthday wheels. onChanged turns a wheel index back into a number by
	 * parsing the entry at that index.
	 */
	private ArrayList<String> dates_year;
	private ArrayList<String> dates_month;
	private ArrayList<String> dates_day;
	/**
	 * The birthday chosen so far, written only by radyData and onChanged.
	 */
	private int year, month, day;
	private int sex=0;
 	/**
 	 * All three popups follow the same steps: inflate the layout, fill the screen, show it centred
 	 * over mRlayParent, and dim the activity window to 0.3. Full opacity comes back on dismiss.
 	 */
 	private void showPopwindowBirthday() {
		View contentView = LayoutInflater.from(ChangeInfoActivity.this).inflate(R.layout.popview_chose_birthday, null);
		popupWindow = new PopupWindow();
		popupWindow.setContentView(contentView);
		popupWindow.setHeight(LayoutParams.MATCH_PARENT);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setOutsideTouchable(false);
		popupWindow.showAtLocation(mRlayParent, Gravity.CENTER, 0, 0);
		backgroundAlpha(0.3f);
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1.0f);
			}
		});
		initPopwindowBirthday(contentView);
	}

	/**
	 * Wires the three birthday wheels to onChanged and makes them cyclic, so scrolling past the
	 * last entry wraps to the first (month 12 back to 1).
	 */
	private void initPopwindowBirthday(View contentView) {
		AutoLinearLayout mALlay = (AutoLinearLayout) contentView.findViewById(R.id.ALlay);
		mWvYear = (WheelView) contentView.findViewById(R.id.WvYear);
		mWvMonth = (WheelView) contentView.findViewById(R.id.WvMonth);
		mWvDay = (WheelView) contentView.findViewById(R.id.WvDay);
		TextView mTvBirthdayCancel = (TextView) contentView.findViewById(R.id.TvBirthdayCancel);
		TextView mTvBrithdaySure = (TextView) contentView.findViewById(R.id.TvBrithdaySure);
		mALlay.setOnClickListener(this);
		mTvBirthdayCancel.setOnClickListener(this);
		mTvBrithdaySure.setOnClickListener(this);
		mWvYear.setCyclic(true);
		mWvMonth.setCyclic(true);
		mWvDay.setCyclic(true);
		mWvYear.addChangingListener(this);
		mWvMonth.addChangingListener(this);
		mWvDay.addChangingListener(this);
		mWvYear.setVisibleItems(3);//设置显示的行数
		mWvMonth.setVisibleItems(3);//设置显示的行数
		mWvDay.setVisibleItems(3);//设置显示的行数
		radyData();
	}

	/**
	 * Fills years 1900 to 2100 (201 entries), months 1 to 12 and days 1 to 31. Index 116 of the
	 * year list is "2016", so the year wheel opens there. The year field itself is set to 1900 and
	 * follows the wheel only once onChanged reports a change.
	 */
	private void radyData() {
		dates_year = new ArrayList<String>();
		for (int i = 1900; i <= 2100; i++) {
			dates_year.add("" + i);
		}
		year = 1900;
		adapterYear = new BirthdayAdapter(this, dates_year);
		mWvYear.setViewAdapter(adapterYear);
		mWvYear.setCurrentItem(116);//设置显示的当前项
		

		dates_month = new ArrayList<String>();
		for (int i = 1; i <= 12; i++) {
			dates_month.add("" + i);
		}
		month = 1;
		adapterMonth = new BirthdayAdapter(this, dates_month);
		mWvMonth.setViewAdapter(adapterMonth);

		// Starts with 31 days; onChanged swaps in 28, 29, 30 or 31 whenever the month wheel moves.
		dates_day = new ArrayList<String>();
		for (int i = 1; i <= 31; i++) {
			dates_day.add("" + i);
		}
		day = 1;
		adapterDay = new BirthdayAdapter(this, dates_day);
		mWvDay.setViewAdapter(adapterDay);
	}

	/**
	 * Same setup as the birthday popup but with the gender layout. The boy and girl rows and both
	 * buttons route to onClick.
	 */
	private void showPopwindowSex() {
		View contentView = LayoutInflater.from(ChangeInfoActivity.this).inflate(R.layout.popview_chose_sex, null);
		popupWindow = new PopupWindow();
		popupWindow.setContentView(contentView);
		popupWindow.setHeight(LayoutParams.MATCH_PARENT);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setOutsideTouchable(false);
		popupWindow.showAtLocation(mRlayParent, Gravity.CENTER, 0, 0);
		backgroundAlpha(0.3f);
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1.0f);
			}
		});
		initPopwindowsex(contentView);
	}

	private void initPopwindowsex(View contentView) {
		AutoLinearLayout mLayBoy = (AutoLinearLayout) contentView.findViewById(R.id.LayBoy);
		AutoLinearLayout mLayGirl = (AutoLinearLayout) contentView.findViewById(R.id.LayGirl);
		// Kept as fields because onClick swaps these icons when a gender is picked.
		mIvBoy = (ImageView) contentView.findViewById(R.id.IvBoy);
		mIvGirl = (ImageView) contentView.findViewById(R.id.IvGirl);
		TextView mTvSexCancel = (TextView) contentView.findViewById(R.id.TvSexCancel);
		TextView mTvSexSure = (TextView) contentView.findViewById(R.id.TvSexSure);
		mLayBoy.setOnClickListener(this);
		mLayGirl.setOnClickListener(this);
		mTvSexCancel.setOnClickListener(this);
		mTvSexSure.setOnClickListener(this);
	}

	private CircleImageView mIvPersonIcon;
	private WheelView mWvProvince;
	private WheelView mWvCity;
	private WheelView mWvDistrict;

	/**
	 * Same popup setup for the location picker. initPopwindowLocation fills the three wheels from
	 * the database before wiring their listeners.
	 */
	public void showPopwindowLocation() {
		View contentView = LayoutInflater.from(ChangeInfoActivity.this).inflate(R.layout.popview_chose_location, null);
		popupWindow = new PopupWindow();
		popupWindow.setContentView(contentView);
		popupWindow.setHeight(LayoutParams.MATCH_PARENT);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setOutsideTouchable(false);
		popupWindow.showAtLocation(mRlayParent, Gravity.CENTER, 0, 0);
		backgroundAlpha(0.3f);
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1.0f);
			}
		});
		initPopwindowLocation(contentView);
	}

	private void initPopwindowLocation(View contentView) {
		AutoLinearLayout mALlay = (AutoLinearLayout) contentView.findViewById(R.id.ALlay);
		mWvProvince = (WheelView) contentView.findViewById(R.id.WvProvince);
		mWvCity = (WheelView) contentView.findViewById(R.id.WvCity);
		mWvDistrict = (WheelView) contentView.findViewById(R.id.WvDistrict);
		TextView mTvCancel = (TextView) contentView.findViewById(R.id.TvCancel);
		TextView mTvSure = (TextView) contentView.findViewById(R.id.TvSure);
		// The wheels are filled before the changing listeners are added, so setting their first
		// adapters and current items here does not reach onChanged.
		initListView1();
		mALlay.setOnClickListener(this);
		mTvSure.setOnClickListener(this);
		mTvCancel.setOnClickListener(this);
		mWvProvince.addChangingListener(this);
		mWvCity.addChangingListener(this);
		mWvDistrict.addChangingListener(this);
		mWvProvince.setVisibleItems(3);//设置显示的行数
		mWvCity.setVisibleItems(3);//设置显示的行数
		mWvDistrict.setVisibleItems(3);//设置显示的行数
	}

	/**
	 * The names chosen so far. Each initListView method resets its own level and the levels below
	 * it to their first row, or to "" when a level has no rows.
	 */
	private String province = "";
	private String city  = "";
	private String district = "";

	/**
	 * One handler for all six wheels, told apart by identity. Moving the province wheel reloads
	 * cities and, through initListView2, districts. Moving the city wheel reloads districts. The
	 * birthday wheels parse the text at the new index.
	 */
	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == mWvProvince) {
			// newValue indexes mList1 directly because the province adapter was built from that
			// list.
			province = mList1.get(newValue).getName();
			String code = mList1.get(newValue).getPcode();
			initListView2(code);

		} else if (wheel == mWvCity) {
			city = mList2.get(newValue).getName();
			initListView3(mList2.get(newValue).getPcode());
		} else if (wheel == mWvDistrict) {
			district = mList3.get(newValue).getName();
		} else if (wheel == mWvYear) {
			year = Integer.parseInt(dates_year.get(newValue));
		} else if (wheel == mWvMonth) {
			month = Integer.parseInt(dates_month.get(newValue));
			// The day list is rebuilt to fit the month: month 1 gives 31 entries and month 4 gives
			// 30.
			switch (month) {
			case 1:
			case 3:
			case 5:
			case 7:
			case 8:
			case 10:
			case 12:
				dates_day = new ArrayList<String>();
				for (int i = 1; i <= 31; i++) {
					dates_day.add("" + i);
				}
				adapterDay.setdata(dates_day);
				break;
			// For example, 2000 is divisible by 400 and gets 29 days, while 1900 is divisible by
			// 100 but not by 400 and gets 28.
			case 2:
				// February gets 29 days in leap years, using the year last
				// reported by the year wheel, so pick the year before the month.
				if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
					dates_day = new ArrayList<String>();
					for (int i = 1; i <= 29; i++) {
						dates_day.add("" + i);
					}
					adapterDay.setdata(dates_day);
				} else {
					dates_day = new ArrayList<String>();
					for (int i = 1; i <= 28; i++) {
						dates_day.add("" + i);
					}
					adapterDay.setdata(dates_day);
				}
				break;
			case 4:
			case 6:
			case 9:
			case 11:
				dates_day = new ArrayList<String>();
				for (int i = 1; i <= 30; i++) {
					dates_day.add("" + i);
				}
				adapterDay.setdata(dates_day);
				break;
			}
			// Clamps the day when the new month is shorter. Day 31 followed by month 4 gives day
			// 30 and moves the day wheel to index 29; a day that still fits is left unchanged.
			if (day > dates_day.size()) {
				day = dates_day.size();
				mWvDay.setCurrentItem(day - 1);
			}
		} else if (wheel == mWvDay) {
			// Reads from the current dates_day, which the month branch may have replaced with a
			// shorter or longer list.
			day = Integer.parseInt(dates_day.get(newValue));
		}
	}
	/**
	 * Reassigned on every lookup, so these hold only the most recent connection.
	 */
	private SQLiteDatabase db;
	private DBManager dbm;
	/**
	 * Rows behind the province, city and district wheels, indexed the same way as the wheels.
	 */
	ArrayList<AddressListItem> mList1;
	ArrayList<AddressListItem> mList2;
	ArrayList<AddressListItem> mList3;
	private ArrayWheelAdapter myAdapter1;
	private ArrayWheelAdapter myAdapter2;
	private ArrayWheelAdapter myAdapter3;

	/**
	 * Loads all provinces, then cascades: the first province becomes the default, and its cities
	 * and districts load at once. A query error is swallowed and leaves the rows read so far.
	 * Element 0 is read afterwards, so this needs at least one province row.
	 */
	public void initListView1() {
		dbm = new DBManager(this);
		dbm.openDatabase();
		db = dbm.getDatabase();
		mList1 = new ArrayList<AddressListItem>();
		try {
			String sql = "select * from provinces";
			Cursor cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String code = cursor.getString(cursor.getColumnIndex("provinceid"));
				String name = cursor.getString(cursor.getColumnIndex("province"));
				AddressListItem myListItem1 = new AddressListItem();
				myListItem1.setName(name);
				myListItem1.setPcode(code);
				mList1.add(myListItem1);
				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception e) {

		}
		// The database is closed after each query, so every level opens its own connection.
		dbm.closeDatabase();
		db.close();
		String code = mList1.get(0).getPcode();
		province = mList1.get(0).getName();
		initListView2(code);
		myAdapter1 = new ArrayWheelAdapter<>(this, mList1);
		mWvProvince.setViewAdapter(myAdapter1);
	}

	/**
	 * Loads the cities whose provinceid matches pcode, bound as a query argument, then cascades to
	 * the districts of the first city. With no cities, city becomes "" and districts are looked up
	 * with "0" as the city id.
	 */
	public void initListView2(String pcode) {
		dbm = new DBManager(this);
		dbm.openDatabase();
		db = dbm.getDatabase();
		mList2 = new ArrayList<AddressListItem>();
		try {
			String sql = "select * from cities where provinceid=?";
			Cursor cursor = db.rawQuery(sql, new String[]{pcode});
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String code = cursor.getString(cursor.getColumnIndex("cityid"));
				String name = cursor.getString(cursor.getColumnIndex("city"));
				AddressListItem myListItem = new AddressListItem();
				myListItem.setName(name);
				myListItem.setPcode(code);
				mList2.add(myListItem);
				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception e) {
		}
		dbm.closeDatabase();
		db.close();
		Log.e("initListView2", pcode);
		if (mList2.size() == 0) {
			city = "";
			initListView3("0");
			myAdapter2 = new ArrayWheelAdapter<>(this, mList2);
			mWvCity.setViewAdapter(myAdapter2);
		} else {
			String code = mList2.get(0).getPcode();
			city = mList2.get(0).getName();
			initListView3(code);
			myAdapter2 = new ArrayWheelAdapter<>(this, mList2);
			mWvCity.setViewAdapter(myAdapter2);
			mWvCity.setCurrentItem(0);
		}
	}

	/**
	 * Loads the districts of city pcode. With none, district becomes "" and the wheel gets an
	 * empty adapter.
	 */
	public void initListView3(String pcode) {
		dbm = new DBManager(this);
		dbm.openDatabase();
		db = dbm.getDatabase();
		mList3 = new ArrayList<AddressListItem>();
		try {
			String sql = "select * from areas where cityid=?";
			Cursor cursor = db.rawQuery(sql, new String[]{pcode});
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String code = cursor.getString(cursor.getColumnIndex("areaid"));
				String name = cursor.getString(cursor.getColumnIndex("area"));
				AddressListItem myListItem3 = new AddressListItem();
				myListItem3.setName(name);
				myListItem3.setPcode(code);
				mList3.add(myListItem3);
				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception e) {

		}
		dbm.closeDatabase();
		db.close();
		if (mList3.size() == 0) {
			district = "";
			myAdapter3 = new ArrayWheelAdapter<>(this, mList3);
			mWvDistrict.setViewAdapter(myAdapter3);
		} else {
			district = mList3.get(0).getName();
			myAdapter3 = new ArrayWheelAdapter<>(this, mList3);
			mWvDistrict.setViewAdapter(myAdapter3);
			mWvDistrict.setCurrentItem(0);
		}
	}

	/**
	 * Changes the alpha of the whole activity window: 0.3 while a popup is open and 1.0 after it
	 * closes.
	 */
	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}

	/**
	 * REQUEST_IMAGE tags the picker launch; the permission code must match the check in
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_IMAGE = 2;
	protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;
	/**
	 * On API 16 and later, where READ_EXTERNAL_STORAGE exists, asks for that permission if it is
	 * not granted. Otherwise it opens the selector in single-pick mode with the camera option.
	 */
	private void pickImage() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.mis_permission_rationale), REQUEST_STORAGE_READ_ACCESS_PERMISSION);
		} else {
			MultiImageSelector selector = MultiImageSelector.create(this);
			selector.showCamera(true);
			selector.single();
			selector.start(this, REQUEST_IMAGE);
		}
	}
	/**
	 * Shows a rationale dialog first when the platform says one is due. OK then makes the system
	 * request and Cancel drops it; otherwise the system request is made directly.
	 */
	private void requestPermission(final String permission, String rationale, final int requestCode) {
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.mis_permission_dialog_title)
					.setMessage(rationale)
					.setPositiveButton(R.string.mis_permission_dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(ChangeInfoActivity.this, new String[]{permission}, requestCode);
						}
					})
					.setNegativeButton(R.string.mis_permission_dialog_cancel, null)
					.create().show();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
		}
	}
	/**
	 * A grant for the storage request re-runs pickImage, which now passes the check and opens the
	 * selector; a denial does nothing. Other request codes go to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == REQUEST_STORAGE_READ_ACCESS_PERMISSION) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				pickImage();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Reloads the profile on a "freshenInfo" action. The filter in init admits only that action,
	 * and onReceive checks it again.
	 */
	public class FreshenBroadcast extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("freshenInfo")) {
				getPersonInfo();
			}
		}
	}
	/**
	 * Unregisters the receiver registered in init before the base class teardown runs.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(mFreshenBroadcast);
		super.onDestroy();
	}
}
