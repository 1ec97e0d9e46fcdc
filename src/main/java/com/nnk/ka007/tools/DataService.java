/*
 * Loads the help center questions once and serves them by category. The first getInstance call
 * reads the whole asset file into a map from category to its questions, in file order. Later calls
 * return the same instance and ignore their context. getData pages through one category, and the
 * title and lookup methods are built on top of it.
 */
package com.nnk.ka007.tools;

import android.content.Context;
import android.util.Log;

import com.nnk.ka007.entity.QuestionItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 帮助中心的问题。assets/questions.txt为UTF-8文本，每行“分类<TAB>标题<TAB>解答”，解答中的\n表示换行。
 */
public class DataService {
	private static final String TAG = "DataService";
	private static DataService instance = null;
	private Map<String, List<QuestionItem>> mData = new HashMap<String, List<QuestionItem>>();

	private DataService(Context context) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("questions.txt"), "UTF-8"));
			for (String line; (line = reader.readLine()) != null;) {
				// split drops trailing empty fields, so a line that ends in a tab with an empty
				// answer yields two parts and is skipped. Fields after the third are ignored.
				String[] item = line.split("\t");
				if (item.length < 3) {
					continue;
				}
				List<QuestionItem> list = mData.get(item[0]);
				if (list == null) {
					list = new ArrayList<QuestionItem>();
					mData.put(item[0], list);
				}
				// Turns the two characters backslash and n into a real line break.
				list.add(new QuestionItem(item[1], item[2].replace("\\n", "\n")));
			}
			reader.close();
		} catch (IOException e) {
			Log.e(TAG, "load questions.txt failed", e);
		}
	}

	public static synchronized DataService getInstance(Context context) {
		if (instance == null) {
			instance = new DataService(context);
		}
		return instance;
	}

	/**
	 * 分类category中从offset开始的最多count个问题
	 */
	public List<QuestionItem> getData(String category, int offset, int count) {
		List<QuestionItem> result = new ArrayList<QuestionItem>();
		List<QuestionItem> list = mData.get(category);
		// An unknown category or an offset past the end gives an empty list. Example: with five
		// questions, offset 3 and count 10 give items 3 and 4.
		for (int i = offset; list != null && i < list.size() && result.size() < count; i++) {
			result.add(list.get(i));
		}
		return result;
	}

	public List<String> getTitleList(String category, int offset, int count) {
		List<String> titles = new ArrayList<String>();
		for (QuestionItem item : getData(category, offset, count)) {
			titles.add(item.getTitle());
		}
		return titles;
	}

	public QuestionItem findByTitle(String category, String title) {
		// Scans the whole category and returns the first question whose title matches exactly, or
		// null if none does.
		for (QuestionItem item : getData(category, 0, Integer.MAX_VALUE)) {
			if (item.getTitle().equals(title)) {
				return item;
			}
		}
		return null;
	}
}
