/*
 * Tests the orders tab of MainActivity: searching by number, the filter popup, order details with
 * pay now, orders placed from the top-up screens, and failure paths. Each test restarts the
 * server, so orders from earlier tests never appear. Orders are created by POSTing form bodies
 * straight to the order endpoint, or through the top-up screens. Rows are then rendered through
 * the list adapter and matched against expected text, with TIME standing for the created time. Pay
 * answers set through WXAPIFactory.setPayAnswer are put back to the cancel answer in a finally
 * block, because other tests rely on that default.
 */
package com.nnk.ka007;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nnk.ka007.activity.MainActivity;
import com.nnk.ka007.activity.OrderDetailActivity;
import com.nnk.ka007.activity.PayResultActivity;
import com.nnk.ka007.activity.PayResultCancellActivity;
import com.nnk.ka007.activity.RechargeActivity;
import com.nnk.ka007.adapter.OrderListAdapter;
import com.nnk.ka007.entity.OrderItem;
import com.nnk.ka007.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The orders tab, its filters, order detail with pay now, and orders from the top-up screens. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
	@Before
	public void freshServer() {
		// Stopping before starting gives every test a server with no orders, whatever the previous
		// test left.
		TestEnv.stopServer();
		TestEnv.server();
	}

	/**
	 * Matches a yyyy-MM-dd date, a tab, an HH:mm:ss time and a newline, which is how each row
	 * ends.
	 */
	private static final String TIME = "\\d{4}-\\d\\d-\\d\\d\t\\d\\d:\\d\\d:\\d\\d\n";

	/** Places an order at the stub as the top-up screen would; returns its id. */
	private static String order(String body) throws Exception {
		// Sends the form-encoded body; the JSON reply must carry orderid, otherwise getString
		// throws and the test fails.
		HttpURLConnection c = (HttpURLConnection) new URL("http://203.0.113.10:81/wap_new/wapOrder/order.php").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("orderid");
	}

	private static void signIn(String openid) {
		// Sets login_state 1 and the openid in the weixin_login_state preferences; orders posted
		// with the same openid are then this user's, and the filter tests rely on that.
		RuntimeEnvironment.getApplication().getSharedPreferences("weixin_login_state", 0).edit()
				.putInt("login_state", 1).putString("wx_openid", openid).commit();
	}

	private static MainActivity ordersTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(2).performClick();
		return main;
	}

	private static void search(MainActivity main, String number) {
		((TextView) main.findViewById(R.id.inquiry_number)).setText("");
		type(main, R.id.inquiry_number, number);
		main.findViewById(R.id.search_btn).performClick();
	}

	/** The shown rows of the order list, one text block per order. */
	private static String rows(MainActivity main, int count) {
		ListView list = main.findViewById(R.id.order_detail_list);
		// Waits until the adapter reports exactly count rows and fails otherwise. Each row is
		// rendered with getView, and the rows are joined with "|" so whole rows can be matched.
		assertTrue(TestEnv.idleUntil(() -> list.getAdapter().getCount() == count));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(TestEnv.shownText(list.getAdapter().getView(i, null, list))).append("|");
		}
		return sb.toString();
	}

	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static OrderDetailActivity openOrder(MainActivity main, int position) {
		ListView list = main.findViewById(R.id.order_detail_list);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Parcel p = Parcel.obtain(); // the order reaches the detail page parcelled, as between processes
		shadowOf(main).getNextStartedActivity().writeToParcel(p, 0);
		// The parcel must be rewound to position 0 before the intent can be read back from the
		// start.
		p.setDataPosition(0);
		Intent intent = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static View popup() {
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Returns null both when no popup was ever shown and when the latest one was dismissed, so
		// callers can wait for a popup to appear.
		return w != null && w.isShowing() ? w.getContentView() : null;
	}

	private static int logo(Activity a) {
		// Gives the drawable resource id the carrier logo was set from, which can be compared with
		// R.drawable values.
		return shadowOf(((ImageView) a.findViewById(R.id.carrier_img)).getDrawable()).getCreatedFromResId();
	}

	/** Fills the top-up page the home grid opens (0 credit, 1 data, 2 fuel) and taps 立即充值. */
	private static void topUp(MainActivity main, int item, String number, String card, int value) {
		((GridView) main.findViewById(R.id.recharge_gridview)).performItemClick(null, item, item);
		RechargeActivity page = next(main, RechargeActivity.class);
		// A fuel card is typed first and its phone number only after the amount is chosen. A phone
		// number must wait for the carrier lookup to fill carrier_name before the amount list is
		// opened.
		if (card != null) {
			type(page, R.id.oil_num_text, card);
		} else {
			type(page, R.id.phone_num_etxt, number);
			assertTrue(TestEnv.idleUntil(() -> text(page, R.id.carrier_name).length() > 0));
		}
		page.findViewById(R.id.select_pay).performClick();
		ListView values = popup().findViewById(R.id.recharge_type_list);
		values.performItemClick(null, value, value);
		TestEnv.idleUntil(() -> true);
		if (card != null) {
			type(page, R.id.oil_phone_num_etxt, number);
		}
		page.findViewById(R.id.pay_now_btn).performClick();
		// The pay popup with order_info_txt only appears once the order has been placed.
		assertTrue(TestEnv.idleUntil(() -> popup() != null && popup().findViewById(R.id.order_info_txt) != null));
	}

	private static void type(Activity a, int id, String s) {
		// Appending one character at a time lets text watchers see every keystroke, which is what
		// drives the number grouping and the lookups.
		for (char c : s.toCharArray()) {
			((TextView) a.findViewById(id)).append(String.valueOf(c));
		}
	}

	private static View filterButton(MainActivity main) {
		// The filter button is submit_btn inside the orders fragment's view, so the search is
		// scoped to that fragment.
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_activity).getView().findViewById(R.id.submit_btn);
	}

	@Test
	public void inquiryByNumber() throws Exception {
		order("mob=13800138000&type=1&amount=50");
		order("mob=13800138000&type=2&amount=1000M");
		order("mob=13800138000&type=3&amount=100&fuelCard=1000113100012345678");
		// An order for a different number, which must not appear in the search.
		order("mob=13912345678&type=1&amount=100");
		MainActivity main = ordersTab();
		search(main, "13800138000");
		String rows = rows(main, 3);
		// A credit order of 50 shows a pay amount of -49.5, a 1000M data order shows 1G and -50,
		// and a fuel card is masked to its first five and last four digits.
		assertTrue(rows, rows.matches("话费充值\n50元\n-49.5\n138 0013 8000\n待支付\n" + TIME + "\\|"
				+ "流量充值\n1G\n-50\n138 0013 8000\n待支付\n" + TIME + "\\|"
				+ "加油卡充值\n100元\n-100\n10001 \\*\\*\\*\\* 5678\n待支付\n" + TIME + "\\|"));
		TextView field = main.findViewById(R.id.inquiry_number);
		TextView previous = main.findViewById(R.id.search_privous_num);
		field.setText("");
		// One typed character is enough to show the last searched number; tapping it fills the
		// field in grouped form.
		field.append("1");
		assertEquals(View.VISIBLE, previous.getVisibility());
		assertEquals("13800138000", previous.getText().toString());
		previous.performClick();
		assertEquals("138 0013 8000", field.getText().toString());
	}

	@Test
	public void filtersWhenSignedIn() throws Exception {
		signIn("oFilter");
		order("mob=13800138000&type=1&amount=100&openid=oFilter");
		order("mob=18612345678&type=2&amount=1000M&openid=oFilter");
		order("mob=13800138000&type=3&amount=500&fuelCard=9123456789012345&openid=oFilter");
		// An order for the same number without the openid, which the signed-in filter must leave
		// out, so "all" returns three rows, not four.
		order("mob=13800138000&type=1&amount=50");
		MainActivity main = ordersTab();
		TextView filter = (TextView) filterButton(main);
		assertEquals(View.VISIBLE, filter.getVisibility());
		assertEquals("筛选▼", filter.getText().toString());
		filter.performClick();
		// The popup's labels in order; btn_n is the nth choice after the header, so btn_1 is
		// "all".
		assertEquals("订单查询\n收起▲\n全部\n待支付\n已支付\n话费\n流量\n加油卡\n近三个月\n本月\n本周\n", TestEnv.shownText(popup()));
		popup().findViewById(R.id.btn_1).performClick();
		String all = rows(main, 3);
		assertTrue(all, all.startsWith("话费充值\n100元") && all.contains("流量充值\n1G") && all.contains("加油卡充值\n500元"));
		filter.performClick();
		popup().findViewById(R.id.btn_3).performClick();
		assertEquals(all, rows(main, 3)); // index 3 asks queryUnfinished: these orders are all unpaid
		filter.performClick();
		popup().findViewById(R.id.btn_5).performClick();
		assertTrue(rows(main, 1).startsWith("流量充值\n1G\n-45\n186 1234 5678"));
		// The stored order_type_index is the button number minus one: btn_5 stores 4 and btn_6
		// stores 5.
		assertEquals(4, main.getSharedPreferences("take_snapshot", 0).getInt("order_type_index", -1));
		// With a number typed, the fuel filter returns only the fuel order for that number.
		type(main, R.id.inquiry_number, "13800138000");
		filter.performClick();
		popup().findViewById(R.id.btn_6).performClick();
		assertTrue(rows(main, 1).startsWith("加油卡充值\n500元\n-500\n91234 **** 2345"));
		assertEquals(5, main.getSharedPreferences("take_snapshot", 0).getInt("order_type_index", -1));

		OrderDetailActivity detail = openOrder(main, 0);
		detail.findViewById(R.id.back_home).performClick();
		// back_home starts a new MainActivity. It shows the same number and only the fuel row, so
		// both the search and the filter survive the trip.
		MainActivity back = next(detail, MainActivity.class);
		assertEquals("138 0013 8000", text(back, R.id.inquiry_number));
		assertTrue(rows(back, 1).startsWith("加油卡充值\n500元"));
	}

	@Test
	public void orderDetailAndPayNow() throws Exception {
		// The id is kept so the detail page's order number can be matched exactly.
		String id = order("mob=13800138000&type=1&amount=50");
		order("mob=13800138000&type=3&amount=100&fuelCard=9123456789012345");
		MainActivity main = ordersTab();
		search(main, "13800138000");
		rows(main, 2);
		OrderDetailActivity detail = openOrder(main, 0);
		// Waits for the carrier lookup to fill carrier_text before the whole page text is read.
		assertTrue(TestEnv.idleUntil(() -> text(detail, R.id.carrier_text).length() > 0));
		// (?s) lets .* run across the newlines of everything above the status line.
		assertTrue(TestEnv.shownText(detail.getWindow().getDecorView()).matches("(?s).*待支付\n-49.5\n中国移动\n"
				+ "充值号码\n13800138000\n充值面值\n50元\n支付金额\n49.5元\n订单编号\n" + id + "\n创建时间\n" + TIME + "立即支付\n"));
		assertEquals(R.drawable.mobile, logo(detail));
		assertTrue(detail.findViewById(R.id.pay_now_btn).isEnabled());
		detail.findViewById(R.id.pay_now_btn).performClick();
		// With the default cancel answer, pay finishes the detail, and WXPayEntryActivity then
		// starts PayResultCancellActivity, which finishes itself.
		assertTrue(TestEnv.idleUntil(() -> detail.isFinishing()));
		assertTrue(next(next(detail, WXPayEntryActivity.class), PayResultCancellActivity.class).isFinishing());

		WXAPIFactory.setPayAnswer(BaseResp.ErrCode.ERR_OK);
		try {
			OrderDetailActivity again = openOrder(main, 0);
			again.findViewById(R.id.pay_now_btn).performClick();
			assertTrue(TestEnv.idleUntil(() -> again.isFinishing()));
			PayResultActivity result = next(next(again, WXPayEntryActivity.class), PayResultActivity.class);
			assertEquals("话费充值", text(result, R.id.recharge_type));
			assertEquals("13800138000  充值面值：50元", text(result, R.id.recharge_info_txt));
			result.findViewById(R.id.finish_btn).performClick();
			// peek leaves the intent queued, so next() can still pop and build it; index "3" is
			// passed along with it.
			assertEquals("3", shadowOf(result).peekNextStartedActivity().getStringExtra("index"));
			MainActivity paid = next(result, MainActivity.class);
			assertTrue(rows(paid, 2).startsWith("话费充值\n50元"));
			assertEquals("138 0013 8000", text(paid, R.id.inquiry_number));
		} finally {
			WXAPIFactory.setPayAnswer(BaseResp.ErrCode.ERR_USER_CANCEL);
		}

		// Row 1 is the fuel order; a card starting with 9 maps to this carrier name and the oil_sy
		// logo, and the full card number is shown unmasked.
		OrderDetailActivity fuel = openOrder(main, 1);
		assertEquals("中石油", text(fuel, R.id.carrier_text));
		assertEquals(R.drawable.oil_sy, logo(fuel));
		assertEquals("9123456789012345", text(fuel, R.id.mob_text));
		fuel.findViewById(R.id.back_home).performClick();
		MainActivity back = next(fuel, MainActivity.class);
		// The page opened from the detail shows the orders fragment with home hidden, not the
		// default home page.
		assertTrue(back.getSupportFragmentManager().findFragmentById(R.id.fragment_activity).isVisible());
		assertTrue(back.getSupportFragmentManager().findFragmentById(R.id.fragment_home).isHidden());
		assertEquals("138 0013 8000", text(back, R.id.inquiry_number));
		assertTrue(rows(back, 2).contains("加油卡充值\n100元"));
	}

	@Test
	public void ordersFromTopUpScreens() {
		signIn("oTopUp");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Amount positions: 1 is 100元 credit paying 99, 5 is 1G data paying 45, and 2 is 500元 on
		// the fuel card.
		topUp(main, 0, "13800138000", null, 1);
		topUp(main, 1, "18612345678", null, 5);
		topUp(main, 2, "13800138000", "1000111234567890123", 2);
		((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(2).performClick();
		filterButton(main).performClick();
		popup().findViewById(R.id.btn_1).performClick();
		String rows = rows(main, 3);
		assertTrue(rows, rows.matches("话费充值\n100元\n-99\n138 0013 8000\n待支付\n" + TIME + "\\|"
				+ "流量充值\n1G\n-45\n186 1234 5678\n待支付\n" + TIME + "\\|"
				+ "加油卡充值\n500元\n-500\n10001 \\*\\*\\*\\* 0123\n待支付\n" + TIME + "\\|"));
	}

	@Test
	public void errorPaths() throws Exception {
		order("mob=13800138000&type=1&amount=50");
		MainActivity main = ordersTab();
		ListView list = main.findViewById(R.id.order_detail_list);
		// A ten-digit number is rejected. Waiting one second gives any stray request time to
		// answer, and a toast count of 1 proves only the rejection toast appeared.
		search(main, "1380013800");
		long end = System.currentTimeMillis() + 1000;
		TestEnv.idleUntil(() -> System.currentTimeMillis() > end);
		assertEquals("请输入正确的11位手机号码", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
		search(main, "13912345678");
		// A number with no orders shows the no-records toast and leaves the list empty.
		assertTrue(TestEnv.idleUntil(() -> "暂无充值记录".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, list.getAdapter().getCount());
		search(main, "13800138000");
		rows(main, 1);
		// The row appends M to whatever value it gets, so null renders as "nullM" and "1G" as
		// "1GM" without throwing.
		for (String value : new String[] {null, "1G"}) { // a data order's value missing or not a number
			OrderItem odd = new OrderItem();
			odd.setRechargeType("2");
			odd.setValue(value);
			odd.setMob("13800138000");
			View row = new OrderListAdapter(List.of(odd), main).getView(0, null, list);
			assertTrue(TestEnv.shownText(row).startsWith("流量充值\n" + value + "M\n"));
		}
		ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
		((ViewGroup) left.get().findViewById(R.id.indicator)).getChildAt(2).performClick();
		search(left.get(), "13800138000");
		left.pause().stop().destroy(); // the user leaves while the query runs: its late answer is dropped
		long gone = System.currentTimeMillis() + 1500;
		// The wait of 1.5 s lets the late answer arrive after the activity is destroyed; the test
		// goes on only if handling it does not crash.
		TestEnv.idleUntil(() -> System.currentTimeMillis() > gone);

		// With the server stopped, the detail shows the connection-failed toast and leaves the
		// carrier empty. A search shows the loading circle, then the no-records toast, hides the
		// circle and empties the list.
		TestEnv.stopServer();
		OrderDetailActivity detail = openOrder(main, 0);
		assertTrue(TestEnv.idleUntil(() -> "网络连接失败，请检查网络".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("", text(detail, R.id.carrier_text));
		search(main, "13800138000");
		assertEquals(View.VISIBLE, main.findViewById(R.id.loading_circle).getVisibility());
		assertTrue(TestEnv.idleUntil(() -> "暂无充值记录".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(View.GONE, main.findViewById(R.id.loading_circle).getVisibility());
		assertEquals(0, list.getAdapter().getCount());
	}
}
