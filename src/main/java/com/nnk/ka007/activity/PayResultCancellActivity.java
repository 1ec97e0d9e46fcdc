/*
 * Shows the cancel layout and finishes in every onStart, so the screen closes as soon as it
 * becomes visible.
 */
package com.nnk.ka007.activity;

import android.app.Activity;
import android.os.Bundle;

import com.nnk.ka007.R;

public class PayResultCancellActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weixin_pay_cancel);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		this.switchToRecharge();
	}

	private void switchToRecharge() {
		this.finish();
	}
}
