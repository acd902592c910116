/*
 * Feeds a GridView in one of two modes chosen by isFenlei: a category mode that pairs drawable and
 * string resource IDs from myImage and myString, or an app mode that shows each MyApp's shortened
 * name, package size and icon. The first constructor fills only applist and imageLoader, and the
 * second fills only the two arrays. getCount and getView read just the fields that belong to the
 * current mode.
 */
package com.talsaren.store.kwadapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsaren.store.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.store.kwappmodel.MyApp;

import java.util.HashMap;
import java.util.List;

/**
 * GridView适配器
 */
public class GridViewAdapter extends BaseAdapter {

	private Context context;
	private boolean isFenlei;
	List<MyApp> applist;
	/**
	 * Category-mode drawable IDs; entry i pairs with string ID myString[i], so myString must be at
	 * least as long as this array, which sets the count.
	 */
	private Integer[] myImage;
	private Integer[] myString;

	ImageLoader imageLoader;

	public HashMap<String, Bitmap> imagesCache = new HashMap<String, Bitmap>();

	public GridViewAdapter(Context context, boolean isFenlei,
			List<MyApp> applist, ImageLoader imageLoader) {
		this.context = context;
		this.isFenlei = isFenlei;
		this.applist = applist;
		this.imageLoader = imageLoader;
	}

	public GridViewAdapter(Context context, Integer[] myImage,
			boolean isFenlei, Integer[] myString) {
		this.context = context;
		this.myImage = myImage;
		this.isFenlei = isFenlei;
		this.myString = myString;
	}

	/**
	 * Count and getView follow the same flag, so category mode must come from the array
	 * constructor and app mode from the list constructor.
	 */
	@Override
	public int getCount() {
		/**
		 * 判断从哪触发的请求
		 */
		return isFenlei ? myImage.length : applist.size();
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

		// A new view is inflated only when there is no convertView; the item at position is bound
		// either way, so a recycled view shows its new item.
		if (isFenlei) {
			// Category cells only set text and background from the two arrays at this position, so
			// no holder or image loading is needed.
			if (view == null)
				view = LayoutInflater.from(context).inflate(
						R.layout.kw_fenlei_imageitem, null);
			ImageView fenleiItemIv = (ImageView) view
					.findViewById(R.id.fenlei_item_iv);
			TextView fenleiItemTv = (TextView) view
					.findViewById(R.id.fenlei_item_tv);
			fenleiItemTv
					.setText(context.getString(myString[position]));
			fenleiItemIv.setBackgroundResource(myImage[position]);
		} else {
			if (view == null)
				view = LayoutInflater.from(context).inflate(
						R.layout.kw_appinfo_gridviewitem, null);
			ImageView iconIV = (ImageView) view
					.findViewById(R.id.kw_appinfo_gridview_itemicon);
			TextView nameTV = (TextView) view
					.findViewById(R.id.kw_appinfo_gridview_itemname);
			TextView sizeTV = (TextView) view
					.findViewById(R.id.kw_appinfo_gridview_itemsize);
			// Names of six or more characters become their first four plus "..", e.g. "Calculator"
			// (10) shows as "Calc.."; a five-character name is shown whole.
			int appnamelen = applist.get(position).getName().length();
			String strname = applist.get(position).getName();
			if (appnamelen >= 6) {
				strname = strname.substring(0, 4) + "..";
			}
			nameTV.setText(strname);
			// The preformatted size string is appended directly to the localized label text.
			sizeTV.setText(context
					.getString(R.string.kw_appinfo_pacakagesize)
					+ applist.get(position).getStrpackageSize());
			// The icon URL goes to the ImageLoader with no display options, and the loader fills
			// iconIV once the image is available.
			imageLoader.displayImage(applist.get(position).getIcon(),
					iconIV);

		}
		return view;
	}
}
