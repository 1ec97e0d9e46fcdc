/*
 * Callback with a single no-argument method for reacting to a change in an input field's text.
 */
package com.nnk.ka007.interfaces;

/**
 * 输入框内容改变的回调
 */
public interface EditTextChangeCallBack {
	void editTextChanged();
}
