/*
 * Checks that MainActivity starts on its home page and that each of the four indicator tabs shows
 * only its own fragment and marks only itself selected. It also checks that each of the five
 * home-grid items starts its matching screen, with the expected "type" extra, and that the screen
 * sets up from that intent. PAGES lists the fragment container ids in indicator order, so index i
 * of PAGES is tab i.
 */
package com.nnk.ka007;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.GridView;

import com.nnk.ka007.activity.FeedbackActivity;
import com.nnk.ka007.activity.HelpCenterActivity;
import com.nnk.ka007.activity.MainActivity;
import com.nnk.ka007.activity.RechargeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final int[] PAGES = { R.id.fragment_home, R.id.fragment_discovery, R.id.fragment_activity,
			R.id.fragment_myinfo };
	private MainActivity activity;

	@Before
	public void setUp() {
		TestEnv.server();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * All four fragments must be found; a missing one would throw on isVisible instead of failing
	 * the assertion.
	 */
	private void assertShown(int which) {
		for (int i = 0; i < PAGES.length; i++) {
			Fragment f = activity.getSupportFragmentManager().findFragmentById(PAGES[i]);
			assertEquals("page " + i, i == which, f.isVisible());
		}
	}

	@Test
	public void startsOnHomeAndTabsSwitchPages() {
		ViewGroup indicator = (ViewGroup) activity.findViewById(R.id.indicator);
		assertEquals(4, indicator.getChildCount());
		// shownText output is matched with contains, so the four tab labels must appear in this
		// order, one per line.
		assertTrue(TestEnv.shownText(indicator).contains("首页\n发现\n订单\n我的"));
		assertShown(0);
		assertTrue(indicator.getChildAt(0).isSelected());
		for (int which : new int[] { 1, 2, 3, 0 }) {
			indicator.getChildAt(which).performClick();
			// The condition is already true; the call only gives the looper a turn before fragment
			// visibility is checked.
			TestEnv.idleUntil(() -> true);
			assertShown(which);
			assertTrue(indicator.getChildAt(which).isSelected());
			// The order 1, 2, 3, 0 means each step also checks the next tab's selection; for
			// example, at step 3 tab 0, which was selected at the start, must now be unselected.
			assertFalse(indicator.getChildAt((which + 1) % 4).isSelected());
		}
	}

	@Test
	public void gridItemsOpenTheirScreens() {
		GridView grid = (GridView) activity.findViewById(R.id.recharge_gridview);
		assertEquals(5, grid.getAdapter().getCount());
		Class<?>[] screens = { RechargeActivity.class, RechargeActivity.class, RechargeActivity.class,
				FeedbackActivity.class, HelpCenterActivity.class };
		// Only the three top-up items carry a type; feedback and help get none, so getStringExtra
		// returns null for them.
		String[] types = { "mob", "flow", "oil", null, null };
		for (int i = 0; i < screens.length; i++) {
			grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertNotNull("item " + i, intent);
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			assertEquals(types[i], intent.getStringExtra("type"));
			// asSubclass turns the Class<?> entry into an Activity class, which buildActivity
			// requires.
			assertNotNull(Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), intent)
					.setup().get());
		}
	}
}
