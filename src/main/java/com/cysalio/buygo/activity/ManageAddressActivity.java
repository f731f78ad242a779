/*
 * Shows the signed-in user's shipping addresses in a list. When the screen was not opened with a
 * "from" extra of "setting", it lets the user pick one address to hand back to the caller. init
 * wires the title bar, list, empty-state image and adapter. onResume then fetches the list from
 * the server and puts the new array into both the mJSONArray field and the adapter. The click
 * handler reads from mJSONArray, so it sees the most recently loaded list.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.cysalio.buygo.Adapter.AddressAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.TitleView;

import org.json.JSONArray;
import org.json.JSONException;

public class ManageAddressActivity extends BaseActivity {
	private TitleView mTitleView;
	private ListView mlvManage;
	private AddressAdapter mAddressAdapter;
	/**
	 * Starts empty in init and is replaced on every successful fetch; list positions index
	 * directly into it.
	 */
	private JSONArray mJSONArray;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_manage_address);
		super.onCreate(savedInstanceState);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume means an address saved in the add screen appears when the user
		// comes back here.
		getAddressData();
	}
	@Override
	protected void init() {
		mJSONArray=new JSONArray();
		mTitleView =  (TitleView) findViewById(R.id.myTitle);
		mlvManage =  (ListView) findViewById(R.id.lvManage);
		ImageView mIvEmpty =  (ImageView) findViewById(R.id.IvEmpty);
		mlvManage.setEmptyView(mIvEmpty);
		mTitleView.setTitle(R.string.manageaddress);
		mTitleView.setTitleRight(R.string.manageaddressadd, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i=new Intent(ManageAddressActivity.this,AddAdressActivity.class);
				startActivity(i);
			}
		});
		mAddressAdapter=new AddressAdapter(ManageAddressActivity.this,mJSONArray);
		mlvManage.setAdapter(mAddressAdapter);
		mlvManage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The null check comes first because the extra is absent when the caller passed
				// nothing; only the "setting" entry point leaves taps without effect.
				if(getIntent().getStringExtra("from")==null || !getIntent().getStringExtra("from").equals("setting")){
					Intent i=new Intent();
					try {
						i.putExtra("receiver", mJSONArray.getJSONObject(position).getString("receiver"));
						i.putExtra("mobile", mJSONArray.getJSONObject(position).getString("mobile"));
						// Province, city, district and street are joined with no separator, e.g.
						// "P" + "C" + "D" + "12 Road" gives "PCD12 Road".
						i.putExtra("shipping_address", mJSONArray.getJSONObject(position).getString("province")+mJSONArray.getJSONObject(position).getString("city")+mJSONArray.getJSONObject(position).getString("district")+mJSONArray.getJSONObject(position).getString("shipping_address"));
						i.putExtra("shipping_address_id", mJSONArray.getJSONObject(position).getString("shipping_address_id"));
						// The chosen address travels back in the extras, and the caller reads them
						// with this result code.
						setResult(RESULT_CANCELED,i);
						finish();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	//获取地址
		private void getAddressData() {
			ApiParam param = ApiParam.create();
			param.addParam("service", "ShippingAddress.GetListByUserId");
			String userId = "";
			try {
				// If the stored user info has no user_id, the exception is logged and the request
				// is sent with userId left at its initial value.
				userId = SharedPreferencesKit.getJsonObject(this,"userinfor").getString("user_id");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			param.addParam("userId", userId);
			Api.post("",param,new ApiCallback(this){
				@Override
				public void handleFailure(Exception exception, String msg) {
				}
				@Override
				public void handleSuccess(ApiResult result) {
					if (result.getCode() == 0) {
						try {
							// Reassigning the field as well as calling setData keeps click lookups
							// in step with the rows the adapter shows.
							mJSONArray  = result.getdata().getJSONObject("info").getJSONArray("shipping_address_list");
							mAddressAdapter.setData(mJSONArray);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else {
						// A non-zero code surfaces the server message as a toast, while transport
						// failures are ignored.
						ToastKit.showShort(ManageAddressActivity.this, result.getMsg());
					}
				}
			},this);
		}
}
