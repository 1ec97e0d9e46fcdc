/*
 * Adds a photo and sorting fields to a Contact; the constructor passes name, number and sort key
 * upward.
 */
package com.nnk.ka007.entity;

import android.graphics.Bitmap;

/**
 * 通信录信息
 */
public class ContactEntity extends Contact {
	public Bitmap photo; // 联系人头像
	public SortToken sortToken = new SortToken(); // 转换成汉语拼音
	public String sortLetters; // 显示数据拼音的首字母
	public ContactEntity(String name, String number, String sortKey, Bitmap photo) {
		super(name, number, sortKey);
		this.photo = photo;
	}
}
