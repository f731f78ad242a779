/*
 * Form for adding a shipping address: receiver name, phone, a province, city and district picked
 * on three linked wheels, and a street line. Tapping the location row opens a full-screen
 * PopupWindow holding the wheels and dims the activity; initListView1 loads provinces from SQLite
 * through DBManager, and each choice cascades, a province reloading cities and a city reloading
 * districts, each level defaulting to its first row. The chosen names and ids sit in shared fields
 * that the loaders and onChanged update and submit sends. On a zero result code the screen returns
 * result code 1 and finishes.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.beans.AddressListItem;
import com.cysalio.buygo.db.DBManager;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.TitleView;
import com.zhy.autolayout.AutoLinearLayout;

import java.util.ArrayList;

import org.json.JSONException;

import widget.OnWheelChangedListener;
import widget.WheelView;
import widget.adapters.ArrayWheelAdapter;

public class AddAdressActivity extends BaseActivity implements
		OnWheelChangedListener, View.OnClickListener {
	private TitleView mTitle;
	private EditText mEtAdressName;
	private EditText mEtAdressPhone;
	private TextView mTvLocation;
	private EditText mEtAdress;
	private LinearLayout mLayLocation;
	private TextView mTvAdressSure;
	private PopupWindow popupWindow;
	private LinearLayout mLayParent;
	private Boolean isDefult = false;

	// 地址选择参数
	private String province = "";
	private String city = "";
	private String district = "";
	/**
	 * Ids sent by submit; the loaders set "0" when a city or district level has no rows.
	 */
	private String provinceid = "";
	private String cityid = "";
	private String districtid = "";

	private WheelView mWvProvince;
	private WheelView mWvCity;
	private WheelView mWvDistrict;

	/** 省 */
	ArrayList<AddressListItem> mList1;
	/** 市 */
	ArrayList<AddressListItem> mList2;
	/** 区 */
	ArrayList<AddressListItem> mList3;
	/**
	 * Each loader creates, opens and closes its own DBManager and database, so these hold only the
	 * last ones used.
	 */
	private DBManager dbm;
	private SQLiteDatabase db;
	private ArrayWheelAdapter myAdapter1;
	private ArrayWheelAdapter myAdapter2;
	private ArrayWheelAdapter myAdapter3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_add_adress);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void init() {
		mTitle = (TitleView) findViewById(R.id.myTitle);
		mTitle.setTitle(R.string.addadress);
		mEtAdressName = (EditText) findViewById(R.id.EtAdressName);
		mEtAdressPhone = (EditText) findViewById(R.id.EtAdressPhone);
		mEtAdress = (EditText) findViewById(R.id.EtAdress);
		mLayLocation = (LinearLayout) findViewById(R.id.LayLocation);
		mLayParent = (LinearLayout) findViewById(R.id.LayParent);
		mTvLocation = (TextView) findViewById(R.id.TvLocation);
		mTvAdressSure = (TextView) findViewById(R.id.TvAdressSure);

		// Any empty field blocks submission; the location text is filled only by the popup's
		// confirm button.
		mTvAdressSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(mEtAdressName.getText())
						|| TextUtils.isEmpty(mTvLocation.getText())
						|| TextUtils.isEmpty(mEtAdressPhone.getText())
						|| TextUtils.isEmpty(mEtAdress.getText())) {
					ToastKit.showShort(AddAdressActivity.this, "请补全信息");
				} else {
					submit();
				}

			}
		});
		mLayLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopwindowLocation();
			}
		});
	}

	/**
	 * 显示区域选择PopupWindow
	 */
	public void showPopwindowLocation() {
		// 加载弹出框的布局
		View contentView = LayoutInflater.from(AddAdressActivity.this).inflate(
				R.layout.popview_chose_location, null);

		// A new popup is built on every open; with outside touch off it is closed through its
		// cancel or confirm buttons.
		popupWindow = new PopupWindow();
		popupWindow.setContentView(contentView);
		popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setOutsideTouchable(false);
		popupWindow.showAtLocation(mLayParent, Gravity.CENTER, 0, 0);
		// The window is dimmed to 0.3 while the popup shows, and the dismiss listener restores
		// full opacity.
		backgroundAlpha(0.3f);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				backgroundAlpha(1f);
			}
		});
		initPopwindowLocation(contentView);

	}

	/**
	 * 设置屏幕透明度
	 * 
	 */
	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		getWindow().setAttributes(lp);
	}

	/**
	 * 初始化区域选择popupWindow变量
	 * 
	 * @param contentView
	 *            popupWindow的view
	 */
	private void initPopwindowLocation(View contentView) {
		AutoLinearLayout mALlay = (AutoLinearLayout) contentView
				.findViewById(R.id.ALlay);
		// The wheel fields must be assigned before initListView1, because it and the cascading
		// loaders set adapters on them.
		mWvProvince = (WheelView) contentView.findViewById(R.id.WvProvince);
		mWvCity = (WheelView) contentView.findViewById(R.id.WvCity);
		mWvDistrict = (WheelView) contentView.findViewById(R.id.WvDistrict);
		TextView mTvCancel = (TextView) contentView.findViewById(R.id.TvCancel);
		TextView mTvSure = (TextView) contentView.findViewById(R.id.TvSure);

		initListView1();

		// Clicks on the popup's background layer reach onClick's default branch and do nothing.
		mALlay.setOnClickListener(this);
		mTvSure.setOnClickListener(this);
		mTvCancel.setOnClickListener(this);

		// Listeners are added after the first load, so the initial defaults come from the loaders,
		// not from onChanged.
		mWvProvince.addChangingListener(this);
		mWvCity.addChangingListener(this);
		mWvDistrict.addChangingListener(this);

		mWvProvince.setVisibleItems(3);
		mWvCity.setVisibleItems(3);
		mWvDistrict.setVisibleItems(3);
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// A new province index, e.g. 2, takes name and code from mList1 at 2, then reloads cities
		// and, through initListView2, districts.
		if (wheel == mWvProvince) {
			province = mList1.get(newValue).getName();
			provinceid = mList1.get(newValue).getPcode();
			initListView2(provinceid);

		} else if (wheel == mWvCity) {
			city = mList2.get(newValue).getName();
			cityid = mList2.get(newValue).getPcode();
			initListView3(cityid);
		} else if (wheel == mWvDistrict) {
			// A district change only updates the stored name and id; it has no lower level to
			// reload.
			district = mList3.get(newValue).getName();
			districtid = mList3.get(newValue).getPcode();
		}
	}

	public void initListView1() { // 一级地区数据加载
		dbm = new DBManager(this);
		dbm.openDatabase();
		db = dbm.getDatabase();
		mList1 = new ArrayList<AddressListItem>();
		try {
			// Every province row is read; its provinceid becomes the item code that later filters
			// the cities query.
			String sql = "select * from provinces";
			Cursor cursor = db.rawQuery(sql, null);
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop
			// body never runs.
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
		dbm.closeDatabase();
		db.close();
		// Defaults to the first province and cascades to its cities before the province wheel gets
		// its adapter.
		provinceid = mList1.get(0).getPcode();
		province = mList1.get(0).getName();
		initListView2(provinceid);
		myAdapter1 = new ArrayWheelAdapter(AddAdressActivity.this, mList1);
		mWvProvince.setViewAdapter(myAdapter1);
	}

	public void initListView2(String pcode) { // 二级地区数据加载
		dbm = new DBManager(this);
		dbm.openDatabase();
		db = dbm.getDatabase();
		mList2 = new ArrayList<AddressListItem>();
		try {
			// The province code is bound as a query argument, not concatenated into the SQL text.
			String sql = "select * from cities where provinceid=?";
			Cursor cursor = db.rawQuery(sql, new String[] { pcode });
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
		// With no cities, city becomes empty and cityid "0", districts are looked up for "0", and
		// the city wheel gets an empty adapter, so the location text is just province plus
		// whatever district the lookup yields.
		if (mList2.size() == 0) {
			city = "";
			cityid = "0";
			initListView3(cityid);
			myAdapter2 = new ArrayWheelAdapter(AddAdressActivity.this, mList2);
			mWvCity.setViewAdapter(myAdapter2);
		} else {
			cityid = mList2.get(0).getPcode();
			city = mList2.get(0).getName();
			initListView3(cityid);
			myAdapter2 = new ArrayWheelAdapter(AddAdressActivity.this, mList2);
			mWvCity.setViewAdapter(myAdapter2);
			// Resets the wheel to its first row so it matches the default city chosen above.
			mWvCity.setCurrentItem(0);
		}
	}

	public void initListView3(String pcode) { // 三级地区数据加载
		dbm = new DBManager(this);
		dbm.openDatabase();
		db = dbm.getDatabase();
		mList3 = new ArrayList<AddressListItem>();
		try {
			String sql = "select * from areas where cityid=?";
			Cursor cursor = db.rawQuery(sql, new String[] { pcode });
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
		// With no districts, the district name is empty and its id "0", and the district wheel
		// shows an empty adapter.
		if (mList3.size() == 0) {
			district = "";
			districtid = "0";
			myAdapter3 = new ArrayWheelAdapter(AddAdressActivity.this, mList3);
			mWvDistrict.setViewAdapter(myAdapter3);
		} else {
			districtid = mList3.get(0).getPcode();
			district = mList3.get(0).getName();
			myAdapter3 = new ArrayWheelAdapter(AddAdressActivity.this, mList3);
			mWvDistrict.setViewAdapter(myAdapter3);
			// Resets the wheel to its first row so it matches the default district chosen above.
			mWvDistrict.setCurrentItem(0);
		}
	}

	private void submit() {
		ApiParam param = ApiParam.create();
		// Stays empty, and is still sent, when the stored user info lacks a user_id.
		String userId = "";
		param.addParam("service", "ShippingAddress.Add");
		try {
			userId = SharedPreferencesKit.getJsonObject(this, "userinfor")
					.getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		param.addParam("userId", userId);
		param.addParam("receiver", mEtAdressName.getText().toString());
		param.addParam("mobile", mEtAdressPhone.getText().toString());
		param.addParam("provinceId", provinceid);
		param.addParam("cityId", cityid);
		param.addParam("districtId", districtid);
		param.addParam("shippingAddress", mEtAdress.getText().toString());
		Api.post("", param, new ApiCallback(this) {

			@Override
			public void handleFailure(Exception e, String msg) {

			}

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() != 0) {
					ToastKit.showShort(AddAdressActivity.this, result.getMsg());
				} else {
					// Result code 1 with an empty intent tells the caller an address was added.
					AddAdressActivity.this.setResult(1, new Intent());
					AddAdressActivity.this.finish();
				}
			}
		}, this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.TvSure:
			// Names are joined with no separator, e.g. "A", "B" and "C" show as "ABC".
			mTvLocation.setText(province + city + district);
			popupWindow.dismiss();
			break;
		case R.id.TvCancel:
			popupWindow.dismiss();
			break;
		default:
			break;
		}
	}

}
