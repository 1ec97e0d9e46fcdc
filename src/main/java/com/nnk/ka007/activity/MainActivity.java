/*
 * Hosts the app's four tab fragments in one activity and loads the banner image data they show. On
 * creation it picks the starting tab. init then creates the main-thread handler and the maps,
 * starts a thread that queues a Volley request, and registers a broadcast receiver. The JSON
 * response goes through the handler to parseImageUrlData. That method fills three id-keyed maps,
 * downloads changed home and discovery images to local files, and notifies the fragments through
 * handlers they registered. Fragments read the maps back through the public getters.
 */
package com.nnk.ka007.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.nnk.ka007.R;
import com.nnk.ka007.entity.ImageDataEntity;
import com.nnk.ka007.fragment.DiscoveryPageFragment;
import com.nnk.ka007.fragment.EventsPageFragment;
import com.nnk.ka007.fragment.HomePageFragment;
import com.nnk.ka007.fragment.MyInfoPageFragment;
import com.nnk.ka007.tools.MD5;
import com.nnk.ka007.tools.NormalPostRequest;
import com.nnk.ka007.view.ViewIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 程序主入口界面
 */
public class MainActivity extends FragmentActivity {
	private final static String TAG = "MainActivity";
	/**
	 * Message code for the JSON response text. The receiver's refresh actions use 1004 and 1005
	 * instead.
	 */
	private final static int MSG_REQUEST_IMGDATA = 1001;
	private HomePageFragment mHomePageFragment = null;
	private EventsPageFragment mEventsPageFragment = null;
	private DiscoveryPageFragment mDiscoveryPageFragment = null;
	private MyInfoPageFragment mMyInfoPageFragment = null;
	private ViewIndicator mIndicator = null;
	private RelativeLayout mMainLayout;
	private LinearLayout mLayerLayout;// 主界面上层透明层

	private Map<Integer, ImageDataEntity> mHomepageDataMap; // 存储从服务器获取到的首页图片的url列表
	private Map<Integer, ImageDataEntity> mDiscoverypageDataMap; // 存储从服务器获取到的发现页图片的url列表
	private Map<Integer, ImageDataEntity> mRollBannerDataMap; // 存储从服务器获取到的滚动的首页图片的url列表
	private Handler mHandler;
	private RequestQueue mRequestQueue;
	/**
	 * Type codes passed to loadBanner; they choose which fragment handler gets the message when a
	 * download finishes.
	 */
	private final int TYPE_HOMEPAGE = 1;
	private final int TYPE_DISCOVERPAGE = 2;
	public static Fragment[] fragmentArray;
	/**
	 * Set by setHomePageHandler and setDiscoverPageHandler. While one is null, its finished
	 * downloads are still saved to disk, but no message is sent.
	 */
	private Handler homePageHandler;
	private Handler discoverPageHandler;
	private long exitTime = 0;// 退出应用的时间

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "start onCreate~~~");
		setContentView(R.layout.activity_main);
		// Created before init so that requestImgUrl, run on the background thread, finds a queue.
		// requestImgUrl also creates one if this is null.
		mRequestQueue = Volley.newRequestQueue(this);
		mMainLayout = (RelativeLayout) findViewById(R.id.main_layout);
		mLayerLayout = (LinearLayout) mMainLayout.findViewById(R.id.layer_layout);
		Intent intent = getIntent();
		if (intent != null) {
			// An extra of "3" opens tab index 2 and asks the events fragment to refresh its
			// orders. Any other value, or no extra at all, opens tab 0.
			String index = intent.getStringExtra("index");
			if ("3".equals(index)) {
				setFragmentIndicator(2);
				// setFragmentIndicator has just looked this fragment up, so it is null only if the
				// layout has no such fragment.
				if (mEventsPageFragment != null) {
					mEventsPageFragment.reFreshOrder();
				}
			} else {
				setFragmentIndicator(0);
			}
		} else {
			setFragmentIndicator(0);
		}
		init();
	}

	private void init() {
		// The handler is created on the main thread inside onCreate, so every fragment call it
		// makes runs on the UI thread. It and the maps must exist before the thread below starts,
		// because the response is posted here and parsed into them.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_REQUEST_IMGDATA:
					String data = msg.getData().getString("data");
					parseImageUrlData(data);
					break;
				case 1004:
					if (mMyInfoPageFragment != null) {
						mMyInfoPageFragment.refreshWXPhoto();
					}
					break;
				case 1005:
					if (mEventsPageFragment != null) {
						mEventsPageFragment.setPullBtnVisibility();
					}
					break;
				}
				super.handleMessage(msg);
			}
		};
		mHomepageDataMap = new HashMap<Integer, ImageDataEntity>();
		mDiscoverypageDataMap = new HashMap<Integer, ImageDataEntity>();
		mRollBannerDataMap = new HashMap<Integer, ImageDataEntity>();
		// The thread only builds and queues the request; the network work itself runs on Volley's
		// threads.
		new Thread() {

			@Override
			public void run() {
				requestImgUrl();
			}
		}.start();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.nnk.ka007.refresh_img");
		filter.addAction("com.nnk.ka007.refresh_order_search");
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(mBroadcastReceiver, filter);
	}

	private void setFragmentIndicator(int whichIsDefault) {
		// The fragments are declared in the layout and found by id. showSelectedFragment needs all
		// four to be non-null.
		mHomePageFragment = (HomePageFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_home);
		mDiscoveryPageFragment = (DiscoveryPageFragment) getSupportFragmentManager().findFragmentById(
				R.id.fragment_discovery);
		mEventsPageFragment = (EventsPageFragment) getSupportFragmentManager().findFragmentById(
				R.id.fragment_activity);
		mMyInfoPageFragment = (MyInfoPageFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_myinfo);
		showSelectedFragment(whichIsDefault);

		mIndicator = (ViewIndicator) findViewById(R.id.indicator);
		// The static indicator selection is set before the listener is attached, so the initial
		// highlight matches the shown fragment without firing onIndicate.
		ViewIndicator.setIndicator(whichIsDefault);
		mIndicator.setOnIndicateListener(new ViewIndicator.OnIndicateListener() {

			@Override
			public void onIndicate(View v, int which) {
				showSelectedFragment(which);
			}
		});
	}

	/**
	 * 显示选中的fragment
	 * 
	 * @param which
	 *            选中fragment的序号
	 */
	private void showSelectedFragment(int which) {
		// Each case hides the other fragments and shows the chosen one in a single transaction.
		// Operations apply in order, so the chosen fragment ends up visible even when it was
		// hidden earlier in the chain. Values outside 0–3 change nothing.
		switch (which) {
		case 0:
			getSupportFragmentManager().beginTransaction().hide(mHomePageFragment).hide(mDiscoveryPageFragment)
					.hide(mEventsPageFragment).hide(mMyInfoPageFragment).show(mHomePageFragment).commit();
			break;
		case 1:
			getSupportFragmentManager().beginTransaction().hide(mHomePageFragment).hide(mHomePageFragment)
					.hide(mEventsPageFragment).hide(mMyInfoPageFragment).show(mDiscoveryPageFragment).commit();
			break;
		case 2:
			getSupportFragmentManager().beginTransaction().hide(mHomePageFragment).hide(mDiscoveryPageFragment)
					.hide(mHomePageFragment).hide(mMyInfoPageFragment).show(mEventsPageFragment).commit();
			break;
		case 3:
			getSupportFragmentManager().beginTransaction().hide(mHomePageFragment).hide(mDiscoveryPageFragment)
					.hide(mEventsPageFragment).hide(mHomePageFragment).show(mMyInfoPageFragment).commit();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG, "resultCode == " + resultCode);
		// Request code 1 only moves the indicator highlight to tab 3; it does not switch the shown
		// fragment here.
		if (requestCode == 1) {
			Log.e(TAG, "requestCode == 1");
			ViewIndicator.setIndicator(3);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.e(TAG, "onNewIntent~~~");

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
		// Cancels queued requests whose tag is this activity object.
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
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
		Log.e(TAG, "start onDestroy~~~");
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * true shows the overlay layer; false sets it to GONE so it takes no layout space.
	 */
	public void setDarkBackground(boolean flag) {
		if (flag) {
			mLayerLayout.setVisibility(View.VISIBLE);
		} else {
			mLayerLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 向服务器请求图片的url
	 */
	public void requestImgUrl() {
		Log.d(TAG, " requestImgUrl ");
		Map<String, String> map = new HashMap<String, String>();
		if (mRequestQueue == null) {
			Log.d(TAG, " mRequestQueue == null ");
			mRequestQueue = Volley.newRequestQueue(this);
		}
		// Drops any earlier request with the same tag (set below) so that only one is pending at a
		// time.
		mRequestQueue.cancelAll("requestImgData");
		Request<JSONObject> myRequest = new NormalPostRequest(
				"http://203.0.113.10:81/wap_new/007wapOrder/index/indexActive.php",
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.d("nnk", "response1111111111 - > " + response.toString());
						String str = response.toString();
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("data", str);
						msg.setData(bundle);
						msg.what = MSG_REQUEST_IMGDATA;
						mHandler.sendMessage(msg);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Failures are only logged, so the maps stay empty and the getters return
						// null or 0.
						Log.e("nnk", error.getMessage(), error);
					}
				}, map);
		myRequest.setTag("requestImgData");
		// 3000 ms initial timeout and 2 retries, so up to three attempts in all.
		myRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 2, 1.0f));
		mRequestQueue.add(myRequest);
	}

	/**
	 * 解析从服务器获取到的图片url数据
	 * 
	 * @param data
	 */
	private void parseImageUrlData(String data) {
		// A null string is ignored. A JSONException stops parsing midway, and entries already put
		// in the maps stay there.
		if (data != null) {
			try {
				JSONObject json = new JSONObject(data);
				// The totals arrive as strings and are parsed. The discovery loop is bounded by
				// the array length, not by this total.
				int actCount = Integer.parseInt(json.getString("discovertotal"));
				SharedPreferences sp = getSharedPreferences("banner_sp", Context.MODE_PRIVATE);
				if (actCount > 0) {
					JSONArray actArr = json.getJSONArray("discoverdata");
					for (int i = 0; i < actArr.length(); i++) {
						JSONObject act = (JSONObject) actArr.get(i);
						int id = act.getInt("serial");
						String url = act.getString("url");
						String imageUrl = act.getString("imageurl");
						String title = act.getString("title");
						// The hash of the image URL identifies the image and becomes its file
						// name, so a new URL gives a new hash and a new file.
						String md5 = MD5.getMessageDigest(imageUrl.getBytes());
						ImageDataEntity img = new ImageDataEntity(id, url, imageUrl, md5, title);
						mDiscoverypageDataMap.put(id, img);
						// Stored values are keyed by 1-based position: for i = 0 the key is
						// "discover_image1". The image is downloaded only when the stored value
						// differs from the new hash.
						String oldUrl = sp.getString("discover_image" + (i + 1), "");
						Log.d(TAG, "oldUrl =" + oldUrl);
						Log.d(TAG, "newUrl =" + md5);
						if (oldUrl != null && !oldUrl.equals(md5)) {
							loadBanner(TYPE_DISCOVERPAGE, img);
						}
					}
				}
				int homepageCount = Integer.parseInt(json.getString("homepagetotal"));
				if (homepageCount > 0) {
					JSONArray homepageArr = json.getJSONArray("homedata");
					// This loop is bounded by homepagetotal, and each index is read from homedata.
					for (int i = 0; i < homepageCount; i++) {
						JSONObject banner = (JSONObject) homepageArr.get(i);
						int id = banner.getInt("serial");
						String url = banner.getString("url");
						String imageUrl = banner.getString("imageurl");
						String title = banner.getString("title");
						String md5 = MD5.getMessageDigest(imageUrl.getBytes());
						ImageDataEntity img = new ImageDataEntity(id, url, imageUrl, md5, title);
						mHomepageDataMap.put(id, img);
						String oldUrl = sp.getString("homepage_image" + (i + 1), "");
						Log.d(TAG, "oldUrl =" + oldUrl);
						Log.d(TAG, "newUrl =" + md5);
						if (oldUrl != null && !oldUrl.equals(md5)) {
							loadBanner(TYPE_HOMEPAGE, img);
						}
					}
				}
				// The rolling section is optional: if rollingtotal is missing or null, it is
				// skipped entirely.
				if (!json.isNull("rollingtotal")) {
					int rollBannerCount = Integer.parseInt(json.getString("rollingtotal"));
					if (rollBannerCount > 0) {
						JSONArray rollBanner = json.getJSONArray("rollingdata");
						for (int i = 0; i < rollBannerCount; i++) {
							JSONObject banner = (JSONObject) rollBanner.get(i);
							// Serials are shifted to 0-based keys. Serials 1, 2 and 3 become keys
							// 0, 1 and 2, so getRollingBanner(0) returns the first entry and
							// getRollingBannerCount returns 3.
							int id = banner.getInt("serial") - 1;
							String url = banner.getString("url");
							String imageUrl = banner.getString("imageurl");
							String title = banner.getString("title");
							String md5 = MD5.getMessageDigest(imageUrl.getBytes());
							ImageDataEntity img = new ImageDataEntity(id, url, imageUrl, md5, title);
							mRollBannerDataMap.put(id, img);
						}
						Log.d(TAG, "mRollBannerDataMap size = " + mRollBannerDataMap.size());
						// The fragment is refreshed once, after all rolling entries are stored.
						// These images are not downloaded here.
						if (mHomePageFragment != null) {
							mHomePageFragment.reFreshRollingBanner();
						}
					}
				}

				Log.d(TAG, "discorverCount = " + mDiscoverypageDataMap.size() + " homepage = "
						+ mHomepageDataMap.size() + " rolling banner = " + mRollBannerDataMap.size());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Volley load Banner
	 */
	public void loadBanner(final int type, final ImageDataEntity data) {
		// Max width and height of 0 tell ImageRequest not to scale the bitmap.
		ImageRequest irequest = new ImageRequest(data.getImageUrl(), new Response.Listener<Bitmap>() {

			@Override
			public void onResponse(Bitmap bitmap) {
				// The file is written before the message is sent so the fragment can read it. arg1
				// carries the serial-based id, which is the same key getHomePageBanner and
				// getDiscoverPageBanner use.
				saveBannerImgae(bitmap, data.getMd5());
				Message msg = new Message();
				if (type == TYPE_HOMEPAGE) {
					msg.what = 1002;
					msg.arg1 = data.getId();
					if (homePageHandler != null) {
						homePageHandler.sendMessage(msg);
					}
				} else if (type == TYPE_DISCOVERPAGE) {
					msg.what = 1003;
					msg.arg1 = data.getId();
					if (discoverPageHandler != null) {
						discoverPageHandler.sendMessage(msg);
					}
				}
			}
		}, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {

			}
		});
		mRequestQueue.add(irequest);
	}

	/**
	 * 将获取到的图片保存到本地
	 * 
	 * @param bmp
	 * @param name
	 */
	private void saveBannerImgae(Bitmap bmp, String name) {
		Log.d(TAG, "saveBannerImgae name =  " + name);
		// Images go to the app's files directory as hash + ".JPEG". mkdir creates only the last
		// directory level.
		File file = new File("/data/data/com.nnk.ka007/files");
		if (!file.exists()) {
			file.mkdir();
		}
		File file1 = new File("/data/data/com.nnk.ka007/files/" + name + ".JPEG");
		try {
			file1.createNewFile();
			FileOutputStream fos = new FileOutputStream(file1);
			// JPEG at quality 100. An IOException is only printed, leaving no file or a partial
			// one.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 监听物理按键，处理程序退出功能
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

			// exitTime starts at 0, so the first Back press shows the toast and records the time.
			// A second press within 2000 ms finishes and exits. A press after, say, 2500 ms shows
			// the toast again.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast toast = Toast.makeText(this, getResources().getString(R.string.exit_tip), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			return true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * 获取首页FragmentPager页面的banner数据实体
	 * 
	 * @param index
	 * @return
	 */
	public ImageDataEntity getHomePageBanner(int index) {
		// Returns null for any id not yet received, including before the response arrives.
		return mHomepageDataMap.get(index);
	}

	public ImageDataEntity getRollingBanner(int index) {
		return mRollBannerDataMap.get(index);
	}

	public int getRollingBannerCount() {
		return mRollBannerDataMap.size();
	}

	/**
	 * 获取首页的发现FragmentPager页面的banner数据实体
	 * 
	 * @param index
	 * @return
	 */
	public ImageDataEntity getDiscoverPageBanner(int index) {
		return mDiscoverypageDataMap.get(index);
	}

	/**
	 * Called by the home fragment so that loadBanner can tell it which image id finished
	 * downloading.
	 */
	public void setHomePageHandler(Handler handler) {
		homePageHandler = handler;
	}

	public void setDiscoverPageHandler(Handler handler) {
		discoverPageHandler = handler;
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each action is turned into a handler message, so the fragment refresh runs through
			// mHandler on the main thread.
			String action = intent.getAction();
			if ("com.nnk.ka007.refresh_img".equals(action)) {
				mHandler.sendEmptyMessage(1004);
			} else if ("com.nnk.ka007.refresh_order_search".equals(action)) {
				mHandler.sendEmptyMessage(1005);
			}
		}
	};
}
