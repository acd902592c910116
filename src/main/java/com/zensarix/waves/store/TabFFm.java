/*
 * Shows a paged list of apps fetched from a server, and keeps each visible row's download button
 * in step with download broadcasts and with package install and remove events. onActivityCreated
 * binds the download service, starts the first MyAsyncTast fetch for page 0, and registers
 * MyReceiverTF. Scrolling to the last row starts further fetches. Each MyAsyncTast appends its
 * page to applist and rebuilds ViewIndexTB, the map from app id to list position. The receiver
 * uses that map, plus the ViewMap cache of row widgets, to rewrite a row's button text and the
 * app's state. onDestroyView undoes the registrations and the binding, and resets the paging
 * state.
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

public class TabFFm extends Fragment {
	private Activity context;
	/**
	 * Holds every app loaded so far, in ListView order, so a list position is also an index here
	 * for the click handler and the receiver.
	 */
	public ArrayList<MyApp>  applist;
	/**
	 * Holds only the most recent page. Each fetch replaces it, and its size decides whether the
	 * next scroll to the bottom moves on to a new page.
	 */
	private ArrayList<MyApp>  applist1;
	private TextView   addapp;
	private LinearLayout  myLoadingLayout;
	private Mytool  mytool;
	private ListView listView;
	private MyTablistviewAdapter myTablistviewAdapter;
	private   Intent  serviceIntent;
	private   ServiceConnection   serviceConnection;
	private MyDownloadService   downloadService;
	String  myTag="TabBFm-----";
	MyReceiverTF myReceiver; 
	/**
	 * Zero-based page number sent with each request. The refresh button and onDestroyView set it
	 * back to 0.
	 */
	private int   page;
	Handler   handler=new Handler();
	/**
	 * Keeps the scroll handler from starting a second fetch while one is still running; the end of
	 * onPostExecute clears it.
	 */
	boolean   isLoading;
	/**
	 * Becomes true once a successful request returns no apps. From then on, reaching the bottom
	 * only shows the no-more text.
	 */
	private boolean isBottom=false;
	TextView refreshb;
	/**
	 * App id to position in applist. It is rebuilt after every non-empty page; if an id repeats,
	 * its last position wins.
	 */
	Map<Integer,Integer>   ViewIndexTB;
	/**
	 * Caches row widgets by app id for broadcast updates. An entry is valid only until the next
	 * scroll clears the map.
	 */
	Map<Integer,ViewholderTB>   ViewMap;
	private int  pageSize=MyContants.PAGESIZE;
	private ImageLoader imageLoader=ImageLoader.getInstance();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		System.out.println("BBBBBBBB____onAttach"+context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("BBBBBBBB____onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.out.println("BBBBBBBB____onCreateView");
		View  view=inflater.inflate(R.layout.kw_tab_b, container, false);
		return view;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		System.out.println("BBBBBBBB____onActivityCreated");
		context=getActivity();
		mytool=new Mytool(context);
		// downloadService stays null until onServiceConnected runs, which happens asynchronously
		// after bindService returns.
		serviceConnection=new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				downloadService=((MyDownloadService.GetBinder)service).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {

			}
		};
		serviceIntent=new Intent();
		serviceIntent.setAction("com.zensarix.waves.action.DOWNLOADSERVICE").setPackage(context.getPackageName());
		// BIND_AUTO_CREATE creates the service if it is not running. The binding uses the
		// application context, and onDestroyView unbinds through that same context and connection.
		context.getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		applist=new ArrayList<MyApp>();
		applist1=new ArrayList<MyApp>();
		addapp=(TextView)getView().findViewById(R.id.kw_tabnew_loading);
		listView=(ListView)getView().findViewById(R.id.kw_tabnew_listview);
		myLoadingLayout=(LinearLayout)getView().findViewById(R.id.kw_fullscreen_loading);
		refreshb=(TextView)getView().findViewById(R.id.kw_tabb_refresh);
		refreshb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				page=0;
				refreshb.setVisibility(View.GONE);
				myLoadingLayout.setVisibility(View.VISIBLE);
				new MyAsyncTast().execute();
			}
		});
		// ImageLoader is a process-wide singleton, so it is initialised only on first use and
		// shared by every adapter that receives it.
		if(!imageLoader.isInited()){
			mytool.initImageLoader(context.getApplicationContext());
		}

		// Fetches page 0; its result creates the adapter. The maps below are created afterwards,
		// which is fine because onPostExecute can only run on the main thread after this method
		// returns.
		new MyAsyncTast().execute();
		ViewIndexTB=new HashMap<Integer,Integer>();
		ViewMap=new HashMap<Integer,ViewholderTB>();
		myReceiver=new MyReceiverTF();
		IntentFilter  intentFilter=new IntentFilter();
		intentFilter.addAction("com.store.kw.PR");
		intentFilter.addAction("com.store.kw.STORP");
		intentFilter.addAction("com.store.kw.START");
		intentFilter.addAction("com.store.kw.OVER");
         
		// Package broadcasts carry a "package:" data URI and only match a filter that declares
		// that scheme. The download actions carry no data, so they need a separate filter without
		// one. A single receiver is registered under both filters.
		IntentFilter  intentFilter1=new IntentFilter();
		intentFilter1.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter1.addAction(Intent.ACTION_PACKAGE_REMOVED);
		intentFilter1.addDataScheme("package");   
		context.registerReceiver(myReceiver, intentFilter1);
       context.registerReceiver(myReceiver, intentFilter);


		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent=new Intent();
				// The adapter is built on applist itself, so the clicked position indexes straight
				// into it. The app is handed to AppInfoActivity as a Serializable extra under
				// "myapp".
				MyApp  myApp=applist.get(position);
				Bundle   bundle  =new Bundle();
				bundle.putSerializable("myapp", myApp);
				intent.putExtras(bundle);
				intent.setClass(TabFFm.this.context, AppInfoActivity.class);
				TabFFm.this.startActivity(intent);
			} 
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// More apps are fetched only when scrolling stops with the last row visible.
				if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE&&view.getLastVisiblePosition()==view.getCount()-1){
					if(addapp.getVisibility()!=View.VISIBLE){
						addapp.setVisibility(View.VISIBLE);
					} 
					// After the end has been reached, no request is made; the no-more text is
					// shown and hidden one second later through myhandler.
					if(isBottom){
						addapp.setText(R.string.kw_shouye_nomore);
						myhandler.sendEmptyMessageDelayed(9999, 1000);
					}else{
						if(!isLoading){
							// The page only advances when the last fetch returned apps. For
							// example, if page 0 returned 20 apps the next request is page 1, but
							// if the last fetch came back empty after a network error, the same
							// page is requested again.
							if(applist1.size()!=0){
							   page++;
							}
							isLoading=true;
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
                         
	/**
	 * Message 9999 is sent with a one-second delay after the no-more text appears, and hides that
	 * text again.
	 */
	Handler   myhandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==9999){
				addapp.setVisibility(View.GONE);
			}
		}
	};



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
		// Both filters were registered with this one receiver, so a single unregister call removes
		// it from both.
		context.unregisterReceiver(myReceiver);
		if(myTablistviewAdapter!=null){
			// The adapter's database is closed before the adapter is dropped, so the next view's
			// adapter starts fresh.
			myTablistviewAdapter.db.close();
		}
		// onActivityCreated runs again for a new view, which gets a new adapter and list from the
		// first page; its receivers and service binding are undone here.
		myTablistviewAdapter=null;
		page=0;
		isBottom=false;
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
	 * Loads one page on a background thread. onPostExecute then merges it into applist on the main
	 * thread and updates the list and loading widgets.
	 */
	public class MyAsyncTast  extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			isLoading=true;
			applist1.clear();
			// The request carries the category from Fenlei.SleiBie, the current page, pageSize and
			// MyContants.POSTDATE; whatever list comes back becomes applist1.
			applist1=mytool.postAppListF(Fenlei.SleiBie, page, pageSize, MyContants.POSTDATE);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(applist1.size()>0){
				for(int i=0;i<applist1.size();i++){
					applist.add(applist1.get(i));
				}
		
				// Indexes are rebuilt across the whole list. For example, if applist held ids 5
				// and 7 and the new page adds id 9, the map becomes 5→0, 7→1, 9→2.
				ViewIndexTB.clear();
				for(int i=0;i<applist.size();i++){
					ViewIndexTB.put(applist.get(i).getId(), i);
				}
				// Only the first non-empty page creates and sets the adapter and hides the
				// full-screen loading view; later pages just notify the existing adapter.
				if(myTablistviewAdapter==null){
					myTablistviewAdapter=new MyTablistviewAdapter(applist, context, imageLoader, downloadService, false, false,false,true,mytool);
					listView.setAdapter(myTablistviewAdapter);
					addapp.setVisibility(View.GONE);
					myLoadingLayout.setVisibility(View.GONE);
				}else{
					myTablistviewAdapter.notifyDataSetChanged();
					addapp.setVisibility(View.GONE);
				}
			}else{
				// An empty result is read through MyJSONUtil.codePost. A network success with no
				// apps marks the end of the list, and a network error shows a toast.
				if(MyJSONUtil.codePost==MyContants.NETWORKSUC){
				   isBottom=true;
				   addapp.setVisibility(View.GONE);
				}else if(MyJSONUtil.codePost==MyContants.NETWORKERRO){
					// The refresh button appears only when page 0 fails, since the list is still
					// empty then; a failure on a later page keeps the loaded rows.
					if(page==0){
						refreshb.setVisibility(View.VISIBLE);
					}
					addapp.setVisibility(View.GONE);
					 Toast.makeText(context, R.string.kw_shouye_networkerro, Toast.LENGTH_SHORT).show();
				}
				if(myLoadingLayout.getVisibility()!=View.GONE){
                     myLoadingLayout.setVisibility(View.GONE);
				}
			}
			// Cleared on every path, including empty and failed results, so the next scroll to the
			// bottom can fetch again.
			isLoading=false;
		}
	}



	/**
	 * Each branch turns the broadcast into an app id, looks up its position, and updates only a
	 * row that is currently on screen, using a cached holder or one built from the row's view.
	 * Rows off screen are not touched.
	 */
	private  class  MyReceiverTF extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.store.kw.PR")){
				@SuppressWarnings("unused")
				int  appId=intent.getIntExtra("appId",10000000);
			}
				if(intent.getAction().equals("com.store.kw.START")){
				int   startId=intent.getIntExtra("appId", 10000000);	
				// The app must be in ViewIndexTB and its row must lie between the first and last
				// visible positions before any widget is touched.
				if(startId!=10000000&&ViewIndexTB!=null&&ViewIndexTB.size()>0&&ViewIndexTB.get(startId)!=null){
					int    index=ViewIndexTB.get(startId);
					if(listView.getFirstVisiblePosition()<=index&&index<=listView.getLastVisiblePosition()){
						ViewholderTB  viewholder=ViewMap.get(startId);
						if(viewholder==null){
							// getChildAt counts from the first visible row. For example, with
							// first visible position 12 and index 14, the child at 2 is used.
							View view=listView.getChildAt(index-listView.getFirstVisiblePosition());
							if(view!=null){
								viewholder=new ViewholderTB(context);
								viewholder.downbt=(TextView)view.findViewById(R.id.kw_tabf_itemdownload);
								viewholder.process=(ProgressBar)view.findViewById(R.id.kw_tabf_itempro);
								viewholder.sizetv=(TextView)view.findViewById(R.id.kw_tabf_itempacakagesize);
								viewholder.downloadsize=(TextView)view.findViewById(R.id.kw_tabf_itemdownladsize);
								ViewMap.put(startId, viewholder);
								viewholder.downbt.setText(R.string.kw_state_downloading);
								applist.get(index).setState(MyContants.DOWNLOADING);	
							}
						}else{
							viewholder.downbt.setText(R.string.kw_state_downloading);
							applist.get(index).setState(MyContants.DOWNLOADING);	
						}
					}
				}
 				}
			// A stopped download shows the continue-download text and sets the app's state to
			// CONTINUDOWANLOAD.
			if (intent.getAction().equals("com.store.kw.STORP")) {
				int stopid=intent.getIntExtra("appId",10000000);
				if(stopid!=10000000&&ViewIndexTB!=null&&ViewIndexTB.size()>0&&ViewIndexTB.get(stopid)!=null){
					int    index=ViewIndexTB.get(stopid);
					if(listView.getFirstVisiblePosition()<=index&&index<=listView.getLastVisiblePosition()){
						ViewholderTB  viewholder=ViewMap.get(stopid);
						if(viewholder==null){
							View view=listView.getChildAt(index-listView.getFirstVisiblePosition());
							if(view!=null){
								viewholder=new ViewholderTB(context);
								viewholder.downbt=(TextView)view.findViewById(R.id.kw_tabf_itemdownload);
								viewholder.process=(ProgressBar)view.findViewById(R.id.kw_tabf_itempro);
								viewholder.sizetv=(TextView)view.findViewById(R.id.kw_tabf_itempacakagesize);
								viewholder.downloadsize=(TextView)view.findViewById(R.id.kw_tabf_itemdownladsize);
								ViewMap.put(stopid, viewholder);
								viewholder.downbt.setText(R.string.kw_state_continuDownload);
								applist.get(index).setState(MyContants.CONTINUDOWANLOAD);	
							}
						}else{
							viewholder.downbt.setText(R.string.kw_state_continuDownload);
							applist.get(index).setState(MyContants.CONTINUDOWANLOAD);	
						}
					}
				}
			}
			// A finished download shows the install text and sets the state to INSTALL.
			if(intent.getAction().equals("com.store.kw.OVER")){
				int   overid=intent.getIntExtra("appId", 10000000);
				if(overid!=10000000&&ViewIndexTB!=null&&ViewIndexTB.size()>0&&ViewIndexTB.get(overid)!=null){
					int    index=ViewIndexTB.get(overid);
					if(listView.getFirstVisiblePosition()<=index&&index<=listView.getLastVisiblePosition()){
						ViewholderTB  viewholder=ViewMap.get(overid);
						if(viewholder==null){
							View view=listView.getChildAt(index-listView.getFirstVisiblePosition());
							if(view!=null){
								viewholder=new ViewholderTB(context);
								viewholder.downbt=(TextView)view.findViewById(R.id.kw_tabf_itemdownload);
								viewholder.process=(ProgressBar)view.findViewById(R.id.kw_tabf_itempro);
								viewholder.sizetv=(TextView)view.findViewById(R.id.kw_tabf_itempacakagesize);
								viewholder.downloadsize=(TextView)view.findViewById(R.id.kw_tabf_itemdownladsize);
								ViewMap.put(overid, viewholder);
								viewholder.downbt.setText(R.string.kw_state_install);
								applist.get(index).setState(MyContants.INSTALL);
							}
						}else{
							viewholder.downbt.setText(R.string.kw_state_install);
							applist.get(index).setState(MyContants.INSTALL);
						}
					}
				}
			}
			if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)){
				int   istall=10000000;
				String  istalldata = intent.getDataString();
				// The data string has the form "package:" followed by the name, and "package:" is
				// eight characters long. For example, "package:a.b" gives "a.b".
				String  istallpack=istalldata.substring(8, istalldata.length());
                // The first app whose package name matches supplies the id; if nothing matches,
                // istall stays 10000000 and no row changes.
                for(int i=0;i<applist.size();i++){
			      if(applist.get(i).getPackageName().equals(istallpack)){
		             istall=applist.get(i).getId();
		             break;
			       }
				}
                if(istall!=10000000&&ViewIndexTB!=null&&ViewIndexTB.size()>0&&ViewIndexTB.get(istall)!=null){
                 int  index=ViewIndexTB.get(istall);
                 if(listView.getFirstVisiblePosition()<=index&&index<=listView.getLastVisiblePosition()){
                     ViewholderTB  viewholder=ViewMap.get(istall);
                     if(viewholder==null){
                    	 View view=listView.getChildAt(index-listView.getFirstVisiblePosition());
     					if(view!=null){
     						viewholder=new ViewholderTB(context);
     						viewholder.downbt=(TextView)view.findViewById(R.id.kw_tabf_itemdownload);
     						viewholder.process=(ProgressBar)view.findViewById(R.id.kw_tabf_itempro);
     						viewholder.sizetv=(TextView)view.findViewById(R.id.kw_tabf_itempacakagesize);
     						viewholder.downloadsize=(TextView)view.findViewById(R.id.kw_tabf_itemdownladsize);
     						ViewMap.put(istall, viewholder);
     						viewholder.downbt.setText(R.string.kw_state_open);
     						// An installed package switches its row to the open text and sets the
     						// state to OPEN.
     						applist.get(index).setState(MyContants.OPEN);
     					}
                     }else{
                    	    viewholder.downbt.setText(R.string.kw_state_open);
    						applist.get(index).setState(MyContants.OPEN);
                     }
                 }
                }
			}
			if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)){
				int  delete=10000000;
				String  deletedata = intent.getDataString();
				String  deletepack=deletedata.substring(8, deletedata.length());
				for(int i=0;i<applist.size();i++){
					if(applist.get(i).getPackageName().equals(deletepack)){
						delete=applist.get(i).getId();
						break;
					}
				}
				if(delete!=10000000&&ViewIndexTB!=null&&ViewIndexTB.size()>0&&ViewIndexTB.get(delete)!=null){
					int  index=ViewIndexTB.get(delete);
					if(listView.getFirstVisiblePosition()<=index&&index<=listView.getLastVisiblePosition()){
						  ViewholderTB viewholder=ViewMap.get(delete);
						  if(viewholder==null){
						  View view=listView.getChildAt(index-listView.getFirstVisiblePosition());
						  if(view!=null){
							  viewholder=new ViewholderTB(context);
							  viewholder.downbt=(TextView)view.findViewById(R.id.kw_tabf_itemdownload);
							  viewholder.process=(ProgressBar)view.findViewById(R.id.kw_tabf_itempro);
							  viewholder.sizetv=(TextView)view.findViewById(R.id.kw_tabf_itempacakagesize);
							  viewholder.downloadsize=(TextView)view.findViewById(R.id.kw_tabf_itemdownladsize);
							  ViewMap.put(delete, viewholder);
							  viewholder.downbt.setText(R.string.kw_state_download);
							  // A removed package switches its row back to the download text and
							  // sets the state to DOWNLOAD.
							  applist.get(index).setState(MyContants.DOWNLOAD);
						  }
						  }else{
								viewholder.downbt.setText(R.string.kw_state_download);
								applist.get(index).setState(MyContants.DOWNLOAD);
						  }
					}
				}
			}
		}
	}


	/**
	 * Holds references to the four widgets of one row; it is never drawn. Its constructor needs a
	 * Context only because it extends View.
	 */
	private  class   ViewholderTB  extends View{
		TextView downbt;
		ProgressBar  process;
		TextView    sizetv;
		TextView    downloadsize;
		public ViewholderTB(Context context) {
			super(context);
		}
	}
	}
