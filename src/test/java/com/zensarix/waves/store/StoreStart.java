package com.zensarix.waves.store;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the store as its users start it, from the launcher intent, against the catalogue stand-in.
 * It lets the splash pass and the first loads finish, saves the main window and the home tab as PNGs under
 * target/ and prints their paths. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StoreStart {
	@Test
	public void start() throws Exception {
		Host.serverUp();
		try {
			Host.device(1L << 30, true);
			// The activity comes from the manifest's launcher filter, so a missing MAIN/LAUNCHER
			// entry fails get(0) here.
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
			launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
			MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			Shouye home = Host.<Shouye>startTab(main).get();
			// The condition is never true, so this always waits the full 8 s for loads; the result
			// is ignored.
			Host.waitFor(() -> false, 8000);
			System.out.println("main window: " + Host.screenshot(main, "main"));
			System.out.println("home tab: " + Host.screenshot(home, "home"));
		} finally {
			// Stops the server even if a screenshot throws.
			Host.serverDown();
		}
	}
}
