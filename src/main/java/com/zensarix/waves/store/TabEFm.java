/*
 * Shows a paged, endlessly scrolling list of apps fetched over the network and keeps each visible
 * row's download button in step with download and install broadcasts. onActivityCreated binds the
 * download service, registers the receivers, wires the list listeners and starts the first
 * MyAsyncTast. Each MyAsyncTast fetches one page into applist1 in the background, then appends it
 * to applist and rebuilds the id-to-position map ViewIndexAF. MyReceiverTE uses that map and the
 * per-row holder cache ViewMap to relabel a row and record the new state on its MyApp.
 * onDestroyView closes the adapter's database and undoes the registrations and the binding.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talsaren.store.R;
import com.talsaren.store.kwadapter.MyTablistviewAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zensarix.waves.kwdownloadservice.MyDownloadService;
import com.store.kwappmodel.MyApp;
import com.store.kwconstants.MyContants;
import com.store.kwutil.MyJSONUtil;
import com.store.kwutil.Mytool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi") 
@SuppressWarnings("deprecation")
public class TabEFm extends Fragment {
	/**
	 * Maps each app id to its position in applist; onPostExecute rebuilds it over the whole list
	 * after every non-empty page, so with two pages of 10 the ids map to 0 through 19.
	 */
	Map<Integer, Integer> ViewIndexAF;
	/**
	 * Cache of row widget holders by app id, filled lazily by the receiver and emptied on every
	 * scroll event because rows are recycled.
	 */
	Map<Integer, ViewholderAF> ViewMap;
	/**
	 * All pages loaded so far, in display order; the adapter is built on this same list, so
	 * appending and notifying is enough to show new rows.
	 */
	public  ArrayList<MyApp> applist;
	/**
	 * Holds only the most recent page; doInBackground replaces it, and the scroll listener reads
	 * its size to decide whether to advance page.
	 */
	private ArrayList<MyApp> applist1;
	private ListView listView;
	private MyTablistviewAdapter myTablistviewAdapter;
	private Activity context;
	private Intent serviceIntent;
	private ServiceConnection serviceConnection;
	private MyDownloadService downloadService;
	private Mytool mytool;
	/**
	 * Zero-based page requested by the next load; reset to 0 by the refresh button and by
	 * onDestroyView.
	 */
	private int page;
	String myTag = "TabAFm-----";
	Handler handler = new Handler();
	/**
	 * Set once a load succeeds with no rows, after which bottom scrolls only show the no-more
	 * message instead of loading.
	 */
	private boolean isBottom = false;
	private LinearLayout myLoadingLayout;
	/**
	 * True from a bottom-scroll load start until its onPostExecute, so repeated idle events at the
	 * bottom do not start overlapping loads.
	 */
	boolean isLoading;
	// 每次从网络获取的数据条数
	private int pageSize = MyContants.PAGESIZE;
	// 图片缓存工具类
	private ImageLoader imageLoader = ImageLoader.getInstance();
	TextView refresh;
	MyReceiverTE myReceiver;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.out.println("AAAAAAAAAA____onCreateView");
		// Recreated with each new view so ids and holders from an earlier view are not reused.
		ViewIndexAF = new HashMap<Integer, Integer>();
		ViewMap = new HashMap<Integer, ViewholderAF>();
		return inflater.inflate(R.layout.kw_tab_a, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		System.out.println("AAAAAAAAAA____onActivityCreated");
		context = this.getActivity();

		mytool = new Mytool(context);
		// 绑定的service连接器
		serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {

				// Filled in asynchronously after bindService; onPostExecute passes whatever value
				// this holds when it first creates the adapter.
				downloadService = ((MyDownloadService.GetBinder) service)
						.getService();

			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		// 绑定下载service
		serviceIntent = new Intent();
		// setPackage limits the action to this app's own package, so only its own download service
		// can match.
		serviceIntent.setAction("com.zensarix.waves.action.DOWNLOADSERVICE").setPackage(this.context.getPackageName());
		// Bound on the application context so the matching unbindService in onDestroyView uses the
		// same context.
		this.context.getApplicationContext().bindService(serviceIntent,
				serviceConnection, Context.BIND_AUTO_CREATE);
		applist = new ArrayList<MyApp>();

		// 数据集合
		applist1 = new ArrayList<MyApp>();
		addapp = (TextView) this.getView().findViewById(
				R.id.kw_tabhot_loading);
		listView = (ListView) this.getView()
				.findViewById(R.id.kw_tabhot_listview);
		myLoadingLayout = (LinearLayout) this.getView().findViewById(
				R.id.kw_fullscreen_loading);
		refresh = (TextView) this.getView().findViewById(R.id.kw_taba_refresh);
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Restarts from the first page and swaps the refresh button for the full-screen
				// loading view while the load runs.
				page = 0;
				refresh.setVisibility(View.GONE);
				myLoadingLayout.setVisibility(View.VISIBLE);
				new MyAsyncTast().execute();
			}
		});
		// The image loader is a shared singleton, so it is initialised only the first time, before
		// any adapter uses it.
		if (!imageLoader.isInited()) {
			mytool.initImageLoader(context.getApplicationContext());
		}
		// 后台加载
		new MyAsyncTast().execute();
		// 广播接收器
				myReceiver = new MyReceiverTE();

				// Download actions go in one filter and package events in another, because a
				// filter with a data scheme only matches intents that carry data, which these
				// download broadcasts are not given here.
				IntentFilter intentFilter = new IntentFilter();
				// 下载进度
				intentFilter.addAction("com.store.kw.PR");
				// 暂停
				intentFilter.addAction("com.store.kw.STORP");
				// 开始下载
				intentFilter.addAction("com.store.kw.START");
				// 下载结束
				intentFilter.addAction("com.store.kw.OVER");
				// 安装
				IntentFilter intentFilter1 = new IntentFilter();
				intentFilter1.addAction(Intent.ACTION_PACKAGE_ADDED);
				// 卸载
				intentFilter1.addAction(Intent.ACTION_PACKAGE_REMOVED);
				// Package added and removed broadcasts carry a package: URI, so the scheme is
				// needed for them to match.
				intentFilter1.addDataScheme("package");
				context.registerReceiver(myReceiver, intentFilter);
				context.registerReceiver(myReceiver, intentFilter1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();

				// The row position matches the index in applist because the adapter
				// is built on that same list.
				MyApp myApp = applist.get(position);

				Bundle bundle = new Bundle();
				bundle.putSerializable("myapp", myApp);
				intent.putExtras(bundle);
				intent.setClass(context, AppInfoActivity.class);
				startActivity(intent);
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 当不滚动时
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// 判断滚动到底部
					if (view.getLastVisiblePosition() == view.getCount() - 1) {

						if (addapp.getVisibility() != View.VISIBLE)
							addapp.setVisibility(View.VISIBLE);

						// At the end of the data the message is shown and message 9999 hides it
						// again after 1000 ms.
						if (isBottom) {
							addapp.setText(R.string.kw_shouye_nomore);
							myhandler.sendEmptyMessageDelayed(9999, 1000);

						} else if (!isLoading) {

							// The page only advances if the previous load returned rows; after a
							// failed load of page 2, applist1 is empty and the next bottom scroll
							// asks for page 2 again.
							if (applist1.size() != 0) {
								// 当前页加1
								page++;
							}
							isLoading = true;

							new MyAsyncTast().execute();

						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 条目重新排布后，缓存的holder可能已显示别的App
				ViewMap.clear();
			}
		});

	}

	private TextView addapp;
	/**
	 * Message 9999 is the only one handled; it hides the bottom loading text.
	 */
	Handler myhandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 9999) {
				addapp.setVisibility(View.GONE);
			}
		};
	};

	@Override
	public void onStart() {
		super.onStart();
		System.out.println("AAAAAAAAAA____onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		System.out.println("AAAAAAAAAA____onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		System.out.println("AAAAAAAAAA____onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		System.out.println("AAAAAAAAAAB____onStop");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		System.out.println("AAAAAAAAAA____onDestroyView");
		// The adapter owns a database handle, which is closed with the view it served.
		if (myTablistviewAdapter != null) {
			myTablistviewAdapter.db.close();
		}
		// onActivityCreated runs again for a new view, which gets a new adapter and list from
		// the first page.
		myTablistviewAdapter = null;
		page = 0;
		isBottom = false;
		// Both receivers and the service binding were made in onActivityCreated, so they are
		// undone on the same contexts here.
		context.unregisterReceiver(myReceiver);
		context.unregisterReceiver(mytool.recevierTool);
		this.context.getApplicationContext().unbindService(serviceConnection);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("AAAAAAAAAA____onDestroy");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		System.out.println("AAAAAAAAAA____onDetach");
	}

	/**
	 * Loads one page on a background thread and merges it into the list on the UI thread.
	 */
	public class MyAsyncTast extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			// The page and filter are read when the task runs, so a later change to page affects
			// only later tasks.
			applist1.clear();
			System.out.println(myTag + Fenlei.SleiBie);
			// The static Fenlei.isHotFenlei flag picks which request tag is sent, with the same
			// category, page and page size.
			if (Fenlei.isHotFenlei) {
				applist1 = mytool.postAppListF(Fenlei.SleiBie,
						page, pageSize, MyContants.POSTTAGSDOWNS);
			} else {
				applist1 = mytool.postAppListF(Fenlei.SleiBie,
						page, pageSize, MyContants.POSTDOWNLOADS);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A non-empty page is appended and the whole id-to-position map is rebuilt so the
			// receiver can find any loaded app.
			if (applist1.size() > 0) {
				// 将获取到的数据添加到原来的集合中
				for (int i = 0; i < applist1.size(); i++) {
					applist.add(applist1.get(i));
				}
				for (int j = 0; j < applist.size(); j++) {
					ViewIndexAF.put(applist.get(j).getId(), j);
				}
				// 如果适配器为空，则重新创建1个适配器
				if (myTablistviewAdapter == null) {
					myTablistviewAdapter = new MyTablistviewAdapter(applist,
							context, imageLoader, downloadService, false, true,
							false, true, mytool);
					listView.setAdapter(myTablistviewAdapter);
					addapp.setVisibility(View.GONE);
					myLoadingLayout.setVisibility(View.GONE);
				} else {
					// 适配器已存在，只需刷新数据，不需要创建新的Adapter

					myTablistviewAdapter.notifyDataSetChanged();
					addapp.setVisibility(View.GONE);
				}
			} else {
				// An empty result is told apart by the static status code left by the last
				// request: success means there are no more rows, a network error shows a toast.
				if (MyJSONUtil.codePost == MyContants.NETWORKSUC) {
					isBottom = true;
					addapp.setVisibility(View.GONE);
				} else if (MyJSONUtil.codePost == MyContants.NETWORKERRO) {
					// The refresh button appears only when the very first page failed, since
					// otherwise the rows already shown stay in place.
					if (page == 0) {
						refresh.setVisibility(View.VISIBLE);
					}
					addapp.setVisibility(View.GONE);
					Toast.makeText(context, R.string.kw_shouye_networkerro,Toast.LENGTH_SHORT)
							.show();
				}
				if (myLoadingLayout.getVisibility() != View.GONE) {
					myLoadingLayout.setVisibility(View.GONE);
				}

			}
			// Cleared on every outcome so the next bottom scroll can load again.
			isLoading = false;
		}

	}

	/**
	 * Used only as a holder for one row's four widgets; extending View just gives it a constructor
	 * taking a context.
	 */
	private class ViewholderAF extends View {
		TextView sizetv;
		TextView downloadsize;
		TextView downbt;
		ProgressBar process;

		public ViewholderAF(Context context) {
			super(context);
		}

	}

	// 自定义广播接收器
	private class MyReceiverTE extends BroadcastReceiver {
		/**
		 * Each download broadcast names its app by the appId extra, and 10000000 is both the
		 * default when the extra is missing and the marker for not found.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.store.kw.PR")) {
				intent.getIntExtra("appId", 10000000);
			}

			// Rows are only touched if visible: the child index is the position minus the first
			// visible position, so with position 7 and first visible 5 the child at 2 is used.
			if (intent.getAction().equals("com.store.kw.START")) {
				int appid = intent.getIntExtra("appId", 10000000);
				int indexPro;

				ViewholderAF vi;
				if (appid != 10000000 && ViewIndexAF != null) {

					if (ViewIndexAF.size() > 0 && ViewIndexAF.get(appid) != null) {
						indexPro = ViewIndexAF.get(appid);
						if ((listView.getFirstVisiblePosition() <= indexPro)
								&& (indexPro <= listView
										.getLastVisiblePosition())) {
							// A cached holder is reused; otherwise one is built from the visible
							// child and cached until the next scroll clears the map.
							vi = ViewMap.get(appid);
							if (vi == null) {
								View view = listView.getChildAt(indexPro
										- listView.getFirstVisiblePosition());
								if (view != null) {
									vi = new ViewholderAF(context);
									vi.downbt = (TextView) view
											.findViewById(R.id.kw_tabe_itemdownload);
									vi.process = (ProgressBar) view
											.findViewById(R.id.kw_tabe_itempro);
									vi.sizetv = (TextView) view
											.findViewById(R.id.kw_tabe_itempacakagesize);
									vi.downloadsize = (TextView) view
											.findViewById(R.id.kw_tabe_itemdownladsize);
									
									ViewMap.put(appid, vi);
									vi.downbt
											.setText(R.string.kw_state_downloading);
									// The state is also stored on the MyApp, so it is kept in the
									// list data and not only in the row's label.
									applist.get(indexPro).setState(MyContants.DOWNLOADING);
								}

							} else {

								vi.downbt
										.setText(R.string.kw_state_downloading);
								applist.get(indexPro).setState(MyContants.DOWNLOADING);
							}
						}
					}
				}
			}

			// Same lookup as the start case; a pause labels the button for continuing and records
			// that state.
			if (intent.getAction().equals("com.store.kw.STORP")) {
				int appid = intent.getIntExtra("appId", 10000000);
				int indexPro;
				ViewholderAF vi;
				if (appid != 10000000 && ViewIndexAF != null) {
					if (ViewIndexAF.size() > 0 && ViewIndexAF.get(appid) != null) {
						indexPro = ViewIndexAF.get(appid);
						if ((listView.getFirstVisiblePosition() <= indexPro)
								&& (indexPro <= listView
										.getLastVisiblePosition())) {
							vi = ViewMap.get(appid);

							if (vi == null) {
								View view = listView.getChildAt(indexPro
										- listView.getFirstVisiblePosition());
								if (view != null) {
									vi = new ViewholderAF(context);

									vi.downbt = (TextView) view
											.findViewById(R.id.kw_tabe_itemdownload);
									vi.process = (ProgressBar) view
											.findViewById(R.id.kw_tabe_itempro);
									vi.sizetv = (TextView) view
											.findViewById(R.id.kw_tabe_itempacakagesize);
									vi.downloadsize = (TextView) view
											.findViewById(R.id.kw_tabe_itemdownladsize);

									ViewMap.put(appid, vi);

									vi.downbt
											.setText(R.string.kw_state_continuDownload);
									applist.get(indexPro).setState(MyContants.CONTINUDOWANLOAD);

								}
							} else {
								vi.downbt
										.setText(R.string.kw_state_continuDownload);
								applist.get(indexPro).setState(MyContants.CONTINUDOWANLOAD);
							}
						}
					}
				}
			}
			// Same lookup; a finished download switches the row to the install state.
			if (intent.getAction().equals("com.store.kw.OVER")) {
				int appid = intent.getIntExtra("appId", 10000000);
				int indexPro;
				ViewholderAF vi;
				if (appid != 10000000 && ViewIndexAF != null) {
					if (ViewIndexAF.size() > 0 && ViewIndexAF.get(appid) != null) {
						indexPro = ViewIndexAF.get(appid);
						if ((listView.getFirstVisiblePosition() <= indexPro)
								&& (indexPro <= listView
										.getLastVisiblePosition())) {

							vi = ViewMap.get(appid);
							if (vi == null) {
								View view = listView.getChildAt(indexPro
										- listView.getFirstVisiblePosition());
								if (view != null) {
									vi = new ViewholderAF(context);

									vi.downbt = (TextView) view
											.findViewById(R.id.kw_tabe_itemdownload);
									vi.process = (ProgressBar) view
											.findViewById(R.id.kw_tabe_itempro);
									vi.sizetv = (TextView) view
											.findViewById(R.id.kw_tabe_itempacakagesize);
									vi.downloadsize = (TextView) view
											.findViewById(R.id.kw_tabe_itemdownladsize);

									ViewMap.put(appid, vi);
									vi.downbt.setText(R.string.kw_state_install);
									applist.get(indexPro).setState(MyContants.INSTALL);
								}
							} else {
								vi.downbt.setText(R.string.kw_state_install);
								applist.get(indexPro).setState(MyContants.INSTALL);
							}
						}
					}

				}
			}
			// Package broadcasts carry no app id, so the id is found by a linear search for the
			// first loaded app whose package name matches.
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {

				int appid = 10000000;
				String packename;
				String dataString = intent.getDataString();
				// Drops the eight-character "package:" prefix, so "package:com.example" yields
				// "com.example".
				packename = dataString.substring(8, dataString.length());

				for (int i = 0; i < applist.size(); i++) {

					if (applist.get(i).getPackageName().equals(packename)) {
						appid = applist.get(i).getId();
						break;
					}
				}
				int indexPro;
				ViewholderAF vi;
				// If no loaded app has the package, appid keeps the marker value and nothing
				// changes.
				if (appid != 10000000 && ViewIndexAF != null) {
					if (ViewIndexAF.size() > 0 && ViewIndexAF.get(appid) != null) {
						indexPro = ViewIndexAF.get(appid);
						if ((listView.getFirstVisiblePosition() <= indexPro)
								&& (indexPro <= listView
										.getLastVisiblePosition())) {
							vi = ViewMap.get(appid);
							if (vi == null) {

								View view = listView.getChildAt(indexPro
										- listView.getFirstVisiblePosition());
								if (view != null) {
									vi = new ViewholderAF(context);

									vi.downbt = (TextView) view
											.findViewById(R.id.kw_tabe_itemdownload);
									vi.process = (ProgressBar) view
											.findViewById(R.id.kw_tabe_itempro);
									vi.sizetv = (TextView) view
											.findViewById(R.id.kw_tabe_itempacakagesize);
									vi.downloadsize = (TextView) view
											.findViewById(R.id.kw_tabe_itemdownladsize);

									ViewMap.put(appid, vi);
									vi.downbt.setText(R.string.kw_state_open);
									applist.get(indexPro).setState(MyContants.OPEN);
								}

							} else {
								vi.downbt.setText(R.string.kw_state_open);
								applist.get(indexPro).setState(MyContants.OPEN);
							}
						}
					}

				}
			}
			// Removal is handled like installation, but the row goes back to the plain download
			// state.
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {

				int appid = 10000000;
				String packename;
				String dataString = intent.getDataString();
				packename = dataString.substring(8, dataString.length());
				for (int i = 0; i < applist.size(); i++) {
					if (applist.get(i).getPackageName().equals(packename)) {
						appid = applist.get(i).getId();
						break;
					}
				}

				int indexPro;
				ViewholderAF vi;
				if (appid != 10000000 && ViewIndexAF != null) {
					if (ViewIndexAF.size() > 0 && ViewIndexAF.get(appid) != null) {
						indexPro = ViewIndexAF.get(appid);
						if ((listView.getFirstVisiblePosition() <= indexPro)
								&& (indexPro <= listView
										.getLastVisiblePosition())) {
							vi = ViewMap.get(appid);
							if (vi == null) {

								View view = listView.getChildAt(indexPro
										- listView.getFirstVisiblePosition());
								if (view != null) {
									vi = new ViewholderAF(context);

									vi.downbt = (TextView) view
											.findViewById(R.id.kw_tabe_itemdownload);
									vi.process = (ProgressBar) view
											.findViewById(R.id.kw_tabe_itempro);
									vi.sizetv = (TextView) view
											.findViewById(R.id.kw_tabe_itempacakagesize);
									vi.downloadsize = (TextView) view
											.findViewById(R.id.kw_tabe_itemdownladsize);

									ViewMap.put(appid, vi);
									vi.downbt
											.setText(R.string.kw_state_download);
									applist.get(indexPro).setState(MyContants.DOWNLOAD);
								}
							} else {
								vi.downbt.setText(R.string.kw_state_download);
								applist.get(indexPro).setState(MyContants.DOWNLOAD);
							}

						}
					}
				}
				// Removal is the last action checked, so returning here skips nothing.
				return;
			}
		}
	}

}
