package com.zensarix.waves.store;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsaren.store.R;
import com.talsaren.store.kwadapter.FragmentViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Ranking screen with two pages, most downloaded (TabAFm) and newest (TabBFm).
 */
public class Paihang extends FragmentActivity {

	TextView downloadTextView, newTextView;
	private ViewPager viewPager;
	public List<Fragment> fragments = new ArrayList<Fragment>();
	long firstTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Resources resources = super.getResources();
		Configuration configuration = new Configuration();
		configuration.setToDefaults();
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		setContentView(R.layout.kw_paihang);
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.kw_paihang_titlebg);
		linearLayout.getBackground().setAlpha(220);
		viewPager = (ViewPager) findViewById(R.id.kw_paihang_viewPager);
		downloadTextView = (TextView) findViewById(R.id.kw_paihang_downloadtv);
		newTextView = (TextView) findViewById(R.id.kw_paihang_newtv);
		fragments.add(new TabAFm());
		fragments.add(new TabBFm());
		FragmentViewPagerAdapter adapter = new FragmentViewPagerAdapter(getSupportFragmentManager(), viewPager, fragments);

		// Page 0 is most downloaded, page 1 is newest.
		downloadTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(0);
			}
		});
		newTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(1);
			}
		});

		adapter.setOnExtraPageChangeListener(new FragmentViewPagerAdapter.OnExtraPageChangeListener() {
			@Override
			public void onExtraPageSelected(int i) {
				// The selected page's caption is black and the other is gray.
				if (i == 0) {
					newTextView.setTextColor(Color.GRAY);
					downloadTextView.setTextColor(Color.BLACK);
				} else {
					downloadTextView.setTextColor(Color.GRAY);
					newTextView.setTextColor(Color.BLACK);
				}
			}
		});
	}

	/**
	 * Back exits only when pressed twice within 1000 ms. The first press shows a hint.
	 */
	@Override
	public void onBackPressed() {
		long secondTime = System.currentTimeMillis();
		if (secondTime - firstTime > 1000) {
			firstTime = secondTime;
			Toast.makeText(this, R.string.kw_tab_back, 600).show();
		} else {
			finish();
		}
	}
}
