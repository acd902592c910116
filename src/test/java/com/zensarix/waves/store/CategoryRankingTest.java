/*
 * Checks the category and ranking tabs of the main screen against the rows of
 * stubs/server/catalogue.tsv, read before each test. `expected` sorts and filters those rows into
 * the names a list should show, and `showsRows` compares them with the rows on screen. The four
 * tests cover several flows: category and tag grids opening their lists, ranking pages and paging,
 * list pages rebuilding their views without doubling receivers or bindings, and download
 * broadcasts reaching rows that were scrolled away and back. A further test covers the refresh
 * buttons shown while the server is down. Each test starts the server and device setup in `setUp`
 * and stops the server in `tearDown`.
 */
package com.zensarix.waves.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.store.kwappmodel.MyApp;
import com.talsaren.store.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The category tab (Fenlei); the ranking tab (Paihang). */
@RunWith(RobolectricTestRunner.class)
public class CategoryRankingTest {
	/** The stand-in's data rows of listed apps: 5 name, 7 category, 8 tags, 10 downloads, 11 date. */
	static List<String[]> apps;

	@Before
	public void setUp() throws Exception {
		Host.serverUp();
		Host.device(1L << 30, true);
		// Only lines whose first tab-separated field is "app" are kept, so header or other record
		// kinds never reach `expected`.
		apps = Files.readAllLines(Paths.get("stubs/server/catalogue.tsv"), StandardCharsets.UTF_8).stream()
				.map(l -> l.split("\t")).filter(f -> f[0].equals("app")).collect(Collectors.toList());
	}

	@After
	public void tearDown() {
		Host.serverDown();
	}

	/** Names of the matching apps, most downloaded (column 10) or newest (column 11) first. */
	static List<String> expected(Predicate<String[]> match, int column) {
		// Downloads compare as numbers, so "1200" sorts above "900", where a text compare would
		// put "900" first. Dates compare as text, so newest-first holds only while the date text
		// sorts in time order. `reversed()` makes both orders descending.
		Comparator<String[]> by = column == 10 ? Comparator.comparingLong(f -> Long.parseLong(f[10]))
				: Comparator.comparing(f -> f[11]);
		return apps.stream().filter(match).sorted(by.reversed()).map(f -> f[5]).collect(Collectors.toList());
	}

	/** The app names on the rows a user sees (each row's first text). */
	static List<String> rows(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(firstText(list.getChildAt(i)).getText().toString());
		return names;
	}

	static TextView firstText(View v) {
		if (v instanceof TextView) return (TextView) v;
		// Depth-first, in child order. A nested group's first TextView wins over a later sibling,
		// and the result is null when the tree has no TextView at all.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = firstText(((ViewGroup) v).getChildAt(i));
			if (t != null) return t;
		}
		return null;
	}

	static void showsRows(ListView list, List<String> names) {
		// Waits until the adapter holds exactly as many items as expected and at least one row is
		// laid out, so a partly filled list fails instead of passing on its visible prefix.
		assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == names.size()
				&& list.getChildCount() > 0, 10000));
		List<String> shown = rows(list);
		// Only the laid-out rows are checked, against the same-length prefix of the expected
		// names; the wait above already matched the full count.
		assertEquals(names.subList(0, shown.size()), shown);
	}

	/** The tab's screen, started as the TabHost starts it once its radio button is pressed. */
	static <T extends Activity> T tab(int button) throws Exception {
		return Host.<T>startTab(main(button)).get();
	}

	/** The main screen once the tab's radio button is pressed. */
	static MainActivity main(int button) {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// `setup()` drives the activity through create, start and resume, so its views exist
		// before the tab button is clicked.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		main.findViewById(button).performClick();
		return main;
	}

	static void click(GridView grid, int position) {
		// The child index stands for the adapter position, which holds only while the grid's first
		// visible item is position 0.
		grid.performItemClick(grid.getChildAt(position), position, 0);
	}

	/** A fling that comes to rest with the last row shown, as AbsListView reports it to its scroll listener. */
	static void flingToEnd(ListView list) {
		// Selecting the last item brings it on screen; the wait result is ignored, and the
		// scroll-state calls follow either way.
		list.setSelection(list.getCount() - 1);
		Host.waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1, 2000);
		// The state goes to FLING before IDLE so that IDLE arrives as a change of scroll state and
		// reaches the listener.
		for (int state : new int[] { AbsListView.OnScrollListener.SCROLL_STATE_FLING, AbsListView.OnScrollListener.SCROLL_STATE_IDLE })
			ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange",
					ClassParameter.from(int.class, state));
	}

	@Test
	public void categoriesOpenHotAndNewListsOfThatCategoryAndBackReturnsToGrids() throws Exception {
		Fenlei fenlei = tab(R.id.tab_item_2);
		GridView games = fenlei.findViewById(R.id.kw_fenlei_gamegv), hot = fenlei.findViewById(R.id.kw_fenlei_hotgv);
		View grids = fenlei.findViewById(R.id.kw_fenlei_mygridView), pager = fenlei.findViewById(R.id.kw_fenlei_gamezileipaihang);
		ViewPager gamePager = fenlei.findViewById(R.id.kw_fenlei_gameviewPager), hotPager = fenlei.findViewById(R.id.kw_fenlei_hotviewPager);
		TextView hotTv = fenlei.findViewById(R.id.kw_fenlei_hotTv), newTv = fenlei.findViewById(R.id.kw_fenlei_newTv);
		String[] keys = { "juesebanyan", "xiuxianyizhi", "dongzuoyouxi", "zhanlueyouxi", "monijingying", "tiyujingsu",
				"feixingsheji", "bibeigongju" };
		// All eight category cells must be laid out before any is read or clicked; the hot grid is
		// then expected to show six.
		assertTrue(Host.waitFor(() -> games.getChildCount() == 8, 5000));
		assertEquals(6, hot.getChildCount());
		for (int i = 0; i < 8; i++) {
			// The cell's text is read before the click, because the grids are hidden afterwards.
			String category = firstText(games.getChildAt(i)).getText().toString();
			click(games, i);
			assertEquals(View.GONE, grids.getVisibility());
			assertEquals(View.VISIBLE, pager.getVisibility());
			// The heading strings are looked up by composed name. For example, i = 0 gives
			// "kw_fenlei_juesebanyanth" for the hot heading and "kw_fenlei_juesebanyantn" for the
			// new heading.
			assertEquals(fenlei.getString(res("kw_fenlei_" + keys[i] + "th")), hotTv.getText().toString());
			assertEquals(fenlei.getString(res("kw_fenlei_" + keys[i] + "tn")), newTv.getText().toString());
			// page 0 (TabEFm) searches the category by downloads, page 1 (TabFFm) by date
			showsRows(gamePager.findViewById(R.id.kw_tabhot_listview), expected(f -> f[7].equals(category), 10));
			showsRows(gamePager.findViewById(R.id.kw_tabnew_listview), expected(f -> f[7].equals(category), 11));
			// The two headings switch the pager between page 1 and page 0.
			newTv.performClick();
			assertEquals(1, gamePager.getCurrentItem());
			hotTv.performClick();
			assertEquals(0, gamePager.getCurrentItem());
			// Back must restore the grids, because the next iteration reads and clicks the grid
			// again.
			fenlei.onBackPressed();
			assertEquals(View.VISIBLE, grids.getVisibility());
			assertEquals(View.GONE, pager.getVisibility());
		}
		for (int i = 0; i < 6; i++) {
			String tag = firstText(hot.getChildAt(i)).getText().toString();
			click(hot, i);
			assertEquals(View.GONE, grids.getVisibility());
			assertEquals(View.VISIBLE, hotPager.getVisibility());
			// A tag opens a pager with a single page.
			assertEquals(1, hotPager.getAdapter().getCount());
			// the hot page is the tag search by downloads
			List<String> names = expected(f -> List.of(f[8].split(";")).contains(tag), 10);
			ListView list = hotPager.findViewById(R.id.kw_tabhot_listview);
			showsRows(list, names);
			if (i == 5) {
				// Only the last tag clicks a row. It takes the second row, so that tag must list
				// at least two apps, and the started intent must carry the app of that row under
				// "myapp".
				list.performItemClick(list.getChildAt(1), 1, 0);
				Intent details = shadowOf(fenlei).getNextStartedActivity();
				assertEquals(AppInfoActivity.class.getName(), details.getComponent().getClassName());
				assertEquals(names.get(1), ((MyApp) details.getSerializableExtra("myapp")).getName());
			}
			fenlei.onBackPressed();
			assertEquals(View.VISIBLE, grids.getVisibility());
			assertEquals(View.GONE, hotPager.getVisibility());
		}
	}

	static int res(String name) {
		// `getIdentifier` returns 0 for an unknown name, and `getString(0)` then throws, so a
		// missing heading string fails the test with an exception.
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "string",
				RuntimeEnvironment.getApplication().getPackageName());
	}

	@Test
	public void rankingListsMostDownloadedThenNewestPagedToTheEnd() throws Exception {
		Paihang paihang = tab(R.id.tab_item_3);
		ViewPager pager = paihang.findViewById(R.id.kw_paihang_viewPager);
		TextView downloadTv = paihang.findViewById(R.id.kw_paihang_downloadtv), newTv = paihang.findViewById(R.id.kw_paihang_newtv);
		ListView most = pager.findViewById(R.id.kw_tabhot_listview), newest = pager.findViewById(R.id.kw_tabnew_listview);
		assertEquals(0, pager.getCurrentItem());
		// Both pages are filled when the tab opens, even though only page 0 is current.
		showsRows(most, expected(f -> true, 10));
		showsRows(newest, expected(f -> true, 11));

		newTv.performClick();
		assertEquals(1, pager.getCurrentItem());
		// The selected heading turns black and the other gray.
		assertEquals(Color.BLACK, newTv.getCurrentTextColor());
		assertEquals(Color.GRAY, downloadTv.getCurrentTextColor());
		downloadTv.performClick();
		assertEquals(0, pager.getCurrentItem());

		// at the end of page 0 the next page is asked: it is empty, so the list has ended
		TextView footer = pager.findViewById(R.id.kw_tabhot_loading);
		// The first fling to the end shows the footer while the next page loads, and the footer
		// hides once that load finishes. The count stays at 12 because the loaded page adds
		// nothing.
		flingToEnd(most);
		assertEquals(View.VISIBLE, footer.getVisibility());
		assertTrue(Host.waitFor(() -> footer.getVisibility() == View.GONE, 10000));
		assertEquals(12, most.getAdapter().getCount());
		// A second fling at the end shows the "no more" text instead of loading again.
		flingToEnd(most);
		assertEquals(View.VISIBLE, footer.getVisibility());
		assertEquals(paihang.getString(R.string.kw_shouye_nomore), footer.getText().toString());
		// Advancing the main looper's clock by one second lets the delayed hide of the footer run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(View.GONE, footer.getVisibility());

		// Row 0 of the downloads page is the most downloaded app, so the details screen must
		// receive it.
		most.performItemClick(most.getChildAt(0), 0, 0);
		Intent details = shadowOf(paihang).getNextStartedActivity();
		assertEquals(AppInfoActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(expected(f -> true, 10).get(0), ((MyApp) details.getSerializableExtra("myapp")).getName());
	}

	/** Makes a list page's view again while the page lives on (as a pager or the back stack may do): its list refills, nothing it holds is doubled. */
	static void remakeView(FragmentActivity a, Fragment f, int list, int rows) {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:x"));
		int receivers = 0;
		ServiceConnection old = null;
		// Round 0 records the state and detaches then attaches the fragment, which destroys and
		// recreates its view while the instance lives on. Round 1 only waits for the new view's
		// list to refill and then stops.
		for (int round = 0; round < 2; round++) {
			// The list is looked up in the current view each round, because after the attach the
			// old view is gone.
			ListView view = f.getView().findViewById(list);
			assertTrue(Host.waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() == rows, 10000));
			if (round == 1) break;
			// Counts receivers for a PACKAGE_ADDED intent before the remake. The same count
			// afterwards shows that the rebuilt view did not register a second receiver.
			receivers = app.getReceiversForIntent(added).size();
			// A TabCFm page reads no connection, so `old` stays null and the final check cannot
			// fail for it.
			old = f instanceof TabCFm ? null : ReflectionHelpers.getField(f, "serviceConnection");
			a.getSupportFragmentManager().beginTransaction().detach(f).commit();
			// Running the pending transactions right away makes the detach happen before the
			// attach is queued.
			a.getSupportFragmentManager().executePendingTransactions();
			a.getSupportFragmentManager().beginTransaction().attach(f).commit();
			a.getSupportFragmentManager().executePendingTransactions();
		}
		assertEquals(receivers, app.getReceiversForIntent(added).size());
		// The connection held before the remake must no longer be bound.
		assertFalse(app.getBoundServiceConnections().contains(old));
	}

	@Test
	public void listPagesRefillWhenTheirViewsAreMadeAgainAndUnbindAtDestroy() throws Exception {
		ActivityController<Paihang> ranking = Host.startTab(main(R.id.tab_item_3));
		ActivityController<Fenlei> category = Host.startTab(main(R.id.tab_item_2));
		click(category.get().findViewById(R.id.kw_fenlei_gamegv), 3);
		// Pages 0 and 1 are the ranking's two lists; pages 2 and 3 are the fourth category's
		// lists, which its grid click just opened.
		List<Fragment> pages = new ArrayList<Fragment>(ranking.get().fragments);
		pages.addAll(ReflectionHelpers.<List<Fragment>>getField(category.get(), "gamefragments"));
		int[] lists = { R.id.kw_tabhot_listview, R.id.kw_tabnew_listview };
		int[] rows = { 12, 12, 2, 2 }; // the fourth game category (战略游戏) has two apps
		for (int i = 0; i < 4; i++)
			remakeView((FragmentActivity) pages.get(i).getActivity(), pages.get(i), lists[i % 2], rows[i]);
		ranking.pause().stop().destroy();
		category.pause().stop().destroy();
		// After both activities are destroyed, no page may still hold a bound connection,
		// including pages beyond the four remade above.
		for (Fragment page : pages)
			assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()
					.contains(ReflectionHelpers.getField(page, "serviceConnection")));
	}

	/** The download buttons' texts on the rows a user sees. */
	static List<String> buttons(ListView list, int button) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			texts.add(((TextView) list.getChildAt(i).findViewById(button)).getText().toString());
		return texts;
	}

	@Test
	public void downloadBroadcastsChangeTheRowOfTheirAppAfterTheListScrolls() throws Exception {
		Paihang paihang = tab(R.id.tab_item_3);
		ViewPager pager = paihang.findViewById(R.id.kw_paihang_viewPager);
		int[] lists = { R.id.kw_tabhot_listview, R.id.kw_tabnew_listview }, buttons = { R.id.kw_taba_itemdownload, R.id.kw_tabb_itemdownload };
		String down = paihang.getString(R.string.kw_state_download), paused = paihang.getString(R.string.kw_state_continuDownload);
		for (int i = 0; i < 2; i++) {
			ListView list = pager.findViewById(lists[i]);
			showsRows(list, expected(f -> true, 10 + i));
			// The first app of each page's own list, so the broadcasts target the top row of that
			// page.
			int first = i == 0 ? ((TabAFm) paihang.fragments.get(0)).applist.get(0).getId() : ((TabBFm) paihang.fragments.get(1)).applist.get(0).getId();
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.store.kw.START").putExtra("appId", first));
			Host.waitFor(() -> true, 0);
			// the first row scrolls off and back: other views may show it now
			list.scrollListBy(2 * list.getChildAt(0).getHeight() + 1);
			list.setSelection(0);
			assertTrue(Host.waitFor(() -> list.getFirstVisiblePosition() == 0, 2000));
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.store.kw.STORP").putExtra("appId", first));
			Host.waitFor(() -> true, 0);
			// Exactly three rows are laid out. The first row must show the paused text after the
			// stop broadcast, and the two rows below it must still offer download.
			assertEquals(Arrays.asList(paused, down, down), buttons(list, buttons[i]));
		}
	}

	@Test
	public void rankingWithServerDownShowsRefreshThatReloadsOnceUp() throws Exception {
		// The server is down before the tab starts, so the first loads fail.
		Host.serverDown();
		Paihang paihang = tab(R.id.tab_item_3);
		ViewPager pager = paihang.findViewById(R.id.kw_paihang_viewPager);
		View refreshA = pager.findViewById(R.id.kw_taba_refresh), refreshB = pager.findViewById(R.id.kw_tabb_refresh);
		assertTrue(Host.waitFor(() -> refreshA.getVisibility() == View.VISIBLE && refreshB.getVisibility() == View.VISIBLE, 10000));
		assertEquals(paihang.getString(R.string.kw_shouye_networkerro), ShadowToast.getTextOfLatestToast());
		ListView most = pager.findViewById(R.id.kw_tabhot_listview), newest = pager.findViewById(R.id.kw_tabnew_listview);
		// A failed load leaves the list without an adapter.
		assertEquals(null, most.getAdapter());

		Host.serverUp();
		refreshA.performClick();
		refreshB.performClick();
		// Clicking refresh hides each refresh view right away, before the reload has finished.
		assertEquals(View.GONE, refreshA.getVisibility());
		assertEquals(View.GONE, refreshB.getVisibility());
		showsRows(most, expected(f -> true, 10));
		showsRows(newest, expected(f -> true, 11));
	}
}
