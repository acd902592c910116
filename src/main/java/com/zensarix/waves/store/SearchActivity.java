/*
 * Shows a store search screen. On open it fetches apps for one of six hot tags, picked at random,
 * and gives them to SearchKeyManager to animate inside searchLayout. Once the user submits a
 * query, it loads result pages in the background with MyAsyncTast, appends each page to applist
 * and shows that list through one shared adapter; scrolling to the bottom loads the next page.
 * Download broadcasts and package add or remove broadcasts change the button text and state of
 * visible rows, using ViewIndexAF to find a row's position and ViewMap to reuse its looked-up
 * widgets. The download service is bound in onCreate and unbound in onDestroy.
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
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsaren.store.R;
import com.talsaren.store.kwadapter.ShouyeindexTablistviewAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zensarix.waves.kwdownloadservice.MyDownloadService;
import com.store.kwconstants.MyContants;
import com.store.kwappmodel.MyApp;
import com.store.kwutil.MyJSONUtil;
import com.store.kwutil.Mytool;
import com.store.kwview.SearchKeyManager;
import com.store.kwview.ViewPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchActivity extends Activity {

	/**
	 * 输入框
	 */
	EditText editText;
	/**
	 * 查询
	 */
	TextView go;
	
	
	/**
	 * 查询列表View的父布局
	 */
	FrameLayout faramLayout;
	/**
	 * Set before the scroll listener starts a next-page task and cleared in onPostExecute of a
	 * search task, so scrolling to the bottom again while a page loads starts no second request.
	 */
	boolean isLoading;
	/**
	 * 查询结果列表View
	 */
	private ListView listView;
	/**
	 * 搜索关键词
	 */
	String src;
	String myTag = "TabAFm-----";
	/** 进度条 */
	private RelativeLayout addapp;
	/** 当前的页数 */
	private int page;
	/** 随机选择的热门标签序号 */
	private int hotTagIndex;
	/** 普通搜索列表 */
	public ArrayList<MyApp> applist;
	/** 普通搜索列表App暂存区 */
	private ArrayList<MyApp> applist1;
	/** 热门app列表App */
	private ArrayList<MyApp> applist2;
	/**
	 * Runs the network fetches (postAppListF), sets up the image loader and owns recevierTool,
	 * which onDestroy unregisters.
	 */
	private Mytool mytool;
	/** 是否查询热门app tag */
	private boolean isTAGS;
	/**
	 * Replaced by a new SearchKeyManager each time a hot-tag load returns at least one app.
	 */
	private SearchKeyManager keyManager;
	/**
	 * Number of results asked for with each search page.
	 */
	private int pageSize = MyContants.PAGESIZE;
	/**
	 * Shared ImageLoader singleton; initialised through mytool in onCreate if not yet inited, then
	 * handed to the adapter.
	 */
	private ImageLoader imageLoader;
	/**
	 * Holds the hot-tag display; hidden once search results arrive. After layout its tag is a
	 * ViewPosition spanning its measured size.
	 */
	public AbsoluteLayout searchLayout;

	/**
	 * 下载的Service
	 */
	private MyDownloadService downloadService;
	/**
	 * 绑定到的Service，也就是downloadService
	 */
	private ServiceConnection serviceConnection;

	/**
	 * 该Activity与其绑定通信的Intent
	 */
	private Intent serviceIntent;
	/**
	 * Created on the first non-empty search page and reused after that. It is built on applist
	 * itself, so appending to applist and calling notifyDataSetChanged refreshes the rows. Its db
	 * is closed in onDestroy.
	 */
	private ShouyeindexTablistviewAdapter myTablistviewAdapter;
	/**
	 * The layout listener in onCreate measures searchLayout only while this is false.
	 */
	private boolean isViewCreated;
	/**
	 * Measured width and height of searchLayout, written by the global layout listener; both stay
	 * 0 until the first layout pass.
	 */
	public int width = 0;
	public int height = 0;

	/**
	 * Registered twice in onCreate, once per filter. The single unregisterReceiver call in
	 * onDestroy removes both registrations.
	 */
	MyReceiverSeach myReceiver;
	int flagIndex;
	/** 查询结果显示View的映射，key为应用ID，value为ViewholderAF */
	Map<Integer, ViewholderAF> ViewMap;
	/** 查询结果的索引，key为应用ID，value为View下标 */
	Map<Integer, Integer> ViewIndexAF;

	/**
	 * The lists must exist before the first task runs, because doInBackground clears applist2, and
	 * before the receivers are registered, because they read applist and the maps.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Resources res = super.getResources();
		// Replaces the resources' configuration with default values before setContentView, so the
		// layout and strings resolve against those defaults rather than the device's current
		// settings.
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		// Must come before setContentView; requesting a window feature after content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.kw_search);

		mytool = new Mytool(this);
		flagIndex = getIntent().getIntExtra("flagIndex", 0);
		ViewIndexAF = new HashMap<Integer, Integer>();
		ViewMap = new HashMap<Integer, ViewholderAF>();
		/** 绑定服务 */
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				downloadService = ((MyDownloadService.GetBinder) service).getService(); // 获取Service对象
			}
		};

		serviceIntent = new Intent();
		// Setting the package makes the intent specific enough for bindService, which rejects
		// implicit service intents on newer platform versions. The bind uses the application
		// context, so onDestroy must unbind through that same context.
		serviceIntent.setAction("com.zensarix.waves.action.DOWNLOADSERVICE").setPackage(getPackageName());
		// 绑定开启此Service
		getApplicationContext().bindService(serviceIntent, serviceConnection,
				Context.BIND_AUTO_CREATE);

		applist = new ArrayList<MyApp>();
		applist1 = new ArrayList<MyApp>();
		applist2 = new ArrayList<MyApp>();
		imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			mytool.initImageLoader(getApplicationContext());
		}
		editText = (EditText) findViewById(R.id.kw_search_et);
		go = (TextView) findViewById(R.id.kw_search_go);
		addapp = (RelativeLayout) findViewById(R.id.kw_search_loading);
		listView = (ListView) findViewById(R.id.kw_search_listview);
		faramLayout = (FrameLayout) findViewById(R.id.kw_search_listviewll);
		searchLayout = (AbsoluteLayout) findViewById(R.id.search_layout);

		// Alpha 50 of 255 leaves the loading overlay's background about one fifth opaque.
		addapp.getBackground().setAlpha(50);
		// Math.random() lies in [0, 1), so the expression lies in [1, 7) and truncates to 1..6,
		// one value per case in doInBackground; for example 0.42 * 6 + 1 = 3.52 gives 3.
		hotTagIndex = (int) (Math.random() * 6 + 1);
		// Makes the first task below load the hot tag rather than run a keyword search.
		isTAGS = true;
		ViewTreeObserver vto = searchLayout.getViewTreeObserver();
			// After layout, the measured size of searchLayout is stored as its tag, as a ViewPosition
			// from (0, 0) to (width, height).
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Nothing in this class sets isViewCreated, so this block runs on every layout
					// pass and the tag always reflects the latest size.
					if(!isViewCreated){
					height = searchLayout.getMeasuredHeight();
					width = searchLayout.getMeasuredWidth();
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					ViewPosition vp = new ViewPosition();
					vp.setStartX(0);
					vp.setStartY(0);
					vp.setEndX(width);
					vp.setEndY(height);
					searchLayout.setTag(vp);
					}
				}
			});

		// First load, in tag mode.
		MyAsyncTast task = new MyAsyncTast();
		task.execute();
		myReceiver = new MyReceiverSeach();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.store.kw.PR");
		intentFilter.addAction("com.store.kw.STORP");
		intentFilter.addAction("com.store.kw.START");
		intentFilter.addAction("com.store.kw.OVER");
		// Package broadcasts carry a package: URI as their data, so they match only a filter that
		// declares that data scheme. That is why they get a separate filter from the custom
		// actions.
		IntentFilter intentFilter1 = new IntentFilter();
		intentFilter1.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter1.addAction(Intent.ACTION_PACKAGE_REMOVED);
		intentFilter1.addDataScheme("package");
		registerReceiver(myReceiver, intentFilter1);
		registerReceiver(myReceiver, intentFilter);
		go.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaves tag mode first, so the task started below runs a keyword search.
				isTAGS = false;
				src = editText.getText().toString();
				// Only the exact empty string is rejected; a query made only of spaces is still
				// sent.
				if (src.equals("")) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.kw_search_edithit), Toast.LENGTH_SHORT)
							.show();
				} else {
					addapp.setVisibility(View.VISIBLE);
					// Clears every trace of the previous query: the accumulated rows, the latest
					// page, and both row maps.
					applist.clear();
					applist1.clear();
					ViewIndexAF.clear();
					ViewMap.clear();
					// The adapter holds applist: the list view is told it is empty, as scrolling the
					// old rows would read past its end.
					if (myTablistviewAdapter != null) {
						myTablistviewAdapter.notifyDataSetChanged();
					}
					// Restarts paging from the first page and allows more pages to load again.
					page = 0;
					isBottom = false;
					MyAsyncTast task = new MyAsyncTast();
					task.execute();
				}

			}
		});
		// Handles the keyboard's search key the same way as the go button. Returning false lets
		// the default editor handling run as well.
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the search action starts a query; any other editor action just returns
				// false.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					isTAGS = false;
					src = editText.getText().toString();
					if (src.equals("")) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.kw_search_edithit), Toast.LENGTH_SHORT)
								.show();
					} else {
						addapp.setVisibility(View.VISIBLE);
						applist.clear();
						applist1.clear();
						ViewIndexAF.clear();
						ViewMap.clear();
						if (myTablistviewAdapter != null) {
							myTablistviewAdapter.notifyDataSetChanged();
						}
						page = 0;
						isBottom = false;
						MyAsyncTast task = new MyAsyncTast();
						task.execute();
					}

				}
				return false;
			}
		});

		// position indexes applist directly, because the adapter is built on that list.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// The chosen app is passed to AppInfoActivity as a Serializable under the key
				// "myapp".
				MyApp myApp = applist.get(position);
				Bundle bundle = new Bundle();
				bundle.putSerializable("myapp", myApp);
				intent.putExtras(bundle);
				intent.setClass(SearchActivity.this, AppInfoActivity.class);
				startActivity(intent);
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Fires only when scrolling stops with the last row on screen. For example, with
				// 20 rows the last visible position must be 19.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == view.getCount() - 1) {

					if (addapp.getVisibility() != View.VISIBLE) {
						addapp.setVisibility(View.VISIBLE);
					}
					// Once the server has reported no more results, the overlay shows briefly and
					// message 9999 hides it after 1000 ms; nothing is fetched.
					if (isBottom) {
						myhandler.sendEmptyMessageDelayed(9999, 1000);
					} else if (!isLoading) {
						// The page advances only if the last fetch returned apps. After a page 0
						// of 20 results, page becomes 1; if page 1 then comes back empty or fails,
						// the next scroll asks for page 1 again.
						if (applist1.size() != 0) {
							page++;
						}
						isLoading = true;
						MyAsyncTast task = new MyAsyncTast();
						task.execute();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Called after every layout or scroll: rows may now show other apps, so the cached
				// holders are dropped and found again from the visible rows.
				ViewMap.clear();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		searchLayout.removeAllViews();
		// The adapter, and with it its db, exists only if some search returned results.
		if (myTablistviewAdapter != null){
			myTablistviewAdapter.db.close();
		}
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not registered
		// at this point.
		unregisterReceiver(mytool.recevierTool);
		unregisterReceiver(myReceiver);
		// Undoes the bind made in onCreate.
		getApplicationContext().unbindService(serviceConnection);
	}

	Handler handler = new Handler();

	/**
	 * One task type serves both modes. isTAGS, src and page are read when the task runs, not when
	 * it is created. doInBackground does the network fetch off the UI thread, and onPostExecute
	 * applies the result on the UI thread.
	 */
	public class MyAsyncTast extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// In tag mode src is overwritten with the chosen tag, and applist2 becomes page 0,
			// size 8, of the POSTTAGSDOWNS request. In search mode applist1 becomes one POSTSEARCH
			// page for src.
			if (isTAGS) {
				// The cases cover exactly the values 1 to 6 that onCreate can assign, so there is
				// no default case.
				switch (hotTagIndex) {
				case 1:
					src = "中文大作";
					// clear() empties only the old list object; the field is then replaced by the
					// returned list.
					applist2.clear();
					applist2 = mytool.postAppListF(src, 0, 8, MyContants.POSTTAGSDOWNS);
					break;

				case 2:
					src = "单机游戏";
					applist2.clear();
					applist2 = mytool.postAppListF(src, 0, 8, MyContants.POSTTAGSDOWNS);
					break;

				case 3:
					src = "美女最爱";
					applist2.clear();
					applist2 = mytool.postAppListF(src, 0, 8, MyContants.POSTTAGSDOWNS);
					break;

				case 4:
					src = "苹果移植";
					applist2.clear();
					applist2 = mytool.postAppListF(src, 0, 8, MyContants.POSTTAGSDOWNS);
					break;
				case 5:
					src = "全球流行";
					applist2.clear();
					applist2 = mytool.postAppListF(src, 0, 8, MyContants.POSTTAGSDOWNS);
					break;

				case 6:
					src = "人气网游";
					applist2.clear();
					applist2 = mytool.postAppListF(src, 0, 8, MyContants.POSTTAGSDOWNS);
					break;
				}
			} else {
				applist1.clear();
				applist1 = mytool.postAppListF(src, page, pageSize, MyContants.POSTSEARCH);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A non-empty tag result gets a fresh SearchKeyManager, which starts its animation; an
			// empty result leaves the tag area as it was.
			if (isTAGS) {
				if (applist2.size() > 0) {
					keyManager = null;
					keyManager = new SearchKeyManager(applist2,
							SearchActivity.this);
					keyManager.startAnimation();
				}
			} else {
				// A non-empty page swaps the tag area for the result list and appends the page to
				// applist.
				if (applist1.size() > 0) {
					searchLayout.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					for (int i = 0; i < applist1.size(); i++) {
						applist.add(applist1.get(i));
					}
					// Rebuilds the id-to-row map over the whole applist. Page 0 with ten apps maps
					// indexes 0 to 9, and page 1 then adds 10 to 19. If an id appears twice, the
					// later index wins.
					for (int j = 0; j < applist.size(); j++) {
						ViewIndexAF.put(applist.get(j).getId(), j);
					}
					// The adapter is created on the first non-empty page; later pages only notify
					// it of the change.
					if (myTablistviewAdapter == null) {
						myTablistviewAdapter = new ShouyeindexTablistviewAdapter(
								applist, SearchActivity.this, imageLoader,
								downloadService, true, mytool);
						listView.setAdapter(myTablistviewAdapter);
						addapp.setVisibility(View.GONE);
					} else {
						myTablistviewAdapter.notifyDataSetChanged();
						addapp.setVisibility(View.GONE);
					}

				} else if (MyJSONUtil.codePost == MyContants.NETWORKSUC) {
					isBottom = true;
					addapp.setVisibility(View.GONE);
					if (applist.size() == 0) {
						Toast toast = Toast.makeText(SearchActivity.this,
								getString(R.string.kw_search_warming), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.TOP, 0, 200);
						toast.show();
					}

				} else if (MyJSONUtil.codePost == MyContants.NETWORKERRO) {
					Toast.makeText(SearchActivity.this,
							getString(R.string.kw_shouye_networkerro), Toast.LENGTH_SHORT)
							.show();
				}
				// A failed page load (network error or another status) hides the overlay as well.
				addapp.setVisibility(View.GONE);
				// Cleared whatever the outcome, so scrolling can start a new page load.
				isLoading = false;
			}

		}
	}

	/**
	 * Set when a successful fetch returns no apps; reset for each new query.
	 */
	private boolean isBottom = false;
	/**
	 * Created with the activity on the main thread, so it runs there. Message 9999 hides the
	 * loading overlay.
	 */
	Handler myhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 9999) {
				addapp.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Each branch reads the app id, where 10000000 means no id. A row is changed only if
	 * ViewIndexAF knows the id and the row is on screen. The child view sits at index minus the
	 * first visible position: index 12 with first visible 9 is child 3. The widgets found there
	 * are cached in ViewMap until the next onScroll clears it. Rows that are off screen get no
	 * state change in applist either.
	 */
	private class MyReceiverSeach extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ViewholderAF viewholderAF = null;
			if (intent.getAction().equals("com.store.kw.PR")) {
				intent.getIntExtra("appId", 10000000);
			}
			// A started download shows as downloading.
			if (intent.getAction().equals("com.store.kw.START")) {
				int startId = intent.getIntExtra("appId", 10000000);
				if (startId != 10000000) {
					if (ViewIndexAF != null && ViewIndexAF.size() > 0) {
						if (ViewIndexAF.get(startId) != null) {
							int index = ViewIndexAF.get(startId);
							if (listView.getFirstVisiblePosition() <= index
									&& index <= listView
											.getLastVisiblePosition()) {
								viewholderAF = ViewMap.get(startId);
								if (viewholderAF == null) {
									View view = listView
											.getChildAt(index
													- listView
															.getFirstVisiblePosition());
									if (view != null) {
										viewholderAF = new ViewholderAF(context);
										viewholderAF.downbt = (TextView) view
												.findViewById(R.id.kw_seachlistview_itemdownload);
										viewholderAF.process = (ProgressBar) view
												.findViewById(R.id.kw_seachlistview_itempro);
										viewholderAF.sizetv = (TextView) view
												.findViewById(R.id.kw_seachlistview_itempacakagesize);
										viewholderAF.downloadsize = (TextView) view
												.findViewById(R.id.kw_seachlistview_itemdownladsize);
										ViewMap.put(startId, viewholderAF);
										viewholderAF.downbt
												.setText(R.string.kw_state_downloading);
										applist.get(index).setState(MyContants.DOWNLOADING);
									}
								} else {
									viewholderAF.downbt
											.setText(R.string.kw_state_downloading);
									applist.get(index).setState(MyContants.DOWNLOADING);
								}
							}
						}
					}
				}

			}

			// A stopped download shows as continue.
			if (intent.getAction().equals("com.store.kw.STORP")) {
				int stopid = intent.getIntExtra("appId", 10000000);
				if (stopid != 10000000) {
					if (ViewIndexAF != null && ViewIndexAF.size() > 0) {
						if (ViewIndexAF.get(stopid) != null) {
							int index = ViewIndexAF.get(stopid);
							if (listView.getFirstVisiblePosition() <= index
									&& index <= listView
											.getLastVisiblePosition()) {
								viewholderAF = ViewMap.get(stopid);
								if (viewholderAF == null) {
									View view = listView
											.getChildAt(index
													- listView
															.getFirstVisiblePosition());
									if (view != null) {
										viewholderAF = new ViewholderAF(context);
										viewholderAF.downbt = (TextView) view
												.findViewById(R.id.kw_seachlistview_itemdownload);
										viewholderAF.process = (ProgressBar) view
												.findViewById(R.id.kw_seachlistview_itempro);
										viewholderAF.sizetv = (TextView) view
												.findViewById(R.id.kw_seachlistview_itempacakagesize);
										viewholderAF.downloadsize = (TextView) view
												.findViewById(R.id.kw_seachlistview_itemdownladsize);
										ViewMap.put(stopid, viewholderAF);
										viewholderAF.downbt
												.setText(R.string.kw_state_continuDownload);
										applist.get(index).setState(MyContants.CONTINUDOWANLOAD);
									}
								} else {
									viewholderAF.downbt
											.setText(R.string.kw_state_continuDownload);
									applist.get(index).setState(MyContants.CONTINUDOWANLOAD);
								}
							}
						}
					}
				}
			}

			// A finished download shows as install.
			if (intent.getAction().equals("com.store.kw.OVER")) {
				int overid = intent.getIntExtra("appId", 10000000);
				if (overid != 10000000) {
					if (ViewIndexAF != null && ViewIndexAF.size() > 0) {
						if (ViewIndexAF.get(overid) != null) {
							int index = ViewIndexAF.get(overid);
							if (listView.getFirstVisiblePosition() <= index
									&& index <= listView
											.getLastVisiblePosition()) {
								viewholderAF = ViewMap.get(overid);
								if (viewholderAF == null) {
									View view = listView
											.getChildAt(index
													- listView
															.getFirstVisiblePosition());
									if (view != null) {
										viewholderAF = new ViewholderAF(context);
										viewholderAF.downbt = (TextView) view
												.findViewById(R.id.kw_seachlistview_itemdownload);
										viewholderAF.process = (ProgressBar) view
												.findViewById(R.id.kw_seachlistview_itempro);
										viewholderAF.sizetv = (TextView) view
												.findViewById(R.id.kw_seachlistview_itempacakagesize);
										viewholderAF.downloadsize = (TextView) view
												.findViewById(R.id.kw_seachlistview_itemdownladsize);
										ViewMap.put(overid, viewholderAF);
										viewholderAF.downbt
												.setText(R.string.kw_state_install);
										applist.get(index).setState(MyContants.INSTALL);
									}
								} else {
									viewholderAF.downbt
											.setText(R.string.kw_state_install);
									applist.get(index).setState(MyContants.INSTALL);
								}
							}
						}
					}
				}
			}

			// The data string has the form "package:<name>", and substring(8) drops the
			// eight-character prefix. For example "package:com.example.app" becomes
			// "com.example.app". The first app in applist with that package name supplies the id,
			// and its row then shows open.
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				String packageName = intent.getDataString();
				String pn = packageName.substring(8, packageName.length());
				int openid = 10000000;
				for (int i = 0; i < applist.size(); i++) {
					if (applist.get(i).getPackageName().equals(pn)) {
						openid = applist.get(i).getId();
						break;
					}
				}
				if (openid != 10000000) {
					if (ViewIndexAF != null && ViewIndexAF.size() > 0) {
						if (ViewIndexAF.get(openid) != null) {
							int index = ViewIndexAF.get(openid);
							if (listView.getFirstVisiblePosition() <= index
									&& index <= listView
											.getLastVisiblePosition()) {
								viewholderAF = ViewMap.get(openid);
								if (viewholderAF == null) {
									View view = listView
											.getChildAt(index
													- listView
															.getFirstVisiblePosition());
									if (view != null) {
										viewholderAF = new ViewholderAF(context);
										viewholderAF.downbt = (TextView) view
												.findViewById(R.id.kw_seachlistview_itemdownload);
										viewholderAF.process = (ProgressBar) view
												.findViewById(R.id.kw_seachlistview_itempro);
										viewholderAF.sizetv = (TextView) view
												.findViewById(R.id.kw_seachlistview_itempacakagesize);
										viewholderAF.downloadsize = (TextView) view
												.findViewById(R.id.kw_seachlistview_itemdownladsize);
										ViewMap.put(openid, viewholderAF);
										viewholderAF.downbt
												.setText(R.string.kw_state_open);
										applist.get(index).setState(MyContants.OPEN);
									}
								} else {
									viewholderAF.downbt
											.setText(R.string.kw_state_open);
									applist.get(index).setState(MyContants.OPEN);
								}
							}
						}
					}
				}

			}

			// Same lookup as for an added package; the row of a removed app goes back to download.
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
				String packageName = intent.getDataString();
				String pn = packageName.substring(8, packageName.length());
				int uninstll = 10000000;
				for (int i = 0; i < applist.size(); i++) {
					if (applist.get(i).getPackageName().equals(pn)) {
						uninstll = applist.get(i).getId();
						break;
					}
				}
				if (uninstll != 10000000) {
					if (ViewIndexAF != null && ViewIndexAF.size() > 0) {
						if (ViewIndexAF.get(uninstll) != null) {
							int index = ViewIndexAF.get(uninstll);
							if (listView.getFirstVisiblePosition() <= index
									&& index <= listView
											.getLastVisiblePosition()) {
								viewholderAF = ViewMap.get(uninstll);
								if (viewholderAF == null) {
									View view = listView
											.getChildAt(index
													- listView
															.getFirstVisiblePosition());
									if (view != null) {
										viewholderAF = new ViewholderAF(context);
										viewholderAF.downbt = (TextView) view
												.findViewById(R.id.kw_seachlistview_itemdownload);
										viewholderAF.process = (ProgressBar) view
												.findViewById(R.id.kw_seachlistview_itempro);
										viewholderAF.sizetv = (TextView) view
												.findViewById(R.id.kw_seachlistview_itempacakagesize);
										viewholderAF.downloadsize = (TextView) view
												.findViewById(R.id.kw_seachlistview_itemdownladsize);
										ViewMap.put(uninstll, viewholderAF);
										viewholderAF.downbt
												.setText(R.string.kw_state_download);
										applist.get(index).setState(MyContants.DOWNLOAD);
									}
								} else {
									viewholderAF.downbt
											.setText(R.string.kw_state_download);
									applist.get(index).setState(MyContants.DOWNLOAD);
								}
							}
						}
					}
				}

			}
		}
	}

	/**
	 * Holds the four widgets of one result row, looked up by id in the receiver. It extends View
	 * only so it can be built with a Context. Only downbt has its text changed in this class.
	 */
	private class ViewholderAF extends View {
		TextView downbt;
		ProgressBar process;
		TextView sizetv;
		TextView downloadsize;

		public ViewholderAF(Context context) {
			super(context);
		}
	}
}
