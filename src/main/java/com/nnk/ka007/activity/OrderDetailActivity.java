/*
 * Shows one recharge order passed in the launching Intent, looks up the carrier for non-oil
 * orders, and starts an in-app WeChat payment when the order is unpaid. Volley replies are wrapped
 * into Messages on mHandler. That handler either fills the carrier view or parses the pay fields
 * and hands a signed PayReq to the WeChat API. Before each pay request, the displayed values and a
 * flag are written to the "take_snapshot" preferences. A new instance restores them in onCreate,
 * and PayResultActivity reads the same flag to choose its return screen. The order ID, amount and
 * recharge type sent on payment come from initValue or restoreUIData.
 */
package com.nnk.ka007.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.nnk.ka007.R;
import com.nnk.ka007.entity.OrderItem;
import com.nnk.ka007.tools.MD5;
import com.nnk.ka007.tools.NormalPostRequest;
import com.nnk.ka007.tools.VolleyErrorHelper;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单详情页
 * */
public class OrderDetailActivity extends Activity {

	private static final String TAG = "OrderDetailActivity";

	/**
	 * Message code for mHandler that carries the carrier lookup reply as a JSON string under
	 * "data".
	 */
	private static final int MSG_CARRIER_OBTAIN = 1001;

	/**
	 * Message code for the pay-parameters reply; it is parsed and, on success, turned into a
	 * payment request.
	 */
	private static final int MSG_PAY_IMADIATE = 1002;

	private Button payNowBtn;

	private ImageView carrierImg;

	private TextView carrierText;

	private OrderItem mOrderItem;

	private TextView payStateText;

	private TextView payAmount;

	private TextView rechargeValue;

	private TextView payMoneyText;

	private TextView orderIdText;

	private TextView createTimeText;

	private TextView rechargeMob;

	private TextView titleText;

	private ImageView backBtn;

	private GestureDetector mGestureDetector;

	private String mOrderId = null;

	// 订单描述
	private String mOrderInfo = null;

	// 金额
	private String mAmount = null;

	// 微信开放平台审核通过的应用APPID
	private String mAppId = null;

	// 预支付订单
	private String mPrepayId = null;

	// 随机串，防重发
	private String mNonceStr = null;

	// 签名
	private String mPaySign = null;

	// 时间戳，防重发
	private String mTimeStamp = null;

	// 签名类型
	private String mSigntype = null;

	// 充值类型
	private String mOrderReChargeType = null;

	/**
	 * One queue per activity, created in onCreate and stopped in onDestroy; requests are tagged so
	 * that a new lookup or pay request cancels the pending one of its kind.
	 */
	private RequestQueue mRequestQueue = null;

	// 当前运营商
	private String mCurrentCarrier = null;

	/**
	 * Guards against double taps: cleared when the pay button starts a request and set back by
	 * either the success or the error listener of that request.
	 */
	private boolean isEnablePayBtn = true;

	/**
	 * WeChat API handle, registered with the app ID just before each payment request is sent.
	 */
	private IWXAPI msgApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail);
		mRequestQueue = Volley.newRequestQueue(this);
		msgApi = WXAPIFactory.createWXAPI(this, null);
		initView();
		Intent intent = getIntent();
		// The order arrives as a Parcelable under "orderitem"; when it is null nothing is filled
		// in and only the snapshot restore below can populate the views.
		mOrderItem = (OrderItem) intent.getExtras().getParcelable("orderitem");
		if (mOrderItem != null) {
			// Type "3" is oil recharge (see the chargeType mapping in requestPayImediate), whose
			// carrier comes from the number prefix instead of a lookup.
			if ("3".equals(mOrderItem.getRechargeType())) {
				setOilPicture();
			} else {
				// 联网获取运营商信息
				Log.d("TAG","mob = " +  mOrderItem.getMob());
				// Asynchronous: the reply reaches setCarrierInfo later through mHandler, after
				// initValue and any restore below have already run, so it can replace the restored
				// carrier text.
				sendCarrierRequest(mOrderItem.getMob(), "1");
			}
			// 初始化数据
			initValue(mOrderItem);
		}

		// 判断是否由截图过来的，如果是则刷新UI
		SharedPreferences sp = getSharedPreferences("take_snapshot", MODE_PRIVATE);
		// The flag is 1 only after saveUIData ran for a pay tap; restoring after initValue lets
		// the saved texts overwrite the Intent values.
		int flag = sp.getInt("orde_detail_flag", 0);
		if (flag == 1) {
			restoreUIData();
		}
	}

	/**
	 * 设置加油图片
	 * */
	private void setOilPicture() {
		// Holds the recharge number despite the name; its prefix picks one of two oil images, and
		// any other prefix leaves the layout's defaults.
		String carrier = mOrderItem.getMob();
		if (carrier != null) {
			if (carrier.startsWith("9")) {
				carrierImg.setImageDrawable(getResources().getDrawable(R.drawable.oil_sy));
				carrierText.setText(getResources().getString(R.string.oil_carrier_sy));
			} else if (carrier.startsWith("100011")) {
				carrierImg.setImageDrawable(getResources().getDrawable(R.drawable.oil_sh));
				carrierText.setText(getResources().getString(R.string.oil_carrier_sh));
			}
		}
	}

	/**
	 * 初始化值
	 * 
	 * @param order
	 *            订单
	 * */
	private void initValue(OrderItem order) {
		// 交易状态
		payStateText.setText(order.getTradeState());
		// 支付金额
		mAmount = order.getDisCountValue();
		// The amount is shown as a debit, e.g. "9.8" becomes "-9.8", while mAmount keeps the
		// unsigned value for the pay request.
		payAmount.setText("-" + order.getDisCountValue());
		// 充值面值
		if ("1".equals(order.getRechargeType())) {
			rechargeValue.setText(order.getValue() + getResources().getString(R.string.rmb_font));
		} else if ("2".equals(order.getRechargeType())) {
			String value = order.getValue();
			if (value != null) {
				try {
					// Data values are in M: "2000" shows "2G", "1500" shows "1G" because of
					// integer division, and "500" shows "500M"; a non-numeric value throws and
					// leaves the text as laid out.
					int v = Integer.parseInt(value);
					if (v >= 1000) {
						v = v / 1000;
						rechargeValue.setText(v + "G");
					} else {
						rechargeValue.setText(value + "M");
					}
				} catch (Exception e) {

				}
			}
		}else if("3".equals(order.getRechargeType())){
			rechargeValue.setText(order.getValue() + getResources().getString(R.string.rmb_font));
		}
		// 支付金额
		payMoneyText.setText(order.getDisCountValue() + getResources().getString(R.string.rmb_font));
		// 订单ID
		mOrderId = order.getOrderId();
		orderIdText.setText(mOrderId);
		// 充值时间
		createTimeText.setText(order.getRechargeTime());
		// 充值号码
		rechargeMob.setText(order.getMob());
		// 设置充值类型 话费 流量
		mOrderReChargeType = order.getRechargeType();
		// Only an order whose state text equals the not-paid string can be paid; any other state,
		// including null, disables the button.
		if (mOrderItem != null) {
			String state = mOrderItem.getTradeState();
			if (state != null && state.equals(getResources().getString(R.string.trade_state_not_pay))) {
				Log.d(TAG, "enable true------------");
				payNowBtn.setEnabled(true);
				payNowBtn.setClickable(true);
			} else {
				payNowBtn.setClickable(false);
				payNowBtn.setEnabled(false);
				Log.d(TAG, "enable false------------");
			}
		}
	}

	/**
	 * 初始化控件
	 * */
	private void initView() {
		View v = findViewById(R.id.include);
		backBtn = (ImageView) v.findViewById(R.id.back_home);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Returns to MainActivity with index "3", the same extra PayResultActivity sends
				// when the payment started from this page.
				intent.putExtra("index", "3");
				intent.setClass(OrderDetailActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		// A right swipe of more than 50 px with any nonzero horizontal speed closes the page with
		// a slide-out animation; onTouchEvent feeds this detector.
		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if ((e1.getX() - e2.getX() > 50) && (Math.abs(velocityX) > 0)) {
					// to left
				}
				if ((e2.getX() - e1.getX() > 50) && (Math.abs(velocityX) > 0)) {
					// to right
					finish();
					overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				}

				return true;
			}
		});
		titleText = (TextView) v.findViewById(R.id.title_text);
		titleText.setText(getResources().getString(R.string.order_inquiry));
		payStateText = (TextView) this.findViewById(R.id.pay_state);
		payAmount = (TextView) this.findViewById(R.id.pay_money);
		carrierText = (TextView) this.findViewById(R.id.carrier_text);
		carrierImg = (ImageView) this.findViewById(R.id.carrier_img);
		rechargeMob = (TextView) this.findViewById(R.id.mob_text);
		rechargeValue = (TextView) this.findViewById(R.id.recharge_money_text);
		payMoneyText = (TextView) this.findViewById(R.id.pay_money_text);
		orderIdText = (TextView) this.findViewById(R.id.order_id_text);
		createTimeText = (TextView) this.findViewById(R.id.create_time_text);

		payNowBtn = (Button) this.findViewById(R.id.pay_now_btn);
		payNowBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 立即支付
				if (isEnablePayBtn) {
					// Cleared before the request so that further taps are ignored until a listener
					// in requestPayImediate sets it back.
					isEnablePayBtn = false;
					// 保存数据
					saveUIData();
					requestPayImediate();
				}
			}
		});
	}

	/**
	 * 保存UI数据
	 * */
	private void saveUIData() {
		// Writes every displayed value plus the three fields the pay request needs, and sets
		// orde_detail_flag to 1 as the marker read by onCreate and PayResultActivity.
		SharedPreferences sp = getSharedPreferences("take_snapshot", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("orde_detail_flag", 1);
		editor.putString("tradeState_detail", payStateText.getText().toString());
		editor.putString("payAmount_detail", payAmount.getText().toString());
		editor.putString("carrier_detail", carrierText.getText().toString());
		// Stores the carrier key ("mobile", "union", "telecom" or null) rather than a drawable,
		// because restoreUIData maps the key back to an image.
		editor.putString("carrierImgId_detail", mCurrentCarrier);
		editor.putString("rechargeNum_detail", rechargeMob.getText().toString());
		editor.putString("rechargeValue_detail", rechargeValue.getText().toString());
		editor.putString("payAmount1_detail", payMoneyText.getText().toString());
		editor.putString("orderId_detail", orderIdText.getText().toString());
		editor.putString("createTime_detail", createTimeText.getText().toString());
		editor.putString("mOrderId_detail", mOrderId);
		editor.putString("mAmount_detail", mAmount);
		editor.putString("mOrderReChargeType_detail", mOrderReChargeType);
		// commit writes synchronously, so the values are stored before the pay request starts.
		editor.commit();
	}

	/**
	 * 恢复UI数据
	 * */
	private void restoreUIData() {
		SharedPreferences sp = getSharedPreferences("take_snapshot", MODE_PRIVATE);
		int orde_detail_flag = sp.getInt("orde_detail_flag", 0);
		if (orde_detail_flag != 0) {
			// The flag is reset first so that a snapshot is restored at most once; later launches
			// show the Intent data until saveUIData runs again.
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("orde_detail_flag", 0);
			editor.commit();
			payStateText.setText(sp.getString("tradeState_detail", ""));
			payAmount.setText(sp.getString("payAmount_detail", ""));
			carrierText.setText(sp.getString("carrier_detail", ""));
			String img = sp.getString("carrierImgId_detail", "");
			// An empty or unknown key leaves the image set during onCreate.
			if ("mobile".equals(img)) {
				carrierImg.setImageDrawable(getResources().getDrawable(R.drawable.mobile));
			} else if ("union".equals(img)) {
				carrierImg.setImageDrawable(getResources().getDrawable(R.drawable.union));
			} else if ("telecom".equals(img)) {
				carrierImg.setImageDrawable(getResources().getDrawable(R.drawable.telecom));
			}
			rechargeMob.setText(sp.getString("rechargeNum_detail", ""));
			rechargeValue.setText(sp.getString("rechargeValue_detail", ""));
			payMoneyText.setText(sp.getString("payAmount1_detail", ""));
			orderIdText.setText(sp.getString("orderId_detail", ""));
			createTimeText.setText(sp.getString("createTime_detail", ""));
			// These three restore the pay-request inputs, so a tap after restoring sends the saved
			// order rather than the Intent's.
			mOrderId = sp.getString("mOrderId_detail", "");
			mAmount = sp.getString("mAmount_detail", "");
			mOrderReChargeType = sp.getString("mOrderReChargeType_detail", "");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		mRequestQueue.cancelAll(this);
	}

	@Override
	protected void onDestroy() {
		// 页面关闭后到达的运营商或支付应答不再处理
		mRequestQueue.cancelAll("request_carrier");
		mRequestQueue.cancelAll("request_pay_imediate");
		// stop halts the queue's dispatcher threads; the queue is not reused after this.
		mRequestQueue.stop();
		super.onDestroy();
	}

	/**
	 * 设置运营商信息
	 * 
	 * @param info
	 *            运营商信息
	 * */
	private void setCarrierInfo(String info) {
		JSONObject carrierInfo = null;
		String province = null;
		String oprater = null;
		String code = null;
		String carrierStr = "";
		try {
			carrierInfo = new JSONObject(info);
			code = carrierInfo.getString("code");
			// Only code "200" fills carrierStr; "500" shows a toast, and any other code or a parse
			// error leaves carrierStr empty, which clears the carrier text below.
			if ("200".equals(code)) {
				province = carrierInfo.getString("provinceName");
				Log.d("nnk", "province - > " + province);
				oprater = carrierInfo.getString("OperatorName");
				Log.d("nnk", "oprater - > " + oprater);
				// The prefix is added only when the province is missing or the literal "null"; an
				// empty or real province name adds nothing, so
				// {"provinceName":"null","OperatorName":X} shows the default country followed by
				// X.
				if (province == null) {
					carrierStr = getResources().getString(R.string.default_country) + "  ";
				} else if (province.length() == 0) {
					Log.d("nnk", "province length - > " + province.length());
				} else if ("null".equals(province)) {
					carrierStr = getResources().getString(R.string.default_country);
				}

				if (oprater == null) {
					carrierStr = null;
				} else {
					carrierStr += oprater;
				}
			} else if ("500".equals(code)) {
				Toast toast = Toast.makeText(this, getResources().getString(R.string.tip_recharge_error_500),
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("nnk", "carrierStr - > " + carrierStr);
		carrierText.setText(carrierStr);
		// The operator name is matched against string resources to choose both the image and the
		// key saveUIData stores; an unmatched name leaves both unchanged.
		if (oprater != null) {
			if (oprater.equals(getResources().getString(R.string.mobile))) {
				carrierImg.setImageDrawable(getResources().getDrawable(R.drawable.mobile));
				mCurrentCarrier = "mobile";
			} else if (oprater.equals(getResources().getString(R.string.union))) {
				carrierImg.setImageDrawable(getResources().getDrawable(R.drawable.union));
				mCurrentCarrier = "union";
			} else if (oprater.equals(getResources().getString(R.string.Telecommunications))) {
				carrierImg.setImageDrawable(getResources().getDrawable(R.drawable.telecom));
				mCurrentCarrier = "telecom";
			}
		}

	}

	/**
	 * 获取运营商信息
	 * 
	 * @param phoneNum
	 *            手机号码
	 * @param type
	 *            1表示话费充值 2表示流量充值
	 * */
	private void sendCarrierRequest(String phoneNum, String type) {
		Log.d("TAG","sendCarrierRequest ");
		Map<String, String> map = new HashMap<String, String>();
		map.put("mob", phoneNum);
		map.put("type", type);
		// Cancelling by tag first keeps at most one carrier lookup in flight.
		mRequestQueue.cancelAll("request_carrier");
		Request<JSONObject> request = new NormalPostRequest("http://203.0.113.10:81/wap_new/007wapOrder/getPhoneInfo.php",
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.d(TAG, "response1111111111 - > " + response.toString());
						String str = response.toString();
						// The reply travels as a string in a Bundle and is parsed again by
						// setCarrierInfo on mHandler's thread.
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("data", str);
						msg.setData(bundle);
						msg.what = MSG_CARRIER_OBTAIN;
						mHandler.sendMessage(msg);

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, error.getMessage(), error);
						Toast.makeText(OrderDetailActivity.this, VolleyErrorHelper.getMessage(error, OrderDetailActivity.this), Toast.LENGTH_SHORT).show();
					}
				}, map);
		request.setTag("request_carrier");
		// 3000 ms per attempt with 2 retries and a backoff multiplier of 1, so up to three
		// attempts of 3 s each.
		request.setRetryPolicy(new DefaultRetryPolicy(3000, 2, 1.0f));
		mRequestQueue.add(request);
	}

	/**
	 * 请求立即支付
	 * */
	private void requestPayImediate() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("orderid", mOrderId);
		map.put("amount", mAmount);
		map.put("agentType", "android");
		// Recharge types 1, 2 and 3 map to talk, data and oil charge types; any other type sends
		// no chargeType.
		if ("1".equals(mOrderReChargeType)) {
			map.put("chargeType", "TalkRecharge");
		} else if ("2".equals(mOrderReChargeType)) {
			map.put("chargeType", "FlowRecharge");
		} else if ("3".equals(mOrderReChargeType)) {
			map.put("chargeType", "OilRecharge");
		}
		Log.d(TAG, "url=http://wap.recharge.example/NNKWeixinTest/weixinPayApp/jsApiParameters.php?orderid=" + mOrderId + "&amount=" + mAmount + "&agentType=android&chargeType="
				+ map.get("chargeType"));
		// As with the carrier lookup, any earlier pay request still pending is cancelled.
		mRequestQueue.cancelAll("request_pay_imediate");
		Request<JSONObject> request = new NormalPostRequest("http://wap.recharge.example/NNKWeixinTest/weixinPayApp/jsApiParameters.php",
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.d("nnk", "response  pay_imediate- > " + response.toString());
						// Re-enables the pay button before the reply is handled, whether or not
						// the reply holds valid pay parameters.
						isEnablePayBtn = true;
						String str = response.toString();
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("data", str);
						msg.setData(bundle);
						msg.what = MSG_PAY_IMADIATE;
						mHandler.sendMessage(msg);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "erro:" + error.getMessage(), error);
						isEnablePayBtn = true;
						// Only timeouts are reported to the user; other failures just re-enable
						// the button.
						if (error instanceof TimeoutError) {
							Toast toast = Toast.makeText(OrderDetailActivity.this, VolleyErrorHelper.getMessage(error, OrderDetailActivity.this),
									Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					}
				}, map);
		request.setTag("request_pay_imediate");
		// Up to four attempts of 3 s each.
		request.setRetryPolicy(new DefaultRetryPolicy(3000, 3, 1.0f));
		mRequestQueue.add(request);
	}

	/**
	 * 获取预支付订单
	 * 
	 * @param bundle
	 *            含服务器返回数据的Bundle
	 * */
	private boolean getPrepayOrder(Bundle bundle) {
		// A missing key throws JSONException and a package shorter than 10 characters throws on
		// substring; both are swallowed and false is returned, so mHandler skips the payment.
		String data = bundle.getString("data");
		try {
			JSONObject json = new JSONObject(data);
			// prepay_id前有10个字符多余，需要截取
			String prepay_id = json.getString("package");
			String nonceStr = json.getString("nonceStr");
			String appId = json.getString("appId");
			String timeStamp = json.getString("timeStamp");
			String paySign = json.getString("paySign");
			String signType = json.getString("signType");
			mAppId = appId;
			mPrepayId = prepay_id.substring(10);
			mNonceStr = nonceStr;
			mTimeStamp = timeStamp;
			mPaySign = paySign;
			mSigntype = signType;
			return true;
		} catch (Exception e) {

		}
		return false;
	}

	private void sendPayRequest() {
		Log.e("nnk", "sendPayRequest");
		// Builds the request from the server's prepay ID, nonce and timestamp, but signs it
		// locally with genAppSign.
		PayReq req = new PayReq();
		req.appId = "YOUR_WECHAT_APP_ID";
		req.partnerId = "YOUR_PARTNER_ID";
		req.prepayId = mPrepayId;
		req.packageValue = "Sign=WXPay";
		req.nonceStr = mNonceStr;
		req.timeStamp = mTimeStamp;

		// Keys are added in ascending name order; the signature covers exactly this sequence, so
		// adding or reordering a pair changes req.sign.
		List<NameValuePair> signParams = new LinkedList<NameValuePair>();
		signParams.add(new BasicNameValuePair("appid", req.appId));
		signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
		signParams.add(new BasicNameValuePair("package", req.packageValue));
		signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
		signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
		signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));

		req.sign = genAppSign(signParams);

		// 支付结果界面显示的充值信息
		SharedPreferences.Editor resultEditor = getSharedPreferences("weixin_login_state", MODE_PRIVATE).edit();
		resultEditor.putString("recharge_type", "2".equals(mOrderReChargeType) ? "flow" : "3".equals(mOrderReChargeType) ? "oil" : "mob");
		resultEditor.putString("mob", rechargeMob.getText().toString());
		resultEditor.putString("recharge_value", rechargeValue.getText().toString());
		resultEditor.commit();

		msgApi.registerApp("YOUR_WECHAT_APP_ID");
		msgApi.sendReq(req);
		Log.e("nnk", "appId:" + req.appId + "\nreq.partnerId:" + req.partnerId + "\nreq.prepayId:" + req.prepayId + "\nreq.packageValue:"
				+ req.packageValue + "\nreq.nonceStr:" + req.nonceStr + "\nreq.timeStamp" + req.timeStamp + "\nreq.sign:" + req.sign);
		// The page closes once the request has been handed to the WeChat API.
		finish();
	}

	/**
	 * Joins the pairs as name=value&, appends key= and the key, and returns the uppercased MD5
	 * digest string, e.g. of
	 * appid=A&noncestr=N&package=P&partnerid=B&prepayid=I&timestamp=T&key=K.
	 */
	private String genAppSign(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < params.size(); i++) {
			sb.append(params.get(i).getName());
			sb.append('=');
			sb.append(params.get(i).getValue());
			sb.append('&');
		}
		sb.append("key=");
		sb.append("YOUR_PARTNER_KEY");

		// getBytes uses the platform default charset, which is UTF-8 on Android.
		String appSign = MD5.getMessageDigest(sb.toString().getBytes()).toUpperCase();
		Log.e("orion", appSign);
		return appSign;
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may update views; it routes the two reply codes.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CARRIER_OBTAIN: {
				Bundle bundle = msg.getData();
				setCarrierInfo(bundle.getString("data"));
			}
				break;

			case MSG_PAY_IMADIATE: {
				// 发起支付请求
				if (getPrepayOrder(msg.getData())) {
					sendPayRequest();
				}
			}
				break;

			default:
				break;
			}
		};
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Forwards every touch to the swipe detector, then keeps the default handling.
		mGestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
}
