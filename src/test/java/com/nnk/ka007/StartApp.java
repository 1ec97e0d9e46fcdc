/*
 * Runs MainActivity once against the stub server and prints its visible texts; it asserts nothing,
 * so it fails only on an exception.
 */
package com.nnk.ka007;

import com.nnk.ka007.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (README): does the host's part only. It starts the stub server with its
 * settings, launches MainActivity as Android does and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		TestEnv.server();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The result of idleUntil is ignored, so the screen is printed after about ten seconds
		// even if no rolling banner arrives.
		TestEnv.idleUntil(() -> activity.getRollingBannerCount() > 0);
		System.out.println("===== 屏幕 =====");
		System.out.print(TestEnv.shownText(activity.getWindow().getDecorView()));
		System.out.println("================");
	}
}
