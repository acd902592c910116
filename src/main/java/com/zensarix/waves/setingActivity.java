/*
 * Settings screen showing a banner ad and links to store pages and an about screen. onCreate binds
 * the views, schedules the ad load one second later on the main thread, and gives each link row a
 * click handler that opens a market details URI, a market search URI or the about activity.
 * onResume and onPause report the visit to the analytics library, and onDestroy cancels a pending
 * ad load and destroys the ad view.
 */
package com.zensarix.waves;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.umeng.analytics.MobclickAgent;

public class setingActivity extends Activity {
	Handler handler = new Handler();
	Thread thread;
	FrameLayout ad;
	LinearLayout fire, waterfall, wind, demo;
	TextView pjtv, more, about;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.bizhi_setting);

		pjtv = (TextView) findViewById(R.id.bizhi_seting_pjbz);
		more = (TextView) findViewById(R.id.bizhi_seting_morewall);
		about = (TextView) findViewById(R.id.bizhi_seting_about);
		wind = (LinearLayout) findViewById(R.id.bizhi_setting_tuijainwind);
		waterfall = (LinearLayout) findViewById(R.id.bizhi_setting_tuijainwater);
		fire = (LinearLayout) findViewById(R.id.bizhi_setting_tuijainfire);

		demo = (LinearLayout) findViewById(R.id.bizhi_setting_tuijaindemo);
		adView = (AdView) findViewById(R.id.adViewseting);
		// 创建线程

		thread = new Thread(new Runnable() {
			@Override
			public void run() {

				showBannerAd();

			}
		});
		handler.postDelayed(thread, 1000);
		// Each recommendation row opens a market details URI for one package through ACTION_VIEW.
		wind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri
						.parse("market://details?id=com.zensarix.supertornadonew");
				System.out.println("\ufffd\udabe\udeb5\ufffd\ufffd\ufffd" + uri);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});
		waterfall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("market://details?id=com.zensarix.wolf");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});
		fire.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("market://details?id=com.zensarix.aquarium");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});

		demo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("market://details?id=com.zensarix.monsterfull");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});

		// Opens this app's own store details page.
		pjtv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Uri uri = Uri.parse("market://details?id=com.zensarix.waves");
				System.out.println("\ufffd\udabe\udeb5\ufffd\ufffd\ufffd" + uri);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});

		// Opens a publisher search in the market; the catch keeps the screen open when no
		// installed app handles the URI.
		more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("market://search?q=pub:Example Publisher");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(it);
				} catch (ActivityNotFoundException e) {
					// 设备上没有能打开市场搜索链接的应用
				}

			}
		});
		// Explicit intent to the about screen inside this app.
		about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// 跳转去About界面
				Intent intent = new Intent(setingActivity.this,
						AboutActivity.class);
				startActivity(intent);

			}
		});

	}

	/**
	 * Builds a default ad request; runs from the delayed runnable, one second after onCreate.
	 */
	void showBannerAd() {
		AdRequest adRequest = new AdRequest.Builder().build();
		// 加载到adView中
		adView.loadAd(adRequest);
	}

	@Override
	public void onBackPressed() {
		// Back closes this screen by finishing it directly.
		finish();
	}

	@Override
	protected void onStart() {

		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The analytics calls are paired: onResume starts session timing here and onPause ends it.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {

		// 取消尚未执行的广告加载
		handler.removeCallbacks(thread);
		// The pending ad load was removed first so it cannot run against a destroyed view; the
		// null check covers a layout without the ad view.
		if (adView != null) {
			adView.destroy();

		}
		super.onDestroy();
	}

}
