/*
 * Shows the device's non-system apps in a list, largest APK file first, and keeps that list in
 * step with installs and uninstalls. When the fragment's activity is created it registers a
 * package receiver, looks up the list and loading views, and starts a background scan of installed
 * packages. The scan's results are copied into appList on the UI thread, counted into the static
 * installNum, announced by broadcast, sorted and shown through the adapter. An uninstall removes
 * the matching entry in place, while an install reruns the whole scan. Tearing down the view
 * unregisters both receivers.
 */
package com.zensarix.waves.store;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.talsaren.store.R;
import com.talsaren.store.kwadapter.MyTablistviewAdapter;
import com.store.kwappmodel.MyApp;
import com.store.kwutil.Mytool;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TabCFm extends Fragment{
	LinearLayout myLoadingLayout;
	Activity activity;
	List<PackageInfo> packages;
	ListView listView;
	/**
	 * Number of entries in appList; it is static so other screens can read it after the
	 * "guanliuninstallnum" broadcast that follows each change.
	 */
	public static int installNum;
	MyTablistviewAdapter adapter;
	MyBroadcastRecevierTC recevierTC;
	ArrayList<MyApp> appList;
	Intent intentBroadcast;
	Mytool mytool;
	Handler myhandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
		}
	
	};
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		System.out.println("DDDDDD____onAttach"+this.activity);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("DDDDDD____onCreate");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.out.println("DDDDD____onCreateView");
		return inflater.inflate(R.layout.kw_tab_c, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		System.out.println("DDDDDDD____onActivityCreated");
		// The activity is stored here, not in onAttach, and both the scan task and the receiver
		// depend on it.
		activity=getActivity();
		mytool=new Mytool(activity);
		recevierTC=new MyBroadcastRecevierTC();
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
		intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
		intentFilter.addDataScheme("package");
		// Registered here and unregistered in onDestroyView (this runs again for every new view);
		// the two must stay paired or the activity leaks the receiver.
		activity.registerReceiver(recevierTC, intentFilter);
		// Sent each time installNum changes, so listeners can read the new count.
		intentBroadcast=new Intent("guanliuninstallnum");
		appList=new ArrayList<MyApp>();
		// getView() is already the layout inflated in onCreateView, so both lookups resolve
		// against kw_tab_c.
		listView=(ListView)getView().findViewById(R.id.kw_guanli_tabc_listview);
		myLoadingLayout=(LinearLayout)getView().findViewById(R.id.kw_fullscreen_loading);
		// Each new view starts its own scan; the list stays hidden behind the loading layout until
		// onPostExecute.
		new MyAsyncTaskTD().execute();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		System.out.println("cccc____onStart");
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		System.out.println("ccccc____onResume");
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
		System.out.println("cccc___onDestroyView");
		activity.unregisterReceiver(recevierTC);
		// Also unregisters the receiver held by the Mytool built in onActivityCreated.
		activity.unregisterReceiver(mytool.recevierTool);
		// A new view gets a new adapter over its new list.
		adapter=null;
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("cccc____onDestroy");
	}
	
	
	@Override
	public void onDetach() {
		super.onDetach();
		System.out.println("cccc____onDetach");
	}
	class MyAsyncTaskTD extends AsyncTask<Void, Void, Void>{
		// Filled on the background thread; appList, which the adapter shows, takes its entries
		// only in onPostExecute on the UI thread, just before notifyDataSetChanged.
		ArrayList<MyApp> found=new ArrayList<MyApp>();

		@Override
		protected Void doInBackground(Void... params) {
			//获得已经安装的所有包信息
			packages=activity.getPackageManager().getInstalledPackages(0);
			//筛选不是系统自带的程序
			if(packages.size()>0){				
				for(int i=0;i<packages.size();i++){
					PackageInfo packageInfo=packages.get(i);
					// An app whose FLAG_SYSTEM bit is clear counts as user-installed; preinstalled
					// system apps are skipped.
					if((packageInfo.applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM)==0){
						MyApp tmpInfo=new MyApp();
						tmpInfo.setName(packageInfo.applicationInfo.loadLabel(activity.getPackageManager()).toString());
						tmpInfo.setPackageName(packageInfo.packageName);
						tmpInfo.setVersion(packageInfo.versionName);
						tmpInfo.setIcon1(packageInfo.applicationInfo.loadIcon(activity.getPackageManager()));
						// The size is the length of the app's public APK file only; File.length()
						// gives 0 if that path cannot be read.
						File file=new File(packageInfo.applicationInfo.publicSourceDir);
						long packageSize=file.length();
						tmpInfo.setPackageSize(packageSize);
						found.add(tmpInfo);
					}
				}
			}

			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// An empty scan leaves appList and the adapter as they were and only hides the loading
			// view and shows a toast.
			if(found.size()>0){
				appList.clear();
				appList.addAll(found);
				// The count and broadcast come before sorting because the count does not depend on
				// order.
				installNum=appList.size();
				//刷新界面显示；
				activity.sendBroadcast(intentBroadcast);				
				//程序按包的大小排序
				Collections.sort(appList, new Comparator<MyApp>() {
					@Override
					public int compare(MyApp app1, MyApp app2) {
						// Orders by size descending: sizes 5,000,000 and 2,000,000 give -1, so the
						// larger comes first; equal sizes give 0.
						int flag = 0;
						Long size1 = app1.getPackageSize();
						Long size2 = app2.getPackageSize();
						if (size1 > size2) {
							flag = -1;
						}
						if (size1 < size2) {
							flag = 1;
						}
						return flag;
					}
				});
				// The adapter is created once per view and keeps a reference to appList; later runs
				// only refill that same list and notify.
				if(adapter==null){
					adapter=new MyTablistviewAdapter(appList,activity,true,false,true,mytool);
					listView.setAdapter(adapter);
					listView.setVisibility(View.VISIBLE);
				}else{
					adapter.notifyDataSetChanged();
				}
				// The loading view is hidden on both branches, so a failed or empty scan never
				// leaves the spinner up.
				myLoadingLayout.setVisibility(View.GONE);
			}else{
				myLoadingLayout.setVisibility(View.GONE);
				Toast.makeText(activity, R.string.kw_guanli_installapps, Toast.LENGTH_SHORT).show();
			}
		
		}
		
	}
	class MyBroadcastRecevierTC extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")){
				// The data string has the form "package:<name>", and the 8-character "package:"
				// prefix is dropped, so "package:com.example.app" becomes "com.example.app".
				String temp=intent.getDataString().substring(8, intent.getDataString().length());
				// Each package appears at most once, so the loop stops after the first match; an
				// unknown name changes nothing and sends no broadcast.
				for(int i=0;i<appList.size();i++){
					if(appList.get(i).getPackageName().equals(temp)){
						appList.remove(i);
						// appList only holds entries once a load has found apps and set the
						// adapter, so adapter is not null here.
						adapter.notifyDataSetChanged();
						installNum=appList.size();
						activity.sendBroadcast(intentBroadcast);
						break;
					}
				}
			}
			if(intent.getAction().equals("android.intent.action.PACKAGE_ADDED")){
				// An install is not merged in; a fresh scan rebuilds appList, and the existing
				// adapter is notified.
				new MyAsyncTaskTD().execute();
			}
		}
	}
}
