/*
 * Shows the apps saved in the local "apps" SQLite table as a list and opens AppInfoActivity for a
 * tapped entry. onCreate reads every row into myApps once and then builds the adapter. The adapter
 * reads myApps directly by position for its count and for each row's name, sizes and icon. The
 * item click listener uses the same list index, so rows and entries stay in step as long as myApps
 * is not changed after loading. Icons load asynchronously through the shared ImageLoader
 * singleton.
 */
package com.zensarix.waves.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsaren.store.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.store.kwappmodel.MyApp;
import com.store.kwutil.DBUtil;
import com.store.kwutil.MyDateHelper;

import java.util.ArrayList;

public class MyCollectActivity extends Activity {
	ImageLoader imageLoader = ImageLoader.getInstance();
	ListView listView;
	SQLiteDatabase db;
	/**
	 * Filled once in onCreate and read by position by both the adapter and the click listener; it
	 * is empty, not null, when the table has no rows.
	 */
	ArrayList<MyApp> myApps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Replaces the resources' configuration with default values before any layout is inflated,
		// so layouts and strings resolve against those defaults rather than the device's current
		// settings.
		Resources res = super.getResources();
	       Configuration config = new Configuration();
	       config.setToDefaults();
	       res.updateConfiguration(config, res.getDisplayMetrics() );
		// Must come before setContentView, because a window feature cannot be requested once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.kw_collect);
		RelativeLayout titlebg=(RelativeLayout) findViewById(R.id.kw_collect_titlebg);
		ImageView back=(ImageView) findViewById(R.id.kw_collect_back);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// An alpha of 220 out of 255 leaves the title background about 86% opaque.
		titlebg.getBackground().setAlpha(220);
		listView=(ListView) findViewById(R.id.kw_coleect_listview);
		MyDateHelper helper=new MyDateHelper(this, "apps", null, MyDateHelper.TABLEVERSION);
		db=helper.getReadableDatabase();
		Cursor cursor=DBUtil.select(db, "apps", null);
		myApps=new ArrayList<MyApp>();
		// The cursor is closed after reading. The database is closed here only when rows exist;
		// with an empty table it stays open until onDestroy closes db.
		if (cursor.getCount()!=0) {
			while (cursor.moveToNext()) {
				MyApp app=new MyApp();
				// Columns are read by position 1 to 10 and column 0 is skipped, so the table's
				// column order must match these indexes; for example, column 4 must hold the
				// download size as a long.
				app.setId(cursor.getInt(1));
				app.setName(cursor.getString(2));
				app.setIcon(cursor.getString(3));
				app.setDownloadSize(cursor.getLong(4));
				app.setPackageSize(cursor.getLong(5));
				app.setPackageName(cursor.getString(6));
				app.setAuthor(cursor.getString(7));
				app.setVersion(cursor.getString(8));
				app.setDownloadUrl(cursor.getString(9));
				app.setState(cursor.getInt(10));
				myApps.add(app);
			}
			db.close();
		}
		cursor.close();
		// With no rows no adapter is set, so only the toast appears; the click listener below is
		// still attached, but there are no rows to fire it.
		if (myApps.size()!=0) {
			CollectTablistviewAdapter  adapter=new CollectTablistviewAdapter(this, imageLoader);
			listView.setAdapter(adapter);
		}else {
			Toast.makeText(this, getString(R.string.kw_collection_toast), Toast.LENGTH_SHORT).show();
		}
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent=new Intent(MyCollectActivity.this, AppInfoActivity.class);
				Bundle bundle=new Bundle();
				// position indexes myApps directly, which matches the adapter's row order; the
				// whole MyApp is passed as a Serializable extra under the key "myapp".
				bundle.putSerializable("myapp", myApps.get(position));
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
	}
	@Override
	protected void onPause() {
		super.onPause();
		finish();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	
		db.close();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}


	
	/**
	 * As an inner class it reads the activity's myApps and getString directly. getItem and
	 * getItemId return placeholders, so callers must use myApps by position.
	 */
	class CollectTablistviewAdapter extends BaseAdapter {
		ImageLoader imageLoader;
		Context context;
		DisplayImageOptions options;
		public CollectTablistviewAdapter(Context context,
				ImageLoader imageLoader) {
			super();
			this.context = context;
			this.imageLoader = imageLoader;
			// Rows show the launcher icon while loading and reset the recycled view first, so a
			// reused row does not keep the previous app's icon. Images are cached in memory and on
			// disk, scaled exactly to the view and faded in over 300 ms.
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.ic_launcher)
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
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder viewHolder = null;
			// Views are inflated and looked up only for new rows; recycled rows reuse the holder
			// stored in the view's tag.
			if (view == null) {
				viewHolder = new ViewHolder();
				view = ((Activity) context).getLayoutInflater().inflate(
						R.layout.kw_collect_listview_item, parent, false);
				viewHolder.icon = (ImageView) view.findViewById(R.id.kw_collect_itemiv);
				viewHolder.name = (TextView) view.findViewById(R.id.kw_collect_itemname);
				viewHolder.packageSize = (TextView) view
						.findViewById(R.id.kw_collect_itempacakagesize);
				viewHolder.downloadSize = (TextView) view
						.findViewById(R.id.kw_collect_itemdownladsize);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			String name = myApps.get(position).getName();
			viewHolder.name.setText(name);
			// The label string from resources is prefixed to the size text that MyApp formats.
			viewHolder.downloadSize.setText(getString(R.string.kw_appinfo_downloadsize)+myApps.get(position).getStrdownloadSize());
			viewHolder.packageSize.setText(getString(R.string.kw_appinfo_pacakagesize)+myApps.get(position).getStrpackageSize());
			imageLoader.displayImage(myApps.get(position).getIcon(),
					viewHolder.icon, options);
			return view;
		}

		class ViewHolder {
			ImageView icon;
			TextView name;
			TextView downloadSize;
			TextView packageSize;
		}
	}
}
