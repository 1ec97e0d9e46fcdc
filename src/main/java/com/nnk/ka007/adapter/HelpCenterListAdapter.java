/*
 * Lists help center question titles, one text row per string in the caller's list.
 */
package com.nnk.ka007.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nnk.ka007.R;

import java.util.List;

/**
 * 帮助中心问题标题列表
 */
public class HelpCenterListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<String> datas;

	public HelpCenterListAdapter(List<String> datas, Context context) {
		// Keeps the caller's list by reference, so changes made through it or through addItem
		// appear on the next redraw.
		this.datas = datas;
		this.inflater = LayoutInflater.from(context);
	}

	public void addItem(String item) {
		// Does not notify the list view; the caller must call notifyDataSetChanged after adding.
		datas.add(item);
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Reuses a recycled row when the list view passes one in, so rows are inflated only
			// when none can be reused.
			convertView = inflater.inflate(R.layout.help_center_listview_item, null);
		}
		((TextView) convertView.findViewById(R.id.question_text)).setText(datas.get(position));
		return convertView;
	}
}
