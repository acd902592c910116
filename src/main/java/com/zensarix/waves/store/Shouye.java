/*
 * Runs a store home screen with four parts: a row of six fixed category tags, an auto-rotating ad
 * carousel with page dots, one daily recommended app, and a grid of apps that loads more pages as
 * the user scrolls to the bottom. onCreate finds the views and registers one receiver under two
 * filters, one for download events and one for package install and remove. It then starts
 * MyASyncTask runs that fetch data off the main thread, and it both binds and starts
 * MyDownloadService. Each MyASyncTask run chooses its request by a flag. doInBackground stores the
 * result in a shared field, and onPostExecute reads that field to update the screen. The fields
 * page, isloading, isLast and networkisok carry paging and retry state between the scroll listener
 * and those runs. The receiver finds an app's grid position through ViewIndex and updates both the
 * cell's button and the app's state in myApps.
 */
package com.zensarix.waves.store;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsaren.store.R;
import com.talsaren.store.kwadapter.MyGridViewAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zensarix.waves.kwdownloadservice.MyDownloadService;
import com.store.kwconstants.MyContants;
import com.store.kwappmodel.MyAdViewpagerItem;
import com.store.kwappmodel.MyApp;
import com.store.kwappmodel.MyTag;
import com.store.kwutil.MyJSONUtil;
import com.store.kwutil.Mytool;
import com.store.kwutil.SPUtil;
import com.store.kwview.CustomerScrollView;
import com.store.kwview.HorizontalListView;
import com.store.kwview.MyGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

//主界面
public class Shouye extends Activity {
	String myTag = "\u9996\u9875\u2014\ufffd?\u2014\ufffd?";
	HorizontalListView horizontalListView;// 标签
	ArrayList<MyAdViewpagerItem> adViewpagerItems;// 广告实体
	ViewPager viewPager;// 广告展示
	ImageView[] imageViews;
	ImageView imageView;
	ViewGroup pointgroup;// 小圆点
	CustomerScrollView myscrollView;
	MyGridView gridView;// 应用
	MyGridViewAdapter gridViewAdapter;
	public static int tagsnum = 6;
	MyTag[] myTags;// 自定义标签数据
	String tags[];// 标签名称
	int[] names;// 标签名
	int tagsimageid[];// 图片
	int tagsbg[];// 背景
	LinearLayout progressBarll; // 主界面的进度条
	/**
	 * Carousel page counter. The TimerTask advances it and posts it to the handler.
	 */
	int i = 0;// 计数器
	MyViewpagerAdapter viewpagerAdapter;
	ArrayList<MyApp> myApps;
	ArrayList<MyApp> myApps1;// 每页加载的应用
	ArrayList<MyApp> myApps2;// 每日推荐
	boolean isLast;
	boolean isloading;// 是否加载中
	Timer timer;
	TimerTask task;
	TextView textViewLoading;// 加载提示
	/**
	 * Maps an app id to its position in myApps. The list task fills it, and the receiver reads it
	 * to find the grid cell for an app.
	 */
	Map<Integer, Integer> ViewIndex;
	/**
	 * Caches, by app id, a holder for a grid cell's button and size text. The receiver fills it
	 * lazily the first time an app gets a broadcast.
	 */
	Map<Integer, Viewholder> ViewMap;
	LinearLayout everydayrecommend;// 每日一条布局
	TextView everydaydownloadsize;
	TextView everydayname;
	TextView everydaypacakagesize;
	ImageView everydayicon;
	MyReceiver myReceiver;// 广播接收者
	/**
	 * Time of the last back press that showed the exit toast; starts at 0.
	 */
	long firstTime = 0;
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Result of the ad-item lookup. The background thread writes it, and onPostExecute reads it.
	 */
	MyApp app;
	/**
	 * The daily recommended app. It stays null until the daily task returns at least one item, and
	 * the click listener and receiver check for that.
	 */
	MyApp app2;
	/**
	 * Zero-based page number sent with each list request. Only the scroll listener increments it.
	 */
	int page; // 标识页数
	int pageSize = MyContants.PAGESIZE;// 一页30条数据
	/**
	 * Id of the ad last tapped. The carousel click sets it before starting the lookup task that
	 * reads it.
	 */
	int appId;// 广告应用的id
	/**
	 * Null until onServiceConnected runs. Whatever value it holds at the moment it is passed to
	 * Mytool or to the grid adapter is what they receive.
	 */
	private MyDownloadService downloadService;// 下载服务
	private ServiceConnection serviceConnection; // 用于绑定服务
	private Intent serviceIntent;
	/**
	 * Set false when the ad or daily fetch reports failure. Together with page == 0, the scroll
	 * listener treats this as a cue to rerun the first loads.
	 */
	boolean networkisok = true;// 网络的状态
	int flagIndex;// 标签
	Mytool mytool;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
				
		super.onCreate(savedInstanceState);
		// Resources are updated with a default Configuration before the layout is inflated, so
		// views and strings resolve against those defaults rather than the current device
		// settings.
		Resources res = super.getResources(); // Resource对象
		Configuration config = new Configuration(); // Configration对象
		config.setToDefaults(); // 重置为默认值
		res.updateConfiguration(config, res.getDisplayMetrics());
		setContentView(R.layout.kw_shouye);
		mytool=new Mytool(Shouye.this);
		// Must run before inittag, which sets an adapter on the tag list that findView looks up.
		findView();// 查找控件id
		// 注册广播接受者--下载接收和安装包的广播
		myReceiver = new MyReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.store.kw.PR");// 用于接收下载进度
		intentFilter.addAction("com.store.kw.STORP");// 用于接收下载暂停事件
		intentFilter.addAction("com.store.kw.START");
		intentFilter.addAction("com.store.kw.OVER");
		// Package broadcasts carry a package: data URI, so they get their own filter with that
		// scheme. A filter with a data scheme does not match the custom download actions, which
		// carry no data.
		IntentFilter intentf = new IntentFilter();
		intentf.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentf.addAction(Intent.ACTION_PACKAGE_REMOVED);
		intentf.addDataScheme("package");
		registerReceiver(myReceiver, intentf);
		registerReceiver(myReceiver, intentFilter);
		inittag();
		// Created before any task runs, because the list task's onPostExecute appends to these
		// collections and the receiver reads them.
		myApps = new ArrayList<MyApp>();
		myApps1 = new ArrayList<MyApp>();
		myApps2 = new ArrayList<MyApp>();
		ViewIndex = new HashMap<Integer, Integer>();// 实例化Map
		ViewMap = new HashMap<Integer, Viewholder>();
		// 启动异步任务进行网络请求数据--轮播图
		new MyASyncTask(MyContants.SHOUYELOADRECOMMENDADVTAG).execute();
		// 启动异步任务进行网络请求数据--应用列表
		new MyASyncTask(MyContants.SHOUYELOADRECOMMENDLISTTAG).execute();
		// 启动异步任务进行网络请求数据 --每日推荐
		new MyASyncTask(MyContants.SHOUYELOADRECOMMENDEVERYDAY).execute();
		// Each execute starts a separate background run. The flag chooses which request
		// doInBackground makes and which branch of onPostExecute renders the result.
		new MyASyncTask(MyContants.SHOUYELOADRECOMMENDADS).execute();
		/*
		 * 绑定服务
		 */
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// 获取服务得到的服务实体
				downloadService = ((MyDownloadService.GetBinder) service)
						.getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {

			}
		};
		// The bind uses the application context, and onDestroy unbinds with the same context.
		// startService also starts the service, so it keeps running after the unbind until
		// something stops it.
		serviceIntent = new Intent();
		serviceIntent.setAction("com.zensarix.waves.action.DOWNLOADSERVICE").setPackage(getPackageName());
		getApplicationContext().bindService(serviceIntent, serviceConnection,
				BIND_AUTO_CREATE);
		Intent intent = new Intent(this, MyDownloadService.class);
		this.startService(intent);
	}

	// 初始化标签
	void inittag() {
		// The four arrays below are read in parallel by index. Each must hold at least six entries
		// to match myTags, or the loop goes out of bounds.
		myTags = new MyTag[6];
		tagsimageid = new int[] { R.drawable.liuxing, R.drawable.renqi,
				R.drawable.biwan, R.drawable.nvsheng, R.drawable.pad,
				R.drawable.meihua };
		tagsbg = new int[] { R.drawable.buttonlinestext,
				R.drawable.buttonlinestext2, R.drawable.buttonlinestext3,
				R.drawable.buttonlinestext4, R.drawable.buttonlinestext5,
				R.drawable.buttonlinestext6 };
		tags = new String[] { "人气网游", "全球流行", "苹果移植", "美女最爱", "平板可玩",
				"动态壁纸" };
		names = new int[] { R.string.kw_shouye_tag1, R.string.kw_shouye_tag2,
				R.string.kw_shouye_tag3, R.string.kw_shouye_tag4,
				R.string.kw_shouye_tag5, R.string.kw_shouye_tag6 };
		for (int i = 0; i < myTags.length; i++) {
			// Each MyTag combines an icon, a label, a name resource and a background from the same
			// index.
			myTags[i] = new MyTag(tagsimageid[i], tags[i], names[i],
					tagsbg[i]);
		}

		MyTagsAdapter adapter = new MyTagsAdapter();
		horizontalListView.setAdapter(adapter);
	}

	void findView() {
		horizontalListView = (HorizontalListView) findViewById(R.id.kw_shouye_tags);
		viewPager = (ViewPager) findViewById(R.id.kw_shouye_adv);
		pointgroup = (ViewGroup) findViewById(R.id.kw_shouye_advpoint);
		myscrollView = (CustomerScrollView) findViewById(R.id.shouye_tabe_scro);
		gridView = (MyGridView) findViewById(R.id.kw_shouye_gridview);
		textViewLoading = (TextView) findViewById(R.id.kw_shouye_loading);
		progressBarll = (LinearLayout) findViewById(R.id.kw_shouye_loadingappinfo);
		everydaydownloadsize = (TextView) findViewById(R.id.kw_shouye_everydaydownloadsize);
		everydayname = (TextView) findViewById(R.id.kw_shouye_everydayname);
		everydaypacakagesize = (TextView) findViewById(R.id.kw_shouye_everydaypacakagesize);
		everydayicon = (ImageView) findViewById(R.id.kw_shouye_everydayicon);
		everydayrecommend = (LinearLayout) findViewById(R.id.kw_shouye_everydayrecomendll);
		// The progress bar stays visible until the first list result hides it.
		progressBarll.setVisibility(View.VISIBLE);
		gridView.setFocusable(false);
		// 标签的点击事件
		horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped tag's value and name are passed on, read from myTags by position
				// because the tag adapter's getItem returns null.
				Intent intent = new Intent(Shouye.this, ShouyeIndex.class);
				intent.putExtra("flagIndex", myTags[position].getTag());
				intent.putExtra("tagname", myTags[position].getName());
				startActivity(intent);

			}
		});
		// 滚动条 的监听
		myscrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Acts only when the finger lifts. Returning false lets the scroll view still
				// handle the touch itself.
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					// 判断页面是否到了底部

					if (myscrollView.getChildAt(0).getMeasuredHeight() <= v
							.getHeight() + v.getScrollY()) {
						if (isLast) {
							textViewLoading.setText(R.string.kw_shouye_nomore);
							textViewLoading.setVisibility(View.VISIBLE);
							
						} else if (!networkisok && page == 0) {
							progressBarll.setVisibility(View.VISIBLE);
							new MyASyncTask(MyContants.SHOUYELOADRECOMMENDADVTAG).execute();
							new MyASyncTask(MyContants.SHOUYELOADRECOMMENDLISTTAG).execute();
							new MyASyncTask(MyContants.SHOUYELOADRECOMMENDEVERYDAY).execute();

						} else {
							// isloading blocks a second list request while one is running.
							if (isloading == false) {
								textViewLoading.setText(R.string.kw_shouye_loading);
								textViewLoading.setVisibility(View.VISIBLE);
								// The page advances only when the last fetch returned items. After
								// an empty result, the same page is requested again.
								if (myApps1.size() > 0) {// 判断是否到达最后一页数据
									page++;
								}
								// Set before execute so that further finger lifts during the
								// request are ignored.
								isloading = true;
								new MyASyncTask(MyContants.SHOUYELOADRECOMMENDLISTTAG).execute();
							}
						}
					}
					break;
				}
				return false;
			}
		});
		// 应用点击事件
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(Shouye.this, AppInfoActivity.class);
				Bundle bundle = new Bundle();
				// The position indexes myApps, the same list the grid adapter shows.
				bundle.putSerializable("myapp", myApps.get(position));
				intent.putExtras(bundle);
				startActivity(intent);

			}
		});
		// 每日推荐布局的点击事件
		everydayrecommend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Does nothing until the daily task has filled app2.
				if (app2 != null) {
					Intent intent = new Intent(Shouye.this,
							AppInfoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("myapp", app2);
					intent.putExtras(bundle);
					startActivity(intent);
				}

			}
		});

	}

	// 返回键
	@Override
	public void onBackPressed() {
		// For example, a first press at 5000 ms only shows the toast and records the time. A
		// second press at 5800 ms is 800 ms later, which is within 1000, so the activity finishes.
		long secondTime = System.currentTimeMillis();
		// 如果两次按键时间间隔大于1000毫秒，则不退出
		if (secondTime - firstTime > 1000) {
			firstTime = secondTime;// 更新firstTime
			Toast.makeText(Shouye.this, R.string.kw_tab_back, Toast.LENGTH_SHORT).show();
		} else {// 两次按键不大于1000毫秒，退出程序
			finish();
		}
	}

	



	/**
	 * Keeps the page dots in step with the carousel: the selected page's dot gets the selected
	 * drawable and every other dot gets the unselected one.
	 */
	private class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int pos) {
			for (int i = 0; i < imageViews.length; i++) {
				imageViews[pos]
						.setBackgroundResource(R.drawable.kw_shoueadvpoint_select);
				if (pos != i) {
					imageViews[i]
							.setBackgroundResource(
							R.drawable.kw_shouyeadvpiont_unselect);
				}
			}
		}

	}

	/*
	 * 自定义异步任务 子多线程获取服务器数据
	 */
	private class MyASyncTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Chooses the request in doInBackground and the rendering branch in onPostExecute. A flag
		 * that matches no case fetches and renders nothing.
		 */
		int flag = 0;

		public MyASyncTask(int flag) {
			this.flag = flag;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a background thread. Each case only writes one shared field, which
			// onPostExecute reads later on the main thread.
			switch (flag) {
			case MyContants.SHOUYELOADRECOMMENDLISTTAG:
				isloading = true;
				// The current page buffer is cleared and then replaced by the fetched list, so
				// myApps1 always holds just the latest page.
				myApps1.clear();
				myApps1 = mytool.getAppList("recommend?page="
						+ page + "&pageSize=" + pageSize);
				break;
			case MyContants.SHOUYELOADRECOMMENDADVITEMTAG:// app信息
				app = mytool.getApplication("http://app.store.example/app/application/get/"
						+ appId,downloadService);
				break;
			case MyContants.SHOUYELOADRECOMMENDEVERYDAY:
				// Asks for a single item; only the first element is shown.
				myApps2 = mytool.getAppList("required?page=0&pageSize=1");
				break;
			case MyContants.SHOUYELOADRECOMMENDADVTAG:
				adViewpagerItems = mytool.getGalleryList("recommend");// 广告加载
				break;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread, so views and myApps can be changed safely here.
			super.onPostExecute(result);
			switch (flag) {
			case MyContants.SHOUYELOADRECOMMENDLISTTAG:
				// The page is appended here on the main thread, where the grid reads myApps.
				// ViewIndex maps an app id to its position in myApps. It is rebuilt over the whole
				// list after each append, so positions from earlier pages stay correct.
				if (myApps1.size() > 0) {
					for (int i = 0; i < myApps1.size(); i++) {
						myApps.add(myApps1.get(i));
					}
					for (int i = 0; i < myApps.size(); i++) {
						ViewIndex.put(myApps.get(i).getId(), i);
					}
				}
				if (progressBarll.getVisibility() != View.GONE) {
					progressBarll.setVisibility(View.GONE);
				}
				// An empty first page without a network error shows the load-failed toast and a
				// refresh hint.
				if (myApps.size() == 0 && page == 0
						&& MyJSONUtil.codeGet != MyContants.NETWORKERRO) {
					isLast = false;
					Toast.makeText(Shouye.this,
							R.string.kw_shouye_loadfaild,
							Toast.LENGTH_SHORT).show();
					textViewLoading.setText(R.string.kw_shouye_refresh);
				} else if (MyJSONUtil.codeGet == MyContants.NETWORKERRO) {
					Toast.makeText(
							Shouye.this,
							R.string.kw_shouye_networkerro,
							Toast.LENGTH_SHORT).show();
					textViewLoading
							.setText(R.string.kw_shouye_refresh);
				} else {
					// The adapter is made on the first successful result and holds myApps itself,
					// so later appends only need notifyDataSetChanged.
					if (gridViewAdapter == null) {
						gridViewAdapter = new MyGridViewAdapter(
								myApps, Shouye.this,imageLoader,downloadService,mytool);
						gridView.setAdapter(gridViewAdapter);
						textViewLoading.setVisibility(View.GONE);
					} else {
						if (isLast == false) {
							gridViewAdapter.notifyDataSetChanged();
							textViewLoading.setVisibility(View.GONE);
						}
					}

					// A later page that comes back empty on a successful request marks the end.
					// The next time the bottom is reached, the no-more text is shown.
					if (page != 0 && myApps1.size() == 0
							&& MyJSONUtil.codeGet == MyContants.NETWORKSUC) {
						isLast = true;
					}
				}
				// Cleared after every list result, failures included, so the scroll listener can
				// request again.
				isloading = false;
				break;
			case MyContants.SHOUYELOADRECOMMENDADVITEMTAG:
				// A failed lookup only shows a toast; AppInfoActivity opens only when an app was
				// returned.
				if (app == null) {
					Toast.makeText(Shouye.this,
							R.string.kw_shouye_loading,
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(Shouye.this,
							AppInfoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("myapp", app);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				progressBarll.setVisibility(View.GONE);
				break;
			case MyContants.SHOUYELOADRECOMMENDEVERYDAY:// 每日推荐
				// networkisok becomes false on a network error, or on a non-success code with
				// nothing returned. It becomes true only when an item is shown.
				if (MyJSONUtil.codeGet == MyContants.NETWORKERRO) {
					networkisok = false;
					Toast.makeText(
							Shouye.this,
							R.string.kw_shouye_loadfaild,
							Toast.LENGTH_SHORT).show();
				} else if (MyJSONUtil.codeGet != MyContants.NETWORKSUC && myApps2.size() == 0) {
					networkisok = false;
					Toast.makeText(
							Shouye.this,
							R.string.kw_shouye_loadfaild,
							Toast.LENGTH_SHORT).show();
				} else {
					if (myApps2.size() != 0) {
						networkisok = true;
						everydayrecommend.setVisibility(View.VISIBLE);
						app2 = myApps2.get(0);
						everydayname.setText(app2.getName());
						everydaydownloadsize
								.setText(getString(R.string.kw_appinfo_downloadsize)
										+ app2.getStrdownloadSize());
						everydaypacakagesize
								.setText(getString(R.string.kw_appinfo_pacakagesize)
										+ app2.getStrpackageSize());
						imageLoader.displayImage(app2.getIcon(),
								everydayicon);
					}

				}
				break;
			case MyContants.SHOUYELOADRECOMMENDADVTAG:// 广告
				if (MyJSONUtil.codeGet == MyContants.NETWORKERRO) {
					networkisok = false;
					Toast.makeText(
							Shouye.this,
							R.string.kw_shouye_networkerro,
							Toast.LENGTH_SHORT).show();
					textViewLoading
							.setText(R.string.kw_shouye_refresh);

				} else {
					// The tag row is made visible only here, when at least one ad has loaded.
					if (adViewpagerItems.size() > 0) {
						horizontalListView.setVisibility(View.VISIBLE);
						networkisok = true;
						viewpagerAdapter = new MyViewpagerAdapter(
								Shouye.this, adViewpagerItems, imageLoader);
						viewPager.setAdapter(viewpagerAdapter);// 设置ViewPaget的适配器
						// 滚动时调用的回调接口
						viewPager.setOnPageChangeListener(new GuidePageChangeListener());
						// A rerun from the bottom-scroll retry replaces the earlier carousel: its
						// timer stops and its dots are removed.
						if (timer != null) {
							timer.cancel();
						}
						pointgroup.removeAllViews();
						// The task runs on the Timer's thread, so it only posts the page index to
						// the handler, which changes the ViewPager on the main thread.
						task = new TimerTask() {

							@Override
							public void run() {
								// The counter runs over the page indices 0..size-1 and then wraps,
								// e.g. with 3 ads it sends 1, 2, 0, 1, …
								if (i == adViewpagerItems.size() - 1) {
									i = 0;
								} else {
									i++;
								}
								handler.sendEmptyMessage(i);
							}
						};

						// One dot per ad; the first dot starts selected to match page 0.
						imageViews = new ImageView[adViewpagerItems.size()];
						/*
						 * 动态的将小圆点加载到LinearLayout里面
						 */
						for (int i = 0; i < adViewpagerItems.size(); i++) {
							imageView = new ImageView(Shouye.this);
							// 5 pixels of padding on each side spaces the dots apart.
							imageView.setPadding(5, 5, 5, 5);
							imageViews[i] = imageView;
							if (i == 0) {
								imageViews[i]
										.setBackgroundResource(R.drawable.kw_shoueadvpoint_select);
							} else {
								imageViews[i]
										.setBackgroundResource(R.drawable.kw_shouyeadvpiont_unselect);
							}
							pointgroup.addView(imageViews[i]);
						}
						// A daemon timer whose first tick comes 3000 ms after scheduling and then
						// every 3000 ms.
						timer = new Timer(true);
						timer.schedule(task, 3000, 3000);
					}
				}
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the carousel timer so it posts no more messages after the activity is gone.
		if (timer != null && task != null) {
			timer.cancel();
			task.cancel();
		}

		// The receiver was registered under two filters; one unregister call removes it from both.
		unregisterReceiver(myReceiver);
		// Undoes the bind made in onCreate.
		getApplicationContext().unbindService(serviceConnection);
		// Closes the adapter's db only when the grid adapter was ever created.
		if (gridViewAdapter != null) {
			gridViewAdapter.db.close();
		}
		// Unregisters the receiver that mytool holds.
		unregisterReceiver(mytool.recevierTool);
	}

	/**
	 * Builds each tag cell from the arrays filled in inittag. getItem returns null and ids are 0,
	 * so clicks read myTags by position.
	 */
	class MyTagsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return myTags.length;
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

			View mTagsView = LayoutInflater.from(Shouye.this).inflate(
					R.layout.kw_mytag_item, null);
			RelativeLayout tagre = (RelativeLayout) mTagsView
					.findViewById(R.id.kw_shouye_tagre);
			ImageView tagimag = (ImageView) mTagsView
					.findViewById(R.id.kw_shouye_tagiv);
			TextView tagtvname = (TextView) mTagsView
					.findViewById(R.id.kw_shouye_tagtv);
			// The icon comes from tagsimageid, and the cell background comes from the MyTag at the
			// same index.
			tagimag.setBackgroundResource(tagsimageid[position]);
			tagre.setBackgroundResource(myTags[position].getTagbg());
			tagtvname.setText(myTags[position].getName());
			return mTagsView;
		}
	}

	/**
	 * Created on the main thread, so handleMessage runs there. msg.what carries the page index
	 * sent by the carousel timer.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			viewPager.setCurrentItem(msg.what);
		};
	};

	/*
	 * 广告的适配器
	 */
	public class MyViewpagerAdapter extends PagerAdapter {
		ArrayList<MyAdViewpagerItem> viewpagerItems;
		ImageLoader imageLoader;
		private LayoutInflater inflater;
		Context context;

		DisplayImageOptions options;

		public MyViewpagerAdapter(Context context,
				ArrayList<MyAdViewpagerItem> viewpagerItems,
				ImageLoader imageLoader) {
			this.viewpagerItems = viewpagerItems;
			this.imageLoader = imageLoader;
			inflater = ((Activity) context).getLayoutInflater();
			// Images are cached in memory, rotated according to their EXIF data, and faded in over
			// 300 ms.
			options = new DisplayImageOptions.Builder().cacheInMemory(true)
					.considerExifParams(true)
					.displayer(new FadeInBitmapDisplayer(300)).build();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return viewpagerItems.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int position) {

			// Inflated without attaching so the page can be added at index 0 below, then returned
			// as the page's key object.
			View imageLayout = inflater.inflate(R.layout.kw_shouye_advitem,
					view, false);
			ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.kw_shouye_advitemimag);
			imageLoader.displayImage(viewpagerItems.get(position).getImage(),
					imageView, options);
			imageLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// appId must be set before the task starts, because doInBackground reads it to
					// build the lookup request.
					appId = viewpagerItems.get(position).getId();
					new MyASyncTask(MyContants.SHOUYELOADRECOMMENDADVITEMTAG).execute();
					progressBarll.setVisibility(View.VISIBLE);
				}
			});

			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so a view matches its key only when
			// both are the same object.
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}
	}
	/**
	 * Holds a grid cell's download button and size text, so later broadcasts for the same app skip
	 * findViewById.
	 */
	private class Viewholder extends View {
		Button downbt;
		ProgressBar process;
		TextView sizetv;
		public Viewholder(Context context) {
			super(context);
		}
	}

	// 接收广播的接收者
	private class MyReceiver extends BroadcastReceiver {
		/**
		 * Every action is checked on its own. Download and package events change both app2 and the
		 * matching grid cell.
		 */
		public void onReceive(Context context, Intent intent) {
			// Progress broadcasts are received but change nothing here.
			if (intent.getAction().equals("com.store.kw.PR")) {// 下载进度的接受
			}
			if (intent.getAction().equals("com.store.kw.START")) {
				// 10000000 is the default when the appId extra is missing, and the checks below
				// treat it as no app.
				int startId = intent.getIntExtra("appId", 10000000);
				if (app2 != null && startId == app2.getId()) {
					app2.setState(MyContants.DOWNLOADING);
				}
				// START marks the app as downloading. Only ids present in ViewIndex touch the
				// grid.
				if (startId != 10000000 && ViewIndex != null
						&& ViewIndex.size() > 0) {
					if (ViewIndex.get(startId) != null) {
						int index = ViewIndex.get(startId);
						Viewholder holder = ViewMap.get(startId);
						if (holder == null) {
							// The cell is looked up by the app's index. When no child view exists
							// there, neither the button nor the state in myApps changes.
							View ivew = gridView.getChildAt(index);
							if (ivew != null) {
								holder = new Viewholder(
										Shouye.this);
								holder.downbt = (Button) ivew
										.findViewById(R.id.kw_shouye_gridviewdownload);
								holder.sizetv = (TextView) ivew
										.findViewById(R.id.kw_shouye_griviewpasize);
								ViewMap.put(startId, holder);
								holder.downbt
										.setBackgroundResource(
												R.drawable.downloading);
								// 更改适配器中的状态
								myApps.get(index).setState(MyContants.DOWNLOADING);
							}
						} else {
							holder.downbt
									.setBackgroundResource(R.drawable.downloading);
							// 更改适配器中的状态
							myApps.get(index).setState(MyContants.DOWNLOADING);
						}
					}
				}
			}
			if (intent.getAction().equals("com.store.kw.STORP")) {
				// STORP marks the app as paused, which shows the continue drawable and sets the
				// CONTINUDOWANLOAD state.
				int stopid = intent.getIntExtra("appId", 10000000);
				if (app2 != null && stopid == app2.getId()) {
					app2.setState(MyContants.CONTINUDOWANLOAD);
				}
				if (stopid != 10000000 && ViewIndex != null
						&& ViewIndex.size() > 0) {
					if (ViewIndex.get(stopid) != null) {
						int index = ViewIndex.get(stopid);
						Viewholder holder = ViewMap.get(stopid);
						if (holder == null) {
							View ivew = gridView.getChildAt(index);
							if (ivew != null) {
								holder = new Viewholder(
										Shouye.this);
								holder.downbt = (Button) ivew
										.findViewById(R.id.kw_shouye_gridviewdownload);
								holder.sizetv = (TextView) ivew
										.findViewById(R.id.kw_shouye_griviewpasize);
								ViewMap.put(stopid, holder);
								holder.downbt
										.setBackgroundResource(R.drawable.continiu);
								// 更改适配器中的状态
								myApps.get(index).setState(MyContants.CONTINUDOWANLOAD);
							}
						} else {
							holder.downbt
									.setBackgroundResource(R.drawable.continiu);
							// 更改适配器中的状态
							myApps.get(index).setState(MyContants.CONTINUDOWANLOAD);
						}

					}
				}
			}
			if (intent.getAction().equals("com.store.kw.OVER")) {// 下载完成的接收
				// OVER marks the download as finished and ready to install, both on the button and
				// in myApps.
				int overid = intent.getIntExtra("appId", 10000000);
				if (app2 != null && overid == app2.getId()) {
					app2.setState(MyContants.INSTALL);
				}
				if (overid != 10000000 && ViewIndex != null
						&& ViewIndex.size() > 0) {
					if (ViewIndex.get(overid) != null) {
						int index = ViewIndex.get(overid);
						Viewholder holder = ViewMap.get(overid);
						if (holder == null) {
							View ivew = gridView.getChildAt(index);
							if (ivew != null) {
								holder = new Viewholder(
										Shouye.this);
								holder.downbt = (Button) ivew
										.findViewById(R.id.kw_shouye_gridviewdownload);
								holder.sizetv = (TextView) ivew
										.findViewById(R.id.kw_shouye_griviewpasize);
								ViewMap.put(overid, holder);
								holder.downbt
										.setBackgroundResource(R.drawable.install);
								// 更改适配器中的状态
								myApps.get(index).setState(MyContants.INSTALL);
							}
						} else {
							holder.downbt
									.setBackgroundResource(R.drawable.install);
							// 更改适配器中的状态
							myApps.get(index).setState(MyContants.INSTALL);
						}

					}
				}
			}
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				int openid = 10000000;
				String data = intent.getDataString();
				// The data string has the form package:<name>, and the 8-character "package:"
				// prefix is cut off. For example, "package:com.a.b" becomes "com.a.b".
				String packagename = data.substring(8, data.length());
				// The first app in myApps whose package name matches gives the id. With no match,
				// openid keeps the sentinel and the grid is untouched.
				for (int i = 0; i < myApps.size(); i++) {
					if (myApps.get(i).getPackageName().equals(packagename)) {
						openid = myApps.get(i).getId();
						break;
					}
				}
				if (app2 != null && openid == app2.getId()) {
					app2.setState(MyContants.OPEN);
				}
				// An installed app switches to the open state and the open drawable.
				if (openid != 10000000 && ViewIndex != null
						&& ViewIndex.size() > 0) {
					if (ViewIndex.get(openid) != null) {
						int index = ViewIndex.get(openid);
						Viewholder holder = ViewMap.get(openid);
						if (holder == null) {
							View ivew = gridView.getChildAt(index);
							if (ivew != null) {
								holder = new Viewholder(
										Shouye.this);
								holder.downbt = (Button) ivew
										.findViewById(R.id.kw_shouye_gridviewdownload);
								holder.sizetv = (TextView) ivew
										.findViewById(R.id.kw_shouye_griviewpasize);
								ViewMap.put(openid, holder);
								holder.downbt
										.setBackgroundResource(R.drawable.open);
								// 更改适配器中的状态
								myApps.get(index).setState(MyContants.OPEN);
							}
						} else {
							holder.downbt
									.setBackgroundResource(R.drawable.open);
							// 更改适配器中的状态
							myApps.get(index).setState(MyContants.OPEN);
						}

					}
				}
				// When this saved setting equals "开", the APK stored under KwDownload for the
				// installed package is deleted.
				String ss = SPUtil.loadData(Shouye.this,
						"isdelete", "isdelete");
				if (ss.equals("开")) {
					File file = new File(Environment
							.getExternalStorageDirectory().getPath()
							+ "/KwDownload/" + packagename + ".apk");
					if (file.exists()) {
						file.delete();
					}
				}

			}
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
				int uninstall = 10000000;
				String data = intent.getDataString();
				// Same prefix removal as for installs, here for the package that was removed.
				String packagename = data.substring(8, data.length());
				for (int i = 0; i < myApps.size(); i++) {
					if (myApps.get(i).getPackageName().equals(packagename)) {
						uninstall = myApps.get(i).getId();
						break;
					}
				}
				if (app2 != null && uninstall == app2.getId()) {
					app2.setState(MyContants.DOWNLOAD);
				}
				// A removed app goes back to the download state and the download drawable.
				if (uninstall != 10000000 && ViewIndex != null
						&& ViewIndex.size() > 0) {
					if (ViewIndex.get(uninstall) != null) {
						int index = ViewIndex.get(uninstall);
						Viewholder holder = ViewMap.get(uninstall);
						if (holder == null) {
							View ivew = gridView.getChildAt(index);
							if (ivew != null) {
								holder = new Viewholder(
										Shouye.this);
								holder.downbt = (Button) ivew
										.findViewById(R.id.kw_shouye_gridviewdownload);
								holder.sizetv = (TextView) ivew
										.findViewById(R.id.kw_shouye_griviewpasize);
								ViewMap.put(uninstall, holder);
								holder.downbt
										.setBackgroundResource(R.drawable.download);
								// 更改适配器中的状态
								myApps.get(index).setState(MyContants.DOWNLOAD);
							}
						} else {
							holder.downbt
									.setBackgroundResource(R.drawable.download);
							// 更改适配器中的状态
							myApps.get(index).setState(MyContants.DOWNLOAD);
						}

					}
				}
			}

		}
	}

}
