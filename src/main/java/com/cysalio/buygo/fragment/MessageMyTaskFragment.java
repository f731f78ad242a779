/*
 * Shows the chat list for requirement orders on the user's task side, with rows held by
 * MessageMyTaskAdapter and data read from the shared MainActivity.myTaskMessageJSONArray by list
 * position. A tap opens a RongIM group chat and flags the fragment so that onResume, on return,
 * broadcasts "messagereget" and redraws the list. A long tap saves the row and opens a confirm
 * popup whose confirm button calls imDelete; a successful Req_Order.DeleteTalk call removes that
 * row from the shared array. FreshenBroadcast, registered in onCreate and unregistered in
 * onDestroy, redraws the list when any of its three actions arrives.
 */
package com.cysalio.buygo.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cysalio.buygo.Adapter.MessageMyTaskAdapter;
import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.MainActivity;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.zhy.autolayout.AutoLinearLayout;

import io.rong.imkit.RongIM;

import org.json.JSONException;

@SuppressLint("ValidFragment")
public class MessageMyTaskFragment extends Fragment implements View.OnClickListener {
    View view;
    MessageMyTaskAdapter mMessageAdapter;
    private LinearLayout mLayParent;
    private PopupWindow popupWindow;
    /**
     * Index of the row chosen by the last long tap, used by imDelete after confirmation.
     */
    private int deletePosition;
    private FreshenBroadcast mFreshenBroadcast;
    private ListView mSRvMessage;
    /**
     * Becomes 1 when a row tap opens a chat and goes back to 0 in onResume once the list has been
     * refreshed.
     */
    private int to = 0;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same receiver is registered with three filters, one per action, and is unregistered
        // in onDestroy.
        mFreshenBroadcast = new FreshenBroadcast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("imFreshen");
        getContext().registerReceiver(mFreshenBroadcast, intentFilter);
        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("freshenlogin");
        getContext().registerReceiver(mFreshenBroadcast, intentFilter1);
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("messageMyTask");
        getContext().registerReceiver(mFreshenBroadcast, intentFilter2);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_message_aklist, container, false);
        mSRvMessage = (ListView) view.findViewById(R.id.SRvMessage);
        mLayParent = (LinearLayout) view.findViewById(R.id.LayParent);

        mMessageAdapter = new MessageMyTaskAdapter(getContext());

        mSRvMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String groupId = null;
                try {
                    // Reads the row's group id, title and order id by list position; a missing key
                    // throws JSONException, which is printed, and no chat starts.
                    groupId = MainActivity.myTaskMessageJSONArray.getJSONObject(i).getString("tribe_id");
                    String title = MainActivity.myTaskMessageJSONArray.getJSONObject(i).getString("product_name");
                    Const.REQURE_ORDER_ID = MainActivity.myTaskMessageJSONArray.getJSONObject(i).getString("requirement_order_id");

                    // Type 1 sets the global order type for this list, where the bought-orders
                    // list uses 0; both Const fields are set before the chat is started.
                    Const.REQURE_ORDER_YYPE = 1;
                    to = 1;
                    RongIM.getInstance().startGroupChat(getActivity(), groupId, title);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        mSRvMessage.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only a non-empty array opens the delete popup; otherwise false is returned and
                // the long press stays unhandled.
                if (MainActivity.myTaskMessageJSONArray.length() != 0){
                deletePosition = i;
                showPopwindowLocation();
                return true;
                }else {
                    return false;
                }
            }
        });
        mSRvMessage.setAdapter(mMessageAdapter);
        return view;
    }

    public void showPopwindowLocation() {

        // Builds a full-screen popup centred on mLayParent that outside touches cannot close.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.popview_delete_im, null);
        popupWindow = new PopupWindow();
        popupWindow.setContentView(contentView);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAtLocation(mLayParent, Gravity.CENTER, 0, 0);
        // Dims the window while the popup is open; the dismiss listener restores alpha 1 on every
        // dismiss path.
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
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */
    public void backgroundAlpha(float bgAlpha) {
        // Sets the alpha of the whole activity window.
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getActivity().getWindow().setAttributes(lp);
    }


    private void initPopwindowLocation(View contentView) {
        AutoLinearLayout mALlay;
        TextView mTvCancel;
        TextView mTvSure;
        mALlay = (AutoLinearLayout) contentView.findViewById(R.id.ALlay);
        mTvCancel = (TextView) contentView.findViewById(R.id.TvCancel);
        mTvSure = (TextView) contentView.findViewById(R.id.TvSure);

        mALlay.setOnClickListener(this);
        mTvSure.setOnClickListener(this);
        mTvCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // A tap on the popup body is handled by doing nothing, so the popup stays open.
            case R.id.ALlay:
                break;
            case R.id.TvSure:
                imDelete(deletePosition);
                break;
            case R.id.TvCancel:
                popupWindow.dismiss();
                break;
        }
    }


    @Override
    public void onResume() {
        // Only after returning from a chat opened by a row tap does this broadcast "messagereget"
        // and redraw the list.
        if (to == 1) {
            Intent intent1 = new Intent("messagereget");
            getContext().sendBroadcast(intent1);
            mMessageAdapter.notifyDataSetChanged();
            to = 0;
        }
        super.onResume();
    }

    private void imDelete(final int position) {
        ApiParam param = ApiParam.create();

        param.addParam("service", "Req_Order.DeleteTalk");
        try {
            // If reading the stored user id or the row's order id fails, the exception is printed
            // and the request is still sent with the params added so far.
            String userId = SharedPreferencesKit.getJsonObject(getContext(), "userinfor").getString("user_id");
            param.addParam("userId", userId);
            param.addParam("reqOrderId", MainActivity.myTaskMessageJSONArray.getJSONObject(position).getString("requirement_order_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        Api.post("", param, new ApiCallback(getContext()) {
            @Override
            public void handleFailure(Exception e, String msg) {

            }

            @Override
            public void handleSuccess(ApiResult result) {

                // On code 0 the popup closes and the row is removed from the shared array, e.g.
                // removing position 0 from two rows leaves one; the adapter then redraws and
                // "messagereget" is broadcast.
                if (result.getCode() == 0) {
                    popupWindow.dismiss();
                    try {
                        MainActivity.myTaskMessageJSONArray = CommonUtils.removeJSONArray(MainActivity.myTaskMessageJSONArray, position);
                        mMessageAdapter.notifyDataSetChanged();
                        Intent intent = new Intent("messagereget");
                        getContext().sendBroadcast(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A non-zero code shows the server's message and leaves the popup open.
                    ToastKit.showShort(mContext, result.getMsg());
                }
            }
        }, getContext());
    }

    public class FreshenBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // No branch does anything, so all three actions end in the same redraw.
            if (intent.getAction().equals("imFreshen")) {
            } else if (intent.getAction().equals("freshenlogin")) {
            } else if(intent.getAction().equals("messageMyTask")){
            }
            mMessageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters through the same context used for registration in onCreate.
        this.getContext().unregisterReceiver(mFreshenBroadcast);
        super.onDestroy();


    }
}
