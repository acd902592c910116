/*
 * Shows a paged list of store apps for the category given in the starting intent, and keeps each
 * visible row's download button in step with download and package broadcasts. onCreate binds the
 * download service, wires the title buttons and list listeners, registers the receiver and starts
 * the first MyAsyncTast. Each task fetches one page into applist1, appends it to applist and
 * rebuilds the id-to-position map. Reaching the last row with the list idle starts the next task,
 * guarded by isLoading, until an empty successful page sets isBottom. MyReceiverTShouyeindex uses
 * that map and the visible range to update one row's button text and its app's state.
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
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsaren.store.R;
import com.talsaren.store.kwadapter.ShouyeindexTablistviewAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zensarix.waves.kwdownloadservice.MyDownloadService;
import com.store.kwappmodel.MyApp;
import com.store.kwconstants.MyContants;
import com.store.kwutil.MyJSONUtil;
import com.store.kwutil.Mytool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ShouyeIndex extends Activity {
	ImageView back, search;
	TextView title;
	/**
	 * Category key from the starting intent, passed unchanged with every page request.
	 */
	String flagIndex;
	/**
	 * Page number sent with each request; it starts at 0 and advances only after a non-empty page,
	 * so a failed or empty request is asked for again with the same number.
	 */
	private int page;
	/**
	 * True while a paging task started from the scroll listener runs; onPostExecute clears it.
	 */
	boolean isLoading;
	MyReceiverTShouyeindex myReceiver;
	private MyDownloadService downloadService;
	private ServiceConnection serviceConnection;
	private Intent serviceIntent;
	private Mytool mytool;
	private ShouyeindexTablistviewAdapter myTablistviewAdapter;
	/**
	 * Every app loaded so far, in display order; the adapter is built on this list, so a position
	 * here is the list row position.
	 */
	public ArrayList<MyApp> applist;
	/**
	 * Result of the most recent page request, replaced by each task; its size decides whether page
	 * advances.
	 */
	private ArrayList<MyApp> applist1;
	private ListView listView;
	/**
	 * App id to position in applist, rebuilt over the whole list after each appended page.
	 */
	Map<Integer, Integer> ViewIndexAF;
	/**
	 * App id to the row views the receiver has found for it, filled only when a broadcast touches
	 * that row.
	 */
	Map<Integer, ViewholderAF> ViewMap;
	private LinearLayout myLoadingLayout;
	/**
	 * Load more items
	 */
	private TextView addapp;
	/**
	 * log tag
	 */
	String myTag = "TabAFm-----";
	Handler handler = new Handler();
	/**
	 * Is bottom
	 */
	private boolean isBottom = false;
	/**
	 * Number of apps asked for in each page request.
	 */
	private int pageSize = MyContants.PAGESIZE;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* Reset the configuration to defaults */
		Resources res = super.getResources();    
		// A fresh Configuration reset to defaults replaces the current one, so resources read
		// after this point resolve against the default configuration.
		Configuration config = new Configuration();   
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics() );  
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.kw_shouye_index);
		flagIndex = getIntent().getStringExtra("flagIndex");
		// tagname is a string resource id for the title; 0, which is also the result when the
		// extra is missing, selects the recommend title.
		int name = getIntent().getIntExtra("tagname", 0);
		mytool = new Mytool(ShouyeIndex.this);
		ViewIndexAF = new HashMap<Integer, Integer>();
		ViewMap = new HashMap<Integer, ViewholderAF>();
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				downloadService = ((MyDownloadService.GetBinder) service).getService();
			}
		};
		
		/* Binding download service */
		serviceIntent = new Intent();
		// The implicit action is limited to this app's own package, so the binding resolves to a
		// service inside it.
		serviceIntent.setAction("com.zensarix.waves.action.DOWNLOADSERVICE").setPackage(getPackageName());
		// Bound through the application context, so the binding is not tied to this activity's
		// context; onDestroy unbinds it there.
		getApplicationContext().bindService(serviceIntent, serviceConnection,
				Context.BIND_AUTO_CREATE);
		applist = new ArrayList<MyApp>();
		applist1 = new ArrayList<MyApp>();
		
		/* Title control */
		RelativeLayout titlebg = (RelativeLayout) findViewById(R.id.kw_shouyeindex_titlebg);
		// Alpha 220 out of 255 makes the title bar background slightly translucent.
		titlebg.getBackground().setAlpha(220);
		addapp = (TextView) findViewById(R.id.kw_shouye_index_loading);
		listView = (ListView) findViewById(R.id.kw_shouye_index_listview);
		back = (ImageView) findViewById(R.id.kw_indext_back);
		search = (ImageView) findViewById(R.id.kw_indext_serach);
		title = (TextView) findViewById(R.id.kw_indext_title);

		/* Return the button response */
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShouyeIndex.this.finish();
			}
		});
		
		/* Search button response */
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShouyeIndex.this,
						SearchActivity.class);
				ShouyeIndex.this.startActivity(intent);
			}
		});
		
		/* Set the title */
		if (name == 0) {
			title.setText(getString(R.string.kw_appinfo_recommend));
		} else {
			title.setText(getString(name));
		}
		
		/* Loading wait interface */
		myLoadingLayout = (LinearLayout) findViewById(R.id.kw_fullscreen_loading);
		
		/* Initialize the image display tool class */
		if (!imageLoader.isInited()) {
			// ImageLoader.getInstance returns a process-wide instance, so it is configured only by
			// the first screen that finds it uninitialised.
			mytool.initImageLoader(getApplicationContext());
		}
		
		/* Request data */
		new MyAsyncTast().execute();
		/* Download and package state monitor */
		myReceiver = new MyReceiverTShouyeindex();
		
		/* Download monitor */
		IntentFilter intentFilter = new IntentFilter();
		// Each of these four actions carries the app id in the appId extra, as the receiver reads
		// it.
		intentFilter.addAction("com.store.kw.PR");
		intentFilter.addAction("com.store.kw.STORP");
		intentFilter.addAction("com.store.kw.START");
		intentFilter.addAction("com.store.kw.OVER");
		
		/* Application installation uninstallation monitor */
		IntentFilter intentFilter1 = new IntentFilter();
		intentFilter1.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter1.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: URI, so the filter needs this data scheme to match
		// them at all.
		intentFilter1.addDataScheme("package");
		// One receiver serves both filters; a single unregisterReceiver in onDestroy removes both
		// registrations.
		registerReceiver(myReceiver, intentFilter1);
		registerReceiver(myReceiver, intentFilter);
		
		/* Click list item to trigger the details interface logic */
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// The clicked app is handed on whole, as a Serializable extra under the key myapp.
				MyApp myApp = applist.get(position);
				Bundle bundle = new Bundle();
				bundle.putSerializable("myapp", myApp);
				intent.putExtras(bundle);
				intent.setClass(ShouyeIndex.this, AppInfoActivity.class);
				startActivity(intent);
			}
		});
		
		/* Scroll monitor */
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Paging only starts once scrolling has stopped with the last row on screen.
				if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
						&& (view.getLastVisiblePosition() == view.getCount() - 1)) {
					// The hint row is shown on every idle stop at the bottom; either the task's
					// result or the delayed 9999 message hides it again.
					if (addapp.getVisibility() != View.VISIBLE) {
						addapp.setVisibility(View.VISIBLE);
					}
					if (isBottom) {
						addapp.setText(R.string.kw_shouye_nomore);
						// After the no-more text has shown for one second, message 9999 hides the
						// hint.
						myhandler.sendEmptyMessageDelayed(9999, 1000);
					} else if (!isLoading) {
						/* Advance the page only if the last request returned data */
						if (applist1.size() != 0) {
							// Example: page 0 returned 20 apps, so page becomes 1; if the last
							// request came back empty after a network failure, applist1 is empty
							// and page stays where it was.
							page++;
						}
						// Set before the task starts so more idle-at-bottom events are ignored
						// until onPostExecute clears it.
						isLoading = true;
						new MyAsyncTast().execute();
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

	/**
	 * @Title: MyAsyncTast
	 * @Description: Asynchronous tasks
	 */
	public class MyAsyncTast extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// The previous page's items were already copied into applist, so emptying it loses
			// nothing; the new result then replaces this list.
			applist1.clear();
			// Runs off the main thread; the list returned becomes the page that onPostExecute
			// reads.
			applist1 = mytool.postAppListF(flagIndex, page, pageSize, MyContants.POSTTAGSDOWNS);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			/* Not the last page, the data exists */
			if (applist1.size() > 0) {
				// Appending keeps earlier rows where they were, so positions already stored stay
				// valid.
				for (int i = 0; i < applist1.size(); i++) {
					applist.add(applist1.get(i));
				}
				// Whole-list rebuild: after two pages of 20, the ids of rows 0 to 39 map to 0 to
				// 39; if an id repeats, the later position wins.
				for (int i = 0; i < applist.size(); i++) {
					ViewIndexAF.put(applist.get(i).getId(), i);
				}
				// The adapter is created on the first non-empty page only; later pages just tell
				// it the list grew.
				if (myTablistviewAdapter == null) {
					myTablistviewAdapter = new ShouyeindexTablistviewAdapter(
							applist, ShouyeIndex.this, imageLoader,
							downloadService, false, mytool);
					listView.setAdapter(myTablistviewAdapter);
					// The full-screen loading view is only needed until the first page arrives.
					myLoadingLayout.setVisibility(View.GONE);
					addapp.setVisibility(View.GONE);
				} else {
					myTablistviewAdapter.notifyDataSetChanged();
					addapp.setVisibility(View.GONE);
				}
			} else {/* Is the last page */
				myLoadingLayout.setVisibility(View.GONE);
				/* Data POST request is successful */
				if (MyJSONUtil.codePost == MyContants.NETWORKSUC) {
					isBottom = true;
					addapp.setVisibility(View.GONE);
					/* The server cannot find the requested resources */
				} else if (MyJSONUtil.codePost == MyContants.NETWORKERRO) {
					// On a network error, or any other code, isBottom stays false, so the next
					// stop at the bottom asks for the same page again.
					Toast.makeText(ShouyeIndex.this,
							R.string.kw_shouye_networkerro, Toast.LENGTH_SHORT).show();
				}
			}
			// Cleared on every path, including after the first task from onCreate.
			isLoading = false;
		}
	}

	/**
	 * @Title: MyReceiverTShouyeindex @Description: download and package state monitor, updates list items
	 */
	private class MyReceiverTShouyeindex extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each branch below takes the same steps: get the app id, map it to a position through
			// ViewIndexAF, skip rows outside the visible range, reuse or build a holder from the
			// on-screen child, then set the button text and the app's state.
			ViewholderAF viewholder = null;
			/* Download progress monitor */
			if (intent.getAction().equals("com.store.kw.PR")) {
				int startId = intent.getIntExtra("appId", 10000000);
			}
			/* Start app download monitoring */
			if (intent.getAction().equals("com.store.kw.START")) {
				// 10000000 is the value used when appId is absent; such intents change nothing.
				int startId = intent.getIntExtra("appId", 10000000);
				if (startId != 10000000) {
					if ((ViewIndexAF != null) && (ViewIndexAF.size() > 0)
							&& ViewIndexAF.get(startId) != null) {
						int index = ViewIndexAF.get(startId);
						// Only on-screen rows have child views, so an app scrolled out of view is
						// left as it is here.
						if ((listView.getFirstVisiblePosition() <= index)
								&& (index <= listView.getLastVisiblePosition())) {
							viewholder = ViewMap.get(startId);
							if (viewholder == null) {
								// Children are counted from the first visible row: position 12
								// with row 10 first on screen is child 2.
								int publiclistviewindex = index
										- listView.getFirstVisiblePosition();
								View view = listView
										.getChildAt(publiclistviewindex);
								if (view != null) {
									// The holder groups the row's views and is cached under the
									// app id until the next scroll callback empties the map.
									viewholder = new ViewholderAF(context);
									viewholder.downbt = (TextView) view
											.findViewById(R.id.kw_shouyeindex_itemdownload);
									viewholder.process = (ProgressBar) view
											.findViewById(R.id.kw_shouyeindex_itempro);
									viewholder.sizetv = (TextView) view
											.findViewById(R.id.kw_shouyeindex_itempacakagesize);
									viewholder.downloadsize = (TextView) view
											.findViewById(R.id.kw_shouyeindex_itemdownladsize);
									ViewMap.put(startId, viewholder);
									viewholder.downbt
											.setText(R.string.kw_state_downloading);
									applist.get(index).setState(MyContants.DOWNLOADING);
								}
							} else {
								viewholder.downbt
										.setText(R.string.kw_state_downloading);
								applist.get(index).setState(MyContants.DOWNLOADING);
							}
						}
					}
				}
			}
			/* Stop download monitoring */
			if (intent.getAction().equals("com.store.kw.STORP")) {
				int stopid = intent.getIntExtra("appId", 10000000);
				if (stopid != 10000000) {
					if ((ViewIndexAF != null) && (ViewIndexAF.size() > 0)
							&& ViewIndexAF.get(stopid) != null) {
						int index = ViewIndexAF.get(stopid);
						if ((listView.getFirstVisiblePosition() <= index)
								&& (index <= listView.getLastVisiblePosition())) {
							viewholder = ViewMap.get(stopid);
							if (viewholder == null) {
								int publiclistviewindex = index
										- listView.getFirstVisiblePosition();
								View view = listView
										.getChildAt(publiclistviewindex);
								if (view != null) {
									viewholder = new ViewholderAF(context);
									viewholder.downbt = (TextView) view
											.findViewById(R.id.kw_shouyeindex_itemdownload);
									viewholder.process = (ProgressBar) view
											.findViewById(R.id.kw_shouyeindex_itempro);
									viewholder.sizetv = (TextView) view
											.findViewById(R.id.kw_shouyeindex_itempacakagesize);
									viewholder.downloadsize = (TextView) view
											.findViewById(R.id.kw_shouyeindex_itemdownladsize);
									ViewMap.put(stopid, viewholder);
									viewholder.downbt
											.setText(R.string.kw_state_continuDownload);
									// A stopped download is offered for continuing, in both the
									// button text and the app's state.
									applist.get(index).setState(MyContants.CONTINUDOWANLOAD);
								}
							} else {
								viewholder.downbt
										.setText(R.string.kw_state_continuDownload);
								applist.get(index).setState(MyContants.CONTINUDOWANLOAD);
							}
						}
					}
				}
			}
			/* Monitor the completion of the download */
			if (intent.getAction().equals("com.store.kw.OVER")) {
				int overid = intent.getIntExtra("appId", 10000000);
				if (overid != 10000000) {
					if ((ViewIndexAF != null) && (ViewIndexAF.size() > 0)
							&& ViewIndexAF.get(overid) != null) {
						int index = ViewIndexAF.get(overid);
						if ((listView.getFirstVisiblePosition() <= index)
								&& (index <= listView.getLastVisiblePosition())) {
							viewholder = ViewMap.get(overid);
							if (viewholder == null) {
								int publiclistviewindex = index
										- listView.getFirstVisiblePosition();
								View view = listView
										.getChildAt(publiclistviewindex);
								if (view != null) {
									viewholder = new ViewholderAF(context);
									viewholder.downbt = (TextView) view
											.findViewById(R.id.kw_shouyeindex_itemdownload);
									viewholder.process = (ProgressBar) view
											.findViewById(R.id.kw_shouyeindex_itempro);
									viewholder.sizetv = (TextView) view
											.findViewById(R.id.kw_shouyeindex_itempacakagesize);
									viewholder.downloadsize = (TextView) view
											.findViewById(R.id.kw_shouyeindex_itemdownladsize);
									ViewMap.put(overid, viewholder);
									viewholder.downbt
											.setText(R.string.kw_state_install);
									// A finished download moves the row to the install state.
									applist.get(index).setState(MyContants.INSTALL);
								}
							} else {
								viewholder.downbt
										.setText(R.string.kw_state_install);
								applist.get(index).setState(MyContants.INSTALL);
							}
						}
					}
				}
			}
			
			/* Install monitoring */
			String packageName;
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				int openid = 10000000;
				/* Strip the "package:" prefix to get the package name */
				String packageName1 = intent.getDataString();
				// getDataString has the form package:name; dropping the first 8 characters, the
				// length of package:, leaves the package name.
				packageName = packageName1.substring(8, packageName1.length());
				// Only the first app with that package name is used; with no match the id keeps
				// its default and nothing changes.
				for (int i = 0; i < applist.size(); i++) {
					if (applist.get(i).getPackageName().equals(packageName)) {
						openid = applist.get(i).getId();
						break;
					}
				}
				if (openid != 10000000) {
					if ((ViewIndexAF != null) && (ViewIndexAF.size() > 0)
							&& ViewIndexAF.get(openid) != null) {
						int index = ViewIndexAF.get(openid);
						if ((listView.getFirstVisiblePosition() <= index)
								&& (index <= listView.getLastVisiblePosition())) {
							viewholder = ViewMap.get(openid);
							if (viewholder == null) {
								int publiclistviewindex = index
										- listView.getFirstVisiblePosition();
								View view = listView
										.getChildAt(publiclistviewindex);
								if (view != null) {
									viewholder = new ViewholderAF(context);
									viewholder.downbt = (TextView) view
											.findViewById(R.id.kw_shouyeindex_itemdownload);
									viewholder.process = (ProgressBar) view
											.findViewById(R.id.kw_shouyeindex_itempro);
									viewholder.sizetv = (TextView) view
											.findViewById(R.id.kw_shouyeindex_itempacakagesize);
									viewholder.downloadsize = (TextView) view
											.findViewById(R.id.kw_shouyeindex_itemdownladsize);
									ViewMap.put(openid, viewholder);
									viewholder.downbt
											.setText(R.string.kw_state_open);
									applist.get(index).setState(MyContants.OPEN);
								}
							} else {
								viewholder.downbt
										.setText(R.string.kw_state_open);
								applist.get(index).setState(MyContants.OPEN);
							}
						}
					}
				}

			}
			/* Unloading monitoring */
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
				int uninstall = 10000000;
				/* Strip the "package:" prefix to get the package name */
				String packageName1 = intent.getDataString();
				packageName = packageName1.substring(8, packageName1.length());
				// Same lookup as for installs; a removed package puts its row back to the download
				// state.
				for (int i = 0; i < applist.size(); i++) {
					if (applist.get(i).getPackageName().equals(packageName)) {
						uninstall = applist.get(i).getId();
						break;
					}
				}
				if (uninstall != 10000000) {
					if ((ViewIndexAF != null) && (ViewIndexAF.size() > 0)
							&& ViewIndexAF.get(uninstall) != null) {
						int index = ViewIndexAF.get(uninstall);
						if ((listView.getFirstVisiblePosition() <= index)
								&& (index <= listView.getLastVisiblePosition())) {
							viewholder = ViewMap.get(uninstall);
							if (viewholder == null) {
								int publiclistviewindex = index
										- listView.getFirstVisiblePosition();
								View view = listView
										.getChildAt(publiclistviewindex);
								if (view != null) {
									viewholder = new ViewholderAF(context);
									viewholder.downbt = (TextView) view
											.findViewById(R.id.kw_shouyeindex_itemdownload);
									viewholder.process = (ProgressBar) view
											.findViewById(R.id.kw_shouyeindex_itempro);
									viewholder.sizetv = (TextView) view
											.findViewById(R.id.kw_shouyeindex_itempacakagesize);
									viewholder.downloadsize = (TextView) view
											.findViewById(R.id.kw_shouyeindex_itemdownladsize);
									ViewMap.put(uninstall, viewholder);
									viewholder.downbt
											.setText(R.string.kw_state_download);
									applist.get(index).setState(MyContants.DOWNLOAD);
								}
							} else {
								viewholder.downbt
										.setText(R.string.kw_state_download);
								applist.get(index).setState(MyContants.DOWNLOAD);
							}
						}
					}
				}
			}
		}

	}

	/**
	 * @Description :Cached views of a list item
	 */
	@SuppressLint("ViewConstructor")
	private class ViewholderAF extends View {
		/**
		 * Views found inside one list row by their item ids.
		 */
		TextView downbt, downloadsize;
		ProgressBar process;
		TextView sizetv;

		public ViewholderAF(Context context) {
			super(context);
		}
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
		// db belongs to the adapter, which exists only after a non-empty first page, hence the
		// null check.
		if (myTablistviewAdapter != null) {
			myTablistviewAdapter.db.close();
		}
		// Removes the receiver from both filters it was registered with.
		unregisterReceiver(myReceiver);
		getApplicationContext().unbindService(serviceConnection);
		// Unregisters the receiver field held by mytool along with this screen's own.
		unregisterReceiver(mytool.recevierTool);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Hides the load-more hint
	 */
	Handler myhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only message 9999, sent from the scroll listener, is handled; it hides the hint
			// shown at the end of the list.
			if (msg.what == 9999) {
				addapp.setVisibility(View.GONE);
			}
		}
	};
}
