/*
 * Bridges page scripts to native screens. Each @JavascriptInterface method can be called from
 * JavaScript in a WebView that registers this object. Most of them turn their string arguments
 * into Intent extras and start an activity through the stored Context. Two methods read the saved
 * "userinfor" JSON from SharedPreferencesKit, one returns the app version code, one shows a toast
 * and one sends a broadcast instead of starting a screen. No state is kept beyond the Context
 * given to the constructor.
 */
package com.cysalio.buygo.iface;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.cysalio.buygo.activity.FllowInDemandForGoods;
import com.cysalio.buygo.activity.FlowOrderActivity;
import com.cysalio.buygo.activity.GoodDetalisActivity;
import com.cysalio.buygo.activity.LoginUpActivity;
import com.cysalio.buygo.activity.MainActivity;
import com.cysalio.buygo.activity.PersonHomeActivity;
import com.cysalio.buygo.activity.WebActivity;
import com.cysalio.buygo.activity.WebDetailsActivity;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.cysalio.buygo.utils.ToastKit;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class JavaScriptObject
{
    /**
     * Context used for every startActivity, sendBroadcast and preference read made by this bridge.
     */
    Context mContxt;

    public JavaScriptObject(Context mContxt)
    {
        this.mContxt = mContxt;
    }

    @JavascriptInterface
    public void flowOrderActivity(String state, String ReqId)
    {
        // The detail-page address is built by appending ReqId unencoded as the goodsId query
        // value; ReqId is also passed on its own, while state is only logged.
        Intent intent = new Intent(mContxt, FlowOrderActivity.class);
        intent.putExtra("url", "https://api.shop.example/web-app/module/detail.html?goodsId=" + ReqId);
        intent.putExtra("ReqId", ReqId);
        Log.d("JS", state + "+++" + ReqId);
        mContxt.startActivity(intent);
    }
    @JavascriptInterface
    public void slefGood(String id)
    {
        Intent intent = new Intent(mContxt, GoodDetalisActivity.class);
        intent.putExtra("goodId",id);
        mContxt.startActivity(intent);
    }

    @JavascriptInterface
    public void topClick(String url)
    {
        Intent intent = new Intent(mContxt, WebActivity.class);
        intent.putExtra("url", url);
        mContxt.startActivity(intent);
    }

    @JavascriptInterface
    public void showBigImage(String json, int pos)
    {
        //此时的json：[url,url,url]

        JSONArray JsonArray = null;
        ArrayList<String>list = new ArrayList<>();
        try
        {
            JsonArray = new JSONArray(json);
            for (int i = 0; i < JsonArray.length(); i++)
            {
                // Each element goes through toString, so numbers in the array arrive as text; pos
                // is handed on unchanged as the starting index.
                list.add(JsonArray.get(i).toString());
            }

            CommonUtils.showBigImageView(mContxt, list, pos);
        } catch (JSONException e)
        {
            // Malformed JSON ends here with only a stack trace, so no viewer opens.
            e.printStackTrace();
        }

    }

    @JavascriptInterface
    public void iWantToo(String ReqId)
    {
        String userID = "";
        try
        {
            // A stored object without user_id throws JSONException and leaves userID empty, so the
            // login screen opens below instead of the demand screen.
            userID = SharedPreferencesKit.getJsonObject(mContxt, "userinfor").getString("user_id");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(userID))
        {
            Intent intent = new Intent(mContxt, LoginUpActivity.class);
            mContxt.startActivity(intent);
        } else
        {
            Intent intent = new Intent(mContxt, FllowInDemandForGoods.class);
            intent.putExtra("ReqId", ReqId);
            mContxt.startActivity(intent);
        }
    }

    @JavascriptInterface
    public void finished()
    {
        Intent intent = new Intent(mContxt, MainActivity.class);
        mContxt.startActivity(intent);
    }
    @JavascriptInterface
    public void showToast(String msg)
    {
        ToastKit.showToast(mContxt,msg);
    }
    @JavascriptInterface
    public void viewProtocol()
    {
        Intent intent = new Intent(mContxt, WebActivity.class);
        // Loads the service agreement page bundled in the app's assets rather than a remote page.
        intent.putExtra("url", "file:///android_asset/ServiceAgreement.html");
        mContxt.startActivity(intent);
    }
    @JavascriptInterface
    public int getVersonCode()
    {
   // Returned straight to the calling script as a JavaScript number.
   return CommonUtils.getAppVersionCode(mContxt);
    }
    @JavascriptInterface
    public void toGoodDetails(String goodsId)
    {
        Intent intent = new Intent(mContxt, GoodDetalisActivity.class);
        intent.putExtra("goodId",goodsId);
        // Unlike slefGood, this entry also sets type to 0 for the same detail screen.
        intent.putExtra("type",0);
        mContxt.startActivity(intent);
    }
    @JavascriptInterface
    public void toActivityDetails(String url)
    {
        Intent intent = new Intent(mContxt, WebDetailsActivity.class);
        intent.putExtra("url",url);
        mContxt.startActivity(intent);
    }

    @JavascriptInterface
    public String getPhone()
    {
        String phone = "";
        try {
            // If mobile is absent, the JSONException is caught and the script receives an empty
            // string.
            phone = SharedPreferencesKit.getJsonObject(mContxt, "userinfor").getString("mobile");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  phone;
    }

    @JavascriptInterface
    public void seeUser(String id)
    {
        Intent intent = new Intent(mContxt, PersonHomeActivity.class);
        intent.putExtra("id",id);
        mContxt.startActivity(intent);
    }

    @JavascriptInterface
    public void share(String shareTitle,String shareContent,String imageurl,String targetUrl){

        // Nothing is started here; any receiver registered for the "share" action gets the four
        // values as extras.
        Intent intent = new Intent("share");
        intent.putExtra("shareTitle", shareTitle);
        intent.putExtra("shareContent", shareContent);
        intent.putExtra("imageurl", imageurl);
        intent.putExtra("targetUrl", targetUrl);
        mContxt.sendBroadcast(intent);
    }

}
