/*
 * Builds a home screen with a grid of five shortcuts, three promo images and an auto-scrolling
 * banner pager. A grid click maps the clicked item's icon id to an activity launch, after writing
 * flag 0 to the "take_snapshot" preferences. The promo images are decoded from JPEG files whose
 * names are kept in "banner_sp". For a slot with no usable file, a placeholder is shown and the
 * activity is asked for image URLs after 1.5 s. The handler given to the activity takes message
 * 1002, on which refreshImageUrl shows the new file and rewrites that slot's keys. The banner
 * stays empty until reFreshRollingBanner loads up to five images through Volley; a single-thread
 * scheduler then advances currentItem every three seconds, and the main-thread handler moves the
 * pager.
 */
package com.nnk.ka007.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.nnk.ka007.R;
import com.nnk.ka007.activity.FeedbackActivity;
import com.nnk.ka007.activity.GreetingCardActivity;
import com.nnk.ka007.activity.HelpCenterActivity;
import com.nnk.ka007.activity.MainActivity;
import com.nnk.ka007.activity.RechargeActivity;
import com.nnk.ka007.entity.ImageDataEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HomePageFragment extends Fragment {
    private View view;
    private GridView gridView;
    /**
     * The three promo views. Index i pairs with the preference keys ending in i+1, so imgArr[0]
     * goes with homepage_image1, homepage_url1 and homepage_title1.
     */
    private ImageView[]    imgArr       = null;
    /**
     * The five indicator views in layout order. Its size also caps how many banners getBannerAd
     * takes.
     */
    private List<View> dots;
    /**
     * Banner image URLs. This stays null until the first reFreshRollingBanner call, which onStart
     * relies on.
     */
    private List<String> adList;
    private ViewPager adViewPager;
    /**
     * One banner view per adList entry at the same index, filled by addDynamicView and handed out
     * as pager pages by BannerAdapter.
     */
    private List<ImageView>  imageViews;
    private View dot0, dot1, dot2, dot3, dot4;
    private List<View>  dotList;
    /**
     * Created in initView and stopped in onDestroyView, so it lives only as long as this
     * fragment's view.
     */
    private RequestQueue mRequestQueue;
    private static final String TAG  = "HomePageFragment";
    private MainActivity mActivity;
    /**
     * Created on the main thread. Both the activity, for slot refreshes, and ScrollTask, for
     * banner moves, post to it.
     */
    private Handler mHandler;
    /**
     * The message code for a banner move, kept apart from 1002, which the handler uses for promo
     * slot refreshes.
     */
    private static final int MSG_SWITCH_BANNER = 2001;
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * The banner page index. ScrollTask writes it on the executor thread, onPageSelected writes it
     * on the main thread, and the handler reads it to move the pager.
     */
    private int currentItem = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home_page, null);
        // All wiring happens here, before the view is returned to the framework.
        initView(view);
        return view;
    }


    private void initView(View v){
        // The host activity must be a MainActivity, because the fragment calls its handler, banner
        // and image-request methods; any other host fails on this cast.
        mActivity = (MainActivity)getActivity();
        gridView = (GridView) v.findViewById(R.id.recharge_gridview);
        // Each map from getItemList supplies its "item_img" value to R.id.item_img and its
        // "item_text" value to R.id.item_text in every cell.
        SimpleAdapter sAdapter = new SimpleAdapter(getActivity(), getItemList(), R.layout.gridview_item, new String[]{"item_img", "item_text"}, new int[]{R.id.item_img, R.id.item_text});
        gridView.setAdapter(sAdapter);
        gridView.setOnItemClickListener(new GridViewItemClickListener());
        // Three slots. This size matches the loop in loadImage and the 1 to 3 range that
        // refreshImageUrl accepts.
        imgArr = new ImageView[3];
        imgArr[0] = (ImageView) v.findViewById(R.id.activity_img_1);
        // The first promo image always opens the oil recharge screen, the same as the grid's oil
        // item, and reads nothing from preferences.
        imgArr[0].setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, RechargeActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("type", "oil");
                intent.putExtras(bundle);
                mActivity.startActivity(intent);
                mActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        imgArr[1] = (ImageView) v.findViewById(R.id.activity_img_2);
        imgArr[1].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second slot opens the URL saved for homepage_url2. If that is empty, because
                // no banner was ever stored or loadImage cleared it, the click does nothing.
                SharedPreferences sp = mActivity.getSharedPreferences("banner_sp", Context.MODE_PRIVATE);
                String url = sp.getString("homepage_url2", "");
                String title = sp.getString("homepage_title2", "");

                Intent intent = new Intent();
                if(url != null && url.length() > 0) {
                    intent.putExtra("url", url);
                    intent.putExtra("title", title);
                    intent.setClass(mActivity, GreetingCardActivity.class);
                    startActivity(intent);
                    mActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            }
        });

        imgArr[2] = (ImageView) v.findViewById(R.id.activity_img_3);
        imgArr[2].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same pattern as slot 2, using the keys ending in 3.
                SharedPreferences sp = mActivity.getSharedPreferences("banner_sp", Context.MODE_PRIVATE);
                String url = sp.getString("homepage_url3", "");
                String title = sp.getString("homepage_title3", "");

                Intent intent = new Intent();
                if(url != null && url.length() > 0) {
                    intent.putExtra("url", url);
                    intent.putExtra("title", title);
                    intent.setClass(mActivity, GreetingCardActivity.class);
                    startActivity(intent);
                    mActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }

            }
        });

        // A Handler made with no looper argument binds to the creating thread, which here is the
        // main thread, so handleMessage may touch views.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1002: // a home page image is ready, arg1 is its 1-based slot
                        refreshImageUrl(msg.arg1);
                        break;
                    case MSG_SWITCH_BANNER:
                        // ScrollTask has already moved currentItem on by one. This only shows that
                        // page, and doing so also fires onPageSelected.
                        adViewPager.setCurrentItem(currentItem);
                        break;
                }

                super.handleMessage(msg);
            }
        };
        // The handler is handed to the activity before loadImage runs, because loadImage may ask
        // the activity for new images.
        mActivity.setHomePageHandler(mHandler);
        // Each created view gets its own queue, which is stopped again in onDestroyView.
        mRequestQueue = Volley.newRequestQueue(mActivity);
        // loadImage touches only imgArr and preferences, so it can run before the banner views are
        // looked up.
        loadImage();

        // This only looks up the dots and the pager. No pages exist until reFreshRollingBanner
        // runs.
        initAdData(v);

    }

    private void initAdData(View v){
        imageViews = new ArrayList<>();
        dots = new ArrayList<>();
        dotList = new ArrayList<>();
        dot0 = v.findViewById(R.id.v_dot0);
        dot1 = v.findViewById(R.id.v_dot1);
        dot2 = v.findViewById(R.id.v_dot2);
        dot3 = v.findViewById(R.id.v_dot3);
        dot4 = v.findViewById(R.id.v_dot4);
        dots.add(dot0);
        dots.add(dot1);
        dots.add(dot2);
        dots.add(dot3);
        dots.add(dot4);

        adViewPager = (ViewPager) v.findViewById(R.id.vp);
    }

    /**
     * adList must be filled before addDynamicView builds one view per entry, and the views must
     * exist before the adapter is set. Each call starts again from the first banner with a new
     * scroll executor in place of the previous one.
     */
    public void reFreshRollingBanner(){
        adList = getBannerAd();
        // Clearing keeps imageViews index-aligned with the new adList from index 0.
        imageViews.clear();
        currentItem = 0;
        addDynamicView();
        // A fresh adapter makes the pager rebuild its pages from the new lists.
        adViewPager.setAdapter(new BannerAdapter());
        adViewPager.setOnPageChangeListener(new BannerPageChangeListener());
        startAd();
    }

    private void startAd(){
        if(scheduledExecutorService != null){
            // This stops the old executor's future runs, so only one ScrollTask keeps ticking.
            scheduledExecutorService.shutdown();
        }
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // The first tick comes one second after start, then one every three seconds: at 1 s, 4 s,
        // 7 s and so on.
        scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 3, TimeUnit.SECONDS);
    }

    /**
     * Takes banners in the activity's order. With seven available it returns the first five URLs;
     * with none it returns an empty list, and the pager then has no pages.
     */
    private List<String> getBannerAd(){
        List<String> list = new ArrayList<>();
        Log.d(TAG, "banner count= " + mActivity.getRollingBannerCount());
        // There are five dots, so at most the first five banners are taken.
        for(int i = 0; i < mActivity.getRollingBannerCount() && i < dots.size(); i++){
            list.add(mActivity.getRollingBanner(i).getImageUrl());
        }

        return list;
    }

    private void addDynamicView(){
        // Index i ties together adList, imageViews, dots and the loadBanner(i) callback.
        for(int i = 0; i < adList.size(); i++){
            ImageView imageView = new ImageView(mActivity);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageViews.add(imageView);
            // The view is added before loading starts, so imageViews.get(index) exists when the
            // response arrives.
            loadBanner(i);
            // dots holds exactly five views; getBannerAd takes no more banners than that.
            dots.get(i).setVisibility(View.VISIBLE);
            // Only the first dot is focused, which matches currentItem being reset to 0 and
            // oldPosition starting at 0.
            dots.get(i).setBackgroundResource(i == 0 ? R.drawable.dot_focused : R.drawable.dot_normal);
            dotList.add(dots.get(i));
        }
    }

    private  void loadBanner(final int  index){
        Log.d(TAG, "loadBanner " + index);
        String url = adList.get(index);
        // An empty URL leaves the view blank, but it still takes a pager page.
        if(url == null || url.length() == 0){
            return;
        }

        // In Volley's ImageRequest, a max width and height of 0 mean the bitmap is decoded at full
        // size in ARGB_8888.
        ImageRequest irequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                // Volley delivers the response on the main thread, so the view at the same index
                // can be set here directly.
                BitmapDrawable bd = new BitmapDrawable(bitmap);
                imageViews.get(index).setImageDrawable(bd);
            }
        }, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        mRequestQueue.add(irequest);

    }

    /**
     * For each slot, shows its cached image or a placeholder. One delayed request for new images
     * is sent if any slot had no usable file.
     */
    private void loadImage() {
        Log.d(TAG, "loadImage imgArr.length = " + imgArr.length);
        boolean isNeedRefresh = false;
        SharedPreferences sp = mActivity.getSharedPreferences("banner_sp", Context.MODE_PRIVATE);
        for (int i = 0; i < imgArr.length; i++) {
            // Keys are 1-based: i = 0 reads homepage_image1.
            String name = sp.getString("homepage_image"+ (i+1), "");
            Log.d(TAG, "loadImage i = " + i + " name =" + name);
            if(name != null && name.length() > 0) {
                String path = "/data/data/com.nnk.ka007/files/" + name + ".JPEG";
                Log.d(TAG, "loadImage path =" + path);
                File file = new File(path);
                if (file.exists()) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // For example, an 800x600 file decodes as 400x300, a quarter of the pixels.
                    opts.inSampleSize = 2; //缩小为原来的1/2
                    Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
                    imgArr[i].setImageBitmap(bitmap);
                } else {
                    // The stored name points at a missing file. The slot gets a placeholder, and
                    // its name, URL and title are all cleared, so its click does nothing until
                    // refreshImageUrl writes new values.
                    imgArr[i].setImageDrawable(getResources().getDrawable(R.drawable.unloading));
                    Log.d(TAG, "loadImage  = " + i);
                    isNeedRefresh = true;
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("homepage_image"+ (i+1), "");
                    editor.putString("homepage_url"+ (i+1), "");
                    editor.putString("homepage_title"+ (i+1), "");
                    // commit writes synchronously before the next slot is read.
                    editor.commit();
                }

            } else {
                // No name is stored for this slot, so there is nothing to clear; only the
                // placeholder is shown and a refresh is flagged.
                imgArr[i].setImageDrawable(getResources().getDrawable(R.drawable.unloading));
                Log.d(TAG, "loadImage  = " + i);
                isNeedRefresh = true;
            }

        }

        // One request covers all missing slots, whether one or three are missing.
        if (isNeedRefresh) {
            new Thread(){
                public void run() {
                    try {
                        // Waits 1.5 s on this background thread before asking the activity. If the
                        // thread is interrupted, the request is skipped.
                        sleep(1500);
                        mActivity.requestImgUrl();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();

        }
    }

    /**
     * index is the 1-based slot: 2 updates imgArr[1] and the keys ending in 2. Values outside 1 to
     * 3 are ignored.
     */
    private void refreshImageUrl(int index) {
        if(index < 1 || index > 3) {
            return;
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 2; //缩小为原来的1/2
        // decodeFile returns null for a missing or undecodable file, and setImageBitmap(null) then
        // clears the slot's image.
        Bitmap bitmap = BitmapFactory.decodeFile("/data/data/com.nnk.ka007/files/" + mActivity.getHomePageBanner(index).getMd5() + ".JPEG", opts);
        Log.d(TAG, "path = " + "/data/data/com.nnk.ka007/files/" + mActivity.getHomePageBanner(index).getMd5() + ".JPEG");
        if(bitmap == null) {
            Log.d(TAG, "bitmap == null");
        } else {
            Log.d(TAG, "bitmap != null");
        }
        imgArr[index-1].setImageBitmap(bitmap);
        SharedPreferences sp = mActivity.getSharedPreferences("banner_sp", Context.MODE_PRIVATE);
        // The file named by the old entry for this slot, if it is another file, is deleted only
        // after the new file has been decoded. The new name is then written in its place.
        String name = sp.getString("homepage_image"+ index, "");
        // If the stored name equals the new one, it names the file just shown, so that file is
        // kept.
        if(name != null && name.length() > 0 && !name.equals(mActivity.getHomePageBanner(index).getMd5())) {
            File file = new File("/data/data/com.nnk.ka007/files/" + name + ".JPEG");
            if ( file.isFile() && file.exists()) {
                file.delete();
            }
        }

        // The preferences now match the shown image, so the next loadImage finds this file, and
        // clicks on slots 2 and 3 use the new URL and title.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("homepage_image"+ index, mActivity.getHomePageBanner(index).getMd5());
        editor.putString("homepage_url"+ index, mActivity.getHomePageBanner(index).getUrl());
        editor.putString("homepage_title"+ index, mActivity.getHomePageBanner(index).getTitle());
        editor.commit();

    }


    /**
     * Parallel to grid_item_tx: index i gives a cell's icon and label. The icon id is also the key
     * that dealClick switches on.
     */
    private int[] grid_item_img = new int[]{
                                           R.drawable.prepaid_recharge,
                                           R.drawable.flow_recharge,
                                           R.drawable.oil_recharge,
                                           R.drawable.feedback,
                                           R.drawable.help_center
                                          };

    private int[] grid_item_tx = new int[]{
                                           R.string.prepaid_recharge,
                                           R.string.flow_recharge,
                                           R.string.oil_recharge,
                                           R.string.feedback,
                                           R.string.help
                                          };

    class GridViewItemClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
            // Reads back the icon id stored under "item_img" for the clicked cell and unboxes it
            // for dealClick.
            int clickItem = (int) ((HashMap<String, Object>)parent.getItemAtPosition(position)).get("item_img");
            dealClick(clickItem);
        }

    }

    private void dealClick(int clickItem) {
        // Flag 0 is saved to "take_snapshot" before the switch, so it is written on every grid
        // click.
        SharedPreferences sp = mActivity.getSharedPreferences("take_snapshot", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("flag", 0);
        editor.commit();
        switch (clickItem) {
            // The three recharge items open the same activity and differ only in the "type" extra:
            // mob, flow or oil.
            case R.drawable.prepaid_recharge: {
                Intent intent = new Intent(mActivity, RechargeActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("type", "mob");
                intent.putExtras(bundle);
                mActivity.startActivity(intent);
                mActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            }

            case R.drawable.flow_recharge: {
                Intent intent = new Intent(mActivity, RechargeActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("type", "flow");
                intent.putExtras(bundle);
                mActivity.startActivity(intent);
                mActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            }

            case R.drawable.oil_recharge: {
                Intent intent = new Intent(mActivity, RechargeActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("type", "oil");
                intent.putExtras(bundle);
                mActivity.startActivity(intent);
                mActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            }

            case R.drawable.feedback: {
                Intent intent = new Intent(mActivity, FeedbackActivity.class);
                mActivity.startActivity(intent);
                mActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            }

            case R.drawable.help_center: {
                Intent intent = new Intent(mActivity, HelpCenterActivity.class);
                mActivity.startActivity(intent);
                mActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            }
        }
    }

    /**
     * Builds one map per index of the two arrays, in order, so the grid shows five cells in that
     * order.
     */
    private ArrayList<HashMap<String, Object>> getItemList(){
        ArrayList<HashMap<String, Object>>  list = new ArrayList<HashMap<String, Object>>();
        int count = grid_item_img.length;
        for(int i = 0; i < count; i++){
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("item_img", grid_item_img[i]);
            map.put("item_text", getString(grid_item_tx[i]));
            list.add(map);
        }
        return list;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Banners already shown roll on again when the main screen comes back.
        if(adList != null && adList.size() > 0){
            startAd();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mRequestQueue.cancelAll(this);

        if(scheduledExecutorService != null){
            // Stops further scroll ticks while the page is not seen; onStart starts them again.
            scheduledExecutorService.shutdown();
        }

        Log.e("nnk", "start onStop~~~");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The queue made with this view ends with it.
        mRequestQueue.stop();
    }

    /**
     * Serves the banner views as pages. getCount uses adList.size, which after addDynamicView
     * equals imageViews.size.
     */
    private class BannerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return adList.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Because the page count equals the view count, position % size is the position
            // itself: page 2 of 3 removes view 2.
            container.removeView(imageViews.get(position % imageViews.size()));

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.d(TAG, "position = " + position + " imageviews.size = " + imageViews.size());
            // The view itself is the page key that is returned, which is what the identity check
            // in isViewFromObject expects.
            final ImageView iv  = imageViews.get(position % imageViews.size());
            container.addView(iv);

            // The banner entry is read when the page is built and kept by the listener. A click
            // opens its URL only if that URL is non-empty.
            final ImageDataEntity bannerData= mActivity.getRollingBanner(position);
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    String url = bannerData.getUrl();
                    if(url != null && url.length() > 0) {
                        intent.putExtra("url", url);
                        intent.putExtra("title", bannerData.getTitle());
                        intent.setClass(mActivity, GreetingCardActivity.class);
                        startActivity(intent);
                        mActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }

                }
            });

            return iv;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, and restoreState does nothing, so pages are rebuilt from
            // the current lists.
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }

        @Override
        public void finishUpdate(View arg0) {
        }

    }

    private class BannerPageChangeListener implements ViewPager.OnPageChangeListener
    {

        /**
         * Starts at 0 to match the dot focused in addDynamicView. Each refresh makes a new
         * listener, so the value resets with it.
         */
        private int oldPosition = 0;

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            // Storing the page lets the next tick carry on from a swiped-to page: after a swipe to
            // page 3 of 5, the next tick shows page 4.
            currentItem = position;
            dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
            // The dot index equals the page index, and there are never more than five pages.
            dots.get(position).setBackgroundResource(R.drawable.dot_focused);
            oldPosition = position;
        }

    }

    private class ScrollTask implements Runnable {
        @Override
        public void run() {
            synchronized (adViewPager) {
                // Runs on the executor thread, so it only advances the index and leaves
                // setCurrentItem to mHandler on the main thread. The index wraps: with three
                // banners it goes 0, 1, 2, 0. With no banner there is nothing to move.
                if(imageViews.size() > 0){
                    currentItem = (currentItem + 1) % imageViews.size();
                    mHandler.sendEmptyMessage(MSG_SWITCH_BANNER);
                }
            }
        }
    }

}
