/*
 * Bottom tab bar built in code: four equal-width tabs, each with an icon and a label, whose tag is
 * its index. A click applies the selected look through the static setIndicator, then tells the
 * registered listener which index was chosen. The chosen tab gets the selected state and the focus
 * text color, and all others are cleared.
 */
package com.nnk.ka007.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nnk.ka007.R;

/**
 * 主界面底部的四个标签：首页、发现、订单查询、我的
 */
public class ViewIndicator extends LinearLayout implements View.OnClickListener {
	private static final String TAG = "ViewIndicator";
	/**
	 * ICONS and TEXTS are parallel arrays; their order fixes each tab's index.
	 */
	private static final int[] ICONS = { R.drawable.selector_tab_home_page, R.drawable.selector_tab_discovery_page,
			R.drawable.selector_tab_activity_page, R.drawable.selector_tab_myinfo_page };
	private static final int[] TEXTS = { R.string.home_page, R.string.discovery, R.string.events, R.string.my_info };
	/**
	 * Static, so each new indicator replaces it and setIndicator always acts on the most recently
	 * built one. At least one indicator must be constructed before setIndicator is called.
	 */
	private static View[] mIndicators;
	private OnIndicateListener mOnIndicateListener;

	public interface OnIndicateListener {
		void onIndicate(View v, int which);
	}

	public ViewIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		mIndicators = new View[ICONS.length];
		for (int i = 0; i < ICONS.length; i++) {
			View v = LayoutInflater.from(context).inflate(R.layout.bottom_tab_item_view, this, false);
			((ImageView) v.findViewById(R.id.img)).setImageResource(ICONS[i]);
			((TextView) v.findViewById(R.id.bottom_txt)).setText(TEXTS[i]);
			v.setTag(i);
			v.setOnClickListener(this);
			// Zero width with weight 1 splits the bar equally among the tabs.
			addView(v, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			mIndicators[i] = v;
		}
	}

	/**
	 * 选中第which个标签
	 */
	public static void setIndicator(int which) {
		Log.d(TAG, "setIndicator " + which);
		for (int i = 0; i < mIndicators.length; i++) {
			View v = mIndicators[i];
			v.setSelected(i == which);
			((TextView) v.findViewById(R.id.bottom_txt)).setTextColor(v.getResources().getColor(
					i == which ? R.color.tab_focus : R.color.tab_unfoucs));
		}
	}

	public void setOnIndicateListener(OnIndicateListener listener) {
		mOnIndicateListener = listener;
	}

	@Override
	public void onClick(View v) {
		// The tag set in the constructor holds the tab's index.
		int which = (Integer) v.getTag();
		setIndicator(which);
		// The visual selection happens even when no listener is set.
		if (mOnIndicateListener != null) {
			mOnIndicateListener.onIndicate(v, which);
		}
	}
}
