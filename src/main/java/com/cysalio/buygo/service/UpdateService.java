/*
 * Downloads a new app package to Const.FILE_PATH + "app/update.apk" while showing progress in a
 * notification, then offers the package for installation. onStartCommand prepares the file, builds
 * the progress notification with createNotification and starts downloadUpdateFile. The download
 * callbacks update the notification's RemoteViews as bytes arrive and post DOWN_OK or DOWN_ERROR
 * to the handler, which replaces the notification and stops the service. The static installApk,
 * getFileIntent and getMIMEType build and fire the VIEW intent that opens the package installer.
 */
package com.cysalio.buygo.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.activity.MainActivity;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Service 这个类在manifest显示注册
 *
 *         作用：在通知栏显示下载安装包进度，并安装app的安装包文件
 */
public class UpdateService extends Service
{
    private String app_name;// 应用名称

    /**
     * Same id for every notify call below, so progress, success and failure all update one
     * notification entry.
     */
    private int notification_id = 0;// 通知里面的id

    long totalSize = 0;// 下载的文件总大小

    /**
     * Set by downloadUpdateFile and read by the success callback and the handler; the local File
     * of the same name in onStartCommand shadows it.
     */
    private String updateFile;// 存储到本地的应用文件位置

    // 通知里面的内容
    private Notification notification;

    // manager对象
    private NotificationManager notificationManager;

    /**
     * First set in createNotification to open MainActivity; the DOWN_OK branch replaces it with
     * the install intent, while the DOWN_ERROR notification reuses the MainActivity one.
     */
    private PendingIntent pendingIntent;

    // 自定义的通知的视图

    RemoteViews contentView;

    // 通知里面的intent
    private Intent updateIntent;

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


                app_name = intent.getStringExtra("app_name");

                down_url = intent.getStringExtra("downurl");

                File fdir = new File(Const.FILE_PATH+"app/");

                if (!fdir.exists())
                {

                    fdir.mkdirs();

                }


                File updateFile = new File(Const.FILE_PATH+"app/", "update.apk");
                if (updateFile.exists())
                {
                    // A package left from a previous update is deleted so the download starts from
                    // an empty file.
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

                // 创建通知
                createNotification();

                // 下载对应文件
                downloadUpdateFile(down_url, updateFile.getPath());



            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // With the default result, a restart may deliver a null intent, which the check at the top
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    // 自定义的handler

    private final Handler handler = new Handler()
    {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void handleMessage(Message msg)
        {
            // Runs on the thread that created the service, because the Handler was built without a
            // Looper argument, so the final notification is posted there.
            switch (msg.what)
            {
                case DOWN_ERROR:
                    // 下载apk失败

                    notification = new Notification.Builder(UpdateService.this)
                                    .        //设置标题
                                    setContentTitle(app_name)
                                    .        //设置内容
                                    setContentText("下载失败")
                                    .        //设置小图标
                                    setSmallIcon(R.mipmap.icon)
                                    .        //设置下载问价的跳转Intent
                                    setContentIntent(pendingIntent)
                                    .build();
                    notificationManager.notify(notification_id, notification);
                    stopSelf();
                    break;

                // By now the success callback has already started the installer directly; this
                // notification offers the same install intent again and cancels itself when
                // tapped.
                case DOWN_OK:

                    // 下载应用成功并安装

                    Intent installApkIntent = getFileIntent(
                            new File(updateFile));

                    // Replaces the MainActivity intent from createNotification, so tapping the
                    // notification opens the downloaded package.
                    pendingIntent = PendingIntent.getActivity(
                            UpdateService.this, 0, installApkIntent, 0);

                    notification = new Notification.Builder(UpdateService.this)
                                    .        //设置标题
                                    setContentTitle(app_name)
                                    .        //设置内容
                                    setContentText("下载成功，点击安装")
                                    .        //设置小图标
                                    setSmallIcon(R.mipmap.icon)
                                    .        //设置下载问价的跳转Intent
                                    setContentIntent(pendingIntent)
                                    .build();

                    // 点击后自动取消通知

                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    notificationManager.notify(notification_id, notification);
                    // 停止服务service

                    stopSelf();
                    break;
                default:

                    stopSelf();

                    break;
            }
        }
    };

    /**
     * 创建通知
     */
    public void createNotification()
    {

        // 获得notificationManager对象
        notificationManager = (NotificationManager) this
                .getSystemService(NOTIFICATION_SERVICE);

        // 创建自定义的通知对象
        notification = new Notification();

        notification.icon = R.mipmap.icon;// 设置图片

        notification.tickerText = "开始下载";

        // 设置下载布局

        contentView = new RemoteViews(getPackageName(), R.layout.notification_item);

        contentView.setTextViewText(R.id.notificationTitle, "正在下载");

        contentView.setTextViewText(R.id.notificationPercent, "0%");

        // The bar's maximum of 100 matches the percentage onLoading computes; contentView and
        // notificationManager set here are used by the download callbacks, so this must run before
        // downloadUpdateFile.
        contentView.setProgressBar(R.id.notificationProgress, 100, 0, false);

        notification.contentView = contentView;

        // 设置通知的intent

        updateIntent = new Intent(this, MainActivity.class);

        // SINGLE_TOP keeps a tap on the progress notification from stacking a new MainActivity
        // when one is already on top.
        updateIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        pendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);

        // 设置通知的pendingintent

        notification.contentIntent = pendingIntent;

        notificationManager.notify(notification_id, notification);

    }

    /**
     * 下载更新文件
     *
     * @param down_url
     * @param file
     * @throws Exception
     */
    public void downloadUpdateFile(String down_url, String file) throws Exception
    {
        updateFile = file;
        HttpUtils HttpUtils1 = new HttpUtils();

        // 执行下载任务，参数分别传递了网络路径，保存到sd卡的路径，自定义一个继承的回调对象。
        HttpUtils1.download(down_url, file,
                new RequestCallBack<File>()
                {
                    // 下载成功时调用的回调函数
                    public void onSuccess(ResponseInfo<File> responseInfo)
                    {
                        // 发送消息，通知handler在主线程中更新ui ，下载完成。
                        Message message = handler.obtainMessage();
                        // The handler and the direct install below both read the updateFile field
                        // set at the start of this method.
                        message.what = DOWN_OK;
                        handler.sendMessage(message);
                        installApk(new File(updateFile), UpdateService.this);

                    }

                    // 下载失败时调用的回调函数
                    public void onFailure(HttpException error, String msg)
                    {
                        // 发送消息，通知handler在主线程中更新ui ，更新ui显示下载失败。
                        Message message = handler.obtainMessage();
                        message.what = DOWN_ERROR;
                        handler.sendMessage(message);
                    }

                    // 下载过程中调用的回调函数
                    public void onLoading(long total, long current, boolean flag)
                    {
                        super.onLoading(total, current, flag);

                        // Worked example: 512 of 2048 bytes gives 0.25, which is formatted as
                        // "0.25" and shown as 25% and as progress 25 of 100; 0.999 rounds to
                        // "1.00" and shows 100%.
                        double x_double = current * 1.0;
                        // 当前进度除以总进度
                        double tempresult = x_double / total;
                        // Locale.US fixes the decimal point as '.', so Float.parseFloat below can
                        // read the formatted text whatever the device locale.
                        DecimalFormat df1 = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                        String result = df1.format(tempresult);

                        contentView.setTextViewText(R.id.notificationPercent,
                                (int) (Float.parseFloat(result) * 100) + "%");
                        contentView.setProgressBar(R.id.notificationProgress, 100,
                                (int) (Float.parseFloat(result) * 100), false);
                        // Posting again under the same id refreshes the existing notification with
                        // the updated RemoteViews on every progress callback.
                        notificationManager.notify(notification_id, notification);
                    }
                });
    }

    /**
     * Starts the installer at once from the given Context, using the intent built by
     * getFileIntent.
     */
    public static void installApk(File file, Context context)
    {
        Intent openFile = getFileIntent(file);
        context.startActivity(openFile);
    }

    public static Intent getFileIntent(File file)
    {
        Uri uri = Uri.fromFile(file);
        String type = getMIMEType(file);
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        // NEW_TASK is needed because installApk is called with the service, not an activity, as
        // the Context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, type);
        return intent;
    }


    // 获取文件的MIME类型
    public static String getMIMEType(File f)
    {
        String type = "";
        String fName = f.getName();
        // 取得扩展名
        String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length());

        // apk
        if (end.equals("apk"))
        {
            // For update.apk this package-installer MIME type is returned unchanged.
            type = "application/vnd.android.package-archive";
        } else
        {
            type = "*";
        }
        // 如果无法直接打开，就跳出软件列表给用户选择
        if (end.equals("apk"))
        {
        } else
        {
            type += "/*";
        }
        return type;
    }
}
