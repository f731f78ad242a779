/*
 * Lets the user pick a province, city and district from three linked lists filled from a local
 * SQLite table named city, and saves the chosen place to the user's profile on the server.
 * Top-level rows have a null parentid, and each lower level is read by matching parentid to the
 * uuid of the row picked above it. initListView1 fills provinces and selects the first one, which
 * calls initListView2 to fill its cities, which in turn calls initListView3 for the first city's
 * districts. The names held in province, city and district are joined without a separator and sent
 * by submit, which closes the screen once the server accepts them.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cysalio.buygo.Adapter.LocationAdapter;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class SetLocationActivity extends BaseActivity implements View.OnClickListener {

	private TitleView mTitleView;
	private ListView provinceListView = null;
	private ListView cityListView = null;
	private ListView areaListView3 = null;
	/**
	 * Each list load opens its own DBManager and database and closes both before returning,
	 * overwriting these fields.
	 */
	private DBManager dbm;
	private SQLiteDatabase db;
	
	
	/**
	 * Names of the current choice at each level; submit receives them concatenated, so a province
	 * 'A' and city 'B' are sent as 'AB'.
	 */
	private String province = null;
	private String city = null;
	private String district= null;

	/**
	 * Intent that started this screen; a district tap writes the chosen address and city into its
	 * extras.
	 */
	private Intent myintent;
	LocationAdapter myAdapter1;
	LocationAdapter myAdapter2;
	LocationAdapter myAdapter3;
	AddressListItem myListItem1;
	AddressListItem myListItem2;
	AddressListItem myListItem3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_set_location);
		super.onCreate(savedInstanceState);		
		provinceListView = (ListView) findViewById(R.id.listView1);
		cityListView = (ListView) findViewById(R.id.listView2);
		areaListView3 = (ListView) findViewById(R.id.listView3);
		myintent = getIntent();
		initListView1();
	}
	@Override
	protected void init() {	
		mTitleView=(TitleView) findViewById(R.id.myTitle);
		mTitleView.setTitle("所在省市");
	}

	// 显示省
	public void initListView1() {
		dbm = new DBManager(this);
		dbm.openDatabase();
		db = dbm.getDatabase();
		List<AddressListItem> MyList = new ArrayList<AddressListItem>();
		try {
			// 查询数据库

			String sql = "select * from city where parentid  is null";

			Cursor cursor = db.rawQuery(sql, null);
			// Rows are read while the cursor is not on the last one, so the query must return at
			// least one row for the list to be filled and for MyList.get(0) below to succeed.
			cursor.moveToFirst();
			while (!cursor.isLast()) {
				// Spaces are stripped from the uuid and name of every row the loop reads.
				String pcode = cursor.getString(cursor.getColumnIndex("uuid")).replaceAll(" ", "");
				String pname = cursor.getString(cursor.getColumnIndex("areaname")).replaceAll(" ", "");
				myListItem1 = new AddressListItem();
				myListItem1.setName(pname);
				myListItem1.setPcode(pcode);
				MyList.add(myListItem1);
				cursor.moveToNext();
			}
			// 循环不包含最后一行，这里单独取出
			String pcode = cursor.getString(cursor.getColumnIndex("uuid"));
			String pname = cursor.getString(cursor.getColumnIndex("areaname"));
			AddressListItem myListItem = new AddressListItem();
			myListItem.setName(pname);
			myListItem.setPcode(pcode);
			MyList.add(myListItem);
			cursor.close();

		} catch (Exception e) {
		}
		
		dbm.closeDatabase();
		db.close();

		// 获取第一个省的省id
		String provice_id = MyList.get(0).getPcode();
		// 获取第一个省的省名字
		province=MyList.get(0).getName();
		// 加载第一个省对应的市区
		initListView2(provice_id);

		myAdapter1 = new LocationAdapter(this, MyList);
		provinceListView.setAdapter(myAdapter1);
		// Tapping a province records its name and refills the city list for it, which resets city
		// to that province's first city and reloads its districts, then highlights the tapped row.
		provinceListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						province = ((AddressListItem) parent
								.getItemAtPosition(position)).getName();
						String provice_id = ((AddressListItem) parent
								.getItemAtPosition(position)).getPcode();
						initListView2(provice_id);
						myAdapter1.changeSelected(position);
					}
				});
	}

	// 显示市
	public void initListView2(String provice_id) {
		dbm = new DBManager(this);
		dbm.openDatabase();
		db = dbm.getDatabase();

		ArrayList<AddressListItem> MyList = new ArrayList<AddressListItem>();
		try {
			// 查询数据库
			String sql = "select * from city where parentid=? order by uuid asc";

			Cursor cursor = db.rawQuery(sql, new String[] { provice_id });
			cursor.moveToFirst();
			while (!cursor.isLast()) {
				String pcode = cursor.getString(cursor.getColumnIndex("uuid"));
				String pname = cursor.getString(cursor.getColumnIndex("areaname"));
				AddressListItem myListItem = new AddressListItem();
				myListItem.setName(pname);
				myListItem.setPcode(pcode);

				MyList.add(myListItem);
				cursor.moveToNext();
			}
			String pcode = cursor.getString(cursor.getColumnIndex("uuid"));
			String pname = cursor.getString(cursor.getColumnIndex("areaname"));
			myListItem2 = new AddressListItem();
			myListItem2.setName(pname);
			myListItem2.setPcode(pcode);

			MyList.add(myListItem2);
			cursor.close();
		} catch (Exception e) {
		}
		dbm.closeDatabase();
		db.close();
		// As with provinces, the first city becomes the default choice and its districts are
		// loaded right away.
		String city_id = MyList.get(0).getPcode();
		city=MyList.get(0).getName();
		initListView3(city_id);

		myAdapter2 = new LocationAdapter(this, MyList);
		cityListView.setAdapter(myAdapter2);
		cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// A city tap saves immediately with only province and city, without
						// waiting for a district.
						city = ((AddressListItem) parent
								.getItemAtPosition(position)).getName();
						String city_id = ((AddressListItem) parent
								.getItemAtPosition(position)).getPcode();
						myAdapter2.changeSelected(position);
						submit(province+city);
					}

				});
	}

	// 显示区
	public void initListView3(String city_id) {
		dbm = new DBManager(this);
		dbm.openDatabase();
		db = dbm.getDatabase();
		List<AddressListItem> MyList = new ArrayList<AddressListItem>();
		try {
			// 查询数据库

			String sql = "select * from city where parentid=?";

			Cursor cursor = db.rawQuery(sql, new String[] { city_id });
			cursor.moveToFirst();
			while (!cursor.isLast()) {
				String pcode = cursor.getString(cursor.getColumnIndex("uuid"));
				String pname = cursor.getString(cursor.getColumnIndex("areaname"));
				myListItem3 = new AddressListItem();
				myListItem3.setName(pname);
				myListItem3.setPcode(pcode);

				MyList.add(myListItem3);
				cursor.moveToNext();
			}
			String pcode = cursor.getString(cursor.getColumnIndex("uuid"));
			String pname = cursor.getString(cursor.getColumnIndex("areaname"));
			myListItem2 = new AddressListItem();
			AddressListItem myListItem = new AddressListItem();
			myListItem.setName(pname);
			myListItem.setPcode(pcode);

			MyList.add(myListItem);
			cursor.close();
		} catch (Exception e) {
		}
		dbm.closeDatabase();
		db.close();
		// District rows keep the order the query returns, since this query has no order clause.
		myAdapter3 = new LocationAdapter(this, MyList);
		areaListView3.setAdapter(myAdapter3);
		areaListView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// A district tap completes the address; the three names are stored on the
						// starting intent and submitted together, so province 'A', city 'B' and
						// district 'C' send 'ABC'.
						district = ((AddressListItem) parent
								.getItemAtPosition(position)).getName();
						myAdapter3.changeSelected(position);
						myintent.putExtra("adress", province + city+ district);
						myintent.putExtra("city", city);

						submit(province+city+district);
					}
				});

	}

	@Override
	public void onClick(View arg0) {

	}

	@SuppressWarnings("unused")
	private void savecity() {
		dbm = new DBManager(this);
		dbm.openDatabase();
		db = dbm.getDatabase();
		dbm.closeDatabase();
		db.close();
		return;
	}

	/**
	 * Sends the location string to the User.UpdateBaseInfo service for the user_id stored in the
	 * 'userinfor' preference; if that JSON lacks user_id the error is printed and an empty userId
	 * is sent.
	 */
	private void submit(String mLocation) {
		ApiParam param = ApiParam.create();
		param.addParam("service", "User.UpdateBaseInfo");
		String userId = "";
		try {
			userId = SharedPreferencesKit.getJsonObject(SetLocationActivity.this, "userinfor").getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
			
		param.addParam("userId", userId);
		param.addParam("location", mLocation);
		Api.post("", param, new ApiCallback(this) {
			@Override
			public void handleSuccess(ApiResult result) {
				// Result code 0 means success: a 'freshenInfo' broadcast is sent and this screen
				// closes; any other code shows the server's message and leaves the lists open.
				if (result.getCode() == 0) {
					Intent intent = new Intent("freshenInfo");
                    sendBroadcast(intent);
					finish();
				} else {
					ToastKit.showShort(SetLocationActivity.this, result.getMsg());
				}
			}

			@Override
			public void handleFailure(Exception e, String msg) {

			}
		}, this);
	}

}
