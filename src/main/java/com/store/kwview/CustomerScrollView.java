package com.store.kwview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 首页和精选页的滚动布局，到底部的判断由页面的OnTouchListener完成
 *
 */
public class CustomerScrollView extends ScrollView {

	public CustomerScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
