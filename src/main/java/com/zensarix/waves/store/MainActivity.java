/*
 * Main screen of an app store client, which sets up the window, a one-time launcher shortcut, five
 * tabs and two delayed background jobs. onCreate shows a full-screen welcome layout, builds the
 * tabs and starts myAsy, which fetches a promoted app and shows it as a banner if it is not
 * installed. Through myHandler, message 100 fires 3 s after the layout is set: it hides the
 * welcome image, restores the status bar and checks for a store update. Message 200 fires 8 s
 * after myAsy finishes and starts MyAsyncTaskMAIN, which compares installed apps with the server
 * list and posts an update notification. The lists Aapp, appList, appList1 and appListItem are
 * filled on background threads and read on the main thread in onPostExecute and in the click
 * handlers.
 */
package com.zensarix.waves.store;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TabHost;
import android.widget.TextView;

import com.talsaren.store.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.store.kwappmodel.MyApp;
import com.store.kwconstants.MyContants;
import com.store.kwutil.Mytool;
import com.store.kwutil.SPUtil;
import com.store.kwutil.UpdateManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends TabActivity {
	ImageView welcom;
	TextView textView;
	/**
	 * Set to 1–5 by the tab clicks in onClickListener. It keeps its starting 0 until the user taps
	 * a tab, because the initial selection in tabhostInit does not go through that listener.
	 */
	public static int currentPage = 0;
	private TabHost tabhost;
	private RadioButton[] radioButton = new RadioButton[5];
	/**
	 * Index i here pairs with radioButton[i]; the order matches the order of the tabs added in
	 * tabhostInit.
	 */
	private int[] radioButtonId = { R.id.tab_item_1, R.id.tab_item_2, R.id.tab_item_3, R.id.tab_item_4, R.id.tab_item_5 };
	Mytool mytool;
	UpdateManager updateManager;
	/**
	 * Number of installed apps with a newer version on the server, written by
	 * MyAsyncTaskMAIN.onPostExecute. It is only written when the server list came back non-empty,
	 * so it keeps its previous value otherwise.
	 */
	public static int UpdteNUM2;
	private FrameLayout myAds;
	private ImageView noads;
	private ImageView myadsImage;
	/**
	 * Aapp holds installed non-system apps, appList holds the server's app list and appList1 holds
	 * the promoted-app result whose first entry feeds the banner.
	 */
	List<MyApp> Aapp, appList, appList1;
	/**
	 * Server entries whose version is newer than the installed one; judgeVersion stores the
	 * installed version name and icon on each of them.
	 */
	public ArrayList<MyApp> appListItem;
	NotificationManager manager;
	List<PackageInfo> packages;
	PopupWindow mymenue;
	ImageLoader imageLoader = ImageLoader.getInstance();
	boolean bo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Must come before setContentView, which happens inside statusGone; requesting a window
		// feature after content is set throws an AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题
		super.onCreate(savedInstanceState);
		Resources res = super.getResources();     //解决字体不随着系统的变化而变化
		Configuration config = new Configuration();
		config.setToDefaults();     //设置默认
		res.updateConfiguration(config, res.getDisplayMetrics());
createShortcut();
		// Sets the content view, so it has to run before tabhostInit and every findViewById below,
		// which would otherwise find nothing.
		statusGone();
		mytool = new Mytool(MainActivity.this);
		mytool.initImageLoader(getApplicationContext());
		// tabhostInit also starts the ad fetch, whose background work uses mytool, so it runs
		// after mytool is created.
		tabhostInit();

		RelativeLayout titlebg = (RelativeLayout)findViewById(R.id.kw_main_titlebg);
		// Alpha runs from 0 to 255, so 220 leaves the title bar slightly see-through.
		titlebg.getBackground().setAlpha(220);
		textView = (TextView) findViewById(R.id.main_title);
		welcom = (ImageView) findViewById(R.id.welcom_bc);
		ImageView ivsearch = (ImageView) findViewById(R.id.iv_search);
		ImageView myseting = (ImageView) findViewById(R.id.kw_mysetings);
		myAds = (FrameLayout) findViewById(R.id.kw_main_myads);
		noads = (ImageView) findViewById(R.id.kw_main_noads);
		myadsImage = (ImageView) findViewById(R.id.kw_main_adsimage);
		Aapp = new ArrayList<MyApp>();
		appListItem = new ArrayList<MyApp>();
		appList = new ArrayList<MyApp>();
		appList1=new ArrayList<MyApp>();

		myseting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, MySettingActivity.class);
				MainActivity.this.startActivity(intent);
			}
		});

		ivsearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, SearchActivity.class);
				MainActivity.this.startActivity(intent);
			}
		});
	
		noads.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides the banner only for this activity instance; a later myAsy run that finds
				// an uninstalled promoted app shows it again.
				myAds.setVisibility(View.GONE);				
			}
		});
		
		myadsImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, AppInfoActivity.class);
				// The image sits inside the banner, which myAsy shows only when appList1 has an
				// entry, so index 0 is the app whose picture is displayed.
				MyApp myApp=appList1.get(0);
				Bundle bundle = new Bundle();
				bundle.putSerializable("myapp", myApp);
				intent.putExtras(bundle);
				MainActivity.this.startActivity(intent);	
				
			}
		});
		
	}

	public void tabhostInit() {
		tabhost = this.getTabHost();
		// The tags are what onClickListener and setCurrentTabByTag use to switch tabs; the
		// indicator text is not read anywhere in this class.
		tabhost.addTab(tabhost.newTabSpec("tuijian").setIndicator("11").setContent(new Intent(this, Shouye.class)));
		tabhost.addTab(tabhost.newTabSpec("fenlei").setIndicator("22").setContent(new Intent(this, Fenlei.class)));
		tabhost.addTab(tabhost.newTabSpec("paihang").setIndicator("33").setContent(new Intent(this, Paihang.class)));
		tabhost.addTab(tabhost.newTabSpec("jingxuan").setIndicator("45").setContent(new Intent(this, FiveActivity.class)));
		tabhost.addTab(tabhost.newTabSpec("guanli").setIndicator("55").setContent(new Intent(this, Guanli.class)));


		for (int i = 0; i < radioButton.length; i++) {
			// Every radio button shares one listener, which tells them apart by view id.
			radioButton[i] = (RadioButton) findViewById(radioButtonId[i]);
			radioButton[i].setOnClickListener(onClickListener);
		}
		tabhost.setCurrentTabByTag("tuijian");
		 // Starts the promo fetch; its onPostExecute schedules message 200, so the installed-app
		 // scan always follows this fetch.
		 new myAsy().execute();
		// Calling setChecked from code does not fire an OnClickListener, so the title text and
		// currentPage are not updated here.
		radioButton[0].setChecked(true);

	}

	OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.tab_item_1) {
				currentPage = 1;
				tabhost.setCurrentTabByTag("tuijian");
				textView.setText(R.string.kw_tab_tuijian);
			} else if (id == R.id.tab_item_2) {
				currentPage = 2;
				textView.setText(R.string.kw_tab_fenlei);
				tabhost.setCurrentTabByTag("fenlei");
				
			} else if (id == R.id.tab_item_3) {
				currentPage = 3;
				textView.setText(R.string.kw_tab_paihang);
				tabhost.setCurrentTabByTag("paihang");
		
			} else if (id == R.id.tab_item_4) {
				currentPage = 4;
				textView.setText(R.string.kw_tab_jingxuan);
				tabhost.setCurrentTabByTag("jingxuan");
		
			} else if (id == R.id.tab_item_5) {
				currentPage = 5;
				textView.setText(R.string.kw_tab_guanli);
				tabhost.setCurrentTabByTag("guanli");
			
			
			}
		}
	};


	public void statusGone() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		// Queues the welcome-screen timeout. The handler later hides the welcome image and
		// restores the status bar 3000 ms after this call.
		myHandler.sendEmptyMessageDelayed(100, 3000);
	}

	public void statusVisible() {
		// Clearing FULLSCREEN alone can leave the window full screen, so FORCE_NOT_FULLSCREEN is
		// also set to bring the status bar back.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	/**
	 * Created as a field on the main thread, so both messages are handled on the main thread,
	 * where touching views and starting an AsyncTask are allowed.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 100: hide the welcome screen and check for a store update
			if (msg.what == 100) {
				welcom.setVisibility(View.GONE);
				statusVisible();
				// Message 100 is sent once per onCreate, so one UpdateManager is made for each
				// activity instance.
				updateManager = new UpdateManager(MainActivity.this);
				updateManager.checkUpdate();

			}
		// 200: look for updatable installed apps
		if (msg.what == 200) {
			new MyAsyncTaskMAIN().execute();
			
			}

		}
	};
	//创建快捷方式
	private void createShortcut() {
	// FIRST_START defaults to true, so the shortcut broadcast and the "isdelete" write happen only
	// on the first run after the app's data is created or cleared.
	SharedPreferences setting = getSharedPreferences("silent.preferences", MODE_PRIVATE);  
	boolean firstStart = setting.getBoolean("FIRST_START", true);
	if (firstStart) { 
	SPUtil.saveData(this, "isdelete", "isdelete","开");
	Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
	// 快捷方式名称  
	shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
	shortcut.putExtra("duplicate", false); // 不允许重复创建  
	// The shortcut starts this activity.
	ComponentName comp = new ComponentName(this, MainActivity.class);
	// The launch intent carries ACTION_MAIN and points explicitly at this activity.
	shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(comp));
	// 快捷方式的图标  
	ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);  
	shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);  
	// The launcher decides whether to act on this broadcast; the code does not wait for or check
	// any result.
	sendBroadcast(shortcut); 
	// The flag is written only after the broadcast is sent. commit writes synchronously, so the
	// next onCreate sees false.
	SharedPreferences.Editor editor = setting.edit();  
	editor.putBoolean("FIRST_START", false);  		
	editor.commit();
	}
	}
	// 判断已安装软件和存在可升级的程序
				void judgeVersion() {
					// Checks every installed app against every server entry. A server entry is
					// added to appListItem once for each installed app with the same package name
					// and a newer server version. appListItem must be empty before the call, which
					// MyAsyncTaskMAIN ensures.
					for (int i = 0; i < Aapp.size(); i++) {
						String name = Aapp.get(i).getPackageName();
						String versionname = Aapp.get(i).getVersion();
						for (int j = 0; j < appList.size(); j++) {
							if (name.equals(appList.get(j).getPackageName())) {
								// Version names are compared part by part as numbers, so 1.10 is
								// newer than 1.9; a missing version name counts as 0.
								if (Mytool.compareVersion(versionname, appList.get(j).getVersion()) < 0) {
									// Changes the server's MyApp object in place, so the same
									// object in appList now also carries the installed version and
									// icon.
									appList.get(j).setOldVersionName(versionname);
									appList.get(j).setIcon1(Aapp.get(i).getIcon1());
									appListItem.add(appList.get(j));
								}
							}
						}
					}

				}
		
	void sendANotification() {		
		// The notification shows a count text and up to six app icons, and a tap opens
		// UpdataActivity. It is only called when appListItem is non-empty.
		manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);		
		Notification notification = new Notification();		
		notification.icon = R.drawable.icon;		
		notification.tickerText = this.getText(R.string.kw_updata_notification_title1);
		Intent intent = new Intent(this, UpdataActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras on each call.
		PendingIntent pintent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = pintent;
		notification.contentView = new RemoteViews(getApplication().getPackageName(), R.layout.kw_updata_notification_custom);
		// The count is joined to a string resource; for example, 3 updates gives "3" followed by
		// kw_updata_notification_title2.
		notification.contentView.setTextViewText(R.id.kw_updata_notification_title, appListItem.size()+this.getString(R.string.kw_updata_notification_title2));		
		notification.contentView.setViewVisibility(R.id.kw_updata_notification_title, View.VISIBLE);

		// The count decides how many icon slots get images. For example, a size of 3 fills slots
		// 1–3, and any size of 7 or more fills the first six slots.
		switch (appListItem.size()) {
		case 1:
			notification.contentView.setImageViewBitmap(R.id.kw_updata_notification_itemimag1, drawableToBitmap(appListItem.get(0).getIcon1()));			
			notification.contentView.setViewVisibility(R.id.kw_updata_notification_itemimag1, View.VISIBLE);
			break;
		case 2:
			notification.contentView.setImageViewBitmap(R.id.kw_updata_notification_itemimag1, drawableToBitmap(appListItem.get(0).getIcon1()));
			notification.contentView.setImageViewBitmap(R.id.kw_updata_notification_itemimag2, drawableToBitmap(appListItem.get(1).getIcon1()));	
			notification.contentView.setViewVisibility(R.id.kw_updata_notification_itemimag1, View.VISIBLE);
			notification.contentView.setViewVisibility(R.id.kw_updata_notification_itemimag2, View.VISIBLE);
			break;
		case 3:
			notification.contentView.setImageViewBitmap(R.id.kw_updata_notification_itemimag1, drawableToBitmap(appListItem.get(0).getIcon1()));
			notification.contentView.setImageViewBitmap(R.id.kw_updata_notification_itemimag2, drawableToBitmap(appListItem.get(1).getIcon1()));
			notification.contentView.setImageViewBitmap(R.id.kw_updata_notification_itemimag3, drawableToBitmap(appListItem.get(2).getIcon1()));	
			notification.contentView.setViewVisibility(R.id.kw_updata_notification_itemimag1, View.VISIBLE);
			notification.contentView.setViewVisibility(R.id.kw_updata_notification_itemimag2, View.VISIBLE);
			notification.contentView.setViewVisibility(R.id.kw_updata_notification_itemimag3, View.VISIBLE);
			break;
		case 4:
			notification.contentView.setImageViewBitmap(R.id.kw_updata_notification_itemimag1, drawableToBitmap(appListItem.get(0).getIcon1()));
			notification.contentView.setImageViewBitmap(R.id.kw_updata_notification_itemimag2, drawableToBitmap(appListItem.get(1).getIcon1()));
			notification.contentView.setImageViewBitmap(R.id.kw_updata_notification_itemimag3, drawableToBitmap(appListItem.get(2).getIcon1()));
			notification.contentView.setImageViewBitmap(R.id.kw_updata_notification_itemimag4, drawableToBitmap(appListItem.get(3).getIcon1()));
			notification.contentView.setViewVisibility(R.id.kw_updata_notification_itemimag1, View.VISIBLE);
			notification.contentView.setViewVisibility(R.id.kw_updata_notification_itemimag2, View.VISIBLE);
			notification.contentView.setViewVisibility(R.id.kw_updata_notification_itemimag3, View.VISIBLE);
			notification.contentView.setViewVisibility(R.id.kw_updata_notification_itemimag4, View.VISIBLE);
			break;
		case 5:
			notification.contentView.setImageViewBitmap(R.id.kw_updata_notification_itemimag1, drawableToBitmap(appListItem.get(0).getIcon1()));
			notification.contentView.setImageViewBitmap(R.id.kw_updata_notification_itemimag2, drawableToBitmap(appListItem.get(1).getIcon1()));
			notification.contentView.setImageViewBitmap(R.id.kw_updata_notification_itemimag3, drawableToBitmap(appListItem.get(2).getIcon1()));
			notification.contentView.setImageViewBitmap(R.id.kw_updata_notification_itemimag4, drawableToBitmap(appListItem.get(3).getIcon1()));
			notification.contentView.setImageViewBitmap(R.id.kw_updata_notification_itemimag5, drawableToBitmap(appListItem.get(4).getIcon1()));
			notification.contentView.setViewVisibility(R.id.kw_updata_notification_itemimag1, View.VISIBLE);
			notification.contentView.setViewVisibility(R.id.kw_updata_notification_itemimag2, View.VISIBLE);
			notification.contentView.setViewVisibility(R.id.kw_updata_notification_itemimag3, View.VISIBLE);
			notification.contentView.setViewVisibility(R.id.kw_updata_notification_itemimag4, View.VISIBLE);
			notification.contentView.setViewVisibility(R.id.kw_updata_notification_itemimag5, View.VISIBLE);
			break;
		case 6:
			notification.contentView.setImageViewBitmap(R.id.kw_updata_notification_itemimag1, drawableToBitmap(appListItem.get(0).getIcon1()));
			notification.contentView.setImageViewBitmap(R.id.kw_updata_notification_itemimag2, drawableToBitmap(appListItem.get(1).getIcon1()));
			notification.contentView.setImageViewBitmap(R.id.kw_updata_notification_itemimag3, drawableToBitmap(appListItem.get(2).getIcon1()));
			notification.contentView.setImageViewBitmap(R.id.kw_updata_notification_itemimag4, drawableToBitmap(appListItem.get(3).getIcon1()));
			notification.contentView.setImageViewBitmap(R.id.kw_updata_notification_itemimag5, drawableToBitmap(appListItem.get(4).getIcon1()));
			notification.contentView.setImageViewBitmap(R.id.kw_updata_notification_itemimag6, drawableToBitmap(appListItem.get(5).getIcon1()));
			notification.contentView.setViewVisibility(R.id.kw_updata_notification_itemimag1, View.VISIBLE);
			notification.contentView.setViewVisibility(R.id.kw_updata_notification_itemimag2, View.VISIBLE);
			notification.contentView.setViewVisibility(R.id.kw_updata_notification_itemimag3, View.VISIBLE);
			notification.contentView.setViewVisibility(R.id.kw_updata_notification_itemimag4, View.VISIBLE);
			notification.contentView.setViewVisibility(R.id.kw_updata_notification_itemimag5, View.VISIBLE);
			notification.contentView.setViewVisibility(R.id.kw_updata_notification_itemimag6, View.VISIBLE);
			break;

		default:
			notification.contentView.setImageViewBitmap(R.id.kw_updata_notification_itemimag1, drawableToBitmap(appListItem.get(0).getIcon1()));
			notification.contentView.setImageViewBitmap(R.id.kw_updata_notification_itemimag2, drawableToBitmap(appListItem.get(1).getIcon1()));
			notification.contentView.setImageViewBitmap(R.id.kw_updata_notification_itemimag3, drawableToBitmap(appListItem.get(2).getIcon1()));					
			notification.contentView.setImageViewBitmap(R.id.kw_updata_notification_itemimag4, drawableToBitmap(appListItem.get(3).getIcon1()));
			notification.contentView.setImageViewBitmap(R.id.kw_updata_notification_itemimag5, drawableToBitmap(appListItem.get(4).getIcon1()));
			notification.contentView.setImageViewBitmap(R.id.kw_updata_notification_itemimag6, drawableToBitmap(appListItem.get(5).getIcon1()));
			notification.contentView.setViewVisibility(R.id.kw_updata_notification_itemimag1, View.VISIBLE);
			notification.contentView.setViewVisibility(R.id.kw_updata_notification_itemimag2, View.VISIBLE);
			notification.contentView.setViewVisibility(R.id.kw_updata_notification_itemimag3, View.VISIBLE);
			notification.contentView.setViewVisibility(R.id.kw_updata_notification_itemimag4, View.VISIBLE);
			notification.contentView.setViewVisibility(R.id.kw_updata_notification_itemimag5, View.VISIBLE);
			notification.contentView.setViewVisibility(R.id.kw_updata_notification_itemimag6, View.VISIBLE);
			notification.contentView.setViewVisibility(R.id.kw_updata_notification_itemimag7, View.VISIBLE);
			break;
		}

		// A fixed id of 0 means a later scan replaces this notification instead of adding a second
		// one.
		manager.notify(0, notification);		
	}
			
	public Bitmap drawableToBitmap(Drawable drawable) {		
		// The drawable must report a positive intrinsic size; a drawable without one reports -1,
		// which Bitmap.createBitmap rejects with an IllegalArgumentException.
		int width = drawable.getIntrinsicWidth();    		
		int height = drawable.getIntrinsicHeight();     		
		Bitmap bitmap = Bitmap.createBitmap(width, height, 
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888: Bitmap.Config.RGB_565);    				
		Canvas canvas = new Canvas(bitmap);    	           
		// A Drawable paints into its bounds, so without this it would draw at whatever bounds it
		// already had, possibly none.
		drawable.setBounds(0, 0, width, height);        
		drawable.draw(canvas);      
		return bitmap;		
	}
/**
 * Fetches the promoted app in the background, then shows the banner if that app is not installed
 * and schedules the installed-app scan.
 */
class myAsy extends AsyncTask<Void, Void, Void>{

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	
	}
	@Override
	protected Void doInBackground(Void... params) {
		// Runs off the main thread and replaces the appList1 field with the server result, which
		// the main thread reads in onPostExecute and in the banner click handler.
		appList1=mytool.postAppListF("首页推荐", 0, 2, MyContants.POSTTAGSDOWNS);
			return null;
		}
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if(appList1.size()>0){
			// An app that is already installed gets no banner.
			if(!mytool.isAppInstalled(appList1.get(0).getPackageName())){
				myAds.setVisibility(View.VISIBLE);
				myAds.getBackground().setAlpha(240);
				// Loads the first picture URL of the promoted app into the banner image through
				// the shared ImageLoader instance.
				imageLoader.displayImage(appList1.get(0).getPicsList().get(0), myadsImage);
				
			}		
		}							
		// Sent whether or not a banner was shown, so the update scan starts 8 s after every
		// completed fetch.
		myHandler.sendEmptyMessageDelayed(200, 8000);
	}
}

	/**
	 * Builds the installed-app list and the server app list in the background, then finds apps
	 * with updates on the main thread.
	 */
	class MyAsyncTaskMAIN extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Clearing first means each run starts from empty lists; judgeVersion relies on
			// appListItem being empty so that entries are not doubled.
			Aapp.clear();
			appListItem.clear();
			appList.clear();
			packages = MainActivity.this.getPackageManager().getInstalledPackages(0);
			if (packages.size() > 0) {
				for (int i = 0; i < packages.size(); i++) {
					PackageInfo packageInfo = packages.get(i);
					// 所有已安装除os应用文件以外的文件
					if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
						MyApp tmpInfo = new MyApp();
						tmpInfo.setName(packageInfo.applicationInfo.loadLabel(getPackageManager()).toString());
						tmpInfo.setPackageName(packageInfo.packageName);
						tmpInfo.setVersion(packageInfo.versionName);
						tmpInfo.setIcon1(packageInfo.applicationInfo.loadIcon(getPackageManager()));
						File file = new File(packageInfo.applicationInfo.publicSourceDir);
						// The size is the byte length of the APK at publicSourceDir, not the size
						// of the app's data.
						tmpInfo.setPackageSize(file.length());
						Aapp.add(tmpInfo);
					}
				}
				// Only reached when at least one package was returned; otherwise appList stays as
				// the empty list cleared above, and onPostExecute does nothing.
				appList = mytool.getAllAppList();
			}
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// With no server list there is nothing to compare, so UpdteNUM2 and the notification
			// are left untouched.
			if (appList.size() > 0) {
				judgeVersion();
				// Both branches store the count, but only a non-zero count posts the notification.
				if(appListItem.size()==0){
					UpdteNUM2=appListItem.size();
				}
				else{
					   UpdteNUM2=appListItem.size();
					sendANotification();			
				}	

			}
		}
	}


	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending splash (100) and update scan (200) messages.
		myHandler.removeCallbacksAndMessages(null);
		// The receiver held by mytool is unregistered here; unregisterReceiver throws
		// IllegalArgumentException if that receiver is not registered with this context.
		unregisterReceiver(mytool.recevierTool);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without this, getIntent would keep returning the intent that first created this activity
		// rather than the newest one.
		this.setIntent(intent);
	}
       }
