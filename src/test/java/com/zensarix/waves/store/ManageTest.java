/*
 * Covers the manage tab (Guanli, with its installed and updates pages) and UpdataActivity, the
 * screen the update notification opens. Each test starts the server and a device with Wi-Fi on. It
 * then registers packages backed by temp APK files of chosen sizes and drives the screens through
 * package broadcasts, row clicks and the download service's broadcasts. rows() and texts() flatten
 * each visible row into its texts, in the order a user reads them, so assertions compare plain
 * strings. Some tests queue a task on AsyncTask.SERIAL_EXECUTOR behind the app's background work,
 * to know when that work has finished before checking lists.
 */
package com.zensarix.waves.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.store.kwappmodel.MyApp;
import com.talsaren.store.R;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The manage tab (Guanli: TabCFm installed, TabDFm updates); the updates screen (UpdataActivity). */
@RunWith(RobolectricTestRunner.class)
public class ManageTest {
	/**
	 * STORE is the label expected for the store's own row. The tests never install that package
	 * themselves.
	 */
	static final String STORE = "应用商店", SANGUO = "三国志霸业", XIANJIAN = "仙剑情缘", NOTES = "便签";
	Application app;

	@Before
	public void setUp() throws Exception {
		Host.serverUp();
		// 1 GiB free with Wi-Fi on, so downloads started from update buttons can run.
		Host.device(1L << 30, true);
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		Host.serverDown();
	}

	/** Installs a package whose APK has the given size. */
	void install(String pkg, String version, String label, int size, int flags) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		// A real temp file of exactly size zero bytes, so the installed list can order rows by APK
		// size. For example, 5000 sorts above 3000.
		File apk = File.createTempFile(pkg, ".apk");
		Files.write(apk.toPath(), new byte[size]);
		info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** What the system broadcasts after a package is installed or removed. */
	void packageBroadcast(String action, String pkg) {
		// Uses the same "package:<name>" data URI as the system. It is sent through the
		// application so the app's registered receivers get it.
		app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
	}

	/** Each row's texts, in order, as a user reads them. */
	static List<List<String>> rows(ListView list) {
		// Reads only the child views currently attached to the ListView, so the rows counted are
		// the rows laid out, not the adapter's full data.
		List<List<String>> rows = new ArrayList<List<String>>();
		for (int i = 0; i < list.getChildCount(); i++) {
			List<String> texts = new ArrayList<String>();
			texts(list.getChildAt(i), texts);
			rows.add(texts);
		}
		return rows;
	}

	/**
	 * Depth first in pre-order: a view's own text comes before its children's texts, so the order
	 * follows the layout.
	 */
	static void texts(View v, List<String> out) {
		if (v instanceof TextView) out.add(((TextView) v).getText().toString());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			texts(((ViewGroup) v).getChildAt(i), out);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Guanli manageTab() throws Exception {
		return manageTabController().get();
	}

	/**
	 * Opens the main screen with the fifth tab button and starts that tab's activity, which the
	 * caller takes as a Guanli.
	 */
	static ActivityController<Guanli> manageTabController() throws Exception {
		return Host.startTab(CategoryRankingTest.main(R.id.tab_item_5));
	}

	/** The updates screen, started by the intent the update notification carries. */
	UpdataActivity updatesScreen() {
		// FLAG_ACTIVITY_NEW_TASK matches how the update notification's intent starts this screen.
		return Robolectric.buildActivity(UpdataActivity.class,
				new Intent(app, UpdataActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
	}

	static List<String> sanguoRow(Activity a) {
		// Expected texts of sanguo's update row: the name, the installed 2.0.0 after its label,
		// the catalogue's 2.3.1 after its label, and the update state.
		return Arrays.asList(SANGUO, a.getString(R.string.kw_guanliup_currentversionname) + "2.0.0",
				a.getString(R.string.kw_appinfo_versionname) + "2.3.1", a.getString(R.string.kw_state_updata));
	}

	static void opensDetails(Activity a, ListView list, String name) {
		// Always clicks row 0. The start can come after the click rather than at once, so
		// peekNextStartedActivity polls without consuming the intent, and getNextStartedActivity
		// then takes it.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(Host.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 10000));
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(AppInfoActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(name, ((MyApp) details.getSerializableExtra("myapp")).getName());
	}

	@Test
	public void manageTabListsInstalledAppsBySizeAndUpdatableAppsWithUpdateButtons() throws Exception {
		install("com.example.game.sanguo", "2.0.0", SANGUO, 3000, 0);
		install("com.other.notes", "1.0", NOTES, 5000, 0);
		install("com.android.systemtool", "9.0", "系统工具", 9000, ApplicationInfo.FLAG_SYSTEM);
		Guanli guanli = manageTab();
		ListView installed = guanli.findViewById(R.id.kw_guanli_tabc_listview);
		ListView updates = guanli.findViewById(R.id.kw_guanli_tabd_listview);
		// 3 installed rows: the store, notes and sanguo. The 9000-byte system package is left out.
		// sanguo is the only app with an update.
		assertTrue(Host.waitFor(() -> installed.getChildCount() == 3 && updates.getChildCount() == 1, 10000));
		assertEquals("(3)", text(guanli, R.id.kw_guanli_installednum));
		assertEquals("(1)", text(guanli, R.id.kw_guanli_updtetvnum));
		// the store's own APK is the biggest; the system package is left out
		List<List<String>> rows = rows(installed);
		// Descending by size: the store's own APK, then notes at 5000 bytes, then sanguo at 3000.
		assertEquals(Arrays.asList(STORE, NOTES, SANGUO), Arrays.asList(rows.get(0).get(0), rows.get(1).get(0), rows.get(2).get(0)));
		assertEquals(guanli.getString(R.string.kw_state_uninstall), rows.get(1).get(2));
		// The uninstall button on the notes row must start ACTION_DELETE for that exact package.
		installed.getChildAt(1).findViewById(R.id.kw_tabc_itemdownload).performClick();
		Intent uninstall = shadowOf(guanli).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals(Uri.parse("package:com.other.notes"), uninstall.getData());

		guanli.findViewById(R.id.kw_guanli_updtetv).performClick();
		// Tapping the updates header moves the pager to page 1.
		assertEquals(1, ((ViewPager) guanli.findViewById(R.id.kw_guanli_viewPager)).getCurrentItem());
		assertEquals(Arrays.asList(sanguoRow(guanli)), rows(updates));
		opensDetails(guanli, updates, SANGUO);
		TextView update = updates.getChildAt(0).findViewById(R.id.kw_tabd_itemdownload);
		update.performClick();
		// The button shows downloading right away and switches to install once the download ends,
		// within 10 s.
		assertEquals(guanli.getString(R.string.kw_state_downloading), update.getText().toString());
		assertTrue(Host.waitFor(() -> guanli.getString(R.string.kw_state_install).equals(update.getText().toString()), 10000));
	}

	@Test
	public void installingUpdatesAndUninstallingKeepListsAndCountsCurrent() throws Exception {
		install("com.example.game.sanguo", "2.0.0", SANGUO, 3000, 0);
		install("com.example.game.xianjian", "1.0.0", XIANJIAN, 4000, 0);
		Guanli guanli = manageTab();
		ListView installed = guanli.findViewById(R.id.kw_guanli_tabc_listview);
		ListView updates = guanli.findViewById(R.id.kw_guanli_tabd_listview);
		// 3 installed rows, the two apps plus the store. Both apps are older than the catalogue.
		assertTrue(Host.waitFor(() -> installed.getChildCount() == 3 && updates.getChildCount() == 2, 10000));
		assertEquals("(2)", text(guanli, R.id.kw_guanli_updtetvnum));

		// both updates installed, one after the other: each leaves the updates list
		install("com.example.game.sanguo", "2.3.1", SANGUO, 3000, 0);
		// Re-registering sanguo at the catalogue's 2.3.1 and announcing it removes sanguo's update
		// row, leaving xianjian.
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.game.sanguo");
		assertTrue(Host.waitFor(() -> updates.getChildCount() == 1, 5000));
		assertEquals(XIANJIAN, rows(updates).get(0).get(0));
		assertEquals("(1)", text(guanli, R.id.kw_guanli_updtetvnum));
		install("com.example.game.xianjian", "1.8.0", XIANJIAN, 4000, 0);
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.game.xianjian");
		assertTrue(Host.waitFor(() -> updates.getChildCount() == 0, 5000));
		assertEquals("(0)", text(guanli, R.id.kw_guanli_updtetvnum));
		assertEquals("(3)", text(guanli, R.id.kw_guanli_installednum));

		CountDownLatch reloaded = new CountDownLatch(1); // the installed list's reloads run before it
		// The serial executor runs tasks in the order they were queued, so this latch opens only
		// after the reloads queued earlier. waitFor(() -> true, 0) then idles the looper once so
		// their results reach the list.
		AsyncTask.SERIAL_EXECUTOR.execute(reloaded::countDown);
		assertTrue(reloaded.await(10, TimeUnit.SECONDS) && Host.waitFor(() -> true, 0));
		// Removing the package and then broadcasting the removal follows the order the system
		// uses.
		shadowOf(app.getPackageManager()).deletePackage("com.example.game.xianjian");
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.game.xianjian");
		assertTrue(Host.waitFor(() -> installed.getChildCount() == 2, 5000));
		assertEquals(Arrays.asList(STORE, SANGUO), Arrays.asList(rows(installed).get(0).get(0), rows(installed).get(1).get(0)));
		assertEquals("(2)", text(guanli, R.id.kw_guanli_installednum));
	}

	@Test
	public void manageListsRefillWhenTheirViewsAreMadeAgainAfterDetailsAndUnbindAtDestroy() throws Exception {
		install("com.example.game.sanguo", "2.0.0", SANGUO, 3000, 0);
		// The controller is kept so the test can destroy the tab later.
		ActivityController<Guanli> tab = manageTabController();
		Guanli guanli = tab.get();
		ListView updates = guanli.findViewById(R.id.kw_guanli_tabd_listview);
		assertTrue(Host.waitFor(() -> updates.getChildCount() == 1, 10000));
		opensDetails(guanli, updates, SANGUO);
		// Rebuilds each page's view, installed list then updates list, as happens on return from
		// the details screen.
		CategoryRankingTest.remakeView(guanli, guanli.fragments.get(0), R.id.kw_guanli_tabc_listview, 2);
		CategoryRankingTest.remakeView(guanli, guanli.fragments.get(1), R.id.kw_guanli_tabd_listview, 1);
		assertEquals(null, shadowOf(guanli).getNextStartedActivity()); // the list is fetched again, not the details
		// Reads the private connection by reflection, so the test can check after destroy that it
		// was unbound.
		ServiceConnection connection = ReflectionHelpers.getField(guanli.fragments.get(1), "serviceConnection");
		tab.pause().stop().destroy();
		assertFalse(shadowOf(app).getBoundServiceConnections().contains(connection));
	}

	@Test
	public void updatesCompareVersionsPartByPartAndDetailsEndingAfterLeavingOpenNothing() throws Exception {
		install("com.example.game.sanguo", "2.10.0", SANGUO, 3000, 0); // newer than the catalogue's 2.3.1
		install("com.example.game.xianjian", null, XIANJIAN, 4000, 0); // no version name: counts as 0
		ActivityController<Guanli> tab = manageTabController();
		ListView updates = tab.get().findViewById(R.id.kw_guanli_tabd_listview);
		// Only xianjian is listed. sanguo's 2.10.0 is above 2.3.1 when 10 and 3 are compared as
		// numbers.
		assertTrue(Host.waitFor(() -> updates.getChildCount() == 1, 10000));
		assertEquals(XIANJIAN, rows(updates).get(0).get(0));
		CountDownLatch held = new CountDownLatch(1), fetched = new CountDownLatch(1);
		// Blocks the serial executor, so work queued by the row click cannot run until after the
		// tab is destroyed.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { held.await(); } catch (InterruptedException e) {} });
		updates.performItemClick(updates.getChildAt(0), 0, 0);
		tab.pause().stop().destroy(); // the user leaves while the app's details are fetched
		held.countDown();
		// Runs only after the click's queued work, so when the latch opens that work has ended.
		// Idling the looper then delivers its result.
		AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
		assertTrue(fetched.await(10, TimeUnit.SECONDS) && Host.waitFor(() -> true, 0));
		assertEquals(null, shadowOf(tab.get()).getNextStartedActivity());
	}

	@Test
	public void installedListKeepsItsRowsUntilAReloadHasEnded() throws Exception {
		install("com.example.game.sanguo", "2.0.0", SANGUO, 3000, 0);
		ListView installed = manageTab().findViewById(R.id.kw_guanli_tabc_listview);
		// 2 rows: the store and sanguo.
		assertTrue(Host.waitFor(() -> installed.getChildCount() == 2, 10000));
		install("com.other.notes", "1.0", NOTES, 5000, 0);
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.other.notes");
		CountDownLatch reloaded = new CountDownLatch(1);
		// One looper pass delivers the broadcast, which queues the reload. The latch queued behind
		// it opens once the reload's background part is done.
		Host.waitFor(() -> true, 0); // delivers it: the reload starts
		AsyncTask.SERIAL_EXECUTOR.execute(reloaded::countDown);
		assertTrue(reloaded.await(10, TimeUnit.SECONDS));
		// a layout pass (any change in the window asks one) before the reload's result is shown
		installed.requestLayout();
		installed.measure(View.MeasureSpec.makeMeasureSpec(installed.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(installed.getHeight(), View.MeasureSpec.EXACTLY));
		installed.layout(installed.getLeft(), installed.getTop(), installed.getRight(), installed.getBottom());
		// A layout pass before the reload's result is posted must still show the old 2 rows.
		assertEquals(2, installed.getChildCount());
		assertTrue(Host.waitFor(() -> installed.getChildCount() == 3, 5000));
		// notes, at 5000 bytes, falls between the store and sanguo.
		assertEquals(NOTES, rows(installed).get(1).get(0));
	}

	@Test
	public void updatesScreenListsUpdatableAppsOpensDetailsAndBackGoesToMain() throws Exception {
		install("com.example.game.sanguo", "2.0.0", SANGUO, 3000, 0);
		install("com.other.notes", "1.0", NOTES, 5000, 0);
		UpdataActivity updata = updatesScreen();
		ListView list = updata.findViewById(R.id.kw_updata_listview);
		// Only sanguo appears; notes gets no row.
		assertTrue(Host.waitFor(() -> list.getChildCount() == 1, 10000));
		assertEquals(Arrays.asList(sanguoRow(updata)), rows(list));
		assertEquals("1" + updata.getString(R.string.kw_updata_notification_title2), text(updata, R.id.kw_updata_title));
		opensDetails(updata, list, SANGUO);

		// The back button starts MainActivity. The system back both finishes this screen and
		// starts MainActivity.
		updata.findViewById(R.id.kw_updata_back).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(updata).getNextStartedActivity().getComponent().getClassName());
		updata.onBackPressed();
		assertTrue(updata.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(updata).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void updatesWithServerDownShowRefreshThatReloadsOnceUp() throws Exception {
		install("com.example.game.sanguo", "2.0.0", SANGUO, 3000, 0);
		// Stopping the server before either screen opens makes both update fetches fail.
		Host.serverDown();
		Guanli guanli = manageTab();
		UpdataActivity updata = updatesScreen();
		View tabRefresh = guanli.findViewById(R.id.kw_tabd_refresh), screenRefresh = updata.findViewById(R.id.kw_updata_refresh);
		assertTrue(Host.waitFor(() -> tabRefresh.getVisibility() == View.VISIBLE && screenRefresh.getVisibility() == View.VISIBLE, 10000));
		// The failed fetch also shows a toast with the network error text.
		assertEquals(guanli.getString(R.string.kw_shouye_networkerro), ShadowToast.getTextOfLatestToast());
		ListView tabList = guanli.findViewById(R.id.kw_guanli_tabd_listview), screenList = updata.findViewById(R.id.kw_updata_listview);
		assertEquals(0, tabList.getChildCount());
		assertEquals(0, screenList.getChildCount());

		Host.serverUp();
		// Each click hides its refresh view at once and starts the fetch again, now against a
		// running server.
		tabRefresh.performClick();
		screenRefresh.performClick();
		assertEquals(View.GONE, tabRefresh.getVisibility());
		assertEquals(View.GONE, screenRefresh.getVisibility());
		assertTrue(Host.waitFor(() -> tabList.getChildCount() == 1 && screenList.getChildCount() == 1, 10000));
		assertEquals(Arrays.asList(sanguoRow(guanli)), rows(tabList));
		assertEquals(Arrays.asList(sanguoRow(updata)), rows(screenList));
		assertEquals("(1)", text(guanli, R.id.kw_guanli_updtetvnum));
		assertEquals("1" + updata.getString(R.string.kw_updata_notification_title2), text(updata, R.id.kw_updata_title));
	}

	@Test
	public void updatesScreenComparesVersionsByNumberFollowsMovedRowsAndUnbinds() throws Exception {
		install("com.example.game.sanguo", "2.0.0", SANGUO, 3000, 0);
		install("com.example.game.xianjian", "1.0.0", XIANJIAN, 4000, 0);
		install("com.example.game.zuqiu", "1.10.0", "足球经理", 2000, 0); // newer than the server's 1.9.2
		// Counts bound connections before the screen opens, so destroying it must bring the count
		// back to this number.
		int bound = shadowOf(app).getBoundServiceConnections().size();
		var c = Robolectric.buildActivity(UpdataActivity.class, new Intent(app, UpdataActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup();
		ListView list = c.get().findViewById(R.id.kw_updata_listview);
		assertTrue(Host.waitFor(() -> list.getChildCount() == 2, 10000));
		// 2 updates: zuqiu's 1.10.0 is above 1.9.2 by number.
		assertEquals("2" + app.getString(R.string.kw_updata_notification_title2), text(c.get(), R.id.kw_updata_title));
		// the second row's download starts, the first row's update is installed, then the download pauses
		boolean sanguoFirst = SANGUO.equals(rows(list).get(0).get(0));
		// The row order is not fixed, so the test reads it. The second row's id is 2 when sanguo
		// is first and 1 when xianjian is first. Column 3 of a row holds its state text.
		int secondId = sanguoFirst ? 2 : 1;
		app.sendBroadcast(new Intent("com.store.kw.START").putExtra("appId", secondId));
		assertTrue(Host.waitFor(() -> app.getString(R.string.kw_state_downloading).equals(rows(list).get(1).get(3)), 5000));
		// Installing the first row's app removes that row, so the downloading row moves to index
		// 0.
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, sanguoFirst ? "com.example.game.sanguo" : "com.example.game.xianjian");
		assertTrue(Host.waitFor(() -> list.getChildCount() == 1, 5000));
		app.sendBroadcast(new Intent("com.store.kw.STORP").putExtra("appId", secondId));
		// The pause must update the moved row, now at index 0, not the old position.
		assertTrue(Host.waitFor(() -> app.getString(R.string.kw_state_continuDownload).equals(rows(list).get(0).get(3)), 5000));
		c.pause().stop().destroy();
		assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
	}
}
