/*
 * Shows a paged list of apps inside a fragment and keeps each row's download button in step with
 * download progress broadcasts and with package installs and removals. onActivityCreated binds the
 * download service, wires up the views, starts the first MyAsyncTast and registers MyReceiverTB.
 * Scrolling to the last row loads the next page, and isLoading and isBottom stop repeat or useless
 * fetches. Each non-empty page is appended to applist, and ViewIndexTB is rebuilt to map app id to
 * list position; the receiver uses that map to find a visible row and caches the row's widgets in
 * ViewMap. onDestroyView undoes the registrations and the binding and resets paging, so a new view
 * starts again from the first page.
 */
package com.zensarix.waves.store;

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

public class TabBFm extends Fragment{
	String myTag = "TabBFm-----";
	private Activity context;
	
	private TextView addapp;
	
	private LinearLayout myLoadingLayout;
	private ListView listView;
	
	/**
	 * Every app loaded so far, in display order. The adapter is built on this same list, so
	 * appending to it and calling notifyDataSetChanged is how new pages appear.
	 */
	public ArrayList<MyApp> applist;
	/**
	 * Holds only the latest page returned by getAppListPR. Its size decides whether the next
	 * scroll advances page and whether the last fetch added anything.
	 */
	private ArrayList<MyApp> applist1;
	private MyTablistviewAdapter myTablistviewAdapter;
	
	private Intent serviceIntent;
	private ServiceConnection serviceConnection;
	/**
	 * Stays null until onServiceConnected runs. The adapter receives whatever value this holds at
	 * the moment the adapter is created.
	 */
	private MyDownloadService downloadService;
	
	MyReceiverTB myReceiver;
	/**
	 * Maps app id to its index in applist. It is rebuilt after each non-empty page, and the
	 * receiver uses it to turn a broadcast's appId into a row position.
	 */
	Map<Integer, Integer> ViewIndexTB;
	/**
	 * Maps app id to the cached widgets of that app's row. It is cleared on every scroll callback,
	 * so an entry lives only until the list next moves.
	 */
	Map<Integer, ViewholderTB> ViewMap; 
	TextView refreshb;
	  
	Handler handler = new Handler();
	/**
	 * Set once an empty page arrives with a success code. After that, reaching the end only shows
	 * the no-more text and no fetch starts.
	 */
	private boolean isBottom=false;
	/**
	 * Set by the scroll listener before execute and again in doInBackground, and cleared in
	 * onPostExecute. While it is true, scrolling to the end starts no second fetch.
	 */
	boolean isLoading;
	/**
	 * The page index passed to getAppListPR, starting at 0. Example: page 0 returns 20 apps, so
	 * the next scroll asks for page 1. If page 1 then fails with a network error, applist1 is
	 * empty and the following scroll asks for page 1 again.
	 */
	private int page;
	private int pageSize = MyContants.PAGESIZE;
	private Mytool mytool;
	
	private  ImageLoader imageLoader = ImageLoader.getInstance();
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		System.out.println("BBBBBBBB____onAttach" + context);
	}

	 /**
	  * Message 9999 hides the footer text. The scroll listener posts it one second after showing
	  * the no-more text, so that text shows only briefly.
	  */
	 Handler myhandler = new Handler(){
			public void handleMessage(Message msg) {
				if(msg.what ==9999){
					addapp.setVisibility(View.GONE);
				}
			}
		};

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("BBBBBBBB____onCreate");
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.out.println("BBBBBBBB____onCreateView");
		return inflater.inflate(R.layout.kw_tab_b, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		System.out.println("BBBBBBBB____onActivityCreated");
		context = getActivity();
		
		mytool = new Mytool(context);
		// onServiceConnected casts the binder to MyDownloadService.GetBinder and keeps the service
		// it returns. onServiceDisconnected does nothing, so downloadService keeps its last value.
		serviceConnection = new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				MyDownloadService.GetBinder binder = (MyDownloadService.GetBinder) service;
				downloadService = binder.getService();
			}
		};
		serviceIntent = new Intent();
		// setPackage limits the action to this app's own package. The bind uses the application
		// context, which is the same context that unbindService uses in onDestroyView.
		serviceIntent.setAction("com.zensarix.waves.action.DOWNLOADSERVICE").setPackage(context.getPackageName());
		context.getApplicationContext().bindService(serviceIntent, serviceConnection,
				Context.BIND_AUTO_CREATE);
		applist = new ArrayList<MyApp>();
		applist1 = new ArrayList<MyApp>();

		addapp = (TextView) getView().findViewById(R.id.kw_tabnew_loading);
		listView = (ListView) getView().findViewById(R.id.kw_tabnew_listview);
		myLoadingLayout = (LinearLayout) getView().findViewById(R.id.kw_fullscreen_loading);
		refreshb = (TextView) getView().findViewById(R.id.kw_tabb_refresh);
		// The refresh text is shown only after a network error on page 0. Clicking it resets page
		// to 0 and shows the full-screen loader before fetching again.
		refreshb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				page = 0;
				refreshb.setVisibility(View.GONE);
				myLoadingLayout.setVisibility(View.VISIBLE);
				new MyAsyncTast().execute();
			}
		});

		if (!imageLoader.isInited()) {
			mytool.initImageLoader(context.getApplicationContext());
		}

		// The first fetch starts before the two maps below are created. This is still fine because
		// onPostExecute runs on the UI thread, so it cannot run until this method has returned.
		new MyAsyncTast().execute();
		ViewIndexTB = new HashMap<Integer, Integer>();
		ViewMap = new HashMap<Integer, ViewholderTB>();
		// 注册广播接受者
		myReceiver = new MyReceiverTB();
		IntentFilter filterCOm = new IntentFilter();
		filterCOm.addAction("com.store.kw.PR");
		filterCOm.addAction("com.store.kw.STORP");
		filterCOm.addAction("com.store.kw.START");
		filterCOm.addAction("com.store.kw.OVER");
		
		IntentFilter filterRE = new IntentFilter();
		filterRE.addAction("android.intent.action.PACKAGE_ADDED");
		filterRE.addAction("android.intent.action.PACKAGE_REMOVED");
		filterRE.addDataScheme("package");
		context.registerReceiver(myReceiver, filterRE);
		// The same receiver is registered twice, once per filter. onDestroyView unregisters it with
		// a single call.
		context.registerReceiver(myReceiver, filterCOm);
		
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// position indexes applist directly because the adapter is backed by that same
				// list. The chosen MyApp is passed to AppInfoActivity as the serializable extra
				// "myapp".
				MyApp app = applist.get(position);
				
				Bundle bundle = new Bundle();
				bundle.putSerializable("myapp", app);
				intent.putExtras(bundle);
				intent.setClass(context, AppInfoActivity.class);
				startActivity(intent);
			}

		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Acts only when scrolling has stopped and the last row is visible, so a fling
				// that passes the end triggers at most one check.
				if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
						&& (view.getLastVisiblePosition() == view.getCount() - 1)) {
					if (addapp.getVisibility() != View.VISIBLE) {
						addapp.setVisibility(View.VISIBLE);
					}

					// 如果为真，表示已加载到底；为假表示还有数据可加载
					if (isBottom) {
						addapp.setText(R.string.kw_shouye_nomore);
						myhandler.sendEmptyMessageDelayed(9999, 1000);
					
					} else {

						if (!isLoading) {
							// Advances page only if the previous fetch returned items, so a page
							// that came back empty after a network error is requested again.
							if (applist1.size() != 0) {
								page = page + 1;
							}

							// Set here, before execute, so a second idle event that arrives before
							// doInBackground starts cannot launch another task.
							isLoading = true;

							new MyAsyncTast().execute();
						}
					}

				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Rows were laid out again, so a cached holder may now show another app.
				ViewMap.clear();
			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();
		System.out.println("BBBBBBBB____onStart");
		
	}

	@Override
	public void onResume() {
		super.onResume();
		System.out.println("BBBBBBBB____onResume");
		
	}

	@Override
	public void onPause() {
		super.onPause();
		System.out.println("BBBBBBBB____onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		System.out.println("BBBBBBBBB____onStop");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		System.out.println("BBBBBBBB____onDestroyView");
		// The receiver registered in onActivityCreated is removed here, along with the one held by
		// mytool, and the service binding made there is undone: onActivityCreated runs again for
		// a new view.
		context.unregisterReceiver(myReceiver);
		if(myTablistviewAdapter!=null){
			myTablistviewAdapter.db.close();
		}
		// A new view gets a new adapter and list from the first page.
		myTablistviewAdapter = null;
		page = 0;
		isBottom = false;
		
		context.unregisterReceiver(mytool.recevierTool);
		context.getApplicationContext().unbindService(serviceConnection);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("BBBBBBBB____onDestroy");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		System.out.println("BBBBBBBB____onDetach");
	}

	/**
	 * doInBackground fetches one page of pageSize apps through mytool. onPostExecute then runs on
	 * the UI thread: it either appends the page and refreshes the list, or, for an empty page,
	 * reads MyJSONUtil.codeGet to tell the end of the data apart from a network error.
	 */
	public class MyAsyncTast extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			isLoading = true;
			// The previous page's items were already copied one by one into applist, so clearing
			// this list does not remove them from the display.
			applist1.clear();
			applist1 = mytool.getAppListPR(page,pageSize);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (applist1.size()>0) {
				for (int i = 0; i < applist1.size(); i++) {
					applist.add(applist1.get(i));
				}
				
				// Rebuilt over the whole of applist, not just the new page. If two entries share
				// an id, the later position wins.
				ViewIndexTB.clear();
				for (int i = 0; i < applist.size(); i++) {
					ViewIndexTB.put(applist.get(i).getId(), i);
				}
				

				// The adapter is created only once per view, the first time a page arrives. That
				// first page also hides the full-screen loader; later pages only notify the
				// adapter.
				if (myTablistviewAdapter == null) {
					myTablistviewAdapter = new MyTablistviewAdapter(
							applist, context, imageLoader, downloadService,false,false,false,false,mytool);
					listView.setAdapter(myTablistviewAdapter);
					addapp.setVisibility(View.GONE);
					myLoadingLayout.setVisibility(View.GONE);
				} else {
					myTablistviewAdapter.notifyDataSetChanged();
					addapp.setVisibility(View.GONE);
				}
				
			}else {
				// An empty page with NETWORKSUC marks the end of the list. NETWORKERRO shows a
				// toast, and on page 0 also shows the refresh text. Any other code only hides the
				// loader.
				if (MyJSONUtil.codeGet == MyContants.NETWORKSUC) {
					isBottom = true;
					addapp.setVisibility(View.GONE);
					
				}else if(MyJSONUtil.codeGet == MyContants.NETWORKERRO){
					if(page==0){
						refreshb.setVisibility(View.VISIBLE);
					}
					addapp.setVisibility(View.GONE);
					Toast.makeText(context, R.string.kw_shouye_networkerro, Toast.LENGTH_SHORT).show();
					
				}
				if (myLoadingLayout.getVisibility() != View.GONE) {
					myLoadingLayout.setVisibility(View.GONE);
				}
			}
			isLoading = false;
			
		}
	}

	/**
	 * Every action follows the same steps: look up the app's index, act only if its row is on
	 * screen, reuse or build the row's holder, then set the button text and the app's state.
	 * Download actions carry appId as an extra; package actions find the id by matching the
	 * package name in applist.
	 */
	private class MyReceiverTB extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.store.kw.PR")) {
				// Reads the id but changes neither the view nor the state.
				intent.getIntExtra("appId", 10000000);

			}
			if (intent.getAction().equals("com.store.kw.START")) {
				int	id= intent.getIntExtra("appId", 10000000);
				// 10000000 is the default used when appId is absent, so it means no app. The id
				// must also be present in ViewIndexTB, which is empty until the first page loads.
				if (id != 10000000 && ViewIndexTB != null
						&& ViewIndexTB.size() > 0 && ViewIndexTB.get(id) != null) {
					int index = ViewIndexTB.get(id);
					// An app whose row is off screen is left untouched, both its button text and
					// its state in applist.
					if ((listView.getFirstVisiblePosition() <= index)
							&& (index <= listView.getLastVisiblePosition())) {
						
						ViewholderTB viewholder = ViewMap.get(id);
						if (viewholder == null) {
							// Child views are numbered from the first visible row. Example: index
							// 12 with first visible position 10 gives child 2.
							View v = listView.getChildAt(index - listView.getFirstVisiblePosition());
							if (v != null) {
								 
								// The holder is built only to keep references to the row's
								// widgets. The holder's context parameter is the broadcast's
								// context.
								viewholder = new ViewholderTB(context);
								viewholder.downbt = (TextView) v.findViewById(R.id.kw_tabb_itemdownload);
								viewholder.process = (ProgressBar) v.findViewById(R.id.kw_tabb_itempro);
								viewholder.sizetv = (TextView) v.findViewById(R.id.kw_tabb_itempacakagesize);
								viewholder.downloadsize = (TextView) v.findViewById(R.id.kw_tabb_itemdownladsize);
								ViewMap.put(id, viewholder);
								
								
								// The visible row and the model are updated together, so the
								// adapter reads the same state when it redraws this row.
								viewholder.downbt.setText(R.string.kw_state_downloading);
						    	applist.get(index).setState(MyContants.DOWNLOADING);
							}

						} else {
							
							viewholder.downbt.setText(R.string.kw_state_downloading);
					    	applist.get(index).setState(MyContants.DOWNLOADING);
						}

					}
				}
			}
			// A stop turns the button into continue-download and sets the state to
			// CONTINUDOWANLOAD.
			if (intent.getAction().equals("com.store.kw.STORP")) {
				int	id= intent.getIntExtra("appId", 10000000);
				if (id != 10000000 && ViewIndexTB != null
						&& ViewIndexTB.size() > 0 && ViewIndexTB.get(id) != null) {
					int index = ViewIndexTB.get(id);
					if ((listView.getFirstVisiblePosition() <= index)
							&& (index <= listView.getLastVisiblePosition())) {
						
						ViewholderTB viewholder = ViewMap.get(id);
						if (viewholder == null) {
							View v = listView.getChildAt(index - listView.getFirstVisiblePosition());
							if (v != null) {
							 
								viewholder = new ViewholderTB(context);
								viewholder.downbt = (TextView) v.findViewById(R.id.kw_tabb_itemdownload);
								viewholder.process = (ProgressBar) v.findViewById(R.id.kw_tabb_itempro);
								viewholder.sizetv = (TextView) v.findViewById(R.id.kw_tabb_itempacakagesize);
								viewholder.downloadsize = (TextView) v.findViewById(R.id.kw_tabb_itemdownladsize);
								ViewMap.put(id, viewholder);
								
								
								viewholder.downbt.setText(R.string.kw_state_continuDownload);
								applist.get(index).setState(MyContants.CONTINUDOWANLOAD);
							}

						} else {
							
							viewholder.downbt.setText(R.string.kw_state_continuDownload);
							applist.get(index).setState(MyContants.CONTINUDOWANLOAD);
						}

					}
				}
			}
			// A finished download turns the button into install and sets the state to INSTALL.
			if (intent.getAction().equals("com.store.kw.OVER")) {
				int	id= intent.getIntExtra("appId", 10000000);
				if (id != 10000000 && ViewIndexTB != null
						&& ViewIndexTB.size() > 0 && ViewIndexTB.get(id) != null) {
					int index = ViewIndexTB.get(id);
					if ((listView.getFirstVisiblePosition() <= index)
							&& (index <= listView.getLastVisiblePosition())) {
						
						ViewholderTB viewholder = ViewMap.get(id);
						if (viewholder == null) {
							View v = listView.getChildAt(index - listView.getFirstVisiblePosition());
							if (v != null) {
								 
								viewholder = new ViewholderTB(context);
								viewholder.downbt = (TextView) v.findViewById(R.id.kw_tabb_itemdownload);
								viewholder.process = (ProgressBar) v.findViewById(R.id.kw_tabb_itempro);
								viewholder.sizetv = (TextView) v.findViewById(R.id.kw_tabb_itempacakagesize);
								viewholder.downloadsize = (TextView) v.findViewById(R.id.kw_tabb_itemdownladsize);
								ViewMap.put(id, viewholder);
								
								
								viewholder.downbt.setText(R.string.kw_state_install);
								applist.get(index).setState(MyContants.INSTALL);
							}

						} else {
							
							viewholder.downbt.setText(R.string.kw_state_install);
							applist.get(index).setState(MyContants.INSTALL);
						}

					}
				}
			}

			// The first app with a matching package name supplies the id. If no app matches, id
			// keeps the sentinel value and the guard below skips the update.
			if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
				int id =10000000;
				String data =intent.getDataString();
				// strip the "package:" prefix
				String packageName = data.substring(8, data.length());
				for (int i = 0; i < applist.size(); i++) {
					if(applist.get(i).getPackageName().equals(packageName)){
						id = applist.get(i).getId();
						break;
					}
				}
				if (id != 10000000 && ViewIndexTB != null
						&& ViewIndexTB.size() > 0 && ViewIndexTB.get(id) != null) {
					int index = ViewIndexTB.get(id);
					if ((listView.getFirstVisiblePosition() <= index)
							&& (index <= listView.getLastVisiblePosition())) {
						
						ViewholderTB viewholder = ViewMap.get(id);
						if (viewholder == null) {
							View v = listView.getChildAt(index - listView.getFirstVisiblePosition());
							if (v != null) {
								 
								viewholder = new ViewholderTB(context);
								viewholder.downbt = (TextView) v.findViewById(R.id.kw_tabb_itemdownload);
								viewholder.process = (ProgressBar) v.findViewById(R.id.kw_tabb_itempro);
								viewholder.sizetv = (TextView) v.findViewById(R.id.kw_tabb_itempacakagesize);
								viewholder.downloadsize = (TextView) v.findViewById(R.id.kw_tabb_itemdownladsize);
								ViewMap.put(id, viewholder);
								
								
								viewholder.downbt.setText(R.string.kw_state_open);
								
								applist.get(index).setState(MyContants.OPEN);
							}

						} else {
							
							viewholder.downbt.setText(R.string.kw_state_open);
							
							applist.get(index).setState(MyContants.OPEN);
						}

					}
				}
			}
			// When a package is removed, its row goes back to the plain download label and the
			// DOWNLOAD state.
			if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
				int id =10000000;
				String data =intent.getDataString();
				// strip the "package:" prefix
				String packageName = data.substring(8, data.length());
				for (int i = 0; i < applist.size(); i++) {
					if(applist.get(i).getPackageName().equals(packageName)){
						id = applist.get(i).getId();
						break;
					}
				}
				if (id != 10000000 && ViewIndexTB != null
						&& ViewIndexTB.size() > 0 && ViewIndexTB.get(id) != null) {
					int index = ViewIndexTB.get(id);
					if ((listView.getFirstVisiblePosition() <= index)
							&& (index <= listView.getLastVisiblePosition())) {
						
						ViewholderTB viewholder = ViewMap.get(id);
						if (viewholder == null) {
							View v = listView.getChildAt(index - listView.getFirstVisiblePosition());
							if (v != null) {
								 
								viewholder = new ViewholderTB(context);
								viewholder.downbt = (TextView) v.findViewById(R.id.kw_tabb_itemdownload);
								viewholder.process = (ProgressBar) v.findViewById(R.id.kw_tabb_itempro);
								viewholder.sizetv = (TextView) v.findViewById(R.id.kw_tabb_itempacakagesize);
								viewholder.downloadsize = (TextView) v.findViewById(R.id.kw_tabb_itemdownladsize);
								ViewMap.put(id, viewholder);
								
								
								viewholder.downbt.setText(R.string.kw_state_download);
								
								applist.get(index).setState(MyContants.DOWNLOAD);
								
							}

						} else {
							
							viewholder.downbt.setText(R.string.kw_state_download);
							
							applist.get(index).setState(MyContants.DOWNLOAD);
						}

					}
				}
			}
			
		}

	}
	
	  /**
	   * Holds the four widgets of one row. It extends View only so it can be built with a context,
	   * and it is not attached to any layout here.
	   */
	  private class ViewholderTB extends View {
			TextView downbt;
			ProgressBar process;
			TextView downloadsize;
			TextView sizetv;

			public ViewholderTB(Context context) {
				super(context);
			}

		}
}
