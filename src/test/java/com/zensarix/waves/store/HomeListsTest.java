package com.zensarix.waves.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talsaren.store.R;

import java.time.Duration;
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

/** The tag list (ShouyeIndex) opened from a home tag; the featured tab (FiveActivity). */
@RunWith(RobolectricTestRunner.class)
public class HomeListsTest {
	@Before
	public void setUp() throws Exception {
		Host.serverUp();
		Host.device(1L << 30, false);
	}

	@After
	public void tearDown() {
		Host.serverDown();
	}

	/** The tag list of the home tab's first tag, "人气网游" (apps 1, 2, 6, 12), loaded. */
	static ShouyeIndex openFirstTag() throws Exception {
		Shouye home = ShouyeTest.startHome();
		assertTrue(Host.waitFor(() -> ShouyeTest.loaded(home), 15000));
		// clickStarts gives the intent the tag click starts, and the list screen is built from it.
		Intent intent = ShouyeTest.clickStarts(home, ((ViewGroup) home.findViewById(R.id.kw_shouye_tags)).getChildAt(0));
		ShouyeIndex list = Robolectric.buildActivity(ShouyeIndex.class, intent).setup().get();
		assertTrue(Host.waitFor(() -> listView(list).getChildCount() == 4, 15000));
		return list;
	}

	static ListView listView(ShouyeIndex list) {
		return (ListView) list.findViewById(R.id.kw_shouye_index_listview);
	}

	static TextView hint(ShouyeIndex list) {
		return (TextView) list.findViewById(R.id.kw_shouye_index_loading);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The list comes to rest with its last row on screen. */
	static void scrollEnd(ListView listView) {
		shadowOf(listView).getOnScrollListener().onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void tagListShowsTheTagsAppsWithStateButtonsPagesSearchesAndGoesBack() throws Exception {
		ShouyeIndex list = openFirstTag();
		assertEquals("人气网游", ((TextView) list.findViewById(R.id.kw_indext_title)).getText().toString());
		assertEquals(View.GONE, list.findViewById(R.id.kw_fullscreen_loading).getVisibility());
		ListView listView = listView(list);
		String[] names = { "三国志霸业", "仙剑情缘", "武林风云", "空战英雄" };
		for (int i = 0; i < 4; i++)
			assertEquals(names[i], text(listView.getChildAt(i), R.id.kw_shouyeindex_itemname));

		// State button: download; the service's download ends and its OVER broadcast turns the row to "install".
		TextView button = (TextView) listView.getChildAt(2).findViewById(R.id.kw_shouyeindex_itemdownload);
		assertEquals(list.getString(R.string.kw_state_download), button.getText().toString());
		button.performClick();
		assertEquals(list.getString(R.string.kw_state_downloading), button.getText().toString());
		// Row 2 is app 6, in the tag's order 1, 2, 6, 12.
		assertTrue(Host.service.isInDownLoadManager(6));
		assertTrue(Host.waitFor(() -> list.getString(R.string.kw_state_install).equals(button.getText().toString()), 10000));

		// Paging: the end asks for page 1, which is empty; the end then hints "no more" for a second.
		scrollEnd(listView);
		assertEquals(View.VISIBLE, hint(list).getVisibility());
		assertTrue(Host.waitFor(() -> hint(list).getVisibility() == View.GONE, 10000));
		// Still four rows, because page 1 was empty.
		assertEquals(4, listView.getAdapter().getCount());
		scrollEnd(listView);
		assertEquals(View.VISIBLE, hint(list).getVisibility());
		assertEquals(list.getString(R.string.kw_shouye_nomore), hint(list).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, hint(list).getVisibility());

		// A row opens its details; search opens the search screen; back leaves.
		listView.performItemClick(listView.getChildAt(3), 3, 0);
		// Row 3 opens app 12.
		assertEquals(12, ShouyeTest.appId(shadowOf(list).getNextStartedActivity()));
		list.findViewById(R.id.kw_indext_serach).performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		list.findViewById(R.id.kw_indext_back).performClick();
		assertTrue(list.isFinishing());
	}

	@Test
	public void tagListPageFailureIsANetworkErrorNotTheEnd() throws Exception {
		ShouyeIndex list = openFirstTag();
		ListView listView = listView(list);
		Host.serverDown();
		scrollEnd(listView);
		// A failed page toasts a network error and leaves the next end free to ask again.
		assertTrue(Host.waitFor(() -> list.getString(R.string.kw_shouye_networkerro).equals(ShadowToast.getTextOfLatestToast()), 10000));

		// Once the server is back, the end loads again (the empty page 1) and only then shows "no more".
		Host.serverUp();
		scrollEnd(listView);
		assertTrue(Host.waitFor(() -> hint(list).getVisibility() == View.GONE, 10000));
		assertEquals(4, listView.getAdapter().getCount());
		scrollEnd(listView);
		assertEquals(View.VISIBLE, hint(list).getVisibility());
		assertEquals(list.getString(R.string.kw_shouye_nomore), hint(list).getText().toString());
	}

	@Test
	public void closingTheTagListUnbindsTheDownloadService() {
		// Opened straight with the "flagIndex" extra, without the home tab.
		ActivityController<ShouyeIndex> list = Robolectric.buildActivity(ShouyeIndex.class,
				new Intent().putExtra("flagIndex", "人气网游")).setup();
		assertTrue(Host.waitFor(() -> listView(list.get()).getChildCount() == 4, 15000));
		list.pause().stop().destroy();
		// No service connection of the whole application may remain bound.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
	}

	/** The featured tab as the launcher start shows it (splash passed), not yet loaded. */
	static FiveActivity featuredTab() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// Three seconds of main-looper time pass the splash before the tab is pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		main.findViewById(R.id.tab_item_4).performClick();
		return Host.<FiveActivity>startTab(main).get();
	}

	@Test
	public void featuredTabShowsGameBannersAdImagesAndPagedGameList() throws Exception {
		FiveActivity five = featuredTab();
		ListView listView = (ListView) five.findViewById(R.id.kw_five_listview);
		ViewPager pager = (ViewPager) five.findViewById(R.id.kw_five_adv);
		ViewGroup dots = (ViewGroup) five.findViewById(R.id.kw_five_advpoint);
		assertTrue(Host.waitFor(() -> listView.getChildCount() == 10 && dots.getChildCount() > 0, 15000));
		assertEquals(View.GONE, five.findViewById(R.id.kw_five_loadingappinfo).getVisibility());
		assertEquals("三国志霸业", text(listView.getChildAt(0), R.id.kw_shouyeindex_itemname));
		assertEquals("空战英雄", text(listView.getChildAt(9), R.id.kw_shouyeindex_itemname));

		// Game banners 8, 6, 2, 12, 4: the pager shows the first three, the two ad images the last two.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, dots.getChildCount());
		assertEquals(4, ShouyeTest.appId(ShouyeTest.clickStarts(five, five.findViewById(R.id.kw_five_adv1))));
		assertEquals(12, ShouyeTest.appId(ShouyeTest.clickStarts(five, five.findViewById(R.id.kw_five_adv2))));
		View page = pager.getChildAt(0);
		int[] pagerApps = { 8, 6, 2 };
		// ViewPager children are not kept in position order, so the index comes from the offset. A
		// page at left 2 × width is position 2.
		int position = page.getLeft() / pager.getWidth();
		assertEquals(pagerApps[position], ShouyeTest.appId(ShouyeTest.clickStarts(five, page)));
		listView.performItemClick(listView.getChildAt(1), 1, 0);
		assertEquals(2, ShouyeTest.appId(shadowOf(five).getNextStartedActivity()));

		// The list pages: page 1 is empty, then the end shows "no more".
		ScrollView scroll = (ScrollView) five.findViewById(R.id.kw_five_scro);
		TextView hint = (TextView) five.findViewById(R.id.kw_five_loading);
		ShouyeTest.touchEnd(scroll);
		assertEquals(five.getString(R.string.kw_shouye_loading), hint.getText().toString());
		assertTrue(Host.waitFor(() -> hint.getVisibility() == View.GONE, 10000));
		ShouyeTest.touchEnd(scroll);
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals(five.getString(R.string.kw_shouye_nomore), hint.getText().toString());
		assertEquals(10, listView.getAdapter().getCount());

		// The carousel turns over its three pages and wraps from the last straight to the first.
		assertTrue(Host.waitFor(() -> pager.getCurrentItem() == 2, 10000));
		// From the last page the carousel goes straight to 0 within 4.5 s.
		assertTrue(Host.waitFor(() -> pager.getCurrentItem() == 0, 4500));
	}

	@Test
	public void featuredTabWithOneBannerShowsNoAdImagesAndTheirTapsDoNothing() throws Exception {
		List<?> banners = ReflectionHelpers.getField(Host.server, "banners");
		banners.subList(4, 8).clear(); // of the five "game" banners only the last (app 4) is served
		FiveActivity five = featuredTab();
		// Tapped before the ads have loaded, and again after: nothing opens.
		five.findViewById(R.id.kw_five_adv1).performClick();
		five.findViewById(R.id.kw_five_adv2).performClick();
		ListView listView = (ListView) five.findViewById(R.id.kw_five_listview);
		// adViewpagerItems set marks the banner load as done.
		assertTrue(Host.waitFor(() -> listView.getChildCount() == 10 && five.adViewpagerItems != null, 15000));
		shadowOf(Looper.getMainLooper()).idle();
		// A single banner makes no dots.
		assertEquals(0, ((ViewGroup) five.findViewById(R.id.kw_five_advpoint)).getChildCount());
		five.findViewById(R.id.kw_five_adv1).performClick();
		five.findViewById(R.id.kw_five_adv2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(five).getNextStartedActivity());
	}
}
