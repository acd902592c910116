/*
 * Bound service that runs one DownloadManager per app id, shows a progress notification for each
 * and announces state changes by broadcast. Clients bind through GetBinder and then call
 * startDownload, stopDownload and the query methods directly on the service. startDownload checks
 * free external storage, reuses or creates the manager keyed by app id, posts a notification under
 * the same id and starts a shared timer once. Every two seconds the timer walks the managers and
 * posts the ids of changed or finished downloads to the handler, which redraws the notification
 * and, at 100 percent, broadcasts completion and drops the app from both maps.
 */
package com.zensarix.waves.kwdownloadservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.talsaren.store.R;
import com.zensarix.waves.store.AppInfoActivity;
import com.store.kwappmodel.MyApp;
import com.store.kwconstants.MyContants;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class MyDownloadService extends Service {

    String myTag = "downloadService";
    String Tag = "下载服务";

    // 定义下载线程池
    public Map<Integer, DownloadManager> downloaderList;
    // 定义通知列表
    private Map<Integer, Notification> notificationList;
    /**
     * Notification entries are keyed by the same app id as the managers, so one id names both the
     * map entry and the shown notification.
     */
    private NotificationManager manager = null;
    private boolean isStop = false;
    /**
     * Created on the first accepted download and only when still null, so a single timer task
     * serves every later download.
     */
    Timer timer = null;
    /**
     * These broadcast intents are reused for every send; each send sets the appId extra again,
     * replacing the previous app's id.
     */
    private Intent intentpro = new Intent("com.store.kw.PR");
	private Intent intentstart = new Intent("com.store.kw.START");
	private Intent intentstop = new Intent("com.store.kw.STORP");
	private Intent intentover = new Intent("com.store.kw.OVER");
    private Context applicationContext;
	
    /**
     * Runs on the Timer's own thread, so it only posts app ids to handler; the notification work
     * then happens on the main thread where the handler was built.
     */
    TimerTask task = new TimerTask() {
        @Override
		public void run() {
        	Iterator<Map.Entry<Integer, DownloadManager>> iter = downloaderList.entrySet().iterator();
	        while (iter.hasNext()) {
	                Map.Entry<Integer, DownloadManager> entry = iter.next();
	                DownloadManager downloadManager = entry.getValue();
	                if(downloadManager.isDownloading()){
	                	// getDifference1 moves its baseline on each call, so an update goes out
	                	// only when progress rose by at least one percent since the last tick;
	                	// e.g. 12 then 12 sends nothing, 12 then 15 sends one.
	                	if (downloadManager.getDifference1() >= 1) {
	                		handler.sendEmptyMessage(downloadManager.getApp().getId());
	                		intentpro.putExtra("appId", downloadManager.getApp().getId());
	    					 sendBroadcast(intentpro);
	                	}
	                }else if(downloadManager.isDownloadComplete()){
	                	handler.sendEmptyMessage(downloadManager.getApp().getId());
	                }
	    	  }
        }

        @Override
        public boolean cancel() {
            return super.cancel();
        }
    };
    MyApp app = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The null check builds the maps and system handles only once per service instance.
        if (notificationList == null) {
            downloaderList = new ConcurrentHashMap<Integer, DownloadManager>();// 声明下载线程池（计时器线程遍历时主线程可增删）
            notificationList = new HashMap<Integer, Notification>();// 声明notification列表
            manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);// 声明通知管理器
            applicationContext = getApplicationContext();// 初始化context
        }
    }

    public class GetBinder extends Binder {
        /**
         * Returns the running service itself, so bound clients call its public methods in the same
         * process.
         */
        public MyDownloadService getService() { // 获取Service对象

            return MyDownloadService.this;

        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return new GetBinder(); // 返回Binder对象给要绑定的对象

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("ok下载服务");
        // START_STICKY asks the system to recreate the service after it is killed; a new instance
        // starts with empty maps from onCreate.
        return START_STICKY;
    }

    public void startDownload(MyApp app) {
        this.app = app;
        // Needs free external space above 1.6 times the package size; e.g. a 10,000,000-byte
        // package needs more than 16,000,000 free bytes, otherwise only a toast appears and
        // nothing starts.
        long sd = getAvailableSDMemorySize();
        if (sd > 0) {
            if (sd > ((float) app.getPackageSize() * 1.6f)) {

                DownloadManager downloadManager = downloaderList.get(app.getId());
                // Resume percent from the saved offset; e.g. 300000 of 1000000 bytes gives 30,
                // which seeds a new manager's progress and both its difference baselines.
                int progress = (int) (((float) app.getstartSize() / (float) app.getPackageSize()) * 100);
                Log.e(Tag, "传过来的app的当前下载位置是+" + app.getstartSize() + "大小是" + app.getPackageSize());
                // An existing manager for this id is reused, keeping its own app object, progress
                // and flags from the earlier run.
                if (downloadManager == null) {
                    downloadManager = new DownloadManager(applicationContext, app, progress);
                    downloaderList.put(app.getId(), downloadManager);
                }
                downloadManager.startDownload();
                app.setState(MyContants.DOWNLOADING);
                int notificationID = downloadManager.getApp().getId();// 通知列表中的id以下载对象id为准
                Notification notification = notificationList.get(notificationID);

                System.out.println("notificationID == " + notificationID);

                // The first start builds the notification with an indeterminate bar; a restart
                // only refreshes the existing bar and text.
                if (notification == null) {
                    notification = new Notification(R.drawable.icon, getString(R.string.kw_notification_title) + app.getName(),
                            System.currentTimeMillis());
                    notification.flags = Notification.FLAG_AUTO_CANCEL;// 设置通知点击后消失
                    notification.contentView = new RemoteViews(getApplication().getPackageName(), R.layout.kw_notify_content);
                    notification.contentView.setProgressBar(R.id.kw_notify_progressBar1, 100, downloadManager.getProgress(), true);// 设置初始进度条
                    notification.contentView.setTextViewText(R.id.kw_notify_textView1, getString(R.string.kw_notification_titletishi) + downloadManager.getProgress() + "% " + app.getName());
                    notification.contentIntent = appInfo(app);
                    notificationList.put(notificationID, notification);
                } else {
                    notification.contentView.setProgressBar(R.id.kw_notify_progressBar1, 100, downloadManager.getProgress(), false);// 设置初始进度条
                    notification.contentView.setTextViewText(R.id.kw_notify_textView1, getString(R.string.kw_notification_titletishi) + downloadManager.getProgress() + "% "
                            + downloadManager.getApp().getName());
                    notification.contentIntent = appInfo(app);
                }
                manager.notify(notificationID, notification); // 显示通知
                 {
                    // Once the timer exists it keeps running for all downloads; later starts only
                    // rely on the map entry added above.
                    if (timer == null) {
                        timer = new Timer();
                        timer.schedule(task, 100, 2000); // 延时100ms后执行，并且为2000ms为执行周期
                    }
                }

				// Tells listeners which app id just started downloading.
				intentstart.putExtra("appId", app.getId());
				sendBroadcast(intentstart);
            } else {
                Toast.makeText(getApplicationContext(), "对不起存储空间不足，请删除部分无用数据", Toast.LENGTH_SHORT).show();
            }
        }else {
        	 Toast.makeText(getApplicationContext(), "对不起存储空间不足，请删除部分无用数据", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Only clears the manager's flag, so the worker stops after its current read; the manager
     * stays in the map, so a later startDownload reuses it and isInDownLoadManager still returns
     * true.
     */
    public void stopDownload(int appId) {
        // app对象从downloadManager里取出

        DownloadManager downloadManager = downloaderList.get(appId);
        Notification notification = notificationList.get(appId);
        if (downloadManager != null) {
            downloadManager.stopDownload();
            intentstop.putExtra("appId", appId);
			sendBroadcast(intentstop);
            MyApp app = downloadManager.getApp();
            // Marks the app with the continue-download state so it can be resumed from its saved
            // offset.
            app.setState(MyContants.CONTINUDOWANLOAD);//停止下载的标志

	       notification.contentIntent = appInfo(app);
	       manager.notify(appId, notification); // 显示通知
        }
    }

    /**
     * Returns the manager's percent, capped at 100, only when it rose by at least one since this
     * method's last call; otherwise, and for unknown ids, it returns 0, so callers must read 0 as
     * no change.
     */
    public int getProgress(int appId) {
        int p = 0;
        if (downloaderList.get(appId) != null) {
            if (downloaderList.get(appId).getDifference2() >= 1) {
                p = downloaderList.get(appId).getProgress();
                if (p > 100) {
                    p = 100;
                }
            }
        }
        return p;
    }

    public boolean isDownloading(int appId) {
        // False for unknown ids and for managers that are stopped or finished.
        boolean isDownloading = false;
        DownloadManager downloadManager = downloaderList.get(appId);
        if (downloadManager != null) {
            isDownloading = downloadManager.isDownloading();
        }
        return isDownloading;
    }

    public boolean isInDownLoadManager(int appId) {
        boolean isInDownLoadManager = false;
        DownloadManager downloadManager = downloaderList.get(appId);
        if (downloadManager != null) {
            isInDownLoadManager = true;
        }
        return isInDownLoadManager;
    }

    /**
     * msg.what carries the app id posted by the timer; the notification under that id is redrawn
     * with the manager's current percent.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Notification notification = notificationList.get(msg.what);
            DownloadManager downloadManager = downloaderList.get(msg.what);
            if (downloadManager != null) {
                int appId = downloadManager.getApp().getId();
                notification.contentView.setProgressBar(R.id.kw_notify_progressBar1, 100, downloadManager.getProgress(), false);// 设置初始进度条
                notification.contentView.setTextViewText(R.id.kw_notify_textView1,
                        getString(R.string.kw_notification_titletishi) + downloadManager.getProgress() + "% " + downloadManager.getApp().getName());
                manager.notify(appId, notification); // 显示通知

                // At 100 percent the app is marked installable, the notification switches to its
                // finished text and tap target, completion is broadcast with id and package name,
                // and both map entries are dropped so later timer ticks skip this app.
                if (downloadManager.getProgress() >= 100) {
                    // 将对应的应用状态设置为下载完成
                    MyApp app = downloadManager.getApp();
                    app.setState(MyContants.INSTALL);
                    notification.contentView.setTextViewText(R.id.kw_notify_textView1,
                            downloadManager.getApp().getName() + getString(R.string.kw_notification_downloadover));
                    notification.contentIntent = appInfo(app);
                    manager.notify(appId, notification);

                    // 发送广播
				intentover.putExtra("appId",
                            appId);
				intentover.putExtra("pacakageName",downloadManager.getApp().getPackageName());
				sendBroadcast(intentover);

                    Toast.makeText(MyDownloadService.this, getString(R.string.kw_notification_downloadover), Toast.LENGTH_SHORT).show();
                    downloaderList.remove(appId);
                    notificationList.remove(appId);
                } else if (!downloadManager.isDownloadComplete()
                        && downloadManager.getProgress() < 100 && !downloadManager.isDownloading()) {

                    // Reached when a message arrives for a manager stopped below 100 percent and
                    // not complete; its notification is removed.
                    manager.cancel(appId);
                    Toast.makeText(MyDownloadService.this, "已取消下载", Toast.LENGTH_SHORT).show();
                } else {
                }
            }
        }
    };

    /**
     * Builds the tap target that opens the app details screen with the app as a serializable
     * extra; the app id as request code keeps one PendingIntent per app, and FLAG_UPDATE_CURRENT
     * swaps in the newest extras.
     */
    PendingIntent appInfo(MyApp app) {
        Intent intent = new Intent(this, AppInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("myapp", app);
        intent.putExtras(bundle);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                app.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * 获取SDCard的剩余空间大小，单位为byte
     *
     * @return long类型，SDCard剩余空间大小，单位为byte
     */
    @SuppressWarnings("deprecation")
    long getAvailableSDMemorySize() {
        // Stays 0 when external storage is not mounted, which startDownload treats as no space.
        long size = 0;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
        } else {
            return size;
        }
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        // Free bytes are available blocks times block size; e.g. 1000 blocks of 4096 bytes give
        // 4,096,000.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        size = availableBlocks * blockSize;
        return size;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
