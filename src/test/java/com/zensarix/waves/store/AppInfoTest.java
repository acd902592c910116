package com.zensarix.waves.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.store.kwappmodel.MyApp;
import com.store.kwconstants.MyContants;
import com.store.kwutil.MyDateHelper;
import com.store.kwutil.Mytool;
import com.store.kwview.MyGallery;
import com.talsaren.store.R;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** App details, favourites and the outside market link. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {
	@Before
	public void setUp() throws Exception {
		Host.serverUp();
		Host.device(1L << 30, true);
	}

	@After
	public void tearDown() {
		Host.serverDown();
	}

	/** App n of a catalogue list, as the list screens load it (Mytool) and put it in their intents. */
	static MyApp listed(String list, int n) {
		return new Mytool(RuntimeEnvironment.getApplication()).getAppList(list + "?page=0&pageSize=30").get(n);
	}

	static AppInfoActivity details(MyApp app) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppInfoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("myapp", app);
		intent.putExtras(bundle);
		return details(intent);
	}

	static AppInfoActivity details(Intent intent) {
		AppInfoActivity a = Robolectric.buildActivity(AppInfoActivity.class, intent).setup().get();
		MyGallery gallery = a.findViewById(R.id.kw_appinfo_gallerpic);
		GridView grid = a.findViewById(R.id.kw_appinfo_recommendapps);
		assertTrue(Host.waitFor(() -> gallery.getAdapter() != null && grid.getChildCount() > 0, 10000));
		return a;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The last activity started, from anywhere in the app. */
	static Intent lastStarted(Activity a) {
		Intent last = null;
		for (Intent next; (next = shadowOf(a).getNextStartedActivity()) != null;) last = next;
		return last;
	}

	static String collected(int appId) {
		try (Cursor c = new MyDateHelper(RuntimeEnvironment.getApplication(), "apps", null, MyDateHelper.TABLEVERSION).getReadableDatabase()
				.rawQuery("select appname, appstate from apps where appid=" + appId, null)) {
			return c.moveToFirst() ? c.getString(0) + ":" + c.getInt(1) : null;
		}
	}

	@Test
	public void detailsShowAppAndRunDownloadToInstallAndOpen() throws Exception {
		AppInfoActivity a = details(listed("recommend", 0));
		assertEquals("三国志霸业", text(a, R.id.kw_appinfo_title));
		assertEquals("名称：三国志霸业", text(a, R.id.kw_appinfo_name));
		assertEquals("版本：2.3.1", text(a, R.id.kw_appinfo_versionname));
		assertEquals("下载：128万+", text(a, R.id.kw_appinfo_downloadsize));
		assertEquals("类型：战略游戏", text(a, R.id.kw_appinfo_type));
		assertEquals("作者：龙腾互动", text(a, R.id.kw_appinfo_author));
		assertEquals("更新时间：2026-11-28", text(a, R.id.kw_appinfo_time));
		assertTrue(text(a, R.id.kw_appinfo_desc).startsWith("经典三国题材策略手游"));

		TextView desc = a.findViewById(R.id.kw_appinfo_desc);
		assertEquals(8, desc.getMaxLines());
		a.findViewById(R.id.kw_appinfo_moredesc).performClick();
		assertEquals(300, desc.getMaxLines());
		assertEquals("收起", text(a, R.id.kw_appinfo_moredesc));
		desc.performClick();
		assertEquals(8, desc.getMaxLines());
		assertEquals("展开全文", text(a, R.id.kw_appinfo_moredesc));

		// Three screenshots in the strip; one opens the full-screen pager there, and back closes the pager first.
		MyGallery gallery = a.findViewById(R.id.kw_appinfo_gallerpic);
		assertEquals(3, gallery.getAdapter().getCount());
		shadowOf(gallery).performItemClick(1);
		ViewPager pager = a.findViewById(R.id.kw_appinfo_recommendpicvp);
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(1, pager.getCurrentItem());
		assertEquals(3, pager.getAdapter().getCount());
		a.onBackPressed();
		assertEquals(View.GONE, pager.getVisibility());
		assertFalse(a.isFinishing());

		// Six recommended games, each opening its details.
		GridView grid = a.findViewById(R.id.kw_appinfo_recommendapps);
		assertEquals(6, grid.getAdapter().getCount());
		assertEquals("极速飞车", ((TextView) grid.getChildAt(2).findViewById(R.id.kw_appinfo_gridview_itemname)).getText().toString());
		shadowOf(grid).performItemClick(2);
		assertEquals("极速飞车", ((MyApp) lastStarted(a).getExtras().get("myapp")).getName());

		a.findViewById(R.id.kw_appinfo_share).performClick();
		Intent chooser = lastStarted(a);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("分享到", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("“三国志霸业” http://catalog.example/app/download?id=1&version=2.3.1"));

		// Collected, the app's row follows the download button's state.
		a.findViewById(R.id.kw_appinfo_collect).performClick();
		assertEquals("三国志霸业:0", collected(1));
		TextView button = a.findViewById(R.id.kw_appinfo_downloadtv);
		assertEquals("下载", button.getText().toString());
		button.performClick();
		assertEquals("下载中0%", button.getText().toString());
		assertEquals("三国志霸业:1", collected(1));
		button.performClick();
		assertEquals("继续0%", button.getText().toString());
		assertEquals("三国志霸业:2", collected(1));
		button.performClick();
		assertEquals("下载中0%", button.getText().toString());
		MyApp app = listed("recommend", 0);
		File apk = new File(Environment.getExternalStorageDirectory(), "KwDownload/com.example.game.sanguo.apk");
		assertTrue(Host.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			return "安装".equals(button.getText().toString()) && apk.length() == app.getPackageSize()
					&& Host.service.downloaderList.isEmpty();
		}, 15000));
		lastStarted(a);
		button.performClick();
		Intent install = lastStarted(a);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		a.findViewById(R.id.kw_appinfo_collect).performClick();
		assertNull(collected(1));

		// Once the package is installed (as the installer would), its details offer to open it.
		PackageInfo info = new PackageInfo();
		info.packageName = app.getPackageName();
		info.versionName = app.getVersion();
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = app.getPackageName();
		shadowOf(a.getPackageManager()).installPackage(info);
		ComponentName launcher = new ComponentName(app.getPackageName(), app.getPackageName() + ".Main");
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		AppInfoActivity again = details(listed("recommend", 0));
		assertEquals("打开", text(again, R.id.kw_appinfo_downloadtv));
		again.findViewById(R.id.kw_appinfo_downloadtv).performClick();
		assertEquals(launcher, lastStarted(again).getComponent());

		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void recommendedGridCellReusedForAnotherAppShowsThatApp() throws Exception {
		GridView grid = details(listed("recommend", 0)).findViewById(R.id.kw_appinfo_recommendapps);
		View reused = grid.getAdapter().getView(3, grid.getChildAt(2), grid); // as the grid does when it scrolls
		assertEquals(((TextView) grid.getChildAt(3).findViewById(R.id.kw_appinfo_gridview_itemname)).getText().toString(),
				((TextView) reused.findViewById(R.id.kw_appinfo_gridview_itemname)).getText().toString());
	}

	@Test
	public void downloadingAppsDetailsWaitForTheServiceAndUnbindOnClose() {
		// The service has not answered the bind yet when the screen polls a download under way.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.zensarix.waves.action.DOWNLOADSERVICE");
		MyApp app = listed("recommend", 0);
		app.setState(MyContants.DOWNLOADING);
		Bundle bundle = new Bundle();
		bundle.putSerializable("myapp", app);
		ActivityController<AppInfoActivity> a = Robolectric.buildActivity(AppInfoActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AppInfoActivity.class).putExtras(bundle)).setup();
		MyGallery gallery = a.get().findViewById(R.id.kw_appinfo_gallerpic);
		assertTrue(Host.waitFor(() -> gallery.getAdapter() != null, 10000));
		assertEquals("下载中0%", text(a.get(), R.id.kw_appinfo_downloadtv));
		a.pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void favouritesListCollectedAppsAndOpenTheirDetails() throws Exception {
		MyCollectActivity none = Robolectric.buildActivity(MyCollectActivity.class).setup().get();
		assertTrue(ShadowToast.showedToast(none.getString(R.string.kw_collection_toast)));
		assertNull(((ListView) none.findViewById(R.id.kw_coleect_listview)).getAdapter());

		details(listed("recommend", 2)).findViewById(R.id.kw_appinfo_collect).performClick();
		details(listed("required", 0)).findViewById(R.id.kw_appinfo_collect).performClick();
		MyCollectActivity collect = Robolectric.buildActivity(MyCollectActivity.class).setup().get();
		ListView list = collect.findViewById(R.id.kw_coleect_listview);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getChildAt(1);
		assertEquals("仙剑情缘", ((TextView) row.findViewById(R.id.kw_collect_itemname)).getText().toString());
		assertEquals("下载：96万+", ((TextView) row.findViewById(R.id.kw_collect_itemdownladsize)).getText().toString());
		assertEquals("极速飞车", ((TextView) list.getChildAt(0).findViewById(R.id.kw_collect_itemname)).getText().toString());

		shadowOf(list).performItemClick(1);
		Intent next = shadowOf(collect).getNextStartedActivity();
		assertEquals(AppInfoActivity.class.getName(), next.getComponent().getClassName());
		AppInfoActivity a = details(next);
		assertEquals("名称：仙剑情缘", text(a, R.id.kw_appinfo_name));
		assertEquals("类型：角色扮演", text(a, R.id.kw_appinfo_type));
		// Opened from the favourites, the details know the app is collected: a click uncollects it.
		a.findViewById(R.id.kw_appinfo_collect).performClick();
		assertNull(collected(2));
	}

	@Test
	public void marketLinkOpensDetailsOrSaysSorry() throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.game.wulin"));
		ComponentName push = link.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
		assertEquals(MypushActivity.class.getName(), push.getClassName());
		MypushActivity p = Robolectric.buildActivity(MypushActivity.class, link.setComponent(push)).setup().get();
		assertTrue(Host.waitFor(() -> shadowOf(p).peekNextStartedActivity() != null, 10000));
		Intent next = shadowOf(p).getNextStartedActivity();
		assertEquals(AppInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("武林风云", ((MyApp) next.getExtras().get("myapp")).getName());
		assertEquals("名称：武林风云", text(details(next), R.id.kw_appinfo_name));

		MypushActivity unknown = Robolectric.buildActivity(MypushActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.none")).setComponent(push)).setup().get();
		assertTrue(Host.waitFor(() -> ShadowToast.getLatestToast() != null, 10000));
		assertEquals("Sorry", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(unknown).getNextStartedActivity());
	}
}
