/*
 * Shows one help-center solution, whose title and content come from the "title" and "content"
 * extras of the launching intent. The back button finishes with RESULT_OK, and a rightward fling
 * of more than 50 px finishes with a slide animation. The redirect button opens FeedbackActivity
 * on top of this screen.
 */
package com.nnk.ka007.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nnk.ka007.R;

public class SolutionDetailActivity extends Activity {

	private TextView title;
	private EditText content;
	private ImageView backBtn, feedbackBtn;
	private TextView topBarText;
	private GestureDetector mGestureDetector;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_center_detail);
		initView();
	}
	
	private void initView() {
		title = (TextView) findViewById(R.id.solution_title);
		content = (EditText) findViewById(R.id.solution_conten);
		View v = findViewById(R.id.include);
		topBarText = (TextView) v.findViewById(R.id.title_text);
		topBarText.setText(getResources().getString(R.string.solution));
		backBtn = (ImageView) v.findViewById(R.id.back_home);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("TEST", 111);
				// Only the back button sets a result. A fling finishes without one, so the caller
				// then receives the default RESULT_CANCELED.
				SolutionDetailActivity.this.setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		
		
		// finish by sliding
		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
		    @Override  
			public boolean onFling(MotionEvent e1, MotionEvent e2,  
					float velocityX, float velocityY) {  
		        // For example, a drag from x=200 to x=120 (80 px to the left) is ignored, while
		        // one from x=120 to x=200 closes the screen. The method returns true either way.
		        if((e1.getX()-e2.getX())> 50 && (Math.abs(velocityX)>0)) {
		        	
		        	//do nothing
		        }else if((e2.getX()-e1.getX())> 50 && (Math.abs(velocityX)>0)){  
					SolutionDetailActivity.this.finish();  
					SolutionDetailActivity.this.overridePendingTransition(R.anim.in_from_left,  
					R.anim.out_to_right);
		        }  
		        return true;  
			}   
		});
		
		
		feedbackBtn = (ImageView) findViewById(R.id.redirect);
		feedbackBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the feedback screen while leaving this one on the back stack, so returning
				// from feedback shows this solution again.
				Intent intent = new Intent();
				intent.setClass(SolutionDetailActivity.this, FeedbackActivity.class);
				startActivity(intent);
			}
		});
		
		Intent intent = getIntent();
		// The launcher must pass extras, because a null bundle here would throw. A missing key
		// only makes the matching view blank.
		Bundle bundle = intent.getExtras();
		String titleStr = bundle.getString("title");
		String contentStr = bundle.getString("content");
		
		title.setText(titleStr);
		content.setText(contentStr);
		
	}
	
	 @Override
	 public boolean onTouchEvent(MotionEvent event) {
		 // Lets the detector see each touch before the default handling. Without this call, the
		 // fling listener would never run.
		 mGestureDetector.onTouchEvent(event);
		 return super.onTouchEvent(event);
	 }
}
