/*
 * Exercises the download path from a home grid button or a direct service call through to the APK
 * file in KwDownload under external storage. Bytes are checked against what the server's download
 * URL returns. `broadcasts` turns the app's sent intents into "ACTION:appId" strings, and
 * `notification` and `notice` read the posted notification by app id. The tests cover several
 * cases: saving, installing and optional deletion after PACKAGE_ADDED; resuming from a partial
 * ".apk1" file; a stream shorter than the stated size; version comparison on home rows; and
 * refusal when free space is too low. Each test sets its own device state and relies on the server
 * started in `setUp`.
 */
package com.zensarix.waves.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.store.kwappmodel.MyApp;
import com.store.kwconstants.MyContants;
import com.store.kwutil.Mytool;
import com.store.kwutil.SPUtil;
import com.talsaren.store.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Downloads through MyDownloadService / DownloadManager into KwDownload, resume, space check, delete after install. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.serverUp();
	}

	@After
	public void tearDown() {
		Host.serverDown();
	}

	static File kw(String name) {
		// `kw("")` names the KwDownload directory itself, which the resume test creates before
		// writing into it.
		return new File(Environment.getExternalStorageDirectory(), "KwDownload/" + name);
	}

	/** The stand-in's APK for the app, whole. */
	static byte[] served(MyApp a) throws Exception {
		// Reads the whole response body, and try-with-resources closes the stream afterwards.
		try (InputStream in = new URL(a.getDownloadUrl()).openStream()) {
			return in.readAllBytes();
		}
	}

	List<String> broadcasts() {
		List<String> l = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (i.getAction().startsWith("com.store.kw.")) l.add(i.getAction().substring(13) + ":" + i.getIntExtra("appId", -1));
		return l;
	}

	Notification notification(int id) {
		// Gives null when no notification with that id was posted, which the space test relies on.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/** The notification's content as it shows. */
	View notice(int id) {
		// Applying the RemoteViews inflates the notification layout under a throwaway parent, so
		// its text and progress can be read.
		return notification(id).contentView.apply(app, new FrameLayout(app));
	}

	@Test
	public void gridDownloadSavesApkNotifiesInstallsAndDeletesAfterInstallWhenSettingOn() throws Exception {
		// 1L << 30 is 1073741824 bytes of space; with 2048 instead, the download is refused.
		Host.device(1L << 30, true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Shouye home = Host.<Shouye>startTab(main).get();
		assertTrue(Host.waitFor(() -> home.gridView.getAdapter() != null && home.gridView.getChildCount() > 0, 15000));
		MyApp a = home.myApps.get(0);
		byte[] apk = served(a);
		// The catalogue's package size must equal the served byte count, otherwise the download
		// would stop short.
		assertEquals(apk.length, (long) a.getPackageSize());

		Button button = (Button) home.gridView.getChildAt(0).findViewById(R.id.kw_shouye_gridviewdownload);
		button.performClick();
		assertEquals("START:" + a.getId(), broadcasts().get(0));
		Notification n = notification(a.getId());
		assertEquals("开始下载：" + a.getName(), n.tickerText.toString());
		assertEquals(AppInfoActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// Waits for both the OVER broadcast and a started activity, which is the install intent
		// checked below.
		assertTrue(Host.waitFor(() -> broadcasts().contains("OVER:" + a.getId()) && shadowOf(app).peekNextStartedActivity() != null, 15000));
		// The partial ".apk1" file must be gone and the full bytes must sit in ".apk".
		assertFalse(kw(a.getPackageName() + ".apk1").exists());
		assertArrayEquals(apk, Files.readAllBytes(kw(a.getPackageName() + ".apk").toPath()));
		View done = notice(a.getId());
		assertEquals(a.getName() + "下载完成", ((TextView) done.findViewById(R.id.kw_notify_textView1)).getText().toString());
		assertEquals(100, ((ProgressBar) done.findViewById(R.id.kw_notify_progressBar1)).getProgress());
		assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
		assertEquals(MyContants.INSTALL, a.getState());
		assertEquals(R.drawable.install, shadowOf(button.getBackground()).getCreatedFromResId());
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(kw(a.getPackageName() + ".apk")), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());

		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + a.getPackageName()));
		// With the setting stored as "关", PACKAGE_ADDED keeps the APK and only turns the button to
		// open.
		SPUtil.saveData(app, "isdelete", "isdelete", "关");
		app.sendBroadcast(added);
		// Idling the main looper lets the package receivers run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(kw(a.getPackageName() + ".apk").exists());
		assertEquals(R.drawable.open, shadowOf(button.getBackground()).getCreatedFromResId());
		// With "开", the same broadcast deletes the APK.
		SPUtil.saveData(app, "isdelete", "isdelete", "开");
		app.sendBroadcast(added);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(kw(a.getPackageName() + ".apk").exists());
	}

	@Test
	public void continueResumesFromTheBytesOnDisk() throws Exception {
		Host.device(1L << 30, true);
		// Takes the third app of page 0 of the recommend list.
		MyApp a = new Mytool(app).getAppList("recommend?page=0&pageSize=30").get(2);
		byte[] apk = served(a);
		kw("").mkdirs();
		// A paused download left the first part of the APK; the rest comes from a Range request at its length.
		Files.write(kw(a.getPackageName() + ".apk1").toPath(), Arrays.copyOf(apk, apk.length / 2));
		// A partial ".apk1" file is what makes the state read as continue-download rather than
		// download.
		assertEquals(MyContants.CONTINUDOWANLOAD, new Mytool(app).appstate(a.getPackageName(), a.getPackageSize()));
		Host.service.startDownload(a);
		assertTrue(Host.waitFor(() -> broadcasts().contains("OVER:" + a.getId()) && kw(a.getPackageName() + ".apk").exists(), 15000));
		assertArrayEquals(apk, Files.readAllBytes(kw(a.getPackageName() + ".apk").toPath()));
		assertFalse(kw(a.getPackageName() + ".apk1").exists());
	}

	@Test
	public void streamEndingBeforeThePackageSizeStopsTheDownloadKeepingItsBytes() throws Exception {
		Host.device(1L << 30, true);
		MyApp a = new Mytool(app).getAppList("recommend?page=0&pageSize=30").get(3);
		byte[] apk = served(a);
		// The stated size is 4096 bytes larger than the server sends.
		a.setPackageSize(a.getPackageSize() + 4096); // the catalogue states more than the server sends
		Host.service.startDownload(a);
		assertTrue(Host.waitFor(() -> !Host.service.isDownloading(a.getId()), 15000));
		// The stop keeps exactly the received bytes in ".apk1" and never renames the file to
		// ".apk".
		assertArrayEquals(apk, Files.readAllBytes(kw(a.getPackageName() + ".apk1").toPath()));
		assertFalse(kw(a.getPackageName() + ".apk").exists());
	}

	@Test
	public void homeRowsCompareInstalledVersionsByNumberAndUpdateStartsADownload() throws Exception {
		Host.device(1L << 30, true);
		// Newer than the catalogue's 2.3.1, and one with no version name (older than its 1.8.0).
		for (String[] p : new String[][] {{"com.example.game.sanguo", "2.10.0"}, {"com.example.game.xianjian", null}}) {
			PackageInfo info = new PackageInfo();
			info.packageName = p[0];
			info.versionName = p[1];
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = p[0];
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Shouye home = Host.<Shouye>startTab(main).get();
		assertTrue(Host.waitFor(() -> home.gridView.getAdapter() != null && home.gridView.getChildCount() > 1, 15000));
		Button open = (Button) home.gridView.getChildAt(0).findViewById(R.id.kw_shouye_gridviewdownload);
		Button update = (Button) home.gridView.getChildAt(1).findViewById(R.id.kw_shouye_gridviewdownload);
		// "2.10.0" is newer than "2.3.1" because the parts compare as numbers (10 > 3); a text
		// compare would rank "2.1" below "2.3" and offer an update.
		assertEquals(R.drawable.open, shadowOf(open.getBackground()).getCreatedFromResId());
		// A missing version name counts as older, so the second row offers an update.
		assertEquals(R.drawable.updata, shadowOf(update.getBackground()).getCreatedFromResId());
		update.performClick();
		// The second row is app 2, and its update runs through to OVER like a fresh download.
		assertEquals("START:2", broadcasts().get(0));
		assertTrue(Host.waitFor(() -> broadcasts().contains("OVER:2"), 15000));
	}

	@Test
	public void tooLittleFreeSpaceToastsAndStartsNothing() throws Exception {
		Host.device(2048, true);
		MyApp a = new Mytool(app).getAppList("recommend?page=0&pageSize=30").get(0);
		Host.service.startDownload(a);
		// The space check happens before anything is queued: a toast, no DownloadManager entry, no
		// broadcast and no notification.
		assertEquals("对不起存储空间不足，请删除部分无用数据", ShadowToast.getTextOfLatestToast());
		assertFalse(Host.service.isInDownLoadManager(a.getId()));
		assertTrue(broadcasts().isEmpty());
		assertNull(notification(a.getId()));
	}
}
