/*
 * Robolectric tests of WeChat sign-in, the account page and logout, run against the stub server
 * that TestEnv starts. setUp builds MainActivity, switches it to the fourth indicator tab and
 * keeps its controller and the my-info fragment's view in fields that every test reads. signIn
 * hands the intent MainActivity starts to a new WXEntryActivity and returns what that activity
 * opens, which the tests then build as PortraitDetailActivity. MainActivity is paused and stopped
 * before another activity is built, and restarted and resumed when a test goes back to it, in the
 * order Android uses. Results are checked in the weixin_login_state preferences and in the views.
 */
package com.nnk.ka007;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nnk.ka007.activity.MainActivity;
import com.nnk.ka007.activity.PortraitDetailActivity;
import com.nnk.ka007.tools.WXNet;
import com.nnk.ka007.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private ActivityController<MainActivity> mainCtl;
	private MainActivity main;
	private View myInfo;

	@Before
	public void setUp() {
		TestEnv.server();
		mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainCtl.get();
		((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(3).performClick();
		// With a condition that is always true, idleUntil idles the main looper once and returns
		// without sleeping.
		TestEnv.idleUntil(() -> true);
		myInfo = main.getSupportFragmentManager().findFragmentById(R.id.fragment_myinfo).getView();
	}

	private SharedPreferences prefs() {
		return main.getSharedPreferences("weixin_login_state", 0);
	}

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static boolean showsAvatar(View image) {
		// Robolectric records the resource id a drawable was created from, so any drawable not
		// created from the default protrait resource counts as an avatar.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId() != R.drawable.protrait;
	}

	private View filterBtn() {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_activity).getView()
				.findViewById(R.id.submit_btn);
	}

	/** Taps the sign-in control and lets WeChat's answer reach WXEntryActivity; returns what it opens. */
	private Intent signIn() {
		myInfo.findViewById(R.id.account_info_btn).performClick();
		// getNextStartedActivity removes the intent from the shadow's queue, so later checks see
		// only activities started after this click.
		Intent wechat = shadowOf(main).getNextStartedActivity();
		mainCtl.pause().stop();
		WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, wechat).setup().get();
		// The exchange with the stub server takes time, so the looper is idled for up to about ten
		// seconds until WXEntryActivity starts its next activity.
		assertTrue(TestEnv.idleUntil(() -> shadowOf(wx).peekNextStartedActivity() != null));
		assertTrue(wx.isFinishing());
		return shadowOf(wx).getNextStartedActivity();
	}

	/** Presses the top bar's back arrow of the account page and comes back to MainActivity. */
	private void backFrom(PortraitDetailActivity detail) {
		detail.findViewById(R.id.back_home).performClick();
		assertTrue(detail.isFinishing());
		// restart().resume() runs onRestart, onStart and onResume, the order Android uses when a
		// stopped activity comes back to the front.
		mainCtl.restart().resume();
		TestEnv.idleUntil(() -> true);
	}

	@Test
	public void signInStoresProfileAndOpensAccountPage() {
		assertEquals("未登录", text(myInfo, R.id.name));
		assertEquals("微信登录", text(myInfo, R.id.my_info_tx));
		Intent next = signIn();
		assertEquals(PortraitDetailActivity.class.getName(), next.getComponent().getClassName());
		SharedPreferences sp = prefs();
		assertEquals(1, sp.getInt("login_state", 0));
		// StubServer builds the openid as "o" followed by the first 27 hex digits of the code's
		// MD5, hence this pattern.
		assertTrue(sp.getString("wx_openid", "").matches("o[0-9a-f]{27}"));
		assertEquals("小卡", sp.getString("nickname", ""));
		// The stub builds headimgurl as its base URL plus img/<name>.jpg, and its jpeg route
		// answers such paths with a solid colour image.
		assertTrue(sp.getString("headimgurl", "").endsWith("/wap_new/img/avatar.jpg"));
	}

	@Test
	public void accountPageRowsAndBackRefreshMain() {
		PortraitDetailActivity detail = Robolectric.buildActivity(PortraitDetailActivity.class, signIn()).setup()
				.get();
		View page = detail.getWindow().getDecorView();
		assertEquals("小卡", text(page, R.id.nickname_txt));
		// The avatar arrives later from the stub's image route, so the test polls until the
		// default drawable has been replaced.
		assertTrue(TestEnv.idleUntil(() -> showsAvatar(detail.findViewById(R.id.protrait_img))));

		// Each pair is a button and the row text it edits. The button opens an AlertDialog whose
		// EditText content is set to "输入" plus the text view's id, and after the positive button
		// is pressed that same string must show in the row.
		int[][] dialogs = { { R.id.signature_btn, R.id.signature_txt }, { R.id.bound_phone_btn, R.id.bound_phone_txt } };
		for (int[] row : dialogs) {
			detail.findViewById(row[0]).performClick();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.content)).setText("输入" + row[1]);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestEnv.idleUntil(() -> true);
			assertEquals("输入" + row[1], text(page, row[1]));
		}
		for (int id : new int[] { R.id.protrait_btn, R.id.nickname_btn, R.id.login_password_btn }) {
			// Cleared on every round so that a toast from the previous control cannot satisfy the
			// check.
			ShadowToast.reset();
			detail.findViewById(id).performClick();
			assertEquals("暂不支持此功能", ShadowToast.getTextOfLatestToast());
		}

		// Still the default portrait here. MainActivity is not restarted below, so the test
		// expects the avatar and name to reach it while it stays stopped.
		assertFalse(showsAvatar(myInfo.findViewById(R.id.portrait)));
		detail.findViewById(R.id.back_home).performClick();
		assertTrue(TestEnv.idleUntil(() -> showsAvatar(myInfo.findViewById(R.id.portrait))));
		assertEquals("小卡", text(myInfo, R.id.name));
		assertEquals(View.VISIBLE, filterBtn().getVisibility());
	}

	@Test
	public void signedInAccountControlOpensAccountPageForResult() {
		backFrom(Robolectric.buildActivity(PortraitDetailActivity.class, signIn()).setup().get());
		myInfo.findViewById(R.id.account_info_btn).performClick();
		// Once signed in, the same control starts PortraitDetailActivity for result with request
		// code 1 instead of the sign-in exchange.
		IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(PortraitDetailActivity.class.getName(), opened.intent.getComponent().getClassName());
		assertEquals(1, opened.requestCode);
		mainCtl.pause().stop();
		PortraitDetailActivity detail = Robolectric.buildActivity(PortraitDetailActivity.class, opened.intent)
				.setup().get();
		detail.findViewById(R.id.back_home).performClick();
		// Robolectric does not pass results between activities by itself; receiveResult delivers
		// the account page's result code and intent to MainActivity's onActivityResult.
		shadowOf(main).receiveResult(opened.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		mainCtl.restart().resume();
		ViewGroup indicator = (ViewGroup) main.findViewById(R.id.indicator);
		assertTrue(indicator.getChildAt(3).isSelected());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_myinfo).isVisible());
	}

	@Test
	public void logoutClearsStateAndShowsNotSignedIn() {
		backFrom(Robolectric.buildActivity(PortraitDetailActivity.class, signIn()).setup().get());
		assertEquals(View.VISIBLE, filterBtn().getVisibility());
		myInfo.findViewById(R.id.account_info_btn).performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		mainCtl.pause().stop();
		PortraitDetailActivity detail = Robolectric.buildActivity(PortraitDetailActivity.class, opened).setup().get();
		detail.findViewById(R.id.logout_btn).performClick();
		assertTrue(detail.isFinishing());
		mainCtl.restart().resume();
		TestEnv.idleUntil(() -> true);
		// The default is 1, so a missing key fails the check and logout must have written 0.
		assertEquals(0, prefs().getInt("login_state", 1));
		// The default is null, so this passes only if wx_openid was written as an empty string
		// rather than removed.
		assertEquals("", prefs().getString("wx_openid", null));
		assertEquals(View.GONE, filterBtn().getVisibility());
		assertEquals("未登录", text(myInfo, R.id.name));
		assertEquals("微信登录", text(myInfo, R.id.my_info_tx));
	}

	private WXEntryActivity answer(int errCode, String code) {
		// A null code leaves the wx_code extra out, as in the cancelled and denied cases below.
		Intent intent = new Intent(main, WXEntryActivity.class).putExtra("wx_errcode", errCode);
		if (code != null) {
			intent.putExtra("wx_code", code);
		}
		return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
	}

	@Test
	public void cancelledDeniedOrRefusedSignInStoresNothing() throws InterruptedException {
		assertTrue(answer(BaseResp.ErrCode.ERR_USER_CANCEL, null).isFinishing());
		assertTrue(answer(BaseResp.ErrCode.ERR_AUTH_DENIED, null).isFinishing());
		// "notacode" fails the stub's auth[0-9a-f]{1,16} check, so the token request gets errcode
		// 40029.
		WXEntryActivity refused = answer(BaseResp.ErrCode.ERR_OK, "notacode");
		WXNet net = WXNet.getInstance(refused);
		// String.valueOf turns an unset token into "null", so polling goes on until getWXToken's
		// value contains the stub's errcode.
		assertTrue(TestEnv.idleUntil(() -> String.valueOf(net.getWXToken()).contains("40029")));
		// The extra wait and idle give late callbacks time to run, so the checks below do not pass
		// merely because they run too early.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(refused).peekNextStartedActivity());
		assertTrue(prefs().getAll().isEmpty());
	}
}
