/*
 * Shows a grid of regions with task-hall figures, first from a JSON array cached in shared
 * preferences and then from the server on every resume and on pull-to-refresh. getData posts the
 * request, stores the returned "info" array in mJSONArray and in the cache, and passes it to the
 * grid adapter. The click handler reads the same field by position, so clicks always use the most
 * recently loaded array. A tap checks the stored user info: no user id opens login, a non-BIG_V
 * type or an empty order amount shows a message, and otherwise a location or order-hall screen
 * opens.
 */
package com.cysalio.buygo.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.cysalio.buygo.Adapter.GetTaskGridAdapter;
import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.ChoseLocationActivity;
import com.cysalio.buygo.activity.LoginUpActivity;
import com.cysalio.buygo.activity.OrdersHallActivity;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.AKGridView;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("ValidFragment")
public class GetTaskFragment extends Fragment {

    private AKGridView mAGvTask;
    private SwipeRefreshLayout Sflay;
    private JSONArray mJSONArray;
    GetTaskGridAdapter mGetTaskGridAdapter;

    public GetTaskFragment(){
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gettask,container,false);
        mAGvTask = (AKGridView)v.findViewById(R.id.AGvTask);
        Sflay = (SwipeRefreshLayout)v.findViewById(R.id.Sflay);
        mJSONArray = new JSONArray();
        //获取缓存的数据
        mJSONArray = SharedPreferencesKit.getJsonArray(getContext(), "tasklistdatacache");
        // The adapter starts with the cached array; later loads hand it the new array through
        // setData rather than building a new adapter.
        mGetTaskGridAdapter = new GetTaskGridAdapter(getContext(),mJSONArray);
        mAGvTask.setAdapter(mGetTaskGridAdapter);

        mAGvTask.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // These defaults decide the outcome when reading user info fails: if user_id
                // throws, the empty id sends the user to login; if only auth_type throws, "normal"
                // makes the tap show the buyer-only message.
                String strusername = "";
                String strtype = "normal";
                try {
                    strusername = SharedPreferencesKit.getJsonObject(getContext(), "userinfor").getString("user_id");
                    strtype = SharedPreferencesKit.getJsonObject(getContext(), "userinfor").getString("auth_type");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // An empty user id is treated as not logged in.
                if (TextUtils.isEmpty(strusername)) {
                    Intent mIntent = new Intent(getContext(), LoginUpActivity.class);
                    startActivity(mIntent);
                } else {
                    // A missing order_amount or region key, or a position past the array's end,
                    // throws here and is only logged, so the tap does nothing.
                    try {
                        //校验买手等级
                        if (!strtype.equals("BIG_V")){
                            ToastKit.showInCenter(getContext(),"此功能仅对买手开放。");
                        }else {
                            //校验无订单
                            if (TextUtils.isEmpty(mJSONArray.getJSONObject(position).getString("order_amount"))) {
                                ToastKit.showShort(getContext(), "该地区暂时没有订单哦，去其他地区看看吧~");
                            } else {
                                //跳转城市汇总页
                                if(position == 7){
                                    // The cell at position 7 always opens the location chooser,
                                    // whatever its region data; every other cell opens the order
                                    // hall.
                                    Intent intent = new Intent(getContext(),ChoseLocationActivity.class);
                                    startActivity(intent);
                                }else {
                                    // The region's Chinese name is passed as the "area" extra.
                                    Intent intent = new Intent(getContext(), OrdersHallActivity.class);

                                    try {
                                        //地区
                                        intent.putExtra("area", mJSONArray.getJSONObject(position).getString("region_chinese_name"));
                                        startActivity(intent);

                                    } catch (JSONException e){
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });

        Sflay.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        });


        return v;
    }

    @Override
    public void onResume() {
        // Reloading on each resume replaces the cached grid with fresh server data whenever the
        // fragment comes back into view.
        getData();
        super.onResume();
    }
    /*
    * 请求数据
    * */
    private void getData() {
        ApiParam apiParam = ApiParam.create();
        apiParam.addParam("service", "Req_Requirement.GetTaskHallInfo");
        Api.post("", apiParam, new ApiCallback (getContext(),true) {
            @Override
            public void handleFailure(Exception exception, String message) {
                // On failure only the spinner stops, so the grid keeps showing the previous or
                // cached data.
                Sflay.setRefreshing(false);
            }

            @Override
            public void handleSuccess(ApiResult result) {
                // Code 0 means success; any other code shows the server's message and leaves the
                // data unchanged.
                if (result.getCode() == 0) {
                    try {
                        // If "info" is absent, getJSONArray throws before assignment, so the
                        // field, cache and adapter all keep their old data.
                        mJSONArray = result.getdata().getJSONArray("info");
                        //缓存数据
                        SharedPreferencesKit.putJsonArray(getContext(),"tasklistdatacache",mJSONArray);
                        mGetTaskGridAdapter.setData(mJSONArray);
                    } catch (JSONException e) {
                    }
                } else {
                    //成功返回不是0
                    ToastKit.showShort(getContext(), result.getMsg());
                }
                // The spinner stops on every success path, including a parse error.
                Sflay.setRefreshing(false);
            }
        }, getContext());
    }

}
