/*
 * Binds each MyApp in myApps to a home grid cell with its shortened name, package and download
 * sizes, a lazily loaded icon, and an action button whose background reflects the app's state. A
 * button tap drives a small state machine. Starting, resuming or updating sets DOWNLOADING, and
 * pausing sets CONTINUDOWANLOAD. Each change is applied to the button, the MyApp object and the
 * appstate column of the "apps" table through the shared ContentValues. INSTALL and OPEN hand the
 * package name to Mytool and leave the state unchanged. The context must be an Activity, because
 * getView casts it to get the layout inflater.
 */
package com.talsaren.store.kwadapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsaren.store.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zensarix.waves.kwdownloadservice.MyDownloadService;
import com.store.kwappmodel.MyApp;
import com.store.kwconstants.MyContants;
import com.store.kwutil.DBUtil;
import com.store.kwutil.MyDateHelper;
import com.store.kwutil.Mytool;

import java.util.ArrayList;

/**
 * GridView的自定义适配器
 */
public class MyGridViewAdapter extends BaseAdapter {

	//apk信息list
	private ArrayList<MyApp> myApps;

	private Context context;

	//下载相关的service
	private MyDownloadService downloadService;
	//部分另类的工具类
	private Mytool mytool;
	//数据操作相关
	public SQLiteDatabase db;
	MyDateHelper helper;
	/**
	 * One instance is reused for every state write; each click clears it before putting appstate,
	 * so no column from an earlier write is sent again.
	 */
	ContentValues values;

	//图片加载器
	private ImageLoader imageLoader;
	/**
	 * Shows iconb while loading and clears the recycled ImageView first so a previous app's icon
	 * does not linger. It caches in memory and on disk, scales to the exact view size, respects
	 * EXIF orientation and fades in over 300 ms.
	 */
	private DisplayImageOptions options;
	
	/**
	 * 构造函数
	 * @param ArrayList<MyApp> myApps
	 * @param Context context
	 * @param ImageLoader imageLoader
	 * @param MyDownloadService downloadService
	 * @param Mytool mytool
	 */
	public MyGridViewAdapter(ArrayList<MyApp> myApps, Context context,
			ImageLoader imageLoader, MyDownloadService downloadService,
			Mytool mytool) {
		// The database handle is opened once here and kept in db for the adapter's lifetime; the
		// click handlers write state updates through it.
		helper = new MyDateHelper(context, "apps", null, MyDateHelper.TABLEVERSION);
		db = helper.getReadableDatabase();
		values = new ContentValues();
		this.myApps = myApps;
		this.context = context;
		this.imageLoader = imageLoader;
		this.downloadService = downloadService;
		this.mytool = mytool;
		//       显示图片的配置  
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.iconb)
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
	}

	@Override
	public int getCount() {
		return myApps.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id; getItem returns null, so callers must read myApps
		// directly.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View view = convertView;
		//普通adapter优化中的ViewHolder
		final ViewHolder holder;
		// Inflating with parent but attachToRoot false keeps the layout params without adding the
		// view. The holder stores the five child lookups in the tag so recycled views skip
		// findViewById.
		if (view == null) {
			view = ((Activity) context).getLayoutInflater().inflate(
					R.layout.kw_shouye_gridview_itme, parent, false);
			holder = new ViewHolder();
			assert view != null;
			holder.icon = (ImageView) view
					.findViewById(R.id.kw_shouye_gridviewicon);
			holder.name = (TextView) view
					.findViewById(R.id.kw_shouye_gridviewname);
			holder.packageSize = (TextView) view
					.findViewById(R.id.kw_shouye_griviewpasize);
			holder.downloadSize = (TextView) view
					.findViewById(R.id.kw_shouye_griviewdosize);
			holder.downloadbtn = (Button) view
					.findViewById(R.id.kw_shouye_gridviewdownload);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		String appname = myApps.get(position).getName();
		// Same shortening as the category-free grid: six or more characters become the first four
		// plus "..", e.g. "Weather" (7) shows as "Weat..".
		if (appname.length() >= 6) {
			appname = appname.substring(0, 4) + "..";
		}

		holder.name.setText(appname);
		holder.packageSize.setText(context
				.getString(R.string.kw_appinfo_pacakagesize)
				+ myApps.get(position).getStrpackageSize());
		holder.downloadSize.setText(context
				.getString(R.string.kw_appinfo_downloadsize)
				+ myApps.get(position).getStrdownloadSize());
		/*
		 * 根据app状态设置按钮样式
		 * 
		 * app下载状态 0未下载，1正在下载，2下载暂停，3完成下载，4完成安装,5完成更新
		 */
		switch (myApps.get(position).getState()) {
		// The background is set on every bind, with unknown states falling back to the download
		// look, so a recycled cell never keeps the previous app's button.
		case MyContants.DOWNLOAD: {
			holder.downloadbtn.setBackgroundResource(R.drawable.download);
			break;
		}
		case MyContants.DOWNLOADING:
			holder.downloadbtn
					.setBackgroundResource(R.drawable.downloading);
			break;
		case MyContants.CONTINUDOWANLOAD:
			holder.downloadbtn.setBackgroundResource(R.drawable.continiu);
			break;
		case MyContants.INSTALL:
			holder.downloadbtn.setBackgroundResource(R.drawable.install);
			break;
		case MyContants.OPEN:
			holder.downloadbtn.setBackgroundResource(R.drawable.open);
			break;
		case MyContants.UPDATA:
			holder.downloadbtn.setBackgroundResource(R.drawable.updata);
			break;
		default:
			holder.downloadbtn.setBackgroundResource(R.drawable.download);
			break;
		}
		/**
		 * 按钮点击事件，点击相应的按钮产生下载，暂停，安装，打开，更新行为
		 */
		holder.downloadbtn.setOnClickListener(new View.OnClickListener() {
			// The state is read when the click happens, not when the cell was bound, so a tap acts
			// on the app's current state; position and holder are captured as finals.
			@Override
			public void onClick(View v) {
				MyApp myApp = myApps.get(position);
				// appState 状态 0未下载 1正在下载 2下载暂停 3完成下载 4完成安装 5完成更新
				switch (myApp.getState()) {
				// A fresh download moves the button, the in-memory state and the DB row to
				// DOWNLOADING together; for app id 42 the update targets rows where appid=42.
				case MyContants.DOWNLOAD: {
					holder.downloadbtn
							.setBackgroundResource(R.drawable.downloading);
					myApp.setState(MyContants.DOWNLOADING);

					downloadService.startDownload(myApp);
					// Cleared first because this ContentValues is shared by every click on every
					// cell.
					values.clear();
					values.put("appstate", MyContants.DOWNLOADING);
					DBUtil.update(db, "apps", values, "appid="
							+ myApp.getId());
					break;
				}
				// Pausing stops the service by app id and records CONTINUDOWANLOAD, which the next
				// tap turns back into a started download.
				case MyContants.DOWNLOADING: {
					holder.downloadbtn
							.setBackgroundResource(R.drawable.continiu);
					myApp.setState(MyContants.CONTINUDOWANLOAD);

					downloadService.stopDownload(myApp.getId());
					values.clear();
					values.put("appstate", MyContants.CONTINUDOWANLOAD);
					DBUtil.update(db, "apps", values, "appid="
							+ myApp.getId());
					break;
				}

				case MyContants.CONTINUDOWANLOAD: {
					holder.downloadbtn
							.setBackgroundResource(R.drawable.downloading);
					myApp.setState(MyContants.DOWNLOADING);
					downloadService.startDownload(myApp);
					values.clear();
					values.put("appstate", MyContants.DOWNLOADING);
					DBUtil.update(db, "apps", values, "appid="
							+ myApp.getId());
					break;
				}
				// Install and open only delegate to Mytool with the package name; this adapter
				// changes neither the state nor the DB row here.
				case MyContants.INSTALL: {
					holder.downloadbtn
							.setBackgroundResource(R.drawable.install);
					mytool.InstallApp(context, myApp.getPackageName());
					break;
				}
				case MyContants.OPEN: {
					holder.downloadbtn.setBackgroundResource(R.drawable.open);
					mytool.openApp(context, myApp.getPackageName());
					break;
				}
				// Updating reuses the download path: it starts the service with the app and
				// records DOWNLOADING.
				case MyContants.UPDATA: {
					holder.downloadbtn
							.setBackgroundResource(R.drawable.downloading);
					myApp.setState(MyContants.DOWNLOADING);
					downloadService.startDownload(myApp);
					values.clear();
					values.put("appstate", MyContants.DOWNLOADING);
					DBUtil.update(db, "apps", values, "appid="
							+ myApp.getId());
					break;
				}
				// Unknown states only reset the button's look; no service call or DB write
				// happens.
				default:
					holder.downloadbtn.setBackgroundResource(R.drawable.download);
					break;
				}

			}
		});
		/*
		 * 加载图片
		 */
		imageLoader.displayImage(myApps.get(position).getIcon(), holder.icon,
				options, new SimpleImageLoadingListener() {
					// These listeners add no behavior, so the display options alone decide what
					// the icon view shows during and after loading.
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
					}
				}, new ImageLoadingProgressListener() {
					@Override
					public void onProgressUpdate(String imageUri, View view,
							int current, int total) {

					}
				});
		
		return view;
	}

	// ViewHolder原理类，为节省内存创建一个控件
	class ViewHolder {
		/**
		 * One holder per inflated view, stored as its tag; its fields are assigned once at
		 * inflation and reused on every later bind.
		 */
		TextView name, downloadSize, packageSize;
		ImageView icon;
		Button downloadbtn;
	}

}
