/*
 * Shows a web page in an embedded WebView, taking the address from the url extra and the header
 * text from the title extra. The back button closes the screen with a slide to the right.
 */
package com.nnk.ka007.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.nnk.ka007.R;

/**
 * 活动网页，显示extra中url的页面，标题为extra中的title
 */
public class GreetingCardActivity extends Activity {
	private static final String TAG = "GreetingCardActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_card);
		String url = getIntent().getStringExtra("url");
		Log.d(TAG, "url = " + url);
		((TextView) findViewById(R.id.title_text)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.back_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// Called after finish so this exit animation replaces the default one.
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// With a client set, links clicked in the page load inside this WebView instead of being
		// handed to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
	}
}
