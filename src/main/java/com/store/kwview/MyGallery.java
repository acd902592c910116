package com.store.kwview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * 应用详情的截图Gallery
 *
 */
public class MyGallery extends Gallery {

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
