/*
 * Runs one recharge screen with three modes, picked by the launching intent's "type" extra: phone
 * credit ("mob"), data bundles ("flow") and fuel-card top-up ("oil"). In mob and flow modes, a
 * phone number typed out to 13 characters starts a carrier lookup, whose reply fills the carrier
 * label and, for flow, the bundle list and prices. The recharge button validates the form and
 * posts an order. An accepted order opens a pay sheet, and its button fetches prepay fields that
 * are signed and passed to IWXAPI. Every network reply becomes a Message for mHandler, so the UI
 * updates run in one switch. A "take_snapshot" preference lets the form be refilled when the page
 * is rebuilt.
 */
package com.nnk.ka007.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.nnk.ka007.R;
import com.nnk.ka007.interfaces.EditTextChangeCallBack;
import com.nnk.ka007.tools.MD5;
import com.nnk.ka007.tools.NormalPostRequest;
import com.nnk.ka007.tools.VolleyErrorHelper;
import com.nnk.ka007.view.EditTextWithClear;
import com.nnk.ka007.view.PhoneNumrEditText;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements EditTextChangeCallBack because initView registers this activity as the text-change
 * callback of phoneNumEText; editTextChanged is where carrier lookups begin.
 */
public class RechargeActivity extends Activity implements EditTextChangeCallBack {

	private static final String TAG = "RechargeActivity";

	private ImageView backBtn;
	private TextView titleView;
	/**
	 * Mode string from the intent's "type" extra. The code branches on "mob", "flow" and "oil".
	 * Any other value, including null, skips those branches and leaves the defaults in place.
	 */
	private String rechargeType = null;
	private ImageView selectContactImg;
	private PhoneNumrEditText phoneNumEText;
	private RelativeLayout phoneNumLayout;
	private LinearLayout mLayerLayout;
	private PopupWindow popPayTypeWind;
	private ListView paySelectList;
	/**
	 * Index of the chosen row in the value popup. It indexes arrStr and arrDiscountStr in mob
	 * mode, flowValueList and flowPayList in flow mode, and arrOilValue in oil mode. In oil mode,
	 * row 0 is the manual-amount entry.
	 */
	private int paySelectItem = 0;
	/**
	 * Created in initValue. Network listeners post to it, so initValue must run before any request
	 * is sent.
	 */
	private Handler mHandler = null;
	/**
	 * Message codes for mHandler's switch. Network callbacks post them with the raw reply text in
	 * the bundle under "data".
	 */
	private static final int SELECTED_VALUE = 1001;
	private static final int MSG_CARRIER_OBTAIN = 1002;
	private static final int MSG_REQUEST_ORDER = 1003;
	public static final int MSG_PAY_IMADIATE = 1004;
	public static final int MSG_REQUEST_CARRIER = 1005;
	public static final int  MSG_REFRESH_OIL_CARRIER = 1006;
	private TextView carrierInfoText;
	/**
	 * Set to true as soon as a carrier reply arrives, then cleared again by setCarrierInfo for a
	 * non-200 code or unparsable JSON. It is also cleared when a new lookup starts and on any edit
	 * that leaves the phone field at a length other than 13. In mob and flow modes, the value
	 * popup and the order button both stay refused until it is true.
	 */
	private boolean isCarrierInfoSuccess = false;
	private RelativeLayout progressCircleLayout;/*network is loading*/
	private Button selectPayBtn;
	/**
	 * Carrier label from the last lookup. With its spaces removed, it starts the order summary.
	 * sendCarrierRequest nulls it when a new lookup begins.
	 */
	private String mOperatorInfo = null;
	private Button rechargeIntroduceBtn;
	/**
	 * Filled from an ack 200 order reply and reset at the start of each getPopOrderInfo call.
	 * mOrderId and mAmount are the fields that requestPayImediate posts.
	 */
	private String mOrderId = null;
	private String mOrderInfo = null;
	private String mAmount = null;

	/**
	 * Prepay fields copied by getPrepayOrder. Only mPrepayId, mNonceStr and mTimeStamp are placed
	 * in the signed PayReq.
	 */
	private String mAppId = null;
	private String mPrepayId = null;
	private String mNonceStr= null;
	private String mPaySign = null;
	private String mTimeStamp = null;
	private String mSigntype = null;


	private TextView privousNumText;

	private ImageView discountCardImg;
	private EditText oilValueEText;
	private TextView prePayText;
	private TextView payAmountText;
	private Button rechargeBtn;
	
	/**
	 * Holds 1 or 2 after a card number matches one of the two prefixes in checkOilCarrier,
	 * otherwise 0. getPopOrderInfo uses it to pick the carrier name in the oil summary.
	 */
	private int oilRechargeType = 0;

	/**
	 * Parallel lists filled from a flow-mode carrier reply: bundle names, and prices converted by
	 * getFlowPay. Both are read with paySelectItem, so they must stay the same length.
	 */
	private List<String> flowValueList = new ArrayList<String>();
	private List<Float> flowPayList = new ArrayList<Float>();

	private FrameLayout oilValueFramelayout;

	/**
	 * Guards against double submission. Each flag is cleared when its request is sent and set
	 * again in both the success and error listener of that request.
	 */
	private boolean isPayNowEnable = true;
	private boolean isRechargeNowEnable = true;
	private PopupWindow mPopupWindow;
	private IWXAPI msgApi;
	private TextView orderInfoText;
	private TextView payWayText;
	private TextView payMountText;
	private RelativeLayout payProgressCircleLayout;
	private ImageView payWayBtn;
	private Button payNowBtn;
	private PopupWindow popWin;

	private RequestQueue mRequestQueue;

	private TextView privousOilNumText;

	private RelativeLayout mobFlowRelativeLayout;
	private EditTextWithClear oilNumEText;
	private ImageView oilNumClearImg;
	private FrameLayout oilNumLayout;
	private ImageView oilClearImg;
	private RelativeLayout mOilMobLayout;
	private PhoneNumrEditText mOilMobNum;
	/**
	 * Created on first use and reused for every unknown-card message.
	 */
	Toast oilNumToast = null;
	/**
	 * Preset phone values and the amounts charged for them, matched by position. Row 1 shows 100
	 * as the value and 99 as the payable amount.
	 */
	private String[] arrStr = {"50","100","300","500",};
	private String[] arrDiscountStr = {"49.5", "99", "297", "495",};	
	/**
	 * Oil amounts by popup row. Row 0 is the manual-entry row, so its entry is empty;
	 * checkOilInput rejects row 0 unless the manual field is showing.
	 */
	private String[] arrOilValue = {"","100", "500", "1000","2000", "3000"};
	/**
	 * Set by editTextChanged just before it posts MSG_REQUEST_CARRIER, and cleared by
	 * sendCarrierRequest. A lookup therefore starts only for a message that follows a complete
	 * 13-character number.
	 */
	boolean isCarrierRequestWanted =false;
	//实现onCreate方法
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prepaid_recharge);
        Log.e(TAG, "start onCreate~~~");
		// The saved bundle is only logged; nothing is restored from it. Form restoration comes
		// from the "take_snapshot" preference in restoreDataToUI.
		if (savedInstanceState != null) {
			String value = savedInstanceState.getString("test");
			long id = savedInstanceState.getLong("id");
			Log.d(TAG, "onCreate test = "+value+"  , id = "+id);
		} else {
			Log.d(TAG, "savedInstanceState = null");
		}
        
		// The mode must be known before initView, because the title and the default texts depend
		// on it.
		Intent intent = getIntent();
		if(intent!=null){
			Bundle bundle = intent.getExtras();
			if(bundle != null){
				rechargeType = bundle.getString("type");
			}
		}
        // Order matters here. initView binds the views, initValue writes defaults into them and
        // creates mHandler, and restoreDataToUI overwrites those defaults with any saved snapshot.
        initView();
        initValue();
		restoreDataToUI();
		// This runs after restoreDataToUI. A lookup triggered by restored text only executes when
		// mHandler handles its message on a later looper turn, and by then the queue exists.
		mRequestQueue = Volley.newRequestQueue(this);	 
    }

	/**
	 * Shows or hides the fuel-card number row and the manual oil amount frame together.
	 */
	private void setOilUIVisibility(int visibility){
		oilNumLayout.setVisibility(visibility);
		oilValueFramelayout.setVisibility(visibility);
	}

	/**
	 * Shows or hides the phone number row and the preset value picker row together.
	 */
	private void setMobFlowUIVisibility(int visibility) {
		phoneNumLayout.setVisibility(visibility);
		mobFlowRelativeLayout.setVisibility(visibility);
	}
	

    /**
     * Creates the IWXAPI handle, resets the selection to row 0, sets the starting value and
     * payable texts for the mode, lays out the rows the mode needs, and builds mHandler.
     */
    private void initValue() {
		msgApi = WXAPIFactory.createWXAPI(RechargeActivity.this, null);
		paySelectItem = 0;
		if("mob".equals(rechargeType))
		{
			// In mob mode, row 0 starts selected, so the form shows 50 as the value and 49.5 as
			// the payable amount.
			prePayText.setText(arrStr[paySelectItem] + getResources().getString(R.string.rmb_font));
			payAmountText.setText(arrDiscountStr[paySelectItem]);
		}else
		{
			prePayText.setText(getResources().getString(R.string.tip_select_value));
			payAmountText.setText("0.0");
		}
		// Oil mode first shows both oil rows, then hides the manual frame and shows the preset
		// picker, so the form opens on the preset list. Oil mode also uses its own phone field,
		// mOilMobNum.
		if("oil".equals(rechargeType)) {
			setOilUIVisibility(View.VISIBLE);
			setMobFlowUIVisibility(View.GONE);
			oilValueFramelayout.setVisibility(View.GONE);
			/*默认选择充值金额*/
			mobFlowRelativeLayout.setVisibility(View.VISIBLE);
			mOilMobLayout.setVisibility(View.VISIBLE);
		}else
		{
		    setMobFlowUIVisibility(View.VISIBLE);
			setOilUIVisibility(View.GONE);
			mOilMobLayout.setVisibility(View.GONE);
		}

        // Every network reply reaches the UI through this switch, so views are only changed from
        // the thread that created the handler.
        mHandler=new Handler(){  
            @Override  
            public void handleMessage(Message msg) {  
                switch(msg.what){  
                case SELECTED_VALUE:
                	dealSelectedValue(null);
                	break;
                case MSG_CARRIER_OBTAIN:
                {
                	// Set to true before parsing; setCarrierInfo clears it again if the reply code
                	// or the JSON is not usable.
                	isCarrierInfoSuccess = true;
                	Bundle bundle = msg.getData();
                	String str = bundle.getString("data");
                	setCarrierInfo(str);
                }
                	break;
                case MSG_REQUEST_ORDER:
                	// The pay sheet opens only when the order reply carries ack 200. For ack 404,
                	// getPopOrderInfo has already shown the server's message.
                	if(getPopOrderInfo(msg.getData()))
                	{
                		showPopupWindow();
						setPopupWinOrderInfo(mOrderInfo,getResources().getString(R.string.weixin_pay),mAmount);
                	}
                	break;
				case MSG_PAY_IMADIATE:{
					// The pay spinner is hidden first, whether or not the prepay reply parses.
					showPayBufferCircle(false);
					if(getPrepayOrder(msg.getData()))
					{
						sendPayRequest();
					}

				}
					break;
                case MSG_REQUEST_CARRIER:{
					Log.d(TAG, "MSG_REQUEST_CARRIER ");
					Bundle data = msg.getData();
					String mob = data.getString("mob");
					String type = data.getString("type");
					String test = data.getString("test");
					Log.d(TAG, " test ="+test);
					sendCarrierRequest(mob, type);
				  }
                	break;
				case MSG_REFRESH_OIL_CARRIER:
					setOilCarrier(msg.arg1);
					break;
                }  
                super.handleMessage(msg);  
            }  
        };
    }

	/**
	 * Maps the checkOilCarrier result to a label. 1 and 2 pick one of the two carrier names. Any
	 * other value clears oilRechargeType and the label, and shows the shared unknown-card toast
	 * centred on screen.
	 */
	private void setOilCarrier(int type)
	{
		carrierInfoText.setVisibility(View.VISIBLE);
		if (1 == type){
            oilRechargeType = 1;
			carrierInfoText.setText(getResources().getString(R.string.oil_carrier_sh));
		} else if (2 == type)
        {
            oilRechargeType = 2;
            carrierInfoText.setText(getResources().getString(R.string.oil_carrier_sy));
        } else{
            oilRechargeType =0;
            carrierInfoText.setText("");
            if (oilNumToast == null){
                oilNumToast = Toast.makeText(RechargeActivity.this, getResources().getString(R.string.oil_number_not_exsist),Toast.LENGTH_SHORT);
            }
            oilNumToast.setGravity(Gravity.CENTER , 0, 0);
			oilNumToast.show();
        }
	}

	/**
	 * Builds "name=value&" for each pair in list order, adds "key=" and the key, then upper-cases
	 * the MD5 digest. For pairs (appid,A) and (noncestr,N), the hashed text is
	 * "appid=A&noncestr=N&key=" followed by the key. The list is not sorted here, so the signature
	 * depends on the order the caller supplies.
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
		sb.append("YOUR_API_KEY");

		String appSign = MD5.getMessageDigest(sb.toString().getBytes()).toUpperCase();
		Log.e("paysign",appSign);
		return appSign;
	}

	/**
	 * Fills a PayReq from the stored prepay fields, signs six of its fields, registers the app id
	 * and sends the request through IWXAPI. It then closes the pay sheet.
	 */
	private void sendPayRequest() {
		Log.e("nnk","sendPayRequest");
		PayReq req = new PayReq();
		req.appId = "YOUR_WX_APP_ID";
		req.partnerId = "YOUR_PARTNER_ID";
		req.prepayId = mPrepayId;
		req.packageValue = "Sign=WXPay";
		req.nonceStr = mNonceStr;
		req.timeStamp = mTimeStamp;

		// The pairs are added in ascending name order, and genAppSign hashes them in exactly this
		// order.
		List<NameValuePair> signParams = new LinkedList<NameValuePair>();
		signParams.add(new BasicNameValuePair("appid", req.appId));
		signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
		signParams.add(new BasicNameValuePair("package", req.packageValue));
		signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
		signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
		signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));

		req.sign = genAppSign(signParams);
		msgApi.registerApp("YOUR_WX_APP_ID");
		msgApi.sendReq(req);
		Log.e("nnk", "appId:" + req.appId + "\n" + "req.partnerId:"
				+ req.partnerId + "\n" + "req.prepayId:" + req.prepayId + "\n"
				+ "req.packageValue:" + req.packageValue + "\n"
				+ "req.nonceStr:" + req.nonceStr + "\n" + "req.timeStamp"
				+ req.timeStamp + "\n" + "req.sign:" + req.sign);
		// Undoes the 0.7 window dimming set by showPopupWindow. mPopupWindow is nulled so its
		// close button's listener is not reused.
		if (mPopupWindow != null){
			mPopupWindow.dismiss();
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.alpha = 1.0f;
			getWindow().setAttributes(params);
			mPopupWindow = null;
		}
	}

	/**
	 * Parses the pay-parameter reply. All six keys are read before any field is assigned, so a
	 * missing key or unparsable data returns false and leaves the previous prepay fields
	 * untouched.
	 */
	private boolean getPrepayOrder(Bundle bundle){
		String data = bundle.getString("data");
		boolean result = false;
		try {
			JSONObject json = new JSONObject(data);
			String prepayPackage = json.getString("package");
			String nonceStr = json.getString("nonceStr");
			String appId = json.getString("appId");
			String timeStamp = json.getString("timeStamp");
			String paySign = json.getString("paySign");
			String signType = json.getString("signType");
			mAppId = appId;
			// the "package" value has the form "prepay_id=..."
			mPrepayId = prepayPackage.substring(10);
			mNonceStr = nonceStr;
			mTimeStamp = timeStamp;
			mPaySign = paySign;
			mSigntype = signType;
			result = true;
		} catch (Exception e) {
		}
		return result;
	}


    /**
     * Resets the order fields, then reads "ack". For 200, it stores the order id and amount,
     * builds a summary line for the current mode, and shows the server amount as the payable
     * amount. For 404, it shows the server's "msg" in a toast. Any other ack, or unparsable JSON,
     * returns false.
     */
    private boolean getPopOrderInfo(Bundle bundle){
		mOrderInfo = null;
		mOrderId = null;
		mAmount = null;
		String data = bundle.getString("data");
		Log.e("nnk","setPopOrderInfo");
		try {
			String orderinfo = "";
			JSONObject json = new JSONObject(data); 
			int ack = json.getInt("ack");
			if(ack == 200)
			{
				String orderid = json.getString("orderid");
				String amount = json.getString("amount");
                String operator = "";
                if (mOperatorInfo != null)
                {
                    // Spaces are stripped from the carrier label. A label of "A  B" becomes "AB"
                    // at the start of the summary.
                    operator = mOperatorInfo.replace(" ","");
                }

				if ("mob".equals(rechargeType))
				{
					orderinfo = orderinfo + operator + "  " + getResources().getString(R.string.type1)
							+ arrStr[paySelectItem] + getResources().getString(R.string.rmb_font);
				} else if ("flow".equals(rechargeType))
				{
					orderinfo = orderinfo + operator + "  "
							+ getResources().getString(R.string.type2) + flowValueList.get(paySelectItem);
				}else if ("oil".equals(rechargeType))
				{
                    String oilType = "";
                    if (1 ==oilRechargeType){
                        oilType=getResources().getString(R.string.oil_carrier_sh);
                    }else if(2 ==oilRechargeType){
                        oilType=getResources().getString(R.string.oil_carrier_sy);
                    }
				   // If the manual frame is visible, the summary uses the typed amount instead of
				   // the preset row. For example, typing 250 yields "...250" plus the currency
				   // suffix.
				   if(oilValueFramelayout != null && oilValueFramelayout.getVisibility() ==View.VISIBLE)
				   {
					   orderinfo = orderinfo + getResources().getString(R.string.type3) + "  " + oilType
							   + oilValueEText.getText().toString() + getResources().getString(R.string.rmb_font);
				   }else
				   {
					   orderinfo = orderinfo + getResources().getString(R.string.type3) + "  " + oilType
							   + arrOilValue[paySelectItem] + getResources().getString(R.string.rmb_font);
				   }
				}
                mOrderInfo = orderinfo;
				mOrderId = orderid;
				mAmount = amount;
				// Replaces the locally computed payable amount with the amount the server will
				// actually charge.
				payAmountText.setText(mAmount);
				return true;
			}else if(ack == 404){
				String errorMsg = json.getString("msg");
				Toast toast = Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER , 0, 0);
				toast.show();
				return false;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return false;
    }

    /**
     * Runs from mHandler after a popup row is chosen. It updates the value and payable texts for
     * the mode, then records the choice in "weixin_login_state".
     */
    private void dealSelectedValue(String value)
    {
		if("mob".equals(rechargeType))
		{
			prePayText.setText(arrStr[paySelectItem] + getResources().getString(R.string.rmb_font));
			payAmountText.setText(arrDiscountStr[paySelectItem]);
		}
    	else if("flow".equals(rechargeType))
    	{
    		// Flow prices were already divided by 100 in getFlowPay, so the text shows them in
    		// their final unit.
    		Log.d("TAG", "flow value:"+String.valueOf(flowPayList.get(paySelectItem))+
    				" 共需支付 :"+String.valueOf(flowPayList.get(paySelectItem)));
    		prePayText.setText(flowValueList.get(paySelectItem).toString());
    		payAmountText.setText(flowPayList.get(paySelectItem).toString());
    	}else if("oil".equals(rechargeType))
    	{
    		/*第一项是输入金额*/
    		if(paySelectItem == 0)
    		{
    			// Row 0 in oil mode swaps the preset picker for the manual amount field. The
    			// payable amount stays at 0.0 until the order button copies the typed value into
    			// it.
    			oilValueFramelayout.setVisibility(View.VISIBLE);
        		mobFlowRelativeLayout.setVisibility(View.GONE);
    			payAmountText.setText("0.0");
    		}else
    		{
    			// For a preset oil row, the value text and the payable text show the same number,
    			// because oil amounts have no discount table.
    			prePayText.setText(arrOilValue[paySelectItem] + getResources().getString(R.string.rmb_font));
    			payAmountText.setText(arrOilValue[paySelectItem]);
    		}
    	}

		//保存最新输入到sharedPreferences
		SharedPreferences sp = getSharedPreferences("weixin_login_state", Context.MODE_PRIVATE);
		// Saves the mode, the phone number without spaces and the value text. In oil mode the
		// phone field is not used, so the number saved here comes from phoneNumEText.
		Editor editor = sp.edit();
		editor.putString("recharge_type", rechargeType);
		editor.putString("mob", getMobText(phoneNumEText));
		if("mob".equals(rechargeType))
		{
			editor.putString("recharge_value", arrStr[paySelectItem] + getResources().getString(R.string.rmb_font));
		}else if("flow".equals(rechargeType))
		{
			editor.putString("recharge_value", flowValueList.get(paySelectItem));
		}else if("oil".equals(rechargeType))
		{
			editor.putString("recharge_value", arrOilValue[paySelectItem] + getResources().getString(R.string.rmb_font));
		}

		editor.commit();
    }

    /**
     * Rebuilds flowValueList from a comma-separated string. For example, "100M,1G" gives
     * ["100M","1G"]. A null string leaves the list empty, because it is cleared first.
     */
    private void getFlowValue(String str)
    {
    	flowValueList.clear();
    	if(str != null)
    	{
            String[] flowValue = str.split(",");
            if(flowValue != null)
            {
                for(int i = 0; i<flowValue.length; i++)
                {
                	flowValueList.add(flowValue[i]);
                }
            }
    	}
    }

    /**
     * Rebuilds flowPayList in parallel with flowValueList, dividing each part by 100. For example,
     * "500,1000" gives 5.0 and 10.0. An empty middle part such as in "500,,1000" becomes 0.0,
     * which keeps the positions aligned.
     */
    private void getFlowPay(String str)
    {
    	 flowPayList.clear();
    	 if(str !=null)
    	 {
    		String[] flowPay = str.split(",");
    		if (flowPay != null)
    		{
    		   for (int i = 0; i<flowPay.length; i++)
    		   {
    			  if(flowPay[i] != null && flowPay[i].length() >0)
    			  {
    			   // A part that is not a number makes parseFloat throw, and nothing in this
    			   // method catches it.
    			   flowPayList.add(Float.parseFloat(flowPay[i])/100);
    			  }else
    			  {
    				  flowPayList.add(0.0f);
    			  }
    		   }
    		}   		
    	 }
    }
    
    /**
     * Parses a carrier reply. For code 200, it refreshes the flow lists when in flow mode and
     * builds the carrier label. For code 500, it shows a number-error toast. Any other code, or
     * bad JSON, leaves an empty label. The label and mOperatorInfo are written in every case.
     */
    private void setCarrierInfo(String str)
    {
		
    	String carrierStr = "";
    	try {
			JSONObject carrierInfo = new JSONObject(str);
			String code = carrierInfo.getString("code");
            if ("200".equals(code))
            {
                String province = carrierInfo.getString("provinceName");
                Log.d("nnk", "province - > " + province);
                String oprater = carrierInfo.getString("OperatorName");
                Log.d("nnk", "oprater - > " + oprater);
                if("flow".equals(rechargeType))
                {
    				String flowValue = carrierInfo.getString("flow_value");
    				this.getFlowValue(flowValue);
    				Log.d("nnk", "flowValue - > " + flowValue);
    				String flowPay = carrierInfo.getString("pay");
    				this.getFlowPay(flowPay);
    				Log.d("nnk", "flowPay - > " + flowPay);
    	        }
                // The province only chooses the prefix. A null or "null" province gives the
                // default-country text plus two spaces, and any other province gives an empty
                // prefix. With provinceName "null" and OperatorName "X", the label is the
                // default-country text, two spaces, then "X".
                if(province==null)
                {
                     carrierStr = getResources().getString(R.string.default_country) + "  ";
            	}
            	else if(province.length()==0)
                {
                    Log.d("nnk", "province length - > " + province.length());
                }
            	else if("null".equals(province))
            	{
            		carrierStr = getResources().getString(R.string.default_country) + "  ";
            	}
                if (oprater == null)
	                {
	                	carrierStr = null;
	                }
                else
                {
					carrierStr = carrierStr + oprater;
	                }
	             // After a successful lookup, the previous-number hint is hidden so it does not
	             // cover the carrier label.
	             if(privousNumText!=null)
	             {
	            	privousNumText.setVisibility(View.GONE);
	              } 
		    } else if("500".equals(code))
            {
                isCarrierInfoSuccess = false;
			        Toast toast = Toast.makeText(RechargeActivity.this, 
                        getResources().getString(R.string.tip_recharge_num_error), Toast.LENGTH_SHORT);
			        toast.setGravity(Gravity.CENTER, 0, 0); 
			        toast.show(); 
		    } else
		    {
		    	isCarrierInfoSuccess = false;
		    }
    	} catch (JSONException e) {
    		isCarrierInfoSuccess = false;
			e.printStackTrace();
		}
        Log.d("nnk", "carrierStr - > " + carrierStr);
        mOperatorInfo = carrierStr;
        carrierInfoText.setText(carrierStr);
	 
    }

	@Override
    public void onStop() {
        super.onStop();
		// Cancels queued requests whose tag is this activity object.
		mRequestQueue.cancelAll(this);
		Log.e(TAG, "start onStop~~~");
    }
    
    /**
     * Cleans up a number returned by the contact picker. It removes spaces and dashes and rejects
     * 12-character results. It drops a leading '+' together with the next two characters, cuts the
     * number to 11 characters, and formats exactly 11 digits as 3-4-4. For example,
     * "+8613812345678" becomes "138 1234 5678".
     */
    private void parseData(Intent data)
    {  
        //解析
		String phoneNum = data.getStringExtra("phoneNumber");
		phoneNum = phoneNum.replace(" ","");
		phoneNum = phoneNum.replace("-","");
		if(phoneNum != null && phoneNum.length()==12) {
			Toast toast = Toast.makeText(this,
					getResources().getString(R.string.tip_notsupport_phonenum),
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			Log.e("nnk", "usernumber" + phoneNum);
			if(phoneNum.charAt(0)=='+')
				phoneNum = phoneNum.substring(3);
			if(phoneNum.length()>=11)
				phoneNum = phoneNum.substring(0,11);
			if(phoneNum.length() == 11)
				phoneNum = phoneNum.substring(0,3) + " " + phoneNum.substring(3,7) + " " + phoneNum.substring(7);
			if(phoneNumEText!=null) {
				// Flow bundles depend on the carrier, so a new number clears the chosen value
				// before the field is replaced.
				if ("flow".equals(rechargeType))/*移动流量的选择应该清空*/ {
					prePayText.setText(getResources().getString(R.string.tip_select_value));
					payAmountText.setText("0.0");
				}
				phoneNumEText.setText(phoneNum);
			}
		}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    		Log.e(TAG, "RESULT_OK1");
    		if(data==null)
    	        Log.e(TAG, " data == null");
    		else
    		{
    			// Only request code 122 with RESULT_OK is handled; that code is the one the
    			// contact button uses.
    			if (resultCode==RESULT_OK)
    	{
    		Log.e(TAG, "RESULT_OK");
    		switch(requestCode)
    		{
    		case 122:
    		{
    			parseData(data);
    		}
    		break;
    		}
    	}
    	}
    }
    
    /**
     * Binds every view of the page and attaches its listeners. Listeners read fields bound later
     * in this method, such as mobFlowRelativeLayout, only when clicked, and by then those fields
     * are set.
     */
    private void initView() {
		mLayerLayout = (LinearLayout) findViewById(R.id.layer_layout);
		progressCircleLayout = (RelativeLayout) findViewById(R.id.progress_circle_layout);
		progressCircleLayout.setVisibility(View.GONE);
		View viewTop = findViewById(R.id.include);
		backBtn = (ImageView) viewTop.findViewById(R.id.back_home);
		// Back returns to MainActivity and finishes this page, so it is not kept on the back
		// stack.
		backBtn.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(RechargeActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		// A left-to-right fling of more than 50 pixels, with any horizontal speed, goes back to
		// MainActivity with a slide animation. A right-to-left fling is detected but does nothing.
		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if(e1.getX() - e2.getX() > 50 && Math.abs(velocityX) >0) {

				} else if(e2.getX() - e1.getX() > 50 && Math.abs(velocityX) >0) {
					Intent intent = new Intent();
					intent.setClass(RechargeActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
					RechargeActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				}

				return true;
			}
		});
		titleView = (TextView) viewTop.findViewById(R.id.title_text);
		if("mob".equals(rechargeType)) {
			titleView.setText(getResources().getString(R.string.prepaid_recharge));
		} else if("flow".equals(rechargeType)) {
			titleView.setText(getResources().getString(R.string.flow_recharge));
		} else if("oil".equals(rechargeType)) {
			titleView.setText(getResources().getString(R.string.oil_recharge));
		}


		phoneNumLayout = (RelativeLayout)findViewById(R.id.mob_number_layout);


		oilNumLayout = (FrameLayout)findViewById(R.id.oil_num_layout);
		oilNumEText = (EditTextWithClear) findViewById(R.id.oil_num_text);
		oilNumEText.setOilNumStyle(true);
		// The clear icon is shown only while the card field has focus. Losing focus also hides the
		// previous-card hint.
		oilNumEText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					if(oilNumClearImg != null) {
						oilNumClearImg.setVisibility(View.VISIBLE);
					}
				} else {
					if(oilNumClearImg != null) {
						oilNumClearImg.setVisibility(View.GONE);
						privousOilNumText.setVisibility(View.GONE);
					}
				}
			}
		});
		oilNumEText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int count, int after) {
				// The clear icon follows the text: it is visible while the field has any character
				// and hidden when the field is empty.
				if(s.length()>0) {
					oilNumClearImg.setVisibility(View.VISIBLE);
				} else if(s.length()==0) {
					oilNumClearImg.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString();
				// Counts the raw text, spaces included. At 19 or more characters, the hint is
				// hidden and the carrier is identified from the text with spaces removed. An empty
				// field only hides the hint.
				if(null==str || str.length()<=0 || str.length() >=19){
					privousOilNumText.setVisibility(View.GONE);
					if (str!=null && str.length()>= 19){		
						setOilCarrier(checkOilCarrier(getMobText(oilNumEText)));
						carrierInfoText.setVisibility(View.VISIBLE);
					}
				} else {
				/*之前的成功支付交易*/
				if (privousOilNumText != null && privousOilNumText.getVisibility() == View.GONE) {
					SharedPreferences sharedPreference = getSharedPreferences("latest_input", Context.MODE_PRIVATE);
					String previousMobNum = sharedPreference.getString("oil_num", "");
					if (previousMobNum != null && previousMobNum.length() > 0) {
						privousOilNumText.setText(previousMobNum);
					} else {
						privousOilNumText.setText("");
					}
					privousOilNumText.setVisibility(View.VISIBLE);
					carrierInfoText.setVisibility(View.INVISIBLE);
				}
				}
			}
		});
		oilNumClearImg = (ImageView)findViewById(R.id.oil_num_clear);
		// Clearing the card field goes through the text watcher, which also hides the clear icon.
		oilNumClearImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(oilNumEText!=null) {
					oilNumEText.setText("");
				}
			}
		});

		phoneNumEText = (PhoneNumrEditText)findViewById(R.id.phone_num_etxt);
		// IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening its full-screen editor, so the
		// formatted field stays visible.
		phoneNumEText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		phoneNumEText.setTextChangeCallBack(this);
		// Leaving the phone field hides the keyboard.
		phoneNumEText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean haseFocus) {
				if (!haseFocus) {
					closeInputMethod();
				}
			}
		});
		phoneNumEText.setText("");
		selectContactImg = (ImageView)findViewById(R.id.contact_btn);
		// The picker's answer comes back through onActivityResult with request code 122 and is
		// handled by parseData.
		selectContactImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e("nnk", "click contact");
				Intent intent = new Intent();
				intent.setClass(RechargeActivity.this, ContactsActivity.class);
				startActivityForResult(intent, 122);
			}
		});

		carrierInfoText = (TextView)findViewById(R.id.carrier_name);
		carrierInfoText.setText("");
		privousNumText = (TextView)findViewById(R.id.privous_num);
		privousNumText.setVisibility(View.GONE);
		// Tapping the hint copies the saved number into the phone field and hides the hint.
		privousNumText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				privousNumText.setVisibility(View.GONE);
				phoneNumEText.setText(privousNumText.getText().toString());
			}
		});
		privousOilNumText = (TextView)findViewById(R.id.oil_privous_num);
		privousOilNumText.setVisibility(View.GONE);
		privousOilNumText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				privousOilNumText.setVisibility(View.GONE);
				oilNumEText.setText(privousOilNumText.getText().toString());
			}
		});

		discountCardImg = (ImageView)findViewById(R.id.user_discount);
		discountCardImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast toast = Toast.makeText(RechargeActivity.this, getResources().getString(R.string.not_surport), 
				          Toast.LENGTH_SHORT); 
				      toast.setGravity(Gravity.CENTER, 0, 0); 
				      toast.show(); 
			}
		});
		rechargeIntroduceBtn = (Button)findViewById(R.id.recharge_instruction);
		// Selects the instruction text by mode: 1 for phone credit, 2 for data and 3 for oil.
		rechargeIntroduceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeInputMethod();
				if("mob".equals(rechargeType))
				{
					showRechargeIntroduce(1);
				}else if("flow".equals(rechargeType))
				{
					showRechargeIntroduce(2);
				}else if("oil".equals(rechargeType))
				{
					showRechargeIntroduce(3);
				}
			}
		});
		oilValueFramelayout = (FrameLayout)findViewById(R.id.input_value_layout_oil);
		oilValueEText =(EditText)findViewById(R.id.oil_value);
		oilClearImg = (ImageView)findViewById(R.id.oil_value_clear);
		// Leaves manual oil entry. The preset picker is shown again, and the typed amount, the
		// payable amount and the value prompt are reset.
		oilClearImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				oilValueFramelayout.setVisibility(View.GONE);
				mobFlowRelativeLayout.setVisibility(View.VISIBLE);
				oilValueEText.setText("");
				payAmountText.setText("0.0");
				if(prePayText!=null)
				{
					prePayText.setText(getResources().getString(R.string.tip_select_value));
				}
			}
		});
		mOilMobLayout = (RelativeLayout)findViewById(R.id.oil_mob_layout);
		mOilMobNum = (PhoneNumrEditText)findViewById(R.id.oil_phone_num_etxt);
		mOilMobLayout.setVisibility(View.GONE);
		mobFlowRelativeLayout = (RelativeLayout)findViewById(R.id.input_value_layout_mob);
		prePayText = (TextView)findViewById(R.id.prepay_num);
		// Row 0 of arrStr is shown as the starting value; for modes other than mob, initValue
		// replaces it with the selection prompt.
		prePayText.setText(arrStr[paySelectItem] + getResources().getString(R.string.rmb_font));
		/*默认请求焦点*/
		prePayText.setFocusable(true);
		// prePayText takes the initial focus instead of an input field.
		prePayText.requestFocus();
		selectPayBtn = (Button)findViewById(R.id.select_pay);
		selectPayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popPayTypeWindow();
			}
		});
		payAmountText = (TextView)findViewById(R.id.pay_mount_txt);
		// Set to the face value for now; initValue then sets the discounted or zero payable
		// amount.
		payAmountText.setText(arrStr[paySelectItem]);
		rechargeBtn = (Button)findViewById(R.id.pay_now_btn);
		// If the form passes checkOrderParam, this saves the number to "latest_input" for the next
		// hint and posts an order with type code 1, 2 or 3. Oil orders send the oil phone field as
		// "mob" and the card as "fuelCard". The amount comes from the manual field when it is
		// visible, otherwise from the preset row.
		rechargeBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(checkOrderParam())
				{
					//保存最新输入到sharedPreferences
					SharedPreferences sp = getSharedPreferences("latest_input", Context.MODE_PRIVATE);
					Editor editor = sp.edit();
					if ("mob".equals(rechargeType)) {
						editor.putString("phone_num", getMobText(phoneNumEText));
						genOrderParam(getMobText(phoneNumEText), "", arrStr[paySelectItem], "1");
					} else if ("flow".equals(rechargeType)) {
						editor.putString("phone_num", getMobText(phoneNumEText));
						genOrderParam(getMobText(phoneNumEText), "", flowValueList.get(paySelectItem), "2");
					} else if ("oil".equals(rechargeType))/*加油充值*/ {
						editor.putString("oil_num", getMobText(oilNumEText));
						if (oilValueFramelayout != null && oilValueFramelayout.getVisibility() == View.VISIBLE) {
							genOrderParam(getMobText(mOilMobNum), getMobText(oilNumEText), oilValueEText.getText().toString(), "3");
						} else {
							genOrderParam(getMobText(mOilMobNum), getMobText(oilNumEText), arrOilValue[paySelectItem], "3");
						}
					}
					// The latest input is committed even if genOrderParam skipped sending because
					// an earlier order is still pending.
					editor.commit();
				}else
				{
					Log.d("nnk","checkOrderParam failed");
				}
			}
		});
      
    }


	 /**
	  * Returns 1 when the number starts with "100011", 2 when it starts with "9", and 0 otherwise.
	  * matches() tests the whole string, and the trailing ".*" turns each pattern into a prefix
	  * test. "100011..." is checked first, so a number with that prefix never reaches the second
	  * test.
	  */
	 private int checkOilCarrier(String str){
		Log.d("RechargeActivity","str="+str);
		// 编译正则表达式
		Pattern p1 = Pattern.compile("^100011.*");
		Matcher m1 = p1.matcher(str);
		Pattern p2 = Pattern.compile("^9.*");
		Matcher m2 = p2.matcher(str);
		return m1.matches() ? 1 : (m2.matches() ? 2 :0);
	 }

	/**
	 * Returns the field text with all spaces removed, so "138 1234 5678" becomes "13812345678". It
	 * returns null only when the view itself is null.
	 */
	private String getMobText(EditText tx)
	{
	   String str= null;
	   if(tx!=null)
	   {
		   str = tx.getText().toString();
		   str =str.replace(" ","");
	   }
		return str;
	}

	 
	 /**
	  * isActive() with no argument reports whether any view is connected to the input method. The
	  * phone field's window token serves the whole window, so the keyboard is hidden whichever
	  * field opened it.
	  */
	 private void closeInputMethod()
	 {
		 InputMethodManager imm = (InputMethodManager)getSystemService
				  (Context.INPUT_METHOD_SERVICE);
		  boolean isOpen=imm.isActive();  
		  
		  if(isOpen)
		  {
			  imm.hideSoftInputFromWindow(phoneNumEText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		  }
	 }
	 

    /**
     * Validates oil orders in three stages and returns false at the first failure, after a toast.
     * The card number must be 16 or 19 characters with a known prefix, which also updates the
     * carrier label. The amount must then be a typed integer from 1 to 10000 or a preset row other
     * than 0. Finally, the oil phone field needs at least 11 characters.
     */
    private boolean checkOilInput()
    {
    	 boolean result = false;
    	 String str = getMobText(oilNumEText);
         if(str == null || (str.length() == 0))
         {
        	 Toast toast = Toast.makeText(this, getResources().getString(R.string.oil_carriernum_input), Toast.LENGTH_SHORT);
             toast.setGravity(Gravity.CENTER, 0, 0);
         	 toast.show(); 
             return result;
         }else if(str!=null && (str.length()<16) && (str.length()>0)){
            Toast toast = Toast.makeText(this, getResources().getString(R.string.oil_carrier_error), Toast.LENGTH_SHORT);
         	toast.setGravity(Gravity.CENTER, 0, 0); 
            toast.show();
            return false;
         }else{
			 int len = str.length();
			 Log.d(TAG,"len = "+len);
			 if (len == 16 || len == 19)
			 {
				 int ret = checkOilCarrier(str);
				 Log.d(TAG,"ret = "+ret);
				 if(ret == 1 || ret == 2)
				 {
					 setOilCarrier(ret);
				 }else
				 {
					 Toast toast = Toast.makeText(RechargeActivity.this, getResources().getString(R.string.oil_carrier_error), Toast.LENGTH_SHORT);
					 toast.setGravity(Gravity.CENTER , 0, 0);
					 toast.show();
					 return false;
				 }
			 }else
			 {
				 // Only 16 and 19 digit cards exist.
				 Toast toast = Toast.makeText(RechargeActivity.this, getResources().getString(R.string.oil_carrier_error), Toast.LENGTH_SHORT);
				 toast.setGravity(Gravity.CENTER , 0, 0);
				 toast.show();
				 return false;
			 }
         }

        if(oilValueFramelayout !=null && oilValueFramelayout.getVisibility() == View.VISIBLE )
        {
        	Log.d(TAG,"paySelectItem = "+paySelectItem);
        	if(oilValueEText != null)
            {
        		String value = getMobText(oilValueEText);
        		Log.d(TAG,"oilValueEText = "+value);
        		if(value ==null || value.length()==0)
        		{
        			Toast toast = Toast.makeText(this, getResources().getString(R.string.oil_value_tip), Toast.LENGTH_SHORT);
         	        toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return false;
        		}else if(value !=null && value.length()>0)
        		{
					// A typed value that is not an integer makes parseInt throw; nothing in this
					// method catches it.
					int valueNum = Integer.parseInt(value);
					Log.d(TAG,"valueNum = "+valueNum);
					// The range is 1 to 10000 inclusive: 5000 passes, while 0 and 10001 are
					// refused.
					if(valueNum <=0 ||valueNum >10000)
					{
						Toast toast = Toast.makeText(this, getResources().getString(R.string.oil_value_erro_tip), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						return false;
					}
        		}
            }
        }else
        {
        	Log.d(TAG,"paySelectItem = "+paySelectItem);	
        	if(prePayText != null )
            {
        		String selectValue = prePayText.getText().toString();
        		Log.d(TAG,"selectValue = "+selectValue);
        		// With the preset list showing, row 0 means no amount has been chosen yet, because
        		// it is the manual-entry row.
        		if(paySelectItem==0)
        		{
        			 Toast toast = Toast.makeText(this, getResources().getString(R.string.oil_value_select_tip), Toast.LENGTH_SHORT);
         	         toast.setGravity(Gravity.CENTER, 0, 0);
                     toast.show();
                     return false;
        		}
            }
        }
       
        
        // The phone check runs only while the card row is visible, which in oil mode initValue
        // guarantees. Numbers longer than 11 characters are not refused here.
        if(mOilMobLayout != null && oilNumLayout.getVisibility() == View.VISIBLE)
        {
        	if(mOilMobNum !=null )
            {
        		String mob = getMobText(mOilMobNum);
        		if(mob == null)
        		{
        			Toast toast = Toast.makeText(this, getResources().getString(R.string.oil_mob_num_tip), Toast.LENGTH_SHORT);
        			  toast.setGravity(Gravity.CENTER, 0, 0);
                      toast.show();
                      return false;
        		}else if(mob.length() == 0)
        		{
        			Toast toast = Toast.makeText(this, getResources().getString(R.string.oil_mob_num_tip), Toast.LENGTH_SHORT);
        			  toast.setGravity(Gravity.CENTER, 0, 0);
                      toast.show();
                      return false;
        		}else if(mob.length() < 11)
        		{
        			Toast toast = Toast.makeText(this, getResources().getString(R.string.oil_mob_num_erro_tip), Toast.LENGTH_SHORT);
        			  toast.setGravity(Gravity.CENTER, 0, 0);
                      toast.show();
                      return false;
        		}
            }
        }
        
        
    	return true;
    }
    
    /**
     * Shows or hides the page-level spinner used while an order request is pending. A null layout
     * is ignored.
     */
    private void showBufferCircle(boolean flag)
    {
    	if(progressCircleLayout !=null)
       {
    		if(flag)
			{
				progressCircleLayout.setVisibility(View.VISIBLE);
			}else
			{
				progressCircleLayout.setVisibility(View.GONE);
			}		
       } 
    }

	/**
	 * The pay spinner belongs to the pay sheet, so it stays null until initPopupWindowView has run
	 * once.
	 */
	private void showPayBufferCircle(boolean flag)
	{
		if(payProgressCircleLayout !=null)
		{
			if(flag)
			{
				payProgressCircleLayout.setVisibility(View.VISIBLE);
			}else
			{
				payProgressCircleLayout.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Oil mode copies a typed amount into the payable text and then delegates to checkOilInput.
     * Mob and flow modes pass only after a successful carrier lookup. Otherwise a toast explains
     * why: the number is empty, it is shorter than 11 digits, or the carrier is still loading.
     */
    private boolean checkOrderParam()
    {
    	boolean result = false;
        if("oil".equals(rechargeType))
        {
           if(oilValueFramelayout.getVisibility() ==View.VISIBLE)
           {
        	   payAmountText.setText(oilValueEText.getText().toString());
           }
    	   return  checkOilInput();
        }
    	
    	if(isCarrierInfoSuccess)
    	{
    		result = true;
    	}else
    	{
           String str = getMobText(phoneNumEText);
           if(str == null || (str.length() == 0))
           {
        	   Toast toast = Toast.makeText(this, getResources().getString(R.string.tip_input_mob), Toast.LENGTH_SHORT);
             	toast.setGravity(Gravity.CENTER, 0, 0); 
                toast.show();
           }else if(str.length()<11)
           {
                Toast toast = Toast.makeText(this, getResources().getString(R.string.tip_input_mob_error), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0); 
                toast.show();
           }else
           {
               Toast toast = Toast.makeText(this, getResources().getString(R.string.tip_loading_carrier_info), Toast.LENGTH_SHORT);
               toast.setGravity(Gravity.CENTER, 0, 0); 
               toast.show();
           }
    	}
		return result;
    }
    
    /**
     * Opens the value list when in oil mode or when the carrier is known; otherwise it shows the
     * same three toasts as checkOrderParam. The list shows fixed values for mob, the server
     * bundles for flow, and manual entry plus presets for oil.
     */
    private void popPayTypeWindow()
    {	
    	closeInputMethod();
		privousOilNumText.setVisibility(View.GONE);
    	selectPayBtn.requestFocus();
    	Log.e(TAG, "popPayTypeWindow----------");
    	if ("oil".equals(rechargeType) || isCarrierInfoSuccess)
    	{
    		// The selection is reset to row 0 each time the list opens.
    		paySelectItem = 0;
    		String[] arrIntStr = {getResources().getString(R.string.value_50),
    		  		 getResources().getString(R.string.value_100),
    		  		 getResources().getString(R.string.value_300),
    		  		 getResources().getString(R.string.value_500),};

    		String[] arrOilStr = {getResources().getString(R.string.oil_value_input),
    				 getResources().getString(R.string.oil_value_100),
    				 getResources().getString(R.string.oil_value_500),
    				 getResources().getString(R.string.oil_value_1000),
    				 getResources().getString(R.string.oil_value_2000),
    				 getResources().getString(R.string.oil_value_3000),};

    		View popPayType = getLayoutInflater().inflate
                  (R.layout.popup_recharge_type, null, false);


    		paySelectList = (ListView)popPayType.findViewById(R.id.recharge_type_list);
    		if ("mob".equals(rechargeType))
    		{
				paySelectList.setAdapter(new ArrayAdapter<String>(RechargeActivity.this,
                                R.layout.list_pop_pay_type, arrIntStr));
    		}else if ("flow".equals(rechargeType))
    		{
            	paySelectList.setAdapter(new ArrayAdapter<String>(RechargeActivity.this,
                              R.layout.list_pop_pay_type, flowValueList));
    		} else if ("oil".equals(rechargeType))
            {
            	paySelectList.setAdapter(new ArrayAdapter<String>(RechargeActivity.this, 
                		  R.layout.list_pop_pay_type, arrOilStr));
            }
    		
    		paySelectList.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View v,
                                        int position, long arg3) {
					
					// The choice is stored first, and the display update is sent through mHandler
					// as SELECTED_VALUE. dealSelectedValue then reads the new paySelectItem.
					paySelectItem = position;
                    mHandler.sendEmptyMessage(SELECTED_VALUE);
	                    if(popPayTypeWind != null)
	                    {
	                      popPayTypeWind.dismiss();
	                    } 
					
					
				}
			});
    	    
    		DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm); 
    		// The popup is 4/5 of the screen width, so a 1080-pixel-wide screen gives 864 pixels.
    		popPayTypeWind = new PopupWindow(popPayType, dm.widthPixels*4/5, LayoutParams.WRAP_CONTENT, true);
    		popPayTypeWind.setOutsideTouchable(true);
    		popPayTypeWind.setAnimationStyle(R.style.popwindow_anim_style);
    		popPayTypeWind.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_pop));
    		popPayTypeWind.setFocusable(true);
    		// On dismissal, the dim layer is hidden, the field is nulled so the item listener does
    		// not dismiss a stale window, and focus returns to prePayText.
    		popPayTypeWind.setOnDismissListener(new PopupWindow.OnDismissListener() {     
                public void onDismiss() {     
                    mLayerLayout.setVisibility(View.GONE);
                    popPayTypeWind = null;
                    if(prePayText !=null)
                    {
                    	prePayText.requestFocus();
                    }
                }     
            });   
    		popPayTypeWind.showAtLocation(
    				(View) findViewById(R.id.recharge_layout), Gravity.CENTER, 0, 0);
    		// mLayerLayout is a dim layer shown behind the list while the list is open.
    		mLayerLayout.setVisibility(View.VISIBLE);
    		
    	}else
    	{
    		String str = getMobText(phoneNumEText);
    		if(str== null)
    		{
    			Toast toasts=Toast.makeText(this, getResources().getString(R.string.tip_input_mob),Toast.LENGTH_SHORT);
    			toasts.setGravity(Gravity.CENTER, 0, 0);
    			toasts.show();
    		}else if(str.length() < 11)
    		{
    			Toast toasts=Toast.makeText(this, getResources().getString(R.string.tip_input_mob),Toast.LENGTH_SHORT);
    			toasts.setGravity(Gravity.CENTER, 0, 0);
    			toasts.show();
    		}else
    		{
    			Toast toasts=Toast.makeText(this, getResources().getString(R.string.tip_loading_carrier_info),Toast.LENGTH_SHORT);
    			toasts.setGravity(Gravity.CENTER, 0, 0);
    			toasts.show();
    		}
    	}
    }
    
    /**
     * Builds a fixed mob/amount/type map with the same keys getOrderParams uses, minus fuelCard
     * and openid.
     */
    private Map<String, String>getSampleOrderParams()
    {
		Map<String, String>map = new HashMap<String, String>(); 
		map.put("mob", "13900000000"); 
		map.put("amount","100");
		map.put("type","1");
		return map; 
    }
    
    private Map<String, String>getSearchOrderParams()
    {
		Map<String, String>map = new HashMap<String, String>(); 
		map.put("out_trade_no", "商城订单号"); 
		map.put("transaction_id","微信订单号");
		return map; 
    }
    
    /**
     * Posts an order, with one request in flight at a time. Before sending, it records for the
     * result page the mode, the number (the card for oil) and the value.
     */
    private void genOrderParam(String mob,String fuelCard,String amount,String type)
    {
        if(isRechargeNowEnable)
        {
    	    isRechargeNowEnable = false;
            showBufferCircle(true);
    	    Log.d("nnk","genOrderParam : mob:"+mob+" fuelCard:"+fuelCard+" amount:"+amount+
    			    " type:"+type);
			//支付结果界面显示的充值信息
			Editor resultEditor = getSharedPreferences("weixin_login_state", Context.MODE_PRIVATE).edit();
			resultEditor.putString("recharge_type", rechargeType);
			resultEditor.putString("mob", "3".equals(type) ? fuelCard : mob);
			resultEditor.putString("recharge_value", "2".equals(type) ? amount : amount + getResources().getString(R.string.rmb_font));
			resultEditor.commit();
			// The last character of amount is taken as a unit, so amount must be at least one
			// character. "1G" becomes "1000M", while "500M" and "100" are sent unchanged.
			int len = amount.length();
			String unit = amount.substring(len-1);
			String num = amount.substring(0,len-1);
			//G需要转为M
			String orderAmount = amount;
			if("G".equals(unit)) {
				orderAmount = Integer.parseInt(num)*1000 + "M";
			}

			mOrderId = null;
			// Cancelling any earlier order request keeps a late reply from an older submission
			// from opening a second pay sheet.
			mRequestQueue.cancelAll("request_order");
			String postUrl = "http://203.0.113.10:81/wap_new/wapOrder/order.php";
			Request<JSONObject> request = new NormalPostRequest(
				postUrl, new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.d("nnk", "genOrderParam response - > " + response.toString());
						String str = response.toString();
						// The guard is released on the network callback before the reply is handed
						// to mHandler, so the button works again even if the reply is refused.
						isRechargeNowEnable = true;
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("data", str);
						msg.setData(bundle);
						msg.what = RechargeActivity.MSG_REQUEST_ORDER;
						mHandler.sendMessage(msg);
						showBufferCircle(false);					}
				}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.d("nnk", error.getMessage(), error);
					isRechargeNowEnable = true;
					showBufferCircle(false);
					// Every failure re-enables the button and hides the spinner. Only a timeout
					// shows a message, built by VolleyErrorHelper.
					if(error instanceof TimeoutError){
						Toast toast = Toast.makeText(RechargeActivity.this,
								VolleyErrorHelper.getMessage(error, RechargeActivity.this),
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
			},getOrderParams(mob, fuelCard, orderAmount, type));
			request.setTag("request_order");
			// Uses a 3-second initial timeout, up to 2 retries and a backoff multiplier of 1.
			request.setRetryPolicy(new DefaultRetryPolicy(3000,
					2,1f));
			mRequestQueue.add(request);
        }
    }

    /**
     * Builds the order body. An "openid" is included only when "weixin_login_state" holds a
     * non-empty "wx_openid". For mob and flow orders, fuelCard is an empty string.
     */
    private Map<String, String>getOrderParams(String mob,String fuelCard,String amont,
    		String type)
    {
    	//从SharedPreference获取保存的数据
		SharedPreferences sp = getSharedPreferences("weixin_login_state", Context.MODE_PRIVATE);
    	String openid = sp.getString("wx_openid","");
		
		Map<String, String>map = new HashMap<String, String>(); 
        if(openid !=null && openid.length()>0)
        {
        	map.put("openid",openid);
        }
		map.put("mob", mob); 
		map.put("fuelCard",fuelCard);
		map.put("amount",amont);
		map.put("type",type);
		return map; 
    }
    
    /**
     * Shows the instruction popup at 4/5 of the width and 2/3 of the height minus 30 pixels. On a
     * 1920-pixel-tall screen, that height is 1280 − 30 = 1250. The window is dimmed to 0.7 until
     * the close button restores it.
     */
    private void showRechargeIntroduce(int type)
    {
    	popWin = null;
    	View view=getLayoutInflater().inflate(R.layout.recharge_tip_pop,null,false);
    	
		DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm); 
        popWin = new PopupWindow(view,dm.widthPixels*4/5,(dm.heightPixels*2/3-30),true);
	    popWin.setFocusable(true);
	    popWin.setAnimationStyle(R.style.popwindow_anim_style);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.7f;
		getWindow().setAttributes(params);

        popWin.showAtLocation((View) findViewById(R.id.recharge_layout), Gravity.CENTER, 0, 0);
        //button
        Button closeBtn = (Button)view.findViewById(R.id.read_finish_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(popWin !=null)
				{
					popWin.dismiss();
					WindowManager.LayoutParams params = getWindow().getAttributes();
					params.alpha = 1.0f;
					getWindow().setAttributes(params);
					popWin = null;
				}
			}
		});
        
        TextView tip = (TextView)view.findViewById(R.id.pop_content_txt);
        if(type == 1)
        {
           tip.setText(getResources().getString(R.string.mob_recharge_instruction));
        }else if(type == 2)
        {
           tip.setText(getResources().getString(R.string.flow_recharge_instruction));
        }else if(type == 3)
        {
           tip.setText(getResources().getString(R.string.oil_recharege_instruction));
        }     
    }

    /**
     * Opens the pay sheet at the bottom, full width and 2/3 of the screen height minus 30 pixels.
     * initPopupWindowView runs first, so the text views exist when the handler calls
     * setPopupWinOrderInfo right after this returns.
     */
    private void showPopupWindow() {
        closeInputMethod();
		View popupWindow_view=getLayoutInflater().inflate(R.layout.pay_popupwindow,null,false);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		initPopupWindowView(popupWindow_view);
		mPopupWindow = new PopupWindow(popupWindow_view,LayoutParams.MATCH_PARENT,(dm.heightPixels*2/3-30),true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setAnimationStyle(R.style.popwindow_anim_style);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.7f;
		getWindow().setAttributes(params); 
		mPopupWindow.showAtLocation((View) findViewById(R.id.recharge_layout),
               Gravity.BOTTOM, 0, 0);
		Button closeBtn = (Button)popupWindow_view.findViewById(R.id.close_btn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing restores full window opacity and drops the reference; sendPayRequest
				// does the same when payment starts.
				mPopupWindow.dismiss();
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.alpha = 1.0f;
				getWindow().setAttributes(params);
				mPopupWindow = null;
			}
		});
	}

    /**
     * Binds the pay sheet's views and starts with its spinner hidden.
     */
    private void initPopupWindowView(View view)
    {
    	orderInfoText = (TextView)view.findViewById(R.id.order_info_txt);
    	payWayText = (TextView)view.findViewById(R.id.payway_txt);
    	payMountText = (TextView)view.findViewById(R.id.pay_money);
		payProgressCircleLayout = (RelativeLayout) view.findViewById(R.id.pay_progress_cicle);
		showPayBufferCircle(false);
		payWayBtn = (ImageView)view.findViewById(R.id.weixin_pay_btn);
        payNowBtn = (Button)view.findViewById(R.id.pay_now_btn);
        // The pay button saves a form snapshot, shows the spinner and requests pay parameters.
        // isPayNowEnable stays false until that request succeeds or fails, so repeated taps are
        // ignored.
        payNowBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isPayNowEnable){
					saveDataToSharedPreference();
                    showPayBufferCircle(true);
					payImmediate();
					isPayNowEnable = false;
				}
			}
		});
    	
    }

	private  void payImmediate(){
		Log.d(TAG,"payImmediate");
		requestPayImediate();
	}

	/**
	 * Posts the order id and the server amount from the order reply, the agent type and a charge
	 * type named after the mode. In modes other than mob, flow and oil, no chargeType is sent.
	 */
	private void requestPayImediate(){
		Map<String, String> map = new HashMap<String, String>();
		map.put("orderid",mOrderId);
		map.put("amount",mAmount);
		map.put("agentType","android");
		if ("mob".equals(rechargeType)){
			map.put("chargeType","TalkRecharge");
		}else if ("flow".equals(rechargeType)){
			map.put("chargeType","FlowRecharge");
		}else if ("oil".equals(rechargeType)){
			map.put("chargeType","OilRecharge");
		}

		Log.d(TAG,"url="+"http://wap.payment-service.example/WeixinTest/weixinPayApp/jsApiParameters.php?"+
				"orderid="+mOrderId+
				"&amount="+ mAmount+
				"&agentType="+"android"+
				"&chargeType="+"TalkRecharge");
		// Only the newest pay-parameter request is kept; an earlier pending one is cancelled.
		mRequestQueue.cancelAll("request_pay_imediate");
		String postUrl = "http://wap.payment-service.example/WeixinTest/weixinPayApp/jsApiParameters.php";
		Request<JSONObject> request = new NormalPostRequest(
				postUrl, new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// The button is re-enabled here, while the spinner is hidden when mHandler handles
				// MSG_PAY_IMADIATE.
				isPayNowEnable = true;
				Log.d("nnk", "response  pay_imediate- > " + response.toString());
				String str = response.toString();
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("data", str);
				msg.setData(bundle);
				msg.what = MSG_PAY_IMADIATE;
				mHandler.sendMessage(msg);
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("nnk", error.getMessage(), error);
				showPayBufferCircle(false);
				isPayNowEnable = true;
				// On failure, the snapshot flag is cleared, so restoreDataToUI will not refill the
				// form from this attempt.
				SharedPreferences sp = getSharedPreferences("take_snapshot", Context.MODE_PRIVATE);
				Editor editor = sp.edit();
				editor.putInt("flag", 0);
				editor.commit();
				if(error instanceof TimeoutError){
					Toast toast = Toast.makeText(RechargeActivity.this,
							VolleyErrorHelper.getMessage(error, RechargeActivity.this),
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		},map);
		request.setTag("request_pay_imediate");
		// Uses the same 3-second timeout as the order request, with up to 3 retries.
		request.setRetryPolicy(new DefaultRetryPolicy(3000,
				3,1f));
		mRequestQueue.add(request);
	}
    
    /**
     * Writes the summary, the payment method and the amount with the currency suffix into the pay
     * sheet. It needs initPopupWindowView to have bound these views first.
     */
    private void setPopupWinOrderInfo(String orderinfo,String payWay,String payMount)
    {
    	Log.d("nnk","orderinfo ="+orderinfo+"  payWay ="+payWay+" payMount="+payMount);
    	orderInfoText.setText(orderinfo);
    	payWayText.setText(payWay);
    	payMountText.setText(payMount + getResources().getString(R.string.rmb_font));
    }


	/**
	 * Receives phone-field changes. At exactly 13 characters, the 3-4-4 form of an 11-digit
	 * number, it strips spaces and posts a lookup with type "1" for mob, "2" for flow, or empty
	 * otherwise. At any other length, the carrier label and the lookup result are cleared, and the
	 * value texts are reset for the mode.
	 */
	@Override
	public void editTextChanged() {
		String str = phoneNumEText.getText().toString();
				Log.e(TAG, "edittext:" + str + "--------size " + str.length());
				if (str != null && str.length() == 13) {
					str = str.replace(" ", "");
					String type = "";
					Log.e(TAG,"==============================rechargeType===================================== :"+rechargeType);
					if ("mob".equals(rechargeType)) {
						type = "1";
					} else if ("flow".equals(rechargeType)) {
						type = "2";
					}
					Message msg = new Message();
					Log.e(TAG,"==============================msg.what = MSG_REQUEST_CARRIER===================================== :");
					msg.what = MSG_REQUEST_CARRIER;
					Bundle data = new Bundle();
					data.putString("mob", str);
					data.putString("type", type);
					data.putString("test","test");
					msg.setData(data);
					// The flag must be set before the message is sent, because sendCarrierRequest
					// ignores messages that arrive while it is false.
					isCarrierRequestWanted =true;
					mHandler.sendMessage(msg);
				} else {
					Log.e(TAG, "edittext111:" + str + "--------size " + str.length());
					// Lengths 1 to 12 offer the last saved phone number once as a hint; an empty
					// field hides the hint. Lengths above 13 skip the hint and only clear the
					// carrier state.
					if (str != null && str.length() < 13) {
						if (privousNumText != null && privousNumText.getVisibility() == View.GONE) {
							SharedPreferences sharedPreference = getSharedPreferences("latest_input", Context.MODE_PRIVATE);
							String previousMobNum = sharedPreference.getString("phone_num", "");
							if (previousMobNum != null && previousMobNum.length() > 0) {
								privousNumText.setText(previousMobNum);
							}
							privousNumText.setVisibility(View.VISIBLE);
						}
						if (str.length() == 0 && privousNumText != null) {
							privousNumText.setVisibility(View.GONE);
						}
					}
					if (carrierInfoText != null) {
						carrierInfoText.setText("");/*清空*/

						// Flow bundles belong to the previous carrier, so the choice returns to
						// the prompt. Mob mode shows the current row's fixed value and discounted
						// amount instead.
						if ("flow".equals(rechargeType))/*移动流量的选择应该清空*/ {
							prePayText.setText(getResources().getString(R.string.tip_select_value));
							payAmountText.setText("0.0");
							isCarrierInfoSuccess = false;
						} else {
							prePayText.setText(arrStr[paySelectItem] + getResources().getString(R.string.rmb_font));
							payAmountText.setText(arrDiscountStr[paySelectItem]);
						}
					}
					isCarrierInfoSuccess = false;
				}
	}

	
	/**
	 * Uses up isCarrierRequestWanted and resets the lookup state, then posts the number and type.
	 * The reply reaches mHandler as MSG_CARRIER_OBTAIN.
	 */
	private void sendCarrierRequest(String phoneNum,String type)
	{
		if(isCarrierRequestWanted)
		{
			isCarrierRequestWanted =false;
			Log.d(TAG,"sendCarrierRequest mob = "+phoneNum+" type = "+type);
			isCarrierInfoSuccess = false;
			mOperatorInfo = null;
			Map<String, String> map = new HashMap<String, String>();
			map.put("mob", phoneNum);
			map.put("type", type);

			/*清除没有响应的请求*/
			mRequestQueue.cancelAll("request_carrier");
			String postUrl = "http://203.0.113.10:81/wap_new/wapOrder/getPhoneInfo.php";
			Request<JSONObject> request = new NormalPostRequest(
				postUrl, new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						Log.d("nnk", "response1111111111 - > " + response.toString());
						String str = response.toString();
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("data", str);
						msg.setData(bundle);
						msg.what = RechargeActivity.MSG_CARRIER_OBTAIN;
						mHandler.sendMessage(msg);
					}
				}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e("nnk", error.getMessage(), error);
					// On failure, isCarrierInfoSuccess stays false, and only a timeout shows a
					// message.
					if(error instanceof TimeoutError){
						Toast toast = Toast.makeText(RechargeActivity.this,
								VolleyErrorHelper.getMessage(error, RechargeActivity.this),
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
			},map);
			request.setTag("request_carrier");
			request.setRetryPolicy(new DefaultRetryPolicy(3000,
					2,1f));
			mRequestQueue.add(request);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.e(TAG, "start onStart~~~");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.e(TAG, "start onRestart~~~");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "start onResume~~~");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e(TAG, "start onPause~~~");
	}

	@Override
	protected void onDestroy() {
		// Clearing the flag here means a snapshot written by the pay button is restored only if
		// this instance receives a new intent before it is destroyed, or if onDestroy never ran.
		SharedPreferences sp = getSharedPreferences("take_snapshot", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt("flag", 0);
		editor.commit();
		// Answers that come after the page is gone are dropped, and the queue's threads end.
		mRequestQueue.cancelAll("request_order");
		mRequestQueue.cancelAll("request_pay_imediate");
		mRequestQueue.cancelAll("request_carrier");
		mRequestQueue.stop();
		super.onDestroy();
		Log.e(TAG, "start onDestroy~~~");
	}

	/*
	系统在activity的启动模式为singleTop或者singleTask的情况下，会进入该接口，不会走onCreate。
	直接调用getIntent方法拿到的是之前的Intent，所以需要在onNewIntent的方法体中调用setIntent(Intent)方法设置自己需要的Intent。
	*/
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.e(TAG, "onNewIntent~~~");
		setIntent(intent);

		Intent intents = getIntent();
		if(intents!=null){
			Bundle bundle = intents.getExtras();
			if(bundle != null){
				rechargeType = bundle.getString("type");
			}
		}
		// Rebinds the views and the handler for the mode in the new intent and reapplies any
		// snapshot. The request queue is replaced after that, so a lookup posted by restored text
		// runs later on the new queue.
		initView();
		initValue();
		restoreDataToUI();
		mRequestQueue.stop();
		mRequestQueue = Volley.newRequestQueue(this);

	}
	/**
	 * Assigned in initView; onTouchEvent depends on initView having run first.
	 */
	private GestureDetector mGestureDetector;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector's result is not used, so the default touch handling still runs after every
		// gesture.
		mGestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	/**
	 * Records the form before payment leaves the page: mode, number, carrier label, manual flag
	 * with its value, selected row, oil phone and payable amount. "flag" set to 1 marks the
	 * snapshot as pending for restoreDataToUI.
	 */
	private void saveDataToSharedPreference()
	{
		SharedPreferences sp = getSharedPreferences("take_snapshot", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt("flag", 1);
		editor.putInt("orde_detail_flag", 0);
		editor.putString("recharegetype_sh",rechargeType);
		if("oil".equals(rechargeType)){
			editor.putString("recharge_num_sh", oilNumEText.getText().toString());
		}else {
			editor.putString("recharge_num_sh", phoneNumEText.getText().toString());
		}
		editor.putString("carrier_sh",carrierInfoText.getText().toString());
		if(oilValueFramelayout.getVisibility() ==View.VISIBLE)
		{
			editor.putInt("manual_value_sh",1);
			editor.putString("value_sh",oilValueEText.getText().toString());
		}else
		{
			editor.putInt("manual_value_sh",0);
			editor.putString("value_sh",prePayText.getText().toString());
		}
		editor.putInt("item_select_sh",paySelectItem);
		editor.putString("oil_mob",mOilMobNum.getText().toString());
		editor.putString("amount_sh",payAmountText.getText().toString());
		editor.commit();
	}

	/**
	 * Applies a pending snapshot once, after initValue has set the defaults. The number goes into
	 * the oil or phone field depending on the saved mode, and a manual oil value reopens the
	 * manual frame. The flag is then cleared so the next rebuild starts fresh.
	 */
	private void restoreDataToUI()
	{
		SharedPreferences sp = getSharedPreferences("take_snapshot", Context.MODE_PRIVATE);
		int flag=sp.getInt("flag",0);
		Log.e(TAG,"flag  = "+flag);
		if(flag != 0) {
			//读取
			String recharegetype_sh = sp.getString("recharegetype_sh","");
			if("oil".equals(recharegetype_sh)){
				oilNumEText.setText(sp.getString("recharge_num_sh", ""));
			}else {
				phoneNumEText.setText(sp.getString("recharge_num_sh", ""));
			}
			carrierInfoText.setText(sp.getString("carrier_sh",""));
			int manual_value_sh = sp.getInt("manual_value_sh",0);
			if(1==manual_value_sh){
				oilValueFramelayout.setVisibility(View.VISIBLE);
				mobFlowRelativeLayout.setVisibility(View.GONE);
				paySelectItem = 0;
				oilValueEText.setText(sp.getString("value_sh",""));
			}else{
				prePayText.setText(sp.getString("value_sh",""));
			}
			// The saved row replaces the 0 set for manual entry. A manual snapshot is still shown
			// through the frame, because checkOilInput and the order builder test the frame's
			// visibility first.
			paySelectItem = sp.getInt("item_select_sh",0);
			mOilMobNum.setText(sp.getString("oil_mob",""));
			payAmountText.setText(sp.getString("amount_sh",""));
			//清空
			Editor editor = sp.edit();
			editor.putInt("flag", 0);
			editor.commit();
		}
	}
}
