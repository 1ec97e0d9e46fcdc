/*
 * Robolectric tests for the main screen's banners, run against the local test server from TestEnv.
 * They check four things. Banner images are downloaded once, recorded in the banner_sp preferences
 * and cached as files named by the MD5 of the image address. The rolling pager advances one page
 * per tick with its dots. Each banner click opens its web page. With no server, only placeholders
 * appear and clicks do nothing. Waiting is done by polling TestEnv.idleUntil against wall-clock
 * time.
 */
package com.nnk.ka007;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nnk.ka007.activity.GreetingCardActivity;
import com.nnk.ka007.activity.MainActivity;
import com.nnk.ka007.activity.RechargeActivity;
import com.nnk.ka007.tools.MD5;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
	/**
	 * Directory where the app's cached banner files appear under Robolectric.
	 */
	private static final String FILES = "/data/data/com.nnk.ka007/files/";
	/**
	 * Server base from which every image and page address below is built, as img/NAME.jpg and
	 * page/NAME.html.
	 */
	private static final String WAP = "http://203.0.113.10:81/wap_new/";
	/**
	 * The three home page image slots, in banner order.
	 */
	private static final int[] SLOTS = { R.id.activity_img_1, R.id.activity_img_2, R.id.activity_img_3 };

	private static boolean shows(ImageView v, int drawable) {
		// True when the view's drawable was created from the given resource, such as the
		// placeholder.
		return shadowOf(v.getDrawable()).getCreatedFromResId() == drawable;
	}

	/** The cached file the view shows, or null. */
	private static String shownFile(ImageView v) {
		Drawable d = v.getDrawable();
		// Robolectric records the path a bitmap was decoded from, which identifies the cache file.
		// Drawables built from resources give null.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null
				? shadowOf(((BitmapDrawable) d).getBitmap()).getCreatedFromPath() : null;
	}

	private static ImageView discoverBanner(MainActivity a, int i) {
		// i is 1-based: banner 1 is the first child of the discovery image layout.
		return (ImageView) ((ViewGroup) a.findViewById(R.id.img_layout)).getChildAt(i - 1);
	}

	private static void idleMillis(long ms) {
		long end = System.currentTimeMillis() + ms;
		// Lets the main looper and background work run until the wall clock passes the deadline.
		TestEnv.idleUntil(() -> System.currentTimeMillis() >= end);
	}

	/** Checks that the next started screen is the web page of banner name, then closes it with back. */
	private static void assertCardOpened(MainActivity a, String name, String title) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(GreetingCardActivity.class.getName(), intent.getComponent().getClassName());
		GreetingCardActivity card = Robolectric.buildActivity(GreetingCardActivity.class, intent).setup().get();
		assertEquals(title, ((TextView) card.findViewById(R.id.title_text)).getText().toString());
		assertEquals(WAP + "page/" + name + ".html", shadowOf((WebView) card.findViewById(R.id.webview)).getLastLoadedUrl());
		card.findViewById(R.id.back_home).performClick();
		// Back must close the page, not leave it open.
		assertTrue(card.isFinishing());
	}

	@Test
	public void downloadsBannerImagesOnceThenShowsThemFromTheCache() {
		TestEnv.server();
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).create();
		MainActivity a = first.get();
		// Right after create, before start, the slots still show the placeholder.
		assertTrue(shows((ImageView) a.findViewById(R.id.activity_img_2), R.drawable.unloading));
		assertTrue(shows(discoverBanner(a, 1), R.drawable.unloading));
		first.start().postCreate(null).resume().visible();
		// Waits for the last home slot and the last discovery banner; once both show files, all
		// seven are checked below.
		assertTrue(TestEnv.idleUntil(() -> shownFile((ImageView) a.findViewById(R.id.activity_img_3)) != null
				&& shownFile(discoverBanner(a, 4)) != null));
		SharedPreferences sp = a.getSharedPreferences("banner_sp", Context.MODE_PRIVATE);
		List<String> files = new ArrayList<>();
		for (int i = 1; i <= 7; i++) {
			// Maps the seven checks onto three home banners and four discovery banners. Example: i
			// = 5 gives n = 2, the key prefix discover_, the name discover2 and the view
			// discoverBanner(a, 2).
			int n = i <= 3 ? i : i - 3;
			String key = i <= 3 ? "homepage_" : "discover_";
			String name = (i <= 3 ? "home" : "discover") + n;
			// The stored image key is the MD5 of the full image address, and the cache file name
			// is that value plus .JPEG.
			String md5 = MD5.getMessageDigest((WAP + "img/" + name + ".jpg").getBytes());
			assertEquals(md5, sp.getString(key + "image" + n, ""));
			assertEquals(WAP + "page/" + name + ".html", sp.getString(key + "url" + n, ""));
			ImageView v = i <= 3 ? (ImageView) a.findViewById(SLOTS[n - 1]) : discoverBanner(a, n);
			assertEquals(FILES + md5 + ".JPEG", shownFile(v));
			files.add(FILES + md5 + ".JPEG");
		}
		assertEquals("流量充值特惠", sp.getString("homepage_title2", ""));
		assertEquals("新用户首单立减", sp.getString("discover_title4", ""));
		idleMillis(3500); // the pages' own requests for banner data are answered too
		first.pause().stop();

		// A second activity on the same app data must show the cached files during create, before
		// any network work starts.
		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).create();
		MainActivity again = second.get();
		List<ImageView> views = new ArrayList<>();
		List<Drawable> shown = new ArrayList<>();
		for (int i = 1; i <= 7; i++) {
			ImageView v = i <= 3 ? (ImageView) again.findViewById(SLOTS[i - 1]) : discoverBanner(again, i - 3);
			assertEquals(files.get(i - 1), shownFile(v));
			assertTrue(new File(files.get(i - 1)).isFile());
			views.add(v);
			shown.add(v.getDrawable());
		}
		second.start().postCreate(null).resume().visible();
		// Three rolling banners in the pager show that the new banner data has arrived.
		assertTrue(TestEnv.idleUntil(() -> again.getRollingBannerCount() == 3));
		idleMillis(1000); // a new download would replace the image shown
		for (int i = 0; i < 7; i++) {
			// The same drawable objects show that the new data did not trigger a fresh download of
			// unchanged images.
			assertSame(shown.get(i), views.get(i).getDrawable());
		}
		// the same banners fetched again keep their cached files
		again.loadBanner(1, again.getHomePageBanner(2));
		again.loadBanner(2, again.getDiscoverPageBanner(2));
		// Fetching banner 2 of each page again replaces its drawable, yet the cached files must
		// still exist afterwards.
		assertTrue(TestEnv.idleUntil(() -> views.get(1).getDrawable() != shown.get(1)
				&& views.get(4).getDrawable() != shown.get(4)));
		assertTrue(new File(files.get(1)).isFile());
		assertTrue(new File(files.get(4)).isFile());
	}

	@Test
	public void rollingBannerAdvancesThroughEveryBannerInOrderWithItsDot() {
		TestEnv.server();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		ViewPager vp = (ViewPager) a.findViewById(R.id.vp);
		View[] dots = { a.findViewById(R.id.v_dot0), a.findViewById(R.id.v_dot1), a.findViewById(R.id.v_dot2),
				a.findViewById(R.id.v_dot3), a.findViewById(R.id.v_dot4) };
		idleMillis(4000); // banner data asked for by MainActivity, the home page (1.5 s) and the discovery page (3 s)
		PagerAdapter before = vp.getAdapter();
		// Keeping the old adapter before the request means a changed adapter object proves the new
		// reply was applied.
		a.requestImgUrl(); // once more, as the pages do
		assertTrue(TestEnv.idleUntil(() -> vp.getAdapter() != before));
		assertEquals(3, vp.getAdapter().getCount());
		for (int i = 0; i < 5; i++) {
			// With three banners, dots 0 to 2 are visible and dots 3 and 4 are gone.
			assertEquals("dot " + i, i < 3 ? View.VISIBLE : View.GONE, dots[i].getVisibility());
		}
		List<Integer> pages = new ArrayList<>();
		List<Long> times = new ArrayList<>();
		assertTrue(TestEnv.idleUntil(() -> {
			int page = vp.getCurrentItem();
			for (int i = 0; i < 3; i++) {
				// On every poll, exactly the dot of the current page has the focused background.
				assertEquals("dot " + i + " on page " + page, i == page,
						shadowOf(dots[i].getBackground()).getCreatedFromResId() == R.drawable.dot_focused);
			}
			// Records a page and its time only when the page changes, until four consecutive pages
			// have been seen.
			if (pages.isEmpty() || pages.get(pages.size() - 1) != page) {
				pages.add(page);
				times.add(System.currentTimeMillis());
			}
			return pages.size() == 4;
		}));
		for (int i = 1; i < 4; i++) {
			// Each step moves one page forward and wraps around, for example 1, 2, 0, 1.
			assertEquals(pages.toString(), (pages.get(i - 1) + 1) % 3, (int) pages.get(i));
			long shown = times.get(i) - times.get(i - 1); // one tick of 3 s each
			// The first recorded page was caught part way through its tick, so only the later
			// intervals are timed.
			assertTrue(pages + " page " + pages.get(i - 1) + " shown " + shown + " ms", i == 1 || shown > 2000 && shown < 4000);
		}
		c.pause().stop(); // another screen covers the main screen and goes away again
		// After the screen returns to the foreground, the pager must start moving again.
		c.restart().start().resume();
		int page = vp.getCurrentItem();
		assertTrue(TestEnv.idleUntil(() -> vp.getCurrentItem() != page));
		for (int i = 4; i <= 6; i++) { // six rolling banners: the five dots take the first five
			// Each added line is one more rolling banner in the server's data.
			TestEnv.server().add("banner|rolling|rolling" + i + "|banner " + i);
		}
		PagerAdapter three = vp.getAdapter();
		a.requestImgUrl();
		assertTrue(TestEnv.idleUntil(() -> vp.getAdapter() != three));
		// Six banners give five pages, one per dot.
		assertEquals(5, vp.getAdapter().getCount());
		assertEquals(View.VISIBLE, dots[4].getVisibility());
		c.pause().stop();
		TestEnv.stopServer();
	}

	@Test
	public void clicksOnBannersOpenTheirPages() {
		TestEnv.server();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager vp = (ViewPager) a.findViewById(R.id.vp);
		// More than one pager child means the rolling banners have been built.
		assertTrue(TestEnv.idleUntil(() -> vp.getChildCount() > 1));
		vp.setCurrentItem(1); // swiped to the second banner, the pager's second child
		vp.getChildAt(1).performClick();
		assertCardOpened(a, "rolling2", "微信支付 安全快捷");
		SharedPreferences sp = a.getSharedPreferences("banner_sp", Context.MODE_PRIVATE);
		assertTrue(TestEnv.idleUntil(() -> sp.getString("homepage_url2", "").length() > 0
				&& sp.getString("homepage_url3", "").length() > 0 && sp.getString("discover_url2", "").length() > 0));
		a.findViewById(R.id.activity_img_2).performClick();
		assertCardOpened(a, "home2", "流量充值特惠");
		a.findViewById(R.id.activity_img_3).performClick();
		assertCardOpened(a, "home3", "话费充值特惠");
		((ViewGroup) a.findViewById(R.id.indicator)).getChildAt(1).performClick();
		discoverBanner(a, 2).performClick();
		assertCardOpened(a, "discover2", "加油卡充值九折");
		// Home slot 1 opens the recharge screen with type oil instead of a web page.
		a.findViewById(R.id.activity_img_1).performClick();
		Intent oil = shadowOf(a).getNextStartedActivity();
		assertEquals(RechargeActivity.class.getName(), oil.getComponent().getClassName());
		assertEquals("oil", oil.getStringExtra("type"));
	}

	@Test
	public void withTheServerStoppedShowsPlaceholdersAndIgnoresClicks() {
		TestEnv.server();
		// Starting and then stopping leaves no server to answer, so every banner request fails.
		TestEnv.stopServer();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleMillis(3500); // the requests of MainActivity and both pages fail
		for (int id : SLOTS) {
			assertTrue(shows((ImageView) a.findViewById(id), R.drawable.unloading));
		}
		for (int i = 1; i <= 4; i++) {
			assertTrue(shows(discoverBanner(a, i), R.drawable.unloading));
		}
		// With no data, there is no pager adapter and the first dot stays hidden.
		assertNull(((ViewPager) a.findViewById(R.id.vp)).getAdapter());
		assertEquals(View.GONE, a.findViewById(R.id.v_dot0).getVisibility());
		a.findViewById(R.id.activity_img_2).performClick();
		discoverBanner(a, 1).performClick();
		// Clicks on placeholders start nothing and leave the activity running.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
	}
}
