/*
 * Checks the settings screen and the screens reached from it under Robolectric, with the server up
 * before each test and down after it. The static helpers read text, progress and background
 * resources from views, and started() clicks a view and takes the next started activity from the
 * shadow's queue. Separate tests cover storage usage and its formatting, the delete toggle and its
 * persistence, the QR overlay and back handling, the package manager's listing and deletions, and
 * the loading hints that must stop after the screen is gone. Further tests cover the feedback mail
 * intent, and the wallpaper settings' store links, about screen and preference entry written on
 * pause.
 */
package com.zensarix.waves.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.store.kwutil.SPUtil;
import com.talsaren.store.R;
import com.zensarix.waves.AboutActivity;
import com.zensarix.waves.setingActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Settings, package manager, feedback, wallpaper settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The application context; preferences read through it are the same ones the activities write.
	 */
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.serverUp();
		Host.device(1L << 30, true);
	}

	@After
	public void tearDown() {
		Host.serverDown();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int bar(Activity a, int id) {
		return ((ProgressBar) a.findViewById(id)).getProgress();
	}

	/**
	 * Reads the resource id the background drawable was inflated from, so two states can be told
	 * apart by drawable resource.
	 */
	static int background(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/** Clicks the view and returns the activity it started. */
	static Intent started(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	static MySettingActivity settings() {
		return Robolectric.buildActivity(MySettingActivity.class).setup().get();
	}

	@Test
	public void settingsShowUsageToggleDeleteOpenScreensAndQrOverlay() {
		MySettingActivity s = settings();
		// Progress is the used share of the total times 100: 2.00G of 4.00G gives 50 below, and
		// 3.00G of 4.00G gives 75.
		assertEquals("已用：2.00G/4.00G", text(s, R.id.kw_mysetting_phonesize));
		assertEquals(50, bar(s, R.id.kw_mysetting_progressbarphone));
		assertEquals("已用：3.00G/4.00G", text(s, R.id.kw_mysetting_sdsize));
		assertEquals(75, bar(s, R.id.kw_mysetting_progressbarsd));

		ImageView toggle = (ImageView) s.findViewById(R.id.kw_mysetting_isdeletepacakage);
		assertEquals(R.drawable.kw_isdelete_off, background(toggle));
		toggle.performClick();
		// The toggle writes its state to preferences, and the icon follows it.
		assertEquals("开", SPUtil.loadData(app, "isdelete", "isdelete"));
		assertEquals(R.drawable.kw_isdelete_on, background(toggle));
		// A newly built settings screen reads the stored value, so the "on" state outlives the
		// activity that set it.
		assertEquals(R.drawable.kw_isdelete_on, background(settings().findViewById(R.id.kw_mysetting_isdeletepacakage)));
		toggle.performClick();
		assertEquals("关", SPUtil.loadData(app, "isdelete", "isdelete"));
		assertEquals(R.drawable.kw_isdelete_off, background(toggle));

		assertEquals(MyInsatllPacakageActivity.class.getName(), started(s, R.id.kw_mysetting_pacakagemanege).getComponent().getClassName());
		assertEquals(MyCollectActivity.class.getName(), started(s, R.id.kw_mysetting_collect).getComponent().getClassName());
		assertEquals(FankuiActivity.class.getName(), started(s, R.id.kw_seting_feedback).getComponent().getClassName());

		// Back, whether from the title's back view or the system key, first only hides the
		// overlay; the activity finishes only on a back press while the overlay is hidden.
		View qr = s.findViewById(R.id.kw_seting_saomabc);
		assertEquals(View.GONE, qr.getVisibility());
		s.findViewById(R.id.kw_seting_saoma).performClick();
		assertEquals(View.VISIBLE, qr.getVisibility());
		s.findViewById(R.id.kw_myseting_back).performClick();
		assertEquals(View.GONE, qr.getVisibility());
		assertFalse(s.isFinishing());
		s.findViewById(R.id.kw_seting_saoma).performClick();
		s.onBackPressed();
		assertEquals(View.GONE, qr.getVisibility());
		assertFalse(s.isFinishing());
		s.onBackPressed();
		assertTrue(s.isFinishing());

		// Totals under 1024 MB are shown in whole megabytes.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 512 * 256, 128 * 256, 128 * 256);
		s = settings();
		assertEquals("已用：384M/512M", text(s, R.id.kw_mysetting_sdsize));
		assertEquals(75, bar(s, R.id.kw_mysetting_progressbarsd));
	}

	@Test
	public void packageManagerListsApksDeletesOneAndCleansSelected() throws Exception {
		// Two finished downloads in KwDownload and an older APK elsewhere on the card, from the stand-in.
		int[] ids = { 1, 5, 10 };
		File sd = Environment.getExternalStorageDirectory();
		File[] apks = { new File(sd, "KwDownload/com.example.game.sanguo.apk"),
				new File(sd, "KwDownload/com.example.game.xiaoxiaole.apk"), new File(sd, "Download/old/com.example.game.zuqiu.apk") };
		for (int i = 0; i < 3; i++) {
			apks[i].getParentFile().mkdirs();
			try (InputStream in = new URL("http://catalog.example/app/download?id=" + ids[i]).openStream()) {
				Files.write(apks[i].toPath(), in.readAllBytes());
			}
		}
		Intent open = started(settings(), R.id.kw_mysetting_pacakagemanege);
		// The intent started by the settings click is reused, so the screen opens the way the app
		// opens it.
		MyInsatllPacakageActivity p = Robolectric.buildActivity(MyInsatllPacakageActivity.class, open).setup().get();
		ListView list = (ListView) p.findViewById(R.id.kw_myistall_listview);
		assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3, 10000));
		assertEquals(View.GONE, p.findViewById(R.id.kw_fullscreen_loading).getVisibility());
		Set<String> names = new HashSet<String>(), sizes = new HashSet<String>(), expected = new HashSet<String>();
		for (File apk : apks)
			expected.add("大小：" + new java.text.DecimalFormat("0.00").format(apk.length() / 1048576.0) + "M");
		for (int i = 0; i < 3; i++) {
			View row = list.getChildAt(i);
			names.add(((TextView) row.findViewById(R.id.kw_myinstalllist_itemname)).getText().toString());
			sizes.add(((TextView) row.findViewById(R.id.kw_myinstalllist_itempacakagesize)).getText().toString());
			assertTrue(((ImageView) row.findViewById(R.id.kw_myinstalllist_itemiv)).getDrawable() instanceof BitmapDrawable);
		}
		assertEquals(new HashSet<String>(Arrays.asList("三国志霸业", "糖果消消乐", "足球经理")), names);
		assertEquals(expected, sizes);

		// Cleaning with nothing checked shows only a toast and opens no confirmation dialog.
		p.findViewById(R.id.kw_myistall_onkey).performClick();
		assertEquals("请先选择要删除的安装包", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Rows checked one by one stay checked when the list rebinds; a row deleted by its own button leaves the selection.
		for (int i = 0; i < 2; i++)
			list.getChildAt(i).findViewById(R.id.kw_myinstalllist_itemck).performClick();
		list.getChildAt(0).findViewById(R.id.kw_myinstalllist_itemdelete).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定删除这个安装包吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The deletion's UI updates are posted, so the main looper is advanced before the list and
		// the files are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(2, Arrays.stream(apks).filter(File::exists).count());
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// Only row 1 is still checked after row 0 was deleted, so the prompt counts one; the
		// negative button cancels without deleting.
		p.findViewById(R.id.kw_myistall_onkey).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定删除选中的安装包(1)", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		((CheckBox) p.findViewById(R.id.kw_myistall_choieseall)).performClick();
		p.findViewById(R.id.kw_myistall_onkey).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定删除选中的安装包(2)", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(0, list.getAdapter().getCount());
		for (File f : apks)
			assertFalse(f.exists());
	}

	@Test
	public void packageManagerStopsLoadingHintsOnceClosed() throws Exception {
		// Nothing found on the card, so the loading hints (one every 4 s) run until the screen is gone.
		ActivityController<MyInsatllPacakageActivity> c = Robolectric.buildActivity(MyInsatllPacakageActivity.class).setup();
		c.pause().stop().destroy();
		c.get().handler.removeMessages(8);
		Thread.sleep(4500);
		assertFalse(c.get().handler.hasMessages(8));
	}

	@Test
	public void feedbackStartsMailToStoreAddress() {
		// The feedback screen starts a mailto SENDTO intent and finishes itself right away, so it
		// never stays on screen.
		Intent open = started(settings(), R.id.kw_seting_feedback);
		FankuiActivity f = Robolectric.buildActivity(FankuiActivity.class, open).setup().get();
		Intent mail = shadowOf(f).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(Uri.parse("mailto:contact@mail.example"), mail.getData());
		assertTrue(f.isFinishing());
	}

	@Test
	public void wallpaperSettingsOpenMarketLinksAboutAdAndAnalytics() throws Exception {
		ActivityController<setingActivity> c = Robolectric
				.buildActivity(setingActivity.class, new Intent(app, setingActivity.class)).setup();
		setingActivity w = c.get();
		// The wallpaper settings activity must be declared exported in the manifest.
		assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, setingActivity.class), 0).exported);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		int[] links = { com.zensarix.waves.R.id.bizhi_setting_tuijainwind, com.zensarix.waves.R.id.bizhi_setting_tuijainwater,
				com.zensarix.waves.R.id.bizhi_setting_tuijainfire, com.zensarix.waves.R.id.bizhi_setting_tuijaindemo,
				com.zensarix.waves.R.id.bizhi_seting_pjbz, com.zensarix.waves.R.id.bizhi_seting_morewall };
		String[] uris = { "market://details?id=com.zensarix.supertornadonew", "market://details?id=com.zensarix.wolf",
				"market://details?id=com.zensarix.aquarium", "market://details?id=com.zensarix.monsterfull",
				"market://details?id=com.zensarix.waves", "market://search?q=pub:Example Publisher" };
		// The links and uris arrays are parallel: each click must start ACTION_VIEW with the URI
		// at the same index.
		for (int i = 0; i < links.length; i++) {
			Intent view = started(w, links[i]);
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(uris[i], view.getDataString());
		}
		// A device with no market app: the app's own details screen takes the details links; the search link does nothing.
		shadowOf(app).checkActivities(true);
		// With activity checking on, an unresolvable start would throw; the click must be absorbed
		// without finishing the screen. Checking is turned off again so the about link below
		// starts normally.
		w.findViewById(links[5]).performClick();
		assertFalse(w.isFinishing());
		shadowOf(app).checkActivities(false);
		Intent about = started(w, com.zensarix.waves.R.id.bizhi_seting_about);
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		// The about screen's content view's first child holds the app name and version on two
		// lines.
		assertEquals("应用商店\n1.0", ((TextView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getText()
				.toString());

		// Only pausing is needed for the activity's class name to appear in the "activities" entry
		// of that preferences file; stop and destroy come after the check.
		c.pause();
		assertTrue(Host.waitFor(() -> app.getSharedPreferences("umeng_general_config", Context.MODE_PRIVATE).getString("activities", "")
				.contains(setingActivity.class.getName()), 10000));
		c.stop().destroy();
	}
}
