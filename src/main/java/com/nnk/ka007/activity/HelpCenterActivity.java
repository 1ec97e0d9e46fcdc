/*
 * Shows a help-center screen of five question categories. Each category is a ListView of titles
 * from DataService, and tapping a row opens SolutionDetailActivity with that question's title and
 * content. initView builds every list in onCreate from a first page of titles, and gives the
 * introduce and pay/refund lists a hidden load-more footer. Their scroll listeners flag when the
 * last row is visible and, once scrolling stops, post a message to mHandler that reveals the
 * footer. The footer button then waits one second on the same handler before appending the next
 * page of titles. A rightward fling or the back image closes the screen.
 */
package com.nnk.ka007.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nnk.ka007.R;
import com.nnk.ka007.adapter.HelpCenterListAdapter;
import com.nnk.ka007.entity.QuestionItem;
import com.nnk.ka007.tools.DataService;

import java.util.ArrayList;
import java.util.List;

public class HelpCenterActivity extends Activity {
	/**
	 * Message codes for mHandler; the handler acts on MSG_INTRODUCE_FOOTER_VISIBLE and
	 * MSG_PAY_REFUND_FOOTER_VISIBLE, and the scroll listeners send only those two.
	 */
	private static final int MSG_INTRODUCE_FOOTER_VISIBLE = 1001;
	private static final int MSG_PAY_REFUND_FOOTER_VISIBLE = 1002;
	private static final int MSG_RECHARGE_CHECK_FOOTER_VISIBLE = 1003;
	private static final int MSG_RECEIPT_FOOTER_VISIBLE = 1004;
	private static final int MSG_OTHER_QUESTION_FOOTER_VISIBLE = 1005;
	
	/**
	 * Footers are inflated in initView, attached to their lists, then set to GONE until the scroll
	 * listeners ask mHandler to reveal them.
	 */
	private View introduceFooter;
	private View payFooter;
	private View rechargeCheckFooter;
	private View receiptFooter;
	private View otherQuestionFooter;
	
	/**
	 * These lists are replaced in initView by the results of getTitleList and passed to the
	 * adapters; later pages reach the screen through the adapter's addItem.
	 */
	private List<String> introduceTitleList = new ArrayList<String>();
	private List<String> payRefundTitleList = new ArrayList<String>();
	private List<String> rechargeCheckList = new ArrayList<String>();
	private List<String> receiptList = new ArrayList<String>();
	private List<String> otherQuestionList = new ArrayList<String>();

	private ListView payProblemList;
	private ListView receiptListView;
	private ListView rechargeCheckListView;
	private ListView otherQListView;
	private ListView phonePayIntroduceList;
	
	HelpCenterListAdapter introduceAdapter;
	HelpCenterListAdapter payAdapter;
	HelpCenterListAdapter rechargeCheckAdapter;
	HelpCenterListAdapter receiptAdapter;
	HelpCenterListAdapter otherQAdapter;
	
	private Button introduceBtn;
	private Button payProblemBtn;
	private Button rechargeCheckBtn;
	private Button receiptBtn;
	private Button otherQuestionBtn;

	private ImageView mArrowImgIntroduce;
	private ImageView mArrowImgPay;
	private ImageView mArrowImgRechargeCheck;
	private ImageView mArrowImgReceipt;
	private ImageView mArrowImgOtherQ;
	
	private ImageView backBtn;
	private ImageView logWayBtn;
	
	private TextView  topTitle;
	
	private DataService mDataService = null;
    
    private GestureDetector mGestureDetector;

	/**
	 * Set by OnScrollListenerRefund when the pay/refund list reaches its last row, and cleared once
	 * the footer message is sent.
	 */
	boolean isLastRow = false;

	/**
	 * Same role as isLastRow, but for the introduce list and its OnScrollListenerIntroduce.
	 */
	boolean isLastRowIntroduceList = false;
	
	/**
	 * show the load-more footers of the introduce and pay/refund lists
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Handler() binds to the Looper of the thread that builds the activity, so these view
			// changes and the delayed load-more runnables run on the UI thread.
			switch (msg.what) {
			case MSG_INTRODUCE_FOOTER_VISIBLE: {
				Log.d("TAG", "introduceFooter VISIBLE");
				// Checking the current visibility first means repeated messages leave an already
				// shown footer untouched.
				if (introduceFooter != null) {
					if (introduceFooter.getVisibility() != View.VISIBLE) {
						introduceFooter.setVisibility(View.VISIBLE);
					}
				}
			}
				break;
			// This case has no break of its own and falls into default, which only breaks, so it
			// ends the same way as the case above.
			case MSG_PAY_REFUND_FOOTER_VISIBLE: {
				if (payFooter != null) {
					if (payFooter.getVisibility() != View.VISIBLE)
						payFooter.setVisibility(View.VISIBLE);
				}
			}
			default:
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before initView, because initView looks up every widget by id.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_center);
		mDataService = DataService.getInstance(HelpCenterActivity.this);
		
		initView();
		
	}
	
	private void initView() {
		View v = findViewById(R.id.include);
		topTitle = (TextView)v.findViewById(R.id.title_text);
		topTitle.setText(getResources().getString(R.string.title_help_center));
		
		backBtn = (ImageView)v.findViewById(R.id.back_home);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The back image hands the caller RESULT_OK with an int extra "TEST" of 111 before
				// closing.
				Intent intent = new Intent();
				intent.putExtra("TEST", 111);
				setResult(RESULT_OK, intent);
				HelpCenterActivity.this.finish();
			}
		});
		
		//create  GestureDetector instance
		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            	// A fling counts as horizontal once the x distance exceeds 50 px; e.g. down at
            	// x=100 and up at x=200 gives 100 > 50 to the right, so the screen closes with a
            	// slide-right animation, while the same distance leftward does nothing. Returning
            	// true reports every fling as handled.
            	if (e1.getX() - e2.getX() > 50 && Math.abs(velocityX) > 0) {//left direction
                } else if (e2.getX() - e1.getX() > 50 && Math.abs(velocityX) > 0) {//right direction
                	finish();
                	HelpCenterActivity.this.overridePendingTransition(R.anim.in_from_left,
                        R.anim.out_to_right);
                
                } 
                return true;
            }
        });
		
		logWayBtn = (ImageView)findViewById(R.id.login_way_btn);
		logWayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            	// Asks for only the first entry (offset 0, one item) of the login-way category; if
            	// none comes back, the detail screen gets empty title and content.
            	List<QuestionItem> list = mDataService.getData(getResources().getString(R.string.support_login_way), 0, 1);
            	String title = "";
            	String content = "";
            	if (list != null && list.size() > 0) {
            		 title = list.get(0).getTitle();
                 	 content = list.get(0).getContent();
				}
            	
            	Log.d("nnk", "title=" + title);
            	Log.d("nnk", "content=" + content);
            	Log.d("nnk", "list size" + (list != null ? list.size() : 0));
            	
            	Intent intent = new Intent();
            	Bundle b = new Bundle();
            	b.putString("title", title);
            	b.putString("content", content);
            	intent.setClass(HelpCenterActivity.this,SolutionDetailActivity.class);
            	intent.putExtras(b);
            	startActivity(intent);
            	HelpCenterActivity.this.overridePendingTransition(R.anim.in_from_right,
                        R.anim.out_to_left);
            }
        });
		// Footers are inflated with no parent; their arrow images and buttons are looked up inside
		// them, not in the activity layout.
		introduceFooter  = getLayoutInflater().inflate(R.layout.introduce_footer, null);
		payFooter = getLayoutInflater().inflate(R.layout.pay_problem_footer, null);
		
		mArrowImgIntroduce = (ImageView)introduceFooter.findViewById(R.id.arrow);
		mArrowImgPay = (ImageView)payFooter.findViewById(R.id.arrow);
		
		phonePayIntroduceList = (ListView)findViewById(R.id.pay_way_list);
		introduceBtn = (Button)introduceFooter.findViewById(R.id.pay_introduce_loadmore_btn);
		
		// The first page holds up to three titles starting at offset 0.
		introduceTitleList = mDataService.getTitleList(getResources().getString(R.string.phone_recharge_introduce), 0, 3);
		
		introduceAdapter = new HelpCenterListAdapter(introduceTitleList, HelpCenterActivity.this);
		introduceBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The loading label and hidden arrow show at once; the real fetch happens in the
				// runnable posted to mHandler 1000 ms later.
				introduceBtn.setText("数据加载中");
				
				mArrowImgIntroduce.setVisibility(View.INVISIBLE);
				
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						System.out.println("hello");

						// The label is restored before loadIntroduceData runs, so the no-more-data
						// text that method may set is the one that stays.
						introduceBtn.setText("加载更多");
						loadIntroduceData();
						introduceAdapter.notifyDataSetChanged();

					}
				}, 1000);
			}
		});
		// The footer is attached before setAdapter, since older Android versions reject footers
		// added after an adapter is set; GONE then hides it until the bottom of the list is
		// reached.
		phonePayIntroduceList.addFooterView(introduceFooter);
		introduceFooter.setVisibility(View.GONE);
		phonePayIntroduceList.setAdapter(introduceAdapter);
		phonePayIntroduceList.setOnScrollListener(new OnScrollListenerIntroduce());
		phonePayIntroduceList.setOnItemClickListener(new OnItemListenerIntroduce());
		

		payProblemList = (ListView)findViewById(R.id.pay_refund_question_list);
		// Same first-page request as the introduce list: up to three pay/refund titles from offset
		// 0.
		payRefundTitleList = mDataService.getTitleList(getResources().getString(R.string.pay_and_refund), 0, 3);
		payAdapter = new HelpCenterListAdapter(payRefundTitleList, HelpCenterActivity.this);
		payProblemBtn = (Button)payFooter.findViewById(R.id.pay_problem_loadmore_btn);
		payProblemBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				payProblemBtn.setText("数据加载中");
				mArrowImgPay.setVisibility(View.INVISIBLE);
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						System.out.println("hello");

						// As with the introduce button, the label is reset before loadRefundData
						// so its no-more-data text is not overwritten.
						payProblemBtn.setText("加载更多");
						
						loadRefundData();
						payAdapter.notifyDataSetChanged();

					}
				}, 1000);
			}
		});
		// Footer attached before setAdapter for the same reason as the introduce list.
		payProblemList.addFooterView(payFooter);
		payFooter.setVisibility(View.GONE);
		payProblemList.setOnItemClickListener(new OnItemListenerRefund());
		
		payProblemList.setAdapter(payAdapter);
		payProblemList.setOnScrollListener(new OnScrollListenerRefund());
		
		/**
		 *  init data for recharge check list
		 */
		rechargeCheckListView = (ListView)findViewById(R.id.recharege_check_list);
		// First page of up to three recharge-check titles from offset 0.
		rechargeCheckList = mDataService.getTitleList(getResources().getString(R.string.recharge_check), 0, 3);
		Log.d("nnk", "rechargeCheckList size =" + rechargeCheckList.size());
		rechargeCheckAdapter = new HelpCenterListAdapter(rechargeCheckList, HelpCenterActivity.this);
		
		rechargeCheckFooter = getLayoutInflater().inflate(R.layout.recharge_check_footer, null);
		mArrowImgRechargeCheck = (ImageView)rechargeCheckFooter.findViewById(R.id.arrow);
		rechargeCheckBtn = (Button)rechargeCheckFooter.findViewById(R.id.recharge_check_loadmore_btn);
		rechargeCheckBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rechargeCheckBtn.setText("数据加载中");
				mArrowImgRechargeCheck.setVisibility(View.INVISIBLE);
				
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						System.out.println("hello");
						rechargeCheckBtn.setText("加载更多");
						rechargeCheckAdapter.notifyDataSetChanged();

					}
				}, 1000);
			}
		});
		rechargeCheckListView.setAdapter(rechargeCheckAdapter);
		rechargeCheckListView.setOnItemClickListener(new OnItemListenerRechargeCheck());
		
        /**
    	 * init data for receipt problem list
    	 */
		receiptListView = (ListView)findViewById(R.id.receipt_problem_list);
		// Receipt titles get a single request of up to three from offset 0; no code here adds rows
		// to this list afterwards.
		receiptList = mDataService.getTitleList(getResources().getString(R.string.receipt_problem), 0, 3);
		Log.d("nnk", "receiptList size =" + receiptList.size());
		receiptAdapter = new HelpCenterListAdapter(receiptList, HelpCenterActivity.this);
		receiptListView.setAdapter(receiptAdapter);
		receiptListView.setOnItemClickListener(new OnItemListenerReceipt());
			
			/**
        	 * init data for other question list
        	 */
			otherQListView = (ListView)findViewById(R.id.other_question_list);
			// Other-question titles also get one request of up to three from offset 0, with no
			// later paging.
			otherQuestionList = mDataService.getTitleList(getResources().getString(R.string.other_question), 0, 3);
			Log.d("nnk", "otherQuestionList size =" + otherQuestionList.size());
			otherQAdapter = new HelpCenterListAdapter(otherQuestionList, HelpCenterActivity.this);
			otherQListView.setAdapter(otherQAdapter);
		    otherQListView.setOnItemClickListener(new OnItemListenerOtherQ());
	}
	
	private void loadIntroduceData() {
		// The adapter's row count is used as the offset of the next page; e.g. after the first
		// three rows it asks for up to 10 titles from 3, and if 8 arrive the next click starts
		// from 11.
		int count = introduceAdapter.getCount();
		
		List<String> list = mDataService.getTitleList(getResources().getString(R.string.phone_recharge_introduce), count, 10);
		 
		if (list != null) {
			for (int i = 0; i < list.size(); ++i) {
				introduceAdapter.addItem(list.get(i));
				// The arrow hidden by the click is shown again as soon as a row is added.
				mArrowImgIntroduce.setVisibility(View.VISIBLE);

				
			}
			// An empty page switches the button to the no-more-data text and keeps the arrow
			// hidden; a null list changes nothing, leaving the arrow hidden and the button reading
			// load more.
			if (list.size() == 0) {
				introduceBtn.setText(getResources().getString(R.string.no_more_data));
				mArrowImgIntroduce.setVisibility(View.INVISIBLE);
			}
		}

	}
	
	private void loadRefundData() {
		// Same paging as loadIntroduceData, offset taken from the pay/refund adapter's row count.
		int count = payAdapter.getCount();
		List<String> list = mDataService.getTitleList(getResources().getString(R.string.pay_and_refund), count, 10);
		
		if (list != null) {
			for (int i = 0; i < list.size(); ++i) {
				payAdapter.addItem(list.get(i));
				mArrowImgPay.setVisibility(View.VISIBLE);

			}
			if (list.size() == 0) {
				payProblemBtn.setText(getResources().getString(R.string.no_more_data));
				mArrowImgPay.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	  @Override
      public boolean onTouchEvent(MotionEvent event) {        
          // Only touches that no child view consumed reach here; the detector sees each of them,
          // and the activity still returns the default result.
          mGestureDetector.onTouchEvent(event);
          return super.onTouchEvent(event);
      }
	  class OnItemListenerIntroduce implements AdapterView.OnItemClickListener {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				System.out.println("123");
				
				// The tapped position picks the title from the adapter, and findByTitle looks it
				// up within the same category; if no item matches, the detail screen opens with
				// empty content.
				String title = (String) introduceAdapter.getItem(position);
				QuestionItem qItem = mDataService.findByTitle(getResources().getString(R.string.phone_recharge_introduce), title);
				String content = "";
				if (qItem != null) {
					content = qItem.getContent();

				}
				
				Intent intent = new Intent();
            	Bundle b = new Bundle();
            	b.putString("title", title);
            	b.putString("content", content);
            	intent.setClass(HelpCenterActivity.this,SolutionDetailActivity.class);
            	intent.putExtras(b);
            	startActivity(intent);
            	HelpCenterActivity.this.overridePendingTransition(R.anim.in_from_right,
                        R.anim.out_to_left);
				
			}
		}
	  
	  class OnItemListenerOtherQ implements AdapterView.OnItemClickListener {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				System.out.println("123");
				
				// Same title-to-content lookup as OnItemListenerIntroduce, in the other-question
				// category.
				String title = (String) otherQAdapter.getItem(position);
				QuestionItem qItem = mDataService.findByTitle(getResources().getString(R.string.other_question), title);
				String content = "";
				if (qItem != null) {
					content = qItem.getContent();
				}
				
				Intent intent = new Intent();
            	Bundle b = new Bundle();
            	b.putString("title", title);
            	b.putString("content", content);
            	intent.setClass(HelpCenterActivity.this,SolutionDetailActivity.class);
            	intent.putExtras(b);
            	startActivity(intent);
            	HelpCenterActivity.this.overridePendingTransition(R.anim.in_from_right,
                        R.anim.out_to_left);
				
			}
		}
	  
	  class OnItemListenerReceipt implements AdapterView.OnItemClickListener {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				System.out.println("123");
				
				// Same lookup, in the receipt-problem category.
				String title = (String) receiptAdapter.getItem(position);
				QuestionItem qItem = mDataService.findByTitle(getResources().getString(R.string.receipt_problem), title);
				String content = "";
				if (qItem != null) {
					content = qItem.getContent();
				}
				
				Intent intent = new Intent();
            	Bundle b = new Bundle();
            	b.putString("title", title);
            	b.putString("content", content);
            	intent.setClass(HelpCenterActivity.this,SolutionDetailActivity.class);
            	intent.putExtras(b);
            	startActivity(intent);
            	HelpCenterActivity.this.overridePendingTransition(R.anim.in_from_right,
                        R.anim.out_to_left);
				
			}
		}
	  
	  class OnItemListenerRechargeCheck implements AdapterView.OnItemClickListener {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				System.out.println("123");
				
				// Same lookup, in the recharge-check category.
				String title = (String) rechargeCheckAdapter.getItem(position);
				QuestionItem qItem = mDataService.findByTitle(getResources().getString(R.string.recharge_check), title);
				String content = "";
				if (qItem != null) {
					content = qItem.getContent();
				}
				
				Intent intent = new Intent();
            	Bundle b = new Bundle();
            	b.putString("title", title);
            	b.putString("content", content);
            	intent.setClass(HelpCenterActivity.this,SolutionDetailActivity.class);
            	intent.putExtras(b);
            	startActivity(intent);
            	HelpCenterActivity.this.overridePendingTransition(R.anim.in_from_right,
                        R.anim.out_to_left);
				
			}
		}
	  
	  class OnItemListenerRefund implements AdapterView.OnItemClickListener {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {	
				// Same lookup, in the pay/refund category.
				String title = (String) payAdapter.getItem(position);
				QuestionItem qItem = mDataService.findByTitle(getResources().getString(R.string.pay_and_refund), title);
				String content = "";
				if (qItem != null) {
					content = qItem.getContent();
				}
				
				Intent intent = new Intent();
            	Bundle b = new Bundle();
            	b.putString("title", title);
            	b.putString("content", content);
            	intent.setClass(HelpCenterActivity.this,SolutionDetailActivity.class);
            	intent.putExtras(b);
            	startActivity(intent);
            	HelpCenterActivity.this.overridePendingTransition(R.anim.in_from_right,
                        R.anim.out_to_left);
				
			}
		}
	  
		/**
		 * Listener when list scroll to the last item
		 */
		class OnScrollListenerIntroduce implements AbsListView.OnScrollListener {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				System.out.println("firstVisibleItem=" + firstVisibleItem);
				System.out.println("visibleItemCount=" + visibleItemCount);
				// Footer rows count in totalItemCount; e.g. first visible 2 plus 5 visible equals
				// 7 total, so the last row is on screen. The totalItemCount > 0 test keeps an
				// empty list from matching 0 + 0 == 0.
				if (firstVisibleItem + visibleItemCount == totalItemCount
						&& totalItemCount > 0) {
					System.out.println("已经到最后一行了");
					// The flag is only set here, so scrolling away before scrolling stops leaves
					// it true until the next idle state.
					isLastRowIntroduceList = true;
				}

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				System.out.println("789");
				// The footer is shown only after the scroll comes to rest at the bottom, not on
				// every onScroll call.
				if (isLastRowIntroduceList
						&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					isLastRowIntroduceList = false;
					mHandler.sendEmptyMessage(MSG_INTRODUCE_FOOTER_VISIBLE);

				}

			}

		}
		
		/**
		 * Pay/refund counterpart of OnScrollListenerIntroduce, sharing the isLastRow field with
		 * the activity.
		 */
		class OnScrollListenerRefund implements AbsListView.OnScrollListener {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				System.out.println("firstVisibleItem=" + firstVisibleItem);
				System.out.println("visibleItemCount=" + visibleItemCount);
				if (firstVisibleItem + visibleItemCount == totalItemCount
						&& totalItemCount > 0) {
					System.out.println("已经到最后一行了");
					isLastRow = true;
				}

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				System.out.println("789");
				// Clearing isLastRow before sending means one footer message per arrival at the
				// bottom, not one per idle state.
				if (isLastRow
						&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					isLastRow = false;
					mHandler.sendEmptyMessage(MSG_PAY_REFUND_FOOTER_VISIBLE);

				}

			}

		}
	
}
