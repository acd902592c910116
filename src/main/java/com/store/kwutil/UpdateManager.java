/*
 * Checks a remote version record for this app on a background thread and, when its versionCode is
 * higher than the installed one and Wi-Fi is connected at that moment, downloads the APK on a
 * second thread into external storage. Background threads report to the UI only through mHandler,
 * which then shows a notice popup; its confirm button checks that the archive's signing
 * certificates match the installed app before starting the system installer. CheckThread fills
 * mHashMap, which the download, notice and install steps all read. The download thread sets
 * mSavePath, and the cancel button sets cancelUpdate to stop the download loop.
 */
package com.store.kwutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.talsaren.store.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {
	String myTag="UpdateManager_____";
	MyJSONUtil jsonUtil=new MyJSONUtil();
	/**
	 * Message codes posted to mHandler by the worker threads; the missing-SD-card case uses the
	 * literal 1102 instead of a named constant.
	 */
	private static final int DOWNLOAD = 1;//下载中   
	private static final int DOWNLOAD_FINISH = 2;//下载结束   
	private static final int CHECK_UPDATE=3;
	private static final int NETWORKERRO=4;
	PopupWindow updaprowin,updawin;
	HashMap<String, String> mHashMap;//存储解析JSON返回的信息
	private String mSavePath;
	/**
	 * Integer percentages; lastProgress keeps the previous value so DOWNLOAD is posted only when
	 * the percentage rises, for example from 24 to 25.
	 */
	private int progress;
	private int lastProgress;
	private boolean cancelUpdate = false;
	private Activity mContext;
	int screenHeight;
	Intent intent;
	NetworkInfo.State wifi;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds this manager, so it
	 * must be built on the UI thread for the popups to work.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 正在下载
			case DOWNLOAD:
				break;
			case DOWNLOAD_FINISH:
				// 提示安装
				showNoticeDialog();
				
				break;
			case 1102:
				Toast.makeText(mContext, "请插入sd卡", Toast.LENGTH_SHORT).show();
			   break;
			case CHECK_UPDATE:
				// 仅在WIFI连接时自动下载（按此刻的网络状态）
				wifi = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
				// The state is read again here instead of using the value from the constructor, so
				// the network at the moment of the check decides; any state but CONNECTED skips
				// the download.
				if (NetworkInfo.State.CONNECTED==wifi) {
					
					downloadApk();
				}

			    
			   break;

			default:
				break;
			}
		};
	};
	public UpdateManager(Activity context) 
	{
		
		this.mContext = context;
		wifi = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
	}
	/**
	 * 检测软件更新
	 */
	public void checkUpdate() 
	{
		// The version request runs off the calling thread; its result comes back only as a
		// CHECK_UPDATE message.
		CheckThread ct=new CheckThread();
			new Thread(ct).start();

	}
	/**
	 * Returns 0 if this package's info cannot be found.
	 */
	private int getVersionCode(Context context) 
	{
		int versionCode = 0;
		try {
	     //获取软件版本号，对应AndroidManifest.xml下android:versionCode
		    versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
			  			}
							return versionCode;
						}
	 class CheckThread implements Runnable
	 {
		 
		 @Override
		 public void run() {
			 mHashMap = new HashMap<String, String>();
			 // If the request fails before versionCode is read, serviceCode stays 0 and the
			 // comparison below does not pass for an installed code of 0 or more.
			 int serviceCode=0;
			 try {
				// 更新地址
			    JSONObject obj =jsonUtil.getJSON("http://app.store.example/app/version/check?packageName="+mContext.getPackageName());
				serviceCode=obj.getInt("versionCode");
				mHashMap.put("versionCode", String.valueOf(serviceCode));
				mHashMap.put("packageName",obj.getString("packageName"));
				mHashMap.put("description",obj.getString("description"));
				mHashMap.put("url",obj.getString("url"));
				mHashMap.put("versionName",obj.getString("versionName"));
			 } catch (JSONException e) {
		        	e.printStackTrace();
		        	}catch (Exception e) {e.printStackTrace();mHandler.sendEmptyMessage(NETWORKERRO);}
		 
		         int versionCode = getVersionCode(mContext);
		         System.out.println( "当前版本是"+versionCode);
		         System.out.println("更新版本是"+serviceCode);
				 // Example: installed 5, server 7 posts CHECK_UPDATE; equal codes post nothing.
				 if (serviceCode > versionCode) {
					 Message msg=new Message();
				      msg.what=CHECK_UPDATE; 
				      mHandler.sendMessage(msg);
					}
	        		
	 }
	 }
	/*
	 *显示提示更新对话框 
	 * 如有更新则显示
	 */
	 private void showNoticeDialog() 
		{
		 
		 	 DisplayMetrics metrics = new DisplayMetrics();    
		 	 mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);     
		 	 // Both popups are sized from the screen height, and screenHeight is set only here.
		 	 screenHeight=metrics.heightPixels;
		 	View view = LayoutInflater.from(mContext).inflate(R.layout.kw_upda, null);
		 	view.getBackground().setAlpha(238);
		 	TextView descri=(TextView) view.findViewById(R.id.kw_update_describe);
		 	descri.setText(mHashMap.get("description"));
		 	// Integer division runs first: a height of 1920 gives 192, so the popup is 960 wide
		 	// and 768 high.
		 	updawin = new PopupWindow(view,screenHeight/10*5,screenHeight/10*4); 
				// Touching outside the popup dismisses it, and focus lets it take key input.
				updawin.setOutsideTouchable(true);
				updawin.setFocusable(true);
				// 显示提示对话框
				updawin.showAtLocation(view, Gravity.CENTER, 0, 0);
				 Button gengxin=(Button) view.findViewById(R.id.gengxin);
				 Button yihou=(Button) view.findViewById(R.id.yihou);
				 gengxin.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The popup is dismissed before installApk.
						updawin.dismiss();
						installApk();
					}
				});
				 yihou.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							updawin.dismiss();
						}
					});
		  }
		 	
		/**
		 * 显示软件下载对话框
		 */
	private void showDownloadDialog() 
		{
			 View  view = LayoutInflater.from(mContext).inflate(R.layout.kw_softupdate_progress, null);
			 Button button=(Button) view.findViewById(R.id.quxiao);
				// Half the screen height wide and a fifth of it high, using the screenHeight
				// stored by showNoticeDialog.
				updaprowin=new PopupWindow(view,screenHeight/10*5,screenHeight/10*2); 
				
				updaprowin.setOutsideTouchable(true);
			
				updaprowin.setFocusable(true);
				// 显示下载进度对话框
				updaprowin.showAtLocation(view, Gravity.CENTER, 0, 0);
				
		  button.setOnClickListener(new View.OnClickListener() 
			  {
				
				  public void onClick(View view) 
				  {
				  // 设置取消状态
				  cancelUpdate = true;
				  
				  // The download loop checks cancelUpdate after each 1024-byte chunk, so it stops
				  // at the next chunk boundary.
				  updaprowin.dismiss();
				  }
				});
	 }
	
	/**
	 * Called from the handler on the UI thread, so the network and file work is moved to its own
	 * thread.
	 */
	private void downloadApk()
		{
		// 启动新线程下载软件
			new downloadApkThread().start();
	     }
/**
 * 下载文件
 */
	private class downloadApkThread extends Thread 
	{
		@Override
		public void run() 
		{
			try
			{
				// 判断SD卡是否存在，并且是否具有读写权限
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED))
						{
					String sdpath = Environment.getExternalStorageDirectory()+ "/";
					mSavePath = sdpath + "/KwDownload/";
				    URL url = new URL(mHashMap.get("url"));
				    // 创建连接
				    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					// 获取文件大小
					int length = conn.getContentLength();
					// 创建输入流
					InputStream is = conn.getInputStream();
					File file = new File(mSavePath);
					// 判断文件目录是否存在
					if (!file.exists()) 
					{
						// mkdir creates only the last directory level.
						file.mkdir();
					}
					// 只取文件名部分，服务器给的版本名中的路径分隔符不能把文件写出下载目录
					File apkFile = new File(mSavePath, new File("kw_apptore"+mHashMap.get("versionName")+".apk").getName());
						// A file with this name is not downloaded again; DOWNLOAD_FINISH is posted
						// at once, so the notice reuses it.
						if(!apkFile.exists())
						{
						FileOutputStream fos = new FileOutputStream(apkFile);
						int count = 0;
						// 缓存
						byte buf[] = new byte[1024];
						// 写入到文件中
						do 
						{
							int numread = is.read(buf);
							count += numread;
							// 计算进度条位置
							lastProgress=progress;
							// Float division before scaling: 51200 of 204800 bytes gives 25.
							progress = (int) (((float) count / length) * 100);
							if(progress>lastProgress)
							{mHandler.sendEmptyMessage(DOWNLOAD);}// 更新进度
							// The end of the stream (read returns -1) posts DOWNLOAD_FINISH;
							// leaving the loop through cancel posts nothing, so no notice appears.
							if (numread <= 0) 
							{
								mHandler.sendEmptyMessage(DOWNLOAD_FINISH);// 下载完成 
								break;
							}
							// 写入文件  
							fos.write(buf, 0, numread);
							} 
							while (!cancelUpdate);//点击取消就停止下载
						fos.close();
						is.close();}else
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
					}
					else{
						if (updaprowin != null && updaprowin.isShowing()) {
							updaprowin.dismiss();
						}
						
						// Handled on the UI thread as a toast asking for an SD card.
						mHandler.sendEmptyMessage(1102);
					}
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
	}
/**
 * 安装APK文件
 */
	private void installApk()
	{
	 // 下载保存的安装包
	File apkfile = new File(mSavePath, "kw_apptore"+mHashMap.get("versionName")+".apk");
	// With no file at this path nothing happens.
	if (apkfile.exists()) 
	{
	  // A file that fails the signer check is deleted and not installed.
	  if (!hasSameSigner(apkfile))
	  {
		  apkfile.delete();
		  return;
	  }
	  // A VIEW intent with the file URI and the APK MIME type opens the system package installer.
	  intent = new Intent(Intent.ACTION_VIEW);
	 // 给安装程序传入参数
	  intent.setDataAndType(Uri.fromFile(apkfile),"application/vnd.android.package-archive");
	  mContext.startActivity(intent);
	}
	}
	/**
	 * Returns true only if the archive parses, has at least one signature, carries this app's
	 * package name, and its set of certificates equals the installed app's set. Any failed lookup
	 * returns false.
	 */
	private boolean hasSameSigner(File apk)
	{
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !mContext.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null) {
				return false;
			}
			// Comparing sets ignores order and merges duplicates, so {A,B} matches {B,A}, but {A}
			// does not match {A,B}.
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}
}
