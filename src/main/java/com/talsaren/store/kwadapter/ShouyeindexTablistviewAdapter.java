package com.talsaren.store.kwadapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsaren.store.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zensarix.waves.kwdownloadservice.MyDownloadService;
import com.store.kwappmodel.MyApp;
import com.store.kwutil.Mytool;

import java.util.ArrayList;

/**
 * Store list rows for the tag list, the featured tab and the search results. isSearch picks the
 * search row layout, whose ids the search screen's receiver looks up; the row itself is bound as
 * MyTablistviewAdapter binds a store row without category and tags.
 */
public class ShouyeindexTablistviewAdapter extends MyTablistviewAdapter {

	boolean isSearch;

	public ShouyeindexTablistviewAdapter(ArrayList<MyApp> myApps, Context context,
			ImageLoader imageLoader, MyDownloadService downloadService,
			boolean isSearch, Mytool mytool) {
		super(myApps, context, imageLoader, downloadService, false, false, false, true, mytool);
		this.isSearch = isSearch;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			ViewHolder holder = new ViewHolder();
			if (isSearch) {
				convertView = ((Activity) context).getLayoutInflater().inflate(
						R.layout.kw_search_listview_item, parent, false);
				holder.icon = (ImageView) convertView.findViewById(R.id.kw_seachlistview_itemiv);
				holder.name = (TextView) convertView
						.findViewById(R.id.kw_seachlistview_itemname);
				holder.packageSize = (TextView) convertView
						.findViewById(R.id.kw_seachlistview_itempacakagesize);
				holder.downloadSize = (TextView) convertView
						.findViewById(R.id.kw_seachlistview_itemdownladsize);
				holder.downloadbtn = (TextView) convertView
						.findViewById(R.id.kw_seachlistview_itemdownload);
			} else {
				convertView = ((Activity) context).getLayoutInflater().inflate(
						R.layout.kw_shouyeindex_listview_item, parent, false);
				holder.icon = (ImageView) convertView.findViewById(R.id.kw_shouyeindex_itemiv);
				holder.name = (TextView) convertView
						.findViewById(R.id.kw_shouyeindex_itemname);
				holder.packageSize = (TextView) convertView
						.findViewById(R.id.kw_shouyeindex_itempacakagesize);
				holder.downloadSize = (TextView) convertView
						.findViewById(R.id.kw_shouyeindex_itemdownladsize);
				holder.downloadbtn = (TextView) convertView
						.findViewById(R.id.kw_shouyeindex_itemdownload);
			}
			convertView.setTag(holder);
		}
		return super.getView(position, convertView, parent);
	}

}
