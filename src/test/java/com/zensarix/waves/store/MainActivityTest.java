/*
 * Starts MainActivity from the launcher intent and checks the splash view, the single shortcut
 * broadcast, the tab buttons and the two header buttons. Before each test, the catalogue server is
 * started and Host.device sets up 1 GiB free with Wi-Fi off. After each test, the server is
 * stopped. Host.startTab turns the current tab's intent into a started activity, so the test can
 * check which screen class is behind each tab.
 */
package com.zensarix.waves.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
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

/** The start from the launcher, splash, tabs and the first-start shortcut. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Before
	public void setUp() throws Exception {
		Host.serverUp();
		// 1L << 30 is 1,073,741,824 bytes, which Host.device registers as 262,144 free blocks of
		// 4096 bytes. Wi-Fi is off.
		Host.device(1L << 30, false);
	}

	@After
	public void tearDown() {
		// serverUp only starts a server while the field is null, so clearing it here lets the next
		// setUp start a new one.
		Host.serverDown();
	}

	/**
	 * Counts only broadcasts with the launcher's install-shortcut action and ignores all other
	 * broadcasts the application has sent during this test.
	 */
	private int shortcuts() {
		int n = 0;
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (Intent i : sent)
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) n++;
		return n;
	}

	@Test
	public void launcherStartShowsSplashThenTabs() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.welcom_bc).getVisibility());
		// Before this point the splash is visible. Moving the main looper's clock 3 seconds runs
		// the delayed step that hides it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.GONE, main.findViewById(R.id.welcom_bc).getVisibility());

		assertEquals(1, shortcuts());
		Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
		// A second start from the same launcher intent must not send another shortcut, so the
		// count stays at 1.
		Robolectric.buildActivity(MainActivity.class, launcher).setup();
		assertEquals(1, shortcuts());

		assertEquals("tuijian", main.getTabHost().getCurrentTabTag());
		assertTrue(Host.startTab(main).get() instanceof Shouye);
		// The four arrays are parallel, so index i pairs a button with its tag, title and screen
		// class. The order ends on tab_item_1, so the last click returns to the tab shown at start
		// after leaving it.
		int[] buttons = { R.id.tab_item_2, R.id.tab_item_3, R.id.tab_item_4, R.id.tab_item_5, R.id.tab_item_1 };
		String[] tags = { "fenlei", "paihang", "jingxuan", "guanli", "tuijian" };
		int[] titles = { R.string.kw_tab_fenlei, R.string.kw_tab_paihang, R.string.kw_tab_jingxuan,
				R.string.kw_tab_guanli, R.string.kw_tab_tuijian };
		Class<?>[] screens = { Fenlei.class, Paihang.class, FiveActivity.class, Guanli.class, Shouye.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(tags[i], main.getTabHost().getCurrentTabTag());
			assertEquals(main.getString(titles[i]), ((TextView) main.findViewById(R.id.main_title)).getText().toString());
			assertTrue(screens[i].isInstance(Host.startTab(main).get()));
		}
		// getNextStartedActivity removes the intent it returns, so each check sees only the
		// activity started by the click just before it.
		main.findViewById(R.id.iv_search).performClick();
		assertEquals(SearchActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.kw_mysetings).performClick();
		assertEquals(MySettingActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
