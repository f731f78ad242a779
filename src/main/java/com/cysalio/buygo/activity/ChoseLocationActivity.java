/*
 * Loads a list of regions once, through Req_Requirement.getOtherRegionInfo, when the screen is
 * created. A tap on a row opens OrdersHallActivity with that row's "region" value in the "area"
 * extra. Unlike the other picker screens, it returns no result and stays in the back stack under
 * the screen it opens.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cysalio.buygo.Adapter.ChoseLocationListAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.TitleView;

import org.json.JSONArray;
import org.json.JSONException;

public class ChoseLocationActivity extends BaseActivity {
  /**
   * Starts as an empty array and is replaced by the server array when the reply arrives; taps read
   * from it, so it must stay the same array the adapter was given.
   */
  private JSONArray mJSONArray;
  private ListView mLvLocationList;
  private TitleView mTitleView;
  private ChoseLocationListAdapter mChoseLocationListAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_chose_location);
    super.onCreate(savedInstanceState);
    getData();
  }

  @Override
  protected void init() {
    mTitleView = (TitleView) findViewById(R.id.myTitle);
    mTitleView.setTitle("选择购买地");
    mTitleView.requestFocus();
    mTitleView.setFocusable(true);
    mLvLocationList = (ListView) findViewById(R.id.LvLocationList);
    mJSONArray = new JSONArray();
    mChoseLocationListAdapter = new ChoseLocationListAdapter(this, mJSONArray);
    mLvLocationList.setAdapter(mChoseLocationListAdapter);
    mLvLocationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(ChoseLocationActivity.this, OrdersHallActivity.class);
        try {
          // Reads the region from the field rather than from the adapter; this matches because
          // handleSuccess gives both the same array.
          intent.putExtra("area", mJSONArray.getJSONObject(position).getString("region"));
          startActivity(intent);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });

  }

  private void getData() {
    ApiParam param = ApiParam.create();
    param.addParam("service", "Req_Requirement.getOtherRegionInfo");
    Api.post("", param, new ApiCallback(this, true) {
      @Override
      public void handleSuccess(ApiResult result) {
        if (result.getCode() == 0) {
          try {
            // The field and the adapter are updated together so that row positions match; if the
            // reply cannot be parsed, the previous, possibly empty, list stays.
            mJSONArray = result.getdata().getJSONArray("info");
            mChoseLocationListAdapter.setData(mJSONArray);
          } catch (JSONException e) {

          }
        } else {
          // A non-zero code shows the server message; a failed request leaves the list as it was.
          ToastKit.showShort(ChoseLocationActivity.this, result.getMsg());
        }
      }

      @Override
      public void handleFailure(Exception e, String msg) {

      }
    }, this);

  }


}
