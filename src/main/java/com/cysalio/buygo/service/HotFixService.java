/*
 * Downloads a patch file into Const.FILE_PATH when started, records the outcome in shared
 * preferences and then stops itself. onStartCommand reads the fileName and downurl extras,
 * recreates an empty target file and calls downloadUpdateFile. The HttpUtils callbacks there post
 * DOWN_OK or DOWN_ERROR to the handler. On success the handler sets the Const.HOTFIX flag and
 * Const.HOTFIXPATH, and in every case it calls stopService with the intent kept from the start
 * call.
 */
package com.cysalio.buygo.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.cysalio.buygo.Const;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.IOException;

/**
 *  热更新 下载补丁
 */
public class HotFixService extends Service
{
    private String file_name;
    private Intent hotFixIntent;
    /**
     * Static, so it holds the URL from the latest start, and that is the value the handler saves
     * on success.
     */
    private static String down_url;// 下载的地址
    private static final int DOWN_OK = 1;// 下载完成
    private static final int DOWN_ERROR = 0;// 下载失败


    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            try
            {

                // Kept so the handler can stop this service with the same intent once the download
                // ends.
                hotFixIntent = intent;
                file_name = intent.getStringExtra("fileName");

                down_url = intent.getStringExtra("downurl");

                File fdir = new File(Const.FILE_PATH);

                if (!fdir.exists())
                {

                    fdir.mkdirs();

                }


                // A missing fileName extra makes this File constructor throw NullPointerException,
                // which the outer catch swallows, so no download starts.
                File updateFile = new File(Const.FILE_PATH, file_name);

                if (updateFile.exists())
                {
                    // Any earlier patch of the same name is removed so the download writes into a
                    // fresh empty file.
                    updateFile.delete();
                }
                if (!updateFile.exists())
                {
                    try
                    {

                        updateFile.createNewFile();

                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                downloadUpdateFile(down_url, updateFile.getPath());

            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // The default result lets the system restart the service with a null intent, which the
        // check at the top skips.
        return super.onStartCommand(intent, flags, startId);
    }

    public void downloadUpdateFile(String down_url, String file) throws Exception
    {
        HttpUtils HttpUtils1 = new HttpUtils();
        // 执行下载任务，参数分别传递了网络路径，保存到sd卡的路径，自定义一个继承的回调对象。
        HttpUtils1.download(down_url,file,
                new RequestCallBack<File>()
                {
                    // 下载成功时调用的回调函数
                    public void onSuccess(ResponseInfo<File> responseInfo)
                    {
                        // 发送消息，通知handler下载完成。
                        Message message = handler.obtainMessage();
                        message.what = DOWN_OK;
                        handler.sendMessage(message);
                    }

                    // 下载失败时调用的回调函数
                    public void onFailure(HttpException error, String msg)
                    {
                        // 发送消息，通知handler下载失败。
                        Message message = handler.obtainMessage();
                        message.what = DOWN_ERROR;
                        handler.sendMessage(message);
                    }

                    // 下载过程中调用的回调函数
                    public void onLoading(long total, long current, boolean flag)
                    {
                        super.onLoading(total, current, flag);

                    }
                });
    }


    /**
     * Built with no Looper argument, so it binds to the thread that constructs the service, and
     * the download callbacks' messages are handled on that thread.
     */
    private final Handler handler = new Handler()
    {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case DOWN_ERROR:
                    //下载错误

                    Log.e("tinker","DOWN_ERROR");
                    stopService(hotFixIntent);

                    break;

                // Saves the download URL, not the local file path, under Const.HOTFIXPATH, next to
                // the true Const.HOTFIX flag.
                case DOWN_OK:


                    //下载成功
                    SharedPreferencesKit.putBoolean(
                            getApplication(),
                            Const.HOTFIX,
                            true);
                    //保存补丁地址
                    SharedPreferencesKit.putString(getApplication(),
                            Const.HOTFIXPATH,
                            down_url);

                    Log.e("tinker","DOWN_OK");
                    stopService(hotFixIntent);
                    break;
                default:

                    stopService(hotFixIntent);

                    break;
            }
        }
    };
}
