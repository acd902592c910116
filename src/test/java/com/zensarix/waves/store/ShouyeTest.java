package com.zensarix.waves.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.store.kwappmodel.MyApp;
import com.talsaren.store.R;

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

/** The home tab (Shouye) against the catalogue stand-in (8 "recommend" apps, 4 banners, "required" first is app 2). */
@RunWith(RobolectricTestRunner.class)
public class ShouyeTest {
	/**
	 * Banner i opens the app with id BANNER_APPS[i], so the order matters.
	 */
	static final int[] BANNER_APPS = { 3, 5, 1, 7 };

	@Before
	public void setUp() throws Exception {
		Host.serverUp();
		Host.device(1L << 30, false);
	}

	@After
	public void tearDown() {
		Host.serverDown();
	}

	/** The home tab as the launcher start shows it (splash passed), not yet loaded. */
	static Shouye startHome() throws Exception {
		return homeController().get();
	}

	static ActivityController<Shouye> homeController() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return Host.startTab(main);
	}

	static boolean loaded(Shouye home) {
		// All three must hold: eight grid items, at least one banner page, and the daily pick
		// shown.
		return grid(home).getChildCount() == 8 && pager(home).getChildCount() > 0
				&& home.findViewById(R.id.kw_shouye_everydayrecomendll).getVisibility() == View.VISIBLE;
	}

	static ViewGroup grid(Shouye home) {
		return (ViewGroup) home.findViewById(R.id.kw_shouye_gridview);
	}

	static ViewPager pager(Shouye home) {
		return (ViewPager) home.findViewById(R.id.kw_shouye_adv);
	}

	static TextView loadingText(Shouye home) {
		return (TextView) home.findViewById(R.id.kw_shouye_loading);
	}

	static int bg(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/** Scrolls to the end of the home page and lifts the finger there. */
	static void touchEnd(ScrollView scroll) {
		// Scrolls as far as the content's height; ScrollView stops at its end. The end check runs
		// on the finger lifting, so ACTION_UP is sent.
		scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight());
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** Clicks the view and returns the activity intent the click starts (waiting for a background fetch). */
	static Intent clickStarts(Activity activity, View view) {
		// Drains starts recorded earlier, so the wait below sees only this click's start.
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
		view.performClick();
		Intent[] started = new Intent[1];
		// A one-slot array because a lambda cannot assign a local variable.
		assertTrue(Host.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000));
		return started[0];
	}

	static int appId(Intent details) {
		assertEquals(AppInfoActivity.class.getName(), details.getComponent().getClassName());
		return ((MyApp) details.getSerializableExtra("myapp")).getId();
	}

	static int dotSelected(Shouye home) {
		ViewGroup dots = (ViewGroup) home.findViewById(R.id.kw_shouye_advpoint);
		int selected = -1;
		for (int i = 0; i < dots.getChildCount(); i++)
			if (bg(dots.getChildAt(i)) == R.drawable.kw_shoueadvpoint_select) {
				// Fails if more than one dot shows as selected; -1 is returned when none is.
				assertEquals(-1, selected);
				selected = i;
			}
		return selected;
	}

	@Test
	public void homeTabBannersTagsDailyPickGridPagingAndBack() throws Exception {
		Shouye home = startHome();
		assertTrue(Host.waitFor(() -> loaded(home), 15000));
		assertEquals(View.GONE, home.findViewById(R.id.kw_shouye_loadingappinfo).getVisibility());
		assertEquals(View.GONE, loadingText(home).getVisibility());
		assertEquals("仙剑情缘", ((TextView) home.findViewById(R.id.kw_shouye_everydayname)).getText().toString());
		View first = grid(home).getChildAt(0);
		assertEquals("三国志霸业", ((TextView) first.findViewById(R.id.kw_shouye_gridviewname)).getText().toString());
		assertEquals(R.drawable.download, bg(first.findViewById(R.id.kw_shouye_gridviewdownload)));

		// Banners: one dot per banner; a tap fetches the banner's app by id and opens its details.
		ViewPager pager = pager(home);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(4, ((ViewGroup) home.findViewById(R.id.kw_shouye_advpoint)).getChildCount());
		View page = pager.getChildAt(0);
		// ViewPager lays pages side by side at multiples of its width, so child 0 need not be item
		// 0; a left of 720 in a 360-wide pager is banner 2.
		int position = page.getLeft() / pager.getWidth();
		Intent details = clickStarts(home, page);
		assertEquals(BANNER_APPS[position], appId(details));
		assertTrue(((MyApp) details.getSerializableExtra("myapp")).getDescription().length() > 0);

		// The six tags open the tag list with the tag and its title.
		ViewGroup tags = (ViewGroup) home.findViewById(R.id.kw_shouye_tags);
		assertEquals(View.VISIBLE, tags.getVisibility());
		String[] tagNames = { "人气网游", "全球流行", "苹果移植", "美女最爱", "平板可玩", "动态壁纸" };
		int[] titles = { R.string.kw_shouye_tag1, R.string.kw_shouye_tag2, R.string.kw_shouye_tag3,
				R.string.kw_shouye_tag4, R.string.kw_shouye_tag5, R.string.kw_shouye_tag6 };
		assertEquals(6, tags.getChildCount());
		for (int i = 0; i < 6; i++) {
			Intent tag = clickStarts(home, tags.getChildAt(i));
			assertEquals(ShouyeIndex.class.getName(), tag.getComponent().getClassName());
			assertEquals(tagNames[i], tag.getStringExtra("flagIndex"));
			assertEquals(titles[i], tag.getIntExtra("tagname", 0));
		}
		// All six fit in the row by scrolling it sideways: the row is as wide as its tags.
		assertTrue(tags.getWidth() >= 6 * tags.getChildAt(0).getWidth());

		// Daily pick and a grid item open their details.
		assertEquals(2, appId(clickStarts(home, home.findViewById(R.id.kw_shouye_everydayrecomendll))));
		// No wait: the details come from the grid's own data, so the start is recorded at once.
		home.gridView.performItemClick(grid(home).getChildAt(3), 3, 3);
		assertEquals(4, appId(shadowOf(home).getNextStartedActivity()));

		// Paging: the end asks for page 1 (empty: 8 apps < 30), then the end shows "no more".
		ScrollView scroll = (ScrollView) home.findViewById(R.id.shouye_tabe_scro);
		touchEnd(scroll);
		assertEquals(View.VISIBLE, loadingText(home).getVisibility());
		assertEquals(home.getString(R.string.kw_shouye_loading), loadingText(home).getText().toString());
		assertTrue(Host.waitFor(() -> loadingText(home).getVisibility() == View.GONE, 10000));
		// The empty page adds nothing to the eight items.
		assertEquals(8, grid(home).getChildCount());
		touchEnd(scroll);
		assertEquals(View.VISIBLE, loadingText(home).getVisibility());
		assertEquals(home.getString(R.string.kw_shouye_nomore), loadingText(home).getText().toString());

		// The carousel advances every 3 s with its dot, and wraps from the last banner straight to the first.
		assertTrue(Host.waitFor(() -> pager.getCurrentItem() == 3, 15000));
		assertEquals(3, dotSelected(home));
		assertTrue(Host.waitFor(() -> pager.getCurrentItem() == 0, 4500));
		assertEquals(0, dotSelected(home));

		// Back twice leaves; the first press only hints.
		home.onBackPressed();
		assertEquals(home.getString(R.string.kw_tab_back), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void leavingTheHomeTabUnbindsTheDownloadService() throws Exception {
		ActivityController<Shouye> home = homeController();
		assertTrue(Host.waitFor(() -> loaded(home.get()), 15000));
		home.pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void twoGridDownloadsKeepTheirOwnButtons() throws Exception {
		Shouye home = startHome();
		assertTrue(Host.waitFor(() -> loaded(home), 15000));
		// With the server gone no download can finish, so each button stays where its clicks put it.
		Host.serverDown();
		View app2 = grid(home).getChildAt(1).findViewById(R.id.kw_shouye_gridviewdownload);
		View app3 = grid(home).getChildAt(2).findViewById(R.id.kw_shouye_gridviewdownload);
		app2.performClick();
		assertEquals(R.drawable.downloading, bg(app2));
		// Runs the START broadcast before the next click, so the buttons are checked after each
		// delivery.
		shadowOf(Looper.getMainLooper()).idle();
		app3.performClick();
		assertEquals(R.drawable.downloading, bg(app3));
		shadowOf(Looper.getMainLooper()).idle();
		// A second click on a running download pauses it.
		app3.performClick();
		assertEquals(R.drawable.continiu, bg(app3));
		assertTrue(Host.service.isInDownLoadManager(2) && Host.service.isInDownLoadManager(3));
		shadowOf(Looper.getMainLooper()).idle();
		// The START (2, 3) and STORP (3) broadcasts reach the rows of their own apps.
		assertEquals(R.drawable.downloading, bg(app2));
		assertEquals(R.drawable.continiu, bg(app3));
	}

	@Test
	public void serverDownShowsRefreshAndTheEndReloadsOnceUp() throws Exception {
		Host.serverDown();
		Shouye home = startHome();
		String refresh = home.getString(R.string.kw_shouye_refresh);
		assertTrue(Host.waitFor(() -> refresh.equals(loadingText(home).getText().toString())
				&& home.findViewById(R.id.kw_shouye_loadingappinfo).getVisibility() == View.GONE, 15000));
		assertTrue(ShadowToast.showedToast(home.getString(R.string.kw_shouye_networkerro)));
		// After a failed first load the grid never gets an adapter.
		assertNull(home.gridView.getAdapter());
		assertEquals(View.GONE, home.findViewById(R.id.kw_shouye_everydayrecomendll).getVisibility());

		Host.serverUp();
		// Touching the end after a failed first load reloads the whole page, not just the next
		// page.
		touchEnd((ScrollView) home.findViewById(R.id.shouye_tabe_scro));
		assertTrue(Host.waitFor(() -> loaded(home), 15000));
		assertEquals(4, ((ViewGroup) home.findViewById(R.id.kw_shouye_advpoint)).getChildCount());
		assertEquals(View.GONE, loadingText(home).getVisibility());
	}
}
