/*
 * Receives WeChat payment callbacks and routes them to a result screen. The SDK's handleIntent
 * reads the launching intent and calls onResp with the outcome. onNewIntent repeats this for an
 * intent delivered to an existing instance. This screen shows nothing itself and always finishes
 * after forwarding.
 */
package com.nnk.ka007.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.nnk.ka007.activity.PayResultActivity;
import com.nnk.ka007.activity.PayResultCancellActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付结果：成功打开支付结果界面，否则打开取消界面。结果界面从weixin_login_state读取充值信息
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private static final String TAG = "WXPayEntryActivity";
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent returning the latest intent.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onResp errCode = " + resp.errCode);
		// Only ERR_OK counts as success; cancel, failure and every other code open the cancel
		// screen.
		Intent intent = new Intent(this, resp.errCode == BaseResp.ErrCode.ERR_OK ? PayResultActivity.class
				: PayResultCancellActivity.class);
		startActivity(intent);
		finish();
	}
}
