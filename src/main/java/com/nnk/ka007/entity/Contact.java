/*
 * Holds a contact's name, phone number and sort key as public fields, with no logic.
 */
package com.nnk.ka007.entity;

/**
 * 联系人
 */
public class Contact {
	public String name; // 姓名
	public String number; // 电话号码
	public String sortKey; // 排序关键字

	public Contact(String name, String number, String sortKey) {
		this.name = name;
		this.number = number;
		this.sortKey = sortKey;
	}
}
