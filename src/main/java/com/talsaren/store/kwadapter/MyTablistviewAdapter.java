/*
 * Binds a list of MyApp records to rows of an Android list, choosing one of six row layouts from
 * boolean flags fixed at construction. Each row's action button shows a label derived from the
 * app's stored state, which getView first reconciles with the download service's downloaderList
 * and, in some modes, with install status and byte counts. The reconciled state is written back
 * into the MyApp object, so the click listener attached afterwards acts on it. Clicks start or
 * stop downloads through MyDownloadService, trigger install, uninstall or open through Mytool, and
 * persist the new state to the "apps" table via DBUtil.update.
 */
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
import com.store.kwconstants.MyContants;
import com.store.kwutil.DBUtil;
import com.store.kwutil.MyDateHelper;
import com.store.kwutil.Mytool;

import java.util.ArrayList;

public class MyTablistviewAdapter extends BaseAdapter {

	ArrayList<MyApp> myApps;
	Context context;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	MyDownloadService downloadService;
	/**
	 * These flags pick the row layout and the binding branch; a recycled row's holder is reused
	 * without rechecking them, so they must keep the values the adapter was built with.
	 */
	boolean isGuanli, isTabA, isTabC, isFenlei;
	Mytool mytool;
	MyDateHelper helper;
	/**
	 * Opened by the first constructor and shared by every click listener for state writes.
	 */
	public SQLiteDatabase db;
	/**
	 * One instance is reused by every row's listener, which is why each write clears it before
	 * putting "appstate".
	 */
	ContentValues values;

	/**
	 * Full constructor; the only one that opens the database and builds the image options, both of
	 * which getView's download paths rely on.
	 */
	public MyTablistviewAdapter(ArrayList<MyApp> myApps, Context context,
			ImageLoader imageLoader, MyDownloadService downloadService,
			boolean isGuanli, boolean isTaba, boolean isTabC, boolean isFenlei,
			Mytool mytool) {
		helper = new MyDateHelper(context, "apps", null, MyDateHelper.TABLEVERSION);
		db = helper.getReadableDatabase();
		values = new ContentValues();
		this.myApps = myApps;
		this.context = context;
		this.imageLoader = imageLoader;
		this.downloadService = downloadService;
		this.isGuanli = isGuanli;
		this.isTabA = isTaba;
		this.isTabC = isTabC;
		this.isFenlei = isFenlei;
		this.mytool = mytool;
		// resetViewBeforeLoading clears a recycled ImageView so a previous row's icon does not
		// flash; iconb shows while loading, results are cached in memory and on disk, scaled
		// EXACTLY, and faded in over 300 ms.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.iconb) // 设置图片在下载期间显示的图片
				.resetViewBeforeLoading(true).cacheInMemory(true) // 设置图片下载后是否缓存到内存中
				.cacheOnDisk(true) // 设置图片下载后是否缓存到文件中
				.imageScaleType(ImageScaleType.EXACTLY).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
	}

	/**
	 * Leaves imageLoader, downloadService, options, db and values null and isFenlei false, so only
	 * branches that touch none of these can run with an adapter built this way.
	 */
	public MyTablistviewAdapter(ArrayList<MyApp> myApps, Context context,
			boolean isGuanli, boolean isTaba, boolean isTabC, Mytool mytool) {
		this.myApps = myApps;
		this.context = context;
		this.isTabA = isTaba;
		this.isGuanli = isGuanli;
		this.isTabC = isTabC;
		this.mytool = mytool;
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
		// A new row is inflated only when no view is offered for reuse; the layout is picked as
		// isGuanli with isTabC to tabc, isGuanli alone to tabd, isTabA with isFenlei to tabe,
		// isTabA alone to taba, otherwise isFenlei to tabf and the rest to tabb.
		if (v == null) {
			holder = new ViewHolder();
			if (isGuanli) {
				if (isTabC) {
					v = ((Activity) context).getLayoutInflater().inflate(
							R.layout.kw_tabc_listview_item, parent, false);
					// The tabc row has no downloadSize, catgroy or tags view, so those holder
					// fields stay null for this layout.
					holder.icon = (ImageView) v.findViewById(R.id.kw_tabc_itemiv);
					holder.name = (TextView) v
							.findViewById(R.id.kw_tabc_itemname);
					holder.packageSize = (TextView) v
							.findViewById(R.id.kw_tabc_itempacakagesize);
					holder.downloadbtn = (TextView) v
							.findViewById(R.id.kw_tabc_itemdownload);
				} else {
					v = ((Activity) context).getLayoutInflater().inflate(
							R.layout.kw_tabd_listview_item, parent, false);
					holder.icon = (ImageView) v.findViewById(R.id.kw_tabd_itemiv);
					holder.name = (TextView) v
							.findViewById(R.id.kw_tabd_itemname);
					holder.packageSize = (TextView) v
							.findViewById(R.id.kw_tabd_itemoldversion);
					holder.downloadSize = (TextView) v
							.findViewById(R.id.kw_tabd_itemnewversion);
					holder.downloadbtn = (TextView) v
							.findViewById(R.id.kw_tabd_itemdownload);
				}
			} else if (isTabA) {
				if (isFenlei) {
					// The tabe and tabf rows have no category or tags views; the bind step guards
					// them with isFenlei.
					v = ((Activity) context).getLayoutInflater().inflate(
							R.layout.kw_tabe_listview_item, parent, false);
					holder.icon = (ImageView) v.findViewById(R.id.kw_tabe_itemiv);
					holder.name = (TextView) v
							.findViewById(R.id.kw_tabe_itemname);
					holder.packageSize = (TextView) v
							.findViewById(R.id.kw_tabe_itempacakagesize);
					holder.downloadSize = (TextView) v
							.findViewById(R.id.kw_tabe_itemdownladsize);
					holder.downloadbtn = (TextView) v
							.findViewById(R.id.kw_tabe_itemdownload);
				} else {
					v = ((Activity) context).getLayoutInflater().inflate(
							R.layout.kw_taba_listview_item, parent, false);
					holder.icon = (ImageView) v.findViewById(R.id.kw_taba_itemiv);
					holder.name = (TextView) v
							.findViewById(R.id.kw_taba_itemname);
					holder.packageSize = (TextView) v
							.findViewById(R.id.kw_taba_itempacakagesize);
					holder.downloadSize = (TextView) v
							.findViewById(R.id.kw_taba_itemdownladsize);
					holder.catgroy = (TextView) v
							.findViewById(R.id.kw_taba_itemcatogry);
					holder.tags = (TextView) v
							.findViewById(R.id.kw_taba_itemtags);
					holder.downloadbtn = (TextView) v
							.findViewById(R.id.kw_taba_itemdownload);
				}
			} else {
				if (isFenlei) {
					v = ((Activity) context).getLayoutInflater().inflate(
							R.layout.kw_tabf_listview_item, parent, false);
					holder.icon = (ImageView) v.findViewById(R.id.kw_tabf_itemiv);
					holder.name = (TextView) v
							.findViewById(R.id.kw_tabf_itemname);
					holder.packageSize = (TextView) v
							.findViewById(R.id.kw_tabf_itempacakagesize);
					holder.downloadSize = (TextView) v
							.findViewById(R.id.kw_tabf_itemdownladsize);
					holder.downloadbtn = (TextView) v
							.findViewById(R.id.kw_tabf_itemdownload);
				} else {
					v = ((Activity) context).getLayoutInflater().inflate(
							R.layout.kw_tabb_listview_item, parent, false);
					holder.icon = (ImageView) v.findViewById(R.id.kw_tabb_itemiv);
					holder.name = (TextView) v
							.findViewById(R.id.kw_tabb_itemname);
					holder.packageSize = (TextView) v
							.findViewById(R.id.kw_tabb_itempacakagesize);
					holder.downloadSize = (TextView) v
							.findViewById(R.id.kw_tabb_itemdownladsize);
					holder.catgroy = (TextView) v
							.findViewById(R.id.kw_tabb_itemcatogry);
					holder.tags = (TextView) v
							.findViewById(R.id.kw_tabb_itemtags);
					holder.downloadbtn = (TextView) v
							.findViewById(R.id.kw_tabb_itemdownload);
				}
			}
			// Storing the holder lets a recycled row skip the findViewById lookups.
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		String name = myApps.get(position).getName();

		holder.name.setText(name);
		// In the isGuanli tabc mode the icon comes from the drawable held by MyApp rather than
		// from a URL, and the button only uninstalls.
		if (isGuanli) {
			if (isTabC) {
				// 已安装的游戏
				holder.icon.setImageDrawable(myApps.get(position).getIcon1());
				holder.packageSize.setText(context
						.getString(R.string.kw_appinfo_pacakagesize)
						+ myApps.get(position).getStrpackageSize());
				holder.downloadbtn.setText(R.string.kw_state_uninstall);
				// A new listener is set on every bind, replacing the one from the row's previous
				// item.
				holder.downloadbtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mytool.uninstallApp(context, myApp.getPackageName());
					}
				});

			} else {
				// 可免费更新 未更新页面
				holder.packageSize
						.setText(context
								.getString(R.string.kw_guanliup_currentversionname)
								+ myApps.get(position).getOldVersionName());
				holder.downloadSize
						.setText(context
								.getString(R.string.kw_appinfo_versionname)
								+ myApps.get(position).getVersion());

				// Any state outside the listed cases is shown with the update label here, while
				// the click handler treats it as the default case.
				switch (myApps.get(position).getState()) {
				case MyContants.DOWNLOAD:
					holder.downloadbtn.setText(R.string.kw_state_updata);
					break;
				case MyContants.DOWNLOADING:
					holder.downloadbtn.setText(R.string.kw_state_downloading);
					break;
				case MyContants.CONTINUDOWANLOAD:
					holder.downloadbtn.setText(R.string.kw_state_continuDownload);
					break;
				case MyContants.INSTALL:
					holder.downloadbtn.setText(R.string.kw_state_install);
					break;
				case MyContants.OPEN:
					holder.downloadbtn.setText(R.string.kw_state_open);
					break;
				case MyContants.UPDATA:
					holder.downloadbtn.setText(R.string.kw_state_updata);
					break;
				default:
					holder.downloadbtn.setText(R.string.kw_state_updata);
					break;
				}
				// A live entry in the service's downloaderList overrides the stored state: a
				// running downloader means DOWNLOADING, any other entry means CONTINUDOWANLOAD.
				DownloadManager downloadManager = downloadService.downloaderList.get(myApp.getId());

				if (downloadManager != null) {
					if (downloadManager.isDownloading()) {
						holder.downloadbtn.setText(R.string.kw_state_downloading);
						myApp.setState(MyContants.DOWNLOADING);
					} else {
						if (!downloadManager.isDownloading()) {
							holder.downloadbtn.setText(R.string.kw_state_continuDownload);
							myApp.setState(MyContants.CONTINUDOWANLOAD);
						}
					}
				}

				// Applied last, so it wins over the downloader check; for example startSize
				// 3,000,000 with packageSize 3,000,000 shows install even while an entry still
				// exists.
				if (myApp.getstartSize() == myApp.getPackageSize()) {
					holder.downloadbtn.setText(R.string.kw_state_install);
					myApp.setState(MyContants.INSTALL);
				}
				// The handler switches on the state reconciled above, so a row marked INSTALL by
				// the size check installs instead of downloading.
				holder.downloadbtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (myApp.getState()) {
						case MyContants.DOWNLOAD:
							holder.downloadbtn
									.setText(R.string.kw_state_downloading);
							myApp.setState(MyContants.DOWNLOADING);
							downloadService.startDownload(myApp);
							// Only download start and stop transitions are persisted; install,
							// open and the default case leave the table untouched.
							values.clear();
							values.put("appstate", MyContants.DOWNLOADING);
							DBUtil.update(db, "apps", values, "appid="+myApp.getId());
							break;
						case MyContants.DOWNLOADING:
							holder.downloadbtn
									.setText(R.string.kw_state_continuDownload);
							myApp.setState(MyContants.CONTINUDOWANLOAD);
							downloadService.stopDownload(myApp.getId());
							values.clear();
							values.put("appstate", MyContants.CONTINUDOWANLOAD);
							DBUtil.update(db, "apps", values, "appid="+myApp.getId());
							break;
						case MyContants.CONTINUDOWANLOAD:
							holder.downloadbtn
									.setText(R.string.kw_state_downloading);
							myApp.setState(MyContants.DOWNLOADING);
							downloadService.startDownload(myApp);
							values.clear();
							values.put("appstate", MyContants.DOWNLOADING);
							DBUtil.update(db, "apps", values, "appid="+myApp.getId());
							break;
						// Install does not change the state, so the row keeps offering install
						// until a later bind reconciles it.
						case MyContants.INSTALL:
							holder.downloadbtn
									.setText(R.string.kw_state_install);
							mytool.InstallApp(context,
									myApp.getPackageName());
							break;
						// In this mode an OPEN row's button does nothing.
						case MyContants.OPEN:
							break;
						case MyContants.UPDATA:
							// 可以更新
							holder.downloadbtn
									.setText(R.string.kw_state_downloading);
							myApps.get(position).setState(MyContants.DOWNLOADING);
							downloadService.startDownload(myApp);
							values.clear();
							values.put("appstate", MyContants.DOWNLOADING);
							DBUtil.update(db, "apps", values, "appid="+myApp.getId());
							break;
						default:
							holder.downloadbtn
									.setText(R.string.kw_state_download);
							break;
						}
					}
				});
				// Icons load asynchronously from the URL in MyApp using the shared options.
				imageLoader.displayImage(myApp.getIcon(), holder.icon, options);
			}
		} else {
			// Category and tags exist only in the taba and tabb layouts, so they are bound only
			// when isFenlei is false.
			if(!isFenlei){
			holder.catgroy.setText(myApp.getCategory());
			// A null or empty tags string hides the view with GONE so it takes no space in the
			// row.
			if (myApp.getTags() != null && myApp.getTags().length() > 0) {
				holder.tags.setText(myApp.getTags());
				holder.tags.setVisibility(View.VISIBLE);
			} else {
				System.out.println("有标签吗");
				holder.tags.setVisibility(View.GONE);
			}
			}
			holder.downloadSize.setText(context
					.getString(R.string.kw_appinfo_downloadsize)
					+ myApp.getStrdownloadSize());
			holder.packageSize.setText(context
					.getString(R.string.kw_appinfo_pacakagesize)
					+ myApp.getStrpackageSize() + "  ");

			// Unknown states fall back to the download label here.
			switch (myApp.getState()) {
			case MyContants.DOWNLOAD:
				holder.downloadbtn.setText(R.string.kw_state_download);
				break;
			case MyContants.DOWNLOADING:
				holder.downloadbtn.setText(R.string.kw_state_downloading);
				break;
			case MyContants.CONTINUDOWANLOAD:
				holder.downloadbtn.setText(R.string.kw_state_continuDownload);
				break;
			case MyContants.INSTALL:
				holder.downloadbtn.setText(R.string.kw_state_install);
				break;
			case MyContants.OPEN:
				holder.downloadbtn.setText(R.string.kw_state_open);
				break;
			case MyContants.UPDATA:
				holder.downloadbtn.setText(R.string.kw_state_updata);
				break;
			default:
				holder.downloadbtn.setText(R.string.kw_state_download);
				break;
			}
			// Same downloader override as the isGuanli branch, but a finished downloader changes
			// nothing, leaving the label chosen by the switch above.
			DownloadManager downloadManager = downloadService.downloaderList.get(myApp
					.getId());

			if (downloadManager != null) {
				if (downloadManager.isDownloading()) {
					holder.downloadbtn.setText(R.string.kw_state_downloading);
					myApp.setState(MyContants.DOWNLOADING);
				} else {
					// For example a manager that is stopped but complete keeps the stored state,
					// while one stopped and incomplete becomes CONTINUDOWANLOAD.
					if (!downloadManager.isDownloading() && !downloadManager.isDownloadComplete()) {
						holder.downloadbtn.setText(R.string.kw_state_continuDownload);
						myApp.setState(MyContants.CONTINUDOWANLOAD);
					} 

				}
			} else {
				// With no downloader, an installed app shows open unless it is flagged for update;
				// an installed app with UPDATA falls to the size check below.
				if (mytool.isAppInstalled(myApp.getPackageName())
						&& myApp.getState() != MyContants.UPDATA) {
					holder.downloadbtn.setText(R.string.kw_state_open);
					myApp.setState(MyContants.OPEN);

				} else {
					// Equal started and total sizes mean the package is fully fetched, so the row
					// offers install; otherwise the stored state's label stands.
					if (myApp.getstartSize() == myApp.getPackageSize()) {
						holder.downloadbtn.setText(R.string.kw_state_install);
						myApp.setState(MyContants.INSTALL);
					}
				}
			}
			// Same transitions as the isGuanli handler, except that OPEN here launches the app.
			holder.downloadbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (myApp.getState()) {
					case MyContants.DOWNLOAD:
						holder.downloadbtn
								.setText(R.string.kw_state_downloading);
						myApp.setState(MyContants.DOWNLOADING);
						downloadService.startDownload(myApp);
						values.clear();
						values.put("appstate", MyContants.DOWNLOADING);
						DBUtil.update(db, "apps", values, "appid="+myApp.getId());
						break;
					case MyContants.DOWNLOADING:
						holder.downloadbtn
								.setText(R.string.kw_state_continuDownload);
						myApp.setState(MyContants.CONTINUDOWANLOAD);
						downloadService.stopDownload(myApp.getId());
						values.clear();
						values.put("appstate", MyContants.CONTINUDOWANLOAD);
						DBUtil.update(db, "apps", values, "appid="+myApp.getId());
						break;
					case MyContants.CONTINUDOWANLOAD:
						holder.downloadbtn
								.setText(R.string.kw_state_downloading);
						myApp.setState(MyContants.DOWNLOADING);
						downloadService.startDownload(myApp);
						values.clear();
						values.put("appstate", MyContants.DOWNLOADING);
						DBUtil.update(db, "apps", values, "appid="+myApp.getId());
						break;
					case MyContants.INSTALL:
						holder.downloadbtn.setText(R.string.kw_state_install);
						mytool.InstallApp(context, myApp.getPackageName());
						break;
					// Launching is delegated to Mytool with the package name; the state stays
					// OPEN.
					case MyContants.OPEN:
						 //打开应用
						holder.downloadbtn.setText(R.string.kw_state_open);
						mytool.openApp(context, myApp.getPackageName());
						break;
					case MyContants.UPDATA:
						// 可以更新
						holder.downloadbtn
								.setText(R.string.kw_state_downloading);
						myApp.setState(MyContants.DOWNLOADING);
						downloadService.startDownload(myApp);
						values.clear();
						values.put("appstate", MyContants.DOWNLOADING);
						DBUtil.update(db, "apps", values, "appid="+myApp.getId());
						break;
					default:
						holder.downloadbtn.setText(R.string.kw_state_download);
						break;
					}
				}
			});
			// Queued after the button is bound; the loader fills the icon when the image is ready.
			imageLoader.displayImage(myApps.get(position).getIcon(), holder.icon,
					options);
		}
		return v;
	}

	/**
	 * Caches a row's child views; fields the inflated layout lacks remain null, so each bind
	 * branch touches only the views its layout has.
	 */
	class ViewHolder {
		ImageView icon;
		TextView name;
		TextView packageSize;
		TextView downloadSize;
		TextView catgroy;
		TextView tags;
		TextView downloadbtn;
	}

}
