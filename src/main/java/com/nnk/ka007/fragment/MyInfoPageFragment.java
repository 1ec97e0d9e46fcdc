/*
 * Shows the account area of the "my" tab and starts either WeChat login or the account detail
 * screen. The login flag, nickname and avatar address are read from the weixin_login_state
 * preferences, which this code only reads. onResume re-reads them on every return, so changes made
 * elsewhere appear. When the user is logged in, the avatar is fetched through a Volley queue
 * created with the view.
 */
package com.nnk.ka007.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.nnk.ka007.R;
import com.nnk.ka007.activity.PortraitDetailActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 我的：微信头像和昵称；未登录时点击账户进行微信登录，已登录时打开账户详情
 */
public class MyInfoPageFragment extends Fragment {
	private static final String TAG = "MyInfoPageFragment";
	private ImageView portraitImg;
	private TextView nameText;
	private TextView myInfoText;
	private RequestQueue mRequestQueue;
	private IWXAPI api;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_myinfo_page, null);
		portraitImg = (ImageView) view.findViewById(R.id.portrait);
		nameText = (TextView) view.findViewById(R.id.name);
		myInfoText = (TextView) view.findViewById(R.id.my_info_tx);
		mRequestQueue = Volley.newRequestQueue(getActivity());
		// The same app id must be passed to registerApp before sendReq below.
		api = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WX_APP_ID", false);
		view.findViewById(R.id.account_info_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isLogin()) {
					Intent intent = new Intent(getActivity(), PortraitDetailActivity.class);
					// Started from the activity, so the result with request code 1 goes to the
					// activity's onActivityResult, not to this fragment's.
					getActivity().startActivityForResult(intent, 1);
					getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				} else {
					SendAuth.Req req = new SendAuth.Req();
					// snsapi_userinfo asks for access to the user's profile. state is returned
					// with the reply, so the reply can be matched to this request.
					req.scope = "snsapi_userinfo";
					req.state = "ka007_login";
					api.registerApp("YOUR_WX_APP_ID");
					api.sendReq(req);
				}
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshWXPhoto();
	}

	private boolean isLogin() {
		// Counts as logged in only when login_state is exactly 1. A missing key reads as 0, which
		// means logged out.
		return getActivity().getSharedPreferences("weixin_login_state", Context.MODE_PRIVATE).getInt("login_state", 0) == 1;
	}

	/**
	 * 按登录状态刷新头像和昵称
	 */
	public void refreshWXPhoto() {
		SharedPreferences sp = getActivity().getSharedPreferences("weixin_login_state", Context.MODE_PRIVATE);
		String headimgurl = sp.getString("headimgurl", "");
		Log.d(TAG, "refreshWXPhoto login = " + isLogin() + ", headimgurl = " + headimgurl);
		// Resets to the default portrait first, so a previous user's picture never stays while the
		// new one loads or when the load fails.
		portraitImg.setImageResource(R.drawable.protrait);
		if (!isLogin()) {
			nameText.setText(getResources().getString(R.string.not_login));
			myInfoText.setText(getResources().getString(R.string.weixin_login));
			return;
		}
		nameText.setText(sp.getString("nickname", ""));
		myInfoText.setText(getResources().getString(R.string.my_info_tx));
		// An empty address skips the download and leaves the default portrait.
		if (headimgurl.length() > 0) {
			// A maximum width and height of 0 ask Volley for the image at its full decoded size.
			mRequestQueue.add(new ImageRequest(headimgurl, new Response.Listener<Bitmap>() {
				@Override
				public void onResponse(Bitmap bitmap) {
					portraitImg.setImageBitmap(bitmap);
				}
			}, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e(TAG, "load portrait failed", error);
				}
			}));
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops this view's queue; onCreateView builds a new one the next time the view is
		// created.
		mRequestQueue.stop();
	}
}
