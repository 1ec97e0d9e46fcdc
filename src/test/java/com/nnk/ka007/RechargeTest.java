/*
 * Drives RechargeActivity for phone credit, mobile data and fuel card: number entry, carrier
 * lookup, the amount popup, order placement, the pay popup, and the pay answer relayed by
 * WXPayEntryActivity. open() starts the server, builds MainActivity and the top-up page for a grid
 * item, and stores the page in the page field. The text, type, pick, order and pay helpers all act
 * on that field, so open must come first, and a second open replaces the page. Pay answers are set
 * through WXAPIFactory.setPayAnswer, and tearDown puts back the cancel answer. Phones supplies the
 * contacts ContactsActivity lists once it is registered under ContactsContract.AUTHORITY.
 */
package com.nnk.ka007;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nnk.ka007.activity.ContactsActivity;
import com.nnk.ka007.activity.MainActivity;
import com.nnk.ka007.activity.PayResultActivity;
import com.nnk.ka007.activity.PayResultCancellActivity;
import com.nnk.ka007.activity.RechargeActivity;
import com.nnk.ka007.entity.ContactEntity;
import com.nnk.ka007.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Top-up of phone credit, mobile data and fuel card against the stub server and the WeChat stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
	private RechargeActivity page;

	/** The device's phone contacts. */
	public static class Phones extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
			// Values are placed by position into the requested projection, so it must have three
			// columns: name, number, then the spelled-out name. Selection and sort order are
			// ignored, and all three rows come back on every query.
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { "张三", "138 0013 8000", "zhang san" });
			c.addRow(new Object[] { "李四", "+86 186-1234-5678", "li si" });
			// A landline number, used to reach the unsupported-number path.
			c.addRow(new Object[] { "王五", "0755-12345678", "wang wu" });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String sel, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String sel, String[] args) {
			return 0;
		}
	}

	@After
	public void tearDown() {
		// Puts back the cancel answer so a test that set ERR_OK does not leak it into the next
		// test.
		WXAPIFactory.setPayAnswer(BaseResp.ErrCode.ERR_USER_CANCEL);
	}

	/** Opens the top-up page from the home grid: 0 mob, 1 flow, 2 oil. */
	private void open(int item) {
		// Called on every open, including the second open within one test.
		TestEnv.server();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((GridView) main.findViewById(R.id.recharge_gridview)).performItemClick(null, item, item);
		// Replaces page, so every helper afterwards works on the new screen.
		page = Robolectric.buildActivity(RechargeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private void type(int id, String s) {
		TextView field = (TextView) page.findViewById(id);
		for (char c : s.toCharArray()) {
			field.append(String.valueOf(c));
		}
		// Gives the looper a turn so work started by the text changes is run.
		TestEnv.idleUntil(() -> true);
	}

	private void carrier(String number) {
		type(R.id.phone_num_etxt, number);
		// Waits until the carrier lookup fills carrier_name; the test fails if it never does.
		assertTrue(TestEnv.idleUntil(() -> text(R.id.carrier_name).length() > 0));
	}

	private static View popup() {
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return w != null && w.isShowing() ? w.getContentView() : null;
	}

	/** Opens the amount list, taps the item at position and returns the list's items. */
	private String pick(int position) {
		page.findViewById(R.id.select_pay).performClick();
		ListView list = (ListView) popup().findViewById(R.id.recharge_type_list);
		Adapter a = list.getAdapter();
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) {
			// Items joined with commas, for example "50元,100元,300元,500元".
			items.append(i > 0 ? "," : "").append(a.getItem(i));
		}
		list.performItemClick(null, position, position);
		TestEnv.idleUntil(() -> true);
		return items.toString();
	}

	/** 立即充值: the order is placed and the pay popup shows it. */
	private View order() {
		page.findViewById(R.id.pay_now_btn).performClick();
		// The pay popup appears only after the order has been placed.
		assertTrue(TestEnv.idleUntil(() -> popup() != null && popup().findViewById(R.id.order_info_txt) != null));
		return popup();
	}

	/** 立即支付: the PayReq reaches the WeChat stand-in, which answers at WXPayEntryActivity. */
	private Intent pay() {
		popup().findViewById(R.id.pay_now_btn).performClick();
		Intent[] next = new Intent[1];
		// The lambda can only capture effectively final locals, so the popped intent is stored in
		// a one-element array; each poll pops one started activity until one appears.
		assertTrue(TestEnv.idleUntil(() -> (next[0] = shadowOf(page).getNextStartedActivity()) != null));
		assertEquals(WXPayEntryActivity.class.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	private static Intent answer(Intent wxPay) {
		// Built from the pay intent, WXPayEntryActivity starts the result screen that matches the
		// current pay answer.
		return shadowOf(Robolectric.buildActivity(WXPayEntryActivity.class, wxPay).setup().get()).getNextStartedActivity();
	}

	private void refused(int button, int toast) {
		// Clearing old toasts keeps an earlier toast with the same text from satisfying the wait.
		ShadowToast.reset();
		page.findViewById(button).performClick();
		String expected = page.getString(toast);
		assertTrue(expected, TestEnv.idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast())));
		// A refused action must leave no popup open.
		assertNull(popup());
	}

	@Test
	public void phoneCredit() {
		open(0);
		carrier("13800138000");
		assertEquals("138 0013 8000", text(R.id.phone_num_etxt));
		assertEquals("中国移动", text(R.id.carrier_name));
		// Position 1 is 100元, which pays 99.
		assertEquals("50元,100元,300元,500元", pick(1));
		assertEquals("100元", text(R.id.prepay_num));
		assertEquals("99", text(R.id.pay_mount_txt));
		View pop = order();
		assertEquals("中国移动  话费充值100元", text(pop, R.id.order_info_txt));
		assertEquals("99元", text(pop, R.id.pay_money));
		pay();
	}

	@Test
	public void mobileData() {
		open(1);
		carrier("18612345678");
		assertEquals("中国联通", text(R.id.carrier_name));
		assertEquals("20M,50M,100M,200M,500M,1G", pick(5));
		assertEquals("1G", text(R.id.prepay_num));
		// The page shows the data price as "45.0", while the popup shows "45元".
		assertEquals("45.0", text(R.id.pay_mount_txt));
		View pop = order();
		assertEquals("中国联通  流量充值1G", text(pop, R.id.order_info_txt));
		assertEquals("45元", text(pop, R.id.pay_money));
		pay();
	}

	@Test
	public void fuelCard() {
		open(2);
		type(R.id.oil_num_text, "9123456789012345");
		// Digits are grouped in fours; a 16-digit card starting with 9 maps to one fuel carrier,
		// and the 19-digit card below maps to the other.
		assertEquals("9123 4567 8901 2345", text(R.id.oil_num_text));
		assertEquals("中石油", text(R.id.carrier_name));
		page.findViewById(R.id.oil_num_clear).performClick();
		type(R.id.oil_num_text, "1000111234567890123");
		assertEquals("1000 1112 3456 7890 123", text(R.id.oil_num_text));
		assertEquals("中石化", text(R.id.carrier_name));
		// Position 0 is manual entry, so the amount is then typed into oil_value.
		assertEquals("手动输入,100元,500元,1000元,2000元,3000元", pick(0));
		type(R.id.oil_value, "200");
		type(R.id.oil_phone_num_etxt, "13800138000");
		View pop = order();
		assertEquals("加油卡充值  中石化200元", text(pop, R.id.order_info_txt));
		assertEquals("200元", text(pop, R.id.pay_money));
		WXAPIFactory.setPayAnswer(BaseResp.ErrCode.ERR_OK);
		// With ERR_OK the answer is PayResultActivity, and it shows the full card number with the
		// amount.
		View result = Robolectric.buildActivity(PayResultActivity.class, answer(pay())).setup().get().getWindow().getDecorView();
		assertEquals("1000111234567890123  充值面值：200元", text(result, R.id.recharge_info_txt));
	}

	@Test
	public void payResult() {
		open(0);
		carrier("13800138000");
		order();
		Intent cancel = answer(pay());
		assertEquals(PayResultCancellActivity.class.getName(), cancel.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(PayResultCancellActivity.class, cancel).setup().get().isFinishing());
		// After the cancelled payment the page is intact, with the number, carrier and default
		// 50元, and its window alpha is back at 1.0.
		assertTrue(TestEnv.shownText(page.getWindow().getDecorView()).contains("138 0013 8000\n中国移动\n充值面值：\n50元"));
		assertEquals(1.0f, page.getWindow().getAttributes().alpha, 0);

		WXAPIFactory.setPayAnswer(BaseResp.ErrCode.ERR_OK);
		page.getSharedPreferences("take_snapshot", 0).edit().putInt("orde_detail_flag", 1).commit(); // left by an order detail's pay
		order();
		Intent ok = answer(pay());
		assertEquals(PayResultActivity.class.getName(), ok.getComponent().getClassName());
		// With the flag set, finish on the result screen is checked to lead back to a
		// RechargeActivity titled for phone credit.
		Activity result = Robolectric.buildActivity(PayResultActivity.class, ok).setup().get();
		assertEquals("话费充值", text(result.getWindow().getDecorView(), R.id.recharge_type));
		assertEquals("13800138000  充值面值：50元", text(result.getWindow().getDecorView(), R.id.recharge_info_txt));
		result.findViewById(R.id.finish_btn).performClick();
		Intent back = shadowOf(result).getNextStartedActivity();
		assertEquals(RechargeActivity.class.getName(), back.getComponent().getClassName());
		page = Robolectric.buildActivity(RechargeActivity.class, back).setup().get();
		assertEquals("话费充值", text(R.id.title_text));
	}

	@Test
	public void contactPicker() {
		Robolectric.setupContentProvider(Phones.class, ContactsContract.AUTHORITY);
		open(0);
		page.findViewById(R.id.contact_btn).performClick();
		IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
		// The page starts the contact list with request code 122, and the result must come back
		// with that code.
		assertEquals(122, started.requestCode);
		ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, started.intent).setup().get();
		ListView list = (ListView) contacts.findViewById(R.id.contact_list);
		assertEquals(3, list.getAdapter().getCount());
		// The list is sorted by the third column (li si, wang wu, zhang san), not by the
		// provider's row order.
		assertEquals("李四", ((ContactEntity) list.getAdapter().getItem(0)).name);
		assertEquals("张三", ((ContactEntity) list.getAdapter().getItem(2)).name);
		((TextView) contacts.findViewById(R.id.search_text)).setText("李");
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		assertTrue(contacts.isFinishing());
		// The result is handed to the page by hand, with the contacts screen's result code and
		// intent, as the platform would deliver it.
		shadowOf(page).receiveResult(started.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
		// "+86 186-1234-5678" arrives without the prefix and separators, regrouped, and the
		// carrier lookup then runs on it.
		assertEquals("186 1234 5678", text(R.id.phone_num_etxt));
		assertTrue(TestEnv.idleUntil(() -> "中国联通".equals(text(R.id.carrier_name))));

		page.findViewById(R.id.contact_btn).performClick();
		contacts = Robolectric.buildActivity(ContactsActivity.class, started.intent).setup().get();
		((ListView) contacts.findViewById(R.id.contact_list)).performItemClick(null, 1, 1);
		shadowOf(page).receiveResult(started.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
		assertEquals(page.getString(R.string.tip_notsupport_phonenum), ShadowToast.getTextOfLatestToast());
		assertEquals("186 1234 5678", text(R.id.phone_num_etxt));
	}

	@Test
	public void instructionAndLatestInput() {
		open(0);
		page.findViewById(R.id.recharge_instruction).performClick();
		// The instruction popup shows the credit instructions, and read_finish_btn closes it.
		assertEquals(page.getString(R.string.mob_recharge_instruction), text(popup(), R.id.pop_content_txt));
		popup().findViewById(R.id.read_finish_btn).performClick();
		assertNull(popup());
		carrier("13800138000");
		order();

		// The order placed above saved the number, so one keystroke on the fresh page offers it
		// again.
		open(0);
		type(R.id.phone_num_etxt, "1");
		assertEquals("13800138000", text(R.id.privous_num));
		page.findViewById(R.id.privous_num).performClick();
		assertEquals("138 0013 8000", text(R.id.phone_num_etxt));
		assertTrue(TestEnv.idleUntil(() -> "中国移动".equals(text(R.id.carrier_name))));
	}

	@Test
	public void errorsShowTheirToastAndSendNothing() {
		open(0);
		// With no number, both pay and the amount list are refused.
		refused(R.id.pay_now_btn, R.string.tip_input_mob);
		refused(R.id.select_pay, R.string.tip_input_mob);
		type(R.id.phone_num_etxt, "138001");
		// Six digits are too few to place an order.
		refused(R.id.pay_now_btn, R.string.tip_input_mob_error);
		((TextView) page.findViewById(R.id.phone_num_etxt)).setText("");
		// Eleven digits starting with 12 are rejected while typing, and pay is then refused
		// because no carrier was loaded.
		type(R.id.phone_num_etxt, "12345678901");
		String rejected = page.getString(R.string.tip_recharge_num_error);
		assertTrue(TestEnv.idleUntil(() -> rejected.equals(ShadowToast.getTextOfLatestToast())));
		refused(R.id.pay_now_btn, R.string.tip_loading_carrier_info);

		open(2);
		// Fuel page: an empty card is refused.
		refused(R.id.pay_now_btn, R.string.oil_carriernum_input);
		type(R.id.oil_num_text, "9876543210987654");
		assertEquals("中石油", text(R.id.carrier_name));
		page.findViewById(R.id.oil_num_clear).performClick();
		type(R.id.oil_num_text, "12345");
		refused(R.id.pay_now_btn, R.string.oil_carrier_error);
		// Appending makes sixteen digits that match no card prefix, so the not-found toast shows
		// and the carrier is cleared.
		type(R.id.oil_num_text, "67890123456");
		assertEquals(page.getString(R.string.oil_number_not_exsist), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(R.id.carrier_name));
		refused(R.id.pay_now_btn, R.string.oil_carrier_error);
		page.findViewById(R.id.oil_num_clear).performClick();
		// A valid card with manual entry: 0 and eleven nines are both refused as values, and 100
		// passes but the phone number is still missing.
		type(R.id.oil_num_text, "1000111234567890");
		pick(0);
		type(R.id.oil_value, "0");
		refused(R.id.pay_now_btn, R.string.oil_value_erro_tip);
		((TextView) page.findViewById(R.id.oil_value)).setText("");
		type(R.id.oil_value, "99999999999");
		refused(R.id.pay_now_btn, R.string.oil_value_erro_tip);
		((TextView) page.findViewById(R.id.oil_value)).setText("100");
		refused(R.id.pay_now_btn, R.string.oil_mob_num_tip);

		type(R.id.oil_phone_num_etxt, "13800138000");
		type(R.id.oil_num_text, "1"); // 17 digits: no card has that many
		refused(R.id.pay_now_btn, R.string.oil_carrier_error);
	}
}
