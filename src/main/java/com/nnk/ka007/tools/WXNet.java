/*
 * Performs the HTTP GETs of WeChat login on short-lived background threads. Each call stores the
 * raw response body in a field, or null on failure. It then posts a message with the same code to
 * the handler set through setHandler. The handler's thread should read getWXToken or getWXUserInfo
 * only after that message arrives. One shared instance holds the latest results.
 */
package com.nnk.ka007.tools;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.nnk.ka007.entity.WeiXinUserInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 微信登录的网络请求：在子线程GET，结果以消息1000（token）/1001（用户信息）发给handler
 */
public class WXNet {
	private static final String TAG = "WXNet";
	private static WXNet instance = null;
	private Handler mHandler;
	private String mWXToken;
	private String mWXUserInfo;
	private WeiXinUserInfo mWeiXinUserInfo;
	private boolean isReady = false;

	private WXNet() {
	}

	/**
	 * Creates the shared instance on first use; synchronized so two threads never build two
	 * instances.
	 */
	public static synchronized WXNet getInstance(Context context) {
		if (instance == null) {
			instance = new WXNet();
		}
		return instance;
	}

	public void setHandler(Handler handler) {
		// Must be set before a request finishes. A result that completes with no handler is stored
		// but not announced.
		mHandler = handler;
	}

	public void genWXToken(String url) {
		request(url, 1000);
	}

	public String getWXToken() {
		return mWXToken;
	}

	public void genWXUserInfo(String url) {
		request(url, 1001);
	}

	public String getWXUserInfo() {
		return mWXUserInfo;
	}

	public void setmWeiXinUserInfo(WeiXinUserInfo info) {
		mWeiXinUserInfo = info;
	}

	public void setReady(boolean ready) {
		isReady = ready;
	}

	private void request(final String url, final int what) {
		new Thread() {
			@Override
			public void run() {
				String body = null;
				try {
					// Each call opens its own connection on a new thread, so overlapping calls may
					// finish in any order and the last to finish wins.
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					// HttpURLConnection throws here for error statuses, which is handled like a
					// network failure and leaves body null.
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					for (int n; (n = in.read(buf)) != -1;) {
						out.write(buf, 0, n);
					}
					in.close();
					conn.disconnect();
					body = out.toString("UTF-8");
				} catch (IOException e) {
					Log.e(TAG, "request failed", e);
				}
				Log.d(TAG, "what = " + what + ", body = " + body);
				if (what == 1000) {
					mWXToken = body;
				} else {
					mWXUserInfo = body;
				}
				Message msg = new Message();
				msg.what = what;
				Bundle bundle = new Bundle();
				// The message carries only ok or error; the body itself must be read through the
				// getters.
				bundle.putString("state", body != null ? "ok" : "error");
				msg.setData(bundle);
				if (mHandler != null) {
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}
}
