/*
 * Drives the search screen under Robolectric: each test builds the activity with start(), enters
 * words through type(), reads visible rows with row() and checks the details intent with opened().
 * The tests cover the hot keyword cloud, paged results, download button states, empty and
 * unmatched words, a server outage and unbinding on exit. Host.serverUp runs before each test and
 * serverDown after it. Asynchronous results are awaited through Host.waitFor with fixed timeouts.
 * The end of the list is reached by calling the list's own scroll listener rather than by
 * scrolling.
 */
package com.zensarix.waves.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.store.kwappmodel.MyApp;
import com.talsaren.store.R;

import java.time.Duration;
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

/** The search screen's hot keyword cloud, typed searches by button and keyboard, paging and its toasts. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/** The apps of each of the six hot tags in the catalogue, most downloaded first. */
	static final List<List<String>> HOT = Arrays.asList(
			Arrays.asList("三国志霸业", "仙剑情缘", "武林风云", "塔防三国"),
			Arrays.asList("雷霆战机", "仙剑情缘", "开心农场主", "塔防三国"),
			Arrays.asList("糖果消消乐", "开心农场主", "星空动态壁纸"),
			Arrays.asList("极速飞车", "雷霆战机", "塔防三国", "空战英雄"),
			Arrays.asList("糖果消消乐", "极速飞车", "雷霆战机", "足球经理"),
			Arrays.asList("三国志霸业", "仙剑情缘", "武林风云", "空战英雄"));

	/**
	 * Set by start() and then shared by the helpers; each test must call start() before any other
	 * helper.
	 */
	ActivityController<SearchActivity> controller;
	SearchActivity search;
	ListView list;

	/**
	 * Runs before each test, so every test starts with the server up; the second test also takes
	 * it down and brings it back itself.
	 */
	@Before
	public void setUp() throws Exception {
		Host.serverUp();
		Host.device(1L << 30, true);
	}

	/**
	 * Runs even after a failed test, so a test that left the server up does not leak it into the
	 * next one.
	 */
	@After
	public void tearDown() {
		Host.serverDown();
	}

	private void start() {
		// setup() takes the activity through create, start and resume, so its views and listeners
		// exist before the test touches them.
		controller = Robolectric.buildActivity(SearchActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup();
		search = controller.get();
		list = search.findViewById(R.id.kw_search_listview);
	}

	/**
	 * Sets the text first, then submits it either through the keyboard's search action or the
	 * on-screen go button, so both entry paths run the same check on the word.
	 */
	private void type(String word, boolean byKeyboard) {
		EditText edit = search.findViewById(R.id.kw_search_et);
		edit.setText(word);
		if (byKeyboard) edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		else search.findViewById(R.id.kw_search_go).performClick();
	}

	/**
	 * Index i is a child of the ListView, not an adapter position, so it only matches the data
	 * while the list is unscrolled and the row is laid out.
	 */
	private String row(int i, int id) {
		return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
	}

	/**
	 * Takes the next started activity from the shadow's queue, so each call consumes one start,
	 * and fails unless that start is the details screen.
	 */
	private Intent opened() {
		Intent next = shadowOf(search).getNextStartedActivity();
		assertEquals(AppInfoActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/** The user lets the list come to rest with its last row on screen. */
	private void scrollToBottom() {
		// The listener the activity installed is read from the list's private field; reporting
		// SCROLL_STATE_IDLE to it directly stands for the user stopping at the bottom, since the
		// short result list already has its last row on screen.
		AbsListView.OnScrollListener l = ReflectionHelpers.getField(list, "mOnScrollListener");
		l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void hotKeywordsAndTypedSearchesListMatchesWithStateButtons() throws Exception {
		start();
		ViewGroup cloud = search.findViewById(R.id.search_layout);
		assertTrue(Host.waitFor(() -> cloud.getChildCount() > 0, 10000));
		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < cloud.getChildCount(); i++) keys.add(((TextView) cloud.getChildAt(i)).getText().toString());
		// The labels, in order, must equal one of the six HOT lists, so the test passes whichever
		// tag the screen picked.
		assertTrue(keys.toString(), HOT.contains(keys));
		cloud.getChildAt(1).performClick();
		// Clicking the second keyword opens the details screen for the app of that name, carried
		// in the "myapp" extra.
		assertEquals(keys.get(1), ((MyApp) opened().getExtras().get("myapp")).getName());

		// "game" is in the package name of ten apps; the rows replace the cloud.
		type("game", false);
		assertEquals(View.VISIBLE, search.findViewById(R.id.kw_search_loading).getVisibility());
		// Both checks are needed, because the adapter can exist before any row is laid out.
		assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0, 10000));
		assertEquals(10, list.getAdapter().getCount());
		assertEquals(View.GONE, cloud.getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.kw_search_loading).getVisibility());
		assertEquals("三国志霸业", row(0, R.id.kw_seachlistview_itemname));
		assertEquals("下载", row(0, R.id.kw_seachlistview_itemdownload));
		list.getChildAt(0).findViewById(R.id.kw_seachlistview_itemdownload).performClick();
		assertEquals("下载中", row(0, R.id.kw_seachlistview_itemdownload));
		// The service's "over" broadcast turns the row's button to install.
		assertTrue(Host.waitFor(() -> "安装".equals(row(0, R.id.kw_seachlistview_itemdownload)), 15000));

		// The keyboard's search key starts a new search from page 0.
		type("三国", true);
		// The adapter count and the visible child count must both be 2, which shows that the
		// earlier ten "game" rows were replaced rather than appended to.
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2, 10000));
		assertEquals("塔防三国", row(1, R.id.kw_seachlistview_itemname));
		// At the bottom the next page is asked for; it is empty, so the list ends there, without a toast.
		int toasts = ShadowToast.shownToastCount();
		scrollToBottom();
		assertEquals(View.VISIBLE, search.findViewById(R.id.kw_search_loading).getVisibility());
		assertTrue(Host.waitFor(() -> search.findViewById(R.id.kw_search_loading).getVisibility() == View.GONE, 10000));
		scrollToBottom();
		assertEquals(View.VISIBLE, search.findViewById(R.id.kw_search_loading).getVisibility());
		// Only the main looper is advanced here, by one second, and the loading view must already
		// be gone afterwards.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, search.findViewById(R.id.kw_search_loading).getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(toasts, ShadowToast.shownToastCount());

		// Row 1 is the second "三国" match, whose package name is checked below.
		shadowOf(list).performItemClick(1);
		MyApp app = (MyApp) opened().getExtras().get("myapp");
		assertEquals("com.example.game.tafang", app.getPackageName());
	}

	@Test
	public void emptyWordNoMatchAndServerDownToast() throws Exception {
		start();
		type("", false);
		assertEquals(search.getString(R.string.kw_search_edithit), ShadowToast.getTextOfLatestToast());
		type("", true);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(View.GONE, search.findViewById(R.id.kw_search_loading).getVisibility());

		// A new search forgets the rows of the last one: none stays on screen, and the download started
		// there reports to no row.
		type("game", false);
		assertTrue(Host.waitFor(() -> list.getChildCount() > 0, 10000));
		list.getChildAt(0).findViewById(R.id.kw_seachlistview_itemdownload).performClick();
		type("没有这个应用", false);
		String warning = search.getString(R.string.kw_search_warming);
		assertTrue(Host.waitFor(() -> ShadowToast.showedToast(warning), 10000));
		assertEquals(0, list.getChildCount());
		assertTrue(Host.waitFor(() -> Host.service.downloaderList.isEmpty(), 15000));

		Host.serverDown();
		type("三国", false);
		String networkError = search.getString(R.string.kw_shouye_networkerro);
		assertTrue(Host.waitFor(() -> ShadowToast.showedToast(networkError), 10000));
		assertEquals(View.GONE, search.findViewById(R.id.kw_search_loading).getVisibility());
		Host.serverUp();
		type("三国", true);
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 2 && list.getVisibility() == View.VISIBLE, 10000));

		// Leaving the screen unbinds the download service.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
	}
}
