/*
 * Collects the details of a goods request (quantity, photos, shipping address, a share flag and an
 * optional chosen buyer) and forwards them, with the launching intent's goods name and location,
 * to SureNeedPopActivity. onCreate inflates the layout, init (an override from BaseActivity) finds
 * and wires the views, and the default address is then fetched from the server. Address, buyer and
 * photo screens report back through onActivityResult, which updates the shared fields AddressId,
 * type, buyHandId, personUrl and buyHandname. Photo picking is gated by a storage-read permission
 * request, and granting it reopens the picker.
 */
package com.cysalio.buygo.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysalio.buygo.Adapter.GvShowPhotoAdapter;
import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.AKGridView;
import com.cysalio.buygo.view.CircleImageView;
import com.cysalio.buygo.view.MultiImageSelector;
import com.cysalio.buygo.view.TitleView;
import com.zhy.autolayout.AutoLinearLayout;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FillInDemandForGoods extends BaseActivity implements View.OnClickListener {
    private ImageView mIvDown, mIvUp, mIvLeft, mIvRight, mIvShareOrder;
    private EditText mEtCount;
    private TextView mTvName, mTvPhoneNumber, mTvAdress, mTvNext, mTvPersonName;
    private RelativeLayout mRlayDefultAdress, mRlayAddAdress;
    private AKGridView mAKGridView;
    private GvShowPhotoAdapter mGvShowPhotoAdapter;
    /**
     * Raw list handed to the photo adapter once at creation; later reads and updates go through
     * mGvShowPhotoAdapter.getData() and setData().
     */
    private ArrayList mArrayList;
    /**
     * Last default address returned by the server; set only when its JSON parses.
     */
    private JSONObject mJSONObjectAdress;
    /**
     * Id of the selected shipping address; while it is null or empty the Next button only shows a
     * toast, and both the server default and the address screens replace it.
     */
    private String AddressId;
    private AutoLinearLayout mARLleft, mARLright, mALlayShare;
    private CircleImageView mCIvIcon;
    /**
     * Buyer chosen in ChoseBuyHandActivity; all three stay null until a result with code 4
     * arrives, and they are still sent on after type goes back to 0.
     */
    private String buyHandId, personUrl,buyHandname;
    /**
     * Request code shared by the manage-address and add-address screens.
     */
    private int REQUESTMANAGE = 123;
    /**
     * 0 while the left option is selected, 1 once a buyer has been chosen; sent to the next screen
     * as "type".
     */
    private int type = 0;
    /**
     * Share toggle, starting on; each tap on its icon flips it and swaps the checked image.
     */
    private Boolean shareOrder = true;
    /**
     * Extra key under which the image selector returns its chosen paths.
     */
    public static final String EXTRA_RESULT = "select_result";
    private static final int REQUEST_IMAGE = 2;
    /**
     * Matched in onRequestPermissionsResult to resume photo picking after the grant.
     */
    protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is inflated before super.onCreate so the views already exist when the base
        // class's onCreate runs.
        setContentView(R.layout.activity_fill_in_demand_for_goods);
        super.onCreate(savedInstanceState);
        // The request is asynchronous, so the address area shows its layout defaults until the
        // reply arrives.
        getDefultAdress();
    }
    TitleView mTitleView;
    @Override
    protected void init() {
        mTitleView = (TitleView) findViewById(R.id.myTitle);
        mTitleView.setTitle("完善商品信息");
        mTitleView.requestFocus();
        mIvDown = (ImageView) findViewById(R.id.IvDown);
        mIvUp = (ImageView) findViewById(R.id.IvUp);
        mEtCount = (EditText) findViewById(R.id.EtCount);
        // Puts the cursor after any preset text in the quantity field.
        Editable ea = mEtCount.getText();
        mEtCount.setSelection(ea.length());
        mTvName = (TextView) findViewById(R.id.TvName);
        mTvPhoneNumber = (TextView) findViewById(R.id.TvPhoneNumber);
        mTvAdress = (TextView) findViewById(R.id.TvAdress);
        mTvNext = (TextView) findViewById(R.id.TvNext);
        mRlayDefultAdress = (RelativeLayout) findViewById(R.id.RlayDefultAdress);
        mRlayAddAdress = (RelativeLayout) findViewById(R.id.RlayAddAdress);
        mAKGridView = (AKGridView) findViewById(R.id.AGvShowPhoto);
        mIvShareOrder= (ImageView)findViewById(R.id.IvShareOrder);
        mALlayShare = (AutoLinearLayout) findViewById(R.id.ALlayShare);
        mIvLeft = (ImageView) findViewById(R.id.IvLeft);
        mIvRight = (ImageView) findViewById(R.id.IvRight);
        mTvPersonName = (TextView) findViewById(R.id.TvPersonName);
        mARLleft = (AutoLinearLayout) findViewById(R.id.ARLleft);
        mARLright = (AutoLinearLayout) findViewById(R.id.ARLright);
        mCIvIcon = (CircleImageView) findViewById(R.id.CIvIcon);
        mARLleft.setOnClickListener(this);
        mARLright.setOnClickListener(this);
        mIvShareOrder.setOnClickListener(this);
        mArrayList = new ArrayList<>();
        mGvShowPhotoAdapter = new GvShowPhotoAdapter(this, mArrayList, 3);
        mAKGridView.setAdapter(mGvShowPhotoAdapter);
        mIvDown.setOnClickListener(this);
        mIvUp.setOnClickListener(this);
        mTvNext.setOnClickListener(this);
        mRlayDefultAdress.setOnClickListener(this);
        mRlayAddAdress.setOnClickListener(this);
        mAKGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Shared static set to 2 on every tap, before the tapped cell is checked.
                Const.PHOTOCHOSE = 2;
                // Tapping the "add" cell lets the user pick as many photos as are still free (max 3)
                if (mGvShowPhotoAdapter.getData().size() == 0 && position == 0) {
                    pickImage(3);
                } else if (mGvShowPhotoAdapter.getData().size() == 1 && position == 1) {
                    // Example: with one photo held, the add cell sits at position 1, so tapping it
                    // allows two more; taps at any other position, including when three photos are
                    // held, match no branch and do nothing.
                    pickImage(2);
                } else if (mGvShowPhotoAdapter.getData().size() == 2 && position == 2) {
                    pickImage(1);
                }
            }
        });
        mEtCount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputes the arrow images on every edit: an empty field gets the same
                // down-arrow image as "1", and the checks for "99" and "1" below then override
                // with their limit images.
                if (mEtCount.getText().toString().length() == 0) {
                    mIvDown.setImageResource(R.mipmap.yao_down_pretermission);
                    mIvUp.setImageResource(R.mipmap.yao_up);
                } else {
                    mIvDown.setImageResource(R.mipmap.yao_down);
                    mIvUp.setImageResource(R.mipmap.yao_up);
                }
                // Typing "99" ends with the up arrow on its limit image and the down arrow normal;
                // "1" ends the reverse.
                if (mEtCount.getText().toString().equals("99")) {
                    mIvUp.setImageResource(R.mipmap.yao_up_pretermission);
                    mIvDown.setImageResource(R.mipmap.yao_down);
                } else if (mEtCount.getText().toString().equals("1")) {
                    mIvDown.setImageResource(R.mipmap.yao_down_pretermission);
                    mIvUp.setImageResource(R.mipmap.yao_up);
                }
                // Keeps the cursor at the end after each edit, including text set by the arrow
                // buttons.
                Editable ea = mEtCount.getText();
                mEtCount.setSelection(ea.length());
            }
        });
    }

    @Override
    public void finish() {
        // When launched with extra from=aglin, closing also starts MainActivity before this screen
        // finishes.
        if (getIntent().getStringExtra("from") != null && getIntent().getStringExtra("from").equals("aglin")) {
            Intent intent = new Intent(FillInDemandForGoods.this,MainActivity.class);
            startActivity(intent);
        }
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void getDefultAdress() {
        ApiParam param = ApiParam.create();
        param.addParam("service", "ShippingAddress.GetDefaultByUserId");
        String userId = "";
        // If reading user_id throws JSONException, the request is still sent with an empty userId.
        try {
            userId = SharedPreferencesKit.getJsonObject(FillInDemandForGoods.this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        Api.get("", param, new ApiCallback(FillInDemandForGoods.this, true) {
            @Override
            public void handleSuccess(ApiResult result) {
                // Only code 0 touches the views; any other code, or a failure reaching
                // handleFailure, leaves the address area as it was.
                if (0 == result.getCode()) {
                    try {
                        mJSONObjectAdress = result.getdata().getJSONObject("info").getJSONObject("shipping_address");
                        mTvName.setText(mJSONObjectAdress.getString("receiver"));
                        mTvPhoneNumber.setText(mJSONObjectAdress.getString("mobile"));
                        // The visible address joins province, city, district and street with no
                        // separators.
                        mTvAdress.setText(mJSONObjectAdress.getString("province") + mJSONObjectAdress.getString("city") + mJSONObjectAdress.getString("district") + mJSONObjectAdress.getString("shipping_address"));
                        // Assigned after every field above has parsed, so a record that throws
                        // earlier leaves the previous id in place.
                        AddressId = mJSONObjectAdress.getString("shipping_address_id");
                        mRlayAddAdress.setVisibility(View.GONE);
                        mRlayDefultAdress.setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        // A missing or malformed address switches the screen to the add-address
                        // prompt.
                        e.printStackTrace();
                        mRlayAddAdress.setVisibility(View.VISIBLE);
                        mRlayDefultAdress.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void handleFailure(Exception e, String message) {

            }
        }, FillInDemandForGoods.this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.RlayDefultAdress:
                intent = new Intent(this, ManageAddressActivity.class);
                startActivityForResult(intent, REQUESTMANAGE);
                break;
            case R.id.RlayAddAdress:
                intent = new Intent(this, AddAdressActivity.class);
                startActivityForResult(intent, REQUESTMANAGE);
                break;
            case R.id.IvDown:
                // An empty field is stepped as if it held "1"; 0 is passed for the down arrow and
                // 1 for the up arrow.
                if (mEtCount.getText().toString().length() == 0) {
                    mEtCount.setText(CommonUtils.setUPAndDown(0, "1"));
                } else {
                    mEtCount.setText(CommonUtils.setUPAndDown(0, mEtCount.getText().toString()));
                }
                // setText has already fired the TextWatcher, which repaints the arrows; the lines
                // below set them again for this click.
                Editable ea = mEtCount.getText();
                mEtCount.setSelection(ea.length());
                if (mEtCount.getText().toString().equals("1")) {
                    mIvDown.setImageResource(R.mipmap.yao_down_pretermission);
                }
                mIvUp.setImageResource(R.mipmap.yao_up);
                break;
            case R.id.IvUp:
                if (mEtCount.getText().toString().length() == 0) {
                    mEtCount.setText(CommonUtils.setUPAndDown(1, "1"));
                } else {
                    mEtCount.setText(CommonUtils.setUPAndDown(1, mEtCount.getText().toString()));
                }
                Editable e = mEtCount.getText();
                mEtCount.setSelection(e.length());
                if (mEtCount.getText().toString().equals("99")) {
                    mIvUp.setImageResource(R.mipmap.yao_up_pretermission);
                }
                mIvDown.setImageResource(R.mipmap.yao_down);
                break;
            case R.id.ARLleft:
                // Re-selecting the left option resets type to 0 but keeps the stored buyer fields.
                if (type != 0) {
                    mIvLeft.setImageResource(R.mipmap.icon_select_cycle);
                    mIvRight.setImageResource(R.mipmap.icon_empty_cycle);
                    type = 0;
                }
                break;
            case R.id.ARLright:
                // Started with request code 0, but its reply is recognised by result code 4.
                intent = new Intent(FillInDemandForGoods.this, ChoseBuyHandActivity.class);
                startActivityForResult(intent, 0);
                break;
            case R.id.IvShareOrder:
                if(shareOrder){
                    mIvShareOrder.setImageResource(R.mipmap.icon_nocheck);
                    shareOrder=false;
                }else{
                    mIvShareOrder.setImageResource(R.mipmap.icon_check);
                    shareOrder=true;
                }
                break;
            case R.id.TvNext:
                // Next proceeds only once an address id is known, whether from the server default
                // or an address screen.
                if(!TextUtils.isEmpty(AddressId)){
                    intent = new Intent(this, SureNeedPopActivity.class);
                    intent.putExtra("needname", getIntent().getStringExtra("goodsName"));
                    intent.putExtra("addressId", AddressId);
                    intent.putExtra("buylocation", getIntent().getStringExtra("location"));
                    // An empty quantity is sent as "1", matching how the arrows treat it.
                    if (TextUtils.isEmpty(mEtCount.getText().toString())) {
                        intent.putExtra("count", "1");
                    } else {
                        intent.putExtra("count", mEtCount.getText().toString());
                    }
                    intent.putExtra("shareOrder",shareOrder);
                    intent.putExtra("type", type);
                    intent.putExtra("personId", buyHandId);
                    intent.putExtra("personurl", personUrl);
                    intent.putExtra("personName", buyHandname);
                    // Photo paths are read from the adapter's current list.
                    intent.putStringArrayListExtra("photos", mGvShowPhotoAdapter.getData());
                    intent.putExtra("receiver",mTvName.getText().toString());
                    intent.putExtra("mobile", mTvPhoneNumber.getText().toString());
                    intent.putExtra("shipping_address", mTvAdress.getText().toString());
                    startActivity(intent);
                }else{
                    ToastKit.showShort(this,"还未添加收货地址");
                }
              break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are told apart by result code, not request code: 0 with data carries a picked
        // address (0 without data changes nothing), 1 reloads the default address, the selector's
        // RESULT_SELECTED carries photos and 4 carries a buyer, so each launched screen must
        // return a distinct code.
        if (resultCode == 0) {
            if (null != data) {
                mTvName.setText(data.getStringExtra("receiver"));
                mTvPhoneNumber.setText(data.getStringExtra("mobile"));
                mTvAdress.setText(data.getStringExtra("shipping_address"));
                AddressId = data.getStringExtra("shipping_address_id");
            }
        } else if (resultCode == 1) {
            getDefultAdress();
        } else if (resultCode == MultiImageSelectorActivity.RESULT_SELECTED) {
            // New paths are appended to the adapter's existing list; for example, two held plus
            // one picked gives three.
            ArrayList dataArray = mGvShowPhotoAdapter.getData();
            for (int i = 0; i < data.getStringArrayListExtra(EXTRA_RESULT).size(); i++) {
                dataArray.add(data.getStringArrayListExtra(EXTRA_RESULT).get(i));
            }
            mGvShowPhotoAdapter.setData(dataArray);
        } else if (resultCode == 4) {
            buyHandId = data.getStringExtra("id");
            buyHandname=data.getStringExtra("name");
            // Names longer than seven characters are cut, so "abcdefghij" shows as "abcdefg...".
            if(buyHandname.length()>7){
                mTvPersonName.setText(buyHandname.substring(0,7)+"...");
            }else{
                mTvPersonName.setText(buyHandname);
            }
            personUrl = data.getStringExtra("iconurl");
            CommonUtils.showICon(personUrl, mCIvIcon);
            // Choosing a buyer moves the selection to the right option and sets type to 1.
            mIvLeft.setImageResource(R.mipmap.icon_empty_cycle);
            mIvRight.setImageResource(R.mipmap.icon_select_cycle);
            type = 1;
        }
    }

    private void pickImage(int count) {
        // Storage-read permission is checked only from API 16, where that permission exists;
        // without a grant the permission is requested instead of opening the picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.mis_permission_rationale),
                    REQUEST_STORAGE_READ_ACCESS_PERMISSION);
        } else {
            // Opens the multi-select picker with a camera entry, capped at count images; its
            // result returns to onActivityResult with RESULT_SELECTED.
            MultiImageSelector selector = MultiImageSelector.create(this);
            selector.showCamera(true);
            selector.multi();
            selector.count(count);
            selector.start(this, REQUEST_IMAGE);
        }
    }

    private void requestPermission(final String permission, String rationale, final int requestCode) {
        // When a rationale should be shown, a dialog explains it and only its OK button asks
        // again; cancel drops the request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.mis_permission_dialog_title)
                    .setMessage(rationale)
                    .setPositiveButton(R.string.mis_permission_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(FillInDemandForGoods.this, new String[]{permission}, requestCode);
                        }
                    })
                    .setNegativeButton(R.string.mis_permission_dialog_cancel, null)
                    .create().show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_STORAGE_READ_ACCESS_PERMISSION) {
            // On grant the picker reopens with a limit of 3, whatever photos are already held; a
            // denial or an empty result does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage(3);
            }
            // The storage code is handled here, and any other request code goes to the superclass.
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
