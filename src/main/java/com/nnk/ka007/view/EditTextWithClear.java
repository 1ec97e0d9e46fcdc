/*
 * EditText with an oil card style. When the style is on, its watcher regroups the digits after
 * every edit and keeps the cursor at the end.
 */
package com.nnk.ka007.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

/**
 * 输入框；油卡号样式时每4位数字加一个空格，如16位卡号显示为19个字符
 */
public class EditTextWithClear extends EditText {
	private static final String TAG = "EditTextWithClear";
	private boolean isOilNumStyle = false;

	public EditTextWithClear(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!isOilNumStyle) {
					return;
				}
				// Removes existing spaces first, so the groups are rebuilt from scratch after an
				// insertion or deletion in the middle. Example: "12345" becomes "1234 5".
				String num = s.toString().replace(" ", "");
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < num.length(); i++) {
					if (i > 0 && i % 4 == 0) {
						sb.append(' ');
					}
					sb.append(num.charAt(i));
				}
				// replace fires this watcher again. The second pass finds the text already grouped
				// and stops, so this check is what ends the recursion.
				if (!sb.toString().equals(s.toString())) {
					Log.d(TAG, "oil num = " + sb);
					s.replace(0, s.length(), sb);
					// Moves the cursor to the end, even if the user was editing in the middle.
					Selection.setSelection(s, s.length());
				}
			}
		});
	}

	public void setOilNumStyle(boolean oilNumStyle) {
		// Turning the style off only stops the regrouping; the key listener and input type set
		// earlier stay in place.
		isOilNumStyle = oilNumStyle;
		if (oilNumStyle) {
			// 数字键盘，但允许分隔的空格
			setKeyListener(DigitsKeyListener.getInstance("0123456789 "));
			setRawInputType(InputType.TYPE_CLASS_NUMBER);
		}
	}
}
