/*
 * Turns a network error into a message to show the user.
 */
package com.nnk.ka007.tools;

import android.content.Context;

import com.android.volley.TimeoutError;
import com.nnk.ka007.R;

public class VolleyErrorHelper {
	/**
	 * 网络错误的提示文字
	 */
	public static String getMessage(Object error, Context context) {
		// Only a timeout gets its own text. Any other object, including null, gives the general
		// connection error.
		if (error instanceof TimeoutError) {
			return context.getResources().getString(R.string.connect_timeout);
		}
		return context.getResources().getString(R.string.connect_error);
	}
}
