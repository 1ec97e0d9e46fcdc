/*
 * Encodes the MD5 digest of a byte array as hex text.
 */
package com.nnk.ka007.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	/**
	 * 计算MD5，返回小写的十六进制字符串
	 */
	public static String getMessageDigest(byte[] buffer) {
		try {
			byte[] md = MessageDigest.getInstance("MD5").digest(buffer);
			StringBuilder sb = new StringBuilder();
			for (byte b : md) {
				// Masking gives a value from 0 to 255, so each byte adds exactly two lowercase
				// digits: -1 becomes "ff" and 10 becomes "0a". The result is always 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Returns null instead of throwing when the runtime has no MD5.
			return null;
		}
	}
}
