/*
 * Shows four clickable banner images stacked in a vertical layout, keyed by view ids 1 to 4. On
 * creation it loads each banner from a cached JPEG named in the "banner_sp" preferences and shows
 * a placeholder where none is found. If any placeholder is used, a background thread asks the
 * activity for new image URLs three seconds later. The activity then sends message 1003, with the
 * banner index in arg1, to the handler it received, and refreshImage shows the downloaded file and
 * records its md5, url and title. A click reads the stored url and title at that moment and opens
 * GreetingCardActivity with them.
 */
package com.nnk.ka007.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nnk.ka007.R;
import com.nnk.ka007.activity.GreetingCardActivity;
import com.nnk.ka007.activity.MainActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DiscoveryPageFragment extends Fragment {
	private MainActivity mActivity;
	private final static String TAG = "DiscoveryPageFragment";
	private LinearLayout mLinearLayout;
	private View mView;
	/**
	 * Maps each banner's view id (1 to 4) to its ImageView; loadImage and refreshImage look
	 * banners up by that index.
	 */
	private Map<Integer,ImageView> imgMap;
	private Handler mHandler;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			mView = inflater.inflate(R.layout.fragment_discovery_page, null);
			// mActivity must be set before initView, because addImg and the handler setup both use
			// it.
			mActivity = (MainActivity)getActivity();
			initView();
		return mView;
	}
	
	private void initView(){
		if(mView != null){
			imgMap = new HashMap<Integer, ImageView>();
			// Created during onCreateView on the main thread, so handleMessage runs there and may
			// touch the views.
			mHandler = new Handler(){
				@Override
				public void handleMessage(Message msg){
					switch(msg.what){
					case 1003:
						refreshImage(msg.arg1);
						break;
					}
					super.handleMessage(msg);
				}
			};
			// Gives the handler to the activity, which uses it to send refresh messages once a
			// banner image has been fetched.
			mActivity.setDiscoverPageHandler(mHandler);
			mLinearLayout = (LinearLayout)mView.findViewById(R.id.img_layout);
			// Ids 1 to 4 must be added before loadImage, which walks indexes 1 to imgMap.size().
			addImg("",1);
			addImg("",2);
			addImg("",3);
			addImg("",4);
			loadImage();
		}
	}
	
	private void loadImage(){
		SharedPreferences sp = mActivity.getSharedPreferences("banner_sp", Activity.MODE_PRIVATE);
		boolean isNeedRefresh = false;
		Log.d(TAG,"imgMap size = " + imgMap.size());
		// Walks indexes 1 to size, so the map keys must run without gaps from 1.
		for(int i =1;i<=imgMap.size();i++){
			String name = sp.getString("discover_image" + i, "");
			Log.d(TAG,"name = " + name);
			// An empty stored name means no image has been cached yet for this slot.
			if(name == null || name.length() <= 0){
				Log.d(TAG,"file not exist");
				imgMap.get(i).setImageDrawable(getResources().getDrawable(R.drawable.unloading));
				isNeedRefresh = true;
				continue;
			}
			String path = "/data/data/com.nnk.ka007/files/" + name + ".JPEG";
			Log.d(TAG,"loadImage = " + path);
			File file = new File(path);
			if(file.exists()){
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// A sample size of 2 decodes at half width and half height, a quarter of the
				// pixels.
				opts.inSampleSize = 2;
				Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
				ImageView v = imgMap.get(i);
				if(v == null){
					Log.d(TAG,"v == null , index = " + i);
				}else{
					Log.d(TAG,"v != null , index = " + i);
					imgMap.get(i).setImageBitmap(bitmap);
				}
			}else{
				  Log.d(TAG,"file not exist");
				  imgMap.get(i).setImageDrawable(getResources().getDrawable(R.drawable.unloading));
				  isNeedRefresh = true;
				  // The stored name points at a file that is gone, so all three keys for the slot
				  // are cleared; the empty url then makes clicks on it do nothing until a refresh.
				  SharedPreferences.Editor editor = sp.edit();
				  editor.putString("discover_image"+i,"");
				  editor.putString("discover_url"+i,"");
				  editor.putString("discover_title"+i,"");
				  editor.commit();
				  
			}
		}
		// Any slot left on the placeholder triggers one image-URL request, sent after a 3000 ms
		// sleep on a new thread.
		if(isNeedRefresh){
			new Thread() {

				@Override
				public void run() {
					try {
						Thread.sleep(3000);
						mActivity.requestImgUrl();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
	
	private void addImg(String url,final int id){
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Width fills the parent and the height is densityDpi*160/220 pixels, so a 320 dpi screen
		// gives 51200/220 = 232 px after integer division.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,dm.densityDpi*160/220);
		Log.d(TAG, " height  == " + dm.densityDpi*160/218);
		ImageView img = new ImageView(mActivity);
		img.setScaleType(ImageView.ScaleType.FIT_XY);
		// Only the first banner has a 30 px top margin; every banner has 26 px sides and a 22 px
		// bottom gap.
		if(id == 1){
			lp.setMargins(26, 30, 26, 22);
		}else{
			lp.setMargins(26, 0, 26, 22);
		}
		
		img.setId(id);
		img.setLayoutParams(lp);
		img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				SharedPreferences sp = mActivity.getSharedPreferences("banner_sp", Activity.MODE_PRIVATE);
				// Read at click time, not when the view is built, so a later refreshImage for this
				// id changes where the click leads.
				String url = sp.getString("discover_url" + id, "");
				String title = sp.getString("discover_title" + id, "");
				// A slot with no stored url ignores the click.
				if(url == null || url.length() <=0){
					return ;
				}
				intent.putExtra("url", url);
				intent.putExtra("title", title);
				intent.setClass(mActivity, GreetingCardActivity.class);
				startActivity(intent);
				mActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left); 
			}
		});
		imgMap.put(id, img);
		mLinearLayout.addView(img);
	}
	
	private void refreshImage(int index){
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 2;
		// The file name is the md5 of the activity's banner at this index, the same name
		// refreshImage stores below for loadImage to find next time.
		Bitmap bitmap = BitmapFactory.decodeFile("/data/data/com.nnk.ka007/files/" + mActivity.getDiscoverPageBanner(index).getMd5() + ".JPEG", opts);
		Log.d(TAG,"path = " + "/data/data/com.nnk.ka007/files/" + mActivity.getDiscoverPageBanner(index).getMd5() + ".JPEG");
		if(bitmap == null){
			Log.d("TAG","bitmap == null");
		}else{
			Log.d("TAG","bitmap != null");
		}
		// An index outside the four created ids finds no view and is only logged.
		ImageView img = imgMap.get(index);
		if(img == null){
			Log.e(TAG, "refreshImage img == null");
		}else{
			img.setImageBitmap(bitmap);
			SharedPreferences sp = mActivity.getSharedPreferences("banner_sp", Activity.MODE_PRIVATE);
			String name = sp.getString("discover_image"+index, "");
			// remove the previously cached image, if it is another file, before storing the new banner
			if(name != null && name.length() >0 && !name.equals(mActivity.getDiscoverPageBanner(index).getMd5())){
				File file = new File("/data/data/com.nnk.ka007/files/" + name + ".JPEG");
				if(file.isFile() && file.exists()){
					file.delete();
			    }
			}
			// Storing the md5, url and title lets the next loadImage find this file and lets
			// clicks open this banner.
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("discover_image"+index, mActivity.getDiscoverPageBanner(index).getMd5());
			editor.putString("discover_url"+index, mActivity.getDiscoverPageBanner(index).getUrl());
			editor.putString("discover_title"+index, mActivity.getDiscoverPageBanner(index).getTitle());
			editor.commit();
		}
	}
}
