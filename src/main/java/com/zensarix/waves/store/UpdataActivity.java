/*
 * Shows the installed non-system apps for which the server lists a newer version, and keeps each
 * row's download button in step with download and package broadcasts. onCreate binds the download
 * service, registers the receiver and starts MyAsyncTaskTD. With loadFlag 0, the task's background
 * step gathers installed apps into Aapp and the server catalogue into appList. Its result step
 * then calls judgeVersion to fill appListItem, maps each app id to its row in ViewIndexDF and
 * shows the list. A tapped row sets loadFlag to 1 and reruns the task to fetch that app's details
 * and open AppInfoActivity.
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

public class UpdataActivity extends Activity
{
	/* 声明变量 */
	String myTag = "TabDFm------";
	boolean isloading = false;
	ImageLoader imageLoader = ImageLoader.getInstance();
	Intent intent;
	/**
	 * A message with what 1 shows the full-screen loading layout and what 2 hides it; other codes
	 * are ignored. The handler is built with no Looper argument, so it runs on the thread that
	 * creates the activity.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (msg.what == 1)
			{
				myLoadingLayout.setVisibility(View.VISIBLE);
			}

			if (msg.what == 2)
			{
				myLoadingLayout.setVisibility(View.GONE);
			}
		}
	};

	/* 声明组件 */
	ListView listView;
	LinearLayout myLoadingLayout;

	MyReceiverTD myReceiver;

	// ----------------------------------------------------------------
	MyTablistviewAdapter adapter;
	/**
	 * The rows on screen: server entries whose installed copy is older. Each entry's index must
	 * match the value stored for its id in ViewIndexDF.
	 */
	ArrayList<MyApp> appListItem;
	/**
	 * Installed non-system apps collected by the background task, compared against appList by
	 * package name.
	 */
	List<MyApp> Aapp;
	TextView title;
	List<PackageInfo> packages;
	/**
	 * Server catalogue returned by mytool.getAllAppList. It is replaced on each full scan.
	 */
	List<MyApp> appList;
	Mytool mytool;
	int state;
	MyApp myApp;
	/**
	 * 0 selects the full scan of installed and server apps; any other value makes the task fetch
	 * one app's details from myAppurl.
	 */
	int loadFlag;
	String myAppurl;
	/**
	 * App id to position in appListItem, used by the receiver to find a row. It is rebuilt
	 * whenever a row is removed, since later positions shift.
	 */
	Map<Integer, Integer> ViewIndexDF;
	/**
	 * Row widgets cached by app id. It is cleared on every scroll callback and after removals,
	 * because ListView reuses row views.
	 */
	Map<Integer, ViewholderDF> ViewMap;
	private ServiceConnection serviceConnection;
	/**
	 * Null until onServiceConnected runs; the adapter and getApplication receive whatever value it
	 * holds at the time they are called.
	 */
	private MyDownloadService downloadService;
	private Intent serviceIntent;
	TextView refreshd;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		System.out.println("cccc____onCreate");
		// 设置语言环境
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		// Applies a freshly defaulted Configuration to the resources before the layout is
		// inflated, so views and strings resolve under it.
		res.updateConfiguration(config, res.getDisplayMetrics());

		// 设置无标题，一定要在setContentView之前
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.kw_updata);

		// ------------------------------------------------------------------------------
		Aapp = new ArrayList<MyApp>();
		appListItem = new ArrayList<MyApp>();
		appList = new ArrayList<MyApp>();
		ViewIndexDF = new HashMap<Integer, Integer>();
		ViewMap = new HashMap<Integer, ViewholderDF>();
		mytool = new Mytool(this);

		// ------------------------------------------------------------------------------
		// 绑定服务
		serviceConnection = new ServiceConnection()
		{

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// The cast holds only while the service returns a MyDownloadService.GetBinder from
				// onBind.
				downloadService = ((MyDownloadService.GetBinder) service).getService();

			}
		};

		serviceIntent = new Intent();
		// Setting the package makes the action-based intent resolve only within this app, which
		// bindService requires for implicit intents on newer Android versions.
		serviceIntent.setAction("com.zensarix.waves.action.DOWNLOADSERVICE").setPackage(this.getPackageName());

		// Binding through the application context keeps the connection tied to the application
		// rather than to this activity; onDestroy unbinds it through the same context.
		this.getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		// ------------------------------------------------------------------------------
		/* 绑定所有按钮 */
		intent = new Intent(UpdataActivity.this, MainActivity.class);
		RelativeLayout titlebg = (RelativeLayout) findViewById(R.id.kw_updata_titlebg);
		ImageView back = (ImageView) findViewById(R.id.kw_updata_back);
		title = (TextView) findViewById(R.id.kw_updata_title);
		listView = (ListView) findViewById(R.id.kw_updata_listview);
		myLoadingLayout = (LinearLayout) findViewById(R.id.kw_fullscreen_loading);
		refreshd = (TextView) findViewById(R.id.kw_updata_refresh);

		/* 初始化设置标题背景为半透明 */
		titlebg.getBackground().setAlpha(220);

		/* 返回键 */
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Back starts MainActivity rather than finishing this screen.
				startActivity(intent);
			}
		});

		/* 刷新按钮 */
		refreshd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Hides the refresh button and shows the overlay; the rerun task hides the overlay
				// again in onPostExecute.
				refreshd.setVisibility(View.GONE);
				myLoadingLayout.setVisibility(View.VISIBLE);
				new MyAsyncTaskTD().execute();
			}
		});

		/* 设置list项的点击事件 */
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The clicked position is used directly as an index into appListItem to get the id
				// for the detail request.
				myAppurl = "http://store.example/app/application/get/" + appListItem.get(position).getId();
				loadFlag = 1;
				new MyAsyncTaskTD().execute();
			}
		});

		/* 列表滚动或重新布局后行视图会被复用，按应用id缓存的行控件随之作废 */
		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// After this, the receiver's next broadcast looks the row up again through
				// getChildAt instead of trusting a possibly recycled view.
				ViewMap.clear();
			}
		});

		/* 显示全屏的loading影响加载 */
		myLoadingLayout.setVisibility(View.VISIBLE);

		// ---------------------------------------------------------------------------------------------------------
		/* 初始化图片加载器config */
		if (!imageLoader.isInited())
		{
			// The ImageLoader singleton is shared across the process, so it is configured only on
			// first use.
			mytool.initImageLoader(getApplicationContext());// 初始化ImageLoader
		}

		// ---------------------------------------------------------------------------------------------------------
		myReceiver = new MyReceiverTD();
		IntentFilter intentFilter = new IntentFilter();
		// Download progress actions carry no data, so they go in a filter without a data scheme.
		intentFilter.addAction("com.store.kw.PR");
		intentFilter.addAction("com.store.kw.STORP");
		intentFilter.addAction("com.store.kw.START");
		intentFilter.addAction("com.store.kw.OVER");
		IntentFilter intentFilter1 = new IntentFilter();
		// Package broadcasts carry a "package:" data URI and match only a filter declaring that
		// scheme. The custom actions are kept in the other filter because a scheme would stop
		// dataless intents from matching.
		intentFilter1.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter1.addAction(Intent.ACTION_PACKAGE_REMOVED);
		intentFilter1.addDataScheme("package");
		registerReceiver(myReceiver, intentFilter1);// 监听应用的安装和卸载
		// The same receiver is registered twice; a single unregisterReceiver call in onDestroy
		// removes both filters.
		registerReceiver(myReceiver, intentFilter);

		// ---------------------------------------------------------------------------------------------------------
		new MyAsyncTaskTD().execute();
	}

	/**
	 * Compares every installed app with every server entry by package name, so the cost is
	 * installed count times server count. A server entry with a newer version gets the installed
	 * version name and is appended to appListItem. Duplicate server entries are each appended. The
	 * list is not cleared here; the background task clears it before a scan.
	 */
	void judgeVersion()// 判断应用是否需要更新
	{
		for (int i = 0; i < Aapp.size(); i++)
		{
			String name = Aapp.get(i).getPackageName();
			String versionname = Aapp.get(i).getVersion();
			for (int j = 0; j < appList.size(); j++)
			{
				if (name.equals(appList.get(j).getPackageName()))
				{
					// Version names are compared part by part as numbers, so "1.9" against "1.10"
					// gives a negative result, the server copy counts as newer and the app is
					// listed.
					if (Mytool.compareVersion(versionname, appList.get(j).getVersion()) < 0)
					{
						appList.get(j).setOldVersionName(versionname);
						appListItem.add(appList.get(j));
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	@Override
	public void onStart()
	{
		super.onStart();
		System.out.println("cccc____onStart");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		System.out.println("cccc____onResume");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		System.out.println("cccc____onPause");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		System.out.println("cccc____onStop");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		System.out.println("ccc____onDestroy");
		// Both receivers registered in onCreate are released here, and the service binding made
		// in onCreate is undone; the adapter's database is closed only if the list was ever shown.
		unregisterReceiver(myReceiver);
		this.getApplicationContext().unbindService(serviceConnection);
		if (adapter != null)
		{
			adapter.db.close();
		}
		// unregisterReceiver throws IllegalArgumentException if mytool's receiver was never
		// registered on this context.
		unregisterReceiver(mytool.recevierTool);
	}

	// ---------------------------------------------------------------------------------------
	/* 获取应用信息 */
	class MyAsyncTaskTD extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			// Clearing all three lists first keeps a refresh from duplicating rows.
			if (loadFlag == 0)
			{
				Aapp.clear();
				appListItem.clear();
				appList.clear();
				// Querying the package manager here keeps the possibly slow call off the main
				// thread.
				packages = getPackageManager().getInstalledPackages(0);// 获取手机上安装的应用
				if (packages.size() > 0)
				{
					for (int i = 0; i < packages.size(); i++)
					{
						PackageInfo packageInfo = packages.get(i);
						// 跳过系统应用
						if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
						{
							MyApp tmpInfo = new MyApp();
							tmpInfo.setName(packageInfo.applicationInfo.loadLabel(getPackageManager()).toString());
							tmpInfo.setPackageName(packageInfo.packageName);
							tmpInfo.setVersion(packageInfo.versionName);
							tmpInfo.setIcon1(packageInfo.applicationInfo.loadIcon(getPackageManager()));
							// Size is the length of the base APK file only; File.length gives 0 if
							// the path does not exist.
							File file = new File(packageInfo.applicationInfo.publicSourceDir);// 获取应用总大小
							tmpInfo.setPackageSize(file.length());
							Aapp.add(tmpInfo);
						}
					}
					// 获取服务器上所有应用
					appList = mytool.getAllAppList();
				}
			}
			else
			{
				// A null result means the fetch failed; onPostExecute tells network errors apart
				// through MyJSONUtil.codeGet.
				myApp = mytool.getApplication(myAppurl, downloadService);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (loadFlag == 0)
			{
				if (appList.size() > 0)
				{
					judgeVersion();
					if (appListItem.size() != 0)
					{
						for (int i = 0; i < appListItem.size(); i++)
						{
							// Example: appListItem ids 42 and 7 give the map {42→0, 7→1}, which
							// the receiver uses to find rows.
							ViewIndexDF.put(appListItem.get(i).getId(), i);
						}
						// The adapter is built once over appListItem; later scans refill that same
						// list object and only notify.
						if (adapter == null)
						{
							adapter = new MyTablistviewAdapter(appListItem, UpdataActivity.this, imageLoader, downloadService, true, false, false, false, mytool);
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
						}
						else
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				else if (MyJSONUtil.codeGet == MyContants.NETWORKERRO)
				{
					Toast.makeText(UpdataActivity.this, R.string.kw_shouye_networkerro, Toast.LENGTH_SHORT).show();
					refreshd.setVisibility(View.VISIBLE);
				}
				else if (appList.size() == 0)
				{
					Toast.makeText(UpdataActivity.this, R.string.kw_shouye_loadfaild, Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				if (myApp != null)
				{
					Intent intent = new Intent(UpdataActivity.this, AppInfoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("myapp", myApp);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				else
				{
					if (MyJSONUtil.codeGet == MyContants.NETWORKERRO)
					{
						Toast.makeText(UpdataActivity.this, R.string.kw_shouye_networkerro, Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(UpdataActivity.this, R.string.kw_shouye_loadfaild, Toast.LENGTH_SHORT).show();
					}
				}
			}
			// Runs after both kinds of load. Example: three listed apps give "3" followed by the
			// title string.
			title.setText(appListItem.size() + "" + getString(R.string.kw_updata_notification_title2));
			myLoadingLayout.setVisibility(View.GONE);
		}
	}

	// ---------------------------------------------------------------------------------------
	/* 添加广播接收器 */
	private class MyReceiverTD extends BroadcastReceiver
	{
		/**
		 * Each download action looks up the row of the broadcast app id and, only if that row is
		 * on screen, sets its button label and the model state. The row's widgets are cached in
		 * ViewMap on first lookup. Package install or uninstall drops that app's row and rebuilds
		 * the id index.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int index;
			ViewholderDF viewholder;

			if (intent.getAction().equals("com.store.kw.PR"))
			{
				int id = intent.getIntExtra("appId", 10000000);
			}

			if (intent.getAction().equals("com.store.kw.START"))
			{
				// 10000000 is the default returned when the intent has no appId extra; such
				// broadcasts are ignored.
				int startId = intent.getIntExtra("appId", 10000000);
				if (startId != 10000000)
				{
					if (ViewIndexDF != null && ViewIndexDF.size() > 0)
					{
						if (ViewIndexDF.get(startId) != null)
						{
							index = ViewIndexDF.get(startId);
							// Rows off screen are left untouched, neither label nor model state
							// changes.
							if (listView.getFirstVisiblePosition() <= index && index <= listView.getLastVisiblePosition())
							{
								viewholder = ViewMap.get(startId);
								if (viewholder == null)
								{
									// ListView children cover only visible rows, so the child
									// index is offset by the first visible position. Example:
									// first visible 5, index 7 gives child 2.
									View view = listView.getChildAt(index - listView.getFirstVisiblePosition());
									if (view != null)
									{
										viewholder = new ViewholderDF(context);
										viewholder.downbt = (TextView) view.findViewById(R.id.kw_tabd_itemdownload);
										viewholder.process = (ProgressBar) view.findViewById(R.id.kw_tabd_itempro);
										viewholder.oldversion = (TextView) view.findViewById(R.id.kw_tabd_itemoldversion);
										viewholder.newversion = (TextView) view.findViewById(R.id.kw_tabd_itemnewversion);
										ViewMap.put(startId, viewholder);
										viewholder.downbt.setText(R.string.kw_state_downloading);
										appListItem.get(index).setState(MyContants.DOWNLOADING);
									}
								}
								else
								{
									viewholder.downbt.setText(R.string.kw_state_downloading);
									appListItem.get(index).setState(MyContants.DOWNLOADING);
								}
							}
						}
					}
				}
			}

			if (intent.getAction().equals("com.store.kw.STORP"))
			{
				// Same lookup as the start action, but the row is switched to the
				// continue-download label and state.
				int stopid = intent.getIntExtra("appId", 10000000);
				if (stopid != 10000000)
				{
					if (ViewIndexDF != null && ViewIndexDF.size() > 0)
					{
						if (ViewIndexDF.get(stopid) != null)
						{
							index = ViewIndexDF.get(stopid);
							if (listView.getFirstVisiblePosition() <= index && index <= listView.getLastVisiblePosition())
							{
								viewholder = ViewMap.get(stopid);
								if (viewholder == null)
								{
									View view = listView.getChildAt(index - listView.getFirstVisiblePosition());
									if (view != null)
									{
										viewholder = new ViewholderDF(context);
										viewholder.downbt = (TextView) view.findViewById(R.id.kw_tabd_itemdownload);
										viewholder.process = (ProgressBar) view.findViewById(R.id.kw_tabd_itempro);
										viewholder.oldversion = (TextView) view.findViewById(R.id.kw_tabd_itemoldversion);
										viewholder.newversion = (TextView) view.findViewById(R.id.kw_tabd_itemnewversion);
										ViewMap.put(stopid, viewholder);
										viewholder.downbt.setText(R.string.kw_state_continuDownload);
										appListItem.get(index).setState(MyContants.CONTINUDOWANLOAD);
									}
								}
								else
								{
									viewholder.downbt.setText(R.string.kw_state_continuDownload);
									appListItem.get(index).setState(MyContants.CONTINUDOWANLOAD);
								}
							}
						}
					}
				}
			}

			if (intent.getAction().equals("com.store.kw.OVER"))
			{
				// Same lookup again; a finished download switches the row to the install label and
				// state.
				int overid = intent.getIntExtra("appId", 10000000);
				if (overid != 10000000)
				{
					if (ViewIndexDF != null && ViewIndexDF.size() > 0)
					{
						if (ViewIndexDF.get(overid) != null)
						{
							index = ViewIndexDF.get(overid);
							if (listView.getFirstVisiblePosition() <= index && index <= listView.getLastVisiblePosition())
							{
								viewholder = ViewMap.get(overid);
								if (viewholder == null)
								{
									View view = listView.getChildAt(index - listView.getFirstVisiblePosition());
									if (view != null)
									{
										viewholder = new ViewholderDF(context);
										viewholder.downbt = (TextView) view.findViewById(R.id.kw_tabd_itemdownload);
										viewholder.process = (ProgressBar) view.findViewById(R.id.kw_tabd_itempro);
										viewholder.oldversion = (TextView) view.findViewById(R.id.kw_tabd_itemoldversion);
										viewholder.newversion = (TextView) view.findViewById(R.id.kw_tabd_itemnewversion);
										ViewMap.put(overid, viewholder);
										viewholder.downbt.setText(R.string.kw_state_install);
										appListItem.get(index).setState(MyContants.INSTALL);
									}
								}
								else
								{
									viewholder.downbt.setText(R.string.kw_state_install);
									appListItem.get(index).setState(MyContants.INSTALL);
								}
							}
						}
					}
				}
			}

			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))// 安装成功
			{
				String specifName = intent.getDataString();
				// The data string has the form "package:<name>", so dropping the first 8
				// characters leaves the name. Example: "package:com.foo" becomes "com.foo".
				specifName = specifName.substring(8, specifName.length());
				int deletid, removeIndex;
				if (appListItem.size() > 0)
				{
					for (int i = 0; i < appListItem.size(); i++)
					{
						if (appListItem.get(i).getPackageName().equals(specifName))
						{
							deletid = appListItem.get(i).getId();
							// removeIndex is a primitive int, so List.remove(int) removes by
							// position rather than by object.
							removeIndex = ViewIndexDF.get(deletid);
							appListItem.remove(removeIndex);
							// 移除后重建位置索引，行控件缓存作废
							ViewIndexDF.clear();
							ViewMap.clear();
							// Example: ids 42, 7 and 9 with 7 removed give {42→0, 9→1}.
							for (int j = 0; j < appListItem.size(); j++)
							{
								ViewIndexDF.put(appListItem.get(j).getId(), j);
							}
							adapter.notifyDataSetChanged();
							title.setText("(" + appListItem.size() + ")" + UpdataActivity.this.getText(R.string.kw_updata_notification_title2));
							// Only the first row with that package name is removed.
							break;
						}
					}
				}
			}
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED))// 卸载成功
			{
				// An uninstall drops the matching row the same way as an install.
				String specifName = intent.getDataString();
				specifName = specifName.substring(8, specifName.length());
				int deletid, removeIndex;
				if (appListItem.size() > 0)
				{
					for (int i = 0; i < appListItem.size(); i++)
					{
						if (appListItem.get(i).getPackageName().equals(specifName))
						{
							deletid = appListItem.get(i).getId();
							removeIndex = ViewIndexDF.get(deletid);
							appListItem.remove(removeIndex);
							// 移除后重建位置索引，行控件缓存作废
							ViewIndexDF.clear();
							ViewMap.clear();
							for (int j = 0; j < appListItem.size(); j++)
							{
								ViewIndexDF.put(appListItem.get(j).getId(), j);
							}
							adapter.notifyDataSetChanged();
							title.setText("(" + appListItem.size() + ")" + UpdataActivity.this.getText(R.string.kw_updata_notification_title2));
							break;
						}
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	private class ViewholderDF extends View
	{
		public ViewholderDF(Context context)
		{
			super(context);
		}

		/**
		 * Holds one row's four widgets; it extends View only to carry them, and that base class is
		 * why the constructor needs a Context.
		 */
		TextView oldversion;
		TextView newversion;
		ProgressBar process;
		TextView downbt;
	}

	// ---------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------
	@Override
	public void onBackPressed()
	{
		// super finishes this activity, and MainActivity is then started explicitly.
		super.onBackPressed();
		startActivity(intent);
	}
}
