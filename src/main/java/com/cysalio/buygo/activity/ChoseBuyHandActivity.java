/*
 * Shows a paged list of buyers from Buyer.GetList, 20 per page, and returns the tapped buyer's
 * avatar_url, user_id and alias to the caller with result code 4. Pull-to-refresh goes back to
 * page 1 and replaces the list, while load-more asks for the next page and appends it. The
 * listeners and the network callback share currentPage, noData and isLoading; each request keeps a
 * copy of its own page number so that a late reply cannot overwrite newer data.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cysalio.buygo.Adapter.BuyHandListAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.RefreshLayout;
import com.cysalio.buygo.view.TitleView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 选择指定买手
 */

public class ChoseBuyHandActivity extends BaseActivity {

  private TitleView mTitleView;
  private ListView mLvBuyHand;
  private RefreshLayout mLayRefresh;
  /**
   * The next page to request, starting at 1; it moves forward only after a successful reply that
   * added rows.
   */
  private int currentPage = 1;
  /**
   * Set when a later page comes back empty, so load-more stops asking until a refresh clears it.
   */
  private boolean noData = false;
  private BuyHandListAdapter mBuyHandListAdapter;
  private JSONArray mJSONArray;
  /**
   * Keeps load-more from starting a second request while one is still running.
   */
  private boolean isLoading=false;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_chose_buy_hand);
    super.onCreate(savedInstanceState);
    getData();
  }

  private void getData() {
    ApiParam param = ApiParam.create();
    param.addParam("service", "Buyer.GetList");
    String userId = "";
    try {
      userId = SharedPreferencesKit.getJsonObject(this, "userinfor").getString("user_id");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    param.addParam("userId", userId);
    param.addParam("currentPage", currentPage);
    // For example, load-more asks for page 3 and the user then refreshes, setting currentPage back
    // to 1; when the page-3 reply arrives, 3 != 1, so it is ignored.
    final int page = currentPage;
    param.addParam("pageSize", 20);
    Api.post("", param, new ApiCallback(this,true) {
      @Override
      public void handleSuccess(ApiResult result) {
        if (page != currentPage) {
          return;
        }
        int code = result.getCode();
        try {
          if (code == 0) {
            JSONArray array = result.getdata().getJSONObject("info").getJSONArray("buyer_list");
            // Page 1 replaces the adapter contents, and later pages are appended to them.
            if (currentPage == 1) {
              mBuyHandListAdapter.setData(array);
            } else {
              if (array.length() > 0) {
                mBuyHandListAdapter.appendData(array);
              } else {
                // An empty later page means the end of the list: currentPage stays where it is and
                // noData blocks any further load-more.
                ToastKit.showShort(ChoseBuyHandActivity.this, "已显示所有在线买手");
                noData = true;
                mLayRefresh.setRefreshing(false);
                mLayRefresh.setLoading(false);
                return;
              }
            }
            mLayRefresh.setRefreshing(false);
            mLayRefresh.setLoading(false);
            // For example, after page 1 loads, currentPage becomes 2, which the next load-more
            // will request.
            currentPage++;
            noData = false;
            isLoading=false;
          } else {
            // On a non-zero code the indicators stop and currentPage stays the same, so the next
            // load-more asks for the same page again.
            mLayRefresh.setRefreshing(false);
            mLayRefresh.setLoading(false);
            isLoading=false;
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void handleFailure(Exception e, String msg) {
        mLayRefresh.setRefreshing(false);
        mLayRefresh.setLoading(false);
        isLoading=false;
      }
    }, this);

  }

  @Override
  protected void init() {
    mTitleView = (TitleView) findViewById(R.id.myTitle);
    mTitleView.setTitle("选择买手");
    mLvBuyHand = (ListView) findViewById(R.id.LvBuyHand);
    mLayRefresh = (RefreshLayout) findViewById(R.id.LayRefresh);
    mJSONArray = new JSONArray();
    mBuyHandListAdapter = new BuyHandListAdapter(this, mJSONArray);
    mLvBuyHand.setAdapter(mBuyHandListAdapter);
    mLvBuyHand.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        try {
          // Every field is read from the adapter's data at the tapped position; if any key is
          // missing, the exception skips setResult and the screen stays open.
          intent.putExtra("iconurl", mBuyHandListAdapter.getData().getJSONObject(position).getString("avatar_url"));
          intent.putExtra("id", mBuyHandListAdapter.getData().getJSONObject(position).getString("user_id"));
          intent.putExtra("name", mBuyHandListAdapter.getData().getJSONObject(position).getString("alias"));
          setResult(4, intent);
          finish();
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
    mLayRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // Clears the end-of-list flag and starts again from page 1, whose reply replaces the list.
        noData = false;
        currentPage = 1;
        getData();
      }
    });

    mLayRefresh.setOnLoadListener(new RefreshLayout.OnLoadListener() {
      @Override
      public void onLoad() {
        if (noData) {
          mLayRefresh.setLoading(false);
        } else {
          if (!isLoading){
            isLoading=true;
            getData();
          }
        }
      }
    });
  }

}
