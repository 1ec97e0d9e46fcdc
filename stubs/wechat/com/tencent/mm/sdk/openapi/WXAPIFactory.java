// Stand-in for the WeChat SDK and the WeChat app: sendReq answers at once by starting the app's
// own wxapi.WXEntryActivity (sign-in: ERR_OK and a fresh code) or wxapi.WXPayEntryActivity (pay:
// ERR_USER_CANCEL, i.e. unpaid, unless a test called setPayAnswer).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.security.SecureRandom;

public class WXAPIFactory {
	private static final String TAG = "WXAPIFactory";
	private static int payAnswer = BaseResp.ErrCode.ERR_USER_CANCEL;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, true);
	}

	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				String entry = req instanceof PayReq ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity";
				Intent intent = new Intent();
				intent.setClassName(context, context.getPackageName() + entry);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (req instanceof SendAuth.Req) {
					intent.putExtra("wx_errcode", BaseResp.ErrCode.ERR_OK);
					intent.putExtra("wx_code", "auth" + Long.toHexString(new SecureRandom().nextLong()));
				} else {
					intent.putExtra("wx_errcode", payAnswer);
				}
				Log.d(TAG, "sendReq -> " + entry);
				context.startActivity(intent);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra("wx_errcode")) {
					return false;
				}
				BaseResp resp;
				if (intent.hasExtra("wx_code")) {
					SendAuth.Resp auth = new SendAuth.Resp();
					auth.code = intent.getStringExtra("wx_code");
					resp = auth;
				} else {
					resp = new BaseResp();
				}
				resp.errCode = intent.getIntExtra("wx_errcode", BaseResp.ErrCode.ERR_COMM);
				handler.onResp(resp);
				return true;
			}
		};
	}

	/** Only tests call this: the answer the stand-in gives to the next pay requests. */
	public static void setPayAnswer(int errCode) {
		payAnswer = errCode;
	}
}
