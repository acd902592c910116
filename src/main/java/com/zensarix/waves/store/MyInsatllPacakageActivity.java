/*
 * Finds .apk files on external storage, lists them, and lets the user delete one file or every
 * checked file after confirmation. A background task walks the storage tree through loadApk and
 * apkInfo and fills myApps; only when it ends with results is the adapter created and the loading
 * view hidden. While the scan runs, a Timer posts message 8 to the handler so the hint text
 * changes on the main thread. The paths in files are the shared selection, read and written by the
 * row checkboxes, the select-all box and the bulk delete. One AlertDialog.Builder serves both
 * kinds of delete, and isnoekey picks which one its positive button performs.
 */
package com.zensarix.waves.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsaren.store.R;
import com.store.kwappmodel.MyApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyInsatllPacakageActivity extends Activity {
	ListView listView;
	/**
	 * Absolute paths of the checked packages; the checkbox listener tests contains before adding,
	 * so a path is not added twice there.
	 */
	List<String> files;
	File path;
	ArrayList<MyApp> myApps;
	String myTag="MyInsatllPacakageActivity-----";
	CheckBox Select;
	MyInsatllPacakagelistviewAdapter adapter;
	ImageView backPacakage;
	AlertDialog.Builder builder;
	TextView oneclean;
	/**
	 * True when the dialog was opened by the bulk-delete button, false when it was opened by a
	 * row's delete button.
	 */
	boolean isnoekey;
	/**
	 * file and index describe the single row chosen for deletion; a row's delete button sets them
	 * and the dialog's positive button reads them.
	 */
	File file;
	int index;
	Timer timer;
	TimerTask timerTask;
	TextView loadingText;
	int index1;
	LinearLayout installloading;
	String isdelete = "";

	/**
	 * Created on the main thread, so messages sent from the timer's background thread are handled
	 * where views may be changed.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == 8) {
				showLoadingText();
			}
		};

	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		 Resources res = super.getResources();
	       Configuration config = new Configuration();
	       config.setToDefaults();
	       res.updateConfiguration(config, res.getDisplayMetrics() );
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.kw_myinstallpacakage);
		RelativeLayout titlebg=(RelativeLayout) findViewById(R.id.kw_insatllpacakge_titlebg);
		titlebg.getBackground().setAlpha(220);
		ImageView back=(ImageView) findViewById(R.id.kw_myinstall_back);
		listView=(ListView) findViewById(R.id.kw_myistall_listview);
		installloading=(LinearLayout) findViewById(R.id.kw_fullscreen_loading);
		backPacakage=(ImageView) findViewById(R.id.kw_myinstall_back);
		loadingText = (TextView) findViewById(R.id.kw_loadingtext);
		Select=(CheckBox) findViewById(R.id.kw_myistall_choieseall);
		oneclean=(TextView) findViewById(R.id.kw_myistall_onkey);
		loadingText.setVisibility(View.VISIBLE);
		files=new ArrayList<String>();
		timer=new Timer();
		timerTask=new TimerTask() {
			
			@Override
			public void run() {
				handler.sendEmptyMessage(8);
			}
		};
		// The first hint change comes after 1 second and repeats every 4 seconds until the scan
		// finishes with at least one result or the activity is destroyed.
		timer.schedule(timerTask, 1000, 4000);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Select-all fills files with every listed path. Clearing it empties files, and the notify
		// makes each row re-read files in getView.
		Select.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adapter!=null) {
					if (Select.isChecked()) {
						adapter.notifyDataSetChanged();
						files.clear();
						for (int i = 0; i < myApps.size(); i++) {
							files.add(myApps.get(i).getAppAbslutepath());
						}
					}else {
						files.clear();
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
	
		// builder is assigned further down in onCreate; this listener and the row delete buttons
		// can only run after onCreate returns, so builder is set by then.
		oneclean.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (files.size()==0) {
					Toast.makeText(MyInsatllPacakageActivity.this, getString(R.string.kw_myinstall_dialogtishi), Toast.LENGTH_SHORT).show();
				}else {
					isnoekey=true;
					// The message ends with the number of selected paths, for example "(3)" for
					// three checked rows.
					builder.setMessage(getString(R.string.kw_myinstall_dialogmessage2)+"("+files.size()+")");
					builder.show();
				}
			}
		});
		backPacakage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Without mounted external storage no scan runs and myApps stays null; the adapter is then
		// not created, so select-all does nothing.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			path=Environment.getExternalStorageDirectory();
			myApps=new ArrayList<MyApp>();
			new MyinstallAsyncTast().execute();
		}else {
			Toast.makeText(this, getString(R.string.kw_myinstall_toastsd), Toast.LENGTH_SHORT).show();
		}
		builder=new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.kw_myinstall_dialogtitle) );
		builder.setPositiveButton(getString(R.string.kw_myinstall_dialogsure), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (isnoekey) {
					// Each checked path is deleted from storage if it exists and matching entries
					// are removed from myApps; the selection is cleared afterwards.
					for (int i = 0; i < files.size(); i++) {
						File file1=new File(files.get(i));
						if (file1.exists()) {
							file1.delete();
						}
						for (int j = 0; j < myApps.size(); j++) {
							if (myApps.get(j).getAppAbslutepath().equals(files.get(i))) {
								myApps.remove(j);
							}
						}
					}
					files.clear();
					
				}else {
					if (file.exists())  {
						file.delete();
					}
					// index is the row position recorded when the delete button was tapped, so
					// myApps must not change between that tap and this confirmation. The removed
					// row's path also leaves the checked paths in files.
					files.remove(myApps.remove(index).getAppAbslutepath());
				}
				dialog.dismiss();
				// The notify makes the list redraw from the shortened myApps and re-read files for
				// each checkbox.
				adapter.notifyDataSetChanged();
				Toast.makeText(MyInsatllPacakageActivity.this, getString(R.string.kw_myinstall_toastdeleted), Toast.LENGTH_SHORT).show();
			}
		});
		builder.setNegativeButton(getString(R.string.kw_myinstall_dialogcance), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
	}
	void showLoadingText() {
		// Math.random() lies in [0, 1), so index1 falls from 1 to 11; for example 0.5 gives
		// (int)(11 * 0.5 + 1) = (int)6.5 = 6, which shows kw_loadingtext6.
		index1 = (int) ((11 - 0) * Math.random() + 1);
		switch (index1) {
		case 0:
			loadingText.setText(R.string.kw_loadingtext0);
			break;
		case 1:
			loadingText.setText(R.string.kw_loadingtext1);
			break;
		case 2:
			loadingText.setText(R.string.kw_loadingtext2);
			break;
		case 3:
			loadingText.setText(R.string.kw_loadingtext3);
			break;
		case 4:
			loadingText.setText(R.string.kw_loadingtext4);
			break;
		case 5:
			loadingText.setText(R.string.kw_loadingtext5);
			break;
		case 6:
			loadingText.setText(R.string.kw_loadingtext6);
			break;
		case 7:
			loadingText.setText(R.string.kw_loadingtext7);
			break;
		case 8:
			loadingText.setText(R.string.kw_loadingtext8);
			break;
		case 9:
			loadingText.setText(R.string.kw_loadingtext9);
			break;
		case 10:
			loadingText.setText(R.string.kw_loadingtext10);
			break;
		}
	}
	
	/**
	 * Reads the archive's manifest without installing it; when getPackageArchiveInfo returns null
	 * nothing is added.
	 */
	void apkInfo(String absPath,  Context context){
		PackageManager pm = context.getPackageManager();
		PackageInfo pkgInfo = pm.getPackageArchiveInfo(absPath, PackageManager.GET_ACTIVITIES);
		if (pkgInfo != null) {
			ApplicationInfo appInfo = pkgInfo.applicationInfo;
			// Pointing sourceDir and publicSourceDir at the archive lets PackageManager load the
			// label and icon from that file.
			appInfo.sourceDir = absPath;
			appInfo.publicSourceDir = absPath;
			String appName = pm.getApplicationLabel(appInfo).toString();
			File file=new File(pkgInfo.applicationInfo.publicSourceDir);
			long pacakagesize=file.length();
			Drawable icon = appInfo.loadIcon(pm);
			// Packages whose manifest declares no icon resource are skipped and do not appear in
			// the list.
			if (appInfo.icon!=0) {
				MyApp app=new MyApp();
				app.setName(appName);
				app.setIcon1(icon);
				app.setPackageSize(pacakagesize);
				app.setAppAbslutepath(absPath);
				myApps.add(app);
			}
			
		}
	}
	void loadApk(File file){
		// listFiles returns null for directories that cannot be read and for paths that are not
		// directories, which ends the walk on that branch.
		File[] files=file.listFiles();
		if(files==null) return ;
		// Depth-first walk: files ending in .apk are parsed in place, and every entry that is not
		// a regular file is descended into.
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				String fileName=files[i].getName();
				if (fileName.endsWith(".apk")) {
					apkInfo(files[i].getAbsolutePath(), this);
				}
			}else {
				loadApk(files[i]);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Finishing on pause closes the screen when it goes to the background, so the list comes
		// from a fresh scan the next time it is opened.
		super.onPause();
		finish();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the hint timer here as well, because onPostExecute cancels it only when the scan
		// found packages.
		timer.cancel();
	}
	class MyInsatllPacakagelistviewAdapter extends BaseAdapter{
		Context context;
		public MyInsatllPacakagelistviewAdapter(Context context) {
			super();
			this.context = context;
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
			View view=convertView;
			ViewHolder viewHolder=null;
			MyApp myApp=myApps.get(position);
			if (view==null) {
				viewHolder=new ViewHolder();
				view=((Activity) context).getLayoutInflater().inflate(R.layout.kw_my_installlist_item, parent,false);
				viewHolder.box=(CheckBox) view.findViewById(R.id.kw_myinstalllist_itemck);
				viewHolder.icon=(ImageView) view.findViewById(R.id.kw_myinstalllist_itemiv);
				viewHolder.name=(TextView) view.findViewById(R.id.kw_myinstalllist_itemname);
				viewHolder.itemdelet=(TextView) view.findViewById(R.id.kw_myinstalllist_itemdelete);
				viewHolder.packageSize=(TextView) view.findViewById(R.id.kw_myinstalllist_itempacakagesize);
				view.setTag(viewHolder);
			}else {
				viewHolder=(ViewHolder) view.getTag();
			}
			
			// The listener is set again on every bind, before setChecked. The box is set from files,
			// so a rebind keeps each row's own selection and leaves files unchanged.
			viewHolder.box.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					boolean alreadyChecked=files.contains(myApps.get(position).getAppAbslutepath());
					if (isChecked) {
						if (!alreadyChecked) {
							files.add(myApps.get(position).getAppAbslutepath());
						}
					}else {
						// Unchecking any row clears select-all. setChecked does not fire the
						// select-all click listener, so the other selected paths stay in files.
						Select.setChecked(false);
						if (alreadyChecked) {
							files.remove(myApps.get(position).getAppAbslutepath());
						}
					}
				}
			});
			viewHolder.itemdelet.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Records this row's file and position and sets the single-delete message
					// before the shared dialog is shown.
					isnoekey=false;
					builder.setMessage(getString(R.string.kw_myinstall_dialogmessage));
					file=new File(myApps.get(position).getAppAbslutepath());
					index=position;
					
					builder.create().show();
				}
			});
			
			if (files.contains(myApps.get(position).getAppAbslutepath())) {
				viewHolder.box.setChecked(true);
			}else {
				viewHolder.box.setChecked(false);
			}
			String name= myApps.get(position).getName();
			viewHolder.name.setText(name);
			viewHolder.packageSize.setText(getString(R.string.kw_appinfo_pacakagesize)+myApps.get(position).getStrpackageSize());
			viewHolder.icon.setImageDrawable(myApp.getIcon1());
			return view;
		}
		class ViewHolder{
			TextView itemdelet;
			ImageView icon;
			TextView name;
			CheckBox box;
			TextView packageSize;
		}
	}
	class MyinstallAsyncTast extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			// Runs the whole storage walk off the main thread; the adapter that reads myApps is
			// only created in onPostExecute, after the walk ends.
			loadApk(path);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// If no .apk files are found, the loading view and timer stay active until the
			// activity is destroyed.
			if (myApps.size()!=0) {
				adapter=new MyInsatllPacakagelistviewAdapter(MyInsatllPacakageActivity.this);
				listView.setAdapter(adapter);
				installloading.setVisibility(View.GONE);
				// Cancelling the timer stops further hint updates once the list is shown.
				timer.cancel();
				timerTask.cancel();
			}
		}
	}
}
