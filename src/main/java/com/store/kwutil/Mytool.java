/*
 * Fetches the store's app catalog, turns each JSON record into a MyApp or MyAdViewpagerItem, and
 * works out what the user can do with each app. Every list method goes through MyJSONUtil, copies
 * fields by key, builds a download URL from id and version, and asks state for a status code.
 * state combines three local checks: isAppInstalled against a cached package list, compareVersion
 * against the installed versionName, and appstate, which looks for an .apk under KwDownload on
 * external storage. The constructor registers a receiver that empties the package cache on
 * installs and removals, so the next isAppInstalled call reloads it. Fetch failures are printed
 * and give empty or partly filled results instead of exceptions.
 */
package com.store.kwutil;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.zensarix.waves.kwdownloadservice.MyDownloadService;
import com.store.kwappmodel.MyAdViewpagerItem;
import com.store.kwappmodel.MyApp;
import com.store.kwconstants.MyContants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mytool {

	public String mytag = "Mytool----";                      
	
	Context context;
	public MyBroadcastRecevierTool recevierTool;
	/**
	 * Installed packages, loaded lazily by isAppInstalled; null means the list must be fetched
	 * again.
	 */
	List<PackageInfo> pinfo;
	/**
	 * Package names copied from pinfo; when empty, the next isAppInstalled call rebuilds it, which
	 * the receiver relies on after clearing it.
	 */
	List<String> pName = new ArrayList<String>();
	MyJSONUtil jsonUtil = new MyJSONUtil();

	public Mytool(Context context) {
		this.context = context;
		recevierTool = new MyBroadcastRecevierTool();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		// Package add and remove broadcasts carry a package: data URI, so the filter needs this
		// scheme to match them.
		intentFilter.addDataScheme("package");
		context.registerReceiver(recevierTool,intentFilter);
	}

	/*********************************************
	 * 功能：通过搜索关键字取得应用列表及详细信息 描述：获取搜索关键字搜索后的应用列表 
	 * 
	 * @param src
	 *            搜索关键字
	 * @return List<MyApp>对象
	 *********************************************/


	@SuppressLint("NewApi")
	public ArrayList<MyApp> getAppList(String src) {
		// Fields are copied by key, and getString, getInt and getLong throw JSONException on a
		// missing key; the catch then returns the apps added before the failing record.
		ArrayList<MyApp> appList = new ArrayList<MyApp>();
		appList.clear();
		
		try {
			
			JSONArray jArray = jsonUtil.getJSONArray("http://catalog.example/app/appList/"+src);
			// Reading index 0 before the loop makes an empty array throw, so an empty server list
			// ends in the catch with an empty result.
			JSONObject my_obj = jArray.getJSONObject(0);
			for(int i=0;i<jArray.length();i++)
			{
				my_obj = jArray.getJSONObject(i);
				MyApp app = new MyApp();
				app.setName(my_obj.getString("name"));
				app.setId(my_obj.getInt("id"));
				app.setPackageName(my_obj.getString("packageName"));
				app.setVersion(my_obj.getString("version"));
				app.setIcon(my_obj.getString("icon"));
				app.setAuthor(my_obj.getString("author"));
				app.setPackageSize(my_obj.getLong("packageSize"));
				app.setDownloadSize(my_obj.getLong("downloads"));
				// The URL is rebuilt from id and version, e.g. id 42 and version 1.3 give
				// .../download?id=42&version=1.3.
				app.setDownloadUrl("http://catalog.example/app/download?id=" + my_obj.getInt("id") + "&version=" + my_obj.getString("version"));
				/** 判断应用状态 */
				app.setState(state(my_obj.getString("packageName"), my_obj.getString("version"), my_obj.getLong("packageSize")));
				appList.add(app);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appList;
	}
	
	/**
	 * 从服务器根据关键字返回一个applist
	 * @param src  搜索关键字
	 * @param where 1-分类搜索  2-按照日期排序 3-搜索名字搜索 4-按照人气排序
	 * @return APPlist
	 */
	@SuppressLint("NewApi")
	public ArrayList<MyApp> postAppListF(String src,int page,int pageSize ,int where) {
		ArrayList<MyApp> appList = new ArrayList<MyApp>();
		try {
			JSONArray jArray = null;
			// where picks the endpoint: POSTSEARCH searches by name, POSTDOWNLOADS and POSTDATE
			// both use category and differ only in the orderBy that postRequest sends, and
			// POSTTAGSDOWNS uses tags. Any other code leaves jArray null, so jArray.length()
			// throws and the catch returns an empty list.
			if(where==MyContants.POSTSEARCH)
			{
				jArray = jsonUtil.postJSONArray("http://catalog.example/app/search/name",src,page,pageSize,where);
			}
			else if(where==MyContants.POSTDOWNLOADS)
			{
				jArray = jsonUtil.postJSONArray("http://catalog.example/app/search/category",src,page,pageSize,where);
			}else if(where==MyContants.POSTTAGSDOWNS)
			{
			    jArray = jsonUtil.postJSONArray("http://catalog.example/app/search/tags",src,page,pageSize,where);
			}
            else if(where==MyContants.POSTDATE)
            {
    			jArray = jsonUtil.postJSONArray("http://catalog.example/app/search/category",src,page,pageSize,where);
            }
			appList.clear();
			JSONObject my_obj ;
		
			for(int i=0;i<jArray.length();i++)
			{
				my_obj = jArray.getJSONObject(i);
				MyApp app = new MyApp();
				app.setName(my_obj.getString("name"));
				app.setId(my_obj.getInt("id"));
				app.setPackageName(my_obj.getString("packageName"));
				app.setVersion(my_obj.getString("version"));
				app.setIcon(my_obj.getString("icon"));
				app.setAuthor(my_obj.getString("author"));
				app.setPackageSize(my_obj.getLong("packageSize"));
				app.setDownloadSize(my_obj.getLong("downloads"));
				// These records must also carry category, tags, pictures, description and
				// updateDate; if one is absent, parsing stops at that record.
				app.setCategory(my_obj.getString("category"));
				app.setTags(my_obj.getString("tags"));
				app.setPictures(my_obj.getString("pictures"));
				app.setDescription(my_obj.getString("description"));
				app.setUpdateDate(my_obj.getLong("updateDate"));
				app.setDownloadUrl("http://catalog.example/app/download?id=" + my_obj.getInt("id") + "&version=" + my_obj.getString("version"));
				/** 判断应用状态 */
				app.setState(this.state(my_obj.getString("packageName"), my_obj.getString("version"), my_obj.getLong("packageSize")));
				appList.add(app);
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return appList;
	}
//按日期排序获取应用列表
	@SuppressLint("NewApi")
	public ArrayList<MyApp> getAppListPR(int page ,int pageSize ) {
		ArrayList<MyApp> appList = new ArrayList<MyApp>();
     
		try {
			JSONArray jArray;
			// Same GET endpoint as getAppListPX but with orderBy=date; page and pageSize go into
			// the query string unchanged.
			jArray = jsonUtil.getJSONArray("http://catalog.example/app/application/getall?page="+page+"&pageSize="+pageSize+"&orderBy=date");
			appList.clear();
			// get(0) throws on an empty array, so an empty page returns an empty list; otherwise
			// the first record is printed to stdout.
			String str = jArray.get(0).toString();
			System.out.println("目标是"+str);
			
			JSONObject my_obj = jArray.getJSONObject(0);
			for(int i=0;i<jArray.length();i++)
			{
				my_obj = jArray.getJSONObject(i);
				MyApp app = new MyApp();
				app.setName(my_obj.getString("name"));
				app.setId(my_obj.getInt("id"));
				app.setPackageName(my_obj.getString("packageName"));
				app.setVersion(my_obj.getString("version"));
				app.setIcon(my_obj.getString("icon"));
				app.setAuthor(my_obj.getString("author"));
				app.setPackageSize(my_obj.getLong("packageSize"));
				app.setDownloadSize(my_obj.getLong("downloads"));
				app.setCategory(my_obj.getString("category"));
				app.setTags(my_obj.getString("tags"));
				app.setPictures(my_obj.getString("pictures"));
				app.setDescription(my_obj.getString("description"));
				app.setUpdateDate(my_obj.getLong("updateDate"));
				app.setDownloadUrl("http://catalog.example/app/download?id=" + my_obj.getInt("id") + "&version=" + my_obj.getString("version"));
				/** 判断应用状态 */
				app.setState(this.state(my_obj.getString("packageName"), my_obj.getString("version"), my_obj.getLong("packageSize")));
				appList.add(app);
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appList;
	}
	/**
	 * 获取服务器最热的应用列表
	 * @param page
	 * @param pageSize
	 * @return
	 */
	@SuppressLint("NewApi")
	public ArrayList<MyApp> getAppListPX(int page ,int pageSize ) {
		ArrayList<MyApp> appList = new ArrayList<MyApp>();
		try {
			JSONArray jArray;
			// Nothing reads index 0 first here, so an empty array just skips the loop and returns
			// an empty list.
			jArray = jsonUtil.getJSONArray("http://catalog.example/app/application/getall?page="+page+"&pageSize="+pageSize+"&orderBy=downloads");
			appList.clear();
			JSONObject my_obj ;
			for(int i=0;i<jArray.length();i++)
			{
				my_obj = jArray.getJSONObject(i);
				MyApp app = new MyApp();
				app.setName(my_obj.getString("name"));
				app.setId(my_obj.getInt("id"));
				app.setPackageName(my_obj.getString("packageName"));
				app.setVersion(my_obj.getString("version"));
				app.setIcon(my_obj.getString("icon"));
				app.setAuthor(my_obj.getString("author"));
				app.setPackageSize(my_obj.getLong("packageSize"));
				app.setDownloadSize(my_obj.getLong("downloads"));
				app.setCategory(my_obj.getString("category"));
				app.setTags(my_obj.getString("tags"));
				app.setPictures(my_obj.getString("pictures"));
				app.setDescription(my_obj.getString("description"));
				app.setUpdateDate(my_obj.getLong("updateDate"));
				app.setDownloadUrl("http://catalog.example/app/download?id=" + my_obj.getInt("id") + "&version=" + my_obj.getString("version"));
				app.setState(this.state(my_obj.getString("packageName"), my_obj.getString("version"), my_obj.getLong("packageSize")));
				appList.add(app);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appList;
	}
	
	/*********************************************
	 * 功能：取得Gallery列表及详细信息 描述：获取Gallery图片列表 
	 * 
	 * @param src 
	 * @return GalleryList对象
	 *********************************************/

	public ArrayList<MyAdViewpagerItem> getGalleryList(String src) {
		ArrayList<MyAdViewpagerItem> galleryList = new ArrayList<MyAdViewpagerItem>();
		
		try {
			// Each banner record must have appId and image; src is appended to the path as given.
			JSONArray jsonLIST = jsonUtil.getJSONArray("http://catalog.example/app/banner/get/"+src );
			
			JSONObject jsonOBJ ;
			for(int i=0;i<jsonLIST.length();i++)
			{
				jsonOBJ = jsonLIST.getJSONObject(i);
				MyAdViewpagerItem galleryImg = new MyAdViewpagerItem();
				galleryImg.setId(jsonOBJ.getInt("appId"));
				galleryImg.setImage(jsonOBJ.getString("image"));
				galleryList.add(galleryImg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return galleryList;
	}
	@SuppressLint("NewApi")
	public MyApp getApplication(MyApp app)
	{
		JSONObject jsonOBJ;
		try {
			// The detail request is always sent, but fields are copied only when the app has no
			// category yet, so apps that already have one keep their values. If the request fails
			// before the copy, the same app object comes back unchanged.
			jsonOBJ = jsonUtil.getJSON("http://catalog.example/app/application/get/"+app.getId() );
		      if(app.getCategory()==null)
		      {
				app.setCategory(jsonOBJ.getString("category"));
				app.setPictures(jsonOBJ.getString("pictures"));
				app.setDescription(jsonOBJ.getString("description"));
				app.setUpdateDate(jsonOBJ.getLong("updateDate"));
		      }
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return app;
	}
	
/**
 * 获得应用信息，并根据下载管理器中的情况设置状态
 * @param url
 * @param downloadService
 * @return
 */
	@SuppressLint("NewApi")
	public MyApp getApplication(String url,MyDownloadService downloadService)
	{
		JSONObject jsonOBJ;
		MyApp myapp = new MyApp();
		try {
			// url is used as given; if an exception occurs partway, the returned MyApp holds only
			// the fields set before it.
			jsonOBJ = jsonUtil.getJSON(url );
			myapp.setName(jsonOBJ.getString("name"));
			myapp.setId(jsonOBJ.getInt("id"));
			myapp.setPackageName(jsonOBJ.getString("packageName"));
			myapp.setVersion(jsonOBJ.getString("version"));
			myapp.setIcon(jsonOBJ.getString("icon"));
			myapp.setAuthor(jsonOBJ.getString("author"));
			myapp.setPackageSize(jsonOBJ.getLong("packageSize"));
			myapp.setDownloadSize(jsonOBJ.getLong("downloads"));
			myapp.setPictures(jsonOBJ.getString("pictures"));
			myapp.setCategory(jsonOBJ.getString("category"));
			myapp.setTags(jsonOBJ.getString("tags"));
			myapp.setDescription(jsonOBJ.getString("description"));
			myapp.setUpdateDate(jsonOBJ.getLong("updateDate"));
			myapp.setDownloadUrl("http://catalog.example/app/download?id=" + jsonOBJ.getInt("id") + "&version=" +jsonOBJ.getString("version"));
			myapp.setState(state(jsonOBJ.getString("packageName"), jsonOBJ.getString("version"), jsonOBJ.getLong("packageSize")));
			// The download service overrides the locally derived state: an id in its manager
			// becomes DOWNLOADING while active, otherwise CONTINUDOWANLOAD.
			if(downloadService.isInDownLoadManager(jsonOBJ.getInt("id")))
			{
				if(downloadService.isDownloading(jsonOBJ.getInt("id")))
				{myapp.setState(MyContants.DOWNLOADING);}
				else{myapp.setState(MyContants.CONTINUDOWANLOAD);}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myapp;
	}

	/*********************************************
	 * 功能：取得所有应用列表及详细信息 描述：获取所有应用列表 
	 * 
	 * @return List<MyApp>对象
	 *********************************************/
	@SuppressLint("NewApi")
	public ArrayList<MyApp> getAllAppList() {
		ArrayList<MyApp> appList = new ArrayList<MyApp>();
		appList.clear();
		try {
			// Copies fewer fields than the other listings: no author, category, tags, pictures,
			// description or updateDate.
			JSONArray jArray = jsonUtil.getJSONArray("http://catalog.example/app/application/getall");
			JSONObject my_obj ;
			for(int i=0;i<jArray.length();i++)
			{
				my_obj = jArray.getJSONObject(i);
				MyApp app = new MyApp();
				app.setName(my_obj.getString("name"));
				app.setId(my_obj.getInt("id"));
				app.setIcon(my_obj.getString("icon"));
				app.setPackageName(my_obj.getString("packageName"));
				app.setVersion(my_obj.getString("version"));
				app.setPackageSize(my_obj.getLong("packageSize"));
				app.setDownloadSize(my_obj.getLong("downloads"));
				app.setDownloadUrl("http://catalog.example/app/download?id=" + my_obj.getInt("id") + "&version=" + my_obj.getString("version"));
				/** 判断应用状态 */
				app.setState(state(my_obj.getString("packageName"), my_obj.getString("version"), my_obj.getLong("packageSize")));
				appList.add(app);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appList;
	}
	/*********************************************
	 * 功能：获得应用状态
	 * 
	 * @return int state
	 *********************************************/
	private int state(String packageName,String version,long packageSize)
	{int state;
	// Installed apps: a newer server version gives UPDATA, unless a local .apk makes appstate
	// return INSTALL or CONTINUDOWANLOAD, which then wins. An equal or older version gives OPEN.
	// Apps that are not installed take appstate's result directly. E.g. installed 1.9, server 1.10
	// and a complete apk in KwDownload give INSTALL.
	if(isAppInstalled(packageName))
	{/** 判断是否装了软件 */
		// A null installed versionName splits to no segments, so every server segment is compared
		// with "0" and any server version with a numeric segment above zero reads as newer.
		if(compareVersion(version, getVerName(packageName)) > 0 )                                   
		{state = MyContants.UPDATA;                                                        //需要更新
			int state1 =appstate(packageName,packageSize);
			if(state1!=MyContants.DOWNLOAD)
			{
				state=state1;
			}
		}
		else
		{state=MyContants.OPEN;}                                                          //已安装
		}
	else
	{state=appstate(packageName,packageSize);
	
		}
	return state;
	}
	/**
	 * 功能：按数字逐段比较两个版本名，如 1.10 新于 1.9；null 与缺少的段当作 0
	 * 
	 * @return 正数：a 较新；负数：b 较新；0：相同
	 *********************************************/
	public static int compareVersion(String a, String b) {
		// Trace: "1.10" vs "1.9" compares 1 with 1, then 10 with 9 as numbers, giving 1. "1.0" vs
		// "1" pads the shorter with "0" and gives 0. Segments that are not 1 to 18 digits, such as
		// "0-beta", fall back to String.compareTo, which can return any positive or negative int,
		// not only 1 or -1.
		String[] x = a == null ? new String[0] : a.split("\\."), y = b == null ? new String[0] : b.split("\\.");
		for (int i = 0; i < x.length || i < y.length; i++) {
			String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
			// The 18-digit cap keeps parseLong inside long range, since Long.MAX_VALUE has 19
			// digits.
			int c = p.matches("\\d{1,18}") && q.matches("\\d{1,18}") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
			if (c != 0) return c;
		}
		return 0;
	}
	/**
	 * 返回指定包名APP的versionCode
	 * @param pacakgename
	 * @return 未安装时返回0
	 */

	public int getVersionCode(String pacakgename)
	{
		PackageInfo pi = null;
		try {
			pi = context.getPackageManager().getPackageInfo(pacakgename, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi == null ? 0 : pi.versionCode;
	}
	/*********************************************
	 * 功能：判断应用状态
	 * 
	 * @return int state
	 *********************************************/
	public int appstate(String packageName,long packageSize)               //返回2为下载了未安装
	{ int state = MyContants.DOWNLOAD;
	// A missing or unreadable directory makes listFiles return null, and the state stays DOWNLOAD.
	File file=new File(Environment.getExternalStorageDirectory().getPath()+"/KwDownload/"); 
	File[] files=file.listFiles();
	String pacagename;
	if(files!=null&&files.length>0)
	{
		for(int i=0;i<files.length;i++)
		{
			if(files[i].isFile())
			{
				// The name is cut at the first ".apk", so com.example.apk gives com.example; files
				// without ".apk" are skipped.
				int apkIndex=files[i].getName().indexOf(".apk");
				if(apkIndex<0)
				{continue;}                                             //跳过非安装包文件
				pacagename=files[i].getName().substring(0,apkIndex);
				if(pacagename.equals(packageName))
				{
					// A file at least packageSize bytes long counts as complete: against
					// 5,000,000, a file of 5,000,000 bytes gives INSTALL and one of 3,000,000
					// gives CONTINUDOWANLOAD. The loop stops at the first name match.
					if(files[i].length()>=packageSize)
					{state=MyContants.INSTALL;}                                            //3为下载完安装包
					else
					{state=MyContants.CONTINUDOWANLOAD;}                          //2为已下载了一部分安装
					break;
				}
				
				else
				{state=MyContants.DOWNLOAD;}                               //0为未下载
			}	
		}	
	}
		return state;
	}
	/**
	 * As an inner class it resets the enclosing Mytool's pinfo and pName; both branches do the
	 * same reset, so the package list is fetched again after any install or removal.
	 */
	public class MyBroadcastRecevierTool extends BroadcastReceiver{

		MyBroadcastRecevierTool() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED))
			{
				pinfo = null;
				pName.clear();
			}
			if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))
			{
				pinfo = null;
				pName.clear();
			}
			
		}
		
	}
	/*********************************************
	 * 功能：判断应用是否已安装
	 * 
	 * @return boolean 是否安装
	 *********************************************/
	public boolean isAppInstalled(String packageName){

		// pinfo is fetched from PackageManager only when null, and pName is filled from it only
		// when empty; both are reused until the receiver clears them.
		if(pinfo==null)
		{
			pinfo = context.getPackageManager().getInstalledPackages(0);
		}
		if(pName.size()==0&&pinfo!=null)
		{
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				pName.add(pn);
			}
		}
		return pName.contains(packageName);
	}

	/*********************************************
	 * 功能：获得安装应用版本
	 *
	 * @param packageName
	 *            应用包名
	 * @return 指定应用的版本名称
	 *********************************************/
	public String getVerName(String packageName) {
		String verName = "";
		try {
			// An unknown package logs the exception and returns ""; a package with no versionName
			// gives null.
			verName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("getVerName:", e.getMessage());

		}
		return verName;
	}

	/*********************************************
	 * 功能：启动应用
	 *********************************************/
	public void openApp(Context context,String packageName){
		PackageManager pm =context.getPackageManager();
		Intent intent=new Intent();
		intent=pm.getLaunchIntentForPackage(packageName);
		context.startActivity(intent);

	}

	/*********************************************
	 * 功能：安装应用
	 *********************************************/
	public void InstallApp(Context context,String packageName)
	{
			Intent installApk = new Intent(Intent.ACTION_VIEW);
			// Uses the same path that appstate looks for: KwDownload/<packageName>.apk on external
			// storage.
			installApk.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath()+"/KwDownload/" , packageName + ".apk")), "application/vnd.android.package-archive");
			// NEW_TASK lets a context that is not an Activity, such as an application or service
			// context, start the installer.
			installApk.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(installApk);
	}

	/*********************************************
	 * 功能：卸载应用
	 *********************************************/
	public void uninstallApp(Context context,String packageName) {
		// ACTION_DELETE with a package: URI asks the system to uninstall that package; the user
		// confirms in the system dialog.
		Uri uri = Uri.parse("package:" + packageName);
		Intent intent = new Intent(Intent.ACTION_DELETE, uri);
		context.startActivity(intent);

	}

	/*********************************************
	 * 功能：图片缓存
	 *
	 * @param context
	 *            上下文参数，用于调用系统方法。
	 *********************************************/
	public void initImageLoader(Context context) {
		// Must run before ImageLoader.getInstance() is used to load images. Loader threads run at
		// priority 3 (5 - 2). Images in the memory cache are held at most 800x480, with one size
		// per image. Disk cache files are named by the MD5 of the URI and capped at 50 MB. LIFO
		// order loads the most recently requested images first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.memoryCacheExtraOptions(800, 480)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024) // 50 Mb
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs() // Remove for release app
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

}
