/*
 * Runs the jobs MainActivity starts after its 3 s splash: the store's self-update check and APK
 * download, the home ad, and the scan of installed apps for catalogue updates. launch() plays the
 * splash. Three helpers wait for the work to finish, each in a different way: settle() joins plain
 * threads started during the test, advanceUntil() moves the looper clock for delayed messages, and
 * popupAfter() waits for a new notice window. Each test sets up its own device state with
 * Host.device and fake installed packages before launch(). Results are compared with bytes and
 * pictures read straight from the same URLs.
 */
package com.zensarix.waves.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.store.kwappmodel.MyApp;
import com.talsaren.store.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Store self-update, home ad, update scan: the background jobs MainActivity starts after the splash. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
	/**
	 * Base URL that the tests read expected bytes and images from with java.net.URL, so
	 * comparisons use exactly what that address serves.
	 */
	private static final String HOST = "http://app.appmarket.example";
	private Set<Thread> before;

	@Before
	public void setUp() throws Exception {
		Host.serverUp();
		// Snapshot of the live threads before the test, so settle() can tell which threads the app
		// started.
		before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
	}

	@After
	public void tearDown() {
		Host.serverDown();
	}

	/** Starts the store and lets the 3 s splash pass: message 100 starts the version check, the ad fetch runs. */
	private static MainActivity launch() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return main;
	}

	/** Lets UpdateManager's plain threads (version check, APK download) end and their messages run. */
	private void settle() throws InterruptedException {
		// Repeats until a whole pass finds no new live thread. Each new thread is joined for at
		// most 20 s, and the looper is idled again, because a finished thread's message may start
		// another thread. The pattern "Thread-\\d+" matches the default names of unnamed threads,
		// so threads with other names are never waited on.
		for (boolean again = true; again;) {
			again = false;
			shadowOf(Looper.getMainLooper()).idle();
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (!before.contains(t) && t.getName().matches("Thread-\\d+") && t.isAlive()) {
					t.join(20000);
					again = true;
				}
		}
	}

	/** Advances the clock a second at a time (message 200 comes 8 s after the ad fetch) until done holds. */
	private static boolean advanceUntil(BooleanSupplier done) {
		// Each poll first moves the looper clock by 1 s and then checks the condition. Polls are
		// 50 ms apart and stop after 25 s of real time.
		return Host.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return done.getAsBoolean();
		}, 25000);
	}

	/**
	 * Waits up to 20 s for a showing popup that is not the one passed in. With null, any showing
	 * popup counts. On a second launch, passing the first notice skips that notice.
	 */
	private static PopupWindow popupAfter(PopupWindow previous) {
		assertTrue(Host.waitFor(() -> {
			PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			return p != null && p != previous && p.isShowing();
		}, 20000));
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/**
	 * Registers a package whose source path is only a string; no file is written for it.
	 */
	private static void install(String pkg, String versionName, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = versionName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.flags = flags;
		info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = "/data/app/" + pkg + ".apk";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static File storeApk() {
		return new File(Environment.getExternalStorageDirectory(), "KwDownload/kw_apptore1.1.apk");
	}

	@Test
	public void onWifiNewStoreApkIsDownloadedAndNoticeOffersUpdateOrLater() throws Exception {
		Host.device(1L << 30, true);
		launch();
		PopupWindow notice = popupAfter(null);
		byte[] served;
		// The bytes served for store id 100 at version 1.1 must equal the file saved on the SD
		// card byte for byte.
		try (InputStream in = new URL(HOST + "/app/download?id=100&version=1.1").openStream()) {
			served = in.readAllBytes();
		}
		assertArrayEquals(served, Files.readAllBytes(storeApk().toPath()));
		String text = ((TextView) notice.getContentView().findViewById(R.id.kw_update_describe)).getText().toString();
		assertTrue(text, text.startsWith("新版本：1.修复已知问题"));
		// Choosing later closes the notice but keeps the downloaded APK for the next start.
		notice.getContentView().findViewById(R.id.yihou).performClick();
		assertFalse(notice.isShowing());
		assertTrue(storeApk().exists());

		// Next start: the APK is already there, so the notice comes again; "update" checks its signer first.
		MainActivity again = launch();
		// Passing the first notice makes the wait ignore it, so only the notice from the second
		// launch counts.
		PopupWindow second = popupAfter(notice);
		second.getContentView().findViewById(R.id.gengxin).performClick();
		assertFalse(second.isShowing());
		assertFalse("an APK not signed as the store is deleted", storeApk().exists());
		assertNull("and not installed", shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void withoutWifiNothingIsDownloadedAndWithoutOlderAppsNoNotification() throws Exception {
		Host.device(1L << 30, false);
		install("com.example.game.xianjian", "1.8.0", 0); // the catalogue's version
		install("com.example.game.feiche", "1.0.0", ApplicationInfo.FLAG_SYSTEM); // older, but a system app
		// The static value survives earlier launches, so setting it to -1 gives advanceUntil a
		// value that the scan must overwrite.
		MainActivity.UpdteNUM2 = -1;
		launch();
		// The version check runs on a plain thread. Joining it first makes the two checks below
		// mean "nothing was done" instead of "not done yet".
		settle();
		assertFalse(storeApk().exists());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		// 0 is expected: one app matches the catalogue's version and the other is a system app.
		assertTrue(advanceUntil(() -> MainActivity.UpdteNUM2 == 0));
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void homeAdShowsFirstPictureOfFirstRecommendedAppOpensDetailsAndCloses() throws Exception {
		Host.device(1L << 30, false);
		MainActivity main = launch();
		View frame = main.findViewById(R.id.kw_main_myads);
		ImageView image = main.findViewById(R.id.kw_main_adsimage);
		Bitmap picture;
		try (InputStream in = new URL(HOST + "/img/pic_1_1.png").openStream()) {
			picture = BitmapFactory.decodeStream(in);
		}
		// sameAs compares the pixels, so the ad must show exactly the decoded catalogue picture.
		assertTrue(Host.waitFor(() -> frame.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(picture), 20000));

		image.performClick();
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(AppInfoActivity.class.getName(), details.getComponent().getClassName());
		MyApp app = (MyApp) details.getSerializableExtra("myapp");
		assertEquals(1, app.getId());
		assertEquals("com.example.game.sanguo", app.getPackageName());

		main.findViewById(R.id.kw_main_noads).performClick();
		assertEquals(View.GONE, frame.getVisibility());
	}

	@Test
	public void updateScanComparesVersionNamesPartByPartAsNumbers() {
		Host.device(1L << 30, false);
		install("com.example.game.sanguo", "2.10.0", 0); // newer than the catalogue's 2.3.1
		install("com.example.game.xianjian", null, 0); // no version name: the catalogue's 1.8.0 is newer
		MainActivity.UpdteNUM2 = -1;
		launch();
		assertTrue(advanceUntil(() -> MainActivity.UpdteNUM2 >= 0));
		// Exactly 1, from xianjian. For sanguo, 2.10.0 against 2.3.1 compares 10 with 3 as
		// numbers, so it counts as newer. Compared as text, "10" would sort before "3" and wrongly
		// count as an update.
		assertEquals(1, MainActivity.UpdteNUM2);
	}

	@Test
	public void olderInstalledAppGivesUpdateNotificationAndItsAdIsNotShown() {
		Host.device(1L << 30, false);
		install("com.example.game.sanguo", "2.2.0", 0); // the catalogue has 2.3.1
		MainActivity main = launch();
		assertTrue(advanceUntil(() -> shadowOf(notifications()).size() > 0));
		Notification n = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals(UpdataActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// Inflates the notification's RemoteViews into a throwaway parent so its texts and images
		// can be read.
		View shown = n.contentView.apply(main, new FrameLayout(main));
		// The leading "1" is the number of apps that can be updated.
		assertEquals("1" + main.getString(R.string.kw_updata_notification_title2),
				((TextView) shown.findViewById(R.id.kw_updata_notification_title)).getText().toString());
		ImageView icon = shown.findViewById(R.id.kw_updata_notification_itemimag1);
		assertEquals(View.VISIBLE, icon.getVisibility());
		assertTrue(icon.getDrawable() instanceof BitmapDrawable);
		// Only one app is out of date, so only the first icon slot is filled.
		assertEquals(View.GONE, shown.findViewById(R.id.kw_updata_notification_itemimag2).getVisibility());
		// The scan follows the ad fetch: the first recommended app is installed, so no ad.
		assertEquals(View.GONE, main.findViewById(R.id.kw_main_myads).getVisibility());
	}
}
