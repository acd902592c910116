/*
 * Shows a paged list of apps in a fragment, loading more when scrolled to the bottom and opening a
 * details screen on tap, and updates each visible row's button text and app state when download or
 * package install/remove broadcasts arrive. onActivityCreated binds the download service,
 * registers the receiver and starts the first load, and onDestroyView undoes those steps.
 * MyAsyncTast fetches one page into applist1 and appends it to applist, which backs the adapter.
 * ViewIndexAF maps app id to list position, ViewMap caches a row's child views by app id, and
 * MyReceiverTA uses both to find the row to update.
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

public class TabAFm extends Fragment {	
	String myTag="TabAFm-----";
	private Activity context;
	private ImageLoader imageLoader;
	private MyDownloadService downloadService;
	private ServiceConnection serviceConnection;
	private Intent serviceIntent;	
	private  Mytool mytool;	
	
	/**
	 * Number of apps asked for per fetch, passed with page to getAppListPX.
	 */
	private int pageSize=MyContants.PAGESIZE;
	/**
	 * Zero-based page index of the next fetch; reset to 0 by refresh and when the view is
	 * destroyed.
	 */
	private int page;
	/**
	 * Every app loaded so far, in list order, and the list the adapter is built over, so list
	 * positions index straight into it.
	 */
	public ArrayList<MyApp> applist;
	/**
	 * Only the most recent page fetched; an empty result here decides between end-of-data and
	 * network error.
	 */
	private ArrayList<MyApp> applist1;
	private MyTablistviewAdapter myTablistviewAdapter;	
	Handler handler=new Handler();	
	private ListView listView;
	private LinearLayout myLoadingLayout;
	private TextView addapp;
	/**
	 * Set and checked only on the scroll path, so a second bottom-scroll during a fetch does not
	 * start another one; cleared at the end of every onPostExecute.
	 */
	boolean isLoading;
	/**
	 * Set once an empty page comes back with a success code; after that, scrolling to the bottom
	 * only shows the no-more text.
	 */
	private boolean isBottom = false;
	MyReceiverTA myReceiver;
	//<appId,listview的position>
	Map<Integer, Integer> ViewIndexAF=null;
	//<APPID,VIID>
	Map<Integer, ViewholderAF> ViewMap;
	/**
	 * Shown only when the first page fails with a network error; a click reloads page 0.
	 */
	TextView refresh ;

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
		  // Created here, and so empty again each time the view is rebuilt.
		  ViewIndexAF=new HashMap<Integer, Integer>();
		  ViewMap=new HashMap<Integer, TabAFm.ViewholderAF>();
		  return inflater.inflate(R.layout.kw_tab_a, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		System.out.println("AAAAAAAAAA____onActivityCreated");
		context=this.getActivity();
		mytool=new Mytool(context);
		serviceConnection=new ServiceConnection() {						
			@Override
			public void onServiceDisconnected(ComponentName name) {
				
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				
				// Until this callback runs, downloadService is null, and the adapter receives
				// whatever value it holds when it is first created.
				downloadService=((MyDownloadService.GetBinder)service).getService();
			
			}		
		};
		serviceIntent=new Intent();
		// setPackage makes the intent explicit to this app's package, which Android requires for
		// binding a service from Android 5.0 on.
		serviceIntent.setAction("com.zensarix.waves.action.DOWNLOADSERVICE").setPackage(context.getPackageName());
		// Bound through the application context; onDestroyView unbinds through the same context
		// with the same connection object.
		context.getApplicationContext().bindService(serviceIntent, serviceConnection,Context.BIND_AUTO_CREATE);
		applist=new ArrayList<MyApp>();
		applist1=new ArrayList<MyApp>();
		addapp=(TextView) getView().findViewById(R.id.kw_tabhot_loading);
		listView=(ListView)getView().findViewById(R.id.kw_tabhot_listview);
		myLoadingLayout =(LinearLayout) getView().findViewById(R.id.kw_fullscreen_loading);
		refresh=(TextView) getView().findViewById(R.id.kw_taba_refresh);
		refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				page=0;
				refresh.setVisibility(TextView.GONE);
				myLoadingLayout.setVisibility(View.VISIBLE);
				new MyAsyncTast().execute();
			}
		});
		imageLoader=ImageLoader.getInstance();
		// The image loader is a process-wide singleton, so it is configured only by the first
		// screen that finds it uninitialised.
		if (!imageLoader.isInited()) {
			mytool.initImageLoader(context.getApplicationContext());
		}
		// First load of page 0; the full-screen loading layout stays visible until onPostExecute
		// hides it.
		new MyAsyncTast().execute();
		
		//注册接收器
		       myReceiver=new MyReceiverTA();		       
		    	 IntentFilter mintentFilter=new IntentFilter();	    	
		    	mintentFilter.addAction("com.store.kw.PR");
		    	mintentFilter.addAction("com.store.kw.STORP");
		    	mintentFilter.addAction("com.store.kw.START");
		    	mintentFilter.addAction("com.store.kw.OVER");
		    	
		    	IntentFilter packageintentFilter=new IntentFilter();
		    	// Both filters deliver to the one receiver, whose onReceive branches on the
		    	// action; package broadcasts carry package: data URIs, so the filter needs the
		    	// package scheme to match them.
		    	packageintentFilter.addAction("android.intent.action.PACKAGE_ADDED");
		    	packageintentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
		    	packageintentFilter.addDataScheme("package");
		    	context.registerReceiver(myReceiver, mintentFilter);
		    	context.registerReceiver(myReceiver, packageintentFilter);
		
		
		    	
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
	     Intent intent=new Intent();
	     // The position is used directly as an index into applist because the adapter is built
	     // over that list.
	     MyApp myApp=applist.get(position);
	     Bundle mybundle=new Bundle();
	     mybundle.putSerializable("myapp",myApp);
	     intent.putExtras(mybundle);
	     intent.setClass(context, AppInfoActivity.class);
	   startActivity(intent);			
			}
		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A load is triggered only when scrolling stops and the last row is the final
				// item.
				if (scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (view.getLastVisiblePosition()==view.getCount()-1) {
						if (addapp.getVisibility()!=View.VISIBLE) {
							addapp.setVisibility(View.VISIBLE);
						}
						if (isBottom) {
							addapp.setText(R.string.kw_shouye_nomore);
							// After one second, message 9999 reaches myhandler, which hides the
							// footer text again.
							myhandler.sendEmptyMessageDelayed(9999, 1000);
						}else if (!isLoading) {
							// The page advances only if the last fetch returned apps. For example,
							// if page 0 gave 20 apps, the next load asks for page 1; if page 1
							// then failed and came back empty, the following scroll asks for page
							// 1 again instead of skipping to 2.
							if (applist1.size()!=0) {
								page+=1;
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
				// Rows were laid out again, so a cached holder may now show another app.
				ViewMap.clear();
			}
		});
	
	}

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
				if (myTablistviewAdapter!=null) {
					myTablistviewAdapter.db.close();
				}
				// onActivityCreated runs again for a new view: that view gets a new adapter and
				// list from the first page.
				myTablistviewAdapter=null;
				page=0;
				isBottom=false;
				// Unregisters the receiver registered in onActivityCreated, together with the
				// tool's own receiver, and undoes its service binding.
				context.unregisterReceiver(myReceiver);
				context.unregisterReceiver(mytool.recevierTool);
				context.getApplicationContext().unbindService(serviceConnection);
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

	
	public class MyAsyncTast extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
		   // The field is replaced by whatever getAppListPX returns; onPostExecute reads it on the
		   // UI thread afterwards.
		   applist1.clear();			
			applist1=mytool.getAppListPX(page, pageSize);	
			return null;
		}		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);			
			// A non-empty page is appended and the id-to-position map is rebuilt over the whole
			// list. For example, after two pages of 20, ids map to positions 0 to 39, and a
			// repeated id keeps the later position.
			if(applist1.size()>0){			
		for (int i = 0; i < applist1.size(); i++) {			
			applist.add(applist1.get(i));
		}	
		for (int i = 0; i < applist.size(); i++) {
			ViewIndexAF.put(applist.get(i).getId(), i);
		}
		// The adapter is created on the first successful load only; later pages just notify it,
		// since it holds the same applist instance.
		if (myTablistviewAdapter==null) {
			myTablistviewAdapter=new MyTablistviewAdapter(applist,context,imageLoader, downloadService,false,true,false,false,mytool);
			listView.setAdapter(myTablistviewAdapter);
			addapp.setVisibility(View.GONE);
			 myLoadingLayout.setVisibility(View.GONE);
		}else {
			myTablistviewAdapter.notifyDataSetChanged();
			addapp.setVisibility(View.GONE);
		}
			}else{
				// An empty page with a success code means there is no more data;
				// MyJSONUtil.codeGet is a static value read here after the fetch.
				if (MyJSONUtil.codeGet==MyContants.NETWORKSUC) {//数据到底的操作
					isBottom = true;
					addapp.setVisibility(View.GONE);
				}else if (MyJSONUtil.codeGet==MyContants.NETWORKERRO) {
				// The refresh button appears only if nothing has loaded yet; failures on later
				// pages show only the toast.
				if (page==0) {
					refresh.setVisibility(View.VISIBLE);
				}
				addapp.setVisibility(View.GONE);
					Toast.makeText(context, R.string.kw_shouye_networkerro 
							, Toast.LENGTH_SHORT).show();
				}
			 if (myLoadingLayout.getVisibility()!=View.GONE) {
					myLoadingLayout.setVisibility(View.GONE);
				}				
			}
			// Reset on success and failure alike, so the next bottom-scroll can start a fetch.
			isLoading = false;
		}
	}
	
	/**
	 * Only a container for one row's four child views, cached in ViewMap by app id; it is never
	 * attached to a layout here.
	 */
	private class ViewholderAF extends View {
		TextView downbt ; 
        ProgressBar process ;
        TextView    sizetv ;
        TextView    downloadsize ;
		public ViewholderAF(Context context) {
			super(context);
		}
	}
	/**
	 * Handles only message 9999, posted from the scroll listener, by hiding the footer text.
	 */
	Handler myhandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what==9999) {
				addapp.setVisibility(View.GONE);
			}
		}
	};
	/**
	 * Each branch resolves an app id, looks up its list position in ViewIndexAF, and acts only if
	 * that row is on screen. It sets the row's button text and the app's state together, so a row
	 * rebound by the adapter later keeps the new state. STORP leads to continue-download, START to
	 * downloading, OVER to install, PACKAGE_ADDED to open and PACKAGE_REMOVED to download.
	 */
	private class MyReceiverTA extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.store.kw.PR")) {
				intent.getIntExtra("appId", 10000000);
	
			}
			if (intent.getAction().equals("com.store.kw.START")) {
				// 10000000 is the default when the broadcast has no appId, and it stops any
				// update.
				int startId=intent.getIntExtra("appId", 10000000);
				if (startId!=10000000) {
					if (ViewIndexAF!=null&&ViewIndexAF.size()>0) {
						if (ViewIndexAF.get(startId)!=null) {
							int viIndex=ViewIndexAF.get(startId);
							// Rows off screen are skipped, and their state in applist is left
							// unchanged.
							if (listView.getFirstVisiblePosition()<=viIndex&&viIndex<=listView.getLastVisiblePosition()) {
								ViewholderAF holder=ViewMap.get(startId);
								if (holder==null) {
									// The child index is relative to the first visible row. For
									// example, with the first visible position 5 and the app at
									// position 7, the row is child 2.
									View itemview = listView.getChildAt(viIndex - listView.getFirstVisiblePosition());
									if (itemview!=null) {
										holder=new ViewholderAF(context);
										holder.downbt=(TextView) itemview.findViewById(R.id.kw_taba_itemdownload);
										holder.process=(ProgressBar) itemview.findViewById(R.id.kw_taba_itempro);
	                                    holder.sizetv=(TextView) itemview.findViewById(R.id.kw_taba_itempacakagesize);
	                                    holder.downloadsize=(TextView) itemview.findViewById(R.id.kw_taba_itemdownladsize);
	                                    ViewMap.put(startId, holder);
	                                    // The holder is cached by app id; the scroll listener
	                                    // clears ViewMap, so a holder does not outlive a relayout.
	                                    holder.downbt.setText(R.string.kw_state_downloading);
										applist.get(viIndex).setState(MyContants.DOWNLOADING);
									}	
								}else {
									holder.downbt.setText(com.talsaren.store.R.string.kw_state_downloading);
									applist.get(viIndex).setState(MyContants.DOWNLOADING);
								}
							}
						}
					}
				}
			
			}
			if (intent.getAction().equals("com.store.kw.STORP")) {
				int stopid=intent.getIntExtra("appId", 10000000);
				if (stopid!=10000000) {
					if (ViewIndexAF!=null&&ViewIndexAF.size()>0) {
						if (ViewIndexAF.get(stopid)!=null) {
							int viIndex=ViewIndexAF.get(stopid);
							if (listView.getFirstVisiblePosition()<=viIndex&&viIndex<=listView.getLastVisiblePosition()) {
								ViewholderAF holder=ViewMap.get(stopid);
								if (holder==null) {
									View itemview = listView.getChildAt(viIndex - listView.getFirstVisiblePosition());
									if (itemview!=null) {
										holder=new ViewholderAF(context);
										holder.downbt=(TextView) itemview.findViewById(R.id.kw_taba_itemdownload);
										holder.process=(ProgressBar) itemview.findViewById(R.id.kw_taba_itempro);
	                                    holder.sizetv=(TextView) itemview.findViewById(R.id.kw_taba_itempacakagesize);
	                                    holder.downloadsize=(TextView) itemview.findViewById(R.id.kw_taba_itemdownladsize);
	                                    ViewMap.put(stopid, holder);
	                                    holder.downbt.setText(R.string.kw_state_continuDownload);
										applist.get(viIndex).setState(MyContants.CONTINUDOWANLOAD);
									}	
								}else {
									holder.downbt.setText(R.string.kw_state_continuDownload);
									applist.get(viIndex).setState(MyContants.CONTINUDOWANLOAD);
								}
							}
						}
					}
				}
				
			}
			if (intent.getAction().equals("com.store.kw.OVER")) {
				int overid=intent.getIntExtra("appId", 10000000);		
				if (overid!=10000000) {
					if (ViewIndexAF!=null&&ViewIndexAF.size()>0) {
						if (ViewIndexAF.get(overid)!=null) {
							int viIndex=ViewIndexAF.get(overid);
							if (listView.getFirstVisiblePosition()<=viIndex&&viIndex<=listView.getLastVisiblePosition()) {
								ViewholderAF holder=ViewMap.get(overid);
								if (holder==null) {
									View itemview = listView.getChildAt(viIndex - listView.getFirstVisiblePosition());
									if (itemview!=null) {
										holder=new ViewholderAF(context);
										holder.downbt=(TextView) itemview.findViewById(R.id.kw_taba_itemdownload);
										holder.process=(ProgressBar) itemview.findViewById(R.id.kw_taba_itempro);
	                                    holder.sizetv=(TextView) itemview.findViewById(R.id.kw_taba_itempacakagesize);
	                                    holder.downloadsize=(TextView) itemview.findViewById(R.id.kw_taba_itemdownladsize);
	                                    ViewMap.put(overid, holder);
	                                    holder.downbt.setText(R.string.kw_state_install);
										applist.get(viIndex).setState(MyContants.INSTALL);
									}	
								}else {
									holder.downbt.setText(R.string.kw_state_install);
									applist.get(viIndex).setState(MyContants.INSTALL);
								}
							}
							
						}
					}
				}
				
			}
			if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
				int openid=10000000;
				String packageName1=intent.getDataString();
				// getDataString returns "package:<name>", and dropping the first 8 characters
				// leaves the package name.
				packageName1=packageName1.substring(8, packageName1.length());
				// A linear scan takes the first loaded app with that package name; if none
				// matches, openid stays at the sentinel and nothing changes.
				for (int i = 0; i < applist.size(); i++) {			     
					if (applist.get(i).getPackageName().equals(packageName1)) {
						openid=applist.get(i).getId();
						    break;				
					}
				}
				
				if (openid!=10000000) {
					if (ViewIndexAF!=null&&ViewIndexAF.size()>0) {
						if (ViewIndexAF.get(openid)!=null) {
							int viIndex=ViewIndexAF.get(openid);
							if (listView.getFirstVisiblePosition()<=viIndex&&viIndex<=listView.getLastVisiblePosition()) {
								ViewholderAF holder=ViewMap.get(openid);
								if (holder==null) {
									View itemview = listView.getChildAt(viIndex - listView.getFirstVisiblePosition());
									if (itemview!=null) {
										holder=new ViewholderAF(context);
										holder.downbt=(TextView) itemview.findViewById(R.id.kw_taba_itemdownload);
										holder.process=(ProgressBar) itemview.findViewById(R.id.kw_taba_itempro);
	                                    holder.sizetv=(TextView) itemview.findViewById(R.id.kw_taba_itempacakagesize);
	                                    holder.downloadsize=(TextView) itemview.findViewById(R.id.kw_taba_itemdownladsize);
	                                    ViewMap.put(openid, holder);
	                                    holder.downbt.setText(R.string.kw_state_open);
										applist.get(viIndex).setState(MyContants.OPEN);
									}	
								}else {
									holder.downbt.setText(R.string.kw_state_open);
									applist.get(viIndex).setState(MyContants.OPEN);
								}
							}
							
						}
					}
				}
				
				
			}
			if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
				int uninstall=10000000;
				String packageName1=intent.getDataString();
				// Same "package:" prefix removal as for PACKAGE_ADDED; a removed package makes the
				// row offer a download again.
				packageName1=packageName1.substring(8, packageName1.length());
				for (int i = 0; i < applist.size(); i++) {			     
					if (applist.get(i).getPackageName().equals(packageName1)) {
						 uninstall=applist.get(i).getId();
						    break;				
					}
				}
				
				if (uninstall!=10000000) {
					if (ViewIndexAF!=null&&ViewIndexAF.size()>0) {
						if (ViewIndexAF.get(uninstall)!=null) {
							int viIndex=ViewIndexAF.get(uninstall);
							if (listView.getFirstVisiblePosition()<=viIndex&&viIndex<=listView.getLastVisiblePosition()) {
								ViewholderAF holder=ViewMap.get(uninstall);
								if (holder==null) {
									View itemview = listView.getChildAt(viIndex - listView.getFirstVisiblePosition());
									if (itemview!=null) {
										holder=new ViewholderAF(context);
										holder.downbt=(TextView) itemview.findViewById(R.id.kw_taba_itemdownload);
										holder.process=(ProgressBar) itemview.findViewById(R.id.kw_taba_itempro);
	                                    holder.sizetv=(TextView) itemview.findViewById(R.id.kw_taba_itempacakagesize);
	                                    holder.downloadsize=(TextView) itemview.findViewById(R.id.kw_taba_itemdownladsize);
	                                    ViewMap.put(uninstall, holder);
	                                    holder.downbt.setText(R.string.kw_state_download);
										applist.get(viIndex).setState(MyContants.DOWNLOAD);
									}	
								}else {
									holder.downbt.setText(R.string.kw_state_download);
									applist.get(viIndex).setState(MyContants.DOWNLOAD);
								}
							}
							
						}
					}
				}
				
				
				
			}
		}
	}
    
}
