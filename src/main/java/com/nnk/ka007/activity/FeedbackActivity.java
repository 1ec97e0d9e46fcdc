/*
 * Collects a feedback message, a category and a contact value, checks them, and posts them with
 * Volley as form fields, then shows a toast for the server's reply code. The submit button runs
 * checkInput first. Only when it returns true does the progress overlay appear and sendSuggestion
 * queue the request, whose listeners hide the overlay again. The category lives in mCurrentType,
 * which the popup's radio buttons set and which the popup reads back to check the current choice.
 * The back button or a rightward fling ends the page with RESULT_OK, and lifecycle callbacks
 * cancel pending requests and stop the queue.
 */
package com.nnk.ka007.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.nnk.ka007.R;
import com.nnk.ka007.tools.LocalUtils;
import com.nnk.ka007.tools.NormalPostRequest;
import com.nnk.ka007.tools.VolleyErrorHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends Activity {
	private static final String TAG = "FeedbackActivity";
	private TextView topTitle = null;
	private Button submitBtn = null;
	
	/**
	 * Non-null only while the popup is shown, because the dismiss listener clears it.
	 */
	private PopupWindow mPopupWindow;
	private ImageView paySuggestionBtn;
	private ImageView backBtn;
	private RadioButton[] mRadioButton = null;
	private GestureDetector mGestureDetector;
	/**
	 * Category sent as the type field. The radio listeners keep it from 1 to 4, and it also picks
	 * which radio button starts checked, so it must stay in that range.
	 */
	private int mCurrentType = 1;
	
	private EditText suggestionEText;
	private EditText mailBoxText;
	
	/**
	 * Created once in onCreate and stopped in onDestroy; every feedback post goes through it.
	 */
	private RequestQueue mRequestQueue;
	
	private TextView mCurrentSuggestionType;
	
	/**
	 * Overlay shown while a post is in flight; initView starts it hidden.
	 */
	private RelativeLayout progressCircleLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		
		// Built before initView wires the submit button, so the queue exists before any click can
		// reach sendSuggestion.
		mRequestQueue = Volley.newRequestQueue(this);
		
		initView();
	}
	
	private void initView(){
		View v = findViewById(R.id.include);
		topTitle = (TextView)v.findViewById(R.id.title_text);
		topTitle.setText(getResources().getString(R.string.suggestion_feedback));
		
		submitBtn = (Button)v.findViewById(R.id.submit_btn);
		submitBtn.setVisibility(View.VISIBLE);
		submitBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Validation comes before the overlay, so an invalid form never shows the spinner
				// or sends a request.
				if(checkInput()){
					
					setCircleVisibility(View.VISIBLE);
					
					sendSuggestion();
					
				}
			}
		});
		
		backBtn = (ImageView)v.findViewById(R.id.back_home);
		
		backBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returns RESULT_OK with a TEST extra of 111 to the caller, the same result the
				// fling handler below sets.
				Intent intent = new Intent();
				intent.putExtra("TEST", 111);
				
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		mGestureDetector = new GestureDetector(this,
        		new GestureDetector.SimpleOnGestureListener() {
        			@Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2,
                            float velocityX, float velocityY) {
                        
        				// Only a fling ending more than 50 px right of its start closes the page.
        				// A leftward fling of that size is matched but does nothing, and every
        				// fling is reported as handled.
        				if (e1.getX() - e2.getX() > 50 && Math.abs(velocityX) > 0) {
        					//向左滑动
        				} else if (e2.getX() - e1.getX() > 50 && Math.abs(velocityX) > 0) {
        					Intent intent = new Intent();
            				intent.putExtra("TEST", 111);
            				
            				setResult(RESULT_OK, intent);
                			
            				finish();
            				
            				// Called after finish so the closing page slides out to the right
            				// instead of using the default transition.
            				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            				
        				}
        				
        				return true;
                    }
        });
        
        paySuggestionBtn = (ImageView)findViewById(R.id.recharge_sug_btn);
        paySuggestionBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeInputMethod();
				showSuggesionPopupWindow();
			}
		});
        
        suggestionEText = (EditText)findViewById(R.id.suggestion_text);
        mailBoxText = (EditText)findViewById(R.id.contact_text);
        
        mCurrentSuggestionType = (TextView)findViewById(R.id.current_sug);
        
        progressCircleLayout = (RelativeLayout)findViewById(R.id.progress_circle_layout);
        progressCircleLayout.setVisibility(View.GONE);
	}
	
	private void showSuggesionPopupWindow(){
		
		View popupWindow_view = getLayoutInflater().inflate(R.layout.feedback_select_popwindow, null, false);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// The radio listeners are wired and the current category checked before the window is
		// built, so the list shows the last choice.
		initPopupView(popupWindow_view);
		
		// Width is four fifths of the screen, so a 1080 px wide display gives (1080*4)/5 = 864 px,
		// with height fitted to the content. The final true makes the popup focusable.
		mPopupWindow = new PopupWindow(popupWindow_view, (dm.widthPixels*4)/5, LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_pop));
		mPopupWindow.setFocusable(true);
		
		mPopupWindow.setAnimationStyle(R.style.popwindow_anim_style);
		
		// Dims the activity window to 70 % opacity while the popup shows; onDismiss sets it back
		// to 1.
		LayoutParams params=getWindow().getAttributes();      
        params . alpha =0.7f;                             
        getWindow().setAttributes(params);
		 
		mPopupWindow.showAtLocation((View) findViewById(R.id.feedback), Gravity.CENTER, 0, 0);
		
		Button closeBtn = (Button)popupWindow_view.findViewById(R.id.select_ok);
		closeBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});
		
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
	        
	        @Override
	        public void onDismiss() {
	        	LayoutParams params=getWindow().getAttributes();      
		        params.alpha = 1f;                                                     
		        getWindow() .setAttributes(params);
		        
		        // Drops the dismissed window; the next tap on the suggestion button inflates and
		        // builds a fresh one.
		        mPopupWindow = null;
	        }
	    });
	}
	
	/**
	 * 设置进度圈的可见性（View.VISIBLE / View.GONE）
	 * @param type
	 */
	private void setCircleVisibility(int type){
		if(null != progressCircleLayout){
			progressCircleLayout.setVisibility(type);
		}
	}
	
	/**
	 * Fields are read at send time, so they carry the values checkInput has just approved.
	 */
	private void sendSuggestion(){
		Map<String, String> map = new HashMap<String, String>();

		map.put("mob", mailBoxText.getText().toString());
		map.put("type", String.valueOf(mCurrentType));
		map.put("content", suggestionEText.getText().toString());
		
		// Cancels any earlier feedback post still pending, so repeated submits leave at most one
		// of them in the queue.
		mRequestQueue.cancelAll("request_feedback");

		NormalPostRequest postFeedback = new NormalPostRequest(
				"http://203.0.113.89:81/wap_new/007wapOrder/feedBack.php",
				new Response.Listener<JSONObject>() {

					// Both listeners hide the overlay before doing anything else, so it does not
					// stay up after a reply or an error.
					public void onResponse(JSONObject response) {
						setCircleVisibility(View.GONE);
						Log.d(TAG, "response1111111111 - > " + response.toString());
						
						parseData(response.toString());
					}
				}, new Response.ErrorListener() {

					public void onErrorResponse(VolleyError error) {
						setCircleVisibility(View.GONE);
						Log.e(TAG, error.getMessage(), error);
						// Only timeouts produce a toast; every other error is just logged.
						if (error instanceof TimeoutError){
	                		Toast toast = Toast.makeText(FeedbackActivity.this,
	                				VolleyErrorHelper.getMessage(error, FeedbackActivity.this), Toast.LENGTH_SHORT);
	        				toast.setGravity(Gravity.CENTER, 0, 0);
	        				toast.show();
	                	}
					}
				}, map);
		// This tag is what the cancelAll calls in sendSuggestion and onDestroy match.
		postFeedback.setTag("request_feedback");
		// 设置超时和重试
		postFeedback.setRetryPolicy(new DefaultRetryPolicy(3000,
				2,
				1.0f));

		// With the policy above, the 1.0 multiplier keeps each attempt's timeout at 3000 ms. Two
		// retries allow at most three attempts, roughly 9 seconds before the error listener runs.
		mRequestQueue.add(postFeedback);
	}
	
	/**
	 * Reparses the response text and maps code "0" to the failed tip, "1" to success and "2" to
	 * the other-error tip. A missing or null code, or any other value, shows no toast, and
	 * unparsable JSON is only printed.
	 */
	private void parseData(String response){
		Toast toast = null;
		try {
			
			JSONObject obj = new JSONObject(response);
			if(!obj.isNull("code")){
				String code = obj.getString("code");
				if("0".equals(code)){
					toast = Toast.makeText(this, getResources().getString(R.string.tip_submit_failed), Toast.LENGTH_SHORT);
				}else if("1".equals(code)){
					toast = Toast.makeText(this, getResources().getString(R.string.tip_submit_success), Toast.LENGTH_SHORT);
				}else if("2".equals(code)){
					toast = Toast.makeText(this, getResources().getString(R.string.tip_submit_other_error), Toast.LENGTH_SHORT);
				}
			}
			
			if(toast != null){
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 校验输入的信息是否正确
	 * @return
	 */
	private boolean checkInput(){
		// Checks run in order: empty feedback, then empty contact, then contact format. The first
		// failing check shows its tip and the result stays false.
		boolean flag = false;
		
		closeInputMethod();
		
		String esuggestion = suggestionEText.getText().toString();
		String mailOrMob = mailBoxText.getText().toString();
		
		if(esuggestion == null || esuggestion.length() == 0){
			Toast toast = Toast.makeText(FeedbackActivity.this, getResources().getString(R.string.tip_content_null), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}else{
			Log.d(TAG, esuggestion + "");
			
			Log.d(TAG, mailOrMob + "");
			
			if(mailOrMob == null || mailOrMob.length() == 0){
				Toast toast = Toast.makeText(FeedbackActivity.this, getResources().getString(R.string.tip_contact_null), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}else{
				
				// These calls only log timings and results; the decision below runs both checks
				// again.
				long cur_time_1 = System.currentTimeMillis();
				Log.d(TAG, "time1 ------>" + cur_time_1);
				boolean ret1 = LocalUtils.isMobileNO(mailOrMob);

				Log.d(TAG, "ret1 ------>" + ret1);

				cur_time_1 = System.currentTimeMillis();
				Log.d(TAG, "time2 ------>" + cur_time_1);
				ret1 = LocalUtils.isEmail(mailOrMob);

				Log.d(TAG, "ret2 ------>" + ret1);
				
				cur_time_1 = System.currentTimeMillis();
				Log.d(TAG, "time3 ------>" + cur_time_1);
				
				// The contact passes when it is either an email or a mobile number as LocalUtils
				// judges it.
				if (!LocalUtils.isEmail(mailOrMob) && !LocalUtils.isMobileNO(mailOrMob)) {
					Toast toast = Toast.makeText(FeedbackActivity.this, getResources().getString(R.string.tip_mailormob_error), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					
					Log.d(TAG, "error");
				}else{
					flag = true;
					Log.d(TAG, "ok");
				}
				
			}
		}
		return flag;
	}
	
	private void initPopupView(View view){
		// A new array each time, since every popup inflates new radio views.
		mRadioButton = new RadioButton[4];
		mRadioButton[0] = (RadioButton)view.findViewById(R.id.b1);
		mRadioButton[0].setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCurrentType = 1;
				mCurrentSuggestionType.setText(getResources().getString(R.string.other_suggestion));
			}
		});
		
		mRadioButton[1] = (RadioButton)view.findViewById(R.id.b2);
		mRadioButton[1].setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCurrentType = 2;
				mCurrentSuggestionType.setText(getResources().getString(R.string.ui_suggestion));
			}
		});
		
		mRadioButton[2] = (RadioButton)view.findViewById(R.id.b3);
		mRadioButton[2].setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCurrentType = 3;
				mCurrentSuggestionType.setText(getResources().getString(R.string.recharge_suggestion));
			}
		});
		
		mRadioButton[3] = (RadioButton)view.findViewById(R.id.b4);
		mRadioButton[3].setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCurrentType = 4;
				mCurrentSuggestionType.setText(getResources().getString(R.string.function_suggestion));
			}
		});
		
		// mCurrentType runs from 1 to 4, so this index runs from 0 to 3. For example, after the
		// third button was chosen, reopening the popup checks mRadioButton[2].
		mRadioButton[mCurrentType-1].setChecked(true);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
    	// The detector sees every touch the activity receives, while the default handling still
    	// decides the return value.
    	mGestureDetector.onTouchEvent(event);
    	return super.onTouchEvent(event);
    }
	   
	@Override
	public void onStop() {
	    super.onStop();
	    // Cancels the requests tagged with this activity object.
	    mRequestQueue.cancelAll(this);
	}

	@Override
	protected void onDestroy() {
	    // An answer that comes after the page is gone is dropped, and the queue's threads end.
	    mRequestQueue.cancelAll("request_feedback");
	    mRequestQueue.stop();
	    super.onDestroy();
	}
	
	/**
	 * Hides the keyboard for both text fields' windows, but only when the input method manager
	 * reports itself active.
	 */
	private void closeInputMethod(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		boolean isOpen = imm.isActive();
		
		if(isOpen){//isOpen若返回true，则表示输入法打开
			//隐藏软键盘 
			imm.hideSoftInputFromWindow(mailBoxText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			imm.hideSoftInputFromWindow(suggestionEText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
