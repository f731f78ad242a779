/*
 * Edits an existing shipping address that arrives through Intent extras and posts the changes to
 * the ShippingAddress.Update service. init prefills the form from the extras and keeps the extras'
 * region ids in the sub* fields, which are the only ids submit sends. Tapping the location row
 * opens a full-screen popup with three wheels. initListView1, 2 and 3 fill those wheels from a
 * local SQLite database with provinces, the cities of a province and the areas of a city. Each
 * level reloads the levels under it and defaults them to their first entry. Wheel changes update
 * only the working province/city/district fields, and only the popup's confirm button copies them
 * into the label and the sub* ids.
 */
package com.cysalio.buygo.activity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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

public class ModifyAddressActivity extends BaseActivity implements View.OnClickListener, OnWheelChangedListener {
    private TitleView mTitle;
    private EditText mEtAdressName, mEtAdressPhone, mEtAdress;
    private LinearLayout mLayLocation, mLlayParent;
    private TextView mTvAdressSure, mTvLocation;
    private String id;
    private PopupWindow popupWindow;
    Editable editableText;
    private Boolean isDefult = false;
    private WheelView mWvProvince, mWvCity, mWvDistrict;
    private ArrayWheelAdapter myAdapter1, myAdapter2, myAdapter3;

    /**
     * Rows behind the province, city and district wheels, index-aligned with the wheel positions,
     * so onChanged reads the chosen entry with newValue.
     */
    ArrayList<AddressListItem> mList1;
    ArrayList<AddressListItem> mList2;
    ArrayList<AddressListItem> mList3;
    private SQLiteDatabase db;
    private DBManager dbm;

    /**
     * Working names from the wheels; on confirm they are joined into the location label.
     */
    private String province = "", city = "", district = "";
    /**
     * Working ids that follow the current wheel positions; "0" marks a level whose query returned
     * no rows.
     */
    private String provinceid = "", cityid = "", districtid = "";
    /**
     * Ids sent by submit: init sets them from the extras and only the confirm button overwrites
     * them, so a cancelled popup keeps the earlier region.
     */
    private String subProvinceid = "", subCityid = "", subDistrictid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_modify_address);
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void init() {
        mTitle = (TitleView) findViewById(R.id.myTitle);
        mTitle.setTitle(R.string.editaddress);
        mEtAdressName = (EditText) findViewById(R.id.EtAdressName);
        mEtAdressPhone = (EditText) findViewById(R.id.EtAdressPhone);
        mEtAdress = (EditText) findViewById(R.id.EtAdress);
        mLayLocation = (LinearLayout) findViewById(R.id.LayLocation);
        mLlayParent = (LinearLayout) findViewById(R.id.LlayParent);
        mTvAdressSure = (TextView) findViewById(R.id.TvAdressSure);
        mTvLocation = (TextView) findViewById(R.id.TvLocation);

        id = getIntent().getStringExtra("shippingAddressId");
        mEtAdressName.setText(getIntent().getStringExtra("receiver"));
        editableText = mEtAdressName.getText();
        // The cursor is placed at the end of each prefilled field.
        mEtAdressName.setSelection(editableText.length());
        mEtAdressPhone.setText(getIntent().getStringExtra("mobile"));
        editableText = mEtAdressPhone.getText();
        mEtAdressPhone.setSelection(editableText.length());
        mEtAdress.setText(getIntent().getStringExtra("shippingAddress"));
        // The label joins the three region names with no separator, matching what the confirm
        // button writes later.
        mTvLocation.setText(getIntent().getStringExtra("province") + getIntent().getStringExtra("city")+ getIntent().getStringExtra("district"));
        subProvinceid = getIntent().getStringExtra("province_id");
        subCityid = getIntent().getStringExtra("city_id");
        subDistrictid = getIntent().getStringExtra("district_id");
        editableText = mEtAdress.getText();
        mEtAdress.setSelection(editableText.length());


        mLayLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopwindowLocation();
            }
        });


        mTvAdressSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the three text fields are required; the region is not checked here because
                // its ids come prefilled from the extras.
                if (TextUtils.isEmpty(mEtAdressName.getText()) || TextUtils.isEmpty(mEtAdressPhone.getText()) || TextUtils.isEmpty(mEtAdress.getText())) {
                    ToastKit.showShort(ModifyAddressActivity.this, "请补全信息");
                } else {
                    submit();
                }
            }
        });
    }

    public void showPopwindowLocation() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.popview_chose_location, null);
        popupWindow = new PopupWindow();
        popupWindow.setContentView(contentView);
        popupWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        // The popup is full-screen and ignores outside touches; it is closed in onClick by TvSure
        // or TvCancel.
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAtLocation(mLlayParent, Gravity.CENTER, 0, 0);

        // Dims the activity window to 0.3 opacity while the popup shows; the dismiss listener sets
        // it back to 1.
        backgroundAlpha(0.3f); //半透明
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });

        // The wheels are rebuilt each time the popup opens, so the working selection restarts at
        // the first province, its first city and that city's first area.
        initPopwindowLocation(contentView);
    }

    public void backgroundAlpha(float bgAlpha) {
        // Changes the whole activity window's alpha attribute, from 0 (transparent) to 1 (opaque).
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }


    private void initPopwindowLocation(View contentView) {
        AutoLinearLayout mALlay = (AutoLinearLayout) contentView.findViewById(R.id.ALlay);
        mWvProvince = (WheelView) contentView.findViewById(R.id.WvProvince);
        mWvCity = (WheelView) contentView.findViewById(R.id.WvCity);
        mWvDistrict = (WheelView) contentView.findViewById(R.id.WvDistrict);

        TextView mTvCancel = (TextView) contentView.findViewById(R.id.TvCancel);
        TextView mTvSure = (TextView) contentView.findViewById(R.id.TvSure);

        // Loading provinces cascades through initListView2 and initListView3, which fills all
        // three wheels and working fields before the listeners are added.
        initListView1();

        // The activity's onClick handles the container and both buttons; container clicks reach
        // the default branch and do nothing.
        mALlay.setOnClickListener(this);
        mTvSure.setOnClickListener(this);
        mTvCancel.setOnClickListener(this);

        // All three wheels share onChanged, which tells them apart by reference.
        mWvProvince.addChangingListener(this);
        mWvCity.addChangingListener(this);
        mWvDistrict.addChangingListener(this);

        mWvProvince.setVisibleItems(3);
        mWvCity.setVisibleItems(3);
        mWvDistrict.setVisibleItems(3);
    }

    /**
     * A province change reloads cities, which in turn reloads areas; a city change reloads only
     * areas. Example: moving the province wheel to index 2 takes the name and id from mList1 entry
     * 2, then resets city and district to that province's first city and its first area.
     */
    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        if (wheel == mWvProvince) {
            province = mList1.get(newValue).getName();
            provinceid = mList1.get(newValue).getPcode();

            initListView2(provinceid);
        } else if (wheel == mWvCity) {
            city = mList2.get(newValue).getName();
            cityid = mList2.get(newValue).getPcode();

            initListView3(cityid);
        } else if (wheel == mWvDistrict) {
            district = mList3.get(newValue).getName();
            districtid = mList3.get(newValue).getPcode();
        }
    }

    public void initListView1() {
        // Each load opens its own database handle and closes it again before the wheels are
        // updated.
        dbm = new DBManager(this);
        dbm.openDatabase();
        db = dbm.getDatabase();
        mList1 = new ArrayList<>();

        try {
            // Each row becomes an AddressListItem that holds the id column as pcode; any exception
            // while reading is swallowed and leaves whatever rows were already added.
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

        dbm.closeDatabase();
        db.close();

        // The working selection defaults to the first province and cascades to its cities before
        // the province wheel gets its adapter.
        provinceid = mList1.get(0).getPcode();
        province = mList1.get(0).getName();
        initListView2(provinceid);

        myAdapter1 = new ArrayWheelAdapter(this, mList1);//初始化省的adapter
        mWvProvince.setViewAdapter(myAdapter1);

    }

    public void initListView2(String pcode) {
        dbm = new DBManager(this);
        dbm.openDatabase();
        db = dbm.getDatabase();
        mList2 = new ArrayList<>();
        try {
            // The province id is bound as a query argument, not joined into the SQL text.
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
        // A province with no cities gets city "" and cityid "0". Areas are still queried with "0",
        // and the city wheel receives the empty list.
        if (mList2.size() == 0) {
            city = "";
            cityid = "0";
            initListView3(cityid);
            myAdapter2 = new ArrayWheelAdapter(this, mList2);//初始化市的adapter
            mWvCity.setViewAdapter(myAdapter2);
        } else {
            // Otherwise the first city becomes the working choice, and its areas load before the
            // city wheel is reset to position 0.
            cityid = mList2.get(0).getPcode();
            city = mList2.get(0).getName();

            initListView3(cityid);
            myAdapter2 = new ArrayWheelAdapter(this, mList2);//初始化市的adapter
            mWvCity.setViewAdapter(myAdapter2);
            mWvCity.setCurrentItem(0);
        }
    }

    public void initListView3(String pcode) {
        dbm = new DBManager(this);
        dbm.openDatabase();
        db = dbm.getDatabase();
        mList3 = new ArrayList<>();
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


        // A city with no areas leaves district "" and districtid "0"; otherwise the first area is
        // chosen and the wheel is reset to position 0.
        if (mList3.size() == 0) {
            district = "";
            districtid = "0";
            myAdapter3 = new ArrayWheelAdapter(this, mList3);//初始
            mWvDistrict.setViewAdapter(myAdapter3);
        } else {
            districtid = mList3.get(0).getPcode();
            district = mList3.get(0).getName();

            myAdapter3 = new ArrayWheelAdapter(this, mList3);//初始
            mWvDistrict.setViewAdapter(myAdapter3);
            mWvDistrict.setCurrentItem(0);
        }
    }


    /**
     * Sends the sub* ids, not the working wheel ids, so only region choices confirmed in the popup
     * reach the server.
     */
    private void submit() {
        ApiParam param = ApiParam.create();
        String userId = "";
        param.addParam("service", "ShippingAddress.Update");

        try {
            userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        // The address id comes only from the shippingAddressId extra; nothing on this screen
        // changes it.
        param.addParam("shippingAddressId", id);
        param.addParam("provinceId", subProvinceid);
        param.addParam("cityId", subCityid);
        param.addParam("districtId", subDistrictid);
        param.addParam("receiver", mEtAdressName.getText().toString());
        param.addParam("mobile", mEtAdressPhone.getText().toString());
        param.addParam("shippingAddress", mEtAdress.getText().toString());
        // Code 0 closes the screen; any other code shows the server's message, and transport
        // failures get no handling here.
        Api.post("", param, new ApiCallback(this) {
            @Override
            public void handleFailure(Exception e, String msg) {
            }

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 0) {
                    finish();
                } else {
                    ToastKit.showShort(ModifyAddressActivity.this, result.getMsg());
                }

            }
        }, this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Confirm commits the working selection to the label and to the sub* ids; Cancel only
            // dismisses and keeps the values committed before.
            case R.id.TvSure:
                mTvLocation.setText(province + city + district);
                subProvinceid = provinceid;
                subCityid = cityid;
                subDistrictid = districtid;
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
