/*
 * Runs a game store home screen with an auto-rotating ad banner, two fixed ad images, and a list
 * of apps that grows a page at a time when the user lifts a finger at the bottom of the scroll
 * view. MyASyncTask calls the mytool fetches off the main thread, picking ad list, list page or
 * single app by its flag, and applies each result in onPostExecute on the main thread. A TimerTask
 * advances a shared counter and hands it to handler, which moves the pager. MyReceiverFive turns
 * download and package broadcasts into button text and model state for visible rows, finding rows
 * through ViewIndex and caching them in ViewMap. onDestroy cancels the timer, unregisters the
 * receivers, unbinds the service and closes the adapter's db.
 */
package com.zensarix.waves.store;

import android.annotation.SuppressLint;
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
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talsaren.store.R;
import com.talsaren.store.kwadapter.ShouyeindexTablistviewAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zensarix.waves.kwdownloadservice.MyDownloadService;
import com.zensarix.waves.kwdownloadservice.MyDownloadService.GetBinder;
import com.store.kwconstants.MyContants;
import com.store.kwappmodel.MyAdViewpagerItem;
import com.store.kwappmodel.MyApp;
import com.store.kwutil.MyJSONUtil;
import com.store.kwutil.Mytool;
import com.store.kwutil.Utility;
import com.store.kwview.CustomerScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps all screen state in package-private fields shared by its inner task, pager adapter,
 * receiver and timer; the HandlerLeak suppression covers the anonymous Handler field further down.
 */
@SuppressLint("HandlerLeak") 
public class FiveActivity extends FragmentActivity {
	Mytool mytool;
	ImageView adv1, adv2;
	ViewPager viewPager;
	ViewGroup pointgroup;
	ArrayList<MyAdViewpagerItem> adViewpagerItems;
	MyViewpagerAdapter viewpagerAdapter;
	ImageView[] imageViews;
	ImageView imageView;
	TextView textViewLoading;
	LinearLayout progressBarll;
	CustomerScrollView myscrollView;
	ListView listview;
	private ShouyeindexTablistviewAdapter myTablistviewAdapter;
	/**
	 * Maps an app id to its position in myApps; it is rebuilt after each loaded page and read by
	 * the receiver to find a row.
	 */
	Map<Integer, Integer> ViewIndex;
	/**
	 * Caches, per app id, the row views the receiver has already looked up, so later broadcasts
	 * for the same app skip findViewById.
	 */
	Map<Integer, ViewholderFive> ViewMap;
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Every app loaded so far, in display order; the list adapter is built on this list, so rows
	 * grow as pages are appended.
	 */
	ArrayList<MyApp> myApps;
	/**
	 * Holds only the batch from the latest page request; its size tells the scroll handler whether
	 * to advance page and tells onPostExecute whether the end was reached.
	 */
	ArrayList<MyApp> myApps1;
	/**
	 * i is the banner page counter the timer advances; page is the zero-based page number sent in
	 * the list query, with pageSize rows per request.
	 */
	int i = 0, page, pageSize = MyContants.PAGESIZE;
	Timer timer;
	TimerTask task;
	/**
	 * isLast stops page requests once a later page came back empty; isloading blocks a second page
	 * request while one runs; networkisok turns false on an ad-fetch network error, which makes
	 * the next bottom touch retry the first load.
	 */
	boolean isLast, isloading, networkisok = true;
	/**
	 * Holds the id of the app a flag-2 task fetches; each click handler sets it just before
	 * starting the task, and the result lands in app.
	 */
	int appId;
	MyApp app;
	String myTag = "首页————";
	/**
	 * Holds the time in milliseconds of the last back press that showed the exit toast.
	 */
	long firstTime = 0;
	MyReceiverFive myReceiver;
	private Intent serviceIntent;
	private MyDownloadService downloadService;
	private ServiceConnection serviceConnection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加载手机配置文件
		Resources res = super.getResources();
		// A fresh Configuration set to defaults is pushed into the resources before
		// setContentView, so the layout is inflated against those defaults.
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		setContentView(R.layout.five);
		mytool = new Mytool(this);
		findView();
		// 接收广播
		myReceiver = new MyReceiverFive();
		// Custom actions get their own filter without a data scheme, because a filter that names a
		// scheme matches only intents carrying data, and these plain action broadcasts would miss
		// it.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.store.kw.PR");
		intentFilter.addAction("com.store.kw.STORP");
		intentFilter.addAction("com.store.kw.START");
		intentFilter.addAction("com.store.kw.OVER");
		// Package install and removal broadcasts carry a package: URI, so this filter must declare
		// that scheme to match them.
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.PACKAGE_ADDED");
		filter.addAction("android.intent.action.PACKAGE_REMOVED");
		filter.addDataScheme("package");
		// The same receiver is registered once per filter; the single unregisterReceiver call in
		// onDestroy removes both registrations.
		registerReceiver(myReceiver, filter);
		registerReceiver(myReceiver, intentFilter);
		myApps = new ArrayList<MyApp>();
		myApps1 = new ArrayList<MyApp>();
		ViewIndex = new HashMap<Integer, Integer>();
		ViewMap = new HashMap<Integer, FiveActivity.ViewholderFive>();
		// 获取广告图广告图
		new MyASyncTask(4).execute();
		// Loads the first list page, since page is still 0 here.
		new MyASyncTask(1).execute();
		// 开启服务
		serviceConnection = new ServiceConnection() {

			public void onServiceDisconnected(ComponentName name) {
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				// downloadService stays null until this callback runs; the list adapter and the
				// flag-2 fetch take whatever value it holds at that moment.
				downloadService = ((GetBinder) service).getService();
			}
		};
		serviceIntent = new Intent();
		serviceIntent.setAction("com.zensarix.waves.action.DOWNLOADSERVICE").setPackage(getPackageName());
		// Bound through the application context, so the binding is not tied to this activity;
		// onDestroy unbinds it. startService below keeps the service running on its own as well.
		getApplicationContext().bindService(serviceIntent, serviceConnection,
				BIND_AUTO_CREATE);
		Intent intent = new Intent(this, MyDownloadService.class);
		this.startService(intent);
	}

	@SuppressWarnings("deprecation")
	void findView() {
		adv1 = (ImageView) findViewById(R.id.kw_five_adv1);
		adv2 = (ImageView) findViewById(R.id.kw_five_adv2);
		viewPager = (ViewPager) findViewById(R.id.kw_five_adv);
		pointgroup = (ViewGroup) findViewById(R.id.kw_five_advpoint);
		myscrollView = (CustomerScrollView) findViewById(R.id.kw_five_scro);
		listview = (ListView) findViewById(R.id.kw_five_listview);
		textViewLoading = (TextView) findViewById(R.id.kw_five_loading);
		progressBarll = (LinearLayout) findViewById(R.id.kw_five_loadingappinfo);
		// The progress row shows from the start and is hidden when the first list result arrives.
		progressBarll.setVisibility(View.VISIBLE);
		// The list is made non-focusable, so it cannot take focus inside the surrounding scroll
		// view.
		listview.setFocusable(false);
		// 两个广告图的点击事件
		adv1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// adv1 shows the last ad item and adv2 the one before it. Both show only once at
				// least two ad items have loaded; until then a click does nothing.
				if (adViewpagerItems == null || adViewpagerItems.size() < 2) {
					return;
				}
				appId = adViewpagerItems.get(adViewpagerItems.size() - 1).getId();
				// The flag-2 task's onPostExecute opens the detail screen and hides the progress
				// row shown next.
				new MyASyncTask(2).execute();
				progressBarll.setVisibility(View.VISIBLE);
			}
		});
		adv2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (adViewpagerItems == null || adViewpagerItems.size() < 2) {
					return;
				}
				// Uses the second-to-last ad item, the one whose image is loaded into adv2.
				appId = adViewpagerItems.get(adViewpagerItems.size() - 2).getId();
				new MyASyncTask(2).execute();
				progressBarll.setVisibility(View.VISIBLE);
			}
		});
		myscrollView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					// The bottom test is content height at most the visible height plus the scroll
					// offset; with content 2000 px, view 800 px and scrollY 1200, 2000 <= 2000
					// counts as the bottom.
					if (myscrollView.getChildAt(0).getMeasuredHeight() <= v
							.getHeight() + v.getScrollY()) {
						if (isLast) {
							textViewLoading.setText(R.string.kw_shouye_nomore);
							textViewLoading.setVisibility(View.VISIBLE);
						} else if (networkisok != true && page == 0) {
							progressBarll.setVisibility(View.VISIBLE);
							new MyASyncTask(4).execute();
							new MyASyncTask(1).execute();
						} else {
							if (!isloading) {
								textViewLoading
										.setText(R.string.kw_shouye_loading);
								textViewLoading.setVisibility(View.VISIBLE);
								// page advances only if the last batch had rows, so an empty or
								// failed batch is requested again at the same page.
								if (myApps1.size() > 0) {
									page++;
								}
								// The flag is set before execute, so a second touch during the
								// request is ignored.
								isloading = true;
								new MyASyncTask(1).execute();
							}
						}
					}
					break;

				default:
					break;
				}
				// Returning false lets the scroll view handle the touch and keep scrolling.
				return false;
			}
		});
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(FiveActivity.this,
						AppInfoActivity.class);
				Bundle bundle = new Bundle();
				// Positions match myApps because the adapter is built on that list.
				bundle.putSerializable("myapp", myApps.get(position));
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}
	@Override
	public void onBackPressed() {
		// Two presses within one second finish the activity. A press at 5000 ms after one at 0
		// shows the toast and records 5000; a press at 5600 ms, 600 ms later, finishes.
		long secondTime = System.currentTimeMillis();
		if (secondTime - firstTime > 1000) {
			firstTime = secondTime;
			Toast.makeText(this, R.string.kw_tab_back,
					Toast.LENGTH_SHORT).show();
		} else {
			this.finish();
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
		// 关闭定时器
		if (timer != null && task != null) {
			timer.cancel();
			task.cancel();
		}
		unregisterReceiver(myReceiver);
		// 解除绑定的下载服务
		getApplicationContext().unbindService(serviceConnection);
		// 关闭数据库
		if (myTablistviewAdapter != null) {
			// The adapter holds a db handle, which is closed only if the adapter was ever created.
			myTablistviewAdapter.db.close();
		}
		this.unregisterReceiver(mytool.recevierTool);
	}

	/**
	 * 页面改变事件
	 * 
	 */
	private class GuidePageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int pos) {
			// Marks the dot at pos as selected and every other dot as unselected; imageViews has
			// one dot per pager page.
			for (int i = 0; i < imageViews.length; i++) {
				imageViews[pos]
						.setBackgroundResource(R.drawable.kw_shoueadvpoint_select);
				if (pos != i) {
					imageViews[i]
							.setBackgroundResource(R.drawable.kw_shouyeadvpiont_unselect);
				}
			}
		}
	}

	/**
	 * 异步任务
	 * 
	 */
	private class MyASyncTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Selects the job: 1 fetches the next list page, 2 fetches the app with appId, and 4
		 * fetches the ad items.
		 */
		int flag = 0;

		public MyASyncTask(int flag) {
			this.flag = flag;
		}

		@Override
		protected Void doInBackground(Void... params) {
			switch (flag) {
			case 2:
				app = mytool.getApplication("http://app.appstore.example/app/application/get/" + appId,downloadService);
				break;
			case 4:
				// All ad items but the last two fill the pager; the last two go to adv1 and adv2.
				adViewpagerItems = mytool.getGalleryList("game");
				break;
			case 1:
				// The flag is set again here because the initial and retry loads start without the
				// scroll handler setting it.
				isloading = true;
				myApps1.clear();
				// The request result replaces myApps1. onPostExecute then appends the batch to myApps,
				// which holds every page loaded so far.
				myApps1 = mytool.getAppList("game?page=" + page + "&pageSize="+ pageSize);
				break;

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			switch (flag) {
			case 1:
				// Appended on the main thread, where the list reads myApps and ViewIndex.
				if (myApps1.size() > 0) {
					for (int i = 0; i < myApps1.size(); i++) {
						myApps.add(myApps1.get(i));
					}
					// ViewIndex is rebuilt over the whole list after each batch; a duplicate id
					// keeps the later position.
					for (int j = 0; j < myApps.size(); j++) {
						ViewIndex.put(myApps.get(j).getId(), j);
					}
				}
				if (progressBarll.getVisibility() != View.GONE) {
					progressBarll.setVisibility(View.GONE);
				}
				// An empty first page without a network error counts as a failed load; isLast is
				// cleared so the next bottom touch asks for page 0 again.
				if (myApps.size() == 0 && page == 0&& MyJSONUtil.codeGet!=MyContants.NETWORKERRO) {
					isLast = false;
					Toast.makeText(FiveActivity.this,R.string.kw_shouye_loadfaild, Toast.LENGTH_SHORT).show();
					textViewLoading.setText(R.string.kw_shouye_refresh);
				} else if(MyJSONUtil.codeGet==MyContants.NETWORKERRO){
					Toast.makeText(FiveActivity.this,R.string.kw_shouye_networkerro, Toast.LENGTH_SHORT).show();
					textViewLoading.setText(R.string.kw_shouye_refresh);
				}else {
					// The adapter is created once, on the first good result; later pages only
					// notify it, since it already holds myApps.
					if (myTablistviewAdapter == null) {
						myTablistviewAdapter = new ShouyeindexTablistviewAdapter(myApps, FiveActivity.this,imageLoader, downloadService,false,mytool);
						listview.setAdapter(myTablistviewAdapter);
						Utility.setListViewHeightBasedOnChildren(listview);
						textViewLoading.setVisibility(View.GONE);
					} else {
						if (!isLast) {
							myTablistviewAdapter.notifyDataSetChanged();
							Utility.setListViewHeightBasedOnChildren(listview);
							textViewLoading.setVisibility(View.GONE);
						}
					}
					// The end is reached when a page after the first returns no rows with a
					// success status; from then on the bottom touch only shows the no-more text.
					if (page != 0 && myApps1.size() == 0&& MyJSONUtil.codeGet==MyContants.NETWORKSUC) {
						isLast = true;
					}

				}
				// The flag is cleared on every path, so the next bottom touch can request again.
				isloading = false;
				break;
			case 2:
				// A null result shows a toast and opens nothing; the progress row is hidden either
				// way.
				if (app == null) {
					Toast.makeText(FiveActivity.this,R.string.kw_shouye_loading, Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(FiveActivity.this,
							AppInfoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("myapp", app);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				progressBarll.setVisibility(View.GONE);
				break;
			case 4:
				// Clearing networkisok makes the next bottom touch at page 0 retry both fetches.
				if(MyJSONUtil.codeGet==MyContants.NETWORKERRO){
					networkisok = false;
					Toast.makeText(FiveActivity.this,R.string.kw_shouye_networkerro, Toast.LENGTH_SHORT).show();
					textViewLoading.setText(R.string.kw_shouye_refresh);
				} else {
					// More than one item is needed; with 5 items the pager gets 3 pages, adv1
					// shows item 4 and adv2 shows item 3.
					if (adViewpagerItems.size() > 1) {
						networkisok = true;
						viewpagerAdapter = new MyViewpagerAdapter(FiveActivity.this, adViewpagerItems, imageLoader);
						viewPager.setAdapter(viewpagerAdapter);
						viewPager.setOnPageChangeListener(new GuidePageChangeListener());
						// The task runs on the Timer's thread, so it only computes the next index
						// and hands it to handler, which moves the pager on the main thread.
						task = new TimerTask() {

							public void run() {
								// i counts over the pager's pages (the item count minus the two
								// fixed ads) and then back to 0. With 5 items the values run 0 through 2.
								if (i == adViewpagerItems.size() - 3) {
									i = 0;
								} else {
									i++;
								}
								handler.sendEmptyMessage(i);
							}
						};
						// Creates one dot per pager page, with the first marked selected to match
						// the pager's starting position.
						imageViews = new ImageView[adViewpagerItems.size() - 2];
						// This loop's i is a local that shadows the field the timer advances.
						for (int i = 0; i < adViewpagerItems.size() - 2; i++) {
							imageView = new ImageView(FiveActivity.this);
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
						// The timer runs on a daemon thread, with the first tick after 3 seconds
						// and then one every 3 seconds.
						timer = new Timer(true);
						timer.schedule(task, 3000, 3000);
						imageLoader.displayImage(
								adViewpagerItems.get(adViewpagerItems.size() - 1).getImage(),
								adv1);
						imageLoader.displayImage(
								adViewpagerItems.get(adViewpagerItems.size() - 2).getImage(),
								adv2);
					}
				}
				break;
			}

		}
	}

	/**
	 * 广告图适配器
	 * 
	 */
	public class MyViewpagerAdapter extends PagerAdapter {
		Context context;
		ArrayList<MyAdViewpagerItem> viewpagerItems;
		ImageLoader imageLoader;
		private LayoutInflater inflater;
		DisplayImageOptions options;

		@SuppressWarnings("deprecation")
		public MyViewpagerAdapter(Context context,
				ArrayList<MyAdViewpagerItem> viewpagerItems,
				ImageLoader imageLoader) {
			// The adapter keeps the same list object the activity holds, so its items are the ones
			// the click handlers and timer read.
			this.viewpagerItems = viewpagerItems;
			this.imageLoader = imageLoader;
			inflater = ((Activity) context).getLayoutInflater();
			// Images are cached in memory, rotated by their EXIF data and faded in over 300 ms.
			options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.considerExifParams(true)
					.displayer(
							new FadeInBitmapDisplayer(
									300)).build();
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			// The last two items are left for adv1 and adv2; with 5 items there are 3 pages.
			return viewpagerItems.size() - 2;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Each page is inflated fresh and removed again in destroyItem, so no page view is
			// reused.
			View itemView = inflater.inflate(R.layout.kw_shouye_advitem,
					container, false);
			ImageView imageView = (ImageView) itemView
					.findViewById(R.id.kw_shouye_advitemimag);
			imageLoader.displayImage(viewpagerItems.get(position).getImage(),imageView, options);
			itemView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A tap fetches this item's app through a flag-2 task, which opens its detail
					// screen.
					appId = viewpagerItems.get(position).getId();
					new MyASyncTask(2).execute();
					progressBarll.setVisibility(View.VISIBLE);
				}
			});
			// The view itself is returned as the page key, which isViewFromObject compares
			// against.
			container.addView(itemView, 0);
			return itemView;
		}

		@Override
		public boolean isViewFromObject(View v, Object object) {
			return v.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		/**
		 * No pager state is kept: saveState returns null and restoreState ignores its input.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

	}

	/**
	 * 广告图处理定时器
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.what carries the page index from the timer task; this runs on the main thread,
			// where the pager may be changed.
			viewPager.setCurrentItem(msg.what);
		}
	};

	// 接受广播的类
	private class MyReceiverFive extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The progress action's extra is read, but nothing changes here.
			if (intent.getAction().equals("com.store.kw.PR")) {
				intent.getIntExtra("appId", 10000000);
			}
			if (intent.getAction().equals("com.store.kw.START")) {
				// 10000000 is the default when no appId extra is present, and marks that case as
				// nothing to do.
				int startid = intent.getIntExtra("appId", 10000000);
				if (startid != 10000000) {
					if (ViewIndex != null && ViewIndex.size() > 0) {
						if (ViewIndex.get(startid) != null) {
							int index = ViewIndex.get(startid);
							// Only a row currently on screen is touched; for rows off screen
							// neither the button nor the model state changes.
							if (listview.getFirstVisiblePosition() <= index
									&& index <= listview
											.getLastVisiblePosition()) {
								ViewholderFive holderFive = ViewMap.get(startid);
								if (holderFive == null) {
									// ListView children are indexed from the first visible row:
									// with first visible 4 and index 6, this is child 2.
									View v = listview.getChildAt(index
											- listview.getFirstVisiblePosition());
									if (v != null) {
										holderFive = new ViewholderFive(context);
										holderFive.downbt = (TextView) v
												.findViewById(R.id.kw_shouyeindex_itemdownload);
										holderFive.process = (ProgressBar) v
												.findViewById(R.id.kw_shouyeindex_itempro);
										holderFive.sizetv = (TextView) v
												.findViewById(R.id.kw_shouyeindex_itempacakagesize);
										holderFive.downloadsize = (TextView) v
												.findViewById(R.id.kw_shouyeindex_itemdownladsize);
										// The holder is cached by app id, so later broadcasts for
										// this app reuse these views.
										ViewMap.put(startid, holderFive);
										holderFive.downbt.setText(R.string.kw_state_downloading);
										myApps.get(index).setState(MyContants.DOWNLOADING);
									}
								} else {
									holderFive.downbt.setText(R.string.kw_state_downloading);
									myApps.get(index).setState(MyContants.DOWNLOADING);
								}
							}
						}
					}
				}
			}
			// A stopped download makes the button offer to continue, using the same row lookup as
			// START.
			if (intent.getAction().equals("com.store.kw.STORP")) {
				int stopid = intent.getIntExtra("appId", 10000000);
				if (stopid != 10000000) {
					if (ViewIndex != null && ViewIndex.size() > 0) {
						if (ViewIndex.get(stopid) != null) {
							int index = ViewIndex.get(stopid);
							if (listview.getFirstVisiblePosition() <= index
									&& index <= listview
											.getLastVisiblePosition()) {
								ViewholderFive holderFive = ViewMap.get(stopid);
								if (holderFive == null) {
									View v = listview.getChildAt(index
											- listview.getFirstVisiblePosition());
									if (v != null) {
										holderFive = new ViewholderFive(context);
										holderFive.downbt = (TextView) v
												.findViewById(R.id.kw_shouyeindex_itemdownload);
										holderFive.process = (ProgressBar) v
												.findViewById(R.id.kw_shouyeindex_itempro);
										holderFive.sizetv = (TextView) v
												.findViewById(R.id.kw_shouyeindex_itempacakagesize);
										holderFive.downloadsize = (TextView) v
												.findViewById(R.id.kw_shouyeindex_itemdownladsize);
										ViewMap.put(stopid, holderFive);
										holderFive.downbt.setText(R.string.kw_state_continuDownload);
										myApps.get(index).setState(MyContants.CONTINUDOWANLOAD);
									}
								} else {
									holderFive.downbt.setText(R.string.kw_state_continuDownload);
									myApps.get(index).setState(MyContants.CONTINUDOWANLOAD);
								}
							}
						}
					}
				}
			}
			// A finished download makes the button offer install.
			if (intent.getAction().equals("com.store.kw.OVER")) {
				int overid = intent.getIntExtra("appId", 10000000);
				if (overid != 10000000) {
					if (ViewIndex != null && ViewIndex.size() > 0) {
						if (ViewIndex.get(overid) != null) {

							int index = ViewIndex.get(overid);
							if (listview.getFirstVisiblePosition() <= index
									&& index <= listview
											.getLastVisiblePosition()) {
								ViewholderFive holderFive = ViewMap.get(overid);
								if (holderFive == null) {
									View v = listview.getChildAt(index
											- listview.getFirstVisiblePosition());
									if (v != null) {
										holderFive = new ViewholderFive(context);
										holderFive.downbt = (TextView) v
												.findViewById(R.id.kw_shouyeindex_itemdownload);
										holderFive.process = (ProgressBar) v
												.findViewById(R.id.kw_shouyeindex_itempro);
										holderFive.sizetv = (TextView) v
												.findViewById(R.id.kw_shouyeindex_itempacakagesize);
										holderFive.downloadsize = (TextView) v
												.findViewById(R.id.kw_shouyeindex_itemdownladsize);
										ViewMap.put(overid, holderFive);
										holderFive.downbt.setText(R.string.kw_state_install);
										myApps.get(index).setState(MyContants.INSTALL);
									}
								} else {
									holderFive.downbt.setText(R.string.kw_state_install);
									myApps.get(index).setState(MyContants.INSTALL);
								}
							}

						}
					}
				}
			}
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				int openid = 10000000;
				String packageName = intent.getDataString();
				// Drops the 8-character package: prefix of the data URI, leaving the bare package
				// name.
				packageName = packageName.substring(8, packageName.length());
				// Finds the first loaded app with that package; if none matches, openid stays at
				// the sentinel and nothing changes.
				for (int i = 0; i < myApps.size(); i++) {
					if (myApps.get(i).getPackageName().equals(packageName)) {
						openid = myApps.get(i).getId();
						break;
					}
				}
				if (openid != 10000000) {
					if (ViewIndex != null && ViewIndex.size() > 0) {
						if (ViewIndex.get(openid) != null) {

							int index = ViewIndex.get(openid);
							if (listview.getFirstVisiblePosition() <= index
									&& index <= listview
											.getLastVisiblePosition()) {
								ViewholderFive holderFive = ViewMap.get(openid);
								if (holderFive == null) {
									View v = listview.getChildAt(index
											- listview.getFirstVisiblePosition());
									if (v != null) {
										holderFive = new ViewholderFive(context);
										holderFive.downbt = (TextView) v
												.findViewById(R.id.kw_shouyeindex_itemdownload);
										holderFive.process = (ProgressBar) v
												.findViewById(R.id.kw_shouyeindex_itempro);
										holderFive.sizetv = (TextView) v
												.findViewById(R.id.kw_shouyeindex_itempacakagesize);
										holderFive.downloadsize = (TextView) v
												.findViewById(R.id.kw_shouyeindex_itemdownladsize);
										ViewMap.put(openid, holderFive);
										holderFive.downbt.setText(R.string.kw_state_open);
										myApps.get(index).setState(MyContants.OPEN);
									}
								} else {
									holderFive.downbt.setText(R.string.kw_state_open);
									myApps.get(index).setState(MyContants.OPEN);
								}
							}
						}
					}
				}
			}
			// Removing a package sets its row back to offering download.
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
				int uninstall = 10000000;
				String packageName = intent.getDataString();
				packageName = packageName.substring(8, packageName.length());
				for (int i = 0; i < myApps.size(); i++) {
					if (myApps.get(i).getPackageName().equals(packageName)) {
						uninstall = myApps.get(i).getId();
						break;
					}
				}
				if (uninstall != 10000000) {
					if (ViewIndex != null && ViewIndex.size() > 0) {
						if (ViewIndex.get(uninstall) != null) {

							int index = ViewIndex.get(uninstall);
							if (listview.getFirstVisiblePosition() <= index
									&& index <= listview
											.getLastVisiblePosition()) {
								ViewholderFive holderFive = ViewMap.get(uninstall);
								if (holderFive == null) {
									View v = listview.getChildAt(index
											- listview.getFirstVisiblePosition());
									if (v != null) {
										holderFive = new ViewholderFive(context);
										holderFive.downbt = (TextView) v
												.findViewById(R.id.kw_shouyeindex_itemdownload);
										holderFive.process = (ProgressBar) v
												.findViewById(R.id.kw_shouyeindex_itempro);
										holderFive.sizetv = (TextView) v
												.findViewById(R.id.kw_shouyeindex_itempacakagesize);
										holderFive.downloadsize = (TextView) v
												.findViewById(R.id.kw_shouyeindex_itemdownladsize);
										ViewMap.put(uninstall, holderFive);
										holderFive.downbt.setText(R.string.kw_state_download);
										myApps.get(index).setState(MyContants.DOWNLOAD);
									}
								} else {
									holderFive.downbt.setText(R.string.kw_state_download);
									myApps.get(index).setState(MyContants.DOWNLOAD);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Extends View only to hold the four views of one row; in this file it is never drawn or added
	 * to a layout.
	 */
	private class ViewholderFive extends View {
		TextView downbt, sizetv, downloadsize;
		ProgressBar process;

		public ViewholderFive(Context context) {
			super(context);
		}
	}
}
