/*
 * Shows the detail page for one app passed in the "myapp" extra. It binds to the download service
 * and shows the download state on the download button, and it keeps a favourite flag as a row in
 * the local SQLite "apps" table. While a download runs, a Runnable on the main-thread Handler
 * polls the service every 2 seconds and the Handler turns each percent into progress-bar and
 * button updates. Two AsyncTasks fetch the full app details and a recommended list, which then
 * fill the screenshot gallery, the full-screen ViewPager and the recommendation grid. initView
 * needs myapp, db, values and mytool set first, and polling must wait until the service is bound.
 */
package com.zensarix.waves.store;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsaren.store.R;
import com.talsaren.store.kwadapter.GridViewAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zensarix.waves.kwdownloadservice.MyDownloadService;
import com.store.kwconstants.MyContants;
import com.store.kwappmodel.MyApp;
import com.store.kwutil.DBUtil;
import com.store.kwutil.MyDateHelper;
import com.store.kwutil.Mytool;
import com.store.kwview.MyGallery;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 各个的应用详情的activity
 * 
 */
public class AppInfoActivity extends Activity {
	/**应用详情图标展示	  */
	private ImageView imageicon;
	/**应用名称、版本、下载大小  */
	private TextView appname,versionname,downloadsize;
	/**应用分类、时间、包大小、作者  */
	private TextView type,apptime,packagesize,author;
	/**应用详情  */
	private TextView appdec,appdecmore;
	/**
	 * Starts as the object from the intent extra and is replaced on a worker thread by the detail
	 * task; the gallery and pager adapters read its picture list, so they are attached only after
	 * that task finishes.
	 */
	private MyApp myapp;
	/**推荐应用集合  */
	private List<MyApp> myApps;
	/**下载按钮正文  */
	private TextView download;
	/**为了展开折叠标记  */
	boolean isBack;
	/**
	 * True when the extra already carried a category, so the detail task leaves the type, time and
	 * description texts as they are.
	 */
	private boolean isHavedec;
	/**下载进度条  */
	private ProgressBar progressBar;
	/**屏幕未锁时暂停是否结束界面的标记  */
	boolean isfinish = true;
	/**
	 * isCollect mirrors whether a row with this appid exists in "apps"; isdownloading gates the
	 * progress poller and must be true before runnablePro is run.
	 */
	boolean isCollect,isdownloading;
	private DisplayImageOptions options;
	/**应用宣传图相册  */
	private MyGallery recommendPics;
	/**推荐应用  */
	private GridView recommendApps;
	private GridViewAdapter gridViewAdapter;
	MyAppinfoGalleryAdapter adapter;
	
	/**分享和收藏按钮  */
	LinearLayout shared,collcet;
	/**收藏按钮背景  */
	ImageView collcetbc;
	private Mytool mytool;
	
	boolean isfirst;
	
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**应用宣传图集合展示vp  */
	ViewPager viewPager;
	/**
	 * Created lazily on the first gallery tap and then reused for every later tap.
	 */
	ViewpagerAdapter viewpagerAdapter;
	
	/**用于更新下载进度和下载按钮正文  */
	myHandler handler = new myHandler();
	/**
	 * Last positive percent reported by the service, shown in the paused or resumed button text so
	 * it does not drop back to 0.
	 */
	int lastProgress;
	Runnable runnablePro = new Runnable() {
		
		  @Override
		  public void run() {
				// Polling runs only while isdownloading is true and the service is connected. Clearing
				// that flag, as the pause click and onDestroy do, ends the loop because no further
				// post is scheduled; onServiceConnected starts it once the service is there.
				if (isdownloading && downloadService != null) {
					// An empty downloader list ends the polling. The service drops a finished download
					// from its list after marking the app 3, so the button then offers install;
					// otherwise it is read as stopped: the last known percent lastProgress and state 2 (paused),
					// but nothing is written to the database here.
					if (downloadService.downloaderList.size()==0) {
					isdownloading = false;
					if (myapp.getState()==MyContants.INSTALL) {
						handler.sendEmptyMessage(100);
					}else {
					download.setText(getString(R.string.kw_state_continuDownload)+lastProgress+"%");
					myapp.setState(MyContants.CONTINUDOWANLOAD);
					}
					}else {
						// Only a positive progress replaces lastProgress and reaches the handler, so a 0
						// reading keeps the previous percent on screen.
						int progress = downloadService.getProgress(myapp.getId());
						if (progress>0) {
							lastProgress = progress;
							handler.sendEmptyMessage(lastProgress);
						}
						// Only this branch reschedules, so the loop lasts as long as the service's
						// downloader list is non-empty and isdownloading stays true.
						handler.postDelayed(runnablePro, 2000);
					}
				}
		  }
	};
	   /**
	    * Created as a field during construction on the main thread, so it posts to the main looper
	    * and may touch views. msg.what carries a percent: 42 sets the bar to 42 and the text to
	    * the downloading label plus "42%", while exactly 100 switches the app to the install state
	    * instead.
	    */
	   class myHandler extends Handler{
		  @Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what<=100) {
				progressBar.setProgress(msg.what);
			}
			if (msg.what==100) {
				download.setText(R.string.kw_state_install);
				myapp.setState(MyContants.INSTALL);
			}else {
				download.setText(getString(R.string.kw_state_downloading)+msg.what+"%");
			}
		}
	  }
    /**
     * 数据库操作
     */
    SQLiteDatabase db;
    /**
     * One shared ContentValues for every insert and update; each user clears it first so no column
     * from an earlier write leaks in.
     */
    ContentValues values;
    MyDateHelper helper;
    
	String Tag = "AppinfoActivity";
	private Intent serviceIntent;
	private ServiceConnection serviceConnection;
	private MyDownloadService downloadService;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resources are updated with a default Configuration before the layout is inflated, so
		// lookups resolve against those defaults rather than the device's current settings.
		Resources res = super.getResources(); //获得res资源对象
        Configuration config = new Configuration();  //获得设置对象
        config.setToDefaults();  //重置为默认值
        res.updateConfiguration(config, res.getDisplayMetrics());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.kw_appinfo);
		
		 // onServiceConnected stores the service instance; onServiceDisconnected does nothing, so
		 // downloadService keeps its old reference after a disconnect.
		 serviceConnection = new ServiceConnection() {
				/**活动与服务成功绑定时调用 */
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					// 返回一个MsgService对象 用于调用服务中的方法或者事件
					downloadService = ((MyDownloadService.GetBinder)service).getService();
					// 打开时已在下载中的应用：服务连上后开始轮询进度
					if (isdownloading) {
						handler.post(runnablePro);
					}
				}
				@Override
				public void onServiceDisconnected(ComponentName name) {
					
				}
		    };
		    
		// The action intent is restricted to this app's own package with setPackage, because
		// current Android versions refuse to bind a service from a purely implicit intent.
		serviceIntent = new Intent();
		// 通过隐式方式启动
		serviceIntent.setAction("com.zensarix.waves.action.DOWNLOADSERVICE").setPackage(getPackageName());
		// The bind goes through the application context, so the connection is tied to the
		// application rather than to this activity; onDestroy unbinds it there.
		getApplicationContext().bindService(serviceIntent,serviceConnection,BIND_AUTO_CREATE);
		    
		mytool = new Mytool(this);
		// The extra is required; getExtras() and the cast both assume the caller put a MyApp under
		// "myapp".
		myapp = (MyApp) getIntent().getExtras().get("myapp");
		/**判断下程序是否安装  */
		if (myapp.getState()==MyContants.UPDATA||myapp.getState()==MyContants.CONTINUDOWANLOAD||myapp.getState()==MyContants.INSTALL||myapp.getState()==MyContants.DOWNLOADING) {
		}else if(mytool.isAppInstalled(myapp.getPackageName())	){
			// Reached only when the state is none of update, paused, install or downloading and
			// the package is installed on the device; other states keep the value from the extra.
			myapp.setState(MyContants.OPEN);
		}
		myApps = new ArrayList<MyApp>();
		// Shared by the icon, the gallery and the pager: each view is cleared before loading,
		// bitmaps are cached in memory and on disk, EXIF orientation is applied, and images fade
		// in over 300 ms.
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300))
				.build();
		
		/**
		 * 初始化数据库
		 */
		helper = new MyDateHelper(this, "apps", null, MyDateHelper.TABLEVERSION);
		// Android's getReadableDatabase normally returns the same writable database as
		// getWritableDatabase, which the favourite and state writes below rely on.
		db = helper.getReadableDatabase();
		values = new ContentValues();
		initView();
		
		// Both tasks use execute(), which runs AsyncTasks one after another on current Android
		// versions, so the detail task finishes before the recommendation task starts.
		new MyAsyncTaskAppinfo(false).execute();//加载应用详情和图
		new MyAsyncTaskAppinfo(true).execute();//加载推荐列表
		
	}
	void initView() {
		// ImageLoader must be initialised before displayImage is called a few lines below.
		if (!imageLoader.isInited()) {
			mytool.initImageLoader(getApplicationContext());
		}
		RelativeLayout titlebg = (RelativeLayout) findViewById(R.id.kw_appinfo_titlebg);
		RelativeLayout titlebg2 = (RelativeLayout) findViewById(R.id.kw_appinfo_titlebg2);
		ImageView back = (ImageView) findViewById(R.id.kw_appinfo_back);
		TextView title = (TextView) findViewById(R.id.kw_appinfo_title);
		imageicon = (ImageView) findViewById(R.id.kw_appinfo_icon);
		appname = (TextView) findViewById(R.id.kw_appinfo_name);
		versionname = (TextView) findViewById(R.id.kw_appinfo_versionname);
		downloadsize = (TextView) findViewById(R.id.kw_appinfo_downloadsize);
		type = (TextView) findViewById(R.id.kw_appinfo_type);
		apptime = (TextView) findViewById(R.id.kw_appinfo_time);
		packagesize = (TextView) findViewById(R.id.kw_appinfo_pacakagesize);
		author = (TextView) findViewById(R.id.kw_appinfo_author);
		appdec = (TextView) findViewById(R.id.kw_appinfo_desc);
		appdecmore = (TextView) findViewById(R.id.kw_appinfo_moredesc);
				progressBar = (ProgressBar) findViewById(R.id.kw_appinfo_progressbar);
		download = (TextView) findViewById(R.id.kw_appinfo_downloadtv);
		viewPager = (ViewPager) findViewById(R.id.kw_appinfo_recommendpicvp);
		shared = (LinearLayout) findViewById(R.id.kw_appinfo_share);
		collcet = (LinearLayout) findViewById(R.id.kw_appinfo_collect);
		collcetbc = (ImageView) findViewById(R.id.kw_appinfo_collect_bg);
		recommendApps = (GridView) findViewById(R.id.kw_appinfo_recommendapps);
		recommendApps.setFocusable(false);
		// Alpha values are out of 255, so the first title background is nearly opaque and the
		// second almost transparent.
		titlebg.getBackground().setAlpha(220);
		titlebg2.getBackground().setAlpha(20);
		recommendPics = (MyGallery) findViewById(R.id.kw_appinfo_gallerpic);
		
		recommendPics.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.e(Tag, "点击了gallery");
				// The tapped gallery position opens the pager at the same picture index.
				if (viewpagerAdapter==null) {
					viewpagerAdapter = new ViewpagerAdapter();
				}
				viewPager.setVisibility(View.VISIBLE);
				viewPager.setAdapter(viewpagerAdapter);
				viewPager.setCurrentItem(position);
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		shared.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/**
				 * 需要进入其他activity,会执行finish假象
				 */
				isfinish = false;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain"); // 纯文本
				intent.putExtra(Intent.EXTRA_SUBJECT, "subject");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.kw_appinfo_sharedname)+" “"+myapp.getName()+"” "+myapp.getDownloadUrl()+"\n"+getString(R.string.app_name));
				// NEW_TASK launches the chooser as a separate task from this activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(intent, getString(R.string.kw_appinfo_sharedtitle)));
			}
		});
		/**
		 * 点击vp隐藏vp
		 */
		viewPager.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setVisibility(View.GONE);
			}
		});
		// A non-null category means the caller already had full details, so they are shown now
		// instead of waiting for the detail task.
		if (myapp.getCategory()!=null) {
			isHavedec = true;
			type.setText(getString(R.string.kw_appinfo_type)+myapp.getCategory());
			apptime.setText(getString(R.string.kw_appinfo_time)+myapp.getStrDate());
			appdec.setText(myapp.getDescription());
		}
		title.setText(myapp.getName());
		packagesize.setText(getString(R.string.kw_appinfo_pacakagesize)+myapp.getStrpackageSize());
		downloadsize.setText(getString(R.string.kw_appinfo_downloadsize)+myapp.getStrdownloadSize());
		imageLoader.displayImage(myapp.getIcon(), imageicon, options);
		appname.setText(getString(R.string.kw_appinfo_nametitle)+myapp.getName());
		versionname.setText(getString(R.string.kw_appinfo_versionname)+myapp.getVersion());
		
		author.setText(getString(R.string.kw_appinfo_author)+myapp.getAuthor());
		String[] columns = {"appid"};
		// Any row with this appid means the app is a favourite; the id is concatenated straight
		// into the where clause.
		Cursor cursor = DBUtil.select(db, "apps", columns, "appid="+myapp.getId());
		if (cursor.getCount()!=0) {
			isCollect = true;
			collcetbc.setBackgroundResource(R.drawable.kw_appinfo_shoucang_selcet);
		}
		cursor.close();
		/**
		 * 点击收藏或取消收藏
		 */
		collcet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Un-collecting deletes the whole row. Collecting inserts the full app record
				// including its current state, and the download handler's state updates later
				// match this same row by appid.
				if (isCollect) {
					collcetbc.setBackgroundResource(R.drawable.kw_appinfo_shoucang_notselect);
					DBUtil.delete(db, "apps", "appid="+myapp.getId());
					isCollect = false;
				}else {
					collcetbc.setBackgroundResource(R.drawable.kw_appinfo_shoucang_selcet);
					
					values.clear();
					values.put("appid", myapp.getId());
					values.put("appname", myapp.getName());
					values.put("appicon", myapp.getIcon());
					values.put("appsize", myapp.getPackageSize());
					values.put("appdownloadsize", myapp.getDownloadSize());
					values.put("appauthor", myapp.getAuthor());
					values.put("appdownloadurl", myapp.getDownloadUrl());
					values.put("apppacakagename", myapp.getPackageName());
					values.put("appversion", myapp.getVersion());
					values.put("appstate", myapp.getState());
					DBUtil.insert(db, "apps", values);
					isCollect = true;
				}
			}
		});
		/**点击展开或折叠应用介绍文字  */
		appdec.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This listener and the one on appdecmore do the same thing, so tapping either
				// text toggles between 8 lines and up to 300 lines.
				if (isBack) {
					isBack = false;
					appdec.setMaxLines(8);
					appdecmore.setText(R.string.kw_appinfo_moredec);
				}else {
					isBack = true;
					appdecmore.setText(R.string.kw_appinfo_moreback);
					appdec.setMaxLines(300);
				}
			}
		});
		appdecmore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isBack) {
					isBack = false;
					appdec.setMaxLines(8);
					appdecmore.setText(R.string.kw_appinfo_moredec);
				}else {
					isBack = true;
					appdecmore.setText(R.string.kw_appinfo_moreback);
					appdec.setMaxLines(300);
				}
			}
		});
		/**
		 * 判断下当前应用下载状态
		 */
		int progress =(int) (((float)myapp.getstartSize()/(float)myapp.getPackageSize())*100) ;
		// lastProgress seeds the percent text used before the first poll result arrives.
		lastProgress = progress;
		recommendApps.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Opens a fresh detail screen for the tapped recommendation; position indexes
				// myApps, the list the grid adapter was built from.
				Intent intent = new Intent(AppInfoActivity.this, AppInfoActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("myapp", myApps.get(position));
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		// 状态值：0 未下载，1 下载中，2 暂停，3 待安装，4 已安装，5 可更新
		switch (myapp.getState()) {
		// State values follow the Chinese comment above: each one picks the initial button text,
		// and only downloading starts the poller.
		case MyContants.UPDATA:
			/**
			 * 根据状态值填充下载按钮的正文
			 */
			download.setText(R.string.kw_state_updata);
			break;
		case MyContants.DOWNLOADING:
			// progress is startSize/packageSize as a percent in float: 2,500,000 of 10,000,000
			// bytes gives 0.25*100 = 25. A zero package size gives NaN or Infinity, which the int
			// cast turns into 0 or Integer.MAX_VALUE.
			download.setText(getString(R.string.kw_state_downloading)+progress+"%");
			// The post runs only after initView returns to the main looper, so isdownloading is
			// already true when the runnable first checks it.
			handler.post(runnablePro);
			isdownloading = true;
			progressBar.setProgress(progress);
			break;
			
		case MyContants.CONTINUDOWANLOAD:
			download.setText(getString(R.string.kw_state_continuDownload)+progress+"%");
			progressBar.setProgress(progress);
			break;
		case MyContants.DOWNLOAD:
			download.setText(R.string.kw_state_download);
			break;
			
		case MyContants.INSTALL:
			download.setText(R.string.kw_state_install);
			progressBar.setProgress(100);
			break;
			
		case MyContants.OPEN:
			download.setText(R.string.kw_state_open);
			break;
			
		default:
			download.setText(R.string.kw_state_download);
			break;
		}
		download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pausing stops the service download; resume, fresh download and update all start
				// the service and restart the poller. Each of these writes the new state to the
				// "apps" row, while install and open only call into mytool.
				switch (myapp.getState()) {//下载按钮正文点击后就会进入对应的状态进行操作并且更新数据库的状态
					case MyContants.DOWNLOADING:
						download.setText(getString(R.string.kw_state_continuDownload)+lastProgress+"%");
						downloadService.stopDownload(myapp.getId());
						isdownloading = false;
						myapp.setState(MyContants.CONTINUDOWANLOAD);
						values.clear();
						values.put("appstate", MyContants.CONTINUDOWANLOAD);
						DBUtil.update(db, "apps", values,"appid="+myapp.getId());
						break;
					case MyContants.CONTINUDOWANLOAD:
	    				download.setText(getString(R.string.kw_state_downloading)+lastProgress+"%");
						downloadService.startDownload(myapp);
						myapp.setState(MyContants.DOWNLOADING);
						isdownloading = true;
						handler.post(runnablePro);
						values.clear();
						values.put("appstate", MyContants.DOWNLOADING);
						DBUtil.update(db, "apps", values,"appid="+myapp.getId());
	    				break;
					case MyContants.INSTALL:
	    				download.setText(R.string.kw_state_install);
						mytool.InstallApp(AppInfoActivity.this, myapp.getPackageName());
	    				break;
					case MyContants.DOWNLOAD:
						download.setText(getString(R.string.kw_state_downloading)+lastProgress+"%");
	    				downloadService.startDownload(myapp);
	    				myapp.setState(MyContants.DOWNLOADING);
	    				isdownloading = true;
						handler.post(runnablePro);
						values.clear();
						values.put("appstate", MyContants.DOWNLOADING);
						DBUtil.update(db, "apps", values,"appid="+myapp.getId());
	    				break;
	    				
					case MyContants.UPDATA:
	    				download.setText(R.string.kw_state_downloading);
	    				myapp.setState(MyContants.DOWNLOADING);
	    				downloadService.startDownload(myapp);
	    				isdownloading = true;
						handler.post(runnablePro);
						values.clear();
						values.put("appstate", MyContants.DOWNLOADING);
						DBUtil.update(db, "apps", values,"appid="+myapp.getId());
	    				break;
					case MyContants.OPEN:
	    				download.setText(R.string.kw_state_open);
						mytool.openApp(AppInfoActivity.this, myapp.getPackageName());
	    				break;
					default:
						download.setText(R.string.kw_state_download);
						break;
				}
			}
		});
	}
	/**
	 * Ends polling, unbinds from the application context that bound the service, closes the
	 * database and unregisters the receiver held by mytool.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isdownloading = false;
		handler.removeCallbacks(runnablePro);
		getApplicationContext().unbindService(serviceConnection);
		db.close();
		unregisterReceiver(mytool.recevierTool);
	}
	@Override
	public void onBackPressed() {
		// An open picture pager is closed first, so back only finishes the activity from the
		// normal page.
		if (viewPager.getVisibility()==View.VISIBLE) {
			viewPager.setVisibility(View.GONE);
		}else {
			finish();
		}
	}
	/**
	 * 当activity不在屏幕前时调用
	 */
	@Override
	protected void onPause() {
		// A pause with the screen on finishes the activity unless sharing cleared isfinish.
		// That skips exactly one finish, then the flag is reset.
		if (isScreenOn(this)) {
			if (isfinish) {
				finish();
			}else {
				isfinish = true;
			}
		}else {
			// With the screen off the activity is kept and the state is only logged.
			System.out.println("黑屏"+isScreenOn(this));
		}
		super.onPause();
	}
	/**
	 * 当activity与用户进行交互时调用
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
    /**
     * 屏幕是否亮着的判定方法
     * @param c
     * @return true 屏幕亮着 false 黑屏
     */
	public boolean isScreenOn(Context c) {  
	        PowerManager mPowerManager = (PowerManager) c  
	                .getSystemService(POWER_SERVICE);  
	        return mPowerManager.isScreenOn();  
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only replaces what getIntent returns; myapp and the views keep showing the app loaded in
		// onCreate.
		setIntent (intent);
	}
	/**
	 * Each call to getView inflates a new item view and ignores convertView. The count comes from
	 * myapp's picture list, so this adapter is set only after the detail task confirms that list
	 * is non-null.
	 */
	class MyAppinfoGalleryAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return myapp.getPicsList().size();
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = LayoutInflater.from(AppInfoActivity.this).inflate(R.layout.kw_appinfo_gridviewpic_item,null);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.kw_appinfo_gridviewitemimag);
			imageLoader.displayImage(myapp.getPicsList().get(position), imageView, options,
					new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
					}
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {

						}
				@Override
				public void onLoadingComplete(String imageUri,
						View view, Bitmap loadedImage) {
					/**
					 * 图片加载完成后延迟100毫秒刷新gallery
					 */
					recommendPics.postInvalidateDelayed(100);
				}
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}
			});
			return convertView;
		}
	    class ViewHolder{
	    	ImageView pic;
	    }
	}
	/**
	 * Each page is the inflated view itself, so isViewFromObject compares by equality and
	 * destroyItem removes that same view.
	 */
	class ViewpagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return myapp.getPicsList().size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View itemView = LayoutInflater.from(AppInfoActivity.this).inflate(R.layout.kw_appinfo_recommendpicvpitem, container,false);
			ImageView imageView = (ImageView) itemView.findViewById(R.id.kw_appinfo_recommendpicvpitemiv);
			// The spinner is hidden only on success; after a failed or cancelled load it stays
			// visible.
			final ProgressBar bar = (ProgressBar) itemView.findViewById(R.id.kw_appinfo_recommendpicvpitempro);
			imageLoader.displayImage(myapp.getPicsList().get(position), imageView, options,
					new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					}
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {

						}
				@Override
				public void onLoadingComplete(String imageUri,
						View view, Bitmap loadedImage) {
					bar.setVisibility(View.GONE);
					
				}
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setVisibility(View.GONE);
				}
			});
			// Added at index 0, but the pager places pages by position, so the child order does
			// not affect display.
			container.addView(itemView, 0);
			return itemView;
		}

		@Override
		public Parcelable saveState() {
			return null;
		}
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
		
	}
	
    /**
     * The isRecommend flag picks the job: doInBackground writes myApps or myapp off the main
     * thread, and onPostExecute applies the result to the views on the main thread.
     */
    public class MyAsyncTaskAppinfo extends AsyncTask<Void, Integer, Void>{

    	boolean isRecommend;
		public MyAsyncTaskAppinfo(boolean isRecommend) {
			this.isRecommend = isRecommend;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (isRecommend) {
				// Requests page 0 with a page size of 6 from mytool's list source for the
				// recommendation grid.
				myApps = mytool.getAppList("game?page=0&pageSize=6");
			}else {
				myapp = mytool.getApplication(myapp);
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isRecommend) {
				// An empty result leaves the grid without an adapter.
				if (myApps.size()>0) {
					gridViewAdapter = new GridViewAdapter(AppInfoActivity.this, false, myApps, imageLoader);
					recommendApps.setAdapter(gridViewAdapter);
				}
			}else {
				// Posts the poller again when a download is running, so it now reads the id of the
				// refreshed myapp.
				if (isdownloading) {
					handler.post(runnablePro);
				}
				// Fills the type, time and description texts only when the extra lacked them.
				if (!isHavedec) {
					type.setText(getString(R.string.kw_appinfo_type)+myapp.getCategory());
					apptime.setText(getString(R.string.kw_appinfo_time)+myapp.getStrDate());
					appdec.setText(myapp.getDescription());
				}
				if (myapp.getPicsList()!=null) {
					adapter = new MyAppinfoGalleryAdapter();
					recommendPics.setAdapter(adapter);
				}
			}
		}
		
    }

}
