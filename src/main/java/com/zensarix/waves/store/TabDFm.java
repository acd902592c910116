/*
 * Lists the installed, non-system apps for which the server has a newer version, and keeps each
 * row's download button in step with download and install events. onActivityCreated binds the
 * download service, wires the views and starts MyAsyncTaskTD with loadFlag 0. That task reads
 * installed packages into Aapp and the server catalogue into appList on a worker thread, then on
 * the UI thread judgeVersion fills appListItem, ViewIndexDF maps app id to row and the count is
 * published through UpdteNUM and a "guanliupdatenum" broadcast. A row click sets loadFlag to 1 and
 * reruns the task to fetch one app and open AppInfoActivity. MyReceiverTD changes row state for
 * download broadcasts and removes a row when its package is installed or removed, and
 * onDestroyView undoes the registrations and the binding.
 */
package com.zensarix.waves.store;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The lists live as long as the fragment instance and are created in onCreate, while the position
 * and holder maps are recreated with each view in onCreateView.
 */
public class TabDFm extends Fragment {

	// 日志标志
	String myTag = "TabDFm------";

	// 构建广播
	Intent intentBroadcast;

	// 更新数据
	public static int UpdteNUM;

	/**
	 * Installed apps without FLAG_SYSTEM, rebuilt by each list load on the worker thread.
	 */
	List<MyApp> Aapp;

	Mytool mytool;
	List<PackageInfo> packages;

	ListView listView;

	MyTablistviewAdapter adapter;
	/**
	 * Server catalogue, reassigned to the result of getAllAppList on every list load that finds
	 * installed packages.
	 */
	List<MyApp> appList;
	/**
	 * Rows shown by the adapter: cleared and refilled in place instead of reassigned, because
	 * after the first load the adapter is only told notifyDataSetChanged.
	 */
	ArrayList<MyApp> appListItem;

	/**
	 * Retry label, made visible only when a list load fails with the network error code.
	 */
	TextView refreshd;

	// 异步下载App对象
	MyApp myApp;

	/**
	 * Shared singleton, initialised through mytool only if nothing has initialised it yet.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();

	// 全屏的加载情况
	LinearLayout myLoadingLayout;

	// 判断是获取列表，还是获取单个App信息
	int loadFlag;

	// 异步获取单个App的URL
	String myAppurl;

	// 广播实例
	MyReceiverTD myReceiver;

	// 借助这个Activity进行manager查询
	Activity activity;

	// 下载Service
	private MyDownloadService downloadService;
	// 下載Service绑定连接对象
	private ServiceConnection serviceConnection;
	// 绑定下载Service所用的意图
	private Intent serviceIntent;
	// 对应listview中item的index值
	Map<Integer, Integer> ViewIndexDF;
	// 对应listview中item的index值对应的View
	Map<Integer, ViewholderDF> ViewMap;

	// 下载进来的app的状态，
	/*
	 * state等于1，下载中，
	 * 
	 * state等于2，暂停下载，
	 * 
	 * state等于3，下载完成,
	 */
	int state;


	
	/**
	 * On first attach the printed field is still null, because it is assigned only in
	 * onActivityCreated.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		System.out.println("cccc____onAttach" + this.activity);
		
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("cccc____onCreate");
	
		// Created once per instance, so the same list objects survive a destroyed and recreated
		// view.
		Aapp = new ArrayList<MyApp>();
	    appListItem = new ArrayList<MyApp>();
	    appList = new ArrayList<MyApp>();
		
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.out.println("ccc____onCreateView");
		// Fresh maps for each view, since a new view brings a new ListView whose rows the old
		// holders do not point to.
		ViewIndexDF = new HashMap<Integer, Integer>();
		ViewMap = new HashMap<Integer, TabDFm.ViewholderDF>();
		return inflater.inflate(R.layout.kw_tab_d, container, false);
		
		
		
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		System.out.println("ccccc____onActivityCreated");

		// Cached here because the task, the receiver and onDestroyView all use it, so it must be
		// set before the first task starts.
		activity = getActivity();

		// 初始化mytool
		mytool = new Mytool(activity);

		/******************** 绑定service ******************/

		serviceConnection = new ServiceConnection() {
			// 当Activity和Service建立连接的时候调用
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				System.out.println("Service Connected");

				// The field stays null until this callback runs, and anything that reads it
				// earlier, such as a task started further down, gets null.
				downloadService = ((MyDownloadService.GetBinder) service)
						.getService();
			}

			// 当Activity和Service断开连接的时候调用
			@Override
			public void onServiceDisconnected(ComponentName name) {
				System.out.println("Service Disconnected");
			}
		};
		serviceIntent = new Intent();
		// setPackage restricts the action to this app's own package; Android does not accept a
		// purely implicit intent for binding a service.
		serviceIntent.setAction("com.zensarix.waves.action.DOWNLOADSERVICE").setPackage(activity.getPackageName());
		// Bound through the application context, and onDestroyView unbinds through the same
		// context.
		activity.getApplicationContext().bindService(serviceIntent,
				serviceConnection, Context.BIND_AUTO_CREATE);

		/******************** 初始化變量 ******************/

		listView = (ListView) getView().findViewById(
				R.id.kw_guanli_tabd_listview);

		myLoadingLayout = (LinearLayout) getView().findViewById(
				R.id.kw_fullscreen_loading);

		refreshd = (TextView) getView().findViewById(R.id.kw_tabd_refresh);
		// Retry: hides the label, shows the loading layer and reruns the list load.
		refreshd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshd.setVisibility(View.GONE);
				myLoadingLayout.setVisibility(View.VISIBLE);
				new MyAsyncTaskTD().execute();
			}
		});

		/******************** 點擊某一個條目的時候，直接啓動下載頁面 ******************/

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// position indexes appListItem directly, so the list view must have no header rows
			// shifting positions.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 这里规定了当点击listview条目的时候，直接去获取app的详细信息
				/*************************** URL地址 ***************************/
					myAppurl = "http://app.store-host.example/app/application/get/"
							+appListItem.get(position).getId();
				// A value of 1 makes the next task take the single-app branch, and its
				// onPostExecute sets it back to 0; loadFlag and myAppurl are fields that the task
				// reads later on the worker thread.
				loadFlag = 1;

				new MyAsyncTaskTD().execute();
			}
		});

		// 显示加载界面并获取APP列表
		myLoadingLayout.setVisibility(View.VISIBLE);

		// 加加载图片
		if (!imageLoader.isInited()) {
			mytool.initImageLoader(activity.getApplicationContext());
		}

		// First list load for this view.
		new MyAsyncTaskTD().execute();

		// 广播验证的事情
		myReceiver = new MyReceiverTD();
		IntentFilter intentFilter = new IntentFilter();
		// 点击listview的某个item的自判定
		intentFilter.addAction("com.store.kw.PR");// 改变某一项的状态
		intentFilter.addAction("com.store.kw.STORP");// 暂停某一项
		intentFilter.addAction("com.store.kw.START");// 开始某一项
		intentFilter.addAction("com.store.kw.OVER");// 下载完成
		// A second filter is needed because a filter with a data scheme matches only intents
		// carrying data, and the custom download actions carry none.
		IntentFilter intentFilter1 = new IntentFilter();
		intentFilter1.addAction("android.intent.action.PACKAGE_ADDED");//收到了安装app广播
		intentFilter1.addAction("android.intent.action.PACKAGE_REMOVED");//收到了卸载app广播
		// Install and remove broadcasts carry a "package:" data URI, so without this scheme the
		// filter would not match them.
		intentFilter1.addDataScheme("package");
		// One receiver is registered under two filters, and the single unregisterReceiver call in
		// onDestroyView removes both.
		activity.registerReceiver(myReceiver, intentFilter1);
		activity.registerReceiver(myReceiver, intentFilter);

		// 更新管理界面利用广播,把管理界面所有APP进行更新的广播
		intentBroadcast = new Intent("guanliupdatenum");

	}


	/**
	 * 判断本地版本是否较旧（按数字逐段比较版本名），较旧则加入 Aapp是本机安装的所有非系统app构成的集合 appList是从服务器获取的所有app集合
	 */
	void judgeVersion() {

		// For each installed app, every server entry with the same package name whose version
		// compares greater is added, so a package listed twice by the server gives two rows.
		for (int i = 0; i < Aapp.size(); i++) {
			String name = Aapp.get(i).getPackageName();
			String versionname = Aapp.get(i).getVersion();
			for (int j = 0; j < appList.size(); j++) {
				if (name.equals(appList.get(j).getPackageName())&&Mytool.compareVersion(versionname, appList.get(j).getVersion())<0) {
					// Stores the installed version on the server's object so the row can show old
					// and new versions, and the object added to appListItem is that same instance.
					appList.get(j).setOldVersionName(versionname);
					appListItem.add(appList.get(j));

				}
			}
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		System.out.println("cccc____onStart");
		
	}

	@Override
	public void onResume() {
		super.onResume();
		System.out.println("cccc____onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		System.out.println("cccc____onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		System.out.println("cccc____onStop");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		System.out.println("cccc____onDestroyView");
		// 撤销onActivityCreated中的注册与绑定（新的View会再次执行它），新的View使用新的适配器
		activity.unregisterReceiver(myReceiver);
		// adapter is null when no load has succeeded on this view, and nulling it makes the next
		// view's first load build an adapter for its new ListView.
		if (adapter != null) {
			adapter.db.close();
		}
		adapter = null;
		// mytool's receiver is unregistered here as well, so it shares the view's lifetime.
		activity.unregisterReceiver(mytool.recevierTool);
		// Matches the bindService call made through the application context.
		activity.getApplicationContext().unbindService(serviceConnection);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("ccc____onDestroy");

	}

	@Override
	public void onDetach() {
		super.onDetach();
		System.out.println("ccc____onDetach");
		
	}

	/**
	 * 控制全屏加载界面显示与隐藏的Handler
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 1 shows the loading layer, what 2 hides it, and any other value is ignored.
			if (msg.what == 1) {
				myLoadingLayout.setVisibility(View.VISIBLE);
			}
			if (msg.what == 2) {
				myLoadingLayout.setVisibility(View.GONE);
			}
		};
	};

	/**
	 * The branch is chosen by reading loadFlag both in doInBackground and in onPostExecute, so
	 * both stages see the field as it is at their own moment.
	 */
	class MyAsyncTaskTD extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			if (loadFlag == 0) {
				// appListItem is not touched here, because onPostExecute clears it on the UI
				// thread where the adapter reads it.
				Aapp.clear();
				appList.clear();
				// 从包管理器中获取所有已安装的App信息
				packages = activity.getPackageManager()
						.getInstalledPackages(0);
				// With no packages the server is not queried and appList stays empty, so
				// onPostExecute reports a failed load.
				if (packages.size() > 0) {
					for (int i = 0; i < packages.size(); i++) {
						PackageInfo packageInfo = packages.get(i);

						if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
							MyApp tmpInfo = new MyApp();
							tmpInfo.setName(packageInfo.applicationInfo
									.loadLabel(activity.getPackageManager())
									.toString());
							tmpInfo.setPackageName(packageInfo.packageName);
							tmpInfo.setVersion(packageInfo.versionName);
							tmpInfo.setIcon1(packageInfo.applicationInfo
									.loadIcon(activity.getPackageManager()));

							// Size of the package file at publicSourceDir; java.io.File.length
							// gives 0 when the file is missing or unreadable.
							File file = new File(
									packageInfo.applicationInfo.publicSourceDir);
							tmpInfo.setPackageSize(file.length());

							Aapp.add(tmpInfo);
						}
					}
					// 从服务器获取所有App列表
					appList = mytool.getAllAppList();
				}
				
			
			} else {
				// 加载用户点击列表所传送的App URL的应用
				myApp = mytool.getApplication(myAppurl, downloadService);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (loadFlag == 0) {

				// An empty appList covers both a network failure and an empty server answer, and
				// the static MyJSONUtil.codeGet decides which message is shown.
				if (appList.size() > 0) {
					// 在UI线程清空适配器所用的列表，再判断是不是最新版本
					appListItem.clear();
					// Clearing before judgeVersion keeps a refresh from appending the same rows a
					// second time.
					judgeVersion();
					if (appListItem.size() != 0) {
						for (int i = 0; i < appListItem.size(); i++) {
							// Maps app id to row position so the receiver can find a row from a
							// broadcast's appId; if two rows share an id, the later position wins.
							ViewIndexDF.put(appListItem.get(i).getId(), i);
						}
						// The adapter is built only on the first successful load of a view, and
						// later loads reuse it and only notify.
						if (adapter == null) {
							// 把数据加载到界面上来
							adapter = new MyTablistviewAdapter(appListItem,activity, imageLoader, downloadService, true, false,
									false, false,mytool);

							/**************** 加载缓存数据库的信息到ListView中 ****************/
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
						} else {
							adapter.notifyDataSetChanged();
						}

						// 更新广播的个数，并发出广播，刷新，把所有的APP都更新一边
						UpdteNUM = appListItem.size();
						// The count goes into a static field that other screens can read, and the
						// broadcast tells them to do so; with 3 outdated apps UpdteNUM becomes 3.
						activity.sendBroadcast(intentBroadcast);

					} else {
						// A count of 0 is published too, so listeners receive the empty state.
						UpdteNUM = appListItem.size();
						activity.sendBroadcast(intentBroadcast);

					}
				} else {
					// 加载网络检索与服务器请求结果
					if (MyJSONUtil.codeGet == MyContants.NETWORKERRO) {

						Toast.makeText(activity,
								R.string.kw_shouye_networkerro, Toast.LENGTH_SHORT).show();
						// Only a network error offers retry, while other failures show a toast.
						refreshd.setVisibility(View.VISIBLE);

					} else {
						if (appList.size() == 0) {
							Toast.makeText(activity,
									R.string.kw_shouye_loadfaild, Toast.LENGTH_SHORT).show();
						}
					}
				}

			} else {
				// 单个App已取回，之后的加载（刷新、新的View）重新获取列表
				loadFlag = 0;
				// 加载用户点击列表所传送的App URL的应用
				// 网络请求成功后，holder获取到的数据信息没有非空的话，若页面仍在，进行相应activity的切换
				if (myApp != null) {
					Intent intent = new Intent(activity,
							AppInfoActivity.class);
					Bundle bundle = new Bundle();
					// The detail screen receives the app as a Serializable extra under the key
					// "myapp".
					bundle.putSerializable("myapp", myApp);
					intent.putExtras(bundle);
					// Skips the launch when the fragment is no longer attached, because
					// Fragment.startActivity throws in that state.
					if (isAdded()) {
						startActivity(intent);
					}
				} else {
					// 加载网络检索与服务器请求结果
					if (MyJSONUtil.codeGet == MyContants.NETWORKERRO) {
						Toast.makeText(activity,
								R.string.kw_shouye_networkerro, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(activity, R.string.kw_shouye_loadfaild,
								Toast.LENGTH_SHORT).show();
					}
				}

			}
			// Reached on every branch, so the loading layer is hidden after both modes.
			myLoadingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 自定义广播接收类
	 */
	private class MyReceiverTD extends BroadcastReceiver {
		/**
		 * Each action has its own if rather than else-if, and getAction is dereferenced with
		 * equals, so an intent without an action would throw.
		 */
		@Override
		public void onReceive(Context contex, Intent intent) {

			if (intent.getAction().equals("com.store.kw.PR")) {
				// 获取下载该app的logo图片ID
				int appId = intent.getIntExtra("appId", 10000000);
			}

			// The default 10000000 marks a missing appId extra, and only rows currently on screen
			// are changed.
			if (intent.getAction().equals("com.store.kw.START")) {
				// 获取下载该app的logo图片ID
				int appId = intent.getIntExtra("appId", 10000000);
				// 基于下载该app的logo图片ID,对listview里面进行修改状态
				if (appId != 10000000) {
					if (ViewIndexDF != null && ViewIndexDF.size() > 0
							&& ViewIndexDF.get(appId) != null) {
						int index = ViewIndexDF.get(appId);
						if (listView.getFirstVisiblePosition() <= index
								&& index <= listView.getLastVisiblePosition()) {
							// index值对应的View改变状态
							ViewholderDF holder = ViewMap.get(appId);
							if (holder == null) {
								// getChildAt counts visible children only, so the list position is
								// shifted by the first visible position; with first visible 4 and
								// index 6 this reads child 2.
								View child = listView.getChildAt(index
										- listView.getFirstVisiblePosition());
								if (child != null) {
									holder = new ViewholderDF(contex);
									holder.downbt = (TextView) child
											.findViewById(R.id.kw_tabd_itemdownload);
									holder.process = (ProgressBar) child
											.findViewById(R.id.kw_tabd_itempro);
									holder.oldversion = (TextView) child
											.findViewById(R.id.kw_tabd_itemoldversion);
									holder.newversion = (TextView) child
											.findViewById(R.id.kw_tabd_itemnewversion);
									// Caches the row's widgets by app id so later broadcasts for
									// the same app skip the findViewById calls.
									ViewMap.put(appId, holder);
									holder.downbt
											.setText(R.string.kw_state_downloading);
									// The state is also stored on the model so the adapter shows
									// the same state when it redraws the row.
									appListItem.get(index).setState(MyContants.DOWNLOADING);
								}
							} else {
								// 已有就立刻赋值状态
								holder.downbt
										.setText(R.string.kw_state_downloading);
								appListItem.get(index).setState(MyContants.DOWNLOADING);
							}
						}
					}
				}
			}

			// Pause: the button switches to the continue-download text and state.
			if (intent.getAction().equals("com.store.kw.STORP")) {
				// 获取下载该app的logo图片ID
				int appId = intent.getIntExtra("appId", 10000000);
				// 基于下载该app的logo图片ID,对listview里面进行修改状态
				if (appId != 10000000) {
					if (ViewIndexDF != null && ViewIndexDF.size() > 0
							&& ViewIndexDF.get(appId) != null) {
						int index = ViewIndexDF.get(appId);
						if (listView.getFirstVisiblePosition() <= index
								&& index <= listView.getLastVisiblePosition()) {
							// index值对应的View改变状态
							ViewholderDF holder = ViewMap.get(appId);
							if (holder == null) {
								View child = listView.getChildAt(index
										- listView.getFirstVisiblePosition());
								if (child != null) {
									holder = new ViewholderDF(contex);
									holder.downbt = (TextView) child
											.findViewById(R.id.kw_tabd_itemdownload);
									holder.process = (ProgressBar) child
											.findViewById(R.id.kw_tabd_itempro);
									holder.oldversion = (TextView) child
											.findViewById(R.id.kw_tabd_itemoldversion);
									holder.newversion = (TextView) child
											.findViewById(R.id.kw_tabd_itemnewversion);
									ViewMap.put(appId, holder);
									holder.downbt
											.setText(R.string.kw_state_continuDownload);
									appListItem.get(index).setState(MyContants.CONTINUDOWANLOAD);
								}
							} else {
								// 已有就立刻赋值状态
								holder.downbt
										.setText(R.string.kw_state_continuDownload);
								appListItem.get(index).setState(MyContants.CONTINUDOWANLOAD);
							}
						}
					}
				}
			}

			// Finished download: the button switches to the install text and state.
			if (intent.getAction().equals("com.store.kw.OVER")) {
				// 获取下载该app的logo图片ID
				int appId = intent.getIntExtra("appId", 10000000);
				// 基于下载该app的logo图片ID,对listview里面进行修改状态
				if (appId != 10000000) {
					if (ViewIndexDF != null && ViewIndexDF.size() > 0
							&& ViewIndexDF.get(appId) != null) {
						int index = ViewIndexDF.get(appId);

						if (listView.getFirstVisiblePosition() <= index
								&& index <= listView.getLastVisiblePosition()) {

							// index值对应的View改变状态
							ViewholderDF holder = ViewMap.get(appId);
							if (holder == null) {
								View child = listView.getChildAt(index
										- listView.getFirstVisiblePosition());
								if (child != null) {
									holder = new ViewholderDF(contex);
									holder.downbt = (TextView) child
											.findViewById(R.id.kw_tabd_itemdownload);
									holder.process = (ProgressBar) child
											.findViewById(R.id.kw_tabd_itempro);
									holder.oldversion = (TextView) child
											.findViewById(R.id.kw_tabd_itemoldversion);
									holder.newversion = (TextView) child
											.findViewById(R.id.kw_tabd_itemnewversion);
									ViewMap.put(appId, holder);
									holder.downbt
											.setText(R.string.kw_state_install);
									appListItem.get(index).setState(MyContants.INSTALL);

								}
							} else {
								// 已有就立刻赋值状态
								holder.downbt
										.setText(R.string.kw_state_install);
								appListItem.get(index).setState(MyContants.INSTALL);
							}

						}
					}
				}
			}
			
			if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
					// 截取包名
				String appPackageName=intent.getDataString();
				// getDataString returns "package:<name>", and dropping the first 8 characters
				// removes "package:", so "package:com.a.b" becomes "com.a.b".
				appPackageName=appPackageName.substring(8, appPackageName.length());
				
				if (appListItem.size()>0) {
					for (int i = 0; i < appListItem.size(); i++) {
						if (appListItem.get(i).getPackageName().equals(appPackageName)) {
							int deletid=appListItem.get(i).getId();
							// The position comes from ViewIndexDF, so that map has to match
							// appListItem at this point.
							int index=ViewIndexDF.get(deletid);
							// index is an unboxed int, so List.remove(int) removes by position and
							// not by object.
							appListItem.remove(index);
							// 移除后重建位置索引
							ViewIndexDF.clear();
							// Rows after the removed one move up by one; removing B from [A,B,C]
							// moves C from 2 to 1, so the map is rebuilt from the new list.
							for (int j = 0; j < appListItem.size(); j++) {
								ViewIndexDF.put(appListItem.get(j).getId(), j);
							}
							// 条目位置已变，缓存的holder可能已显示别的App
							ViewMap.clear();
							adapter.notifyDataSetChanged();
							   // Publishes the reduced count in the same way as a list load does.
							   UpdteNUM = appListItem.size();
							   activity.sendBroadcast(intentBroadcast);
							   
						        // Only the first row matching the package is removed.
						        break;
						}
					}
					
				}
				}
			
			// A removed package is handled in the same way as an install: its row leaves the list
			// and the count is published again.
			if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
				
				
				// 截取包名
			String	appPackageName=intent.getDataString();
			appPackageName=appPackageName.substring(8, appPackageName.length());
			if (appListItem.size()>0) {
				for (int i = 0; i < appListItem.size(); i++) {
					if (appListItem.get(i).getPackageName().equals(appPackageName)) {
						int deletid=appListItem.get(i).getId();
						int index=ViewIndexDF.get(deletid);
						appListItem.remove(index);
						// 移除后重建位置索引
						ViewIndexDF.clear();
						for (int j = 0; j < appListItem.size(); j++) {
							ViewIndexDF.put(appListItem.get(j).getId(), j);
						}
						// 条目位置已变，缓存的holder可能已显示别的App
						ViewMap.clear();
						adapter.notifyDataSetChanged();
						   UpdteNUM = appListItem.size();
						   activity.sendBroadcast(intentBroadcast);
						        break;
					}
				}
				
			}
			   
			    }
			
			
		}
	}

	/**
	 * 保存列表条目中与下载相关的控件
	 */
	private class ViewholderDF extends View {
		/**
		 * Widgets of one row, filled from a visible child view by the receiver.
		 */
		ProgressBar process;
		TextView downbt;
		TextView oldversion;
		TextView newversion;

		/**
		 * Extends View only so it can be built from a Context; the shown code never adds it to a
		 * layout, and it only holds references to a row's widgets.
		 */
		public ViewholderDF(Context context) {
			super(context);

		}
	}
	
}
