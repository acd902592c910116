package com.zensarix.waves.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;

import com.zensarix.waves.kwdownloadservice.MyDownloadService;

import catalogue.CatalogueServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Android's part of running the app under Robolectric, shared by the start and the tests: the catalogue
 * stand-in, a mounted SD card with free space, Wi-Fi, the real download service handed to bindService,
 * and the selected tab's activity started from its tab's intent.
 */
public final class Host {
	/**
	 * Shared by every test in the JVM. serverUp starts a new one only after serverDown has cleared
	 * this field.
	 */
	static CatalogueServer server;
	public static MyDownloadService service;

	public static void serverUp() throws Exception {
		if (server == null) server = CatalogueServer.start(80);
	}

	public static void serverDown() {
		if (server != null) server.stop();
		// Cleared so the next serverUp starts a fresh server and a second serverDown does not stop
		// one twice.
		server = null;
	}

	/** A device with an SD card of the given free bytes, Wi-Fi on or off, and the download service. */
	public static void device(long freeBytes, boolean wifi) {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sd = Environment.getExternalStorageDirectory();
		sd.mkdirs();
		// ShadowStatFs counts 4096-byte blocks. For example, 1L << 30 free bytes gives 262144 free
		// and available blocks out of 1 << 20. freeBytes / 4096 has to fit in an int.
		ShadowStatFs.registerStats(sd, 1 << 20, (int) (freeBytes / 4096), (int) (freeBytes / 4096));
		// The data directory gets 1 << 19 free blocks of 1 << 20, i.e. 2 GiB free of 4 GiB.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The same info is both the active network and the TYPE_WIFI entry, so the code sees one
		// state whichever way it asks.
		NetworkInfo info = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		// setupService runs onCreate. Every bindService for this component then gets this
		// instance's binder, so all screens share one service.
		service = Robolectric.setupService(MyDownloadService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyDownloadService.class),
				service.onBind(new Intent()));
	}

	/** Runs the main looper until the condition holds (background tasks post their results to it). */
	public static boolean waitFor(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// idle runs only the main-looper work due now, without moving the clock. The sleep
			// gives background threads time. The check follows the idle, so millis 0 still gives
			// one idle and one check.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Starts the activity of the TabHost's current tab from its tab's intent, as Android's LocalActivityManager would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> startTab(MainActivity main) throws Exception {
		TabHost tabHost = main.getTabHost();
		// Robolectric does not start a tab's content itself, so the class is read from the current
		// tab spec's intent.
		Intent intent = shadowOf(shadowOf(tabHost).getSpecByTag(tabHost.getCurrentTabTag())).getContentAsIntent();
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Draws an activity's window into a PNG file and returns its path. */
	public static String screenshot(Activity activity, String name) throws Exception {
		// The second of looper time lets posted and delayed UI work run before drawing. The decor
		// view must already have a nonzero size, or createBitmap fails.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory; "target" must exist.
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getAbsolutePath();
	}
}
