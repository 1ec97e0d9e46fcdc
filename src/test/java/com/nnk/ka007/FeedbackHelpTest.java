/*
 * Robolectric tests drive the feedback and help-center screens reached from the home grid of a
 * MainActivity that setUp builds fresh after TestEnv.server(). Helpers tap a grid item and build
 * the target activity from the intent that tap started. Expected titles and answers are read
 * straight from the questions.txt asset, and what a list really shows is read through its adapter.
 * Feedback tests fill both text fields, tap the submit button in the included bar, and wait for
 * the progress layout to hide before checking the toast. Help-center tests compare each list with
 * the asset rows and page through the load-more footers by calling each list's scroll listener
 * directly.
 */
package com.nnk.ka007;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nnk.ka007.activity.FeedbackActivity;
import com.nnk.ka007.activity.HelpCenterActivity;
import com.nnk.ka007.activity.MainActivity;
import com.nnk.ka007.activity.SolutionDetailActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FeedbackHelpTest {
	/**
	 * Rebuilt before every test, so its queue of started activities begins empty and openFromGrid
	 * pops exactly the intent its own tap produced.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		// Runs before the activity is built, so the server is already started when the screens are
		// opened.
		TestEnv.server();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Opens the home grid's item (3 feedback, 4 help center) as a user taps it. */
	private <T extends Activity> T openFromGrid(int item, Class<T> cls) {
		GridView grid = (GridView) main.findViewById(R.id.recharge_gridview);
		// The view comes from the adapter and the position and id are both item, which is all the
		// grid's item listener needs to react as it would to a tap.
		grid.performItemClick(grid.getAdapter().getView(item, null, grid), item, item);
		// getNextStartedActivity pops the intent, so each call consumes one started screen;
		// building from that intent hands its extras to the new activity.
		return Robolectric.buildActivity(cls, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Titles (or answers) of a category as the data file lists them. */
	private static List<String> rows(int category, int column) throws Exception {
		List<String> out = new ArrayList<String>();
		// The path is relative to the working directory, so the tests must run from the module
		// root. Lines are tab-separated: column 0 is the category name, 1 the title and 2 the
		// answer. A matching line with too few tabs would throw on f[column].
		for (String line : Files.readAllLines(Paths.get("src/main/assets/questions.txt"))) {
			String[] f = line.split("\t");
			// The category is matched against the string resource's text, so the asset and
			// strings.xml must spell it identically.
			if (f[0].equals(str(category))) {
				out.add(f[column]);
			}
		}
		return out;
	}

	private static List<String> shown(ListView list) {
		ListAdapter a = list.getAdapter();
		// A ListView with a header or footer returns a HeaderViewListAdapter whose count includes
		// those views; unwrapping it leaves only the data rows, so the load-more footer is never
		// counted as a title.
		if (a instanceof HeaderViewListAdapter) {
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		}
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			// The help lists' adapters hold plain title strings, so the cast holds for them.
			out.add((String) a.getItem(i));
		}
		return out;
	}

	private static void submit(FeedbackActivity a, String content, String contact) {
		((EditText) a.findViewById(R.id.suggestion_text)).setText(content);
		((EditText) a.findViewById(R.id.contact_text)).setText(contact);
		// The submit button is looked up inside the included bar, not on the activity itself.
		a.findViewById(R.id.include).findViewById(R.id.submit_btn).performClick();
	}

	@Test
	public void feedbackWithChosenTypeIsSentAndSwipeCloses() {
		FeedbackActivity a = openFromGrid(3, FeedbackActivity.class);
		// Opens the type popup; b1 starts checked as the default type.
		a.findViewById(R.id.recharge_sug_btn).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		View v = pop.getContentView();
		assertTrue(((RadioButton) v.findViewById(R.id.b1)).isChecked());
		// Tapping b3 updates current_sug at once, before select_ok is pressed.
		v.findViewById(R.id.b3).performClick();
		assertEquals(str(R.string.recharge_suggestion), text(a, R.id.current_sug));
		v.findViewById(R.id.select_ok).performClick();
		assertFalse(pop.isShowing());
		// Reopening the popup shows b3 still checked, so the chosen type outlasts the popup that
		// set it.
		a.findViewById(R.id.recharge_sug_btn).performClick();
		pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(((RadioButton) pop.getContentView().findViewById(R.id.b3)).isChecked());
		pop.dismiss();

		submit(a, "希望增加支付宝支付", "13800138000");
		View circle = a.findViewById(R.id.progress_circle_layout);
		// The circle is visible right after submit while the request is out; it turns GONE once
		// the answer has been handled.
		assertEquals(View.VISIBLE, circle.getVisibility());
		assertTrue(TestEnv.idleUntil(() -> circle.getVisibility() == View.GONE));
		assertEquals(str(R.string.tip_submit_success), ShadowToast.getTextOfLatestToast());

		// A rightward swipe along y 300: down at x 20, move to 150, up at 300, which is 280 pixels
		// in 40 ms; this gesture alone finishes the activity.
		long t = SystemClock.uptimeMillis();
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 300, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 300, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 300, 0));
		assertTrue(a.isFinishing());
	}

	@Test
	public void feedbackInputChecksShowTheirToastAndSendNothing() {
		FeedbackActivity a = openFromGrid(3, FeedbackActivity.class);
		View circle = a.findViewById(R.id.progress_circle_layout);
		// Each case holds content, contact and the expected toast: empty content, empty contact, a
		// five-digit number, and an e-mail address without a dot in its domain. The contact also
		// serves as the assertion message.
		String[][] cases = { { "", "13800138000", str(R.string.tip_content_null) },
				{ "充值很快", "", str(R.string.tip_contact_null) },
				{ "充值很快", "12345", str(R.string.tip_mailormob_error) },
				{ "充值很快", "user@mail", str(R.string.tip_mailormob_error) } };
		for (String[] c : cases) {
			submit(a, c[0], c[1]);
			assertEquals(c[1], c[2], ShadowToast.getTextOfLatestToast());
			// The circle staying GONE shows that the check stopped the request before it was sent.
			assertEquals(c[1], View.GONE, circle.getVisibility());
		}
		// blank content passes the app's check (an e-mail contact is fine), the server answers code 0
		submit(a, " ", "user@mail.com");
		assertEquals(View.VISIBLE, circle.getVisibility());
		assertTrue(TestEnv.idleUntil(() -> circle.getVisibility() == View.GONE));
		assertEquals(str(R.string.tip_submit_failed), ShadowToast.getTextOfLatestToast());
	}

	private static void scroll(ListView list, int first, int visible, int state) {
		// ListView exposes no getter for its scroll listener, so the private mOnScrollListener
		// field is read by reflection and called directly instead of scrolling the view.
		AbsListView.OnScrollListener l = ReflectionHelpers.getField(list, "mOnScrollListener");
		// The total is taken from the list's own adapter, so it includes the footer view.
		l.onScroll(list, first, visible, list.getAdapter().getCount());
		l.onScrollStateChanged(list, state);
		// Work the listener posted to the main looper runs here, before the footer is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void loadMore(Button btn) {
		btn.performClick();
		// The loading text is shown the moment the button is tapped; advancing the main looper's
		// clock by one second lets the delayed load finish.
		assertEquals("数据加载中", btn.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void helpCenterListsAndLoadMore() throws Exception {
		HelpCenterActivity a = openFromGrid(4, HelpCenterActivity.class);
		int[] lists = { R.id.pay_way_list, R.id.pay_refund_question_list, R.id.recharege_check_list,
				R.id.receipt_problem_list, R.id.other_question_list };
		int[] cats = { R.string.phone_recharge_introduce, R.string.pay_and_refund, R.string.recharge_check,
				R.string.receipt_problem, R.string.other_question };
		for (int i = 0; i < lists.length; i++) {
			// Each list starts with exactly the first three titles of its category.
			assertEquals(rows(cats[i], 1).subList(0, 3), shown((ListView) a.findViewById(lists[i])));
		}
		int[] footers = { R.id.pay_introduce_loadmore_btn, R.id.pay_problem_loadmore_btn };
		for (int i = 0; i < 2; i++) {
			ListView list = (ListView) a.findViewById(lists[i]);
			Button btn = (Button) list.findViewById(footers[i]);
			// The footer's visibility is toggled on the button's parent, so the parent is the view
			// that gets checked.
			View footer = (View) btn.getParent();
			List<String> all = rows(cats[i], 1);
			assertTrue(all.size() > 3);
			int total = list.getAdapter().getCount();
			// First an idle stop with only 2 rows visible, so the end of the list has not been
			// reached. Then the last row is reached while touch-scrolling, and the footer stays
			// hidden. Only the idle state at the end shows it.
			scroll(list, 0, 2, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			scroll(list, 0, total, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
			assertEquals(View.GONE, footer.getVisibility());
			scroll(list, 0, total, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			assertEquals(View.VISIBLE, footer.getVisibility());

			loadMore(btn);
			// The first load adds ten rows to the three already shown, capped at the category
			// size; for example 15 rows gives 13 after the first load, then all 15 after the
			// second, along with the no-more-data text.
			assertEquals(all.subList(0, Math.min(all.size(), 13)), shown(list));
			assertEquals(str(R.string.find_more), btn.getText().toString());
			loadMore(btn);
			assertEquals(all, shown(list));
			assertEquals(str(R.string.no_more_data), btn.getText().toString());
		}
	}

	@Test
	public void titlesAndLoginWayOpenSolutionWithItsFeedbackButton() throws Exception {
		HelpCenterActivity a = openFromGrid(4, HelpCenterActivity.class);
		ListView list = (ListView) a.findViewById(R.id.pay_refund_question_list);
		// Tapping row 2 of the pay-and-refund list opens the detail with that row's title (column
		// 1) and answer (column 2).
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		SolutionDetailActivity s = Robolectric
				.buildActivity(SolutionDetailActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals(rows(R.string.pay_and_refund, 1).get(2), text(s, R.id.solution_title));
		assertEquals(rows(R.string.pay_and_refund, 2).get(2), text(s, R.id.solution_conten));

		// The redirect button starts FeedbackActivity, which is then built from that intent to
		// prove it sets up.
		s.findViewById(R.id.redirect).performClick();
		Intent fb = shadowOf(s).getNextStartedActivity();
		assertEquals(FeedbackActivity.class.getName(), fb.getComponent().getClassName());
		Robolectric.buildActivity(FeedbackActivity.class, fb).setup();
		// back_home in the detail's included bar finishes the detail screen.
		s.findViewById(R.id.include).findViewById(R.id.back_home).performClick();
		assertTrue(s.isFinishing());

		// login_way_btn opens the first row of the login-way category in the same detail screen.
		a.findViewById(R.id.login_way_btn).performClick();
		s = Robolectric.buildActivity(SolutionDetailActivity.class, shadowOf(a).getNextStartedActivity()).setup()
				.get();
		assertEquals(rows(R.string.support_login_way, 1).get(0), text(s, R.id.solution_title));
		assertEquals(rows(R.string.support_login_way, 2).get(0), text(s, R.id.solution_conten));
		// The help center's own back_home finishes it as well.
		a.findViewById(R.id.include).findViewById(R.id.back_home).performClick();
		assertTrue(a.isFinishing());
	}
}
