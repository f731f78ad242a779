/*
 * Lets the user pick a birthday and save it to their profile. A Calendar field mirrors the
 * DatePicker: it starts at the picker's initial date and is updated in the change listener.
 * submit() is triggered by the title bar's right image and formats that calendar as the birthday
 * parameter. On a success code it broadcasts "freshenInfo" and closes; otherwise it shows the
 * server's message.
 */
package com.cysalio.buygo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.cysalio.buygo.R;
import com.cysalio.buygo.api.Api;
import com.cysalio.buygo.api.ApiCallback;
import com.cysalio.buygo.api.ApiParam;
import com.cysalio.buygo.api.ApiResult;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;
import com.cysalio.buygo.view.TitleView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;

public class SetBirthdayActivity extends BaseActivity {

    TitleView mTitleView;
    DatePicker mDp;
    /**
     * Source of the submitted date. Only its year, month and day are formatted, so the time of day
     * from getInstance() has no effect.
     */
    Calendar calendar;
    SimpleDateFormat format;
    Date date;
    int years, month, day;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_set_birthday);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        date = new Date();
        mTitleView = (TitleView) findViewById(R.id.myTitle);
        mTitleView.setTitle("选择您的生日");
        mTitleView.setTitleRightImage(R.mipmap.icon_determine, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // MM in this pattern is one-based, while Calendar and DatePicker months are zero-based, so
        // month index 1 is written as "02".
        format = new SimpleDateFormat("yyyy.MM.dd");
        mDp = (DatePicker) findViewById(R.id.Dp);
        mDp.setCalendarViewShown(false);
        calendar = Calendar.getInstance();
        // keep the submitted date in step with the picker's initial date
        calendar.set(1994, 01, 01);
        mDp.init(1994, 01, 01, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                years = year;
                month = monthOfYear;
                day = dayOfMonth;
                // Picking 15 March 1990 arrives as monthOfYear 2, is stored unchanged, and formats
                // as "1990.03.15".
                calendar.set(year, monthOfYear, dayOfMonth);
            }
        });
    }

    private void submit(){
        ApiParam param = ApiParam.create();
        param.addParam("service", "User.UpdateBaseInfo");
        String userId = "";
        try {
            // A missing "user_id" only logs the exception, and the request is sent with an empty
            // userId.
            userId = SharedPreferencesKit.getJsonObject(SetBirthdayActivity.this, "userinfor").getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        param.addParam("userId", userId);
        param.addParam("birthday", format.format(calendar.getTime()));

        Api.post("", param, new ApiCallback(SetBirthdayActivity.this) {
            @Override
            public void handleSuccess(ApiResult result) {
                // The "freshenInfo" broadcast lets any registered receiver reload profile data
                // before this screen closes.
                if (result.getCode() == 0) {
                    Intent intent = new Intent("freshenInfo");
                    SetBirthdayActivity.this.sendBroadcast(intent);
                    finish();
                } else {
                    ToastKit.showShort(SetBirthdayActivity.this, result.getMsg());
                }
            }

            @Override
            public void handleFailure(Exception e, String desc) {

            }

        }, SetBirthdayActivity.this);
    }
}
