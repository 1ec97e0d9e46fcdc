/*
 * Lets the user pick a phone contact and returns its number to the caller with RESULT_OK. onCreate
 * loads every phone row once into allContacts, sorted by sort key. shownContacts is the filtered
 * view that both the adapter and the click handler index, so a clicked position is always a
 * position in shownContacts. Each edit of the search box rebuilds shownContacts from allContacts
 * and refreshes the list.
 */
package com.nnk.ka007.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nnk.ka007.R;
import com.nnk.ka007.entity.ContactEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 选择联系人，点击后返回号码（extra phoneNumber）
 */
public class ContactsActivity extends Activity {
	private static final String TAG = "ContactsActivity";
	/**
	 * Every phone row from the provider, in sorted order. It is filled once in onCreate and not
	 * changed after that.
	 */
	private List<ContactEntity> allContacts = new ArrayList<ContactEntity>();
	/**
	 * The subset that matches the current search key. It must stay in step with what the adapter
	 * last reported.
	 */
	private List<ContactEntity> shownContacts = new ArrayList<ContactEntity>();
	private EditText searchText;
	private ContactAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_search_layout);
		loadContacts();
		ListView listView = (ListView) findViewById(R.id.contact_list);
		mAdapter = new ContactAdapter();
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// position refers to shownContacts, the list the adapter draws from.
				intent.putExtra("phoneNumber", shownContacts.get(position).number);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		searchText = (EditText) findViewById(R.id.search_text);
		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// trim makes a key of only spaces act as empty. An empty key matches every
				// contact, because contains("") is always true.
				filter(s.toString().trim());
			}
		});
		findViewById(R.id.phoneClearText).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text fires afterTextChanged, which refills the list with all
				// contacts.
				searchText.setText("");
			}
		});
	}

	/**
	 * 读取手机联系人，按排序关键字排序
	 */
	private void loadContacts() {
		// The provider returns one row per phone number, so a contact with two numbers appears
		// twice.
		Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.SORT_KEY_PRIMARY }, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String name = cursor.getString(0);
				// Falls back to the display name when the provider gives no sort key.
				String sortKey = cursor.getString(2) != null ? cursor.getString(2) : name;
				ContactEntity contact = new ContactEntity(name, cursor.getString(1), sortKey, null);
				// sortLetters drives the section headers drawn by the adapter.
				contact.sortLetters = getSortLetter(sortKey);
				allContacts.add(contact);
			}
			cursor.close();
		}
		Collections.sort(allContacts, new Comparator<ContactEntity>() {
			@Override
			public int compare(ContactEntity a, ContactEntity b) {
				// String.valueOf turns a null key into the text "null", so such rows sort among
				// the N entries instead of throwing.
				return String.valueOf(a.sortKey).compareToIgnoreCase(String.valueOf(b.sortKey));
			}
		});
		shownContacts.addAll(allContacts);
		Log.d(TAG, "contacts: " + allContacts.size());
	}

	private String getSortLetter(String sortKey) {
		// Examples: "zhang" gives "Z"; "3 Friends" gives "3", which then becomes "#"; empty or
		// null gives "#". Any first character outside A to Z after upper-casing, including
		// non-Latin letters, lands in the "#" group.
		String letter = sortKey == null || sortKey.length() == 0 ? "#" : sortKey.substring(0, 1).toUpperCase();
		return letter.matches("[A-Z]") ? letter : "#";
	}

	/**
	 * 按姓名或号码过滤
	 */
	private void filter(String key) {
		shownContacts.clear();
		for (ContactEntity contact : allContacts) {
			// Numbers are compared with spaces and dashes removed, so the key "1380" finds
			// "138-0013 8000". The key itself is not stripped, and name matching is
			// case-sensitive.
			if (String.valueOf(contact.name).contains(key)
					|| String.valueOf(contact.number).replace(" ", "").replace("-", "").contains(key)) {
				shownContacts.add(contact);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	private class ContactAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return shownContacts.size();
		}

		@Override
		public Object getItem(int position) {
			return shownContacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.contact_list_item, null);
			}
			ContactEntity contact = shownContacts.get(position);
			TextView catalog = (TextView) convertView.findViewById(R.id.catalog);
			catalog.setText(contact.sortLetters);
			// A header letter appears only on the first row of each letter group. Example: rows
			// with letters A, A, B show headers on rows 0 and 2. This relies on shownContacts
			// keeping the sorted order of allContacts, which filter preserves.
			boolean first = position == 0 || !contact.sortLetters.equals(shownContacts.get(position - 1).sortLetters);
			catalog.setVisibility(first ? View.VISIBLE : View.GONE);
			((TextView) convertView.findViewById(R.id.phone_title)).setText(contact.name);
			((TextView) convertView.findViewById(R.id.phone_text)).setText(contact.number);
			return convertView;
		}
	}
}
