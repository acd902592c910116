package com.talsaren.store.kwadapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsaren.store.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zensarix.waves.kwdownloadservice.DownloadManager;
import com.zensarix.waves.kwdownloadservice.MyDownloadService;
import com.store.kwappmodel.MyApp;
import com.store.kwutil.DBUtil;
import com.store.kwutil.MyDateHelper;
import com.store.kwutil.Mytool;

import java.util.ArrayList;

/**
 * Store list rows for the tag list, the featured tab and the search results. isSearch picks the
 * search row layout, whose ids the search screen's receiver looks up.
 */
public class ShouyeindexTablistviewAdapter extends BaseAdapter {

	ArrayList<MyApp> myApps;
	Context context;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	MyDownloadService downloadService;
	boolean isSearch;
	Mytool mytool;
	MyDateHelper helper;
	public SQLiteDatabase db;
	ContentValues values;

	public ShouyeindexTablistviewAdapter(ArrayList<MyApp> myApps, Context context,
			ImageLoader imageLoader, MyDownloadService downloadService,
			boolean isSearch, Mytool mytool) {
		helper = new MyDateHelper(context, "apps", null, 1);
		db = helper.getReadableDatabase();
		values = new ContentValues();
		this.myApps = myApps;
		this.context = context;
		this.imageLoader = imageLoader;
		this.downloadService = downloadService;
		this.isSearch = isSearch;
		this.mytool = mytool;
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.iconb)
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY).considerExifParams(true)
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
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final MyApp myApp = myApps.get(position);
		final ViewHolder holder;
		if (v == null) {
			holder = new ViewHolder();
			if (isSearch) {
				v = ((Activity) context).getLayoutInflater().inflate(
						R.layout.kw_search_listview_item, parent, false);
				holder.icon = (ImageView) v.findViewById(R.id.kw_seachlistview_itemiv);
				holder.name = (TextView) v
						.findViewById(R.id.kw_seachlistview_itemname);
				holder.packageSize = (TextView) v
						.findViewById(R.id.kw_seachlistview_itempacakagesize);
				holder.downloadSize = (TextView) v
						.findViewById(R.id.kw_seachlistview_itemdownladsize);
				holder.downloadbtn = (TextView) v
						.findViewById(R.id.kw_seachlistview_itemdownload);
			} else {
				v = ((Activity) context).getLayoutInflater().inflate(
						R.layout.kw_shouyeindex_listview_item, parent, false);
				holder.icon = (ImageView) v.findViewById(R.id.kw_shouyeindex_itemiv);
				holder.name = (TextView) v
						.findViewById(R.id.kw_shouyeindex_itemname);
				holder.packageSize = (TextView) v
						.findViewById(R.id.kw_shouyeindex_itempacakagesize);
				holder.downloadSize = (TextView) v
						.findViewById(R.id.kw_shouyeindex_itemdownladsize);
				holder.downloadbtn = (TextView) v
						.findViewById(R.id.kw_shouyeindex_itemdownload);
			}
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		holder.name.setText(myApp.getName());
		holder.downloadSize.setText(context
				.getString(R.string.kw_appinfo_downloadsize)
				+ myApp.getStrdownloadSize());
		holder.packageSize.setText(context
				.getString(R.string.kw_appinfo_pacakagesize)
				+ myApp.getStrpackageSize() + "  ");

		switch (myApp.getState()) {
		case 0:
			holder.downloadbtn.setText(R.string.kw_state_download);
			break;
		case 1:
			holder.downloadbtn.setText(R.string.kw_state_downloading);
			break;
		case 2:
			holder.downloadbtn.setText(R.string.kw_state_continuDownload);
			break;
		case 3:
			holder.downloadbtn.setText(R.string.kw_state_install);
			break;
		case 4:
			holder.downloadbtn.setText(R.string.kw_state_open);
			break;
		case 5:
			holder.downloadbtn.setText(R.string.kw_state_updata);
			break;
		default:
			holder.downloadbtn.setText(R.string.kw_state_download);
			break;
		}
		// A live download manager wins over the stored state; without one, an installed app
		// reads "open" unless an update (5) is pending, and a finished size match reads "install".
		DownloadManager downloadManager = downloadService.downloaderList.get(myApp
				.getId());
		if (downloadManager != null) {
			if (downloadManager.isDownloading()) {
				holder.downloadbtn.setText(R.string.kw_state_downloading);
				myApp.setState(1);
			} else if (!downloadManager.isDownloadComplete()) {
				holder.downloadbtn.setText(R.string.kw_state_continuDownload);
				myApp.setState(2);
			}
		} else {
			if (mytool.isAppInstalled(myApp.getPackageName())
					&& myApp.getState() != 5) {
				holder.downloadbtn.setText(R.string.kw_state_open);
				myApp.setState(4);
			} else if (myApp.getstartSize() == myApp.getPackageSize()) {
				holder.downloadbtn.setText(R.string.kw_state_install);
				myApp.setState(3);
			}
		}
		holder.downloadbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 0, 2 and 5 start the download (state 1), 1 pauses it (state 2); both are written
				// to the "apps" table. 3 installs and 4 opens the app.
				switch (myApp.getState()) {
				case 0:
				case 2:
				case 5:
					holder.downloadbtn.setText(R.string.kw_state_downloading);
					myApp.setState(1);
					downloadService.startDownload(myApp);
					values.clear();
					values.put("appstate", 1);
					DBUtil.update(db, "apps", values, "appid=" + myApp.getId());
					break;
				case 1:
					holder.downloadbtn.setText(R.string.kw_state_continuDownload);
					myApp.setState(2);
					downloadService.stopDownload(myApp.getId());
					values.clear();
					values.put("appstate", 2);
					DBUtil.update(db, "apps", values, "appid=" + myApp.getId());
					break;
				case 3:
					holder.downloadbtn.setText(R.string.kw_state_install);
					mytool.InstallApp(context, myApp.getPackageName());
					break;
				case 4:
					holder.downloadbtn.setText(R.string.kw_state_open);
					mytool.openApp(context, myApp.getPackageName());
					break;
				default:
					holder.downloadbtn.setText(R.string.kw_state_download);
					break;
				}
			}
		});
		imageLoader.displayImage(myApp.getIcon(), holder.icon, options);
		return v;
	}

	class ViewHolder {
		ImageView icon;
		TextView name;
		TextView packageSize;
		TextView downloadSize;
		TextView downloadbtn;
	}

}
