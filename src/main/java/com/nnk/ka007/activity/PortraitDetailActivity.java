/*
 * Shows the signed-in account's details and lets the user leave or log out. initValue reads the
 * nickname and avatar URL from the "weixin_login_state" preferences and loads the avatar through a
 * Volley image request into portraitImg. The back button and a rightward fling both send three
 * broadcasts and finish with result code 3, while logout clears the login state and finishes with
 * result code 4. The signature and bound-phone rows open dialogs that are built on first use, and
 * their OK buttons copy the typed text into the matching text view. The portrait, nickname and
 * password rows only show a not-supported toast.
 */
package com.nnk.ka007.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.nnk.ka007.R;

public class PortraitDetailActivity extends Activity {
	private static final String TAG = "PortraitDetailActivity";
	private ImageView backBtn, boundMobBtn, nickNameBtn, passwdBtn,
			portraitImgBtn, signatrueBtn;
	private ImageView portraitImg;
	private Button logoutBtn;
	private TextView topTitle;
	private TextView nickNameText, passwdText, signatureText, boundPhoneText;
	private EditText mPhoneEditText;
	private EditText mSignatrueEditText;

	/**
	 * Both are filled from preferences in initValue, where an absent key yields an empty string
	 * rather than null.
	 */
	private String nickname, headimgurl;

	private GestureDetector mGestureDetector;

	/**
	 * Created in initValue and later used by onStop and onDestroy.
	 */
	private RequestQueue mRequestQueue = null;

	private TextView alertDialogSignatrueTitle;
	private TextView alertDialogMobTitle;

	/**
	 * Each dialog is built on its first click and reused afterwards, so the text typed into it is
	 * kept between openings.
	 */
	private AlertDialog dialogSigature = null;
	private AlertDialog dialogBoundMob = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "onCreate");
		setContentView(R.layout.account_detail);
		// initView must run first because initValue writes to topTitle, nickNameText and
		// portraitImg, which are looked up there.
		initView();

		initValue();
	}

	private void initValue() {
		topTitle.setText(getResources().getString(R.string.account_detail));

		SharedPreferences sp = getSharedPreferences("weixin_login_state",
				MODE_PRIVATE);
		this.nickname = sp.getString("nickname", "");
		this.headimgurl = sp.getString("headimgurl", "");
		Log.e(TAG, "initValue nickname =" + nickname);
		Log.e(TAG, "initValue headimgurl =" + headimgurl);

		nickNameText.setText(this.nickname);

		mRequestQueue = Volley.newRequestQueue(this);
		// 加载微信头像
		if (headimgurl != null && headimgurl.length() > 0) {
			// Max width and height of 0 tell Volley not to scale the bitmap down, so it is decoded
			// at full size.
			ImageRequest irequest = new ImageRequest(this.headimgurl,
					new Response.Listener<Bitmap>() {

						@Override
						public void onResponse(Bitmap bitmap) {
							// Volley calls this listener on the main thread, so the view can be
							// updated directly.
							portraitImg.setImageBitmap(bitmap);
						}
					}, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

						}

					});
			mRequestQueue.add(irequest);
		}
	}

	private void initView() {
		View v = findViewById(R.id.include);
		backBtn = (ImageView) v.findViewById(R.id.back_home);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The caller receives result code 3 with extra TEST=111, and the same intent is
				// then given the refresh_img action and broadcast.
				Intent intent = new Intent();
				intent.putExtra("TEST", 111);
				PortraitDetailActivity.this.setResult(3, intent);
				intent.setAction("com.nnk.ka007.refresh_img");
				sendBroadcast(intent);
				// 发广播刷新订单

				Intent intent1 = new Intent();
				intent1.setAction("com.nnk.ka007.refresh_order_search");
				sendBroadcast(intent1);

				// 关闭登录页
				Intent action = new Intent();
				action.setAction("com.nnk.ka007.finish_login_activity");
				sendBroadcast(action);

				finish();
			}
		});

		topTitle = (TextView) v.findViewById(R.id.title_text);
		portraitImg = (ImageView) findViewById(R.id.protrait_img);
		nickNameText = (TextView) findViewById(R.id.nickname_txt);
		// The detail fields start blank, and only the nickname is filled in later by initValue.
		nickNameText.setText("");
		passwdText = (TextView) findViewById(R.id.login_passwd_txt);
		passwdText.setText("");
		signatureText = (TextView) findViewById(R.id.signature_txt);
		signatureText.setText("");
		boundPhoneText = (TextView) findViewById(R.id.bound_phone_txt);
		boundPhoneText.setText("");

		logoutBtn = (Button) findViewById(R.id.logout_btn);
		logoutBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				logout();
			}
		});

		portraitImgBtn = (ImageView) findViewById(R.id.protrait_btn);
		portraitImgBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The portrait, nickname and password rows all do only this: show the
				// not-supported string as a short toast.
				Toast.makeText(
						PortraitDetailActivity.this,
						PortraitDetailActivity.this.getResources().getString(
								R.string.not_surport), Toast.LENGTH_SHORT)
						.show();
			}
		});

		nickNameBtn = (ImageView) findViewById(R.id.nickname_btn);
		nickNameBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(
						PortraitDetailActivity.this,
						PortraitDetailActivity.this.getResources().getString(
								R.string.not_surport), Toast.LENGTH_SHORT)
						.show();
			}
		});

		passwdBtn = (ImageView) findViewById(R.id.login_password_btn);
		passwdBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(
						PortraitDetailActivity.this,
						PortraitDetailActivity.this.getResources().getString(
								R.string.not_surport), Toast.LENGTH_SHORT)
						.show();
			}
		});

		signatrueBtn = (ImageView) findViewById(R.id.signature_btn);
		signatrueBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first click inflates dialog_account_info_update, wires up its edit field and
				// title, and shows a new dialog.
				if (dialogSigature == null) {
					View view = LayoutInflater.from(
							PortraitDetailActivity.this).inflate(
							R.layout.dialog_account_info_update, null);
					mSignatrueEditText = (EditText) view
							.findViewById(R.id.content);
					alertDialogSignatrueTitle = (TextView) view
							.findViewById(R.id.alertdialog_title);
					alertDialogSignatrueTitle.setText(PortraitDetailActivity.this.getResources().getString(R.string.personality_signature));

					AlertDialog.Builder builder = new AlertDialog.Builder(
							PortraitDetailActivity.this);
					builder.setView(view);
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									// The signature is shown only in this text view, and this
									// class stores it nowhere else.
									if (signatureText != null) {
										signatureText
												.setText(mSignatrueEditText
														.getText().toString());
									}
								}
							});
					// A null listener makes Cancel just close the dialog and leave signatureText
					// unchanged.
					builder.setNegativeButton("取消", null);
					dialogSigature = builder.create();
					dialogSigature.show();
				} else {
					// A dialog that is already showing is left alone. Before it is reopened, a
					// visible phone dialog is hidden, so the two dialogs built from the same
					// layout don't stack.
					if (!dialogSigature.isShowing()) {
						if (dialogBoundMob != null && dialogBoundMob.isShowing()) {
							dialogBoundMob.hide();
						}
						alertDialogSignatrueTitle.setText(PortraitDetailActivity.this.getResources().getString(R.string.personality_signature));
						dialogSigature.show();
					}
				}
			}
		});

		boundMobBtn = (ImageView) findViewById(R.id.bound_phone_btn);
		boundMobBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Mirrors the signature dialog, but with the bound-phone title, and its OK button
				// writes into boundPhoneText.
				if (dialogBoundMob == null) {
					View view = LayoutInflater.from(
							PortraitDetailActivity.this).inflate(
							R.layout.dialog_account_info_update, null);

					mPhoneEditText = (EditText) view
							.findViewById(R.id.content);

					alertDialogMobTitle = (TextView) view
							.findViewById(R.id.alertdialog_title);

					alertDialogMobTitle.setText(PortraitDetailActivity.this
							.getResources().getString(R.string.bound_phone));

					AlertDialog.Builder builder = new AlertDialog.Builder(
							PortraitDetailActivity.this);
					builder.setView(view);
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									if (boundPhoneText != null) {
										boundPhoneText.setText(mPhoneEditText
												.getText().toString());
									}
								}
							});
					builder.setNegativeButton("取消", null);
					dialogBoundMob = builder.create();
					dialogBoundMob.show();
				} else {
					if (!dialogBoundMob.isShowing()) {
						// Hides a visible signature dialog so the reopened phone dialog is not
						// drawn over it.
						if (dialogSigature != null && dialogSigature.isShowing()) {
							dialogSigature.hide();
						}						
						alertDialogMobTitle.setText(PortraitDetailActivity.this
								.getResources().getString(R.string.bound_phone));
						dialogBoundMob.show();
					}
				}

			}
		});

		// finish by sliding
		mGestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						// A leftward drag of more than 50 px does nothing. A rightward drag of
						// more than 50 px with any horizontal speed acts like the back button. For
						// example, a drag from x=100 to x=180 gives 80 > 50 and closes the screen,
						// while one ending at x=130 gives only 30 and is ignored. In every case
						// the method returns true.
						if ((e1.getX() - e2.getX()) > 50
								&& (Math.abs(velocityX) > 0)) {
						} else if ((e2.getX() - e1.getX()) > 50
								&& (Math.abs(velocityX) > 0)) {
							Intent intent = new Intent();
							intent.putExtra("TEST", 111);
							PortraitDetailActivity.this.setResult(3, intent);
							intent.setAction("com.nnk.ka007.refresh_img");
							sendBroadcast(intent);
							// 发广播刷新订单

							Intent intent1 = new Intent();
							intent1.setAction("com.nnk.ka007.refresh_order_search");
							sendBroadcast(intent1);

							// 关闭登录页
							Intent action = new Intent();
							action.setAction("com.nnk.ka007.finish_login_activity");
							sendBroadcast(action);

							finish();
							// Called right after finish so that the closing uses the
							// slide-to-the-right animation instead of the default.
							overridePendingTransition(R.anim.in_from_left,
									R.anim.out_to_right);
						}
						return true;
					}
				});

	}
	
	/**
	 * Sets login_state to 0 and blanks wx_openid, but keeps nickname and headimgurl. commit writes
	 * synchronously, so the new state is on disk before the order-search refresh is broadcast.
	 * Unlike the back path, it sends no refresh_img or finish-login broadcast and returns code 4.
	 */
	private void logout() {
		SharedPreferences sp = getSharedPreferences("weixin_login_state",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("login_state", 0);
		editor.putString("wx_openid", "");
		editor.commit();
		
		Intent intent1 = new Intent();
		intent1.setAction("com.nnk.ka007.refresh_order_search");
		sendBroadcast(intent1);

		Intent intent = new Intent();
		intent.putExtra("TEST", 111);
		PortraitDetailActivity.this.setResult(4, intent);
		finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Every touch is fed to the detector so that flings are seen. The detector's return value
		// is ignored and default handling still runs.
		mGestureDetector.onTouchEvent(e);
		return super.onTouchEvent(e);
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
	public void onStop() {
		super.onStop();
		mRequestQueue.cancelAll(this);
		Log.e(TAG, "start onStop~~~");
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
		// Stops the queue's dispatcher threads before the activity is torn down.
		mRequestQueue.stop();
		super.onDestroy();
		Log.e(TAG, "start onDestroy~~~");
	}

}
