/*
 * Format checks for text typed into input fields.
 */
package com.nnk.ka007.tools;

import java.util.regex.Pattern;

public class LocalUtils {
	/**
	 * 是否为11位手机号码
	 */
	public static boolean isMobileNO(String mobiles) {
		// Needs exactly eleven digits, starting with 1 and then a digit from 3 to 9. Any space or
		// other character makes it fail.
		return Pattern.matches("^1[3-9]\\d{9}$", mobiles);
	}

	/**
	 * 是否为邮箱地址
	 */
	public static boolean isEmail(String email) {
		return Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", email);
	}
}
