package com.store.kwview;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.store.kwappmodel.MyApp;
import com.zensarix.waves.store.AppInfoActivity;
import com.zensarix.waves.store.SearchActivity;

import java.util.ArrayList;

/**
 * 搜索页的热门关键词：应用名称逐行随机横向排列在layout_2的区域内，渐显放大出现，点击进入应用详情
 *
 */
public class SearchKeyManager {
	private static final int[] COLORS = { Color.rgb(0xe8, 0x5d, 0x3c), Color.rgb(0x2e, 0x8b, 0xd6),
			Color.rgb(0x3c, 0xa5, 0x5c), Color.rgb(0x9b, 0x59, 0xb6), Color.rgb(0xf0, 0x9a, 0x1a) };
	private ArrayList<MyApp> apps;
	private SearchActivity activity;

	public SearchKeyManager(ArrayList<MyApp> apps, SearchActivity activity) {
		this.apps = apps;
		this.activity = activity;
	}

	public void startAnimation() {
		final AbsoluteLayout layout = activity.searchLayout;
		ViewPosition vp = (ViewPosition) layout.getTag();
		if (vp == null) {
			// 热门应用先于第一次布局返回时，等SearchActivity量好layout_2的区域（存为tag）再排列
			layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (layout.getTag() != null) {
						layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						startAnimation();
					}
				}
			});
			return;
		}
		layout.removeAllViews();
		int rowHeight = (vp.getEndY() - vp.getStartY()) / apps.size();
		for (int i = 0; i < apps.size(); i++) {
			final MyApp app = apps.get(i);
			TextView key = new TextView(activity);
			key.setText(app.getName());
			key.setTextSize(14 + (int) (Math.random() * 10));
			key.setTextColor(COLORS[i % COLORS.length]);
			key.measure(0, 0);
			// 每个关键词占一行，横向位置在剩余宽度内随机
			int x = vp.getStartX() + (int) (Math.random() * Math.max(0, vp.getEndX() - vp.getStartX() - key.getMeasuredWidth()));
			int y = vp.getStartY() + i * rowHeight + Math.max(0, rowHeight - key.getMeasuredHeight()) / 2;
			layout.addView(key, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, x, y));
			key.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, AppInfoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("myapp", app);
					intent.putExtras(bundle);
					activity.startActivity(intent);
				}
			});
			AnimationSet set = new AnimationSet(true);
			set.addAnimation(new AlphaAnimation(0f, 1f));
			set.addAnimation(new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f));
			set.setDuration(800);
			set.setStartOffset(i * 100);
			key.startAnimation(set);
		}
	}
}
