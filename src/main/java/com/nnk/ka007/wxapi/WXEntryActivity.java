/*
 * Finishes a WeChat login: the SDK delivers the auth response to onResp, and a successful
 * response's code is exchanged for an access token and then for the user's profile. Both network
 * calls go through the WXNet singleton, which reports back to mHandler with message 1000 for the
 * token and 1001 for the profile. Each step reads its JSON back from WXNet and stores results in
 * the "weixin_login_state" preferences. A complete profile leads to switchToPortratiActivity,
 * which closes the login screen by broadcast and opens PortraitDetailActivity.
 */
package com.nnk.ka007.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nnk.ka007.R;
import com.nnk.ka007.activity.PortraitDetailActivity;
import com.nnk.ka007.entity.WeiXinUserInfo;
import com.nnk.ka007.tools.WXNet;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private static final String TAG = "WXEntryActivity";

	/**
	 * These are templates whose upper-case placeholder words are replaced by getTokenRequest and
	 * getUserInfoRequest.
	 */
	private static String GET_REQUEST_ACCESS_TOKEN = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code";
	private static String GET_REQUEST_USER_INFO = "https://api.weixin.qq.com/sns/userinfo?access_token=ACCESS_TOKEN&openid=OPENID";
	private IWXAPI api;
	private String code;
	private String tokenRequest;
	private String headimgurl;
	private String nickname;
	private String province;
	private String city;
	private String country;
	private int sex;
	private String mAccessToken;
	private String mOpenid;

	private WXNet wx;
	
	private RequestQueue mRequestQueue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weixin_login);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		// handleIntent dispatches the auth result carried by the launching intent to onResp on
		// this object.
		api.handleIntent(getIntent(), this);
		
		mRequestQueue = Volley.newRequestQueue(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// cancelAll(this) drops queued Volley requests tagged with this activity; the queue itself
		// is stopped only in onDestroy.
		mRequestQueue.cancelAll(this);
	}

	@Override
	protected void onDestroy() {
		mRequestQueue.stop();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return this newer intent rather than the one the activity was
		// created with.
		setIntent(intent);
		api.handleIntent(intent, this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d("nnk", resp.toString());
		Log.d("nnk", "errcode = " + resp.errCode);
		// Every listed error code closes the screen immediately; only ERR_OK continues the login,
		// and any other code leaves the activity as it is.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			finish();
			break;

		case BaseResp.ErrCode.ERR_USER_CANCEL:
			finish();
			break;

		case BaseResp.ErrCode.ERR_COMM:
			finish();
			break;

		case BaseResp.ErrCode.ERR_SENT_FAILED:
			finish();
			break;

		case BaseResp.ErrCode.ERR_UNSUPPORT:
			finish();
			break;

		case BaseResp.ErrCode.ERR_OK:
			// For an auth request, a successful response is a SendAuth.Resp. Its code is the
			// one-time value that the token request exchanges.
			code = ((SendAuth.Resp) resp).code;
			getAccessToken();
			break;

		default:
			break;
		}
	}

	private void switchToPortratiActivity(){
		Log.d("wxEntryActivity", "sendBroadcast BROADCAST_FINISH_LONGIN");
		Intent action = new Intent();
		action.setAction("com.nnk.ka007.finish_login_activity");
		sendBroadcast(action);	//完成登录结束Login界面
		
		// commit writes synchronously, so the login state, nickname and avatar URL are stored
		// before the next activity starts.
		SharedPreferences sp = getSharedPreferences("weixin_login_state", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("login_state", 1);
		editor.putString("nickname", nickname);
		editor.putString("headimgurl", headimgurl);
		editor.commit();
		
		Intent intent = new Intent(this,PortraitDetailActivity.class);
		startActivity(intent);
		finish();
		// Called right after finish so the slide animation replaces the default transition.
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	private void getAccessToken() {
		// The handler is set before genWXToken, so the completion message reaches this activity;
		// the token JSON itself is read back later through getWXToken.
		wx = WXNet.getInstance(getApplicationContext());
		wx.setHandler(mHandler);
		wx.genWXToken(getTokenRequest(code));
	}
	
	/**
	 * A Handler built without a Looper binds to the thread creating the activity, which is the
	 * main thread, so handleMessage may safely call finish and start activities.
	 */
	private Handler mHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000: // access token received
				// Only the "ok" state continues; any other state is ignored.
				String state = msg.getData().getString("state");
				if("ok".equals(state)){
					try {
						JSONObject jsonObj = new JSONObject(wx.getWXToken());
						mAccessToken = jsonObj.getString("access_token");
						mOpenid = jsonObj.getString("openid");
						SharedPreferences sp = getSharedPreferences("weixin_login_state", MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						// The openid is saved before the profile request, so it is kept even if
						// that request later fails.
						editor.putString("wx_openid", mOpenid);
						editor.commit();
						wx.genWXUserInfo(getUserInfoRequest(mAccessToken,mOpenid));
					} catch (Exception e) {
						e.printStackTrace();
						finish(); // an error reply holds no token: the login ends, as when it is denied
					} 
				}
				break;

			case 1001: // user info received
				String jsonStr = wx.getWXUserInfo();
				String state_user = msg.getData().getString("state");
				if("ok".equals(state_user)){
					JSONObject jsonObj;
					try {
						jsonObj = new JSONObject(jsonStr);
						try {
							nickname = new String(jsonObj.getString("nickname").getBytes("utf-8"),"utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						sex = jsonObj.getInt("sex");
						province = jsonObj.getString("province");
						city = jsonObj.getString("city");
						country = jsonObj.getString("country");
						headimgurl = jsonObj.getString("headimgurl");

						Log.d(TAG, "nickname =" + nickname + ", sex=" + sex
								+ ", province=" + province + ", city = " + city);
						WeiXinUserInfo mWeiXinUserInfo = new WeiXinUserInfo(nickname,sex,province,city,country,headimgurl);
						// The parsed profile is stored in WXNet and marked ready before leaving
						// this screen.
						wx.setmWeiXinUserInfo(mWeiXinUserInfo);
						wx.setReady(true);
						
						switchToPortratiActivity();
					} catch (JSONException e) {
						e.printStackTrace();
						finish();
					}
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * replace is case-sensitive, so the lower-case parameter names (appid=, secret=, code=,
	 * authorization_code) are left alone. For example, code "abc" gives code=abc followed by
	 * grant_type=authorization_code.
	 */
	private String getTokenRequest(String code) {
		tokenRequest = GET_REQUEST_ACCESS_TOKEN.replace("APPID",
				"YOUR_WX_APP_ID").replace("SECRET", "YOUR_WX_APP_SECRET")
				.replace("CODE", code);
		return tokenRequest;
	}

	/**
	 * Fills the profile request template the same way, using the token and openid parsed from the
	 * token reply.
	 */
	private String getUserInfoRequest(String accessToken, String openid) {
		String userInfoRequest = GET_REQUEST_USER_INFO.replace(
				"ACCESS_TOKEN", accessToken).replace("OPENID", openid);
		return userInfoRequest;
	}
}
