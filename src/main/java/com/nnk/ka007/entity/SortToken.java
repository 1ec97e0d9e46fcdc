/*
 * Holds three sort strings, each starting empty rather than null.
 */
package com.nnk.ka007.entity;

/**
 * 排序需要的信息
**/
public class SortToken {
	public String simpleSpell = ""; // 简拼（每个汉子的首字母的组合字符串）
	public String wholeSpell = ""; // 全拼（每个汉字的全拼音组合的字符串）
	public String chName = ""; // 中文名字（默认为名字,无拼音时，显示中文名字）
}
