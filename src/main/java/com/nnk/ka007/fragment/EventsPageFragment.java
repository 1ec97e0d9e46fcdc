/*
 * Shows an order-inquiry screen: the user enters a phone number, or picks one of nine filters once
 * logged in, and the matching orders fill a ListView. A search goes through startRequireOrder or
 * requireByOpenId into requestOrderRequire, which posts a Volley request. Its JSON answer is
 * handed to mHandler and parsed by refreshData into mListOrder, which the adapter shares and
 * redraws. The entry, the chosen filter and the last search are kept in SharedPreferences so that
 * reFreshOrder and the previous-number hint can restore them later.
 */
package com.nnk.ka007.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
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
import com.nnk.ka007.activity.MainActivity;
import com.nnk.ka007.activity.OrderDetailActivity;
import com.nnk.ka007.adapter.OrderListAdapter;
import com.nnk.ka007.entity.OrderItem;
import com.nnk.ka007.interfaces.EditTextChangeCallBack;
import com.nnk.ka007.tools.NormalPostRequest;
import com.nnk.ka007.tools.VolleyErrorHelper;
import com.nnk.ka007.view.PhoneNumrEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsPageFragment extends Fragment implements EditTextChangeCallBack {
	private static final String TAG = "EventsPageFragment";
	/**
	 * Message code that tells mHandler the message carries a raw JSON response string under the
	 * key "data".
	 */
	private static final int MSG_ORDER_REQUIRE = 1001;
	
	private View mView;
	private ListView mOrderList;
	private OrderListAdapter mOrderListAdapter;
	private List<OrderItem> mListOrder;//订单列表数据
	private MainActivity mActivity;
	/**
	 * Last number validated by startRequireOrder; only the logged-out path sends it as the "mob"
	 * parameter.
	 */
	private String mMob = null;
	private RequestQueue mRequestQueue; 
	private ImageView searchBtn;
	private PhoneNumrEditText mPhoneNumrEditText;
	private TextView topTitle;
	private ImageView backBtn;
	private TextView topBackText;
	private ProgressBar mProgressBar;
	private Button mPopBtn;
	
	private PopupWindow mPopupWindow;
	
	private ImageView searchBgImg;
	
	/**
	 * Rebuilt from the popup layout every time showPopupWindow runs, so it always refers to the
	 * buttons of the popup currently showing.
	 */
	private Button []btn;
	/**
	 * Labels for btn[0..8], in the same order as the indices that OnBtnClickListener and
	 * setBtnFocus use; saveUIData accepts only 0..8 for this reason.
	 */
	private int[] arrBtnText = {R.string.all_selection,R.string.remain_pay_selection,R.string.already_pay_selection,
				R.string.mob_pay_selection,R.string.flow_pay_selection,R.string.oil_pay_selection,
				R.string.latest_3m_selection,R.string.present_moth_selection,R.string.present_week_selection};
	
	/**
	 * Filter index that startRequireOrder reuses when logged in. It is updated by setBtnFocus, and
	 * the default 1 becomes type "2" in requestOrderRequire.
	 */
	private int mPullDownSelectItem = 1;
	/**
	 * Moves the response onto this handler's looper before touching the list and spinner; the
	 * spinner is hidden first, then the list is rebuilt from the "data" string.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_ORDER_REQUIRE:
				setProgressCircleVisibility(View.GONE);
				refreshData(msg.getData().getString("data"));
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Tappable hint that shows the last searched number saved under "latest_input";
	 * editTextChanged decides when it appears.
	 */
	private TextView privousNumText;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A new RequestQueue is created for each view because onDestroyView stops the previous
		// one.
		mView = inflater.inflate(R.layout.order_inquiry, null);
		mActivity = (MainActivity)getActivity();
		mRequestQueue = Volley.newRequestQueue(mActivity);
		initView();
		return mView;
	}
	
	private void initView(){
		
		View v = mView.findViewById(R.id.include);
		topTitle = (TextView)v.findViewById(R.id.title_text);
		topTitle.setText(getResources().getString(R.string.order_inquiry));
		backBtn = (ImageView)v.findViewById(R.id.back_home);
		backBtn.setVisibility(View.GONE);
		topBackText = (TextView) v.findViewById(R.id.back_text);
		topBackText.setVisibility(View.GONE);
		mPopBtn = (Button)v.findViewById(R.id.submit_btn);
		// The filter button is shown only when "login_state" is exactly 1; setPullBtnVisibility
		// applies the same rule later.
		SharedPreferences sp = mActivity.getSharedPreferences("weixin_login_state", Context.MODE_PRIVATE);
		int logstate = sp.getInt("login_state", 0);
		Log.d(TAG, "initView logstate = " + logstate);
		if(1 == logstate){
			mPopBtn.setVisibility(View.VISIBLE);
		}else{
			mPopBtn.setVisibility(View.GONE);
		}
		mPopBtn.setText(getResources().getString(R.string.down_select));
		// The same button opens and closes the popup, and its label tracks the state; onDismiss
		// also resets the label when the popup closes some other way.
		mPopBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(mPopupWindow != null && mPopupWindow.isShowing() ){
					Log.d(TAG, "mPopupWindow.isShowing()");
					mPopBtn.setText(getResources().getString(R.string.down_select));
					mPopupWindow.dismiss();
				}else{
					mPopBtn.setText(getResources().getString(R.string.up_select));
					showPopupWindow();
				}
			}
		});
		
		mProgressBar = (ProgressBar)mView.findViewById(R.id.loading_circle);
		mProgressBar.setVisibility(View.GONE);
		
		mOrderList = (ListView)mView.findViewById(R.id.order_detail_list);
		mListOrder = new ArrayList<OrderItem>();
		mOrderListAdapter = new OrderListAdapter(mListOrder,mActivity);
		mOrderList.setAdapter(mOrderListAdapter);
		mOrderList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				System.out.println("123");
				// The adapter reads from mListOrder, so the position maps straight onto the list
				// parsed last.
				OrderItem item = (OrderItem)mOrderListAdapter.getItem(position);
				switchDetailOrder(item);
			}
		});

		mPhoneNumrEditText = (PhoneNumrEditText)mView.findViewById(R.id.inquiry_number);
		mPhoneNumrEditText.requestFocus();
		mPhoneNumrEditText.setTextChangeCallBack(this);
		mPhoneNumrEditText.setText("");
		// The listener is registered after requestFocus, so the first focus does not fire it; it
		// uses searchBgImg, which is assigned further down in this method before any later focus
		// change.
		mPhoneNumrEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocuse) {
				if(hasFocuse){
					searchBgImg.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.search));
				}else{
					closeInputMethod();
				}
			}
		});
		
		privousNumText = (TextView)mView.findViewById(R.id.search_privous_num);
		privousNumText.setVisibility(View.GONE);
		privousNumText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				privousNumText.setVisibility(View.GONE);
				// Putting the saved number back in the field also triggers editTextChanged through
				// the registered callback.
				mPhoneNumrEditText.setText(privousNumText.getText().toString());
			}
		}); 
		
		searchBgImg = (ImageView)mView.findViewById(R.id.search_bg_img);
		searchBgImg.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.search));
		searchBtn = (ImageView)mView.findViewById(R.id.search_btn);
		searchBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The space-stripped entry is saved as the last search before startRequireOrder
				// validates it; editTextChanged offers it back through privousNumText.
				SharedPreferences sp1 = mActivity.getSharedPreferences("latest_input", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor1 = sp1.edit();
				editor1.putString("search_phone_num", getMobText(mPhoneNumrEditText));
				editor1.commit();
				if(privousNumText != null){
					privousNumText.setVisibility(View.GONE);
				}
				searchBgImg.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.search_press));
				closeInputMethod();
				startRequireOrder();
			}
		});
		searchBtn.requestFocus();
	}
	
	/**
	 * Restores the field from the "take_snapshot" entry written by saveUIData or switchDetailOrder
	 * and repeats the query. Logged in, it reuses the stored filter: an index of -1 becomes type
	 * "0". Logged out, it goes through the number check in startRequireOrder.
	 */
	public void reFreshOrder(){
		SharedPreferences sp1 = mActivity.getSharedPreferences("take_snapshot", Context.MODE_PRIVATE);
		mPhoneNumrEditText.setText(sp1.getString("order_require_num", ""));
		SharedPreferences sp = mActivity.getSharedPreferences("weixin_login_state", Context.MODE_PRIVATE);
		if( sp.getInt("login_state", 0) == 1 ){
			int index = sp1.getInt("order_type_index", 0);
			requireByOpenId(index);
		}else{
			startRequireOrder();
		}
	}
	
	private void saveUIData(int index){
		SharedPreferences sp = mActivity.getSharedPreferences("take_snapshot", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		// Only the nine popup indices are kept; anything else is stored as -1 so that reFreshOrder
		// never reads an index outside 0..8 from here.
		if(index >= 0 && index < 9){
			editor.putInt("order_type_index", index);
		}else{
			editor.putInt("order_type_index", -1);
		}
		editor.putString("order_require_num", mPhoneNumrEditText.getText().toString());
		editor.commit();
	}
	
	/**
	 * Public so that callers can reapply the login rule for the filter button after "login_state"
	 * changes, using the same test as initView.
	 */
	public void setPullBtnVisibility(){
		SharedPreferences sp = mActivity.getSharedPreferences("weixin_login_state", Context.MODE_PRIVATE);
		int logstate = sp.getInt("login_state", 0);
		Log.d(TAG, "setPullBtnVisibility logstate = " + logstate);
		if(1 == logstate){
			mPopBtn.setVisibility(View.VISIBLE);
		}else{
			mPopBtn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The guard covers calls that come before initView has looked up the progress bar.
	 */
	private void setProgressCircleVisibility(int visibility){
		if(this.mProgressBar != null){
			mProgressBar.setVisibility(visibility);
		}
	}
	
	/**
	 * Clears the shown list before the request so stale rows never sit next to a new search.
	 * Logged in, it goes through requireByOpenId with the current filter; otherwise it sends a
	 * plain number query with type 0. Invalid input only shows a centered toast and resets the
	 * search icon.
	 */
	private void startRequireOrder(){
		if(isCheckNum()){
			mMob = getMobText(mPhoneNumrEditText);
			Log.d(TAG, "mMob =" + mMob);
			mListOrder.clear();
			mOrderListAdapter.notifyDataSetChanged();
			SharedPreferences sp = mActivity.getSharedPreferences("weixin_login_state", Context.MODE_PRIVATE);
			int logstate = sp.getInt("login_state", 0);
			Log.d(TAG, "initView logstate = " + logstate);
			if(1 == logstate){
				requireByOpenId(mPullDownSelectItem);
			}else{
				requestOrderRequire(0,mMob,null);	
			}
			setProgressCircleVisibility(View.VISIBLE);
		}else{
			Toast toast =Toast.makeText(mActivity, getResources().getString(R.string.tip_phone_input), Toast.LENGTH_SHORT);
	        toast.setGravity(Gravity.CENTER, 0, 0);
	        toast.show();
	        searchBgImg.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.search_press));
		}
	}
	
	/**
	 * Counts digits after getMobText removes spaces, so an entry must hold exactly 11 other
	 * characters; a null field gives false.
	 */
	private boolean isCheckNum(){
		String mob = getMobText(mPhoneNumrEditText);
		if(mob != null && mob.length() == 11){
			return true;
		}
		return false;
	}
	
	/**
	 * Removes only plain spaces; any other separator stays and changes the length that isCheckNum
	 * tests.
	 */
	private String getMobText(EditText editText){
		String result = null;
		if(editText != null){
			result = editText.getText().toString().replace(" ", "");
		}
		return result;
	}
	
	/**
	 * Saves the field text and sets "orde_detail_flag" to 0 under "take_snapshot" before opening
	 * the detail screen; the key names are spelled as they stand and readers must match them. The
	 * item travels as a Parcelable under "orderitem".
	 */
	private void switchDetailOrder(OrderItem item){
		SharedPreferences sp = mActivity.getSharedPreferences("take_snapshot", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt("orde_detail_flag", 0);
		editor.putString("order_require_num", mPhoneNumrEditText.getText().toString());
		editor.commit();
		Intent intent = new Intent();
		Bundle data=new Bundle();
		data.putParcelable("orderitem", item);
		intent.putExtras(data);
		intent.setClass(mActivity, OrderDetailActivity.class);
		startActivity(intent);
		mActivity.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
	}

	/**
	 * Accepts only 14-character stamps laid out as yyyyMMddHHmmss and returns yyyy-MM-dd, a tab,
	 * then HH:mm:ss; any other length gives null as the recharge time.
	 */
	private String formatTime(String time){
		String resultStr = null;
		if(time != null && time.length() == 14){
			
			resultStr = new StringBuilder(time.substring(0, 4)).append("-").append(time.substring(4,6)).append("-").append(time.substring(6,8)).append("\t")
							.append(time.substring(8,10)).append(":").append(time.substring(10,12)).append(":").append(time.substring(12)).toString();
		}
		
		return resultStr;
	}
	
	/**
	 * A null payload leaves the current list untouched. Otherwise the list is rebuilt from the
	 * "pay", "flow" and "fuel" arrays in that order, which is also the display order, and a toast
	 * reports an empty result.
	 */
	private void refreshData(String data){
		Log.d("nnk", "refreshData");
		if(data == null){
			Log.d(TAG,"data == null");
		}else{
			Log.d(TAG,"refreshData = " + data);
			mListOrder.clear();
			try {
				JSONObject json = new JSONObject(data);
				parseOrderGroup(json,"pay");
				parseOrderGroup(json,"flow");
				parseOrderGroup(json,"fuel");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(mListOrder.size() == 0 && mActivity != null){
				//没有充值记录
				Toast toast =Toast.makeText(mActivity, getResources().getString(R.string.no_recharge_note), Toast.LENGTH_SHORT);
		        toast.setGravity(Gravity.CENTER, 0, 0);
		        toast.show();
			}
			mOrderListAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * A missing or null key is skipped. Any JSONException, such as an entry missing "orderType",
	 * ends this group only, because the catch is local, so the later groups in refreshData still
	 * parse; entries already added stay.
	 */
	private void parseOrderGroup(JSONObject json,String key){
		try {
			JSONArray jArray = null;
			if(json.isNull(key)){
				Log.d(TAG,"jFlowArray == null :");
			}else{
				jArray = json.getJSONArray(key);
			}
			if(jArray != null){
				Log.d(TAG,"jFlowArray == " + jArray.length());
				for(int i = 0; i < jArray.length(); i++){
					JSONObject obj = (JSONObject)jArray.get(i);
					OrderItem item = new OrderItem();
					String orderId = obj.getString("orderId");
					// Entries whose orderId reads as the text "null" are dropped rather than shown
					// without an id.
					if(orderId == null || "null".equals(orderId)){
						continue;
					}
					item.setOrderId(orderId);
					item.setRechargeType(obj.getString("orderType"));
					item.setValue(obj.getString("chargeMoney"));
					item.setDisCountValue(obj.getString("discountMoney"));
					String tradeState = obj.getString("tradeState");
					// Known codes "0" to "5" become display strings; any other code is stored as
					// "-1".
					if(getTradeState(tradeState) != null){
						Log.d(TAG, "tradestate:" + getTradeState(tradeState));
						item.setTradeState(getTradeState(tradeState));
					}else{
						item.setTradeState("-1");
					}
					String orderTime = obj.getString("orderTime");
					item.setRechargeTime(formatTime(orderTime));
					item.setMob(obj.getString("phoneNum"));
					mListOrder.add(item);
				}
			}else{
				Log.d(TAG,"jFlowArray == null :");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps a trade-state code string to its localized label, or returns null for anything outside
	 * "0" to "5".
	 */
	private String getTradeState(String code){
		if("0".equals(code)){
			return getResources().getString(R.string.trade_state_failed);
		}else if("1".equals(code)){
			return getResources().getString(R.string.trade_state_success);
		}else if("2".equals(code)){
			return getResources().getString(R.string.trade_state_refund);
		}else if("3".equals(code)){
			return getResources().getString(R.string.trade_state_already_refund);
		}else if("4".equals(code)){
			return getResources().getString(R.string.trade_state_recharging);
		}else if("5".equals(code)){
			return getResources().getString(R.string.trade_state_not_pay);
		}
		return null;
	}
	
	/**
	 * Type 1 is the openid query: openidType "1" and "3" pick their own URLs, any other value, for
	 * example "2" from filter index 1, uses the third. "mob" is added only when the field is
	 * non-empty after removing spaces. Any other type sends just "mob" to the number query.
	 */
	private void requestOrderRequire(int type, String num,String openidType){
		Log.d("nnk", "requestOrderRequire");
		String url = null;
		Map<String,String> map = new HashMap<String,String>();
		if(type == 1){
			// 1 所有订单，3 未支付、未完成订单
			if("1".equals(openidType)){
				url = "http://203.0.113.10:81/wap_new/007wapOrder/queryAllOrder.php";
			}else if("3".equals(openidType)){
				url = "http://203.0.113.10:81/wap_new/007wapOrder/queryUnfinished.php";
			}else{
				url = "http://203.0.113.10:81/wap_new/007wapOrder/queryOrderByOpenid.php";
			}
			map.put("openid", num);
			map.put("type", openidType);
			String searchNum = getMobText(mPhoneNumrEditText);
			if(searchNum != null && searchNum.length() > 0){
				map.put("mob", searchNum+"");
			}
			Log.d(TAG, url + "?openid=" + num + "&type=" + openidType + "&mob="+getMobText(mPhoneNumrEditText));
		}else{
			url = "http://203.0.113.10:81/wap_new/007wapOrder/queryOrder.php";
			map.put("mob", num);
			Log.d(TAG, url + "?mob=" + num);
		}
		// Cancelling by tag before adding means only the newest order query can still deliver an
		// answer, so a slow earlier reply cannot overwrite newer results.
		mRequestQueue.cancelAll("request_order");
		Request<JSONObject> request = new NormalPostRequest(url,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.d("nnk", "response  - > " + response.toString());
						String str = response.toString();
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("data",str);
						msg.setData(bundle);
						msg.what = MSG_ORDER_REQUIRE;
						// Parsing is left to mHandler; the spinner is hidden there, while the
						// error path hides it directly.
						mHandler.sendMessage(msg);
						if(searchBgImg != null){
							searchBgImg.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.search));
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("nnk", error.getMessage(), error);
						// Timeouts get the helper's message; every other error is shown as no
						// records found.
						if (error instanceof TimeoutError) {
							Toast toast =Toast.makeText(mActivity, VolleyErrorHelper.getMessage(error, mActivity), Toast.LENGTH_SHORT);
					        toast.setGravity(Gravity.CENTER, 0, 0);
					        toast.show();
						}else{
							//无数据
							Toast toast =Toast.makeText(mActivity, mActivity.getResources().getString(R.string.no_recharge_note), Toast.LENGTH_SHORT);
					        toast.setGravity(Gravity.CENTER, 0, 0);
					        toast.show();
						}
						if(searchBgImg != null){
							searchBgImg.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.search));
						}
						setProgressCircleVisibility(View.GONE);
					}
				},map);
		request.setTag("request_order");
		// 10000 ms initial timeout with up to 2 retries after the first attempt and a backoff
		// multiplier of 1.0.
		request.setRetryPolicy(new DefaultRetryPolicy(10000,2,1.0f));  
		mRequestQueue.add(request);
	}

	@Override
	public void onStop() {
		super.onStop();
		mRequestQueue.cancelAll(this);
		Log.e("nnk", "start onStop~~~");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A late order answer would use this fragment after it is detached.
		mRequestQueue.cancelAll("request_order");
		mRequestQueue.stop();
	}
	
	/**
	 * Hides the keyboard tied to the phone field's window only when the input method reports
	 * itself active.
	 */
	private void closeInputMethod() {
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		boolean isOpen = imm.isActive();
		if(isOpen){
			imm.hideSoftInputFromWindow(mPhoneNumrEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	@SuppressLint("NewApi")
	private void showPopupWindow(){
		Log.d(TAG, "showPopupWindow ");
		closeInputMethod();
		View popupWindow_view = mActivity.getLayoutInflater().inflate(R.layout.order_search_pop, null, false);
		initPopWindowView(popupWindow_view);
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		mPopupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.order_search_button_style));		
		mPopupWindow.setFocusable(true);//get the focus
		mActivity.setDarkBackground(true);
		mPopupWindow.showAtLocation(mView, Gravity.TOP, 0, getStatusBarHeight());
		mPopupWindow.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				mActivity.setDarkBackground(false);
				WindowManager.LayoutParams params= mActivity.getWindow().getAttributes();
	            params.alpha= 1.0f;
	            mActivity.getWindow().setAttributes(params);
	            mPopBtn.setText(getResources().getString(R.string.down_select));
	            mPopupWindow = null;
			}
		});
	}
	
	/**
	 * Looks up the platform's "status_bar_height" dimension by name and returns 0 when it is not
	 * found.
	 */
	public int getStatusBarHeight() { 
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	
	/**
	 * Copies the screen's title bar into the popup so the popup's own button can close it, then
	 * binds the nine filter buttons to arrBtnText and one shared click listener.
	 */
	private void initPopWindowView(View view){
		if( view != null){
			View v = view.findViewById(R.id.include);
			TextView title = (TextView)v.findViewById(R.id.title_text);
			title.setText(getResources().getString(R.string.order_inquiry));
			ImageView btnBack = (ImageView)v.findViewById(R.id.back_home);
			btnBack.setVisibility(View.GONE);
			TextView topBack = (TextView) v.findViewById(R.id.back_text);
			topBack.setVisibility(View.GONE);
			Button popBtn = (Button)v.findViewById(R.id.submit_btn);
			popBtn.setText(getResources().getString(R.string.up_select));
			popBtn.setVisibility(View.VISIBLE);
			popBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mPopupWindow != null && mPopupWindow.isShowing() ){
						mPopBtn.setText(getResources().getString(R.string.down_select));
						mPopupWindow.dismiss();
					}
				}
			});
			btn = new Button[9];
			btn[0] = (Button)view.findViewById(R.id.btn_1);
			btn[1] = (Button)view.findViewById(R.id.btn_2);
			btn[2] = (Button)view.findViewById(R.id.btn_3);
			btn[3] = (Button)view.findViewById(R.id.btn_4);
			btn[4] = (Button)view.findViewById(R.id.btn_5);
			btn[5] = (Button)view.findViewById(R.id.btn_6);
			btn[6] = (Button)view.findViewById(R.id.btn_7);
			btn[7] = (Button)view.findViewById(R.id.btn_8);
			btn[8] = (Button)view.findViewById(R.id.btn_9);
			
			for(int i = 0; i < btn.length; i++){
				btn[i].setText(getResources().getString(arrBtnText[i]));
				btn[i].setOnClickListener(new OnBtnClickListener());
			}
		}
	}
	
	/**
	 * Resets all nine buttons to the normal style and then highlights the chosen one. The index is
	 * stored for later searches and the query runs at once; requireByOpenId also dismisses the
	 * popup.
	 */
	private void setBtnFocus(int index){
		for(int i = 0; i < btn.length;i++){
			btn[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_order_seach));
			btn[i].setTextColor(getResources().getColor(R.color.black));
		}
		btn[index].setBackgroundColor(getResources().getColor(R.color.search_button_pressed));
		btn[index].setTextColor(getResources().getColor(R.color.white));
		mPullDownSelectItem =index;
		requireByOpenId(index);
	}
	
	/**
	 * Always clears the list, shows the spinner and dismisses any popup. The request is sent, and
	 * the index saved, only when logged in with a non-empty "wx_openid"; the index is shifted by
	 * one into the type string, so 0 becomes "1" and 2 becomes "3".
	 */
	private void requireByOpenId(int index){
		SharedPreferences sp = mActivity.getSharedPreferences("weixin_login_state", Context.MODE_PRIVATE);
		int loginState = sp.getInt("login_state", 0);
		String openid = sp.getString("wx_openid", "");
		mListOrder.clear();
		mOrderListAdapter.notifyDataSetChanged();
		if(loginState == 1 && openid != null && openid.length() > 0){
			requestOrderRequire(1, openid,(index + 1)+"");
			saveUIData(index);
		}
		setProgressCircleVisibility(View.VISIBLE);
		if(mPopupWindow != null){
			mPopupWindow.dismiss();
		}
	}
	
	/**
	 * Maps btn_1..btn_9 to indices 0..8, matching the order of arrBtnText.
	 */
	private class OnBtnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btn_1:
				setBtnFocus(0);
				break;
			case R.id.btn_2:
				setBtnFocus(1);
				break;
			case R.id.btn_3:
				setBtnFocus(2);
				break;
			case R.id.btn_4:
				setBtnFocus(3);
				break;
			case R.id.btn_5:
				setBtnFocus(4);
				break;
			case R.id.btn_6:
				setBtnFocus(5);
				break;
			case R.id.btn_7:
				setBtnFocus(6);
				break;
			case R.id.btn_8:
				setBtnFocus(7);
				break;
			case R.id.btn_9:
				setBtnFocus(8);
				break;
			default:
				break;
			}
		}
		
	}

	/**
	 * Compares raw text length, spaces included, unlike isCheckNum. At exactly 13 characters the
	 * hint is hidden. For 1 to 12 characters a hidden hint is shown, with the saved number when
	 * there is one. An empty field hides it again; longer text leaves it as it is.
	 */
	@Override
	public void editTextChanged() {
		String str = mPhoneNumrEditText.getText().toString();
		Log.e(TAG, "edittext:" + str + "--------size " + str.length());
		if(str != null && str.length() == 13){
			if(privousNumText != null){
				privousNumText.setVisibility(View.GONE);
			}
		}else{
			if(str != null && str.length() < 13){
				if(privousNumText != null && privousNumText.getVisibility() == View.GONE){
					SharedPreferences sp1 = mActivity.getSharedPreferences("latest_input", Context.MODE_PRIVATE);
					String num = sp1.getString("search_phone_num", "");
					Log.e(TAG, "edittext:num  = " + num);
					if(num != null && num.length() > 0){
						privousNumText.setText(num);
					}
					privousNumText.setVisibility(View.VISIBLE);
				}
				if(str.length() == 0 && privousNumText != null){
					privousNumText.setVisibility(View.GONE);
				}
			}
		}
	}
	
}
